package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractConnectionHolder implements ConnectionPool {

    private Connection connection;

    protected abstract Connection openConnection() throws SQLException;

    @Override
    public synchronized void close() throws SQLException {
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        if (this.connection == null || this.connection.isClosed()) {
            this.connection = this.openConnection();
        }
        return this.connection;
    }

    @Override
    public void releaseConnection(Connection connection) {
        // do nothing
    }
}
