/*
 * Pairs a Connection with an SqlDatabase3 pool, so closing the lease, for example at the end of
 * try-with-resources, hands the connection to that pool's releaseConnection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionLease implements AutoCloseable {

    protected final SqlDatabase3 pool;
    final Connection connection;

    @Override
    public void close() throws SQLException {
        pool.releaseConnection(connection);
    }

    public Connection getConnection() {
        return connection;
    }

    ConnectionLease(SqlDatabase3 pool, Connection connection) {
        this.pool = pool;
        this.connection = connection;
    }
}
