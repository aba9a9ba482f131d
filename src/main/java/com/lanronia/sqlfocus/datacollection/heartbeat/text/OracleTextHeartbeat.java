package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.configuration.CollectionType;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener;
import com.lanronia.sqlfocus.datacollection.heartbeat.OracleHeartbeat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract heartbeat to collect and process text data.
 */
public abstract class OracleTextHeartbeat extends OracleHeartbeat {
    /**
     * The placeholder in the query that is replaced by the filter clause
     */
    protected static final String SUBSTITUTE = "[substitute]";

    /**
     * Keeps track of IDs to look for in the queries.
     */
    protected Set<Object> queryIdSet;

    /**
     * Indicates if the last snapshot was taken
     */
    private boolean lastSnapshotTaken;

    /**
     * The text identification statistic.
     */
    protected StatisticEnum chunkID;
    /**
     * The text chunk statistic.
     */
    protected StatisticEnum chunkText;
    /**
     * The full text statistic.
     */
    protected StatisticEnum chunkFullText;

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
    public OracleTextHeartbeat(IStatisticProvider statisticProvider, ISnapshotListener heartbeatSnapshotListener,
            IConnectionPool connectionPool, ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
            ServerMode serverMode) {
        super(statisticProvider, heartbeatSnapshotListener, connectionPool, consumerDataManager, collectSQL,
                serverMode);

        queryIdSet = new HashSet<Object>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.OracleHeartbeat #isRunning()
     */
    @Override
    public boolean isRunning() {
        // Still reports running after a stop until one final snapshot has run with running false.
        if (!running && lastSnapshotTaken) {
            return false;
        } else {
            return true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.OracleHeartbeat#takeSnapshot
     * ()
     */
    @Override
    protected void takeSnapshot() {
        super.takeSnapshot();
        if (!running) {
            lastSnapshotTaken = true;
        }
    }

    /**
     * Builds the filter clause for the next query.
     * 
     * @return the generated filter clause
     */
    protected abstract String getFilterClause();

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.Heartbeat#
     * executeQuery(java.lang.String)
     */
    @Override
    protected ResultSet executeQuery(String statementStr) throws SQLException {
        String filterClause = getFilterClause();
        ResultSet resultSet = null;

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
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.Heartbeat#
     * queueResults(java.sql.ResultSet)
     */
    @Override
    protected void queueResults(ResultSet resultSet) {
        List<ResultRow> resultRows = new LinkedList<ResultRow>();
        final Map<String, ResultRow> chunkedRows = new HashMap<String, ResultRow>();

        final IStatistic chunkTextStatistic = configuration.getStatistic(chunkText);
        final IStatistic chunkIDStatistic = configuration.getStatistic(chunkID);

        String chunkId, chunk;
        Object auxChunk;
        try {
            while (resultSet.next()) {

                if (getCollectionType() == CollectionType.CHUNKED) {
                    chunkId = getValue(resultSet, chunkIDStatistic, chunkID.name()).toString();
                    auxChunk = getValue(resultSet, chunkTextStatistic, chunkText.name());
                    chunk = auxChunk == null ? "" : auxChunk.toString();

                    processRow(chunkedRows, chunkId, chunk);
                    // fillRow is called for every chunk, so non-text columns come from the id's
                    // last row.
                    fillRow(chunkedRows.get(chunkId), resultSet);

                } else if ((getCollectionType() == CollectionType.NORMAL)
                        || (getCollectionType() == CollectionType.INITIALIZATION)) {
                    ResultRow resultRow = getNewResultRow();
                    fillRow(resultRow, resultSet);
                    resultRows.add(resultRow);
                }
            }

            // Closed here and again in finally, so the result set is released whether or not an
            // exception occurred.
            resultSet.close();

            if (!chunkedRows.isEmpty()) {
                resultRows.addAll(chunkedRows.values());
            }

            if (!resultRows.isEmpty()) {
                consumerDataManager.addResultRows(collectSQL.getMainTable().getType(), resultRows);
            }

            // Skipped when an exception is thrown, so queryIdSet keeps its ids for the next
            // attempt.
            resetIDsCollections();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            try {
                resultSet.close();
            } catch (SQLException sqle) {
                LOG.error(sqle.getMessage(), sqle);
            }
        }
    }

    /**
     * Resets IDs collections.
     */
    protected void resetIDsCollections() {
        queryIdSet.clear();
    }

    /**
     * Processes a result row.
     * 
     * @param chunkedRows the chunked result rows
     * @param chunkId     the id of the chunk
     * @param chunk       the chunk text
     */
    protected abstract void processRow(final Map<String, ResultRow> chunkedRows, String chunkId, String chunk);
}
