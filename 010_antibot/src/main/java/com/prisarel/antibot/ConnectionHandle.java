package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Generated;

public class ConnectionHandle
implements AutoCloseable {
    protected final ConnectionProvider handle;
    private final Connection connection;

    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public void close() throws SQLException {
        this.handle.closeConnection(this.connection);
    }

    @Generated
    ConnectionHandle(ConnectionProvider connectionProvider, Connection connection) {
        this.handle = connectionProvider;
        this.connection = connection;
    }
}
