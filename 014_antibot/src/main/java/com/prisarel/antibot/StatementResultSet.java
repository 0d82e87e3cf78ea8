/*
 * Ties a query's ResultSet to the PreparedStatement that produced it, so that one close call frees
 * both and then returns the context to the database.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StatementResultSet extends AbstractStatementWrapper<ResultSet> {

    private final PreparedStatement statement;

    StatementResultSet(SqlDatabase database, Connection connection, PreparedStatement statement, ResultSet resultSet) {
        super(database, connection, resultSet);
        this.statement = statement;
    }

    @Override
    public void close() throws SQLException {
        // Result, then statement, then release; an SQLException from either close skips the steps
        // after it.
        getResult().close();
        this.statement.close();
        database.release(context);
    }
}
