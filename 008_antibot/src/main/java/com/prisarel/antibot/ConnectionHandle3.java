/*
 * Adapts a pooled SqlDatabase2 to the SqlDatabase3 contract and pairs it with the DatabaseSettings
 * that getDialect reports. Connections are taken from the pool, and each one is released by
 * closing it.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionHandle3 implements SqlDatabase3 {

    final SqlDatabase2 pool;
    final DatabaseSettings owner;

    @Override
    public void commit() {
        this.pool.close();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public DatabaseSettings getDialect() {
        return this.owner;
    }

    @Override
    public Connection getConnection() {
        return this.pool.getConnection();
    }

    /**
     * Both references are stored exactly as given, with no null checks.
     */
    ConnectionHandle3(DatabaseSettings owner, SqlDatabase2 pool) {
        this.owner = owner;
        this.pool = pool;
    }
}
