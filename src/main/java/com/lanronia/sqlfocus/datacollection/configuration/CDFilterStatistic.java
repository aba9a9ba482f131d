package com.lanronia.sqlfocus.datacollection.configuration;

/**
 * Required Data Collection Configuration
 */
public class CDFilterStatistic {

	// Attributes
	private String id;

	/**
	 * The id is kept as given; it is not checked for null.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
