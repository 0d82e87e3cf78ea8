/*
 * SqlExecutor that opens a new connection from the given Driver, URL and properties on every
 * request and closes it on release, with no pooling. It keeps the connection settings only to
 * return them from database().
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class JdbcConnectionProvider2 implements SqlExecutor {

  private final ConnectionSettings database;
  private final Driver driver;
  private final String url;
  private final Properties properties;

  @Override
  public void close() {}

  @Override
  public Connection getConnection() throws SQLException {
    return driver.connect(url, properties);
  }

  @Override
  public void releaseConnection(Connection connection) throws SQLException {
    connection.close();
  }

  @Override
  public ConnectionSettings database() {
    return database;
  }
}
