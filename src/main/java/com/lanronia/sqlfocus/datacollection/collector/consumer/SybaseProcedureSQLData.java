/*
 * Records one statement line run inside a Sybase procedure: the procedure, the combined SQL id and
 * the line number. All three take part in equality and hashing.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

public class SybaseProcedureSQLData {

	private SybaseProcedureData procedureData;
	/**
	 * sqlId must not be null, since equals and hashCode call methods on it.
	 */
	private String sqlId;
	private int lineNum;

	public SybaseProcedureSQLData(SybaseProcedureData procedureData, String sqlId, int lineNum) {
		this.procedureData = procedureData;
		this.sqlId = sqlId;
		this.lineNum = lineNum;
	}
	
	public int getProcId() {
		return procedureData.getProcId();
	}
	
	/**
	 * @return the sqlId
	 */
	public String getSqlId() {
		return sqlId;
	}

	/**
	 * @return the lineNum
	 */
	public int getLineNum() {
		return lineNum;
	}

	/**
	 * @return the dbId
	 */
	public int getDBId() {
		return procedureData.getDBId();
	}
	
	@Override
	public String toString() {
		// For example "4_1001_7_42, 7": the procedure part, then the line, then the SQL id.
		return new StringBuilder().append(procedureData.toString()).append('_').append(lineNum).append('_').append(sqlId).toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SybaseProcedureSQLData) {
			SybaseProcedureSQLData data = (SybaseProcedureSQLData)obj;
			if (procedureData.equals(data.procedureData) && lineNum == data.lineNum && sqlId.equals(data.sqlId)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The procedure's own hash is added in, so the same SQL id and line in two procedures
		// usually hash differently.
		return sqlId.hashCode() * 17 + lineNum * 13 + procedureData.hashCode();
	}
	
	
}
