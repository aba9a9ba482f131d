// Stand-in for the SQL parser library: tokens and the tokenizer.
package com.idera.sql.model.infrastructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.idera.sql.model.ifaces.ISQLFragment;
import com.idera.sql.parsingframework.ifaces.ITokenDescriptor;

public final class Token implements ITokenDescriptor {

	public static final int IDENTIFIER = 1, KEYWORD = 2, OPERATOR = 3, PUNCTUATION = 4, COMMENT = 5,
			STRING_LITERAL = 21, NUMERIC_LITERAL = 75, BATCH_SEPARATOR = 99;

	/** Words that start a statement (Transact-SQL also ends a statement at a line that starts with one). */
	static final Set<String> STATEMENT_WORDS = new HashSet<>(Arrays.asList("SELECT", "INSERT", "UPDATE", //$NON-NLS-1$
			"DELETE", "MERGE", "SET", "DECLARE", "EXEC", "EXECUTE", "IF", "ELSE", "WHILE", "BEGIN", "END", "RETURN", //$NON-NLS-1$
			"PRINT", "RAISERROR", "COMMIT", "ROLLBACK", "SAVE", "TRUNCATE", "CREATE", "DROP", "ALTER", "USE", "GOTO", //$NON-NLS-1$
			"OPEN", "CLOSE", "FETCH", "DEALLOCATE", "WAITFOR", "BREAK", "CONTINUE", "GRANT", "REVOKE")); //$NON-NLS-1$

	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("FROM", "WHERE", "AND", "OR", "NOT", //$NON-NLS-1$
			"IN", "IS", "NULL", "LIKE", "BETWEEN", "EXISTS", "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", //$NON-NLS-1$
			"OUTER", "CROSS", "GROUP", "BY", "ORDER", "HAVING", "UNION", "ALL", "ANY", "SOME", "DISTINCT", "INTO", //$NON-NLS-1$
			"VALUES", "PROCEDURE", "PROC", "FUNCTION", "TRIGGER", "VIEW", "TABLE", "INDEX", "CASE", "WHEN", "THEN", //$NON-NLS-1$
			"ASC", "DESC", "TOP", "WITH", "INTERSECT", "EXCEPT", "MINUS", "FOR", "OF", "USING", "REPLACE", "CURSOR", //$NON-NLS-1$
			"OPTION", "CONNECT", "START", "PRIOR", "RETURNING", "TRAN", "TRANSACTION", "IS", "DEFAULT", "UNIQUE", //$NON-NLS-1$
			"PRIMARY", "KEY", "FOREIGN", "REFERENCES", "CONSTRAINT", "CHECK", "ESCAPE", "NOWAIT", "OUTPUT", "FIRST", //$NON-NLS-1$
			"NEXT", "ROW", "ROWS", "ONLY", "READ", "XML", "BROWSE", "UR", "RR", "RS", "CS", "OVER", "PARTITION")); //$NON-NLS-1$

	static {
		KEYWORDS.addAll(STATEMENT_WORDS);
	}

	private static final List<String> TWO_CHAR_OPERATORS = Arrays.asList("<=", ">=", "<>", "!=", "||", ":=", "=>", //$NON-NLS-1$
			"!<", "!>"); //$NON-NLS-1$

	final int type;
	String value;
	/** The original text between this token and the next one. */
	String gap = ""; //$NON-NLS-1$
	/** Only white space stands before the token on its line. */
	final boolean lineStart;
	Fragment parent;

	private Token(int type, String value, boolean lineStart) {
		this.type = type;
		this.value = value;
		this.lineStart = lineStart;
	}

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public ISQLFragment getParentFragment() {
		return this.parent;
	}

	public int getType() {
		return this.type;
	}

	/** The upper-case word of a keyword or identifier, else the token text. */
	String word() {
		return this.type == KEYWORD || this.type == IDENTIFIER ? this.value.toUpperCase() : this.value;
	}

	boolean isWord(String... words) {
		return Arrays.asList(words).contains(word());
	}

	@Override
	public String toString() {
		return this.value;
	}

	/** Splits a text into tokens; comments are tokens, white space is kept as the gap after a token. */
	public static List<Token> tokenize(String s, EnumParserVersion version) throws IOException {
		List<Token> out = new ArrayList<>();
		int n = s.length(), i = 0, prevEnd = 0;
		boolean lineStart = true;
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				lineStart |= c == '\n';
				i++;
				continue;
			}
			int start = i, type;
			char next = i + 1 < n ? s.charAt(i + 1) : 0;
			if (lineStart && isSeparatorLine(s, i, version.separator)) {
				type = BATCH_SEPARATOR;
				i += version.separator.length();
			} else if (c == '-' && next == '-') {
				type = COMMENT;
				i = s.indexOf('\n', i) < 0 ? n : s.indexOf('\n', i);
			} else if (c == '/' && next == '*') {
				type = COMMENT;
				i = s.indexOf("*/", i + 2) + 2; //$NON-NLS-1$
				if (i < 2) {
					throw new IOException("Unterminated comment at " + start); //$NON-NLS-1$
				}
			} else if (c == '\'' || ((c == 'N' || c == 'n') && next == '\'')) {
				type = STRING_LITERAL;
				i = quoted(s, c == '\'' ? i : i + 1, '\'');
			} else if (Character.isDigit(c) || (c == '.' && Character.isDigit(next))) {
				type = NUMERIC_LITERAL;
				i = number(s, i, version);
			} else if (isNameStart(c) || c == '"' || (c == '[' && version.tsql)) {
				i = name(s, i, version);
				String word = s.substring(start, i);
				type = Character.isLetter(c) && word.indexOf('.') < 0 && KEYWORDS.contains(word.toUpperCase()) ? KEYWORD
						: IDENTIFIER;
			} else if (c == ':' && (Character.isLetterOrDigit(next) || next == '_')) {
				type = IDENTIFIER; // bind variable
				for (i++; i < n && isNamePart(s.charAt(i));) {
					i++;
				}
			} else {
				type = "(),;".indexOf(c) >= 0 ? PUNCTUATION : OPERATOR; //$NON-NLS-1$
				i += i + 2 <= n && TWO_CHAR_OPERATORS.contains(s.substring(i, i + 2)) ? 2 : 1;
			}
			if (!out.isEmpty()) {
				out.get(out.size() - 1).gap = s.substring(prevEnd, start);
			}
			out.add(new Token(type, s.substring(start, i), lineStart));
			prevEnd = i;
			lineStart = false;
		}
		return out;
	}

	private static boolean isSeparatorLine(String s, int i, String separator) {
		if (separator == null) {
			return false;
		}
		int eol = s.indexOf('\n', i);
		return s.substring(i, eol < 0 ? s.length() : eol).trim().equalsIgnoreCase(separator);
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '@' || c == '#';
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
	}

	/** End of a quoted text starting at i; a doubled quote stands for itself. */
	private static int quoted(String s, int i, char quote) throws IOException {
		for (int j = i + 1;;) {
			int e = s.indexOf(quote, j);
			if (e < 0) {
				throw new IOException("Unterminated " + quote + " at " + i); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (e + 1 < s.length() && s.charAt(e + 1) == quote) {
				j = e + 2;
			} else {
				return e + 1;
			}
		}
	}

	private static int number(String s, int i, EnumParserVersion version) {
		int n = s.length();
		if (version.tsql && s.startsWith("0x", i)) { //$NON-NLS-1$
			for (i += 2; i < n && Character.digit(s.charAt(i), 16) >= 0;) {
				i++;
			}
			return i;
		}
		while (i < n && Character.isDigit(s.charAt(i))) {
			i++;
		}
		if (i < n && s.charAt(i) == '.') {
			for (i++; i < n && Character.isDigit(s.charAt(i));) {
				i++;
			}
		}
		if (i + 1 < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			int j = i + 1 + (s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-' ? 1 : 0);
			if (j < n && Character.isDigit(s.charAt(j))) {
				for (i = j; i < n && Character.isDigit(s.charAt(i));) {
					i++;
				}
			}
		}
		return i;
	}

	/** End of a possibly qualified name: parts joined by dots, each plain, "quoted" or [bracketed]. */
	private static int name(String s, int i, EnumParserVersion version) throws IOException {
		int n = s.length();
		while (true) {
			char c = s.charAt(i);
			if (c == '"') {
				i = quoted(s, i, '"');
			} else if (c == '[') {
				i = s.indexOf(']', i) + 1;
				if (i == 0) {
					throw new IOException("Unterminated [ in " + s); //$NON-NLS-1$
				}
			} else if (c == '*') {
				return i + 1;
			} else {
				while (i < n && isNamePart(s.charAt(i))) {
					i++;
				}
			}
			int j = i;
			while (j < n && s.charAt(j) == '.') {
				j++;
			}
			if (j == i || j == n) {
				return i;
			}
			c = s.charAt(j);
			if (!(isNameStart(c) || c == '"' || c == '*' || (c == '[' && version.tsql))) {
				return i;
			}
			i = j;
		}
	}
}
