/*
 * Wraps a Connection borrowed from a SqlDatabase; closing it, e.g. at the end of
 * try-with-resources, hands the connection back through pool.release.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public class PooledConnection implements AutoCloseable {

    private final Connection connection;
    protected final SqlDatabase pool;

    public Connection getConnection() {
        return this.connection;
    }

    PooledConnection(SqlDatabase pool, Connection connection) {
        this.pool = pool;
        this.connection = connection;
    }

    /**
     * Releases the connection to the pool rather than closing it.
     */
    @Override
    public void close() throws SQLException {
        this.pool.release(this.connection);
    }
}
