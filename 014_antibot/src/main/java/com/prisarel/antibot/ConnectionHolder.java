/*
 * Adapts a connection pool and its config to the SqlDatabase interface: connections come from the
 * pool, and closing the holder closes the whole pool.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * The package-level constructor takes the source and the pool in field order.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionHolder implements SqlDatabase {

    private final ConfigConstants source;
    private final ConnectionPool pool;

    @Override
    public Connection getConnection() {
        return pool.getConnection();
    }

    @Override
    public ConfigConstants getDataSource() {
        return source;
    }

    @Override
    public void close() {
        pool.close();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }
}
