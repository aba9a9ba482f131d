// Stand-in for the SQL formatter library: the result of a format call.
package com.idera.sql.facilities.format;

public final class SQLFormatResult {

	private final String formatted;

	SQLFormatResult(String formatted) {
		this.formatted = formatted;
	}

	/** The formatted text (a String). */
	public Object getFormattedObject() {
		return this.formatted;
	}
}
