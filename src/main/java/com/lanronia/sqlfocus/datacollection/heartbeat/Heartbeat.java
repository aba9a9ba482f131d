package com.lanronia.sqlfocus.datacollection.heartbeat;

import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.dboptimizer.core.generic.Pair;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.configuration.CollectionType;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ICollectionPiece;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.log.FieldType;
import com.lanronia.sqlfocus.core.log.ILogEntry;
import com.lanronia.sqlfocus.core.log.ILogEntryType;
import com.lanronia.sqlfocus.core.log.LogEntry;
import com.lanronia.sqlfocus.core.log.LogEntryType;
import com.lanronia.sqlfocus.core.log.Logger;
import com.lanronia.sqlfocus.core.messaging.Envelope;
import com.lanronia.sqlfocus.core.messaging.IMessage;
import com.lanronia.sqlfocus.core.messaging.IMessenger;
import com.lanronia.sqlfocus.core.messaging.Message;
import com.lanronia.sqlfocus.core.messaging.MessageType;
import com.lanronia.sqlfocus.core.sessionmanager.ISessionManager;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.DataCollectionPlugin;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.IdManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * This class encapsulates a thread which executes a collection of SQL statements
 * periodically in order to take a snapshot of the current sessions on a database
 * server.
 * 
 */
public class Heartbeat implements IHeartbeat {
  /**
   * <code>ETLog</code> instance to handle logging of general information,
   * warnings and errors to the log.
   */
  protected static final Log LOG = ETLogFactory.getLog(DataCollectionPlugin.getDefault(), Heartbeat.class);

  protected static final String IN_CLAUSE = "[in_clause]";

  protected static final String AND = "' AND D.CHILD_NUMBER = ";
  protected static final String SQLID = "D.SQL_ID = '";
  protected static final String SEPARATOR = ", ";
  protected static final String SPACE = " ";
  protected static final String SQ = "'";
  protected static final String NL = "\n";
  protected static final String ID = "#ID#";

  protected static final String FORMAT = "%-255s";

  /**
   * An internal <code>Object</code> used to synchronize state changes
   * in this class.
   */
  private final Object lock = new Object();

  /** The interval at which the snapshot should be taken. */
  private long interval;

  /** The snapshot listener to be notified when the snapshot is processed. */
  private ISnapshotListener snapshotListener;

  /**
   * Tracks the last time the thread was executing a snapshot.  This can be
   * compared with the <code>interval</code> field in order to determine if
   * an interval has been missed.
   */
  private long lastPulseTime;

  /**
   * True while an initialization heartbeat waits for the callback
   * reporting the result of its snapshot.
   */
  private volatile boolean waitForCallback;

  /**  <code>IConnectionPool</code> to use to obtain a connection. */
  protected IConnectionPool connectionPool;

  /**
   * <code>Connection</code> to use to execute the collection SQL. 
   */
  protected Connection connection;

  /**
   * The <code>Statement</code> to use to execute the collection SQL.
   */
  protected Statement statement;

  /**
   * Flag which indicates if the service should be running or not.  When this
   * field is true, the thread is running.  When it is false, the thread
   * should be stopped.
   */
  protected boolean running;

  /** Collector SQL to execute on each snapshot. */
  protected ICollectSQL collectSQL;

  protected ServerMode serverMode;

  /** The snapshot information collected during the snapshot. */
  protected ConsumerDataManager consumerDataManager;

  /** Configuration used to obtain statistic information. */
  protected IStatisticProvider configuration;

  private List<ResultRow> initResultRows;

