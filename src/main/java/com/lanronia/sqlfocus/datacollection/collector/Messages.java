/*
 * Holds translatable message strings as static fields that NLS fills from the named resource
 * bundle when the class loads; the private constructor stops instances from being made.
 */
package com.lanronia.sqlfocus.datacollection.collector;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.lanronia.sqlfocus.datacollection.collector.Messages"; //$NON-NLS-1$
	public static String DataCollector_0;
	public static String DataCollector_1;

	public static String NO_CONFIG_FOUND;
	public static String UNKNOWN_SQL;
	public static String UNKNOWN_PROCEDURE;
	public static String UNKNOWN;
	public static String TARGET_UNREACHABLE;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
