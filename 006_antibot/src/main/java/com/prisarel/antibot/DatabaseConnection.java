/*
 * Wraps a connection taken from an SqlDatabase pool so that closing it, for example in
 * try-with-resources, hands it back through the pool's releaseConnection. Only code in this
 * package can create one.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DatabaseConnection implements AutoCloseable {
    protected final SqlDatabase pool;
    @Getter
    private final Connection connection;

    @Override
    public void close() throws SQLException {
        this.pool.releaseConnection( this.connection );
    }
}
