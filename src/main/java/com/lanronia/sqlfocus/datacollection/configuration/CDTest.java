/*
 * Holds one configured test: the SQL to run, the message to report, a level that defaults to
 * Test.ERROR and an optional server mode, all as strings with plain accessors.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

/**
 * Required Data Collection Configuration
 */
public class CDTest {

	// Attributes
	private String level = Test.ERROR;
	private String serverMode;

	// Child Elements
	private String sql;
	private String message;

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getServerMode() {
		return serverMode;
	}

	public void setServerMode(String serverMode) {
		this.serverMode = serverMode;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
