// Stand-in for the host program's API: a data collection configuration for one server type and minimum version.
package com.lanronia.sqlfocus.core.configuration;

import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.ITable;
import com.lanronia.sqlfocus.core.statistic.TableType;

import java.util.Collection;

public interface IConfiguration extends IStatisticProvider {

	Collection<ITestSQL> getTestSQLs();

	String getDatasourceTimeSQL();

	Collection<ICollectSQL> getCollectSQLs();

	ITable getTable(TableType tableType);
}
