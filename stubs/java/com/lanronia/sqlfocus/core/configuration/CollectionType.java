// Stand-in for the host program's API: how a collect SQL is run.
package com.lanronia.sqlfocus.core.configuration;

public enum CollectionType {
	INITIALIZATION, NORMAL, CHUNKED;

	/** The type of that name (case ignored); null or blank gives NORMAL, an unknown name throws. */
	public static CollectionType getType(String name) {
		if (name == null || name.trim().isEmpty()) {
			return NORMAL;
		}
		return valueOf(name.trim().toUpperCase());
	}
}
