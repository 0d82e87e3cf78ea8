/*
 * Hands out JDBC connections by opening a new DriverManager connection with the stored url and
 * properties on each getConnection call, and closing it in releaseConnection. getDialect returns
 * the settings given to the constructor.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DriverConnectionSource implements SqlDatabase3 {

  final DatabaseSettings settings;
  final String url;
  final Properties properties;

  DriverConnectionSource(DatabaseSettings settings, String url, Properties properties) {
    this.settings = settings;
    this.url = url;
    this.properties = properties;
  }

  @Override
  public void commit() {
  }

  @Override
  public void releaseConnection(Connection connection) throws SQLException {
    // The connection is closed, not pooled, so each one serves a single acquire and release pair.
    connection.close();
  }

  @Override
  public Connection getConnection() throws SQLException {
    return DriverManager.getConnection(url, properties);
  }

  @Override
  public DatabaseSettings getDialect() {
    return settings;
  }
}
