/*
 * Pairs a ResultSet with the statement that produced it, so one close releases the result set, the
 * statement and the connection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PreparedResultSet extends SqlResource<ResultSet> {

    private final PreparedStatement statement;

    PreparedResultSet(SqlExecutor provider, Connection connection, PreparedStatement statement, ResultSet resultSet) {
        super(provider, connection, resultSet);
        this.statement = statement;
    }

    @Override
    public void close() throws SQLException {
        // Steps run in order, and an SQLException from one skips the steps after it.
        getResource().close();
        statement.close();
        provider.releaseConnection(connection);
    }
}
