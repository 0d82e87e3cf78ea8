/*
 * Wraps a pooled JDBC PreparedStatement together with the connection it was created on.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PooledPreparedStatement
    extends JdbcRepository<PreparedStatement> {
  PooledPreparedStatement(SqlDatabase pooledDatabase, Connection connection,
                          PreparedStatement repository) {
    super(pooledDatabase, connection, repository);
  }

  /**
   * Closes the statement first, then hands the connection back to the owning database instead of
   * closing it.
   */
  @Override
  public void close() throws SQLException {
    this.getDelegate().close();
    this.repositoryConfig.releaseConnection(this.connection);
  }
}
