// Stand-in for the host program's start: does the host's part of a profiling session and no more.
package com.lanronia.sqlfocus.standin;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class ProfileRunner {

	private static Bundle bundle;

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
