/*
 * Caches one JDBC connection for SqlHelper callers, asking the subclass's openConnection2 for a
 * new one only when the cached one is missing or closed, so all callers share it between uses.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractConnectionHolder implements SqlHelper {

    private Connection connection;

    protected abstract Connection openConnection2() throws SQLException;

    @Override
    public synchronized Connection openConnection() throws SQLException {
        // A null field and a closed connection both lead to a reopen; synchronized keeps two
        // threads from opening at once.
        if (connection == null || connection.isClosed()) {
            connection = openConnection2();
        }
        return connection;
    }

    @Override
    public synchronized void rollback() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public void closeConnection(Connection connection) {
        // do nothing, we use a connection cache instead
    }
}
