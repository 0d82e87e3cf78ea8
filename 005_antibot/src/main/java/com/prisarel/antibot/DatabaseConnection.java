/*
 * Wraps a pooled JDBC connection so that try-with-resources hands it back to the executor's pool
 * rather than closing it directly.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class DatabaseConnection implements AutoCloseable {

    protected final SqlExecutor pool;
    private final Connection connection;

    @Override
    public void close() throws SQLException {
        // The connection is released to the pool, so callers must not keep using it after close.
        pool.releaseConnection(this.connection);
    }

    public Connection getConnection() {
        return connection;
    }

}
