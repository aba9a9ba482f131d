// Stand-in for the host program's API: the database server types.
package com.lanronia.dbconnection;

import com.lanronia.dbconnection.utils.ETRuntimeException;

public enum EnumServerType {
	/** MYSQL: a type the host knows but the plug-in has no configuration for. */
	ORACLE, SQLSERVER, SYBASE, DB2, MYSQL;

	/** The type of that name (case and surrounding blanks ignored); throws for an unknown name. */
	public static EnumServerType get(String name) {
		if (name != null) {
			for (EnumServerType type : values()) {
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		throw new ETRuntimeException("Unknown server type: " + name);
	}
}
