/*
 * Wraps a result set with the statement and pooled connection that produced it, so one close()
 * call releases all three. The provider and connection are held by the base resource, and the
 * statement is kept here.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseResultHandle extends DatabaseResource<ResultSet> {
    private final PreparedStatement statement;

    DatabaseResultHandle(ConnectionProvider provider, Connection connection, PreparedStatement statement, ResultSet resultSet) {
        super(provider, connection, resultSet);
        this.statement = statement;
    }

    /**
     * Closes from the inside out: the result set first, then the statement that produced it, and
     * only then hands the connection back to the provider. The connection is released last because
     * the statement and result set depend on it.
     */
    @Override
    public void close() throws SQLException {
        getValue().close();
        statement.close();
        provider.release(connection);
    }
}
