/*
 * Holds a list of statistic ids plus an inherit mode, which defaults to the INHERIT constant and
 * has OVERRIDE as its other named value; nothing here acts on the mode.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import java.util.ArrayList;

/**
 * Required Data Collection Configuration
 */
public class CDFilter {

	public static final String INHERIT = "inherit";
	public static final String OVERRIDE = "override";

	// Attributes
	private String inherit = INHERIT;

	// Child Elements
	private ArrayList<String> statistics = new ArrayList<String>();

	public ArrayList<String> getStatistics() {
		return statistics;
	}

	public void setStatistics(ArrayList<String> statistics) {
		this.statistics = statistics;
	}

	/**
	 * Stores only the id of the given statistic and skips ids already listed, so entries added
	 * this way are unique.
	 */
	public void addStatistic(CDFilterStatistic statistic) {

		if (statistics.contains(statistic.getId()) == false)
			statistics.add(statistic.getId());
	}

	public String getInherit() {
		return inherit;
	}

	public void setInherit(String inherit) {
		this.inherit = inherit;
	}
}
