package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Generated;

public class PooledConnectionWrapper implements SqlExecutor {

    private final DatabaseConnectionPool holder;
    private final DataSourceConstants factory;

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public DataSourceConstants getSession() {
        return factory;
    }

    @Override
    public Connection openConnection() {
        return holder.getConnection();
    }

    @Override
    public void close() {
        holder.close();
    }

    @Generated
    PooledConnectionWrapper(DataSourceConstants factory, DatabaseConnectionPool holder) {
        this.factory = factory;
        this.holder = holder;
    }
}
