package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Generated;

public abstract class AbstractConnectionProvider implements SqlExecutor {

    private Connection connection;

    @Generated
    protected AbstractConnectionProvider() {
    }

    protected abstract Connection openConnection() throws SQLException;

    @Override
    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = openConnection();
        }
        return connection;
    }

    @Override
    public void releaseConnection(Connection connection) {
        // Do nothing. The connection is reused.
    }

    @Override
    public synchronized void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
