// Stand-in for the SQL parser library: fragments (statements, commands, procedures, clauses) over a token list.
package com.idera.sql.model.infrastructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.idera.sql.model.commands.ifaces.IProcedure;
import com.idera.sql.model.ifaces.ISQLCommand;
import com.idera.sql.model.ifaces.ISQLFragment;
import com.idera.sql.model.ifaces.IStatementContainer;
import com.idera.sql.parsingframework.ifaces.ITokenDescriptor;

public class Fragment implements ISQLFragment, IStatementContainer {

	final EnumFragmentType type;
	private final List<Token> tokens;
	/** Indexes of the first and last token (inclusive) in the shared token list. */
	final int first, last;
	final Fragment parent;
	final List<Fragment> children = new ArrayList<>();
	/** A block (procedure, PL/SQL block) keeps its closing ';' when run. */
	boolean block;
	Token object;

	/** Takes over its tokens, so a token's parent ends up the innermost fragment built. */
	Fragment(EnumFragmentType type, List<Token> tokens, int first, int last, Fragment parent) {
		this.type = type;
		this.tokens = tokens;
		this.first = first;
		this.last = last;
		this.parent = parent;
		for (int k = first; k <= last; k++) {
			tokens.get(k).parent = this;
		}
	}

	@Override
	public EnumFragmentType getType() {
		return this.type;
	}

	@Override
	public String getSQL() {
		StringBuilder b = new StringBuilder();
		for (int k = this.first; k <= this.last; k++) {
			b.append(this.tokens.get(k).value).append(k < this.last ? this.tokens.get(k).gap : ""); //$NON-NLS-1$
		}
		return b.toString();
	}

	@Override
	public String getExecutableSQL(EnumParserVersion version) {
		String sql = getSQL().trim();
		return !this.block && sql.endsWith(";") ? sql.substring(0, sql.length() - 1).trim() : sql; //$NON-NLS-1$
	}

	@Override
	public ISQLFragment getFragment(EnumFragmentType fragmentType) {
		for (Fragment child : this.children) {
			if (child.type == fragmentType) {
				return child;
			}
		}
		return null;
	}

	@Override
	public int getStart() {
		Fragment top = this;
		while (top.parent != null) {
			top = top.parent;
		}
		int offset = 0;
		for (int k = top.first; k < this.first; k++) {
			offset += this.tokens.get(k).value.length() + this.tokens.get(k).gap.length();
		}
		return offset;
	}

	@Override
	public int getEnd() {
		return getStart() + getSQL().length() - 1;
	}

	@Override
	public ITokenDescriptor getObject() {
		return this.object;
	}

	@Override
	public ITokenDescriptor getTokenAtPos(int offset) {
		int at = 0;
		for (int k = this.first; k <= this.last; k++) {
			Token token = this.tokens.get(k);
			at += token.value.length();
			if (offset < at) {
				return token;
			}
			at += token.gap.length();
			if (offset < at && k < this.last) {
				return this.tokens.get(k + 1);
			}
		}
		return null;
	}

	@Override
	public ISQLFragment getParent() {
		return this.parent;
	}

	@Override
	public ISQLFragment getStatement() {
		return this;
	}

	/** Every token of this fragment whose type number is a key gets the mapped text. */
	public void replaceTokensOfType(Map<Integer, String> replacements) {
		for (int k = this.first; k <= this.last; k++) {
			Token token = this.tokens.get(k);
			if (replacements.containsKey(token.type)) {
				token.value = replacements.get(token.type);
			}
		}
	}

	static class Command extends Fragment implements ISQLCommand {

		Command(EnumFragmentType type, List<Token> tokens, int first, int last, Fragment parent) {
			super(type, tokens, first, last, parent);
		}
	}

	static class Procedure extends Command implements IProcedure {

		Procedure(List<Token> tokens, int first, int last, Fragment parent) {
			super(EnumFragmentType.CREATE_PROCEDURE, tokens, first, last, parent);
			this.block = true;
		}
	}
}
