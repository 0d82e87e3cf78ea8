/*
 * Keeps a query's ResultSet with the PreparedStatement that produced it and its connection, so one
 * close call frees all three.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StatementResultSet extends JdbcRepository<ResultSet> {

    private final PreparedStatement statement;

    @Override
    public void close() throws SQLException {
        // The result set closes before its statement; the connection is then passed to
        // releaseConnection rather than closed here.
        getValue().close();
        statement.close();
        repositoryConfig.releaseConnection(connection);
    }

    StatementResultSet(SqlDatabase config, Connection connection, PreparedStatement statement, ResultSet resultSet) {
        super(config, connection, resultSet);
        this.statement = statement;
    }
}
