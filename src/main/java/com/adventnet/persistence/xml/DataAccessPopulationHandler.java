package com.adventnet.persistence.xml;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Populates the database with the rows of a module's DO-XML file: registers the file in ConfFile
 * (URL relative to server.dir) and ConfFileToModule, adds its rows, and records in UVHValues the
 * value generated for each pattern {@code Table:COLUMN:tag} of a generated column. A pattern that
 * an earlier file of the module generated is replaced by the recorded value before the add.
 */
public class DataAccessPopulationHandler
{
    /**
     * Populates the file named by the one ConfFile row (URL, POPULATORCLASS) of confFileDO,
     * found in the conf directory of the module.
     */
    public void populate(ConfUrlInfo confUrlInfo, DataObject confFileDO) throws Exception
    {
        Row given = confFileDO.getFirstRow("ConfFile");
        File moduleDir = new File(new File(confUrlInfo.getServerDirUrl().toURI()), "conf" + File.separator + confUrlInfo.getModuleName());
        // The ConfFile URL is relative to conf/<module>. Canonicalising it means register stores
        // the resolved path.
        File file = new File(moduleDir, (String) given.get("URL")).getCanonicalFile();
        // Values recorded for the module's earlier files. This file's values are recorded only
        // later, by addRows.
        Map<String, Object> known = getModuleValues(confUrlInfo.getModuleId());
        Object fileId = register(file, given, confUrlInfo.getModuleId()).get("FILEID");
        addRows(Xml2DoConverter.transform(file.toURI().toURL()), fileId, known);
    }

    /**
     * Registers a module's file: its ConfFile record (URL relative to server.dir, the conf-files.xml
     * entry's handler and populator classes) and its ConfFileToModule row. Returns the record,
     * FILEID filled.
     */
    public static Row register(File file, Row entry, Object moduleId) throws Exception
    {
        WritableDataObject fileDO = new WritableDataObject();
        Row confFile = new Row("ConfFile");
        confFile.set("URL", ConfUrlInfo.getRelativePath(file.getPath()));
        confFile.set("HANDLERCLASS", entry.get("HANDLERCLASS"));
        confFile.set("POPULATORCLASS", entry.get("POPULATORCLASS"));
        fileDO.addRow(confFile);
        // This add fills the generated FILEID into confFile, which the ConfFileToModule row and
        // the caller read.
        DataAccess.add(fileDO);
        Row toModule = new Row("ConfFileToModule");
        toModule.set("MODULE_ID", moduleId);
        toModule.set("FILEID", confFile.get("FILEID"));
        WritableDataObject toModuleDO = new WritableDataObject();
        toModuleDO.addRow(toModule);
        DataAccess.add(toModuleDO);
        return confFile;
    }

    /**
     * Adds the rows of a file, a pattern of known replaced by its value, and records in UVHValues,
     * under its FILEID, the value generated for each other pattern {@code Table:COLUMN:tag} of a
     * generated column. Returns those values by pattern.
     */
    public static Map<String, Object> addRows(DataObject data, Object fileId, Map<String, Object> known) throws Exception
    {
        // Pattern to {row, column} of the generated column that holds it first.
        Map<String, Object[]> patterns = new LinkedHashMap<String, Object[]>();
        // A null table name yields the rows of every table in the object.
        Iterator<Row> rows = data.getRows(null);
        while (rows.hasNext())
        {
            Row row = rows.next();
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
            // Rows of a table without a definition are added unchanged, and their patterns go
            // unrecorded.
            if (td == null)
            {
                continue;
            }
            for (ColumnDefinition cd : td.getColumnList())
            {
                Object value = row.get(cd.getColumnName());
                // A pattern an earlier file generated is reused, so no new value is generated for
                // it.
                if (value instanceof String && known.containsKey(value))
                {
                    row.set(cd.getColumnName(), known.get(value));
                }
                else if (value instanceof String && cd.getUniqueValueGeneration() != null && !patterns.containsKey(value))
                {
                    patterns.put((String) value, new Object[] {row, cd.getColumnName()});
                }
            }
        }
        // After this add, the rows hold the values generated in place of their patterns; the loop
        // below reads them back.
        DataAccess.add(data);

        Map<String, Object> generated = new HashMap<String, Object>();
        WritableDataObject uvhDO = new WritableDataObject();
        for (Map.Entry<String, Object[]> pattern : patterns.entrySet())
        {
            Row row = (Row) pattern.getValue()[0];
            String column = (String) pattern.getValue()[1];
            generated.put(pattern.getKey(), row.get(column));
            Row uvh = new Row("UVHValues");
            uvh.set("FILEID", fileId);
            uvh.set("PATTERN", pattern.getKey());
            // The generated value must be a Number, or the cast throws; it is stored as a Long.
            uvh.set("GENVALUES", Long.valueOf(((Number) row.get(column)).longValue()));
            uvh.set("TABLE_NAME", row.getTableName());
            // English locale keeps the upper-casing fixed whatever the default locale, e.g.
            // "fileid" gives "FILEID" and not a dotted capital I.
            uvh.set("COLUMN_NAME", column.toUpperCase(Locale.ENGLISH));
            uvhDO.addRow(uvh);
        }
        // A file with no generated patterns adds no UVHValues rows.
        if (!uvhDO.isEmpty())
        {
            DataAccess.add(uvhDO);
        }
        return generated;
    }

    /**
     * Returns PATTERN to GENVALUES of the UVHValues rows of the module's files.
     */
    private static Map<String, Object> getModuleValues(Long moduleId) throws Exception
    {
        Map<String, Object> values = new HashMap<String, Object>();
        // Joins through ConfFile so that only the UVHValues of files mapped to this module are
        // read.
        Iterator<Row> rows = DataAccess.get(Arrays.asList("ConfFileToModule", "ConfFile", "UVHValues"),
            new Criteria(new Column("ConfFileToModule", "MODULE_ID"), moduleId, Criteria.EQUAL)).getRows("UVHValues");
        while (rows.hasNext())
        {
            Row row = rows.next();
            // When two files recorded the same pattern, the row read last wins.
            values.put((String) row.get("PATTERN"), row.get("GENVALUES"));
        }
        return values;
    }
}
