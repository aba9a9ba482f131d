// Stand-in for the host program's API: the placeholder text shown where a trial keeps no SQL.
package com.lanronia.dboptimizer.core.license;

public final class TrialLicenseManager {

	public static final String PLACEHOLDER = "SQL text not saved";

	private TrialLicenseManager() {
	}

	public static String getPlaceholderMessage(Workflow workflow) {
		return PLACEHOLDER;
	}
}
