/*
 * Lazily opens one JDBC connection through the subclass's openConnection and hands that same
 * instance to every caller until it is closed; close() clears it so the next getConnection
 * reopens.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractSqlDatabase implements ConnectionProvider {

    private Connection connection;

    @Override
    public void onConnected(Connection conn) {
    }

    protected abstract Connection openConnection() throws SQLException;

    @Override
    public synchronized Connection getConnection() throws SQLException {
        // A failed open leaves the field unchanged, so the next call retries.
        if (connection == null || connection.isClosed()) {
            connection = openConnection();
        }
        return connection;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

}
