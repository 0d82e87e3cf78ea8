package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Generated;

public class PooledConnectionSource
implements ConnectionProvider {
    private final ConnectionPoolWrapper pool;
    private final ConnectionInfo source;

    @Override
    public Connection openConnection() {
        return this.pool.getConnection();
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Generated
    PooledConnectionSource(ConnectionInfo connectionInfo, ConnectionPoolWrapper connectionPoolWrapper) {
        this.source = connectionInfo;
        this.pool = connectionPoolWrapper;
    }

    @Override
    public ConnectionInfo getSettings() {
        return this.source;
    }

    @Override
    public void reset() {
        this.pool.close();
    }
}
