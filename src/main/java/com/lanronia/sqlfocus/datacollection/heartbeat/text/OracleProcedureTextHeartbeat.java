/*
 * Collects Oracle procedure source text for procedure ids reported by the consumer data manager,
 * querying only ids whose text has not been collected yet. getFilterClause turns each pending id
 * of the form objectId_subprogramId into an OBJECT_ID/SUBPROGRAM_ID condition joined by OR.
 * executeQuery puts that clause in place of the SUBSTITUTE marker, or skips the query when nothing
 * is pending. Each row fillRow fills adds its id to the shared procedure id listing, which later
 * filter clauses check to drop ids, and processRow concatenates an id's chunks with no separator.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

/**
 * Specific heartbeat to collect and process Oracle procedure text data.
 */
public class OracleProcedureTextHeartbeat extends OracleTextHeartbeat {
    private static final String UNDERSCORE = "_";
    /**
     * Each pending id yields one condition; the trailing "OR " is cut after the last one.
     */
    private static final String PATTERN = "( p.OBJECT_ID = {0} AND p.SUBPROGRAM_ID = {1} ) OR ";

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
    public OracleProcedureTextHeartbeat(IStatisticProvider statisticProvider,
            ISnapshotListener heartbeatSnapshotListener, IConnectionPool connectionPool,
            ConsumerDataManager consumerDataManager, ICollectSQL collectSQL, ServerMode serverMode) {
        super(statisticProvider, heartbeatSnapshotListener, connectionPool, consumerDataManager, collectSQL,
                serverMode);

        // The parent reads only id and chunk columns, so no chunk-number statistic is set.
        chunkID = StatisticEnum.DS_PROCEDURE_ID;
        chunkText = StatisticEnum.SQL_CHUNK;
        chunkFullText = StatisticEnum.PROCEDURE_TEXT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.datacollection.heartbeat.text.OracleTextHeartbeat
     * #executeQuery(java.lang.String)
     */
    @Override
    protected ResultSet executeQuery(String statementStr) throws SQLException {
        String filterClause = getFilterClause();
        ResultSet resultSet = null;

        // An empty clause means no pending ids, so no query runs and null is returned.
        if (filterClause.length() > 0) {
            statementStr = statementStr.replace(SUBSTITUTE, filterClause);
        } else {
            return resultSet;
        }

        if (getStatement() != null) {
            resultSet = getStatement().executeQuery(statementStr);
        }
        return resultSet;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.text.OracleTextHeartbeat
     * #getFilterClause()
     */
    @Override
    protected String getFilterClause() {
        StringBuilder filterClause = new StringBuilder();

        // Newly reported ids are drained into queryIdSet, joining whatever the last reset left
        // there.
        queryIdSet.addAll(consumerDataManager.getIdManager().getAndClear(collectSQL.getMainTable().getType()));

        Iterator<Object> iter = queryIdSet.iterator();
        Object id;
        String pId;
        String[] ids;

        while (iter.hasNext()) {
            id = iter.next();
            // Ids already in the listing have their text collected, so they leave queryIdSet and
            // are not queried again; the cast requires every id to be a String.
            if (consumerDataManager.getOracleProcedureIdListing().contains((String) id)) {
                iter.remove();

            } else {
                pId = id.toString();
                // Each id must contain an underscore: the part before it is the object id and the
                // part after it the subprogram id, so "123_4" gives ( p.OBJECT_ID = 123 AND
                // p.SUBPROGRAM_ID = 4 ). An id without one makes ids[1] throw.
                ids = pId.split(UNDERSCORE);

                filterClause.append(MessageFormat.format(PATTERN, ids[0], ids[1]));
            }
        }

        if (filterClause.length() > 0) {
            // Deletes the final three characters, "OR ", leaving the last condition followed by
            // one space.
            filterClause.delete(filterClause.length() - 3, filterClause.length());
        }

        return filterClause.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.text.OracleTextHeartbeat
     * #fillRow(com.lanronia.sqlfocus.datacollection.collector.ResultRow,
     * java.sql.ResultSet)
     */
    @Override
    protected void fillRow(ResultRow resultRow, ResultSet resultSet) throws SQLException {
        super.fillRow(resultRow, resultSet);

        // Recording the id here keeps later getFilterClause calls from asking for this procedure
        // again.
        Object id = resultRow.get(chunkID);
        consumerDataManager.getOracleProcedureIdListing().add(id.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.datacollection.heartbeat.text.OracleTextHeartbeat
     * #processRow
     * (java.util.Map, java.lang.String, java.lang.String)
     */
    @Override
    protected void processRow(final Map<String, ResultRow> chunkedRows, String chunkId, String chunk) {
        if (!chunkedRows.containsKey(chunkId)) {
            chunkedRows.put(chunkId, getNewResultRow());
            chunkedRows.get(chunkId).put(chunkFullText, chunk);
        } else {
            // Chunks are joined directly in arrival order, unlike the NL-joined catalog text, so
            // the query must return them in sequence.
            chunkedRows.get(chunkId).put(chunkFullText, chunkedRows.get(chunkId).get(chunkFullText) + chunk);
        }
    }
}
