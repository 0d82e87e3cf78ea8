/*
 * Hands out and releases SQL connections for callers, getting each from a DatabaseConnectionPool
 * and closing that pool on disconnect, while exposing the ConfigTarget it was built with.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class SqlConnectionHolder implements SqlExecutor {

    @Getter private final ConfigTarget databaseConfig;
    private final DatabaseConnectionPool provider;

    @Override
    public Connection getConnection() {
        return provider.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
      // Release closes the connection itself rather than going through the provider, and any
      // SQLException propagates to the caller.
      connection.close();
    }

    @Override
    public void disconnect() {
        provider.close();
    }
}
