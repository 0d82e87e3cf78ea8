/*
 * Keeps one shared JDBC connection for every caller, opening it lazily through the subclass's
 * openConnection() and reopening it whenever it is missing or closed. Callers hand connections
 * back through closeConnection, which keeps the connection open, and closeAll is what really
 * closes it.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractSqlConnection implements SqlDatabase {

  /**
   * The single cached connection; it is null before the first getConnection() call and again after
   * closeAll().
   */
  private Connection connection;

  @Override
  public synchronized void closeAll() throws SQLException {
    if (connection != null) {
      connection.close();
      // Clearing the field makes the next getConnection() open a fresh connection instead of
      // returning the closed one.
      connection = null;
    }
  }

  /**
   * Every caller shares the same connection, so closing it here would break them; real closing
   * happens only in closeAll().
   */
  @Override
  public void closeConnection(Connection connection) {
    // do nothing
  }

  @Override
  public synchronized Connection getConnection() throws SQLException {
    // The isClosed() check also replaces a connection that was closed behind this class's back,
    // for example by the driver.
    if (connection == null || connection.isClosed()) {
      connection = openConnection();
    }
    return connection;
  }

  protected abstract Connection openConnection() throws SQLException;
}
