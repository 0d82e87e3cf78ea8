/*
 * Wraps a PreparedStatement so that closing it also hands its connection back to the executor that
 * supplied it.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TrackedStatement extends SqlResource<PreparedStatement> {

    TrackedStatement(SqlExecutor sqlExecutor, Connection connection, PreparedStatement preparedStatement) {
        super(sqlExecutor, connection, preparedStatement);
    }

    @Override
    public void close() throws SQLException {
        // If closing the statement throws, releaseConnection below is not reached.
        getStatement().close();
        provider.releaseConnection(connection);
    }
}
