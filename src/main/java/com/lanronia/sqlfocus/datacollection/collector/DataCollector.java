/*
 * Drives one collection session against a datasource: initialize loads the datasource
 * configuration, opens a connection pool, runs the configured test queries and builds one
 * heartbeat per collect SQL, all sharing a single ConsumerDataManager. prepare then runs the
 * INITIALIZATION heartbeats to completion and drops them from the list. A StartEvent launches each
 * remaining heartbeat on a staggered thread, alongside a consumer thread for its main table. A
 * StopEvent finishes the heartbeats, waits until every heartbeat and consumer has reported back
 * through heartbeatFinished or consumerThreadFinished, and releases the pool. The expected order
 * is initialize, prepare, StartEvent, StopEvent, and snapshot failures are counted until five of
 * them fail the session with a FailEvent.
 */
package com.lanronia.sqlfocus.datacollection.collector;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.dboptimizer.core.connection.ConnectionPool;
import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.common.IDataReceiverCallback;
import com.lanronia.sqlfocus.core.configuration.CollectionType;
import com.lanronia.sqlfocus.core.configuration.ConfigurationException;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ITest;
import com.lanronia.sqlfocus.core.configuration.ITestSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.datacollection.IDataCollector;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.event.AbstractEventSenderReceiver;
import com.lanronia.sqlfocus.core.event.CloseEvent;
import com.lanronia.sqlfocus.core.event.FailEvent;
import com.lanronia.sqlfocus.core.event.MessageEvent;
import com.lanronia.sqlfocus.core.event.StartEvent;
import com.lanronia.sqlfocus.core.event.StopEvent;
import com.lanronia.sqlfocus.core.messaging.Envelope;
import com.lanronia.sqlfocus.core.messaging.IMessage;
import com.lanronia.sqlfocus.core.messaging.IMessenger;
import com.lanronia.sqlfocus.core.messaging.Message;
import com.lanronia.sqlfocus.core.messaging.MessageType;
import com.lanronia.sqlfocus.core.session.SessionException;
import com.lanronia.sqlfocus.core.sessionmanager.ISessionManager;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.DataCollectionPlugin;
import com.lanronia.sqlfocus.datacollection.collector.consumer.AbstractConsumerThread;
import com.lanronia.sqlfocus.datacollection.collector.consumer.ConsumerThreadFactory;
import com.lanronia.sqlfocus.datacollection.collector.consumer.IConsumerThreadCallback;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;
import com.lanronia.sqlfocus.datacollection.heartbeat.HeartbeatFactory;
import com.lanronia.sqlfocus.datacollection.heartbeat.IHeartbeat;
import com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * The class initializing all the operations for the data collection.
 * 
 */
