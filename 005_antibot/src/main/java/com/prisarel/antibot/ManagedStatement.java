/*
 * Wraps a prepared statement together with the connection it came from, so that closing the
 * statement also hands that connection back to the executor.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ManagedStatement
    extends AbstractDatabaseResult<PreparedStatement> {

  ManagedStatement(
      SqlExecutor executor, Connection connection, PreparedStatement statement) {
    super(executor, connection, statement);
  }

  @Override
  public void close() throws SQLException {
    // The statement is closed before the connection is released; if this close throws,
    // releaseConnection is not reached.
    getStatement().close();
    executor.releaseConnection(connection);
  }
}
