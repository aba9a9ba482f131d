// Stand-in for the host program's API: a plain datasource built by the host, and the registry the
// connection pool finds it in by unique identifier.
package com.lanronia.common.datasource.core.support;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ETDatasource implements IETDatasource {

	private static final Map<String, ETDatasource> REGISTRY = new ConcurrentHashMap<String, ETDatasource>();

	private final ServerIdentifier identifier;
	private final String jdbcUrl;

	public ETDatasource(String alias, EnumServerType serverType, ServerVersion serverVersion, String jdbcUrl) {
		this.identifier = new ServerIdentifier(alias, serverType, serverVersion);
		this.jdbcUrl = jdbcUrl;
	}

	/** Makes the datasource known under its unique identifier (replacing one of the same id). */
	public static void register(ETDatasource datasource) {
		REGISTRY.put(datasource.getUniqueIdentifier(), datasource);
	}

	/** The registered datasource, or null. */
	public static ETDatasource lookup(String uniqueIdentifier) {
		return uniqueIdentifier == null ? null : REGISTRY.get(uniqueIdentifier);
	}

	@Override
	public Object getData() {
		return identifier;
	}

	/** alias + "_" + server type, e.g. "orcl_ORACLE". */
	@Override
	public String getUniqueIdentifier() {
		return getAlias() + "_" + getServerType();
	}

	@Override
	public String getAlias() {
		return identifier.getName();
	}

	@Override
	public EnumServerType getServerType() {
		return identifier.getServerType();
	}

	public ServerVersion getServerVersion() {
		return identifier.getServerVersion();
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	@Override
	public String toString() {
		return getUniqueIdentifier() + " " + jdbcUrl;
	}
}
