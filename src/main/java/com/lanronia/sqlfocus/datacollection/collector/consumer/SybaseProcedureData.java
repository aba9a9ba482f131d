/*
 * Identifies a Sybase procedure by its procedure and database ids; the database name travels along
 * but plays no part in equality or hashing.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

public class SybaseProcedureData {

	private int procId;
	private int dbId;
	private String dbName;

	public SybaseProcedureData(int procId, int dbId, String dbName) {
		this.procId = procId;
		this.dbId = dbId;
		this.dbName = dbName;
	}

	/**
	 * @return the procId
	 */
	public int getProcId() {
		return procId;
	}

	/**
	 * 
	 * @return the Database Name
	 */
	public String getDBName() {
		return dbName;
	}
	
	/**
	 * 
	 * @return the DBId
	 */
	public int getDBId() {
		return dbId;
	}


	@Override
	public String toString() {
		// Renders as "dbId_procId", for example "4_1001" for database 4 and procedure 1001.
		return new StringBuilder().append(Integer.toString(dbId)).append('_').append(Integer.toString(procId)).toString();
	}


	@Override
	public boolean equals(Object obj) {
		// Only the two ids are compared, so entries that differ only in database name are equal,
		// in line with hashCode.
		if (obj instanceof SybaseProcedureData) {
			SybaseProcedureData data = (SybaseProcedureData)obj;
			if (procId == data.procId && dbId == data.dbId) {
				return true;
			}
			return false;
		}
		return false;
	}


	@Override
	public int hashCode() {
		// For procedure 1001 in database 4: 1001 * 13 + 4 * 7 = 13041.
		return procId * 13 + dbId * 7;
	}
	
}
