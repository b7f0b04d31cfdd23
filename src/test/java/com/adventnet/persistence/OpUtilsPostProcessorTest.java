/*
 * Checks that OpUtilsPostProcessor.install moves a database laid out with the old framework's conf
 * onto the new framework. The home is laid out from the old resources, its Oputils conf is copied
 * to the patch directory as the backup, and then the new resources are copied over it. The
 * post-processor runs alone through the runner. The assertions cover the application catalog and
 * modules, the TaskEngine tables and their rows, the new and changed Oputils columns, indexes and
 * tables, and the ids generated for conf rows.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * OpUtilsPostProcessor.install through the runner: a DB laid out from the old framework's conf
 * (src/test/resources/oputils/old), then the new framework's conf and backUP.sql copied in
 * (oputils/new), the Oputils conf backed up as the installer does.
 */
class OpUtilsPostProcessorTest
{
    @Test
    void installMovesAnOldFrameworkDBToTheNewFramework() throws Exception
    {
        ServerHome home = new ServerHome("oputils");
        // ANSI_QUOTES makes MySQL read double-quoted names as identifiers for this connection.
        home.write("conf/database_params.conf", "url=" + ServerHome.SERVER + home.db + "?sessionVariables=sql_mode='ANSI_QUOTES'\nusername=pu\npassword=pu\n");
        // Copy the old resources, lay out, back up Oputils, then copy the new resources: the
        // backup must be taken from the old conf and before the new files replace it.
        ServerHome.copy(new File("src/test/resources/oputils/old"), home.dir);
        home.layOut();
        ServerHome.copy(home.file("conf/Oputils"), home.file("Patch/SHOP_2/main/conf/Oputils"));
        ServerHome.copy(new File("src/test/resources/oputils/new"), home.dir);
        Runner run = home.run("install", new Properties(), OpUtilsPostProcessor.class.getName());
        assertTrue(run.output.contains(OpUtilsPostProcessor.class.getName() + " install returned 1"), run.output);

        assertEquals(List.of("Authentication", "ClientFramework", "CustomField", "MetaPersistence", "Oputils", "Persistence", "TaskEngine"),
            home.query("SELECT APPL_NAME FROM SB_Applications ORDER BY 1"));
        assertEquals(List.of(9L), home.query("SELECT COUNT(*) FROM TableDetails t JOIN SB_Applications a ON a.APPL_ID = t.APPL_ID WHERE a.APPL_NAME = 'TaskEngine'"));
        // No TableDetails row may name a table that is missing from the oputils schema; the LEFT
        // JOIN leaves such a row with a NULL on the right, and there must be none.
        assertEquals(List.of(0L), home.query("SELECT COUNT(*) FROM TableDetails t LEFT JOIN information_schema.TABLES i ON i.TABLE_SCHEMA = 'oputils' AND i.TABLE_NAME = t.TABLE_NAME WHERE i.TABLE_NAME IS NULL"));
        assertEquals(List.of(11L), home.query("SELECT COUNT(*) FROM Module"));
        assertEquals(List.of("./conf/Authentication/properties.xml", "./conf/Oputils/alerts.xml", "./conf/Oputils/settings.xml", "./conf/oputils_client/themes.xml"), home.query("SELECT URL FROM ConfFile ORDER BY 1"));

        // CONCAT gives NULL if any part is NULL, so IFNULL turns a NULL VALUE_DATATYPE into "-";
        // the one criterion has query 7, value x and no datatype.
        assertEquals(List.of("7 x -"), home.query("SELECT CONCAT(QUERYID, ' ', VALUE, ' ', IFNULL(VALUE_DATATYPE, '-')) FROM RelationalCriteria"));
        // The TASKID sequence's current batch end is 5, the same as the id of the only
        // TaskEngine_Task row below.
        assertEquals(List.of(5L), home.query("SELECT CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME = 'TASKID'"));
        // CONCAT_WS skips NULL parts, so a NULL column drops out of these strings instead of
        // turning the whole row into NULL.
        assertEquals(List.of("5 PingTask com.example.Ping"), home.query("SELECT CONCAT_WS(' ', TASK_ID, TASK_NAME, CLASS_NAME) FROM TaskEngine_Task"));
        assertEquals(List.of("1 daily", "2 weekly"), home.query("SELECT CONCAT_WS(' ', SCHEDULE_ID, SCHEDULE_NAME) FROM Schedule ORDER BY 1"));
        assertEquals(List.of("1 2 0"), home.query("SELECT CONCAT_WS(' ', SCHEDULE_ID, WEEK, SKIP_FREQUENCY) FROM Calendar"));
        // Both schedules point at task 5 and differ in admin status, 3 and 4.
        assertEquals(List.of("1 5 3", "2 5 4"), home.query("SELECT CONCAT_WS(' ', SCHEDULE_ID, TASK_ID, ADMIN_STATUS) FROM Scheduled_Task ORDER BY 1"));
        assertEquals(List.of("10 1", "11 0"), home.query("SELECT CONCAT_WS(' ', INSTANCE_ID, IS_COMMISSIONED) FROM Task_Input ORDER BY 1"));
        assertEquals(List.of("20 daily PingTask UNKNOWN"), home.query("SELECT CONCAT_WS(' ', AUDIT_ID, SCHEDULE_NAME, TASK_NAME, TASK_EXECUTION_STATUS) FROM Schedule_Audit"));

        String columns = "SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'oputils' AND ";
        // Ten columns are expected across the seven tables, with ID left out of the query, so
        // these are the columns on top of each table's ID.
        assertEquals(List.of("BandWidthHost.DEVICE_STATUS", "BandWidthHost.REMARKS", "BWInterfaces.BAUDRATE_IFSPEED", "NetMonState.ADDRINLONG",
            "NetworkMonitor.ADDRINLONG", "NetworkMonitor.RESPONSETIME_NUM", "RogueResources.COMMENTS", "SPMInputConfig.SNMP_SCAN_TYPE",
            "SwitchPort.INITIAL_ALERT_GENERATED", "SwitchPort.PORT_STATUS_CHANGED_TIME"),
            home.query(columns + "COLUMN_NAME <> 'ID' AND TABLE_NAME IN ('RogueResources', 'SwitchPort', 'SPMInputConfig', 'NetworkMonitor', 'NetMonState', 'BandWidthHost', 'BWInterfaces') ORDER BY 1"));
        // IPResources must end up with exactly these two indexes, one on IPADDRESS and one on
        // VIRTUAL_MACADDRESS.
        assertEquals(List.of("IPResources_IDX_6 IPADDRESS", "IPResources_IDX_7 VIRTUAL_MACADDRESS"),
            home.query("SELECT CONCAT_WS(' ', INDEX_NAME, COLUMN_NAME) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = 'oputils' AND TABLE_NAME = 'IPResources' ORDER BY 1"));
        assertEquals(List.of(8L), home.query("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'oputils' AND TABLE_NAME IN ('Alerts', 'OPQuickLink', 'OPQuickLinkDisplayStatus', 'OPUIPage', 'OpUtils_API_KEY', 'OpUtilsToolToTask', 'SnmpRouterV3Settings', 'SyslogSettings')"));
        assertEquals(List.of("ping wf1 5 Ping"), home.query("SELECT CONCAT_WS(' ', TOOL_ID, WFTOOL_ID, TASK_ID, TYPE) FROM OpUtilsToolToTask"));
        // The ToolToWorkFlow_FK constraint must refer to TaskEngine_Task.
        assertEquals(List.of("TaskEngine_Task"), home.query("SELECT REFERENCED_TABLE_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = 'oputils' AND CONSTRAINT_NAME = 'ToolToWorkFlow_FK'"));

        // The ColumnDetails rows for CustomFieldValues are exactly CF1 and ID.
        assertEquals(List.of("CF1", "ID"), home.query("SELECT c.COLUMN_NAME FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'CustomFieldValues' ORDER BY 1"));
        assertEquals(List.of("Oputils", "oputils_client"), home.query("SELECT m.MODULENAME FROM AaaModuleService s JOIN Module m ON m.MODULE_ID = s.MODULE_ID WHERE s.SERVICE_ID = 1 ORDER BY 1"));
        assertEquals(List.of("Authentication", "Authorization"), home.query("SELECT m.MODULENAME FROM AaaDisableAuth d JOIN Module m ON m.MODULE_ID = d.MODULE_ID ORDER BY 1"));
        // List.of(3) holds an Integer because STATUS comes back as an int, while the COUNT(*)
        // results above come back as Long; since list equality compares by equals, the boxed type
        // must match.
        assertEquals(List.of(3), home.query("SELECT STATUS FROM ServerStatus"));

        // UVHValues ties the pattern Settings:ID:mail, as written in the conf, to the id generated
        // for that row; joining on GENVALUES finds the row and checks its name.
        assertEquals(List.of("email"), home.query("SELECT s.NAME FROM Settings s JOIN UVHValues u ON u.GENVALUES = s.ID WHERE u.PATTERN = 'Settings:ID:mail'"));
        // generated ids past those the processor writes itself (UVHValues MAX+1), a file new to conf-files.xml, a new table in the catalog
        assertEquals(List.of("extra"), home.query("SELECT s.NAME FROM Settings s JOIN UVHValues u ON u.GENVALUES = s.ID WHERE u.PATTERN = 'Settings:ID:extra'"));
        assertEquals(List.of("admin"), home.query("SELECT r.NAME FROM AaaRole r JOIN UVHValues u ON u.GENVALUES = r.ROLE_ID WHERE u.PATTERN = 'AaaRole:ROLE_ID:admin'"));
        assertEquals(List.of("1 down ping"), home.query("SELECT CONCAT_WS(' ', ALERT_ID, ALERT_NAME, TOOL_ID) FROM Alerts"));
        // These five tables are the ones the catalog lists under the Oputils application after
        // install.
        assertEquals(List.of("Alerts", "SchedulerType", "Settings", "Tool", "ToolToWorkFlow"),
            home.query("SELECT t.TABLE_NAME FROM TableDetails t JOIN SB_Applications a ON a.APPL_ID = t.APPL_ID WHERE a.APPL_NAME = 'Oputils' ORDER BY 1"));
        assertEquals(List.of("arp", "ping"), home.query("SELECT TOOL_ID FROM Tool ORDER BY 1"));
        assertEquals(List.of("Ping", "Theme"), home.query("SELECT TYPE FROM SchedulerType ORDER BY 1"));
    }
}
