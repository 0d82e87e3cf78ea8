/*
 * Wraps a PreparedStatement so that closing it also returns its connection to the owning database.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper extends ResourceWrapper<PreparedStatement> {

    PreparedStatementWrapper(
        SqlDatabase SqlDatabase,
        Connection connection,
        PreparedStatement preparedStatement) {
        super(SqlDatabase, connection, preparedStatement);
    }

    // Closes the statement, then hands the connection back to the database.
    @Override
    public void close() throws SQLException {
        // If closing the statement throws, the exception propagates before releaseConnection runs.
        getResource().close();
        database.releaseConnection(connection);
    }
}
