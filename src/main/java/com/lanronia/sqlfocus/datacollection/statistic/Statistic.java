/*
 * Describes one collectable statistic: its enum, display name, description, data type, server mode
 * and two flags, all fixed at construction. toString and hashCode are derived from those fields.
 */
package com.lanronia.sqlfocus.datacollection.statistic;

import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.DataType;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;

public class Statistic implements IStatistic {
	private StatisticEnum statEnum;
	private String name;
	private String description;
	private DataType dataType;
	private ServerMode serverMode;
	private boolean quantitative;
	private boolean user;
	
	public Statistic(StatisticEnum statEnum, String name, String description, DataType dataType, 
			ServerMode serverMode, boolean quantitative, boolean user) {
		this.statEnum = statEnum;
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.serverMode = serverMode;
		this.quantitative = quantitative;
		this.user = user;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public StatisticEnum getEnum() {
		return statEnum;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public DataType getType() {
		return dataType;
	}
	
	public ServerMode getServerMode() {
		return serverMode;
	}
	
	public boolean isQuantitative() {
		return quantitative;
	}
	
	public boolean isUser() {
		return user;
	}
	
	@Override
	public String toString() {
		// Gives the name followed by the data type's constant name in brackets; it throws if
		// dataType is null.
		return name + "[" + dataType.name() + "]";
	}
	
	@Override
	public int hashCode() {
		// The hash uses only statEnum, name and description, combined with the usual multiplier of
		// 31. A null field adds 0, so statistics differing only in type, mode or flags hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((statEnum == null) ? 0 : statEnum.hashCode());
		result = prime * result	+ ((name == null) ? 0 : name.hashCode());
		result = prime * result	+ ((description == null) ? 0 : description.hashCode());
		return result;
	}
}
