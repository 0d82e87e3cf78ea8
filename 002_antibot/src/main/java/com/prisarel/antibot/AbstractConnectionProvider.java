/*
 * Supplies one cached JDBC connection, opened lazily through the subclass's openConnection and
 * reused until it is found closed or close() is called. Calls to getConnection and close are
 * synchronized on the instance.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * With no final fields, Lombok generates a protected no-argument constructor.
 */
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractConnectionProvider implements SqlExecutor {

    /**
     * The single connection shared by all callers; only read or replaced while holding this
     * object's lock.
     */
    private Connection connection;

    /**
     * Does nothing, so a caller handing back the shared connection leaves it open for the next
     * caller.
     */
    @Override
    public void closeConnection(Connection connection) {

    }

    protected abstract Connection openConnection() throws SQLException;

    @Override
    public synchronized Connection getConnection() throws SQLException {
        // A connection that was closed elsewhere is replaced on the next request instead of being
        // returned.
        if (connection == null || connection.isClosed()) {
            connection = openConnection();
        }
        return connection;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (connection != null) {
            connection.close();
            // Clearing the field makes a later getConnection open a fresh connection.
            connection = null;
        }
    }
}
