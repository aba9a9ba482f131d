// Stand-in for the host program's API: finds the configuration for a server.
package com.lanronia.sqlfocus.core.configuration;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;

public interface IConfigurationFactory {

	IConfiguration getConfiguration(EnumServerType serverType, ServerVersion serverVersion)
			throws ConfigurationException;

	IConfiguration getConfiguration(IETDatasource datasource) throws ConfigurationException;
}
