/*
 * Wraps a query's ResultSet with the PreparedStatement that produced it, so closing the result
 * also frees the statement and connection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PreparedQueryResult extends AbstractDatabaseResult<ResultSet> {

    private final PreparedStatement statement;
    PreparedQueryResult(SqlExecutor executor, Connection connection, PreparedStatement statement, ResultSet result) {
        super(executor, connection, result);
        this.statement = statement;
    }

    /**
     * Order matters: the result set closes before its statement, and the connection is released
     * last.
     */
    @Override
    public void close() throws SQLException {
        getResult().close();
        statement.close();
        executor.releaseConnection(connection);
    }
}
