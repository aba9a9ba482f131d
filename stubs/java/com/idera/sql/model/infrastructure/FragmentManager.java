// Stand-in for the SQL parser library: the parser (statements, procedure bodies, WHERE clauses) over the tokens.
package com.idera.sql.model.infrastructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.idera.sql.model.ifaces.IFragmentManager;
import com.idera.sql.model.ifaces.IStatementContainer;

final class FragmentManager implements IFragmentManager {

	private static final String[] DML = { "SELECT", "INSERT", "UPDATE", "DELETE", "MERGE" }; //$NON-NLS-1$

	private final EnumParserVersion version;
	private Fragment[] statements = new Fragment[0];
	private List<Token> tokens;

	FragmentManager(EnumParserVersion version) {
		this.version = version;
	}

	@Override
	public void parse(String text) throws IOException {
		this.statements = new Fragment[0];
		this.tokens = Token.tokenize(text == null ? "" : text, this.version); //$NON-NLS-1$
		List<Fragment> out = new ArrayList<>();
		split(0, this.tokens.size() - 1, null, out);
		this.statements = out.toArray(new Fragment[0]);
	}

	@Override
	public IStatementContainer[] getStatements() {
		return this.statements.clone();
	}

	@Override
	public int getStatementCount() {
		return this.statements.length;
	}

	@Override
	public IStatementContainer getLastStatement() {
		return this.statements.length == 0 ? null : this.statements[this.statements.length - 1];
	}

	/** Splits tokens from..to into statements (procedure body commands when parent is set). */
	private void split(int from, int to, Fragment parent, List<Fragment> out) {
		List<int[]> ranges = new ArrayList<>();
		for (int i = from; i <= to;) {
			int j = sig(i, to);
			if (j < 0) { // trailing comments join the last statement
				if (!ranges.isEmpty()) {
					ranges.get(ranges.size() - 1)[1] = to;
				}
				break;
			}
			int end;
			if (tok(j).type == Token.BATCH_SEPARATOR) {
				end = j;
			} else if (parent == null && isBlock(j, to)) { // runs to the batch separator
				for (end = j; end < to && tok(end + 1).type != Token.BATCH_SEPARATOR;) {
					end++;
				}
			} else {
				end = statementEnd(j, to);
			}
			ranges.add(new int[] { i, end });
			i = end + 1;
		}
		for (int[] range : ranges) {
			out.add(build(range[0], range[1], parent));
		}
	}

	private Fragment build(int first, int last, Fragment parent) {
		int j = sig(first, last);
		EnumFragmentType type = typeOf(j, last);
		if (type == EnumFragmentType.BATCHSEPARATOR) {
			return new Fragment(type, this.tokens, first, last, parent);
		}
		if (type == EnumFragmentType.CREATE_PROCEDURE && parent == null) {
			Fragment procedure = new Fragment.Procedure(this.tokens, first, last, null);
			int name = next(createdKind(j, last), last);
			if (name < 0) {
				return procedure;
			}
			procedure.object = tok(name);
			int depth = 0;
			for (int k = name + 1; k <= last; k++) { // the body follows AS / IS, or starts at BEGIN
				Token t = tok(k);
				depth += t.value.equals("(") ? 1 : t.value.equals(")") ? -1 : 0; //$NON-NLS-1$ //$NON-NLS-2$
				if (depth == 0 && t.type == Token.KEYWORD && t.isWord("AS", "IS", "BEGIN")) { //$NON-NLS-1$
					split(t.isWord("BEGIN") ? k : k + 1, last, procedure, procedure.children); //$NON-NLS-1$
					break;
				}
			}
			return procedure;
		}
		Fragment command = new Fragment.Command(type, this.tokens, first, last, parent);
		command.block = parent == null && isBlock(j, last);
		addWhereClause(command, j, last);
		return command;
	}

