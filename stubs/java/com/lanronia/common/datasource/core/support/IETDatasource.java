// Stand-in for the host program's API: a registered datasource (a monitored server).
package com.lanronia.common.datasource.core.support;

import com.lanronia.dbconnection.EnumServerType;

public interface IETDatasource {

	/** The ServerIdentifier of the datasource. */
	Object getData();

	String getUniqueIdentifier();

	String getAlias();

	EnumServerType getServerType();
}
