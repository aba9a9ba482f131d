package com.lanronia.sqlfocus.datacollection.collector;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dboptimizer.core.generic.Pair;
import com.lanronia.dboptimizer.core.util.ManagedDataListing;
import com.lanronia.dboptimizer.core.util.ManagedDataMapping;
import com.lanronia.sqlfocus.core.configuration.CollectionType;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.statistic.ITable;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.core.util.ProfileUtils;
import com.lanronia.sqlfocus.datacollection.collector.consumer.SybaseProcedureSQLData;
import com.idera.sql.model.ifaces.IStatementContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the per-session state shared by heartbeats and consumer threads: one bounded row queue per
 * collected main table, plus server-specific id caches that are created only for the matching
 * server type.
 */
public class ConsumerDataManager {

    /**
     * Global context id.
     */
    private String profileId;
    /**
     * Unique identifier for a datasource.
     */
    private String uniqueDatasourceId;
    private TableDataManager tableDataManager;
    private IdManager<TableType, Object> idManager;

    // consumer data queue
    private final static int MAX_QUEUE_SIZE = 10;
    private Map<TableType, BlockingQueue<List<ResultRow>>> dataQueues;
    private Map<TableType, AtomicBoolean> dataQueueEnded;

    // sybase data
    private ManagedDataMapping<Integer, IStatementContainer> statementMapping;

    private List<ITable> sybaseSQLTables;
    private ManagedDataMapping<Long, Integer> sybaseProcedureIdMapping;
    private ManagedDataMapping<Long, String> sybaseProcNameMapping;
    private IdManager<Long, SybaseProcedureSQLData> sybaseProcedureSQLDataManager;

    // sqlserver data
    private ManagedDataMapping<Integer, Pair<String, Boolean>> sqlServerProcNameMapping;
    private ManagedDataListing<Integer> sqlServerSqlIdListing;
    private ManagedDataListing<Long> sqlServerProcedureIdListing;

    // oracle data
    private ManagedDataMapping<Object, Object> oraclePaddrSessionIdMapping;
    private ManagedDataListing<Integer> oracleObjectListing;
    private ManagedDataListing<String> oracleIgnoreHashListing;
    private ManagedDataListing<String> oracleSqlIdListing;
    private ManagedDataListing<String> oracleProcedureIdListing;

    // special treatment
    private boolean saveSQL;

