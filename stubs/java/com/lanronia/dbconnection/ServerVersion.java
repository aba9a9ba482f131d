// Stand-in for the host program's API: a server version such as "10.2.0.1", compared part by part.
package com.lanronia.dbconnection;

import java.util.Arrays;

public final class ServerVersion implements Comparable<ServerVersion> {

	/** Lower than every other version. */
	public static final ServerVersion UNKNOWN = new ServerVersion();
	public static final ServerVersion V9_0 = new ServerVersion("9.0");
	public static final ServerVersion V10_0 = new ServerVersion("10.0");
	public static final ServerVersion V10_2 = new ServerVersion("10.2");
	public static final ServerVersion V15_02 = new ServerVersion("15.0.2");

	private final int[] parts;
	private final String text;

	private ServerVersion() {
		this.parts = new int[0];
		this.text = "UNKNOWN";
	}

	/** Parses "10.2.0.1"; each part counts its leading digits (none = 0). */
	public ServerVersion(String version) {
		if (version == null || version.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty server version");
		}
		this.text = version.trim();
		String[] pieces = text.split("\\.");
		this.parts = new int[pieces.length];
		for (int i = 0; i < pieces.length; i++) {
			String digits = pieces[i].trim().replaceAll("^(\\d*).*$", "$1");
			parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
	}

	public ServerVersion(int... parts) {
		if (parts.length == 0) {
			throw new IllegalArgumentException("Empty server version");
		}
		this.parts = parts.clone();
		StringBuilder s = new StringBuilder();
		for (int part : parts) {
			s.append(s.length() == 0 ? "" : ".").append(part);
		}
		this.text = s.toString();
	}

	private boolean isUnknown() {
		return parts.length == 0;
	}

	/** Part by part, a missing part counting as 0; UNKNOWN is lowest. */
	@Override
	public int compareTo(ServerVersion other) {
		if (isUnknown() || other.isUnknown()) {
			return Boolean.compare(!isUnknown(), !other.isUnknown());
		}
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int a = i < parts.length ? parts[i] : 0;
			int b = i < other.parts.length ? other.parts[i] : 0;
			if (a != b) {
				return Integer.compare(a, b);
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ServerVersion && compareTo((ServerVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		if (isUnknown()) {
			return -1;
		}
		int length = parts.length;
		while (length > 0 && parts[length - 1] == 0) {
			length--;
		}
		return Arrays.hashCode(Arrays.copyOf(parts, length));
	}

	@Override
	public String toString() {
		return text;
	}
}
