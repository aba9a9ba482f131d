// Stand-in for the host program's API: one test of a test SQL.
package com.lanronia.sqlfocus.core.configuration;

public interface ITest {

	/** Null for every server mode. */
	ServerMode getServerMode();

	String getMessage();

	String getSQL();

	String getLevel();
}
