/*
 * Pairs a JDBC Connection with the DatabaseAccess it came from, so a try-with-resources block
 * hands the connection to that pool's releaseConnection on close.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DatabaseConnection implements AutoCloseable {

    protected final DatabaseAccess pool;
    private final Connection connection;

    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public void close() throws SQLException {
        pool.releaseConnection(this.connection);
    }
}
