/*
 * Carries out the TaskEngine metadata changes during an update install by writing straight to the
 * metadata tables over JDBC. install sets UpdateOperation to INSTALL, loads the settings and runs
 * updateChanges only when initializeMicKey() returns true; the database is stopped on every path.
 * updateChanges fills in missing TABLE_ORDER values and, only when no TaskEngine_Task definition
 * can be loaded, sets taskengine.migrate to true and registers the TaskEngine module and
 * application, moves seven tables to that application and drops five foreign keys. The helpers
 * share one Statement, which updateChanges opens and closes. revert makes no changes.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/** Migrates the TaskEngine data dictionary entries during an update
 */

public class TaskEngineDDPostProcessor implements PrePostProcessInterface
{
    public String getErrorMsg() {
        // The same fixed text is returned whatever went wrong.
        return "Error occured...";
    }

    public Object[] getFilesToModify() {
       return null;
  
    }

    public boolean isFilesToBeBackedUp() {
      return true;
    }
    
    public int install(Properties sysSetup) {
        int returnVal =1;

        try
        {        
            System.setProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.INSTALL));
            
            UpdateManagerUtil.init(sysSetup);

            // When this returns false, install returns 1 without making changes; the finally block
            // still stops the database.
            if(UpdateManagerUtil.initializeMicKey())
            {            
                System.out.println("Entering into :: TaskEngineDDPostProcessor :: install");
                updateChanges(UpdateManagerUtil.INSTALL);
            }
            else
            {
                return 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception from the update turns the result into 9 instead of 1.
            returnVal = 9;
        }
        finally
        {
            try
            {
                // Runs on success, on the early return and after a failure, and any error while
                // stopping is ignored.
                PersistenceInitializer.stopDB();
            }catch(Exception e){}
        }
        
