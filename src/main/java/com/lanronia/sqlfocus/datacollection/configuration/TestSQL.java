/*
 * Wraps a list of tests; the list reference is stored and returned as is, so later changes by the
 * caller show through getTests.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import com.lanronia.sqlfocus.core.configuration.ITest;
import com.lanronia.sqlfocus.core.configuration.ITestSQL;

import java.util.List;

/**
 * Implementation of ITestSQL.
 * 
 */
public class TestSQL implements ITestSQL {

	private List<ITest> tests;
		
	public TestSQL(List<ITest> tests) {
		this.tests = tests;
	}

	@Override
	public List<ITest> getTests() {		
		return tests;
	}

}
