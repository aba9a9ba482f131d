/*
 * Collects Oracle SQL text for SQL ids reported by the consumer data manager, and keeps retrying
 * ids a query did not return. getFilterClause builds a quoted, separator-joined list of at most
 * MAX_IN_CLAUSE_EXPS pending ids and parks any overflow in notLookedForIds for a later call. After
 * rows are queued, resetIDsCollections files the ids that were asked for but not returned into a
 * five-slot ring in unfoundIds. Whenever getFilterClause runs while snapshotCount is 0, it adds
 * every slot and the parked ids back into the query. Collected ids go into the shared SQL id
 * listing, so later filter clauses skip them.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.IdManager;
import com.lanronia.sqlfocus.datacollection.collector.IdSet;
import com.lanronia.sqlfocus.datacollection.collector.LimitedQueue;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/**
 * Specific heartbeat to collect and process Oracle SQL text data.
 */
public class OracleSQLTextHeartbeat extends OracleTextHeartbeat {
    /**
     * An id whose text is "0" is never put in a query and is dropped from queryIdSet.
     */
    private static final String DUMMY = "0";

    protected static final int MAX_SNAPSHOT_COUNT = 4; // truncate unfound IDs collections every 4th iteration

    /**
     * Number of slots in the unfoundIds ring.
     */
    protected static final int MAX_UNFOUND_ID_SETS = 5;

    /**
     * Capacity passed to the notLookedForIds queue.
     */
    protected static final int MAX_NOTLOOKEDFOR_ID_SETS = 10000;

    /**
     * Upper bound on ids placed in one filter clause.
     */
    protected static final int MAX_IN_CLAUSE_EXPS = 1000;

    /**
     * Ring slot that resetIDsCollections fills; it moves on by one, wrapping at
     * MAX_UNFOUND_ID_SETS, on each retry pass.
     */
    private int currentUnfoundIdsIndex;

    /**
     * Ids returned by the current query, removed from queryIdSet at reset so they do not count as
     * unfound.
     */
    private IdSet<Object> foundIdSet;
    /**
     * Ids filed as unfound at the previous reset. At the next reset they are taken out of
     * queryIdSet, so an id missed twice in a row waits in its ring slot instead of being asked for
     * again straight away.
     */
    private IdSet<Object> previousUnfoundIds;

    /**
     * Keeps track of IDs not found by snapshots.
     */
    private IdManager<Integer, Object> unfoundIds;

    /**
     * Keeps track of IDs not yet looked for by snapshots.
     */
    private LimitedQueue<Object> notLookedForIds;

    /**
     * Counter of snapshots
     */
    protected int snapshotCount;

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
    public OracleSQLTextHeartbeat(IStatisticProvider statisticProvider,
            ISnapshotListener heartbeatSnapshotListener, IConnectionPool connectionPool,
            ConsumerDataManager consumerDataManager, ICollectSQL collectSQL, ServerMode serverMode) {
        super(statisticProvider, heartbeatSnapshotListener, connectionPool, consumerDataManager, collectSQL,
                serverMode);

        chunkID = StatisticEnum.SQL_ID;
        chunkText = StatisticEnum.SQL_CHUNK;
        chunkFullText = StatisticEnum.SQL_TEXT;

        unfoundIds = new IdManager<Integer, Object>();
        foundIdSet = new IdSet<Object>();
        notLookedForIds = new LimitedQueue<Object>(MAX_NOTLOOKEDFOR_ID_SETS);
        previousUnfoundIds = new IdSet<Object>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.text.
     * OracleTextHeartbeat
     * #takeSnapshot()
     */
    @Override
    protected void takeSnapshot() {
        super.takeSnapshot();
        // Counts 0, 1, 2, 3 and wraps, so the retry branch in getFilterClause runs only while the
        // count is 0; the count advances after the parent's snapshot work is done.
        snapshotCount = (snapshotCount + 1) % MAX_SNAPSHOT_COUNT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.datacollection.heartbeat.text.OracleTextHeartbeat
     * #getFilterClause()
     */
    @Override
    protected String getFilterClause() {
        StringBuilder inClause = new StringBuilder();

        queryIdSet.addAll(consumerDataManager.getIdManager().getAndClear(collectSQL.getMainTable().getType()));

        // looking in the collection of IDs not found previously
        if (snapshotCount == 0) {
            // Retry pass: every ring slot and all parked ids rejoin the pending set.
            for (int i = 0; i < MAX_UNFOUND_ID_SETS; i++) {
                queryIdSet.addAll(unfoundIds.get(i));
            }
            queryIdSet.addAll(notLookedForIds.getAndClear());

            // Clears the slot just behind the current one, then advances; with
            // currentUnfoundIdsIndex 0 this clears slot 4 and moves to slot 1.
            int prevIndex = (currentUnfoundIdsIndex + MAX_UNFOUND_ID_SETS - 1) % MAX_UNFOUND_ID_SETS;
            unfoundIds.clear(prevIndex);
            currentUnfoundIdsIndex = (currentUnfoundIdsIndex + 1) % MAX_UNFOUND_ID_SETS;
        }

        int idsCounter = 0;
        Iterator<Object> iter = queryIdSet.iterator();
        Object id;

        while (iter.hasNext()) {
            id = iter.next();

            // Ids past the limit are parked but stay in queryIdSet; resetIDsCollections subtracts
            // the parked ids so they are not filed as unfound.
            if (idsCounter >= MAX_IN_CLAUSE_EXPS) {
                // add the other IDs to the collection to be looked for in the following snapshots
                notLookedForIds.add(id);

            } else {
                // Dummy ids and ids whose text is already collected are removed and do not count
                // toward the limit.
                if (!DUMMY.equals(id.toString())
                        && !consumerDataManager.getOracleSqlIdListing().contains(id.toString())) {
                    idsCounter++;
                    inClause.append(SEPARATOR);
                    inClause.append(SQ + id.toString() + SQ);

                } else {
                    iter.remove();
                }
            }
        }

        if (inClause.length() > 0) {
            // Removes the first two characters, the SEPARATOR written before the first id; with no
            // ids the clause stays empty and no query runs.
            inClause.delete(0, 2);
        }
        return inClause.toString();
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

        Object id = resultRow.get(chunkID);
        // foundIdSet tells resetIDsCollections this id was returned; the shared listing keeps it
        // out of later filter clauses.
        foundIdSet.add(id);
        consumerDataManager.getOracleSqlIdListing().add(id.toString());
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
        // Only the first chunk seen for an id is kept as its SQL_TEXT; later chunks for the same
        // id are ignored.
        if (!chunkedRows.containsKey(chunkId)) {
            chunkedRows.put(chunkId, getNewResultRow());
            chunkedRows.get(chunkId).put(chunkFullText, chunk);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.datacollection.heartbeat.text.OracleTextHeartbeat
     * #resetIDsCollections
     * ()
     */
    @Override
    protected void resetIDsCollections() {
        // Replaces the parent's clear. Whatever is left after the three removals was queried but
        // not returned, and it stays in queryIdSet so the next call asks for it again.
        queryIdSet.removeAll(foundIdSet.getAndClear());
        queryIdSet.removeAll(previousUnfoundIds.getAndClear());
        queryIdSet.removeAll(notLookedForIds.get());
        // Files those ids in the current ring slot and remembers them for the next reset.
        unfoundIds.addAll(currentUnfoundIdsIndex, queryIdSet);
        previousUnfoundIds.addAll(queryIdSet);
    }

}
