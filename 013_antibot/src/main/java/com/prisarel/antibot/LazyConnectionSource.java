/*
 * Keeps one JDBC Connection per instance, created by a subclass on demand and recreated whenever
 * it is missing or reports closed. Both opening and closing synchronize on the instance.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class LazyConnectionSource
implements Database {
    private Connection connection;

    @Override
    public synchronized Connection openConnection() throws SQLException {
        // A closed connection is replaced instead of being returned.
        if (this.connection == null || this.connection.isClosed()) {
            this.connection = this.createConnection();
        }
        return this.connection;
    }

    protected LazyConnectionSource() {
    }

    /**
     * Intentionally does nothing, so callers may hand the shared connection back without closing
     * it.
     */
    @Override
    public void closeConnection(Connection connection) {
    }

    protected abstract Connection createConnection() throws SQLException;

    @Override
    public synchronized void close() throws SQLException {
        if (this.connection != null) {
            this.connection.close();
            // Cleared so that the next open creates a fresh connection.
            this.connection = null;
        }
    }
}
