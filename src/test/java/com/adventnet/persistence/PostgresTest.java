/*
 * Runs the persistence jobs against PostgreSQL. The first test removes every citext column,
 * installs, and checks through ColumnDetails, information_schema and pg_constraint that CHAR and
 * NCHAR columns became citext with a named check, apart from the listed exceptions; a second
 * install with an unchanged conf must leave the columns and the check constraints as they are. The
 * second test runs DefaultDDUpdatorTest's main in a child JVM and reads the resulting columns,
 * indexes and foreign keys. The third creates a private cluster with initdb and has the start and
 * stop processors bring that server up and down on a free port.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The jobs on PostgreSQL (DBName postgres): the CITEXT step of DefaultPostProcessor.install,
 * DefaultDDUpdator, and StopDBPostProcessor stopping a server started with pg_ctl.
 */
class PostgresTest
{
    static final String POST = DefaultPostProcessor.class.getName();

    @Test
    void postProcessorTurnsCharColumnsIntoCitextOnce() throws Exception
    {
        ServerHome home = new ServerHome("pg_citext", true);
        // Tmpl goes into the dictionary before layOut and again after patch, so both the laid-out
        // database and the patched conf include it.
        addTemplateTable(home);
        home.layOut();
        home.patch();
        addTemplateTable(home);
        Connection c = home.connect();
        // Each result reads "table ALTER column", so the statement becomes ALTER TABLE t ALTER c
        // TYPE varchar(255); this turns any citext column back to varchar so install has the whole
        // conversion to do.
        for (Object column : home.query("SELECT table_name || ' ALTER ' || column_name FROM information_schema.columns WHERE udt_name = 'citext'"))
        {
            c.createStatement().execute("ALTER TABLE " + column + " TYPE varchar(255)");
        }
        c.close();
        // One string per CHAR or NCHAR column: table.column, MAX_SIZE or -1 when it is NULL, the
        // physical type, and the number of check constraints named table_column_c in lower case,
        // for example "Item.NAME 50 varchar 0".
        String charColumns = "SELECT t.TABLE_NAME || '.' || c.COLUMN_NAME || ' ' || coalesce(c.MAX_SIZE, -1) || ' ' || i.udt_name || ' ' || (SELECT count(*)"
            + " FROM pg_constraint WHERE contype = 'c' AND conname = lower(t.TABLE_NAME || '_' || c.COLUMN_NAME || '_c')::text) FROM ColumnDetails c"
            + " JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID JOIN information_schema.columns i ON i.table_name = lower(t.TABLE_NAME)::text"
            + " AND i.column_name = lower(c.COLUMN_NAME)::text WHERE c.DATA_TYPE IN ('CHAR', 'NCHAR') ORDER BY 1";
        List<Object> before = home.query(charColumns);
        // Before install, every such column is varchar and has no named check.
        assertTrue(before.contains("Item.NAME 50 varchar 0") && before.stream().allMatch(column -> column.toString().endsWith(" varchar 0")), before.toString());

        Runner run = home.run("install", new Properties(), POST);
        assertTrue(run.output.contains(POST + " install returned 1"), run.output);
        List<Object> after = home.query(charColumns);
        // Columns the patch adds or modifies (Item.NAME gets longer) come after the CITEXT step, without a length check.
        for (Object column : after)
        {
            // Every column must be citext with one check, except the named columns, which get no
            // check, and the template table Tmpl's LABEL, which stays varchar of size 9.
            assertTrue(column.toString().matches("\\S+ \\d+ citext 1|(Item\\.NAME|Item\\.NOTE|Review\\.TEXT|ExtraThing\\.LABEL) \\d+ citext 0"
                + "|Tmpl\\.LABEL 9 varchar 0"), after.toString());
        }
        assertTrue(after.contains("Tmpl.LABEL 9 varchar 0") && after.contains("SeqGenState.SEQNAME 100 citext 1"), after.toString());

        // A second run, of a patch without file changes: the length checks are not even made anew.
        assertTrue(home.file("Patch/SHOP_2/main/conf").renameTo(home.file("Patch/SHOP_2/main/conf.done")));
        // The patch conf is moved aside and replaced by a copy of the current conf, so the second
        // install sees no file differences.
        ServerHome.copy(home.file("conf"), home.file("Patch/SHOP_2/main/conf"));
        // The ordered list of all check-constraint oids; it stays the same only if no check was
        // dropped and created again.
        String checks = "SELECT string_agg(oid::text, ',' ORDER BY oid) FROM pg_constraint WHERE contype = 'c'";
        List<Object> checksBefore = home.query(checks);
        run = home.run("install", new Properties(), POST);
        assertTrue(run.output.contains(POST + " install returned 1"), run.output);
        assertEquals(after, home.query(charColumns));
        assertEquals(checksBefore, home.query(checks));
    }