        System.out.println("Returning from :: TaskEngineDDPostProcessor :: install");
        return returnVal;
        
    }

    private void updateChanges(int operation) throws Exception
    {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try
        {
            con = relAPI.getConnection();
            stmt = con.createStatement();
            
            // Only rows with no order get one, derived from their id: a TABLE_ID of 7 gets
            // TABLE_ORDER 70.
            String sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = `TABLE_ID` * 10 WHERE `TABLE_ORDER` IS NULL";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
            System.out.println("SQL :: "+sql);
            stmt.execute(sql);

            // The default is false; it becomes true only on the branch that runs the TaskEngine
            // migration.
            System.setProperty("taskengine.migrate","false");

            TableDefinition tabDef = null;
            
            try
            {
                // An exception during the lookup leaves tabDef null, so it is handled like a
                // missing definition and the migration runs.
                tabDef = MetaDataUtil.getTableDefinitionByName("TaskEngine_Task");
            }
            catch(Exception e)
            {
                
            }
            
            if(tabDef == null)
            {
                System.setProperty("taskengine.migrate","true");
            
                updateTEDDChanges(operation,stmt,rs);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();        
            throw e;
        }
        finally
        {
            // This is the local rs; helpers reassign only their own parameter, and under JDBC
            // their result sets close when the statement closes.
            if(rs!=null)
            {
                rs.close();
            }
            if(stmt!=null)
            {
                stmt.close();
            }
            if(con!=null)
            {
                con.close();
            }
        }
    }
    
    /**
     * Records the new width in the ColumnDetails metadata for one column, after that column has
     * been altered in the database. If the column is not found the id is -1, and that value goes
     * into the WHERE clause unchanged.
     */
    private void setMaxSize(Statement stmt,ResultSet rs,String tableName,String columnName,int maxsize) throws Exception
    {
        int COLUMN_ID = getColumnID(stmt,rs,tableName,columnName);
        
        String sql = "UPDATE `ColumnDetails` SET `MAX_SIZE` = "+maxsize+" WHERE `COLUMN_ID` = "+COLUMN_ID;
        
        sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
        
        System.out.println("SQL :: "+sql);
        
        stmt.executeUpdate(sql);
    }
    
    /**
     * Joins ColumnDetails to TableDetails by TABLE_ID and matches the table and column names,
     * which are quoted straight into the SQL. Returns the first COLUMN_ID found, or -1 if no row
     * matches.
     */
    private int getColumnID(Statement stmt,ResultSet rs,String tableName,String columnName) throws Exception
    {
        String sql = "SELECT `a`.`COLUMN_ID` FROM `ColumnDetails` AS `a` INNER JOIN `TableDetails` AS `b` ON `a`.`TABLE_ID` = `b`.`TABLE_ID` WHERE `b`.`TABLE_NAME` = '"+tableName+"' AND `a`.`COLUMN_NAME` = '"+columnName+"'";

        sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
        
        // Running a new query on the same statement closes any result set that statement returned
        // earlier.
        rs = stmt.executeQuery(sql);
        
        if(rs.next())
        {
            return rs.getInt(1);
        }
        return	-1;
    }

    /**
     * Only for INSTALL: widens six metadata columns, each ALTER followed by setMaxSize so the
     * stored size matches, for example COLUMN_NAME becomes VARCHAR(150) with MAX_SIZE 150. Other
     * operations do nothing.
     */
    public void updateMetaDDChanges(int operation, Statement stmt,ResultSet rs) throws Exception
    {
        String sql = null;
        
        if(operation == UpdateManagerUtil.INSTALL)
        {
            sql = "ALTER TABLE `ColumnDetails` MODIFY `COLUMN_NAME` VARCHAR(150) NOT NULL";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
            System.out.println("SQL :: "+sql);
            stmt.execute(sql);
            setMaxSize(stmt,rs,"ColumnDetails","COLUMN_NAME",150);

            sql = "ALTER TABLE `ColumnDetails` MODIFY `DISPLAY_NAME` VARCHAR(150)";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
            System.out.println("SQL :: "+sql);
            stmt.execute(sql);
            setMaxSize(stmt,rs,"ColumnDetails","DISPLAY_NAME",150);
            
            sql = "ALTER TABLE `ColumnDetails` MODIFY `NAME_COLUMN` VARCHAR(150)";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
            System.out.println("SQL :: "+sql);
            stmt.execute(sql);
            setMaxSize(stmt,rs,"ColumnDetails","NAME_COLUMN",150);

            sql = "ALTER TABLE `ColumnDetails` MODIFY `GENERATOR_NAME` VARCHAR(250)";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
            System.out.println("SQL :: "+sql);
            stmt.execute(sql);
            setMaxSize(stmt,rs,"ColumnDetails","GENERATOR_NAME",250);

            sql = "ALTER TABLE `ColumnDetails` MODIFY `DEFAULT_VALUE` VARCHAR(255)";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
            System.out.println("SQL :: "+sql);
            stmt.execute(sql);
            setMaxSize(stmt,rs,"ColumnDetails","DEFAULT_VALUE",255);

            sql = "ALTER TABLE `AllowedValues` MODIFY `VALUE` VARCHAR(255) NOT NULL";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
            System.out.println("SQL :: "+sql);
            stmt.execute(sql);
            setMaxSize(stmt,rs,"AllowedValues","VALUE",255);

        }
    }
    
    /**
     * Returns the largest value in the column plus one: a max of 12 gives 13. On an empty table
     * MAX is SQL NULL, getInt reads it as 0, and the result is 1.
     */
    private int getNextID(String tableName,String columnName,Statement stmt,ResultSet rs) throws Exception
    {
        String sql = "SELECT MAX(`"+columnName+"`) FROM `"+tableName+"`";
        sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql);
        rs = stmt.executeQuery(sql);
        rs.next();
        return rs.getInt(1)+1;
    }

    private void updateTEDDChanges(int operation, Statement stmt,ResultSet rs) throws Exception
    {
        String sql = null;

        if(operation == UpdateManagerUtil.INSTALL)
        {
            int moduleID = getNextID("Module","MODULE_ID",stmt,rs);
            
            // The module order comes from the TaskEngine row in server.home/conf/module.xml, not
            // from the database.
            DataObject dobj = Xml2DoConverter.transform(System.getProperty("server.home")+"/conf/module.xml");

            Row row     = dobj.getRow("Module", new Criteria(new Column("Module",  "MODULENAME"), "TaskEngine", Criteria.EQUAL));

            // The cast unboxes the stored Integer into an int.
            int moduleOrder = (Integer) row.get("MODULEORDER");

            System.out.println("MODULEORDER "+moduleOrder);
            
            // The id is computed just before the insert from the current maximum, so it lands one
            // past the highest existing MODULE_ID.
            sql = "INSERT INTO `Module` (MODULE_ID, MODULEORDER, MODULENAME) VALUES ("+moduleID+", "+moduleOrder+", 'TaskEngine')";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql); 
            stmt.execute(sql);

            int applID = getNextID("SB_Applications","APPL_ID",stmt,rs);
            sql = "INSERT INTO `SB_Applications` (`APPL_ID`, `APPL_NAME`) VALUES ("+applID+", 'TaskEngine')";
            sql = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(sql); 
            stmt.execute(sql);

            // The subquery picks up the APPL_ID of the TaskEngine application inserted just above,
            // so this has to run after that insert.
            String changeModule = "UPDATE `TableDetails` SET `APPL_ID` = (SELECT `APPL_ID` FROM `SB_Applications` WHERE `APPL_NAME` = 'TaskEngine') WHERE `TABLE_NAME` IN('Schedule', 'Periodic', 'Calendar', 'Composite', 'Task_Input', 'Default_Task_Input', 'Schedule_Audit')";
            changeModule = com.adventnet.persistence.UpdateManagerUtil.getDBSpecificSQL(changeModule); 
            stmt.execute(changeModule);  
            
            // drop the foreign key constraints (alter operation 7)
            AlterTableQuery deletFK = new AlterTableQueryImpl("Scheduled_WorkFlow", 7);
            deletFK.setConstraintName("ScheduledWorkFlow_FK1");
            DataAccess.alterTable(deletFK,false);

            // The variable is reused for the second constraint dropped from the same table.
            deletFK = new AlterTableQueryImpl("Scheduled_WorkFlow", 7);
            deletFK.setConstraintName("ScheduledWorkFlow_FK4");
            DataAccess.alterTable(deletFK,false); 

            AlterTableQuery delTaskInput_FK1 = new AlterTableQueryImpl("Task_Input", 7);
            delTaskInput_FK1.setConstraintName("Task_Input_FK1");
            DataAccess.alterTable(delTaskInput_FK1,false); 

            AlterTableQuery delTaskInput_FK2 = new AlterTableQueryImpl("Task_Input", 7);
            delTaskInput_FK2.setConstraintName("Task_Input_FK2");
            DataAccess.alterTable(delTaskInput_FK2,false);    

            AlterTableQuery delDefault_Task_Input_FK2 = new AlterTableQueryImpl("Default_Task_Input", 7);
            delDefault_Task_Input_FK2.setConstraintName("Default_Task_Input_FK2");
            DataAccess.alterTable(delDefault_Task_Input_FK2,false);                       
        }
    }

    public int revert(Properties sysSetup) {
        // Revert makes no changes and always reports 1.
        return 1;
    }
 
}
