/*
 * close() shuts the wrapped PreparedStatement first and then hands its Connection back through
 * settings.releaseConnection, so the connection can be reused.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper extends DatabaseAccessor<PreparedStatement> {
   PreparedStatementWrapper(ConnectionSource connectionSource, Connection connection, PreparedStatement preparedStatement) {
        super(connectionSource, connection, preparedStatement);
    }

   @Override
   public void close()
   throws SQLException {
    this.getStatement().close();
    // hand the connection back to its source
    settings.releaseConnection(this.connection);
}

}
