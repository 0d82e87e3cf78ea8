/*
 * Hands out a JDBC connection from SqlDatabase for try-with-resources. Its close passes the
 * connection to the pool's releaseConnection instead of calling close on the connection itself.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class PooledConnection implements AutoCloseable {

    protected final SqlDatabase pool;

    @Getter
    private final Connection connection;

    @Override
    public void close() throws SQLException {
        pool.releaseConnection(connection);
    }
}
