/*
 * Checks that the framework starts the plug-in bundle: it must be ACTIVE, carry the expected
 * symbolic name and be the bundle of the activator's default instance.
 */
package com.lanronia.sqlfocus.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class DataCollectionPluginTest {

	@Test
	public void frameworkStartsTheBundleAndItsActivator() throws Exception {
		Bundle bundle = TestHost.bundle();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals("com.lanronia.sqlfocus.datacollection", bundle.getSymbolicName());
		assertNotNull(DataCollectionPlugin.getDefault());
		assertEquals(bundle, DataCollectionPlugin.getDefault().getBundle());
		// The bundle is installed by reference, so its location is "reference:" followed by the
		// project directory's URI; stripping the prefix must give the canonical working directory.
		assertEquals(new File(".").getCanonicalFile().toURI().toString(), bundle.getLocation().replace("reference:", ""));
	}
}
