// Stand-in for the host program's API: names a server with its type and version.
package com.lanronia.dbconnection;

public class ServerIdentifier {

	private final String name;
	private final EnumServerType serverType;
	private final ServerVersion serverVersion;

	public ServerIdentifier(String name, EnumServerType serverType, ServerVersion serverVersion) {
		this.name = name;
		this.serverType = serverType;
		this.serverVersion = serverVersion;
	}

	public String getName() {
		return name;
	}

	public EnumServerType getServerType() {
		return serverType;
	}

	public ServerVersion getServerVersion() {
		return serverVersion;
	}

	@Override
	public String toString() {
		return name + " (" + serverType + " " + serverVersion + ")";
	}
}