    public ConsumerDataManager(String profileId,
                               IConfiguration configuration,
                               IETDatasource datasource,
                               boolean saveSQL) {
        this.profileId = profileId;
        this.saveSQL = saveSQL;

        uniqueDatasourceId = ProfileUtils
                .getUniqueDatasourceId(datasource.getAlias(),
                                       datasource.getServerType());

        tableDataManager = new TableDataManager();
        idManager = new IdManager<TableType, Object>();

        dataQueues = new HashMap<TableType, BlockingQueue<List<ResultRow>>>();
        dataQueueEnded = new HashMap<TableType, AtomicBoolean>();

        // A queue and an end flag are created only for non-INITIALIZATION collect SQLs. Any other
        // table type gets no queue, and the queue methods throw NullPointerException for it. Two
        // collect SQLs with the same main table type share one entry, because the later put
        // replaces the earlier one.
        for (ICollectSQL sql : configuration.getCollectSQLs()) {
            if (sql.getCollectionType() != CollectionType.INITIALIZATION) {
                dataQueues.put(sql.getMainTable().getType(),
                               new ArrayBlockingQueue<List<ResultRow>>(
                        MAX_QUEUE_SIZE));
                dataQueueEnded.put(sql.getMainTable().getType(),
                                   new AtomicBoolean(false));
            }
        }

        // Created for every server type. The other mappings and listings stay null unless the
        // configuration's server type matches, so their getters return null for any other server.
        statementMapping = new ManagedDataMapping<Integer, IStatementContainer>(
                750) {
            @Override
            protected Integer getEntryKey(Integer key) {
                return key;
            }
        };

        if (configuration.getServerType() == EnumServerType.SYBASE) {
            // The list holds the five Sybase SQL tables in this fixed order: text, subject,
            // predicate, remainder and usage.
            sybaseSQLTables = new ArrayList<ITable>(5);
            sybaseSQLTables.add(configuration.getTable(TableType.SQL_TEXT));
            sybaseSQLTables.add(configuration.getTable(TableType.SQL_SUBJECT));
            sybaseSQLTables.add(configuration.getTable(TableType.SQL_PREDICATE));
            sybaseSQLTables.add(configuration.getTable(TableType.SQL_REMAINDER));
            sybaseSQLTables.add(configuration.getTable(TableType.SQL_USAGE));

            sybaseProcedureSQLDataManager = new IdManager<Long, SybaseProcedureSQLData>();

            sybaseProcedureIdMapping = new ManagedDataMapping<Long, Integer>(
                    500) {
                @Override
                protected Integer getEntryKey(Long key) {
                    // The entry key is the Long's hash code, so two ids with equal folded hashes
                    // share one key. For example, 1L and 0x100000000L both hash to 1.
                    return key.hashCode();
                }
            };

            sybaseProcNameMapping = new ManagedDataMapping<Long, String>(
                    500) {
                @Override
                protected Integer getEntryKey(Long key) {
                    return key.hashCode();
                }
            };
        } else if (configuration.getServerType() == EnumServerType.SQLSERVER) {

            sqlServerProcNameMapping = new ManagedDataMapping<Integer, Pair<String, Boolean>>(
                    500) {
                @Override
                protected Integer getEntryKey(Integer key) {
                    return key.hashCode();
                }
            };

            sqlServerSqlIdListing = new ManagedDataListing<Integer>(500) {
                @Override
                protected Integer getEntryKey(Integer key) {
                    return key;
                }
            };

            sqlServerProcedureIdListing = new ManagedDataListing<Long>(500) {
                @Override
                protected Integer getEntryKey(Long key) {
                    // intValue keeps only the low 32 bits, so ids that differ only above bit 31
                    // collide. For example, 5L and 0x100000005L both give 5.
                    return key.intValue();
                }
            };

        } else if (configuration.getServerType() == EnumServerType.ORACLE) {

            // oraclePaddrSessionIdMapping
            oraclePaddrSessionIdMapping = new ManagedDataMapping<Object, Object>(
                    500) {
                @Override
                protected Integer getEntryKey(Object key) {
                    return key.hashCode();
                }
            };
            // oracleObjectListing
            oracleObjectListing = new ManagedDataListing<Integer>(1000) {
                @Override
                protected Integer getEntryKey(Integer key) {
                    return key;
                }
            };
            // oracleIgnoreHashListing
            oracleIgnoreHashListing = new ManagedDataListing<String>(500) {
                @Override
                protected Integer getEntryKey(String key) {
                    return key.hashCode();
                }
            };
            // oracleSqlIdListing
            oracleSqlIdListing = new ManagedDataListing<String>(500) {
                @Override
                protected Integer getEntryKey(String key) {
                    return key.hashCode();
                }
            };
            // oracleProcedureIdListing
            oracleProcedureIdListing = new ManagedDataListing<String>(500) {
                @Override
                protected Integer getEntryKey(String key) {
                    return key.hashCode();
                }
            };
        }

    }

    /**
     * The global context id.
     * 
     * @return The global context id.
     */
    public String getProfileId() {
        return profileId;
    }

    /**
     * A unique identifier for a datasource.
     * 
     * @return The unique datasource identifier.
     */
    public String getUniqueDatasourceId() {
        return uniqueDatasourceId;
    }

    /**
     * Whether the SQL statements are stored in the profile database.
     * 
     * @return Whether the SQL statements are stored.
     */
    public boolean saveSQL() {
        return saveSQL;
    }

    /**
     * The table data manager.
     * 
     * @return The table data manager.
     */
    public TableDataManager getTableDataManager() {
        return tableDataManager;
    }

    /**
     * The id manager.
     * 
     * @return The id manager.
     */
    public IdManager<TableType, Object> getIdManager() {
        return idManager;
    }

    /**
     * Blocks until a batch is available. An empty list is the end marker queued by
     * addFinalResultRows. An interrupt also returns an empty list, and the thread keeps its
     * interrupt status.
     */
    public List<ResultRow> getResultRows(TableType mainTable) {
        List<ResultRow> returnValue;
        try {
            returnValue = dataQueues.get(mainTable).take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            returnValue = Collections.emptyList();
        }
        return returnValue;

    }

