package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper extends DatabaseAccessor<PreparedStatement> {

    /**
     * Constructs a new PreparedStatementWrapper.
     *
     * @param database   the database the connection is released to on close
     * @param connection the connection the statement belongs to
     * @param object     the wrapped prepared statement
     */
    PreparedStatementWrapper(SqlDatabase3 database, Connection connection, PreparedStatement object) {
        super(database, connection, object);
    }

    @Override
    public void close() throws SQLException {
        // Close the statement before handing its connection back, so the database never gets a
        // connection with this statement still open.
        getStatement().close();
        database.releaseConnection(connection);
    }
}
