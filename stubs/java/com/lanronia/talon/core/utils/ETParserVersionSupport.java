// Stand-in for the host program's API (used with the SQL parser library): the parser version for a server.
package com.lanronia.talon.core.utils;

import com.idera.sql.model.infrastructure.EnumParserVersion;
import com.lanronia.dbconnection.ServerIdentifier;

public final class ETParserVersionSupport {

	private ETParserVersionSupport() {
	}

	public static EnumParserVersion getParserVersion(ServerIdentifier server) {
		switch (server.getServerType()) {
		case ORACLE:
			return EnumParserVersion.ORACLE;
		case SQLSERVER:
			return EnumParserVersion.SQLSERVER;
		case SYBASE:
			return EnumParserVersion.SYBASE;
		case DB2:
			return EnumParserVersion.DB2;
		default:
			throw new IllegalArgumentException("No SQL parser for " + server.getServerType()); //$NON-NLS-1$
		}
	}
}
