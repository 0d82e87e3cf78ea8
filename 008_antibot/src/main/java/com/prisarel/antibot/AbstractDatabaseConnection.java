/*
 * Keeps one shared JDBC connection that subclasses open through openConnection, reopening it
 * whenever it is missing or closed.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class AbstractDatabaseConnection implements SqlDatabase3 {

    /**
     * The cached connection, guarded by this object's monitor; null until first use and after
     * commit.
     */
    Connection connection;

    @Override
    public synchronized void commit() throws SQLException {
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        // A closed connection also triggers a reopen.
        if (this.connection == null || this.connection.isClosed()) {
            this.connection = this.openConnection();
        }
        return this.connection;
    }

    /**
     * Does nothing, so the connection stays cached for the next caller.
     */
    @Override
    public void releaseConnection(Connection connection) {
    }

    protected abstract Connection openConnection() throws SQLException;

    protected AbstractDatabaseConnection() {
    }
}