	private EnumFragmentType typeOf(int j, int last) {
		while (j >= 0 && tok(j).value.equals("(")) { //$NON-NLS-1$
			j = next(j, last);
		}
		if (j < 0) {
			return EnumFragmentType.OTHER;
		}
		if (tok(j).type == Token.BATCH_SEPARATOR) {
			return EnumFragmentType.BATCHSEPARATOR;
		}
		if (tok(j).isWord("WITH")) { // common table expressions: the type of the main statement //$NON-NLS-1$
			for (int k = j, depth = 0; k <= last; k++) {
				depth += tok(k).value.equals("(") ? 1 : tok(k).value.equals(")") ? -1 : 0; //$NON-NLS-1$ //$NON-NLS-2$
				if (depth == 0 && tok(k).type == Token.KEYWORD && tok(k).isWord(DML)) {
					j = k;
					break;
				}
			}
		}
		switch (tok(j).word()) {
		case "SELECT": //$NON-NLS-1$
		case "INSERT": //$NON-NLS-1$
		case "UPDATE": //$NON-NLS-1$
		case "DELETE": //$NON-NLS-1$
		case "USE": //$NON-NLS-1$
			return EnumFragmentType.valueOf(tok(j).word());
		case "CREATE": //$NON-NLS-1$
			int kind = createdKind(j, last);
			return kind >= 0 && tok(kind).isWord("PROC", "PROCEDURE") ? EnumFragmentType.CREATE_PROCEDURE //$NON-NLS-1$ //$NON-NLS-2$
					: EnumFragmentType.OTHER;
		default:
			return EnumFragmentType.OTHER;
		}
	}

	/** For CREATE [OR REPLACE | OR ALTER] kind: the index of the kind word, else -1. */
	private int createdKind(int j, int to) {
		if (!tok(j).isWord("CREATE")) { //$NON-NLS-1$
			return -1;
		}
		int k = next(j, to);
		return k >= 0 && tok(k).isWord("OR") ? next(next(k, to), to) : k; //$NON-NLS-1$
	}

