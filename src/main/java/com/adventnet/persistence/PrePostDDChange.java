package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/**<p>
 * This interface should be used to provide implementation classes for custom validations in
 * PersistenceLite. This will enable validation of Data Dictionary operations such as the addition
 * of new tables, changing of table structure (ie. altering tables), and dropping of tables. The
 * pre-operation method should throw an Exception in order to disallow the operation to proceed. The
 * post-operation method will only be called if the operation succeeds, and should not throw an
 * Exception.
 * </p>
 *     
 * To register your PPL Pre/Post validation implementation class, you will have to register your
 * implementation class in the datadictionary.xml file. To do this you should:
 *<ul>
 * <li>use the existing datadictionary.xml file in your Sas/lib directory as a base</li> 
 * <li>add a "PrePostDDChange" element directly under the root of your datadictionary.xml file</li>
 * <li>add an "element" element under "PrePostDDChange" using XML entity resolution ie.
 *      <pre> <element>&valid;</element> </pre>
 * </li>
 * <li>create a valid.xml file in your Sas/conf directory with the following content:
 *                                
 *<pre>
 *
 *&lt;?xml version="1.0" encoding="utf-8" ?&gt;
 &lt;!DOCTYPE Validation [
  *    &lt;!ENTITY valid "com.foo.bar.baz.YourPPLValidation"&gt;
 *       ]&gt;
 *
 * </pre>
 * where com.foo.bar.baz.YourPPLValidation is the name of your implementation class.
 *
 * </li>
 *</ul>
 *
 * @see AlterTableQuery
 * @see TableDefinition
 *
 */
public interface PrePostDDChange {

	/**
	 * This method is called by PersistenceLite, before the TableDefinition is processed for creation
	 * 
	 * @param td The TableDefinition of the Table to be created.
	 * 
	 * @return a boolean defining whether the processing of TableDefinition should continue(true)
	 * or stop(false)
	 * @throws Exception like ArithmeticException
	 * 
	 */
	public boolean preInvokeForCreateTable(TableDefinition td) throws Exception;
	
	/**
	 *
	 * This method is called by PersistenceLite, after the TableDefinition is processed for creation
	 * 
	 * @param td The TableDefinition of the table which was created.
	 * 
	 * @return nothing
	 * @throws Exception if the post validations fail
	 * 
	 */
	public void postInvokeForCreateTable(TableDefinition td) throws Exception;
	
	/**
	* This method is called by PersistenceLite, before the TableDefinition is processed for drop table
	* 
	* @param td The TableDefinition of the Table to be dropped.
	* 
	* @return a boolean defining whether the processing of TableDefinition should continue(true)
	* or stop(false)
	* @throws Exception like ArithmeticException
	*  
	*/
	public boolean preInvokeForDropTable(TableDefinition td) throws Exception;
	
	/**
	* This method is called by PersistenceLite, after the TableDefinition is processed for dropping table
	* 
	* @param td The TableDefinition of the table which was dropped.
	* 
	* @return nothing
	* @throws Exception if the post validations fail
	* 
	*/
	public void postInvokeForDropTable(TableDefinition td) throws Exception;

	
	/**
	 * This method is called by PersistenceLite, before the AlterTableQuery is processed for alteration
	 * 
	 * @param query The alterTableQuery defining the alteration
	 * 
	 * @return a boolean defining whether the processing of alterTableQuery should continue(true)
	 * or stop(false)
	 * @throws Exception like ArithmeticException
	 * 
	 */
	public boolean preInvokeForAlterTable(AlterTableQuery query) throws Exception;

	/**
	 * This method is called by PersistenceLite, after the AlterTableQuery is processed for alteration
	 * 
	 * @param query The alterTableQuery defining the alteration
	 * 
	 * @return nothing
	 * @throws Exception if the post validations fail
	 * 
	 */
	public void postInvokeForAlterTable(AlterTableQuery query) throws Exception;
		

}
