package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StatementResultSet extends AbstractDbRepository<ResultSet> {
   private final PreparedStatement statement;

   @Override
   public void close() throws SQLException {
      this.getResource().close();
      this.statement.close();
      this.storage.release(this.connection);
   }

   StatementResultSet(ConnectionProvider storage, Connection connection, PreparedStatement statement, ResultSet resultSet) {
      super(storage, connection, resultSet);
      this.statement = statement;
   }
}