    /**
     * Blocks while the queue is full. If the thread is interrupted, the batch is dropped after the
     * stack trace is printed, and the thread keeps its interrupt status.
     */
    public void addResultRows(TableType mainTable,
                              List<ResultRow> resultRows) {
        try {
            dataQueues.get(mainTable).put(resultRows);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The flag is set under the flag's own lock before the empty end marker is queued. Any later
     * safeAddResultRows call therefore sees the flag and drops its rows instead of queuing them
     * after the end marker.
     */
    public void addFinalResultRows(TableType mainTable) {
        synchronized (dataQueueEnded.get(mainTable)) {
            dataQueueEnded.get(mainTable).set(true);
        }

        addResultRows(mainTable, Collections.<ResultRow>emptyList());
    }

    /**
     * The check and the put happen under the lock, so a batch is never queued after the end
     * marker.
     */
    public void safeAddResultRows(TableType mainTable,
                                  List<ResultRow> resultRows) {
        synchronized (dataQueueEnded.get(mainTable)) {
            if (dataQueueEnded.get(mainTable).get()) {
                // the queue has already been ended; drop the rows
                return;
            }
            addResultRows(mainTable, resultRows);
        }
    }

    /**
     * The (Sybase) SQL statement mapping.
     * 
     * @return The (Sybase) SQL statement mapping.
     */
    public ManagedDataMapping<Integer, IStatementContainer> getStatementMapping() {
        return statementMapping;
    }

    /**
     * Sybase: The SQL tables.
     * 
     * @return The SQL tables.
     */
    public List<ITable> getSybaseSQLTables() {
        return sybaseSQLTables;
    }

    /**
     * Sybase: The procedure id mapping.
     * 
     * @return The procedure id mapping.
     */
    public ManagedDataMapping<Long, Integer> getSybaseProcedureIdMapping() {
        return sybaseProcedureIdMapping;
    }

    /**
     * Sybase: The procedure data.
     * 
     * @return The procedure data.
     */
    public IdManager<Long, SybaseProcedureSQLData> getSybaseProcedureSQLDataManager() {
        return sybaseProcedureSQLDataManager;
    }

    /**
     * Sybase: procedure name mapping.
     * 
     * @return The procedure name mapping.
     */
    public ManagedDataMapping<Long, String> getSybaseProcNameMapping() {
        return sybaseProcNameMapping;
    }

    /*
     * SQL Server: the mapping between sqlId and the SQL text and an
     * ignoreValueHashCode
     */
    public ManagedDataMapping<Integer, Pair<String, Boolean>> getSqlServerProcNameMapping() {
        return sqlServerProcNameMapping;
    }

    /*
     * SQL Server: computes the id of a sql statement from its handle and
     * start/end offsets
     */
    public static Integer getSqlServerSqlId(Object sqlHandle,
                                            Object sqlStart,
                                            Object sqlEnd) {

        // The weights 2 and 3 make swapped start and end offsets give different ids. Overflow
        // wraps silently, and distinct triples can still collide. For example, hashes (0, 1, 0)
        // and (2, 0, 0) both give 2.
        return sqlHandle.hashCode() + 2 * sqlStart.hashCode() + 3
                * sqlEnd.hashCode();
    }

    /*
     * SQL Server: the listing of the ids of inserted sql statements
     */
    public ManagedDataListing<Integer> getSqlServerSqlIdListing() {
        return sqlServerSqlIdListing;
    }

    /*
     * SQL Server: the listing of the ids of inserted procedures
     */
    public ManagedDataListing<Long> getSqlServerProcedureIdListing() {
        return sqlServerProcedureIdListing;
    }

    /**
     * Oracle: The mapping between the paddr of a session and the actual
     * session_id (PADDR + SESSION_ID).
     * 
     * @return The paddr to session id mapping.
     */
    public ManagedDataMapping<Object, Object> getOraclePaddrSessionIdMapping() {
        return oraclePaddrSessionIdMapping;
    }

    /**
     * The list of distinct OBJECT_IDs
     * 
     * @return The object id listing.
     */
    public ManagedDataListing<Integer> getOracleObjectListing() {
        return oracleObjectListing;
    }

    /**
     * The list of IGNORE_VALUE_HASH_CODE of the inserted statements
     * IGNORE_VALUE_HASH_CODE
     * 
     * @return The ignore hash listing.
     */
    public ManagedDataListing<String> getOracleIgnoreHashListing() {
        return oracleIgnoreHashListing;
    }

    /**
     * The list of inserted sql ids SQL_ID_LIST, VERSION_COUNT_LIST
     * 
     * @return The sql id listing.
     */
    public ManagedDataListing<String> getOracleSqlIdListing() {
        return oracleSqlIdListing;
    }

    /**
     * PROCEDURE_ID_LIST, (PROCEDURE_SUBPROGRAM_ID_LIST)
     * 
     * @return The procedure id listing.
     */
    public ManagedDataListing<String> getOracleProcedureIdListing() {
        return oracleProcedureIdListing;
    }

}
