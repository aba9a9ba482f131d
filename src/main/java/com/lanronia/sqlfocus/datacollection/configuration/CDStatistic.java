/*
 * Holds one statistic definition from the data collection configuration: an id and two flags read
 * as attributes, and a name, description, data type and server mode read as child elements. It has
 * only plain getters and setters, and nothing checks or converts the values, so the flags stay
 * false and the strings stay null until a setter runs.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

/**
 * Required Data Collection Configuration
 */
public class CDStatistic {

	// Attributes
	private String id;
	private boolean quantitative;
	private boolean user;

	// Child Elements
	private String name;
	private String description;
	private String dataType;
	private String serverMode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isQuantitative() {
		return quantitative;
	}

	public void setQuantitative(boolean quantitative) {
		this.quantitative = quantitative;
	}

	public boolean isUser() {
		return user;
	}

	public void setUser(boolean user) {
		this.user = user;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getServerMode() {
		return serverMode;
	}

	public void setServerMode(String serverMode) {
		this.serverMode = serverMode;
	}
}
