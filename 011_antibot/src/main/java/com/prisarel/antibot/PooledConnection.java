/*
 * Gives the SqlHelper interface connections from a DataSourceWrapper; closing a connection just
 * closes it, and rollback shuts the whole pool down.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Package-private constructor taking database then pool, in field order.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class PooledConnection implements SqlHelper {

    private final ConnectionSettings database;
    private final DataSourceWrapper pool;

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        conn.close();
    }

    @Override
    public ConnectionSettings getConnectionSource() {
        return database;
    }

    @Override
    public Connection openConnection() {
        return pool.getConnection();
    }

    @Override
    public void rollback() {
        pool.close();
    }
}
