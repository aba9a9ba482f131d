package com.lanronia.sqlfocus.datacollection.configuration;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.ConfigurationException;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.IConfigurationFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.osgi.util.NLS;

/**
 * Singleton component to deliver DataCollection Configuration instances according to the data contained in the xml configuration files.
 * 
 */
public final class ConfigurationFactory implements IConfigurationFactory {	
	/**
	 * Singleton variable that holds the unique ConfigurationFactory instance. 
	 */
	private static final IConfigurationFactory SINGLETON = new ConfigurationFactory();
	
	/**
	 * Map to hold the configuration objects for a specific dbms and version number. The key to resolve the configuration object holds information about dbms and version.  
	 */
	private static HashMap<EnumServerType,TreeMap<ServerVersion,IConfiguration>> configurations =  new HashMap<EnumServerType,TreeMap<ServerVersion,IConfiguration>>();
	
	/**
	 * Initializer for the ConfigurationFactory.
	 */
	static {
		// The configurations are loaded once, when the class is initialised; a failure leaves the
		// map empty, and every lookup then reports that the server type is not registered.
		final ConfigurationDigester digester = new ConfigurationDigester();
		try {
			final Collection<IConfiguration> digesterConfigs = digester.loadConfigurations();
			for (IConfiguration configuration : digesterConfigs) {
				if (!configurations.containsKey(configuration.getServerType()))
					configurations.put(configuration.getServerType(), new TreeMap<ServerVersion,IConfiguration>());
				// One configuration per server type and minimum version; a duplicate version keeps
				// the later one.
				configurations.get(configuration.getServerType()).put(configuration.getMinimumVersion(), configuration);
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Private constructor to prevent direct instantiation.
	 */
	private ConfigurationFactory() {}

	/**
	 * Provides access to the singleton of the ConfigurationFactory.
	 * @return The singleton instance of the ConfigurationFactory.
	 */
	public static IConfigurationFactory singleton() {
		return SINGLETON;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanronia.sqlfocus.core.configuration.IConfigurationFactory#getConfiguration(com.lanronia.dbconnection.EnumServerType, com.lanronia.dbconnection.ServerVersion)
	 */
	public IConfiguration getConfiguration(EnumServerType serverType, ServerVersion serverVersion) throws ConfigurationException {		
		final TreeMap<ServerVersion,IConfiguration> serversMap = configurations.get(serverType);		
		if (serversMap == null || serversMap.isEmpty()) {
			throw new ConfigurationException(NLS.bind(Messages.SERVER_TYPE_NOT_REGISTERED,serverType));
		}

		// Exact version match first; otherwise the loop below picks a fallback.
		IConfiguration result = serversMap.get(serverVersion);
		if (result == null) {	
			final Set<Map.Entry<ServerVersion,IConfiguration>> entrySet = serversMap.entrySet();				
			// Searchs for the largest version number lower than serverVersion.			
			for (Map.Entry<ServerVersion,IConfiguration> entry : entrySet) {
				// Entries come in ascending order, so the result is the highest version below
				// serverVersion, or the lowest entry if none are below.
				if (result == null || entry.getKey().compareTo(serverVersion) < 0)
					result = entry.getValue();
			}			
		}
				
		// Validates the version number for the choiced configuration.
		if (serverVersion.compareTo(result.getMinimumVersion()) < 0)
			throw new ConfigurationException(NLS.bind(Messages.MINIMUM_VERSION_REQUIRED,new Object[]{serverType,result.getMinimumVersion()}));
		
		return result;
	}

	@Override
	public IConfiguration getConfiguration(final IETDatasource datasource) throws ConfigurationException {
		// The datasource data is cast to ServerIdentifier without a check, so other data types
		// throw ClassCastException.
		return getConfiguration(((ServerIdentifier)datasource.getData()).getServerType(), ((ServerIdentifier)datasource.getData()).getServerVersion());
	}
}
