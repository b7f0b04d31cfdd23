package com.adventnet.persistence;

/**
 * This interface is used by PersistenceLite for the custom validation on the DataObject. Validations
 * can be done before/after invoking the data dictionary operations like add, delete ,update,
 * getChildren
 *
 * <p>
 * The validation class should be specified in the DataDictionary.xml file under the tag
 * &ltPrePostDOXMLChange&gt.
 * </p>
 * <pre>&ltPrePostDOXMLChange&gt;&valid;&lt/PrePostDOXMLChange&gt;</pre>
 *
 * <b> This validation is only applicable for XML DataObject itself and will not be invoked for the Queries executed with XML data.
 * *
 * For Query execution, the PostProcessor must be registered like below:
 * <pre> 	Row row = new Row("PostProcessors");
               row.set( "COMPONENT_NAME", "QueryLevelPostProcessors");
               row.set( "DESCRIPTION", "This will have the details of the various location level post processor available in the application");
               DataObject progroup = DataAccess.constructDataObject();
               progroup.addRow(row);
               Row prow = new Row("PostProcessor");
               prow.set( "POST_PROCESSOR", "com.your_package.ProcesResultClass");
               prow.set( "COMPONENT_NAME", "QueryLevelPostProcessors");
               progroup.addRow(prow);

               DataAccess.update(progroup);

  </pre>
 *
 * For defining the validation a separate class must define a method for each operation. It
 * may throw exceptions to prevent the operation from proceeding
 * example- public void preInvokeForGetChildren(String tableName, DataObject dobj) throws Exception
 *        {
 *          if(!tableName.equals("Collectionare"))
 *            throw new Exception ("only Collectionare can be invoked");
 *        }
 * </p>
 *
 * <p> The Classes which uses with DataAccess add/update/delete/getChildren can only use this
 * validation</p>
 *
 *
 * @see  DataAccess DataAccess
 */
public interface PrePostDOXMLChange {

/**
 * This will be called after doing the operation in the {@link com.adventnet.persistence.xml.Xml2DoConverter#transform(URL url,int version)}
 * or {@link com.adventnet.persistence.xml.Xml2DoConverter#transform(InputSource is,int version) tranform(InputSource is)}
 * if the validation class specified in preInvoke returns true
 * @param event the operation in which the validate class will be invoked
 * @param dobj the resultant dataObject of the operation
 * @return nothing
 * @throws Exception validations failed
 */
  public void postInvoke ( String event, DataObject dobj ) throws Exception ;
 /**
 * This will be called before doing the operation in the {@link com.adventnet.persistence.xml.Xml2DoConverter#transform(URL url,int version)}
 * or {@link com.adventnet.persistence.xml.Xml2DoConverter#transform(InputSource is,int version) tranform(InputSource is)}
 * The technique of chaining is used to call the validation classes.Once validation fails for class that class will
 * be removed from the chain and will not be invoked again
 *
 * @param event the operation in which the validate class will be invoked
 * @param dxcnObj DoXmlChangeNotifyObject({@link DoXmlChangeNotifyObject})
 * @return a boolean denoting whether the processing of dataobject should continue(true)
 * or stop(false)
 * @throws Exception like ArithmeticException
 */
  public boolean preInvoke( String event, DoXmlChangeNotifyObject dxcnObj) throws Exception ;

}
