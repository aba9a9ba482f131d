// Stand-in for the SQL parser library: a fragment that is one executable command.
package com.idera.sql.model.ifaces;

public interface ISQLCommand extends ISQLFragment {
}
