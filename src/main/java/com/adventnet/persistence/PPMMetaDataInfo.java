package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.LocalMetaDataInfo;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends the default {@link com.adventnet.db.persistence.metadata.util.LocalMetaDataInfo} class so that
 * IllegalArgumentExceptions raised while validating foreign keys, table definitions and alter table queries
 * are logged and ignored.
 *
 */

public class PPMMetaDataInfo extends LocalMetaDataInfo {

	private static final Logger OUT = Logger.getLogger(PPMMetaDataInfo.class.getName());
	
	/**
	 * Only IllegalArgumentException is swallowed and logged; other exceptions from the base check
	 * still propagate.
	 */
	protected void validateFK(TableDefinition parent, TableDefinition child, ForeignKeyDefinition fkDef) {
		try{
			super.validateFK(parent, child, fkDef);
		}
		catch(IllegalArgumentException e){
			OUT.log( Level.INFO,e.getMessage());
		}
	}

	/**
	* This validates the table definition.
	*
	* @param td TableDefinition which has to be validated
	* @return nothing
	* @exception MetaDataException when there is any in-valid in the table creation or alteration
	*/
	public void validateTableDefinition(TableDefinition td)throws MetaDataException{
		try{
			super.validateTableDefinition(td);
			OUT.log(Level.FINE, "PPMMD_Validate method");
		}
		catch(IllegalArgumentException iae){
			OUT.log(Level.FINE, "Exception ignored in PPMetadata during TableDefinition validation");
		}
	}

	/**
	* This validates the AlterTableQuery.
	*
	* @param alterTableQuery AlterTableQuery which has to be validated
	* @return nothing
	* @exception MetaDataException when there is any in-valid in the table creation or alteration
	*/

		public void validateAlterTableQuery(AlterTableQuery alterTableQuery)
		throws MetaDataException {
			try{
		 	 	super.validateAlterTableQuery(alterTableQuery);		
		 	}catch(IllegalArgumentException iae){
		 	//suppressed the Exception
		 	 OUT.log(Level.INFO,iae.getMessage());
			}		
		}	
}
