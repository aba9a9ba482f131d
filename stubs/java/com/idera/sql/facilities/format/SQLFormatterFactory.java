// Stand-in for the SQL formatter library: creates a formatter for a dialect.
package com.idera.sql.facilities.format;

import com.idera.sql.model.infrastructure.EnumParserVersion;

public final class SQLFormatterFactory {

	private SQLFormatterFactory() {
	}

	public static SQLFormatter create(EnumParserVersion version, SQLFormatOptions options) {
		return new SQLFormatter(version, options);
	}
}
