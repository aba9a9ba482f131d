/*
 * Holds one check read from the configuration: its SQL, the message to show, a level string and an
 * optional server mode. The two-argument constructor supplies no server mode and the ERROR level.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import com.lanronia.sqlfocus.core.configuration.ITest;
import com.lanronia.sqlfocus.core.configuration.ServerMode;

/**
 * Implementation of ITest.
 * 
 */
public class Test implements ITest {

	/**
	 * The known level strings; only ERROR is applied here, as the default.
	 */
	public static final String WARN = "warn"; //$NON-NLS-1$
	public static final String ERROR = "error"; //$NON-NLS-1$

	private ServerMode serverMode;
	private String level;
	private String message;
	private String sql;

	public Test(ServerMode serverMode, String message, String sql, String level) {
		this.serverMode = serverMode;
		this.message = message;
		this.sql = sql;
		this.level = level;
	}
	
	/**
	 * Delegates with a null server mode and ERROR as the level.
	 */
	public Test(String message, String sql) {
		this(null, message, sql, ERROR);
	}

	@Override
	public ServerMode getServerMode() {
		return serverMode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getSQL() {
		return sql;
	}
	
	@Override
	public String getLevel() {
		return level;
	}

}
