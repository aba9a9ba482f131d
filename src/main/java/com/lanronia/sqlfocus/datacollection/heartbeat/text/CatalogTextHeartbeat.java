/*
 * Collects catalog text in one of two modes and hands the rows to the consumer data manager.
 * Subclasses set the four StatisticEnum fields. In chunked mode, queueResults passes each row to
 * processRow, which merges all rows sharing a chunk id into one row whose full-text statistic is
 * the chunks joined by NL; fillRow then copies the other columns onto that same merged row. In
 * normal or initialization mode every database row becomes its own ResultRow. Session-table rows
 * are stamped with the last pulse interval before the whole batch is queued.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.configuration.CollectionType;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.heartbeat.Heartbeat;
import com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Abstract heartbeat to collect and process text data.
 */
public abstract class CatalogTextHeartbeat extends Heartbeat {
    /**
     * The text identification statistic.
     */
    protected StatisticEnum chunkID;
    /**
     * The text chunk identification statistic.
     */
    protected StatisticEnum chunkNumber;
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
     * @param statisticProvider    the statistic provider
     * @param heartbeatSnapshotListener the snapshot listener
     * @param connectionPool       the connection pool
     * @param consumerDataManager  the consumer data manager
     * @param collectSQL           the SQL collection configuration
     * @param serverMode           the server mode
     */
    public CatalogTextHeartbeat(IStatisticProvider statisticProvider,
            ISnapshotListener heartbeatSnapshotListener, IConnectionPool connectionPool,
            ConsumerDataManager consumerDataManager, ICollectSQL collectSQL, ServerMode serverMode) {
        super(statisticProvider, heartbeatSnapshotListener, connectionPool, consumerDataManager, collectSQL,
                serverMode);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.datacollection.heartbeat.Heartbeat#executeQuery
     * (java.lang.String)
     */
    @Override
    protected ResultSet executeQuery(String statementStr) throws SQLException {
        // Runs the query text unchanged; with no open statement it returns null instead of
        // throwing.
        if (getStatement() != null) {
            return getStatement().executeQuery(statementStr);
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.Heartbeat#
     * queueResults(java.sql.ResultSet)
     */
    @Override
    protected void queueResults(ResultSet resultSet) {
        // Read once before any row is processed, so every row of this batch gets the same interval
        // value.
        final long lastPulseInterval = getLastPulseTimeInterval();

        List<ResultRow> resultRows = new LinkedList<ResultRow>();
        final Map<String, ResultRow> chunkedRows = new HashMap<String, ResultRow>();

        final IStatistic chunkIDStatistic = configuration.getStatistic(chunkID);
        final IStatistic chunkNumberStatistic = configuration.getStatistic(chunkNumber);
        final IStatistic chunkTextStatistic = configuration.getStatistic(chunkText);

        int prevChunkNo = -1;

        String chunkId, chunk;
        int chunkNo;
        Object auxChunk;
        try {
            while (resultSet.next()) {

                // The collection type is checked per row; under any type other than CHUNKED,
                // NORMAL or INITIALIZATION the row is read and dropped.
                if (getCollectionType() == CollectionType.CHUNKED) {
                    chunkId = getValue(resultSet, chunkIDStatistic, chunkID.name()).toString();
                    // The chunk-number column must hold an Integer, or the cast throws and the
                    // batch ends in the catch below without being queued.
                    chunkNo = (Integer) getValue(resultSet, chunkNumberStatistic, chunkNumber.name());
                    auxChunk = getValue(resultSet, chunkTextStatistic, chunkText.name());
                    // A null chunk counts as empty text, so the id still gets a row.
                    chunk = auxChunk == null ? "" : auxChunk.toString();

                    // The returned number is fed back in as prevChunkNo for the next row.
                    prevChunkNo = processRow(chunkedRows, prevChunkNo, chunkId, chunkNo, chunk);

                    // fillRow runs for every chunk row of an id, always on the same merged row.
                    if (chunkedRows.containsKey(chunkId)) {
                        fillRow(chunkedRows.get(chunkId), resultSet);
                    }

                } else if ((getCollectionType() == CollectionType.NORMAL)
                        || (getCollectionType() == CollectionType.INITIALIZATION)) {
                    ResultRow resultRow = getNewResultRow();
                    fillRow(resultRow, resultSet);
                    resultRows.add(resultRow);
                }
            }

            resultSet.close();

            // Merged rows follow the unchunked ones; the HashMap gives them no fixed order among
            // themselves.
            if (!chunkedRows.isEmpty()) {
                resultRows.addAll(chunkedRows.values());
            }

            if (!resultRows.isEmpty()) {
                // Only session tables get TIME_INTERVAL, set on every row just before queueing.
                if (getCollectSQL().getMainTable().getType() == TableType.SESSION) {
                    for (ResultRow row : resultRows) {
                        row.put(StatisticEnum.TIME_INTERVAL, lastPulseInterval);
                    }
                }
                consumerDataManager.addResultRows(getCollectSQL().getMainTable().getType(), resultRows);
            }

        } catch (Exception e) {
            // Failures are logged rather than rethrown, so the caller never sees them.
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
     * Processes a result row.
     * 
     * @param chunkedRows the chunked result rows
     * @param prevChunkNo the previous chunk number for the result row
     * @param chunkId     the id of the chunk
     * @param chunkNo     the chunk number
     * @param chunk       the chunk text
     * @return the current chunk number
     */
    protected int processRow(final Map<String, ResultRow> chunkedRows, int prevChunkNo, String chunkId, int chunkNo,
            String chunk) {
        // The first row seen for an id starts a new result row holding just that chunk, and its
        // chunk number becomes the value returned.
        if (!chunkedRows.containsKey(chunkId)) {
            chunkedRows.put(chunkId, getNewResultRow());
            chunkedRows.get(chunkId).put(chunkFullText, chunk);
            prevChunkNo = chunkNo;

        } else {
            // Later chunks are appended after NL in arrival order, so the query must return each
            // id's chunks sorted by chunk number; for example "SELECT a" then "FROM t" gives
            // "SELECT a" + NL + "FROM t".
            chunkedRows.get(chunkId).put(chunkFullText,
                    chunkedRows.get(chunkId).get(chunkFullText) + NL + chunk);
        }
        // Returns chunkNo when the id was new, otherwise the prevChunkNo passed in.
        return prevChunkNo;
    }

}
