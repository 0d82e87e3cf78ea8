/*
 * Lazily opens one JDBC connection per instance, caches it, and reopens it once it is found
 * closed. Subclasses supply openConnection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class ConnectionHolder implements ConnectionSource {

    private Connection connection;

    protected ConnectionHolder() {
    }

    @Override
    public void releaseConnection(Connection unused) {
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        // This is synchronized, so concurrent callers cannot each open a connection.
        if (connection == null || connection.isClosed()) {
            connection = openConnection();
        }

        return connection;
    }

    @Override
    public synchronized void closeConnection() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    protected abstract Connection openConnection() throws SQLException;
}