    @Test
    void ddUpdatorAddsAndModifiesColumnsAndAddsForeignKeys() throws Exception
    {
        ServerHome home = new ServerHome("pg_dd_updator", true);
        home.layOut();
        home.patch();
        // The child JVM runs DefaultDDUpdatorTest's main on this home; it must exit with 0 and
        // print the cache line.
        Runner caller = Runner.java(home.dir, DefaultDDUpdatorTest.class.getName(), home.dir.getPath());
        assertEquals(0, caller.exitCode, caller.output);
        assertTrue(caller.output.contains("cache: 100 null Review"), caller.output);
        // PostgreSQL stores the names in lower case; the cast to regtype turns internal type names
        // such as int8 into bigint, and no legacy table is left to match.
        assertEquals(List.of("item.item_id bigint NO", "item.name citext NO", "item.price integer YES", "item.note citext YES",
            "purchase.purchase_id bigint NO", "purchase.item_id bigint YES", "purchase.qty integer NO",
            "review.review_id bigint NO", "review.item_id bigint NO", "review.text citext YES"),
            home.query("SELECT table_name || '.' || column_name || ' ' || udt_name::regtype || ' ' || is_nullable FROM information_schema.columns"
                + " WHERE table_name IN ('item', 'purchase', 'review', 'legacy') ORDER BY table_name, ordinal_position"));
        assertEquals(List.of("item_idx"), home.query("SELECT indexname FROM pg_indexes WHERE tablename = 'item' AND indexname <> 'item_pk'"));
        // Purchase and Review each have exactly one foreign key to item.
        assertEquals(List.of("purchase_fk", "review_fk"), home.query("SELECT conname::text FROM pg_constraint WHERE confrelid = 'item'::regclass ORDER BY 1"));
    }

    @Test
    void stopPostProcessorStopsTheServerOfTheServerHome() throws Exception
    {
        ServerHome home = new ServerHome("pg_server", true);
        File data = home.file("pgsql/data");
        data.mkdirs();
        // As root, initdb and pg_ctl run as the postgres user, so the data directory is handed to
        // that user and the parent directories are opened for others to traverse.
        boolean root = "root".equals(System.getProperty("user.name"));
        if (root)
        {
            home.dir.setExecutable(true, false);
            home.file("pgsql").setExecutable(true, false);
            Files.setOwner(data.toPath(), data.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
        }
        // trust authentication with superuser pu lets the processors connect as pu with any
        // password.
        pg(root, "initdb", "-D", data.getPath(), "-U", "pu", "-A", "trust");
        Files.writeString(data.toPath().resolve("postgresql.conf"), "\nlisten_addresses = '127.0.0.1'\nunix_socket_directories = ''\n",
            java.nio.file.StandardOpenOption.APPEND);
        int port;
        // Binding port 0 gets a port that is free now; the socket closes at once so the server can
        // take it.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        home.write("conf/database_params.conf", "url=jdbc:postgresql://127.0.0.1:" + port + "/postgres\nusername=pu\npassword=pu\n");
        home.write("conf/Persistence/persistence-configurations.xml", "<persistence-configurations><configuration name=\"DBName\" value=\"postgres\"/>"
            + "<configuration name=\"StartDBServer\" value=\"true\"/><configuration name=\"Version\" value=\"SHOP_1\"/></persistence-configurations>");
        try
        {
            Runner run = home.run("install", new Properties(), DBServerTest.START);
            assertTrue(run.output.contains(DBServerTest.START + " install returned 1") && DBServerTest.isListening(port), run.output);
            run = home.run("install", new Properties(), DBServerTest.STOP);
            assertTrue(run.output.contains(DBServerTest.STOP + " install returned 1"), run.output);
            assertFalse(DBServerTest.isListening(port), run.output);
        }
        finally
        {
            // A postmaster.pid still present means the server may still be running, for example
            // after a failed assertion, so it is stopped at once rather than left behind.
            if (new File(data, "postmaster.pid").exists())
            {
                pg(root, "pg_ctl", "-D", data.getPath(), "stop", "-m", "immediate");
            }
        }
    }

    static void addTemplateTable(ServerHome home) throws Exception
    {
        String dd = Files.readString(home.file("conf/Shop/data-dictionary.xml").toPath());
        home.write("conf/Shop/data-dictionary.xml", dd.replace("</data-dictionary>",
            "<table name=\"Tmpl\" template=\"true\"><column name=\"LABEL\" data-type=\"CHAR\" max-size=\"9\" nullable=\"false\"/>"
            + "<primary-key name=\"Tmpl_PK\" columns=\"LABEL\"/></table></data-dictionary>"));
    }

    /** Runs a PostgreSQL program, as user postgres when this is root. */
    static void pg(boolean root, String... command) throws Exception
    {
        // Under root the command is prefixed with runuser so it runs as postgres; otherwise it
        // runs as is.
        List<String> args = new ArrayList<String>(root ? List.of("runuser", "-u", "postgres", "--") : List.of());
        args.addAll(Arrays.asList(command));
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that writes a lot cannot block on a full
        // pipe; stderr is merged in and serves as the failure message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }
}
