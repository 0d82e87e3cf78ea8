/*
 * Adapts a ConnectionPool to the ConnectionSource interface: getConnection and shutdown go
 * straight to the pool, while getSource hands back the ConnectionConfig given at construction
 * unchanged.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseConnection implements ConnectionSource {
    private final ConnectionConfig database;
    private final ConnectionPool connectionSource;

    DatabaseConnection(ConnectionConfig config, ConnectionPool source) {
        database = config;
        connectionSource = source;
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        // The connection is closed directly and not checked for null, so a null argument throws
        // NullPointerException.
        conn.close();
    }

    @Override
    public ConnectionConfig getSource() {
        return database;
    }

    @Override
    public Connection getConnection() {
        return connectionSource.getConnection();
    }

    @Override
    public void shutdown() {
        connectionSource.shutdown();
    }
}