	/** Procedures, functions, triggers, packages, and Oracle's anonymous blocks run to the batch separator. */
	private boolean isBlock(int j, int to) {
		if (this.version == EnumParserVersion.ORACLE && tok(j).isWord("BEGIN", "DECLARE")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		int kind = createdKind(j, to);
		return kind >= 0 && tok(kind).isWord("PROC", "PROCEDURE", "FUNCTION", "TRIGGER", "PACKAGE"); //$NON-NLS-1$
	}

	/** The last token of the statement starting at j: a ';', or (Transact-SQL) before a line that starts a statement. */
	private int statementEnd(int j, int to) {
		Token head = tok(j);
		int after = next(j, to);
		if (head.isWord("ELSE") || head.isWord("BEGIN") //$NON-NLS-1$ //$NON-NLS-2$
				&& !(after >= 0 && tok(after).isWord("TRAN", "TRANSACTION", "DISTRIBUTED", "TRY", "CATCH"))) { //$NON-NLS-1$
			return j;
		}
		Set<String> seen = new HashSet<>(Arrays.asList(head.word()));
		Token prev = head;
		int depth = 0, cases = 0;
		for (int k = j + 1; k <= to; k++) {
			Token t = tok(k);
			if (t.type == Token.COMMENT) {
				continue;
			}
			if (t.type == Token.BATCH_SEPARATOR) {
				return k - 1;
			}
			if (t.value.equals(";")) { //$NON-NLS-1$
				return k;
			}
			if (this.version.tsql && depth == 0 && cases == 0 && t.lineStart && t.type == Token.KEYWORD
					&& Token.STATEMENT_WORDS.contains(t.word()) && !continues(head.word(), t.word(), seen, prev)) {
				return k - 1;
			}
			if (t.value.equals("(")) { //$NON-NLS-1$
				depth++;
			} else if (t.value.equals(")")) { //$NON-NLS-1$
				depth--;
			} else if (t.isWord("CASE")) { //$NON-NLS-1$
				cases++;
			} else if (t.isWord("END") && cases > 0) { //$NON-NLS-1$
				cases--;
			}
			if (depth == 0 && t.type == Token.KEYWORD) {
				seen.add(t.word());
			}
			prev = t;
		}
		return to;
	}

	/** Whether a statement keyword at a line start still belongs to the statement (UPDATE ... SET, INSERT ... SELECT). */
	private static boolean continues(String head, String word, Set<String> seen, Token prev) {
		if (prev.type == Token.KEYWORD && prev.isWord("UNION", "ALL", "EXCEPT", "INTERSECT", "MINUS", "FOR", "AS", "THEN")) { //$NON-NLS-1$
			return true;
		}
		switch (head) {
		case "UPDATE": //$NON-NLS-1$
			return word.equals("SET") && !seen.contains("SET"); //$NON-NLS-1$ //$NON-NLS-2$
		case "INSERT": //$NON-NLS-1$
			return Arrays.asList("SELECT", "EXEC", "EXECUTE").contains(word) //$NON-NLS-1$
					&& !seen.contains("SELECT") && !seen.contains("VALUES") && !seen.contains("EXEC") //$NON-NLS-1$
					&& !seen.contains("EXECUTE"); //$NON-NLS-1$
		case "WITH": //$NON-NLS-1$
			return Arrays.asList(DML).contains(word) && Arrays.stream(DML).noneMatch(seen::contains);
		default:
			return false;
		}
	}

	/** Adds the top-level WHERE clause: from WHERE to the next clause at its level, a ';' or the end. */
	private void addWhereClause(Fragment command, int j, int last) {
		int where = -1;
		for (int k = j, depth = 0; k <= last && where < 0; k++) {
			depth += tok(k).value.equals("(") ? 1 : tok(k).value.equals(")") ? -1 : 0; //$NON-NLS-1$ //$NON-NLS-2$
			where = depth == 0 && tok(k).type == Token.KEYWORD && tok(k).isWord("WHERE") ? k : -1; //$NON-NLS-1$
		}
		if (where < 0) {
			return;
		}
		int end = where;
		for (int k = where + 1, depth = 0; k <= last; k++) {
			Token t = tok(k);
			if (t.type == Token.COMMENT) {
				continue;
			}
			if (t.value.equals("(")) { //$NON-NLS-1$
				depth++;
			} else if (t.value.equals(")")) { //$NON-NLS-1$
				if (--depth < 0) {
					break;
				}
			} else if (t.value.equals(";") || t.type == Token.BATCH_SEPARATOR || depth == 0 && endsClause(k, last)) { //$NON-NLS-1$
				break;
			}
			end = k;
		}
		command.children.add(new Fragment(EnumFragmentType.WHERECLAUSE, this.tokens, where, end, command));
	}

	private boolean endsClause(int k, int last) {
		Token t = tok(k);
		if (t.type != Token.KEYWORD) {
			return false;
		}
		int n = next(k, last);
		Token after = n < 0 ? null : tok(n);
		switch (t.word()) {
		case "HAVING": //$NON-NLS-1$
		case "UNION": //$NON-NLS-1$
		case "INTERSECT": //$NON-NLS-1$
		case "EXCEPT": //$NON-NLS-1$
		case "MINUS": //$NON-NLS-1$
		case "RETURNING": //$NON-NLS-1$
			return true;
		case "GROUP": //$NON-NLS-1$
		case "ORDER": //$NON-NLS-1$
		case "CONNECT": //$NON-NLS-1$
			return after != null && after.isWord("BY"); //$NON-NLS-1$
		case "START": //$NON-NLS-1$
			return after != null && after.isWord("WITH"); //$NON-NLS-1$
		case "FOR": //$NON-NLS-1$
			return after != null && after.isWord("UPDATE", "XML", "READ", "BROWSE", "FETCH"); //$NON-NLS-1$
		case "OPTION": //$NON-NLS-1$
			return after != null && after.value.equals("("); //$NON-NLS-1$
		case "FETCH": //$NON-NLS-1$
			return after != null && after.isWord("FIRST", "NEXT"); //$NON-NLS-1$ //$NON-NLS-2$
		case "WITH": //$NON-NLS-1$
			return after != null && after.isWord("UR", "RR", "RS", "CS"); //$NON-NLS-1$
		default:
			return false;
		}
	}

	private Token tok(int k) {
		return this.tokens.get(k);
	}

	/** The first token from i to to that is not a comment, or -1. */
	private int sig(int i, int to) {
		for (; i <= to; i++) {
			if (tok(i).type != Token.COMMENT) {
				return i;
			}
		}
		return -1;
	}

	private int next(int k, int to) {
		return k < 0 ? -1 : sig(k + 1, to);
	}
}
