// Stand-in for the host program's API: a group of tests.
package com.lanronia.sqlfocus.core.configuration;

import java.util.List;

public interface ITestSQL {

	List<ITest> getTests();
}
