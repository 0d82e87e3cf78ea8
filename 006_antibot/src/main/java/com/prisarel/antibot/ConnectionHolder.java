package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok builds a package-private constructor taking factory and then handle.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionHolder implements SqlDatabase {
    private final ConnectionFactory factory;
    private final DatabaseConnector handle;

    @Override
    public ConnectionFactory getDataSource() {
        return factory;
    }

    @Override
    public Connection getConnection() {
        return handle.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        // Releasing a connection always closes it.
        connection.close();
    }

    @Override
    public void commit() {
        // This only closes the handle. It never calls Connection.commit.
        handle.close();
    }

}
