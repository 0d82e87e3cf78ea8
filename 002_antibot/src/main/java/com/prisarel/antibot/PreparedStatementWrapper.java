/*
 * Pairs a PreparedStatement with the connection it came from, so closing the wrapper closes the
 * statement and then returns the connection through the inherited context's closeConnection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper extends AbstractConnectionTask<PreparedStatement> {
    PreparedStatementWrapper(SqlExecutor executor, Connection connection, PreparedStatement preparedStatement) {
        super(executor, connection, preparedStatement);
    }

    @Override
    public void close() throws SQLException {
        // The statement is closed first; only after that is the connection passed to context, the
        // field inherited from AbstractConnectionTask.
        this.getDelegate().close();
        this.context.closeConnection(this.connection);
    }
}