  /**
   * Create a new <code>Heartbeat</code>.
   * 
   * @param statisticProvider The <code>IStatisticProvider</code> used to provide the
   *        query information for this thread.
   * @param snapshotListener The <code>ISnapshotListener</code> to be notified of the
   *        result of each snapshot.
   * @param connectionPool The connection pool used to execute SQL statements.
   * @param consumerDataManager The <code>ConsumerDataManager</code> in which to store
   *        the collections statistics.
   * @param collectSQL The set of collection statements to execute in the
   *        <code>ICollectSQL</code> format.
   * @param serverMode The mode of the monitored server.
   */
  public Heartbeat(final IStatisticProvider statisticProvider,
                   final ISnapshotListener snapshotListener,
                   final IConnectionPool connectionPool,
                   final ConsumerDataManager consumerDataManager,
                   final ICollectSQL collectSQL,
                   final ServerMode serverMode) {
    this.configuration = statisticProvider;
    this.snapshotListener = snapshotListener;
    this.connectionPool = connectionPool;
    this.collectSQL = collectSQL;
    this.serverMode = serverMode;
    this.interval = collectSQL.getMinimumInterval();
    this.running = true;
    this.lastPulseTime = -1;
    this.consumerDataManager = consumerDataManager;
    waitForCallback = collectSQL.getCollectionType() == CollectionType.INITIALIZATION;
  }

