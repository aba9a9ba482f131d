// Stand-in for the host program's API: the licensed workflows.
package com.lanronia.dboptimizer.core.license;

public enum Workflow {
	PROFILE
}
