/*
 * Pairs a JDBC Connection with the SqlExecutor it came from, so close(), including at the end of
 * try-with-resources, passes that connection to the executor's closeConnection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Only code in this package can construct one, passing the executor first and then the connection,
 * in field order.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DatabaseConnection implements AutoCloseable {

    protected final SqlExecutor connectionCloser;
    private final Connection connection;

    @Override
    public void close() throws SQLException {
        connectionCloser.closeConnection(connection);
    }

    public Connection getConnection() {
        return connection;
    }

}
