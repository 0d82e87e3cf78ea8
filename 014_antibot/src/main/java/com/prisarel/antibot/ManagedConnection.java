package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public class ManagedConnection implements AutoCloseable {

    private final Connection connection;
    protected final ConnectionPool pool;

    ManagedConnection(ConnectionPool pool, Connection connection) {
        this.pool = pool;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        pool.releaseConnection(connection);
    }
}
