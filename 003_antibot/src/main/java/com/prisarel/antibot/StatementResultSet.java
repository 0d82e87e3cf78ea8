/*
 * Wraps a ResultSet with the PreparedStatement that produced it, so that closing it also closes
 * the statement and returns the connection to the executor.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StatementResultSet extends ResultWrapper<ResultSet> {

    private final PreparedStatement statement;

    StatementResultSet(SqlExecutor executor, Connection connection, PreparedStatement statement, ResultSet resultSet) {
        super(executor, connection, resultSet);
        this.statement = statement;
    }

    @Override
    public void close() throws SQLException {
        // If either close throws, the later steps are skipped and the connection is not released.
        getResult().close(); // result set
        statement.close();
        executor.release(connection); // connection
    }
}
