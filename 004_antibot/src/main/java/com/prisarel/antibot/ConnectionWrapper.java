/*
 * Adapts a HikariConnectionProvider to the SqlDatabase interface and pairs it with a
 * ConnectionDialect exposed through a generated getter. Connections come from the provider, and
 * closeAll shuts the provider down.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionWrapper implements SqlDatabase {

    @Getter
    private final ConnectionDialect database;
    private final HikariConnectionProvider connectionSource;

    @Override
    public Connection getConnection() {
        return connectionSource.getConnection();
    }

    @Override
    public void closeAll() {
        connectionSource.close();
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        // A single connection is closed on the connection itself, so the provider stays open.
        connection.close();
    }
}
