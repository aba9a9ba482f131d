// Stand-in for the host program's start: does the host's part of a profiling session and no more.
package com.lanronia.sqlfocus.standin;

import com.lanronia.common.datasource.core.support.ETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.common.IDataReceiverCallback;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.datacollection.IDataCollector;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.event.StartEvent;
import com.lanronia.sqlfocus.core.event.StopEvent;
import com.lanronia.sqlfocus.core.messaging.IMessage;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.DataCollectorFactory;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.h2.tools.RunScript;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class ProfileRunner {

	private static final Map<String, String> MODES = Map.of("ORACLE", "Oracle", "SQLSERVER", "MSSQLServer", "SYBASE",
			"MSSQLServer", "DB2", "DB2");

	private static Bundle bundle;

	/**
	 * Arguments: DBMS (ORACLE, SQLSERVER, SYBASE, DB2), version, and optionally server mode (NORMAL), seconds
	 * to collect (10) and whether SQL text is saved (true).
	 */
	public static void main(String[] args) throws Exception {
		String dbms = args[0].toUpperCase();
		ServerVersion version = new ServerVersion(args[1]);
		ServerMode mode = ServerMode.valueOf(args.length > 2 ? args[2].toUpperCase() : "NORMAL");
		int seconds = args.length > 3 ? Integer.parseInt(args[3]) : 10;
		boolean saveSQL = args.length > 4 ? Boolean.parseBoolean(args[4]) : true;

		startBundle();
		ETDatasource datasource = new ETDatasource("standin", EnumServerType.get(dbms), version, loadStandIn(dbms, "runner"));
		ETDatasource.register(datasource);
		String sessionId = String.valueOf(System.currentTimeMillis());
		SQLFocusCorePlugin.getDefault().registerSession(sessionId, version, mode);

		IDataCollector collector = new DataCollectorFactory().getInstance();
		Map<TableType, Integer> counts = new TreeMap<TableType, Integer>();
		collector.addReceiver(new IDataReceiver() {
			public void receive(List<IRecord> records, TableType tableType) {
				synchronized (counts) {
					counts.merge(tableType, records.size(), Integer::sum);
					for (IRecord record : records.subList(0, Math.min(2, records.size()))) {
						System.out.println(tableType + ": " + record);
					}
				}
			}

			public void receive(List<IRecord> records, TableType tableType, IDataReceiverCallback callback) {
				receive(records, tableType);
				callback.receive(true, null);
			}
		});
		collector.addListener(event -> System.out.println("Event: " + event));
		try {
			collector.initialize(datasource, mode, sessionId, saveSQL);
			collector.prepare();
			collector.receive(new StartEvent());
			Thread.sleep(seconds * 1000L);
			collector.receive(new StopEvent());
			System.out.println("Records per table: " + counts);
		} finally {
			for (IMessage message : SQLFocusCorePlugin.getDefault().getMessages(sessionId)) {
				System.out.println("Message " + message.getType() + ": " + message.getText());
			}
			System.exit(0);
		}
	}

	/**
	 * Loads stubs/resources/standin/DBMS.sql into a new in-memory H2 database in that server's
	 * compatibility mode and returns its JDBC URL; the database lives while this JVM does.
	 */
	public static String loadStandIn(String dbms, String name) throws Exception {
		String url = "jdbc:h2:mem:" + name + ";MODE=" + MODES.get(dbms) + ";DB_CLOSE_DELAY=-1";
		try (Connection connection = DriverManager.getConnection(url)) {
			RunScript.execute(connection, new java.io.InputStreamReader(
					ProfileRunner.class.getResourceAsStream("/standin/" + dbms + ".sql"), "UTF-8"));
		}
		return url;
	}

	private ProfileRunner() {
	}

	/**
	 * Starts an Equinox framework once per JVM, installs the project root as the plug-in bundle and
	 * starts it. Bundle classes are the application's classes (boot delegation to the application).
	 */
	public static synchronized Bundle startBundle() throws Exception {
		if (bundle == null) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("org.osgi.framework.bootdelegation", "*");
			properties.put("org.osgi.framework.bundle.parent", "app");
			properties.put("org.osgi.framework.storage", Files.createTempDirectory("equinox").toString());
			properties.put("org.osgi.framework.storage.clean", "onFirstInit");
			Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
			framework.start();
			bundle = framework.getBundleContext().installBundle("reference:" + new File(".").getCanonicalFile().toURI());
			bundle.start();
		}
		return bundle;
	}
}
