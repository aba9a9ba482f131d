/*
 * Collects SQL Server statement or procedure text through the chunked catalog logic, choosing the
 * statistics by the main table type. When the configured minimum server version is 9.0 or later,
 * createStatement prepares the first collection piece's SQL. Each executeQuery then binds an XML
 * id list built by getInClause as its single parameter, skipping the query when no ids are
 * pending. Older versions use the parent's statement creation and run the query text unchanged.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.IdManager;
import com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

/**
 * Specific heartbeat to collect and process SQL Server text data.
 */
public class SQLServerTextHeartbeat extends CatalogTextHeartbeat {
    /**
     * These tags wrap the XML id list; an empty list is exactly these two tags.
     */
    protected static final String LIST_START_TAG = "'<list>";
    protected static final String LIST_END_TAG = "</list>'";

    /**
     * One element per id; the whole attribute string is passed as argument {0}.
     */
    protected static final String EIDTAG = "<e id=\"{0}\"/>";
    
    /**
     * Indicates if the version of the SQL Server is 2005 or later
     */
    private boolean isSQLServer2005;

    /**
     * Constructor.
     * 
     * @param statisticProvider     the statistic provider
     * @param heartbeatSnapshotListener    the snapshot listener
     * @param connectionPool        the connection pool
     * @param consumerDataManager   the consumer data manager
     * @param collectSQL            the SQL collection configuration
     * @param serverMode            the server mode
     */
    public SQLServerTextHeartbeat(IStatisticProvider statisticProvider,
            ISnapshotListener heartbeatSnapshotListener, IConnectionPool connectionPool,
            ConsumerDataManager consumerDataManager, ICollectSQL collectSQL, ServerMode serverMode) {
        super(statisticProvider, heartbeatSnapshotListener, connectionPool, consumerDataManager, collectSQL,
                serverMode);

        TableType tableType = collectSQL.getMainTable().getType();

        // SQL_TEXT tables use the SQL statistics; every other main table type uses the procedure
        // statistics.
        if (tableType == TableType.SQL_TEXT) {
            chunkID = StatisticEnum.SQL_ID;
            chunkNumber = StatisticEnum.SQL_CHUNK_NUM;
            chunkText = StatisticEnum.SQL_CHUNK;
            chunkFullText = StatisticEnum.SQL_TEXT;
        } else {
            chunkID = StatisticEnum.PROCEDURE_ID;
            chunkNumber = StatisticEnum.PROCEDURE_COL_ID;
            chunkText = StatisticEnum.PROCEDURE_TEXT_CHUNK;
            chunkFullText = StatisticEnum.PROCEDURE_TEXT;
        }
        
        // Fixed at construction from the configured minimum version, so createStatement and
        // executeQuery always take the same branch.
        isSQLServer2005 = configuration.getMinimumVersion().compareTo(ServerVersion.V9_0) >= 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.datacollection.heartbeat.text.CatalogTextHeartbeat
     * #executeQuery(java.lang.String)
     */
    @Override
    protected ResultSet executeQuery(String statementStr) throws SQLException {
        if (isSQLServer2005) {
            PreparedStatement stmt;
            String inClause = getInClause(collectSQL.getMainTable().getType(), IdManager.ValueType.XML);
            // Runs only when the list holds at least one element, that is, when it is longer than
            // the bare tags; otherwise null is returned and statementStr is ignored.
            if (inClause.length() > LIST_START_TAG.length() + LIST_END_TAG.length()) {
                // The cast relies on createStatement having prepared the statement in this same
                // version branch.
                stmt = (PreparedStatement) getStatement();

                if (stmt != null) {
                    stmt.setString(1, inClause);
                    return stmt.executeQuery();
                }
            }
            return null;
        } else {
            return super.executeQuery(statementStr);
        }
    }

    /**
     * For XML, drains the pending ids for keyType and writes them as e elements inside the list
     * tags; other value types go to the parent.
     */
    @Override
    protected String getInClause(TableType keyType, IdManager.ValueType valueType) {
        if (valueType == IdManager.ValueType.XML) {
            String start = "\" s=\"";
            String end = "\" e=\"";

            StringBuilder inClause = new StringBuilder(LIST_START_TAG);
            Set<Object> idSet = consumerDataManager.getIdManager().getAndClear(keyType);

            if (keyType == TableType.SQL_TEXT) {
                for (Object id : idSet) {
                    // SQL_TEXT ids must be lists of at least three values, written as the id, s
                    // and e attributes; for example [7, 10, 20] gives <e id="7" s="10" e="20"/>.
                    List<?> list = (List<?>) id;
                    inClause.append(MessageFormat.format(EIDTAG, list.get(0) + start + list.get(1) + end + list.get(2)));
                }
            } else {
                for (Object id : idSet) {
                    // Other ids are turned into text with String.valueOf, so MessageFormat applies
                    // no number formatting to them.
                    inClause.append(MessageFormat.format(EIDTAG, String.valueOf(id)));
                }
            }

            inClause.append(LIST_END_TAG);

            return inClause.toString();
        } else {
            return super.getInClause(keyType, valueType);
        }
    }

    /**
     * The prepared SQL is the first collection piece for the current server mode; executeQuery
     * fills its parameter on each call.
     */
    @Override
    protected Statement createStatement() throws SQLException {
        if (isSQLServer2005) {
            return getConnection().prepareStatement(collectSQL.getCollectionPieces(serverMode).get(0).getCollectionSQL());
        } else {
            return super.createStatement();
        }
    }
}
