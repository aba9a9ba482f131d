/*
 * Holds localized message texts: the static block has NLS fill each public static String field
 * from the bundle named after this class, matching field names to keys.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import org.eclipse.osgi.util.NLS;

/**
 * Messages provider class for DataCollection configuration messages.
 * 
 */
public final class Messages extends NLS {
	/**
	 * The bundle name is this class's full name.
	 */
	private static final String BUNDLE_NAME = Messages.class.getName(); //$NON-NLS-1$

	public static String CDTest_0;

	public static String MINIMUM_VERSION_REQUIRED;

	public static String SERVER_TYPE_NOT_REGISTERED;
	
	public static String NO_CONFIGURATION_FILES_FOUND;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {}
}
