/*
 * Keeps one lazily opened JDBC connection per provider: getConnection asks the subclass's
 * openConnection for a new one whenever none is cached or the cached one is closed.
 * releaseConnection leaves it open, while disconnect closes it and clears the field so the next
 * request opens a fresh one.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractConnectionProvider implements SqlExecutor {

    private Connection connection;

    @Override
    public void releaseConnection(Connection connection) {
        // nothing to release; the cached connection is reused
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        // Both methods lock this instance, so concurrent callers get the same connection and never
        // open two at once.
        if (connection == null || connection.isClosed()) {
            connection = openConnection();
        }
        return connection;
    }

    protected abstract Connection openConnection() throws SQLException;

    @Override
    public synchronized void disconnect() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
