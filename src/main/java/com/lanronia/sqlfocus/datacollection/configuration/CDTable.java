/*
 * Describes one configured table: its type, name, key, time column, init flag, inherit setting and
 * the ids of the statistics it holds, kept in the order they were first added.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import java.util.ArrayList;

/**
 * Required Data Collection Configuration
 */
public class CDTable {

	// Attributes
	private String type;
	private String name;
	private String key;
	private String time;
	private boolean init;
	/**
	 * Starts as CDFilter.INHERIT rather than null, so a table with no explicit setting reads that
	 * constant.
	 */
	private String inherit = CDFilter.INHERIT;

	// Child Elements
	private ArrayList<String> statistics = new ArrayList<String>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public String getInherit() {
		return inherit;
	}

	public void setInherit(String inherit) {
		this.inherit = inherit;
	}

	/**
	 * Returns the field itself, so changes a caller makes to the list change this table.
	 */
	public ArrayList<String> getStatistics() {
		return statistics;
	}

	/**
	 * Keeps only the statistic's id and skips ids already present, using a linear contains scan;
	 * adding ids a, b, a leaves [a, b]. A null statistic throws NullPointerException at getId.
	 */
	public void addStatistic(CDTableStatistic statistic) {

		if (statistics.contains(statistic.getId()) == false)
			statistics.add(statistic.getId());
	}
}
