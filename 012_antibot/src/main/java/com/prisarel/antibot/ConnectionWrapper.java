/*
 * Adapts two pool objects to the SqlDatabase interface: getSource returns the first pool, while
 * getting connections and closing both go to the delegate.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The generated constructor is package-private, so only code in this package can build a wrapper.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionWrapper implements SqlDatabase {

    private final ConnectionPool2 pool;
    private final ConnectionPool delegate;

    @Override
    public ConnectionPool2 getSource() {
        return pool;
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        // Release closes the connection itself and calls neither pool field.
        connection.close();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public Connection getConnection() {
        return delegate.getConnection();
    }
}
