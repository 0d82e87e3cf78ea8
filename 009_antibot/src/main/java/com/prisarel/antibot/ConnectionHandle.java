package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Generated;

public class ConnectionHandle
implements AutoCloseable {
    protected final SqlExecutor pool;
    private final Connection connection;

    @Generated
    ConnectionHandle(SqlExecutor pool, Connection connection) {
        this.pool = pool;
        this.connection = connection;
    }

    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public void close() throws SQLException {
        this.pool.releaseConnection(this.connection);
    }
}
