// Stand-in for the SQL formatter library: keywords in upper case, one space between tokens, major clauses on new lines.
package com.idera.sql.facilities.format;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.idera.sql.model.infrastructure.EnumParserVersion;
import com.idera.sql.model.infrastructure.Token;

public class SQLFormatter {

	private static final List<String> CLAUSES = Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", //$NON-NLS-1$
			"UNION", "INTERSECT", "EXCEPT", "MINUS", "SET", "VALUES", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "JOIN"); //$NON-NLS-1$
	private static final List<String> JOIN_WORDS = Arrays.asList("INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER"); //$NON-NLS-1$

	private final EnumParserVersion version;
	private final SQLFormatOptions options;

	SQLFormatter(EnumParserVersion version, SQLFormatOptions options) {
		this.version = version;
		this.options = options;
	}

	/** Formats the text; throws on unterminated literals or comments. */
	public SQLFormatResult format(String sql) throws IOException {
		StringBuilder b = new StringBuilder();
		int depth = 0;
		Token prev = null;
		for (Token t : Token.tokenize(sql, this.version)) {
			String text = t.getValue();
			String word = t.getType() == Token.KEYWORD ? text.toUpperCase() : null;
			if (word != null && this.options.upperCaseKeywords) {
				text = word;
			} else if (t.getType() == Token.COMMENT && text.startsWith("--")) { // stays a comment on one line //$NON-NLS-1$
				text = "/*" + text.substring(2).replace("*/", "* /") + " */"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			if (prev != null) {
				String before = prev.getValue();
				boolean joined = word != null && word.equals("JOIN") && JOIN_WORDS.contains(before.toUpperCase()); //$NON-NLS-1$
				if (word != null && CLAUSES.contains(word) && !before.equals("(") && !joined) { //$NON-NLS-1$
					b.append('\n').append(" ".repeat(depth * this.options.indent)); //$NON-NLS-1$
				} else if (!before.equals("(") && !text.equals(",") && !text.equals(")") && !text.equals(";") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						&& !(text.equals("(") && prev.getType() == Token.IDENTIFIER)) { //$NON-NLS-1$
					b.append(' ');
				}
			}
			depth = Math.max(0, depth + (text.equals("(") ? 1 : text.equals(")") ? -1 : 0)); //$NON-NLS-1$ //$NON-NLS-2$
			b.append(text);
			prev = t;
		}
		return new SQLFormatResult(b.toString());
	}
}