  public void finish() {
    running = false;

    // Closing happens on a separate thread so that finish() returns at once. The 5 second pause
    // gives a query that is still running time to end before it is cancelled.
    Thread t = new Thread(new Runnable() {
      public void run() {
        if (statement != null) {
          try {
            Thread.sleep(5000);
          } catch (InterruptedException e) {
            // ignore
          }

          // The statement is checked again after the pause, because the heartbeat thread may have
          // closed it in the meantime.
          if (statement != null) {
            try {
              statement.cancel();
              statement.close();
            } catch (SQLException e) {
              // ignore
            }
          }

          // A waiter is woken again after the statement has been cancelled, so the collection loop
          // sees running == false.
          synchronized (lock) {
            lock.notifyAll();
          }
        }
      }
    }, new StringBuilder("Kill Heartbeat").append(collectSQL.getMainTable().getType().name()).toString()); //$NON-NLS-1$
    t.start();

    // This wakes the collection loop from lock.wait(interval) at once, instead of after the rest
    // of the interval.
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  public void run() {
    if (getCollectionType() == CollectionType.INITIALIZATION) {
      try {
        takeSnapshot();
        closeStatement();
      } finally {
        // The listener is always told, even when the snapshot threw. initResultRows is null if no
        // rows were returned.
        snapshotListener.initSnapshotTaken(this, initResultRows);
        // This spins in steps of interval until receive() clears waitForCallback. If the callback
        // never arrives, this thread never ends.
        while (waitForCallback) {
          try {
            Thread.sleep(interval);
          } catch (InterruptedException e) {
            // ignore
          }
        }
        finish();
      }
    } else {
      try {
        // The wait comes before the snapshot, so the first snapshot is taken one interval after
        // start. finish() can shorten that wait with notifyAll.
        while (isRunning()) {
          synchronized (lock) {
            try {
              lock.wait(interval);
            } catch (InterruptedException e) {
              // ignore
            }
          }
          takeSnapshot();
          // This is stamped after the snapshot, so the next SESSION interval covers the time from
          // one snapshot's end to the next one's queueing.
          lastPulseTime = System.currentTimeMillis();
        }
        closeStatement();
      } finally {
        // This runs even if the loop ended with an exception, so final rows are always flushed
        // before the listener is told that the heartbeat finished.
        consumerDataManager.addFinalResultRows(getCollectSQL().getMainTable().getType());
        snapshotListener.heartbeatFinished(this);
      }
    }
  }

  public boolean isRunning() {
    return running;
  }

  public long getInterval() {
    return interval;
  }

  public long getLastPulseTimeInterval() {
    // Until the first pulse (-1) the configured interval is reported instead of the elapsed time.
    return lastPulseTime == -1? interval : System.currentTimeMillis() - lastPulseTime;
  }

  public CollectionType getCollectionType() {
    return collectSQL.getCollectionType();
  }

  public ICollectSQL getCollectSQL() {
    return collectSQL;
  }

  public void receive(boolean success, Throwable throwable) {
    if (collectSQL.getCollectionType() == CollectionType.INITIALIZATION) {
      // Clearing this releases the wait loop in run(), whether the snapshot succeeded or failed.
      waitForCallback = false;
      if (!success) {
        // Only the first collection piece is reported, even if a later piece failed.
        String sql = collectSQL.getCollectionPieces(serverMode).get(0).getCollectionSQL();
        // All whitespace becomes single spaces, so the SQL fits on one line in the error message.
        // Example: "SELECT\n  a" becomes "SELECT a".
        sql = sql.replaceAll("\\s", SPACE); //$NON-NLS-1$
        sql = sql.replaceAll(" {2,}", SPACE); //$NON-NLS-1$

        IMessage message = new Message(Messages.bind(Messages.Heartbeat_3, sql), MessageType.ERROR, throwable);
        ISessionManager sessionManager = SQLFocusCorePlugin.getDefault().getSessionManager(consumerDataManager.getProfileId());
        ((IMessenger) sessionManager).getMessagingDelegate().send(new Envelope(Arrays.asList(message)));
      }
    }

  }

  /**
   * This method is responsible for closing the statement used to execute
   * collection SQL as well as checking the connection back into the connection
   * pool.  This method is called when the collector is shut down or all
   * collection SQL has been executed.
   */
  private void closeStatement() {
    if (statement != null) {
      try {
        statement.close();
      } catch (SQLException sqle) {
        LOG.warn(sqle.getMessage(), sqle);
      }
    }

    try {
      if (connection != null && !connection.isClosed()) {
        connectionPool.checkinConnection(connection);
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    } finally {
      // The field is cleared even when check-in fails, so the next getConnection() checks out a
      // new connection.
      connection = null;
    }
  }

  /**
   * This method obtains a <code>Connection</code> to use to run the
   * collection SQL.  For the base <code>Heartbeat</code> class, the
   * same connection is used for every run.
   * 
   * @return A <code>Connection</code> to use to execute the collection
   * SQL.
   */
  protected Connection getConnection() {
    try {
      if (connection == null || connection.isClosed()) {
        connection = connectionPool.checkoutConnection();
      }
    } catch (SQLException sqle) {
      LOG.error(sqle.getMessage(), sqle);
      // If isClosed() throws, the connection is treated as unusable and a new one is checked out.
      // The old one is not checked back in.
      connection = connectionPool.checkoutConnection();
    }

    return connection;
  }

  /**
   * Get the &quot;IN&quot; clause built from the ids collected for the
   * given key type, clearing them.
   * 
   * @param keyType The table type whose collected ids are used
   * @param valueType The type of information passed into the IN clause
   * @return A <code>String</code> which represents the IN clause.
   */
  protected String getInClause(final TableType keyType, final IdManager.ValueType valueType) {
    StringBuilder inClause = new StringBuilder();
    // The ids are cleared as they are read, so each id goes into one IN clause only, and a later
    // call gets only ids collected since then.
    Set<Object> idSet = consumerDataManager.getIdManager().getAndClear(keyType);

    for (Object id : idSet) {
      if (valueType == IdManager.ValueType.TEXT) {
        inClause.append(SEPARATOR);
        // Text ids are wrapped in single quotes as they stand; a quote inside the id is not
        // escaped.
        inClause.append(SQ + id.toString() + SQ);
      } else if (valueType == IdManager.ValueType.NUMBER) {
        inClause.append(SEPARATOR);
        inClause.append(id.toString());
      } else if (valueType == IdManager.ValueType.BIND_VAR) {
        // BIND_VAR ids must be Pair instances whose first value is the SQL id and whose second is
        // the child number. Each pair becomes "( D.SQL_ID = 'x' AND D.CHILD_NUMBER = n ) OR ".
        Pair<?, ?> pair = (Pair<?, ?>) id;

        inClause.append("( "); //$NON-NLS-1$
        inClause.append(SQLID);
        inClause.append(pair.first().toString());
        inClause.append(AND);
        inClause.append(pair.second().toString());
        inClause.append(" ) OR "); //$NON-NLS-1$
      } else {
        inClause.append(SEPARATOR);
        // Any other value type, such as PAIR, must hold Pair ids as well. Each one becomes
        // "('first', second) ", with only the first value quoted.
        Pair<?, ?> pair = (Pair<?, ?>) id;

        inClause.append("("); //$NON-NLS-1$
        inClause.append(SQ + pair.first().toString() + SQ);

        inClause.append(SEPARATOR);
        inClause.append(pair.second().toString());
        inClause.append(") ");
      }
    }

    // An empty id set yields an empty string, and no characters are deleted.
    if (inClause.length() > 0) {
      if (valueType == IdManager.ValueType.BIND_VAR) {
        // A BIND_VAR list ends with the trailing " OR " (4 characters), so that is cut; every
        // other kind begins with ", " (2 characters), so the leading separator is cut instead.
        // Example: ids 7 and 9 as NUMBER build ", 7, 9", which becomes "7, 9".
        inClause.delete(inClause.length() - 4, inClause.length());
      } else {
        inClause.delete(0, 2);
      }
    }

    return inClause.toString();
  }

  /**
   * Execute a query
   * 
   * @param statementStr The SQL to execute.
   * 
   * @return The <code>ResultSet</code> to use when getting data.
   * 
   * @throws SQLException Thrown if an error occurs executing the collection SQL.
   */
  protected ResultSet executeQuery(String statementStr) throws SQLException {
    String inClause = null;

    if (collectSQL.getMainTable().getType() == TableType.SQL_STAT) {
      // In CLUSTER mode the SQL_STAT ids are pairs; otherwise they are plain numbers.
      inClause = getInClause(TableType.SQL_STAT, serverMode == ServerMode.CLUSTER? IdManager.ValueType.PAIR : IdManager.ValueType.NUMBER);
      // With no collected ids the query is never run and null is returned, so no SQL is sent with
      // an empty "IN ()" list. The caller treats null as "no results".
      if (inClause.length() > 0) {
        statementStr = statementStr.replace(IN_CLAUSE, inClause);
        if (getStatement() != null) {
          return getStatement().executeQuery(statementStr);
        }
      }
    } else {
      if (getStatement() != null) {
        return getStatement().executeQuery(statementStr);
      }
    }

    return null;
  }

  /**
   * Read the rows of the result set and hand them to the consumer data
   * manager, or keep them as the initialization rows.
   * 
   * @param resultSet The results of the collection SQL.
   */
  protected void queueResults(final ResultSet resultSet) {
    // This is read before the rows are read, so the value reflects the time up to the start of
    // queueing.
    long lastPulseInterval = getLastPulseTimeInterval();

    try {
      List<ResultRow> resultRows = new LinkedList<ResultRow>();
      while (resultSet.next()) {
        if (getCollectionType() == CollectionType.NORMAL ||
            getCollectionType() == CollectionType.INITIALIZATION) {
          ResultRow resultRow = getNewResultRow();
          fillRow(resultRow, resultSet);
          resultRows.add(resultRow);
        }
      }

      // The set is closed here and again in the finally block; the second close covers the path
      // where reading fails.
      resultSet.close();

      if (!resultRows.isEmpty()) {
        // Initialization rows are kept for the listener and not passed to the data manager.
        if (getCollectionType() != CollectionType.INITIALIZATION) {
          // Only SESSION rows get the elapsed interval, which is used to scale per-session values.
          if (getCollectSQL().getMainTable().getType() == TableType.SESSION) {
            for (ResultRow row : resultRows) {
              row.put(StatisticEnum.TIME_INTERVAL, lastPulseInterval);
            }
          }

          consumerDataManager.addResultRows(getCollectSQL().getMainTable().getType(),
              resultRows);
        } else {
          initResultRows = resultRows;
        }
      }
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
   * Fill a row from the results of the collection SQL.
   * 
   * @param resultRow The row to store the data in.
   * @param resultSet The set of results ready for parsing.
   * 
   * @throws SQLException Thrown if an error occurs retreiving data from the <code>ResultSet</code>.
   */
  protected void fillRow(final ResultRow resultRow,
                         final ResultSet resultSet)
      throws SQLException {
    ResultSetMetaData rsmd = resultSet.getMetaData();

    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
      // Column labels must match StatisticEnum names exactly. An unknown label throws
      // IllegalArgumentException out of fillRow, and queueResults catches it and logs it.
      StatisticEnum statisticEnum = StatisticEnum.valueOf(rsmd.getColumnLabel(i));

      try {
        if (statisticEnum != null) {
          IStatistic statistic = configuration.getStatistic(statisticEnum);

          // Columns with no configured statistic are skipped and left at the row's preset values.
          if (statistic != null) {
            Object value = getValue(resultSet, statistic, i);

            try {
              // wasNull() is checked because getInt, getLong and getFloat return 0 for SQL NULL.
              // Without this check, a NULL value would be stored as 0.
              if (resultSet.wasNull()) {
                value = null;
              }
            } catch (NullPointerException e) {
              // wasNull() may throw instead of answering; treat the value as null.
              value = null;
            }

            resultRow.put(statisticEnum, value);
          }
        }
      } catch (SQLException sqle) {
        try {
          // Driver warnings are preferred in the log text because they often explain the failure
          // better. A failing column is logged and skipped, and the remaining columns are still
          // read.
          SQLWarning warnings = resultSet.getStatement().getWarnings();
          LOG.error(new StringBuilder().append(statisticEnum).append(" ").append(i).append("\n").append(warnings != null ? warnings.getMessage() : sqle.getMessage()).toString(), sqle); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (SQLException sqle2) {
          LOG.error(sqle2.getMessage(), sqle2);
        }
      }
    }
  }

  /**
   * Get an <code>ResultRow</code> instance which has pre-set values.
   * 
   * @return Get a <code>ResultRow</code> with the correct statistic
   *         containers and default values.
   */
  protected ResultRow getNewResultRow() {
    // Every row starts with the profile, version and data source ids, so rows from different
    // sources stay apart.
    ResultRow resultRow = new ResultRow(collectSQL.getTables());
    resultRow.put(StatisticEnum.PROFILE_ID, consumerDataManager.getProfileId());
    resultRow.put(StatisticEnum.DS_MILESTONE_VERSION, configuration.getMinimumVersion().toString());
    resultRow.put(StatisticEnum.DS_ID, consumerDataManager.getUniqueDatasourceId());

    return resultRow;
  }

  /**
   * Get the value to store at the column in the <code>ResultRow</code>.
   * 
   * @param resultSet
   * @param statistic The statistic which represents the column and the type of data to use.
   * @param columnNo The column number to use to retrieve the value.
   * 
   * @return The proper value to store in the column to allow for proper serialization and
   *         de-serialization.
   * 
   * @throws SQLException Is thrown if an error occurs retrieving the value.
   */
  private Object getValue(final ResultSet resultSet,
                          final IStatistic statistic,
                          final int columnNo)
      throws SQLException {
    Object result;

    switch (statistic.getType()) {
      case DATETIME:
        // Timestamps are stored as epoch milliseconds (a long) or null.
        result = resultSet.getTimestamp(columnNo) == null ? null : resultSet.getTimestamp(columnNo).getTime();
        break;

      case NUMBER:
        result = resultSet.getInt(columnNo);
        break;

      case FLOAT:
        result =  resultSet.getFloat(columnNo);
        break;

      case BIGINT:
      case INTERVAL:
        result = resultSet.getLong(columnNo);
        break;

      default:
        result = resultSet.getString(columnNo);
        // SQL text is kept untrimmed; every other string value is trimmed.
        if (result != null && !statistic.getEnum().equals(StatisticEnum.SQL_TEXT)) {
          result = ((String) result).trim();
        }
        break;
    }

    return result;
  }

  /**
   * Get the value to store at the column in the <code>ResultRow</code>.
   * 
   * @param resultSet
   * @param statistic The statistic which represents the column and the type of data to use.
   * @param columnName The column name to use to retrieve the value.
   * 
   * @return The proper value to store in the column to allow for proper serialization and
   *         de-serialization.
   * 
   * @throws SQLException Is thrown if an error occurs retrieving the value.
   */
  protected Object getValue(final ResultSet resultSet,
                          final IStatistic statistic,
                          final String columnName)
      throws SQLException {
    Object result;

    switch (statistic.getType()) {
      case DATETIME:
        result = resultSet.getTimestamp(columnName) == null ? null : resultSet.getTimestamp(columnName).getTime();
        break;

      case NUMBER:
        result = resultSet.getInt(columnName);
        break;

      case FLOAT:
        result = resultSet.getFloat(columnName);
        break;

      case BIGINT:
      case INTERVAL:
        result = resultSet.getLong(columnName);
        break;

      default:
        result = resultSet.getString(columnName);
        if (result != null) {
          // One trailing NUL character is removed. Example: "abc\0" becomes "abc".
          if (((String) result).endsWith("\0")) {
            result = ((String) result).substring(0, ((String) result).length() - 1);
          }
        }

        break;
    }

    return result;
  }

  /**
   * Get a <code>Statement</code> to use to execute a query.  This method will
   * try to use an existing statement if possible.  If an existing statement
   * is not present or valid, this method will create a new statement, close
   * the last one and return the new one.  If no statement can be found or
   * created, the method will return null.
   * 
   * @return The <code>Statement</code> to use to execute SQL, or null.
   */
  protected Statement getStatement() {
    // The first call creates a statement lazily on the pooled connection.
    if (statement == null && getConnection() != null) {
      try {
        statement = createStatement();
      } catch (SQLException sqle) {
        LOG.error(sqle.getMessage(), sqle);
      }
    } else if (statement != null) {
      try {
        // A statement that has warnings, or whose connection is closed, is replaced rather than
        // reused, so stale warnings do not carry into the next query's error log.
        if (statement.getWarnings() != null || statement.getConnection().isClosed()) {
          try {
            statement.close();
          } finally {
            statement = null;
          }

          if (getConnection() != null) {
            statement = createStatement();
          }
        }
      } catch (SQLException sqle) {
        // If checking the statement throws, it is discarded and a new one is created from a valid
        // connection.
        try {
          if (getConnection() != null) {
            try {
              if (statement != null) {
                statement.close();
              }
            } finally {
              statement = null;
            }

            statement = createStatement();
          }
        } catch (SQLException e) {
          LOG.error(e.getMessage(), e);
        }
      }
    } else {
      statement = null;
    }

    return statement;
  }

  /**
   * Create a new <code>Statement</code>
   * 
   * @return New <code>Statement</code>
   * 
   * @throws SQLException Thrown if an error occurs creating the <code>Statement</code>.
   */
  protected Statement createStatement() throws SQLException {
    return getConnection().createStatement();
  }

  /**
   * Run every collection piece once, queue the returned results and log
   * the timings of the snapshot.
   */
  protected void takeSnapshot() {
    // The millisecond time tags every piece of this snapshot by replacing #ID#, so all rows of one
    // snapshot share an id.
    String snapshotId = String.valueOf(System.currentTimeMillis());
    String statementStr = null;

    ILogEntry logEntry = new SnapshotLogEntry();
    logEntry.addData(SnapshotLogEntry.HEARTBEAT, collectSQL.getMainTable().getType().name());
    logEntry.addData(SnapshotLogEntry.INTERVAL, getInterval());

    try {
      long connTime = System.currentTimeMillis();

      // After finish(), no further SQL is started.
      if (isRunning() && getStatement() != null) {
        logEntry.addData(SnapshotLogEntry.CONN_TIME, System.currentTimeMillis() - connTime);

        ResultSet resultSet = null;
        for (ICollectionPiece collectionPiece : collectSQL.getCollectionPieces(serverMode)) {
          long execTime = System.currentTimeMillis();
          logEntry.addData(SnapshotLogEntry.EXEC_S, execTime);

          logEntry.addData(SnapshotLogEntry.THREADS_S, Thread.activeCount());

          if (collectionPiece.returnsResults()) {
            statementStr = collectionPiece.getCollectionSQL().replace(ID, snapshotId);
            resultSet = executeQuery(statementStr);
  
            logEntry.addData(SnapshotLogEntry.EXEC_E, System.currentTimeMillis());
            logEntry.addData(SnapshotLogEntry.EXEC, System.currentTimeMillis() - execTime);

            if (isRunning() && resultSet != null) {
              queueResults(resultSet);
            }
          } else {
            statementStr = collectionPiece.getCollectionSQL().replace(ID, snapshotId);

            try {
              // A failing statement that returns no results is only logged, and the remaining
              // pieces still run.
              getStatement().execute(statementStr);
            } catch (SQLException sqle) {
              LOG.warn(sqle.getMessage(), sqle);
            }
          }
        }
      }

      // This check runs only while the heartbeat is running, so a shutdown is not reported as a
      // failure.
      if (getStatement() == null && isRunning()) {
        // No statement could be obtained; report it as a failed snapshot.
        throw new SQLException(Messages.Heartbeat_4);
      }
    } catch (Exception e) {
      // An initialization snapshot reports its failure through receive(), which also releases the
      // wait in run().
      if (getCollectionType() == CollectionType.INITIALIZATION) {
        receive(false, e);
      } else {
        snapshotException(e);
      }
    } finally {
      // This is logged in the finally block, so every snapshot leaves a log entry, including
      // failed ones.
      logEntry.addData(SnapshotLogEntry.THREADS_E, Thread.activeCount());
      Logger.log(consumerDataManager.getProfileId(), logEntry);
    }
  }

  /**
   * Handle errors occurring during a snapshot.
   * 
   * @param e The <code>Exception</code> which occurred.
   */
  protected void snapshotException(final Exception e) {
    snapshotListener.snapshotFailed(this, Messages.Heartbeat_2, e);
    LOG.error(e.getMessage(), e);
  }

  /* ========================================================================
   * Inner Classes
   * ======================================================================== */

  /**
   * Log entry describing the timings of one collection snapshot.
   */
  private static class SnapshotLogEntry extends LogEntry {
    public static final String COLLECTION = "Collection"; //$NON-NLS-1$
    public static final String HEARTBEAT = "Heartbeat"; //$NON-NLS-1$
    public static final String INTERVAL = "Interval"; //$NON-NLS-1$

    public static final String CONN_TIME = "Conn Time"; //$NON-NLS-1$
    public static final String EXEC_S = "Exec Start"; //$NON-NLS-1$
    public static final String EXEC_E = "Exec End"; //$NON-NLS-1$
    public static final String EXEC = "Exec Time"; //$NON-NLS-1$

    public static final String THREADS_S = "Threads Start"; //$NON-NLS-1$
    public static final String THREADS_E = "Threads End"; //$NON-NLS-1$

    private static final ILogEntryType ENTRY_TYPE = new LogEntryType(COLLECTION);
    static {
      ENTRY_TYPE.addMetadata(HEARTBEAT, FieldType.STRING);
      ENTRY_TYPE.addMetadata(INTERVAL, FieldType.INT);

      ENTRY_TYPE.addMetadata(CONN_TIME, FieldType.DURATION);
      ENTRY_TYPE.addMetadata(EXEC_S, FieldType.DATETIME);
      ENTRY_TYPE.addMetadata(EXEC_E, FieldType.DATETIME);
      ENTRY_TYPE.addMetadata(EXEC, FieldType.DURATION);

      ENTRY_TYPE.addMetadata(THREADS_S, FieldType.INT);
      ENTRY_TYPE.addMetadata(THREADS_E, FieldType.INT);
    }

    public SnapshotLogEntry() {
      super(ENTRY_TYPE);
    }
  }
}
