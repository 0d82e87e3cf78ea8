/*
 * Closes a pooled prepared statement and then returns its context to the pool that handed it out.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StatementWrapper extends AbstractStatementWrapper<PreparedStatement> {
   StatementWrapper(ConnectionPool pool, Connection connection, PreparedStatement statement) {
      super(pool, connection, statement);
   }

   @Override
   public void close() throws SQLException {
      this.delegate().close();
      this.pool.release(this.context);
   }
}
