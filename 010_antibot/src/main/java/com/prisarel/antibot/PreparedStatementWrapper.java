/*
 * Wraps a PreparedStatement so that closing it also returns its connection to the
 * ConnectionProvider it came from.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper extends AbstractDbRepository<PreparedStatement> {

    PreparedStatementWrapper(
            final ConnectionProvider storage,
            final Connection connection,
            final PreparedStatement delegate
    ) {
        super(storage, connection, delegate);
    }

    /**
     * The statement is closed before the connection is released. If closing it throws, the release
     * is not reached.
     */
    @Override
    public void close() throws SQLException {
        getDelegate().close();
        storage.release(connection);
    }
}
