/*
 * Pairs a ResultSet with the PreparedStatement that produced it, so that closing it closes the
 * result set, then the statement, and then returns the connection through the executor context.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PreparedQueryResult extends AbstractConnectionTask<ResultSet> {

    private final PreparedStatement statement;

    /**
     * Package-private, so only code in this package creates instances; the result set becomes the
     * wrapped resource.
     */
    PreparedQueryResult(
            SqlExecutor factory, Connection c, PreparedStatement statement, ResultSet resultSet) {
        super(factory, c, resultSet);
        this.statement = statement;
    }

    @Override
    public void close() throws SQLException {
        getResource().close();
        statement.close();
        context.releaseConnection(connection);
    }

}
