/*
 * Wraps an open PreparedStatement so that closing it also hands its Connection back to the owning
 * pool.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementHandle extends ResourceWrapper<PreparedStatement> {
    
    PreparedStatementHandle(QueryDescriptor queryDescriptor, Connection connection, PreparedStatement preparedStatement) {
        super(queryDescriptor, connection, preparedStatement);
    }
    
    @Override
    public void close() throws SQLException {
        this.getResource().close();
        // Runs only after the statement closes without error; if close throws, the connection is
        // not released.
        owner.release(connection);
    }
}
