/*
 * Loads localized heartbeat messages: NLS fills each public static String field from the bundle
 * named after this class, matching keys to field names.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {
	private static final String BUNDLE_NAME = Messages.class.getName();
	
	static{
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	private Messages() { }
	
	public static  String	Heartbeat_2;
	public static  String   Heartbeat_3;
	public static  String   Heartbeat_4;
}
