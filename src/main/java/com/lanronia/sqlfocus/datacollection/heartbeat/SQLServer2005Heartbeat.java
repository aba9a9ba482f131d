/*
 * SQL Server 9.0+ variant of Heartbeat. For SQL_STAT main tables the first collection SQL is
 * prepared with a single ? placeholder. Each query binds it to an XML list of statement entries
 * built from the ids held by the IdManager. Other table types run the given statement text
 * directly through the plain statement.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat;

import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.IdManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

public class SQLServer2005Heartbeat extends Heartbeat {
	/**
	 * The bound list value starts with this tag and ends with LIST_END_TAG, quotes included.
	 */
	private static final String LIST_START_TAG = "'<list>";//$NON-NLS-1$
	private static final String LIST_END_TAG = "</list>'";//$NON-NLS-1$
	
	protected static final String EIDTAG = "<e id=\"{0}\"/>";//$NON-NLS-1$
	
	public SQLServer2005Heartbeat(IStatisticProvider statisticProvider,
			ISnapshotListener snapshotListener, IConnectionPool connectionPool,
			ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
			ServerMode serverMode) {
		super(statisticProvider, snapshotListener, connectionPool,
				consumerDataManager, collectSQL, serverMode);
	}
	
	/**
	 * @see Heartbeat#executeQuery(String)
	 */
	@Override
	protected ResultSet executeQuery(String statementStr) throws SQLException {

		TableType tableType = collectSQL.getMainTable().getType();
		
		if(tableType == TableType.SQL_STAT){
			String inClause = getInClause(tableType, IdManager.ValueType.XML);
			// only execute the query if the list has entries
			if (inClause.length() > LIST_START_TAG.length()+LIST_END_TAG.length()){

				// The cast relies on createStatement returning a PreparedStatement for SQL_STAT
				// tables.
				PreparedStatement stmt = (PreparedStatement)getStatement();
				if (stmt != null){
					stmt.setString(1, inClause);
					return stmt.executeQuery();
				}
			}
		} else if(getStatement()!= null) {
			return getStatement().executeQuery(statementStr);
		}
		return null;
	}
	
	/**
	 * @see Heartbeat#getInClause(TableType, IdManager.ValueType)
	 */
	@Override
	protected String getInClause(TableType keyType, IdManager.ValueType valueType) {
		// Only the XML value type is built here; every other value type is handled by the base
		// class.
		if(valueType==IdManager.ValueType.XML) {
			String start = "\" s=\"";
			String end = "\" e=\"";
			
			StringBuilder inClause = new StringBuilder(LIST_START_TAG);
			Set<Object> idSet = consumerDataManager.getIdManager().getAndClear(keyType);
			
			// When the main table is not SQL_STAT, the ids are still fetched, but the list is
			// returned with no entries.
			if(collectSQL.getMainTable().getType() == TableType.SQL_STAT){
				for(Object id : idSet){
					// Each SQL_STAT id is a list of SQL handle, start and end offset, e.g. [5, 10,
					// 20] gives <e id="5" s="10" e="20"/>.
					List<?> list = (List<?>)id;
					// Each id must be a List with at least three elements, otherwise the cast or
					// get fails.
					String sqlHandle = String.valueOf(list.get(0));
					String sqlStart = String.valueOf(list.get(1));
					String sqlEnd = String.valueOf(list.get(2));
					// The attribute separators are concatenated into the single {0} argument, so
					// MessageFormat inserts the handle, s and e attributes as one string into the
					// id tag.
					inClause.append(MessageFormat.format(EIDTAG, sqlHandle + start + sqlStart + end + sqlEnd));
				}
			}
			inClause.append(LIST_END_TAG);
			return inClause.toString();
		}
		return super.getInClause(keyType, valueType);
	}
	
	
	/**
	 * @see Heartbeat#createStatement()
	 */
	@Override
	protected Statement createStatement() throws SQLException {
		
		// Only SQL_STAT uses the first collection piece for the current server mode as a prepared
		// statement; other tables use the base statement.
		if(collectSQL.getMainTable().getType() == TableType.SQL_STAT){
			//The prepared statement contains a ? place holder. 
			return getConnection().prepareStatement(collectSQL.getCollectionPieces(serverMode).get(0).getCollectionSQL());
		}
		return super.createStatement();
	}
}
