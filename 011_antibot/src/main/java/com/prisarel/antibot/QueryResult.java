package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A {@link ResultSet} paired with its {@link PreparedStatement} for resource management.
 * Closing this object closes both the result set and the statement.
 */
public class QueryResult extends ResourceWrapper<ResultSet> {

    private final PreparedStatement statement;

    QueryResult(QueryDescriptor queryDescriptor, Connection conn,
                PreparedStatement statement, ResultSet resultSet) {
        super(queryDescriptor, conn, resultSet);
        this.statement = statement;
    }

    @Override
    public void close() throws SQLException {
        getResource().close();
        statement.close();
        decryptedStringCache.release(defaultThreshold);
    }
}
