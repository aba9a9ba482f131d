/*
 * Holds behaviour shared by the SQL Server consumer threads: resolving a procedure name from its
 * text and reducing a parsed batch to one statement. Procedure names are cached in
 * consumerDataManager under the trimmed text's hash. A later call with the same hash returns the
 * cached pair without parsing again.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import com.lanronia.dboptimizer.core.generic.Pair;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.Messages;
import com.idera.sql.model.ifaces.IStatementContainer;
import com.idera.sql.model.infrastructure.EnumFragmentType;
import com.idera.sql.parsingframework.ifaces.ITokenDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SQLServerConsumerThread extends AbstractConsumerThread {

	/**
	 * find() is not anchored, so the match can start anywhere in the text. In "CREATE PROCEDURE
	 * dbo.p1 AS ..." it matches "CREATE PROCEDURE dbo.p1", and the regex fallback takes "dbo.p1"
	 * as the name.
	 */
	private static final Pattern CREATE_PATTERN = Pattern.compile("\\s*CREATE\\s+\\S+\\s+\\S+", Pattern.CASE_INSENSITIVE);//$NON-NLS-1$


	protected SQLServerConsumerThread(String sessionId,
			IConfiguration configuration,
			Collection<IDataReceiver> receivers,
			ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
			IConsumerThreadCallback callback) {
		super(sessionId, configuration, receivers, consumerDataManager,
				collectSQL, callback);
	}

	/**
	 * Looks up the cached procedure name for the hash, parsing the text when it is not cached yet.
	 */
	protected Pair<String, Boolean> getProcedureName (Integer procedureHash, String procedureText) {
		Pair<String, Boolean> procedureName = consumerDataManager.getSqlServerProcNameMapping().get(procedureHash);
		
		// On a cache miss, the parser is tried first. Its name comes with true, while the regex
		// fallback gives false. Whatever comes out, even the UNKNOWN placeholder, is cached, so
		// the same text is not resolved twice.
		if (procedureName == null) {
			try {
				// A parse IOException is swallowed, so the code falls through to the statement
				// check and the regex fallback.
				manager.parse(procedureText);
			} catch (IOException e) {
				//Ignore
			}
			if (manager.getStatementCount() > 0) {
				ITokenDescriptor object = manager.getLastStatement().getStatement().getObject();
				if (object != null && object.getValue() != null) {
					procedureName = new Pair<String, Boolean>(object.getValue(), true);
				}
			}
			if (procedureName == null) {
				procedureName = getProcedureName(procedureText);
			}
			consumerDataManager.getSqlServerProcNameMapping().put(procedureHash, procedureName);
		}
		return procedureName;
	}

	private Pair<String, Boolean> getProcedureName(String procedureText) {
		Matcher matcher = CREATE_PATTERN.matcher(procedureText);
		if (matcher.find()) {
			// Splitting on single whitespace characters may leave empty pieces between repeated
			// spaces, but the last piece is still the third word, so "CREATE  PROC  p" still
			// yields "p".
			String[] split = matcher.group().split("\\s");//$NON-NLS-1$
			if (split.length > 0) {
				return new Pair<String, Boolean>(split[split.length-1], false);
			}
		}
		// Neither the parser nor the pattern found a name.
		return new Pair<String, Boolean>(Messages.UNKNOWN, false);
	}

	@Override
	protected IStatementContainer filterStatements(IStatementContainer[] statements) {
		List<IStatementContainer> results = new ArrayList<IStatementContainer>();
		for (int i=0;i<statements.length;i++) {
			if (!statements[i].getStatement().getType().equals(EnumFragmentType.USE) && !statements[i].getStatement().getType().equals(EnumFragmentType.BATCHSEPARATOR)) {
				results.add(statements[i]);
			}
		}
		// USE statements and batch separators are dropped. For "USE db / GO / SELECT 1" only the
		// SELECT remains and is returned; null comes back when zero or several statements remain.
		return results.size() == 1 ? results.get(0) : null;
	}

}
