/*
 * Ties an open ResultSet to the PreparedStatement and Connection that produced it, so a single
 * close releases all three.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryResult extends DatabaseAccessor<ResultSet> {

    private final PreparedStatement statement;

    QueryResult(ConnectionSource source, Connection connection,
                PreparedStatement preparedStatement, ResultSet resultSet) {
        super(source, connection, resultSet);
        this.statement = preparedStatement;
    }

    @Override
    public void close() throws SQLException {
        getValue().close();
        statement.close();
        settings.releaseConnection(connection);
    }
}
