/*
 * Groups CDTest entries under one id, which CDConfiguration.addTestSQL uses as its map key.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import java.util.ArrayList;

/**
 * Required Data Collection Configuration
 */
public class CDTestSQL {

	// Child Elements
	private ArrayList<CDTest> tests = new ArrayList<CDTest>();

	// Attributes
	private String id;

	public ArrayList<CDTest> getTests() {
		return this.tests;
	}

	/**
	 * Skips a test already present as judged by equals, otherwise appends, keeping insertion
	 * order.
	 */
	public void addTest(CDTest test) {

		if (tests.contains(test) == false)
			tests.add(test);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
