package com.adventnet.persistence.migration;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataModelUpdateUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.DataAccessPopulationHandler;
import com.adventnet.persistence.xml.Xml2DoConverter;

/**
 * Applies and reverts the schema and DO-XML changes of a patch. A module's DO-XML files are listed
 * in its conf-files.xml; each populated file has a ConfFile record (URL "./conf/&lt;module&gt;/&lt;file&gt;",
 * named by the module's current conf dir) and UVHValues records mapping the file's patterns
 * {@code Table:COLUMN:tag} to the values generated for them. A file's row is found in the DB by its
 * primary key, pattern values replaced by their recorded values.
 */
public final class MigrationUtil
{
    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());

    /** DOXMLChangeListener preference: apply the change to a row edited in the DB. */
    private static final int OVERWRITE = 1;

    /**
     * Changes the schema from the old data dictionaries to the new ones, dictionary by dictionary
     * (the files of one dictionary merged): a dictionary only in newDDs is created, one only in
     * oldDDs dropped, one in both altered. Revert passes the arrays swapped. When a dictionary
     * fails, those already changed are changed back, last first, and the failure is thrown.
     */
    public static void applyDDLChanges(URL[] oldDDs, URL[] newDDs, DDChangeListener listener) throws Exception
    {
        Map<String, DataDictionary> oldByName = parse(oldDDs);
        Map<String, DataDictionary> newByName = parse(newDDs);
        // Dictionaries found only in oldDDs come first, in reverse order, followed by every one in
        // newDDs in order. Removed modules are therefore dropped before others are created or
        // altered.
        List<String> names = new ArrayList<String>(oldByName.keySet());
        names.removeAll(newByName.keySet());
        Collections.reverse(names);
        names.addAll(newByName.keySet());
        // done is the index of the dictionary being migrated. Only those before it are changed
        // back.
        int done = 0;
        try
        {
            for (; done < names.size(); done++)
            {
                // A name missing from one map yields null, which selects create or drop in
                // migrateDD.
                migrateDD(oldByName.get(names.get(done)), newByName.get(names.get(done)), listener);
            }
        }
        catch (Exception e)
        {
            for (int i = done - 1; i >= 0; i--)
            {
                // Swapping old and new reverts the change: a created module is dropped, a dropped
                // one is created, and an altered one is altered back.
                migrateDD(newByName.get(names.get(i)), oldByName.get(names.get(i)), listener);
            }
            throw e;
        }
    }

    private static void migrateDD(DataDictionary oldDD, DataDictionary newDD, DDChangeListener listener) throws Exception
    {
        if (newDD == null)
        {
            dropModule(oldDD, listener);
            return;
        }
        if (oldDD == null)
        {
            createModule(newDD, listener);
            return;
        }
        LOGGER.log(Level.INFO, "Migrating data dictionary {0}", newDD.getName());
        // generateChangesForDD registers newDD unless a dictionary of that name is known, so the
        // DB's one is loaded first
        MetaDataUtil.getDataDictionary(newDD.getName());
        // These are raw arrays, one slot per change type, filled by generateChangesForDD.
        List[] changes = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        List[] reverts = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
        DataModelUpdateUtil.generateChangesForDD(newDD, oldDD, changes, reverts);
        DataModelUpdateUtil.applyDDChanges(changes, reverts, listener);
    }

    /**
     * Migrates the module's DO-XML data from its backed-up conf (old) to its current conf (new).
     */
    public static void applyDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener)
        throws Exception
    {
        migrateDOs(backupModuleDir, existingModuleDir, existingModuleDir, listener);
    }

    /**
     * Migrates the module's DO-XML data from its current conf back to its backed-up conf.
     */
    public static void revertDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener)
        throws Exception
    {
        // Old and new are swapped, but records are still named by the current conf dir.
        migrateDOs(existingModuleDir, backupModuleDir, existingModuleDir, listener);
    }

    /**
     * Removes a module's DO-XML data: the rows of the files of its conf-files.xml (backed-up conf on
     * install, current conf on revert) and their ConfFile records.
     */
    public static void removeDOXMLFiles(String moduleName, DOXMLChangeListener listener, boolean install)
        throws Exception
    {
        // backUpDir is taken relative to server.dir.
        String serverDir = System.getProperty("server.dir");
        File backupConf = new File(new File(serverDir, System.getProperty("backUpDir")), "conf");
        File currentDir = new File(serverDir, "conf" + File.separator + moduleName).getCanonicalFile();
        File confDir = install ? new File(backupConf, moduleName) : currentDir;
        // Records are always looked up under the current conf dir, whichever conf the files are
        // read from.
        ModuleConf module = new ModuleConf(currentDir);
        List<Row> files = confFiles(confDir, currentDir);
        for (int i = files.size() - 1; i >= 0; i--)
        {
            String name = (String) files.get(i).get("URL");
            Row record = module.record(name);
            File file = new File(confDir, name);
            if (record != null && file.exists())
            {
                LOGGER.log(Level.INFO, "Deleting the rows of {0}", record.get("URL"));
                // Migrating to an empty DO deletes each row of the file that the DB still holds as
                // the file has it, or that the listener lets be overwritten.
                new FileMigration(module, record, listener).migrate(Xml2DoConverter.transform(file.getPath()), new WritableDataObject());
            }
        }
        // Every record of the module is deleted, including those whose file no longer exists.
        module.deleteRecords();
    }

    /**
     * Returns the data dictionaries of the URLs (null entries skipped) by name, in order; the
     * tables of several files of one dictionary are merged into the first one.
     */
    private static Map<String, DataDictionary> parse(URL[] urls) throws Exception
    {
        Map<String, DataDictionary> byName = new LinkedHashMap<String, DataDictionary>();
        for (URL url : urls)
        {
            DataDictionary dd = url == null ? null : DataModelUpdateUtil.getDataDictionary(url);
            if (dd == null)
            {
                continue;
            }
            DataDictionary known = byName.get(dd.getName());
            if (known == null)
            {
                byName.put(dd.getName(), dd);
                continue;
            }
            for (TableDefinition td : dd.getTableDefinitions())
            {
                // Tables of a later file of the same dictionary join the first one parsed.
                known.addTableDefinition(td);
            }
        }
        return byName;
    }

    /**
     * Registers the module's dictionary unless one is (an empty one may have been registered with
     * the Module row) and creates its tables in order, with their catalog rows.
     */
    private static void createModule(DataDictionary dd, DDChangeListener listener) throws Exception
    {
        String name = dd.getName();
        LOGGER.log(Level.INFO, "Creating the tables of new module {0}", name);
        if (MetaDataUtil.getDataDictionary(name) == null)
        {
            DataDictionary registered = new DataDictionary(name);
            registered.setDescription(dd.getDescription());
            MetaDataUtil.addDataDictionaryConfiguration(registered);
        }
        for (TableDefinition td : dd.getTableDefinitions())
        {
            // The module name is set before the listener sees the table.
            td.setModuleName(name);
            if (listener.preInvokeForCreateTable(td))
            {
                DataAccess.createTable(name, td);
                listener.postInvokeForCreateTable(td);
            }
        }
    }

    /**
     * Drops the module's tables in reverse order; a table the DB no longer has is skipped.
     */
    private static void dropModule(DataDictionary dd, DDChangeListener listener) throws Exception
    {
        LOGGER.log(Level.INFO, "Dropping the tables of removed module {0}", dd.getName());
        List<TableDefinition> tables = dd.getTableDefinitions();
        for (int i = tables.size() - 1; i >= 0; i--)
        {
            // The registered definition is used, not the parsed one. Null means the table is no
            // longer known.
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tables.get(i).getTableName());
            if (td == null)
            {
                LOGGER.log(Level.INFO, "Table {0} is already dropped", tables.get(i).getTableName());
                continue;
            }
            if (listener.preInvokeForDropTable(td))
            {
                DataAccess.dropTable(td.getTableName(), false);
                listener.postInvokeForDropTable(td);
            }
        }
    }

    /**
     * Migrates the module's DO-XML data from the files of oldDir to those of newDir. currentDir is
     * the module's current conf dir: it names the ConfFile records and stands in for a file (or
     * conf-files.xml) that oldDir or newDir lacks, i.e. one the patch did not change.
     */
    private static void migrateDOs(String oldDir, String newDir, String currentDir, DOXMLChangeListener listener) throws Exception
    {
        File current = new File(currentDir).getCanonicalFile();
        List<Row> oldFiles = confFiles(new File(oldDir), current);
        List<Row> newFiles = confFiles(new File(newDir), current);
        ModuleConf module = new ModuleConf(current);
        for (Row entry : newFiles)
        {
            String name = (String) entry.get("URL");
            File newFile = file(newDir, name, current);
            if (newFile == null)
            {
                LOGGER.log(Level.WARNING, "DO-XML file {0} of {1} not found; skipped", new Object[] {name, current});
                continue;
            }
            Row record = module.record(name);
            DataObject oldDO = new WritableDataObject();
            // With no record, the old DO stays empty, so every row of the file is added.
            if (record == null)
            {
                LOGGER.log(Level.INFO, "Populating {0}", newFile);
                record = module.register(entry);
            }
            else
            {
                // a file the old conf-files.xml doesn't list had no rows, though a processor registered it
                File oldFile = entry(oldFiles, name) == null ? null : file(oldDir, name, current);
                // Files.mismatch returns -1 for identical contents, so an unchanged file is
                // skipped without being parsed.
                if (oldFile != null && Files.mismatch(oldFile.toPath(), newFile.toPath()) == -1)
                {
                    continue;
                }
                LOGGER.log(Level.INFO, "Migrating {0} to {1}", new Object[] {oldFile, newFile});
                // Without an old file, the old DO stays empty, so every row of the new file counts
                // as added.
                if (oldFile != null)
                {
                    oldDO = Xml2DoConverter.transform(oldFile.getPath());
                }
            }
            new FileMigration(module, record, listener).migrate(oldDO, Xml2DoConverter.transform(newFile.getPath()));
        }
        // Files only in the old list are handled last first. Files still listed, or without a
        // record, are left alone here.
        for (int i = oldFiles.size() - 1; i >= 0; i--)
        {
            String name = (String) oldFiles.get(i).get("URL");
            Row record = module.record(name);
            if (entry(newFiles, name) != null || record == null)
            {
                continue;
            }
            File oldFile = file(oldDir, name, current);
            LOGGER.log(Level.INFO, "Deleting the rows of removed file {0}", record.get("URL"));
            // Without the file, its rows cannot be matched, so only the ConfFile record is
            // deleted.
            if (oldFile != null)
            {
                new FileMigration(module, record, listener).migrate(Xml2DoConverter.transform(oldFile.getPath()), new WritableDataObject());
            }
            DataAccess.delete(new Criteria(Column.getColumn("ConfFile", "FILEID"), record.get("FILEID"), Criteria.EQUAL));
        }
    }

    /**
     * Returns the ConfFile rows of dir's conf-files.xml, else of fallbackDir's, else none.
     */
    private static List<Row> confFiles(File dir, File fallbackDir) throws Exception
    {
        File confFiles = new File(dir, "conf-files.xml");
        if (!confFiles.exists())
        {
            confFiles = new File(fallbackDir, "conf-files.xml");
        }
        List<Row> rows = new ArrayList<Row>();
        if (confFiles.exists())
        {
            Iterator<Row> it = Xml2DoConverter.transform(confFiles.getPath()).getRows("ConfFile");
            while (it.hasNext())
            {
                rows.add(it.next());
            }
        }
        return rows;
    }

    private static Row entry(List<Row> confFiles, String name)
    {
        for (Row row : confFiles)
        {
            if (name.equals(row.get("URL")))
            {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns the file of dir, else of fallbackDir, else null.
     */
    private static File file(String dir, String name, File fallbackDir)
    {
        File file = new File(dir, name);
        if (!file.exists())
        {
            file = new File(fallbackDir, name);
        }
        // Returns null only when neither dir has the file.
        return file.exists() ? file : null;
    }

    /**
     * The ConfFile records of a module (found by URL, so without the Module row) and the values
     * recorded in UVHValues for their patterns.
     */
    private static final class ModuleConf
    {
        private final File dir;

        private final Map<String, Row> records = new HashMap<String, Row>();

        /** FILEID to (pattern to generated value). */
        private final Map<Object, Map<String, Object>> patterns = new HashMap<Object, Map<String, Object>>();

        ModuleConf(File dir) throws Exception
        {
            this.dir = dir;
            // The trailing '/' stops module "Foo" from claiming the records of "FooBar".
            String prefix = ConfUrlInfo.getRelativePath(dir.getPath()) + "/";
            List<Object> fileIds = new ArrayList<Object>();
            Iterator<Row> it = DataAccess.get("ConfFile", null).getRows("ConfFile");
            while (it.hasNext())
            {
                Row row = it.next();
                if (((String) row.get("URL")).startsWith(prefix))
                {
                    records.put((String) row.get("URL"), row);
                    // Every record gets a map even without UVHValues rows, so patterns.get(FILEID)
                    // is not null for a known file.
                    patterns.put(row.get("FILEID"), new HashMap<String, Object>());
                    fileIds.add(row.get("FILEID"));
                }
            }
            // With no records, the UVHValues query and its empty IN list are skipped.
            if (fileIds.isEmpty())
            {
                return;
            }
            it = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), fileIds.toArray(), Criteria.IN)).getRows("UVHValues");
            while (it.hasNext())
            {
                Row row = it.next();
                patterns.get(row.get("FILEID")).put((String) row.get("PATTERN"), row.get("GENVALUES"));
            }
        }

        String url(String name) throws Exception
        {
            return ConfUrlInfo.getRelativePath(new File(dir, name).getCanonicalPath());
        }

        Row record(String name) throws Exception
        {
            return records.get(url(name));
        }

        /**
         * Adds the ConfFile record of the conf-files.xml entry and its ConfFileToModule row.
         */
        Row register(Row entry) throws Exception
        {
            // getFirstRow throws when no Module row has the dir's name.
            Object moduleId = DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), dir.getName(), Criteria.EQUAL))
                .getFirstRow("Module").get("MODULE_ID");
            Row record = DataAccessPopulationHandler.register(new File(dir, (String) entry.get("URL")).getCanonicalFile(), entry, moduleId);
            records.put((String) record.get("URL"), record);
            patterns.put(record.get("FILEID"), new HashMap<String, Object>());
            return record;
        }

        /**
         * Returns the patterns' values for the file: the module's, the file's own taking precedence.
         */
        Map<String, Object> patternsOf(Object fileId)
        {
            Map<String, Object> all = new HashMap<String, Object>();
            // All the module's patterns are merged first, then this file's own, which win on a
            // shared pattern.
            for (Map<String, Object> values : patterns.values())
            {
                all.putAll(values);
            }
            all.putAll(patterns.get(fileId));
            return all;
        }

        /**
         * Deletes every ConfFile record of the module (UVHValues and ConfFileToModule cascade).
         */
        void deleteRecords() throws Exception
        {
            if (!patterns.isEmpty())
            {
                DataAccess.delete(new Criteria(Column.getColumn("ConfFile", "FILEID"), patterns.keySet().toArray(), Criteria.IN));
            }
        }
    }

    /**
     * Migrates the rows of one DO-XML file: rows matched by table and primary key (pattern Strings
     * compare as Strings) are added, changed or deleted. A row the DB no longer holds as the old
     * file has it is changed or deleted only when the listener says to overwrite.
     */
    private static final class FileMigration
    {
        private final ModuleConf module;

        private final Object fileId;

        private final String url;

        private final Map<String, Object> patterns;

        private final DOXMLChangeListener listener;

        /**
         * Stays 0 until the listener is asked. Its answer then holds for the rest of this file.
         */
        private int preference;

        FileMigration(ModuleConf module, Row record, DOXMLChangeListener listener)
        {
            this.module = module;
            this.fileId = record.get("FILEID");
            this.url = (String) record.get("URL");
            this.patterns = module.patternsOf(fileId);
            this.listener = listener;
        }

        /**
         * Adds the rows only in newDO (parents first), changes the rows whose values differ, then
         * deletes the rows only in oldDO (children first).
         */
        void migrate(DataObject oldDO, DataObject newDO) throws Exception
        {
            Map<List<Object>, Row> oldRows = byKey(oldDO);
            Map<List<Object>, Row> newRows = byKey(newDO);
            WritableDataObject added = new WritableDataObject();
            List<Row[]> changed = new ArrayList<Row[]>();
            for (Map.Entry<List<Object>, Row> entry : newRows.entrySet())
            {
                Row newRow = entry.getValue();
                Row oldRow = oldRows.get(entry.getKey());
                if (oldRow == null)
                {
                    // Known patterns are replaced in a copy. Unknown ones stay as they are for
                    // addRows.
                    added.addRow(resolved(newRow));
                }
                else if (!sameValues(oldRow, newRow))
                {
                    changed.add(new Row[] {oldRow, newRow});
                }
            }
            // Added rows are inserted before any change, so changed rows resolve patterns
            // generated by the additions.
            add(added);
            for (Row[] pair : changed)
            {
                change(pair[0], pair[1]);
            }
            List<Row> deleted = new ArrayList<Row>();
            for (Map.Entry<List<Object>, Row> entry : oldRows.entrySet())
            {
                if (!newRows.containsKey(entry.getKey()))
                {
                    deleted.add(entry.getValue());
                }
            }
            // Walking the parents-first list backwards deletes children before the rows they refer
            // to.
            deleted = DataAccess.parentsFirst(deleted);
            for (int i = deleted.size() - 1; i >= 0; i--)
            {
                delete(deleted.get(i));
            }
        }

        /**
         * Returns the rows of known tables by [table, primary key values...] (all values when the
         * table has no primary key), in order.
         */
        private Map<List<Object>, Row> byKey(DataObject dobj) throws Exception
        {
            Map<List<Object>, Row> rows = new LinkedHashMap<List<Object>, Row>();
            Iterator<Row> it = dobj.getRows(null);
            while (it.hasNext())
            {
                Row row = it.next();
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
                if (td == null)
                {
                    LOGGER.log(Level.WARNING, "Row {0} of {1} is of an unknown table; skipped", new Object[] {row, url});
                    continue;
                }
                List<Object> key = new ArrayList<Object>();
                key.add(row.getTableName());
                for (String column : DataAccess.keyColumns(td))
                {
                    key.add(row.get(column));
                }
                // When two rows share a key, the later one replaces the earlier.
                rows.put(key, row);
            }
            return rows;
        }

        /**
         * Inserts the rows, recording in UVHValues the value generated for each pattern in a
         * generated column.
         */
        private void add(WritableDataObject added) throws Exception
        {
            if (added.isEmpty())
            {
                return;
            }
            Map<String, Object> generated = DataAccessPopulationHandler.addRows(added, fileId, new HashMap<String, Object>());
            // patterns is this migration's merged copy; the module's map is updated as well, so
            // later files of the module see the new values.
            patterns.putAll(generated);
            module.patterns.get(fileId).putAll(generated);
        }

        /**
         * Sets the DB row to the new file's values of the columns either file gives.
         */
        private void change(Row oldRow, Row newRow) throws Exception
        {
            DataObject dbDO = find(oldRow);
            Row dbRow = dbDO == null ? null : dbDO.getFirstRow(oldRow.getTableName());
            if (dbRow == null || !mayOverwrite(dbRow, oldRow))
            {
                return;
            }
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(oldRow.getTableName());
            for (ColumnDefinition cd : td.getColumnList())
            {
                // A column is set when either file gives a value. A column dropped from the new
                // file becomes null, and a column neither file gives keeps its DB value.
                Object value = DataAccess.dynamicValue(td, cd, resolve(newRow.get(cd.getColumnName())));
                if (value != null || oldRow.get(cd.getColumnName()) != null)
                {
                    dbRow.set(cd.getColumnName(), value);
                }
            }
            LOGGER.log(Level.INFO, "Changing {0} to {1}", new Object[] {oldRow, newRow});
            dbDO.updateRow(dbRow);
            DataAccess.update(dbDO);
        }

        /**
         * Deletes the DB row, with the UVHValues records of the patterns it generated.
         */
        private void delete(Row oldRow) throws Exception
        {
            DataObject dbDO = find(oldRow);
            Row dbRow = dbDO == null ? null : dbDO.getFirstRow(oldRow.getTableName());
            if (dbRow == null || !mayOverwrite(dbRow, oldRow))
            {
                return;
            }
            LOGGER.log(Level.INFO, "Deleting {0}", oldRow);
            // The row is deleted before its UVHValues records.
            DataAccess.delete(dbRow);
            for (ColumnDefinition cd : MetaDataUtil.getTableDefinitionByName(oldRow.getTableName()).getColumnList())
            {
                Object value = oldRow.get(cd.getColumnName());
                // Only a String in a generated column counts as a pattern. Its UVHValues row is
                // deleted only when this file recorded it.
                if (cd.getUniqueValueGeneration() != null && value instanceof String && module.patterns.get(fileId).remove(value) != null)
                {
                    DataAccess.delete(new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, Criteria.EQUAL)
                        .and(Column.getColumn("UVHValues", "PATTERN"), value, Criteria.EQUAL));
                }
            }
        }

        /**
         * Returns the DO holding the DB row of the file's row, or null when the DB has none (or a
         * pattern of its key was never generated).
         */
        private DataObject find(Row row) throws Exception
        {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
            Criteria criteria = null;
            for (String column : DataAccess.keyColumns(td))
            {
                // A null key value is left out of the criteria.
                Object value = resolve(row.get(column));
                if (value == null)
                {
                    continue;
                }
                // A String still present in a generated column after resolve is a pattern with no
                // recorded value.
                if (value instanceof String && td.getColumnDefinitionByName(column).getUniqueValueGeneration() != null)
                {
                    LOGGER.log(Level.INFO, "No value was generated for {0} of {1}; row {2} skipped", new Object[] {value, url, row});
                    return null;
                }
                Criteria one = new Criteria(Column.getColumn(row.getTableName(), column), value, Criteria.EQUAL);
                criteria = criteria == null ? one : criteria.and(one);
            }
            DataObject dbDO = DataAccess.get(row.getTableName(), criteria);
            if (dbDO.getRow(row.getTableName()) == null)
            {
                LOGGER.log(Level.INFO, "Row {0} of {1} is not in the DB; skipped", new Object[] {row, url});
                return null;
            }
            return dbDO;
        }

        /**
         * Returns whether the DB row may be changed: it still has the old file's values, or the
         * listener (asked once per file) says to overwrite.
         */
        private boolean mayOverwrite(Row dbRow, Row oldRow) throws Exception
        {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(oldRow.getTableName());
            for (ColumnDefinition cd : td.getColumnList())
            {
                Object value = DataAccess.dynamicValue(td, cd, resolve(oldRow.get(cd.getColumnName())));
                // Only columns the old file gives are compared, so values the DB gained in other
                // columns do not count as edits.
                if (value != null && !same(value, dbRow.get(cd.getColumnName())))
                {
                    if (preference == 0)
                    {
                        // The listener gets the URL without its leading "./"; for example,
                        // "./conf/m/a.xml" becomes "conf/m/a.xml".
                        preference = listener.getPreference(url.startsWith("./") ? url.substring(2) : url);
                        LOGGER.log(Level.INFO, "Preference for the DB-edited rows of {0}: {1}", new Object[] {url, preference});
                    }
                    return preference == OVERWRITE;
                }
            }
            return true;
        }

        private boolean sameValues(Row oldRow, Row newRow) throws Exception
        {
            for (String column : MetaDataUtil.getTableDefinitionByName(oldRow.getTableName()).getColumnNames())
            {
                // The raw file values are compared, so patterns compare as Strings.
                if (!Objects.equals(oldRow.get(column), newRow.get(column)))
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a copy of the row with its known patterns replaced by their values.
         */
        private Row resolved(Row row) throws Exception
        {
            Row copy = new Row(row.getTableName());
            for (String column : MetaDataUtil.getTableDefinitionByName(row.getTableName()).getColumnNames())
            {
                copy.set(column, resolve(row.get(column)));
            }
            return copy;
        }

        private Object resolve(Object value)
        {
            // Only Strings that are recorded patterns are replaced; other values come back
            // unchanged.
            return value instanceof String && patterns.containsKey(value) ? patterns.get(value) : value;
        }
    }

    /**
     * Compares typed values; values of different classes (a date read back against its text) by
     * their text.
     */
    private static boolean same(Object a, Object b)
    {
        // For example, Long 5 and "5" are the same; null matches only null.
        return Objects.equals(a, b) || (a != null && b != null && a.getClass() != b.getClass() && a.toString().equals(b.toString()));
    }
}
