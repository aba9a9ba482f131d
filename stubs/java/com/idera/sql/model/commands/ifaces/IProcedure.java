// Stand-in for the SQL parser library: a CREATE PROCEDURE statement; its body commands are its children.
package com.idera.sql.model.commands.ifaces;

import com.idera.sql.model.ifaces.ISQLCommand;

public interface IProcedure extends ISQLCommand {
}
