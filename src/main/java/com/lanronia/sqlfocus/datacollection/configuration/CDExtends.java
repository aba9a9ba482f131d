/*
 * Names the DBMS and optional version that a configuration extends, and renders the two as one
 * identifier.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import org.apache.commons.lang.StringUtils;

/**
 * Required Data Collection Configuration
 */
public class CDExtends {

	// Element Attributes
	private String dbms;
	private String version;

	public String getDbms() {
		return dbms;
	}

	public void setDbms(String dbms) {
		this.dbms = dbms;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Same format as CDConfiguration.getId: "X" with "9" gives "X_9"; an empty or null version
	 * leaves just the dbms.
	 */
	public String toString() {
		String id = dbms;

		if (StringUtils.isEmpty(getVersion()) == false)
			id = id + "_" + version;

		return id;
	}
}
