package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ManagedConnection implements AutoCloseable {
  protected final SqlHelper pool;
  private final Connection connection;

  public Connection getConnection() {
    return connection;
  }

  @Override
  public void close() throws SQLException {
    pool.closeConnection(connection);
  }
}
