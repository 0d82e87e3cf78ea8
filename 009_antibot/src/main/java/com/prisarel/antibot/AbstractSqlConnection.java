/*
 * Keeps one lazily opened JDBC connection from a subclass: openConnection reuses it until it is
 * closed, close drops it so the next call reopens it, and both are synchronized so all threads
 * share the one connection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractSqlConnection implements SqlExecutor {

    private Connection connection;

    @Override
    public synchronized Connection openConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = openConnection2();
        }

        return connection;
    }

    /**
     * Called only when no open connection is held, so it must return a fresh connection.
     */
    protected abstract Connection openConnection2() throws SQLException;

    @Override
    public synchronized void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public void releaseConnection(Connection connection) {
    }
}
