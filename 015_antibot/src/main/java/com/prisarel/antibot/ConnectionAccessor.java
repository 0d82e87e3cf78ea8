/*
 * Adapts a ConnectionSettings value and a ConnectionPool to the SqlExecutor interface. Connections
 * come from the pool and are released by closing them, and closing the accessor closes the pool
 * itself.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionAccessor implements SqlExecutor {

    private final ConnectionSettings settings;
    private final ConnectionPool source;

    @Override
    public ConnectionSettings getDatabase() {
        return settings;
    }

    @Override
    public Connection getConnection() {
        return source.getConnection();
    }

    @Override
    public void releaseConnection(Connection con) throws SQLException {
        con.close();
    }

    @Override
    public void close() {
        source.close();
    }

}
