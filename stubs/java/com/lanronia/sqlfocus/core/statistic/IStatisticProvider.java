// Stand-in for the host program's API: gives the statistics of a server type and version.
package com.lanronia.sqlfocus.core.statistic;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;

public interface IStatisticProvider {

	/** Null when the statistic is not defined. */
	IStatistic getStatistic(StatisticEnum statisticEnum);

	EnumServerType getServerType();

	ServerVersion getMinimumVersion();
}
