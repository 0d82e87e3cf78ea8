/*
 * Wraps a JDBC connection taken from an SqlExecutor so that closing the holder, for example
 * through try-with-resources, passes the connection back to that provider's releaseConnection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Only code in this package can create a holder.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionHolder implements AutoCloseable {

    protected final SqlExecutor provider;
    @Getter
    private final Connection connection;

    @Override
    public void close() throws SQLException {
        this.provider.releaseConnection(this.connection);
    }
}
