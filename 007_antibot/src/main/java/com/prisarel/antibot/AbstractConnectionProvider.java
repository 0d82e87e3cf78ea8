package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractConnectionProvider implements DatabaseAccess {

    private Connection connection;

    protected abstract Connection openConnection() throws SQLException;

    /**
     * Keeps one shared connection and reopens it lazily when it is missing or closed. Synchronized
     * with disconnect() so a close cannot interleave with a reopen.
     */
    @Override
    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = openConnection();
        }
        return connection;
    }

    @Override
    public void releaseConnection(Connection connection) {
    }

    @Override
    public synchronized void disconnect() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
