/*
 * Wraps a PreparedStatement so that closing it also hands its connection back to DatabaseAccess.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper extends AbstractStatementWrapper<PreparedStatement> {

    PreparedStatementWrapper(DatabaseAccess databaseAccess, Connection connection, PreparedStatement preparedStatement) {
        super(databaseAccess, connection, preparedStatement);
    }

    @Override
    public void close() throws SQLException {
        // The statement is closed first; if that throws, releaseConnection is not reached.
        getStatement().close();
        databaseAccess.releaseConnection(connection);
    }
}
