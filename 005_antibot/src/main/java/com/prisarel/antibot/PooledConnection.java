/*
 * Adapts a DatabaseConnectionPool to SqlExecutor: connections are borrowed from the pool, handing
 * one back closes it, and release closes the whole pool.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class PooledConnection implements SqlExecutor {

    private final DatabaseKinds dialect;
    private final DatabaseConnectionPool pool;

    @Override
    public DatabaseKinds getDialect() {
        return dialect;
    }

    @Override
    public Connection getConnection() {
        return pool.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        // Closing is the only return step, so pooled connections must hand themselves back on
        // close.
        connection.close();
    }

    @Override
    public void release() {
        pool.close();
    }
}
