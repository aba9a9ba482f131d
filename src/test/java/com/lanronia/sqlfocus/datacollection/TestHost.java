package com.lanronia.sqlfocus.datacollection;

import com.lanronia.common.datasource.core.support.ETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.common.IDataReceiverCallback;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.datacollection.IDataCollector;
import com.lanronia.sqlfocus.core.datacollection.IDataCollectorFactory;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.event.Event;
import com.lanronia.sqlfocus.core.event.StartEvent;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.DataCollectorFactory;
import com.lanronia.sqlfocus.standin.ProfileRunner;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.osgi.framework.Bundle;

/**
 * Does the host's part for the tests: starts the framework with the plug-in bundle once per JVM,
 * keeps the one collector factory, and sets up sessions on stand-in servers.
 */
public final class TestHost {

	private static final AtomicInteger COUNTER = new AtomicInteger();
	private static IDataCollectorFactory factory;

	private TestHost() {
	}

	/**
	 * Synchronized so concurrent callers never start the framework at the same time. Checked
	 * exceptions become IllegalStateException, so callers need not declare them.
	 */
	public static synchronized Bundle bundle() {
		try {
			return ProfileRunner.startBundle();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Every collector comes from the one factory, which is created on first use after the bundle
	 * is running.
	 */
	public static synchronized IDataCollector collector() {
		bundle();
		if (factory == null) {
			factory = new DataCollectorFactory();
		}
		return factory.getInstance();
	}

	/**
	 * A new in-memory stand-in server for the DBMS, its datasource registered with the host, a
	 * session registered under a new numeric id, a collector and a recording receiver added to it.
	 */
	public static Session session(String dbms, String version, ServerMode mode) {
		try {
			int n = COUNTER.incrementAndGet();
			String url = ProfileRunner.loadStandIn(dbms, "test" + n);
			ETDatasource datasource = new ETDatasource("test" + n, EnumServerType.get(dbms), new ServerVersion(version), url);
			ETDatasource.register(datasource);
			// Session ids start at 1001: with n = 3 the id is "1003".
			String sessionId = String.valueOf(1000 + n);
			SQLFocusCorePlugin.getDefault().registerSession(sessionId, new ServerVersion(version), mode);
			return new Session(datasource, sessionId, mode, collector(), url);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the condition holds; fails ("timed out") after timeoutMillis. */
	public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// The condition is checked before the deadline, so one that already holds returns at once,
		// even with a timeout of zero. Otherwise it is polled every 50 ms.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	public static final class Session {
		public final ETDatasource datasource;
		public final String sessionId;
		public final ServerMode mode;
		public final IDataCollector collector;
		public final String url;
		public final Receiver receiver = new Receiver();
		/**
		 * Events arrive from the collector's threads while the test reads them. A copy-on-write
		 * list lets both sides iterate without locking.
		 */
		public final List<Event> events = new CopyOnWriteArrayList<Event>();

		Session(ETDatasource datasource, String sessionId, ServerMode mode, IDataCollector collector, String url) {
			this.datasource = datasource;
			this.sessionId = sessionId;
			this.mode = mode;
			this.collector = collector;
			this.url = url;
			// The receiver and listener are attached before initialize, so failures during
			// initialization are recorded too.
			collector.addReceiver(receiver);
			collector.addListener(events::add);
		}

		public void initialize(boolean saveSQL) throws Exception {
			collector.initialize(datasource, mode, sessionId, saveSQL);
		}

		/** Initializes and prepares the collector, then starts the collection as the host does. */
		public void start(boolean saveSQL) throws Exception {
			initialize(saveSQL);
			collector.prepare();
			collector.receive(new StartEvent());
		}
	}

	/** Records what arrives per table type; acknowledges initialization records. */
	public static final class Receiver implements IDataReceiver {
		public final Map<TableType, List<IRecord>> records = new EnumMap<TableType, List<IRecord>>(TableType.class);
		public final Map<TableType, Integer> endSignals = new EnumMap<TableType, Integer>(TableType.class);
		public final List<IDataReceiverCallback> callbacks = new CopyOnWriteArrayList<IDataReceiverCallback>();

		@Override
		public synchronized void receive(List<IRecord> received, TableType tableType) {
			// An empty list marks the end of a table. It is counted per table and adds no records.
			if (received.isEmpty()) {
				endSignals.merge(tableType, 1, Integer::sum);
			}
			records.computeIfAbsent(tableType, t -> new ArrayList<IRecord>()).addAll(received);
		}

		@Override
		public void receive(List<IRecord> received, TableType tableType, IDataReceiverCallback callback) {
			// Acknowledges success at once. The callback is kept so tests can check its type.
			receive(received, tableType);
			callbacks.add(callback);
			callback.receive(true, null);
		}

		public synchronized List<IRecord> get(TableType tableType) {
			// Returns a copy, so callers can iterate while deliveries go on.
			return new ArrayList<IRecord>(records.getOrDefault(tableType, new ArrayList<IRecord>()));
		}

		/** The values of the table's records by the value of the key statistic; the first record of each value. */
		public Map<Object, Map<StatisticEnum, Object>> by(TableType tableType, StatisticEnum key) {
			// Later records with an equal key value are ignored. A record without the key
			// statistic lands under null.
			Map<Object, Map<StatisticEnum, Object>> values = new HashMap<Object, Map<StatisticEnum, Object>>();
			for (IRecord record : get(tableType)) {
				values.putIfAbsent(record.getValues().get(key), record.getValues());
			}
			return values;
		}
	}
}
