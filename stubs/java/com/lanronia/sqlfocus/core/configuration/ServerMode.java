// Stand-in for the host program's API: the mode of a monitored server.
package com.lanronia.sqlfocus.core.configuration;

public enum ServerMode {
	NORMAL, CLUSTER
}
