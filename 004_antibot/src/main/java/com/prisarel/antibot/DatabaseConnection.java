/*
 * Pairs a JDBC Connection with the SqlDatabase it belongs to. Closing this wrapper, for example
 * through try-with-resources, passes the connection to the owner's closeConnection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Getter;

public class DatabaseConnection implements AutoCloseable {

    @Getter
    private final Connection connection;
    protected final SqlDatabase owner;

    DatabaseConnection(SqlDatabase owner, Connection connection) {
        this.owner = owner;
        this.connection = connection;
    }

    @Override
    public void close() throws SQLException {
        owner.closeConnection(connection);
    }

}