public class DataCollector
        extends AbstractEventSenderReceiver
        implements IDataCollector,
        ISnapshotListener,
        IConsumerThreadCallback {

    /*
     * Internal state
     */
    private enum State {
        /**
         * IDLE after initialize, RUNNING once a StartEvent has launched the threads, and STOPPED
         * after a StopEvent or fail; prepare and the StartEvent handler act only in IDLE.
         */
        IDLE, RUNNING, STOPPED
    };

    /**
     * Log bound to the instance that DataCollectionPlugin.getDefault() holds when this class is
     * initialized.
     */
    private static final Log LOG =
            ETLogFactory.getLog(DataCollectionPlugin.getDefault(),
                                DataCollector.class);

    /** only allow 5 errors before stopping */
    private static final int MAX_ERROR_COUNT = 5;

    /**
     * Monitor on which receive(StopEvent) waits; heartbeatFinished and consumerThreadFinished
     * notify it after removing their thread from the lists.
     */
    private final Object collectionMutex = new Object();

    /**
     * Created in initialize and handed to every heartbeat and consumer thread, so they share its
     * per-table queues and id mappings; set to null at the end of receive(StopEvent).
     */
    private ConsumerDataManager consumerDataManager;

    private IConfiguration configuration;
    /**
     * Opened in initialize and used by the test queries, the heartbeats and getDatasourceTime; it
     * is closed and cleared at the end of receive(StopEvent), after which getDatasourceTime
     * returns -1.
     */
    private IConnectionPool connectionPool;

    /**
     * Copy-on-write so consumer threads can iterate the receivers while addReceiver or
     * removeReceiver change them; this same collection object is passed to each consumer thread.
     */
    private Collection<IDataReceiver> receivers = new CopyOnWriteArrayList<IDataReceiver>();

    /**
     * Holds every heartbeat built in initialize until prepare removes the INITIALIZATION ones and
     * heartbeatFinished removes finished ones; iterating it needs a lock on the list itself, which
     * receive(StopEvent) and fail take.
     */
    private List<IHeartbeat> heartbeats =
            Collections.synchronizedList(new ArrayList<IHeartbeat>());
    /**
     * Consumer threads started by receive(StartEvent); consumerThreadFinished removes them, and
     * receive(StopEvent) waits until both this list and heartbeats are empty.
     */
    private List<AbstractConsumerThread> consumers =
            Collections.synchronizedList(new ArrayList<AbstractConsumerThread>());

    /**
     * Read and written only through the synchronized getState and setState, since heartbeat,
     * consumer and event threads all touch it.
     */
    private State state;
    /**
     * Reset to zero in initialize and raised by snapshotFailed; nothing lowers it after a
     * successful snapshot, so failures add up over the whole session.
     */
    private final AtomicInteger errorCount = new AtomicInteger(); // heartbeats fail concurrently

    private String sessionId;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#initialize
     * ()
     */
    public void initialize(IETDatasource datasource,
                           ServerMode mode,
                           String sessionId,
                           boolean saveSQL)
            throws SessionException {
        // must be first
        super.initialize();
        this.sessionId = sessionId;

        try {
            // Both calls share one try: a ConfigurationException maps to NO_CONFIG_FOUND and any
            // other exception to TARGET_UNREACHABLE, and each path reports through fail before
            // throwing SessionException.
            configuration =
                    ConfigurationFactory.singleton()
                            .getConfiguration(datasource);

            connectionPool =
                    new ConnectionPool(datasource.getUniqueIdentifier());
        } catch (ConfigurationException ce) {
            ce.printStackTrace();
            // At this point heartbeats is still empty, so fail only sets STOPPED and sends the
            // FailEvent.
            fail(Messages.NO_CONFIG_FOUND, ce);
            throw new SessionException(Messages.NO_CONFIG_FOUND);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            fail(Messages.TARGET_UNREACHABLE, e);
            throw new SessionException(Messages.TARGET_UNREACHABLE);
        }

        // The manager builds one queue per non-initialization collect SQL from this configuration,
        // so it must exist before the heartbeats and consumers that use those queues.
        consumerDataManager =
                new ConsumerDataManager(sessionId,
                                        configuration,
                                        datasource,
                                        saveSQL);

        // Any returned message, warning or error alike, aborts initialization below, so a test
        // that only warns still blocks the session.
        List<IMessage> messages =
                runTestSQLs(datasource,
                            mode,
                            configuration.getTestSQLs());

        // Display all messages and check if any errors occured
        if (!messages.isEmpty()) {
            // All messages go to the session manager registered for this sessionId, cast to
            // IMessenger, before the exception carrying the first message's text is thrown.
            ISessionManager sessionManager =
                    SQLFocusCorePlugin.getDefault()
                            .getSessionManager(sessionId);
            ((IMessenger) sessionManager).getMessagingDelegate()
                    .send(new Envelope(messages));

            throw new SessionException(messages.get(0).getText());
        }

        // One heartbeat per collect SQL, INITIALIZATION ones included; prepare later separates
        // those out.
        for (ICollectSQL collectSQL : configuration.getCollectSQLs()) {
            IHeartbeat heartbeat =
                    HeartbeatFactory.getHeartbeat(configuration,
                                                  this,
                                                  connectionPool,
                                                  consumerDataManager,
                                                  collectSQL,
                                                  mode);

            heartbeats.add(heartbeat);
        }

        errorCount.set(0);

        setState(State.IDLE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#prepare
     * ()
     */
    public void prepare() {
        // isInitialized comes from the superclass; calling prepare before initialize, or once the
        // collector has started or stopped, does nothing.
        if (isInitialized && (getState() == State.IDLE)) {
            // Start all "INITIALIZATION" heartbeats, and wait for them to
            // finish

            Collection<IHeartbeat> initHeartbeats =
                    new ArrayList<IHeartbeat>();

            for (IHeartbeat heartbeat : heartbeats) {
                if (heartbeat.getCollectionType() == CollectionType.INITIALIZATION) {

                    // Each INITIALIZATION heartbeat runs at once on its own thread named after its
                    // main table, unlike the staggered DelayedThread used for the others.
                    new Thread(heartbeat, heartbeat.getCollectSQL()
                            .getMainTable()
                            .getName()).start();
                    initHeartbeats.add(heartbeat);
                }
            }

            // Remove ALL initialization heartbeats from the heartbeats
            // collection.
            heartbeats.removeAll(initHeartbeats);

            // After the removeAll above, receive(StartEvent) and receive(StopEvent) no longer see
            // INITIALIZATION heartbeats; this copy tracks which of them are still running.
            Collection<IHeartbeat> finishedHeartbeats =
                    new ArrayList<IHeartbeat>(initHeartbeats);

            // Polls every 250 ms until each started heartbeat reports isRunning false; an
            // interrupt only cuts a sleep short and the loop goes on, so prepare blocks until all
            // have finished.
            while (!finishedHeartbeats.isEmpty()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                }

                // Scans the original collection but removes from the copy; removing a heartbeat
                // that is already gone just returns false.
                for (IHeartbeat heartbeat : initHeartbeats) {
                    if (!heartbeat.isRunning()) {
                        finishedHeartbeats.remove(heartbeat);
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#getSessionId
     * ()
     */
    public String getSessionId() {
        return sessionId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#getConfiguration
     * ()
     */
    public IConfiguration getConfiguration() {
        return configuration;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#isRunning()
     */
    public boolean isRunning() {
        // True only in RUNNING, so IDLE and STOPPED both report false.
        if (getState() == State.RUNNING) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#getDatasourceTime
     * ()
     */
    public long getDatasourceTime() {
        // Returns the datasource clock in epoch milliseconds, read from the first column of the
        // configured time query; it returns -1 when the pool is gone or the query throws
        // SQLException.
        if (connectionPool != null) {
            Connection connection = null;
            Statement statement = null;

            try {
                connection = connectionPool.checkoutConnection();
                statement = connection.createStatement();

                ResultSet rs =
                        statement.executeQuery(configuration.getDatasourceTimeSQL());

                rs.next();

                return rs.getTimestamp(1).getTime();
            } catch (SQLException sqle) {
                LOG.error(sqle.getMessage(), sqle);
            } finally {
                // The statement is closed before the connection goes back to the pool, and a close
                // failure is only logged as a warning.
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (SQLException sqle) {
                    LOG.warn(sqle.getMessage(), sqle);
                }

                if (connection != null) {
                    connectionPool.checkinConnection(connection);
                }
            }
        }

        return -1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#addReceiver
     * (com.lanronia.sqlfocus.core.datastorage.IDataReceiver)
     */
    public void addReceiver(IDataReceiver receiver) {
        // Null receivers and receivers already present, compared by equals, are skipped.
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#getReceivers
     * ()
     */
    public Collection<IDataReceiver> getReceivers() {
        return receivers;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollector#removeReceiver
     * (com.lanronia.sqlfocus.core.datastorage.IDataReceiver)
     */
    public void removeReceiver(IDataReceiver receiver) {
        // A receiver that is not in the collection is ignored.
        if (receivers.contains(receiver)) {
            receivers.remove(receiver);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com
     * .lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener#heartbeatFinished
     * (com.lanronia.sqlfocus.datacollection.heartbeat.IHeartbeat)
     */
    @Override
    public void heartbeatFinished(IHeartbeat heartbeat) {
        // Removing before taking the mutex means the stop loop, woken by notifyAll, already sees
        // the smaller list when it rechecks.
        heartbeats.remove(heartbeat);

        synchronized (collectionMutex) {
            collectionMutex.notifyAll();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.
     * datacollection.heartbeat.ISnapshotListener
     * #initSnapshotTaken(com.lanronia.sqlfocus.datacollection.heartbeat.IHeartbeat,
     * java.util.List)
     */
    @Override
    public void initSnapshotTaken(IHeartbeat heartbeat,
                                  List<ResultRow> resultRows) {
        // Each row is reduced to its record, and the batch goes to every receiver with the
        // heartbeat's main table type; a null list reaches no receiver and instead calls the
        // heartbeat back directly as an IDataReceiverCallback with true and null.
        if (resultRows != null) {
            List<IRecord> records = new ArrayList<IRecord>(resultRows.size());

            for (ResultRow row : resultRows) {
                records.add(row.getRecord());
            }

            TableType table = heartbeat.getCollectSQL().getMainTable().getType();

            for (IDataReceiver receiver : receivers) {
                receiver.receive(records, table, heartbeat);
            }
        } else {
            ((IDataReceiverCallback) heartbeat).receive(true,
                                                        null);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener#snapshotFailed
     * (com.lanronia.sqlfocus.datacollection.heartbeat.IHeartbeat,
     * java.lang.String, java.lang.Throwable)
     */
    @Override
    public void snapshotFailed(IHeartbeat heartbeat,
                               String message,
                               Throwable throwable) {
        // Each failure is reported as a MessageEvent first. From the fifth failure on, fail runs
        // only while the state is not STOPPED, and because fail sets STOPPED before anything else,
        // later failures then only produce message events.
        send(new MessageEvent(this, message, throwable));

        if (errorCount.incrementAndGet() >= MAX_ERROR_COUNT) {
            if (getState() != State.STOPPED) {
                fail(message, throwable);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.
     * datacollection.collector.consumer.IConsumerThreadCallback
     * #consumerThreadFinished(com.lanronia.sqlfocus.datacollection.collector.consumer.AbstractConsumerThread)
     */
    @Override
    public void consumerThreadFinished(AbstractConsumerThread consumer) {
        // Same remove-then-notify order as heartbeatFinished, applied to the consumer list.
        consumers.remove(consumer);
        synchronized (collectionMutex) {
            collectionMutex.notifyAll();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.core.event.AbstractEventReceiver#receive(com
     * .lanronia.sqlfocus.core.event.StartEvent)
     */
    public void receive(StartEvent event) {
        // Only an IDLE collector starts, so a second StartEvent, or one after a stop, is ignored.
        if (getState() != State.IDLE) {
            return;
        }

        // The index i doubles as the delay in seconds, so with [B, C] left after prepare, B starts
        // at once and C after one second; if prepare was not called, INITIALIZATION entries still
        // take up indices and are skipped here.
        for (int i = 0; i < heartbeats.size(); i++) {
            IHeartbeat heartbeat = heartbeats.get(i);

            // Initialization types are handled by the prepare method
            if (heartbeat.getCollectionType() != CollectionType.INITIALIZATION) {

                // TODO make the delay configurable?
                new DelayedThread(heartbeat, i).start();

                // Each running heartbeat gets a consumer thread for the same collect SQL, sharing
                // the receivers and the ConsumerDataManager and reporting back through
                // consumerThreadFinished.
                AbstractConsumerThread consumerThread =
                        ConsumerThreadFactory.getConsumerThread(sessionId,
                                                                configuration,
                                                                receivers,
                                                                consumerDataManager,
                                                                heartbeat.getCollectSQL(),
                                                                this);

                consumers.add(consumerThread);

                // The thread name is "Consumer - " plus the main table type, matching the
                // "Heartbeat - " name of its DelayedThread.
                new Thread(consumerThread, new StringBuilder("Consumer - ")
                        .append(heartbeat.getCollectSQL()
                                        .getMainTable()
                                        .getType())
                        .toString()).start();
            }
        }

        // RUNNING is set only after all threads have been started.
        setState(State.RUNNING);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanronia.sqlfocus.core.event.AbstractEventReceiver#receive(com
     * .lanronia.sqlfocus.core.event.StopEvent)
     */
    public void receive(StopEvent event) {
        // Locks the synchronized list for the iteration and calls finish on each heartbeat; their
        // removal comes later, through heartbeatFinished.
        synchronized (heartbeats) {
            // Signal heartbeats to finish.
            for (IHeartbeat heartbeat : heartbeats) {
                heartbeat.finish();
            }
        }

        // Once STOPPED is set, a snapshot failure that arrives meanwhile no longer calls fail.
        setState(State.STOPPED);

        // Wait for all heartbeats to finish, and for all transfers to be
        // complete
        synchronized (collectionMutex) {
            // Rechecks both lists after each wake-up, since notifyAll fires whenever any single
            // heartbeat or consumer finishes; interrupts are swallowed, so the wait goes on until
            // both lists are empty.
            while (!heartbeats.isEmpty() || !consumers.isEmpty()) {
                try {
                    collectionMutex.wait();
                } catch (InterruptedException ie) {
                }
            }
        }

        // Runs only after every heartbeat and consumer has reported finished; from here on the
        // collector holds no pool, manager, or lists.
        connectionPool.closeAllConnections();
        connectionPool = null;

        consumerDataManager = null;

        heartbeats = null;
        consumers = null;
        receivers = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.event.AbstractEventSenderReceiver#receive
     * (com.lanronia.sqlfocus.core.event.CloseEvent)
     */
    public void receive(CloseEvent event) {
    }

    /**
     * Synchronized on this so that every thread sees the latest state.
     */
    private synchronized State getState() {
        return state;
    }

    private synchronized void setState(State newState) {
        state = newState;
    }

    /**
     * Runs each test whose server mode is null or matches mode. A test passes when its query
     * returns at least one row; an empty result adds an ERROR message when the level equals
     * Messages.DataCollector_0, and a WARN message otherwise.
     */
    private List<IMessage> runTestSQLs(IETDatasource datasource,
                                       ServerMode mode,
                                       Collection<ITestSQL> testSQLs) {
        Connection connection = null;

        List<IMessage> messages = new ArrayList<IMessage>();

        try {
            connection = connectionPool.checkoutConnection();

            if (connection != null) {
                for (ITestSQL testSQL : testSQLs) {
                    List<ITest> tests = testSQL.getTests();

                    for (ITest test : tests) {
                        // Only execute tests for the correct server mode
                        if (test.getServerMode() == null
                                || test.getServerMode() == mode) {

                            // A SQLException closes the statement and jumps to the handler below.
                            PreparedStatement statement =
                                    connection.prepareStatement(test.getSQL());

                            ResultSet resultSet;
                            try {
                                resultSet = statement.executeQuery();
                            } catch (SQLException sqle) {
                                statement.close();
                                throw sqle;
                            }

                            if (resultSet != null) {
                                if (!resultSet.next()) {
                                    MessageType messageType = null;
                                    if (test.getLevel()
                                            .equals(Messages.DataCollector_0)) {
                                        messageType = MessageType.ERROR;
                                    } else {
                                        messageType = MessageType.WARN;
                                    }

                                    Message message =
                                            new Message(test.getMessage(),
                                                        messageType,
                                                        null);

                                    messages.add(message);
                                }
                            }

                            try {
                                if (statement != null) {
                                    statement.close();
                                }
                            } catch (SQLException sqle) {
                                LOG.warn(sqle.getMessage(), sqle);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQLException ends the remaining tests. The handler walks the chain through
            // getNextException and adds one error message per link, replacing a blank message with
            // the first non-blank message in its cause chain, or keeping the
            // Messages.DataCollector_1 prefix alone when none is found.
            SQLException exception = e;

            while (exception != null) {
                StringBuffer message = new StringBuffer(Messages.DataCollector_1);

                if (StringUtils.isBlank(exception.getMessage())) {
                    Throwable cause = exception.getCause();

                    while (cause != null
                            && StringUtils.isBlank(cause.getMessage())) {
                        cause = cause.getCause();
                    }

                    if (cause != null) {
                        message.append(cause.getMessage());
                    }
                } else {
                    message.append(exception.getMessage());
                }

                Message errorMessage =
                        new Message(message.toString(),
                                    MessageType.ERROR,
                                    null);

                messages.add(errorMessage);

                exception = exception.getNextException();
            }
        } finally {
            // The connection goes back to the pool on the success path and on the SQLException
            // path alike.
            connectionPool.checkinConnection(connection);
        }

        return messages;
    }

    /**
     * STOPPED is set first so that snapshotFailed stops calling fail while this runs; the
     * heartbeats list is locked for the iteration, as in receive(StopEvent).
     */
    private void fail(String message, Throwable cause) {
        setState(State.STOPPED);
        // The session stops: every heartbeat ends, and with it its consumer.
        synchronized (heartbeats) {
            for (IHeartbeat heartbeat : heartbeats) {
                heartbeat.finish();
            }
        }
        send(new FailEvent(this, message, cause));
    }

    /*
     * ===========================================================================
     * Internal classes
     * ===========================================================================
     */
    private class DelayedThread extends Thread {
        /**
         * Seconds to wait before running the heartbeat; receive(StartEvent) passes the heartbeat's
         * list index.
         */
        private int secondsToDelay;

        public DelayedThread(IHeartbeat heartbeat, int secondsToDelay) {
            // The heartbeat is this thread's Runnable, so super.run() below runs it on this same
            // thread.
            super(heartbeat, new StringBuilder("Heartbeat - ").append(heartbeat.getCollectSQL()
                    .getMainTable()
                    .getType())
                    .toString());

            this.secondsToDelay = secondsToDelay;
        }

        @Override
        public void run() {
            try {
                // Timed wait on this thread's own monitor; 1000L keeps the product a long, so an
                // index of 3 waits 3000 ms, and an interrupt ends the wait early while the
                // heartbeat still runs.
                if (secondsToDelay > 0) {
                    synchronized (this) {
                        // Sleep for different seconds to spread out the
                        // heartbeats
                        wait(secondsToDelay * 1000L);
                    }
                }
            } catch (InterruptedException ie) {
            }

            super.run();
        }
    }

}
