// Stand-in for the host program's API: told about connections the pool hands out.
package com.lanronia.dboptimizer.core.connection;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionPoolCallback {

	void callback(Connection connection) throws SQLException;
}
