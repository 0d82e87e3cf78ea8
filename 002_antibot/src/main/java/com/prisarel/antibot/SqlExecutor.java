/*
 * Runs SQL through connections that an implementation hands out with getConnection and takes back
 * with closeConnection. Each default method takes its own connection, prepares the statement, and
 * binds the parameters by runtime type through bindParameters. executeStatement, execute and
 * executeUpdate close the statement and return the connection before they return, even when the
 * statement throws. executeQuery and prepare pass the open connection and statement on to a
 * wrapper object, and release them here only on failure.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface SqlExecutor {
   Connection getConnection() throws SQLException;

   void closeConnection(Connection connection) throws SQLException;

   @CheckReturnValue
   default DatabaseConnection beginTransaction() throws SQLException {
      // Passes this executor and a new connection to DatabaseConnection. Nothing here closes that
      // connection.
      return new DatabaseConnection(this, this.getConnection());
   }

   default void executeStatement(String sql, Object... params) throws SQLException {
      Connection connection = this.getConnection();

      // try-with-resources closes the statement first; the finally block then returns the
      // connection, also when execute throws.
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
         this.bindParameters(statement, params);
         statement.execute();
      } finally {
         this.closeConnection(connection);
      }
   }

   /**
    * JDBC parameter indexes start at 1, so element i is bound at i + 1. For example, params ("a",
    * 5L) set a string at index 1 and a long at index 2. Any other type, and null, goes to
    * setObject.
    */
   default void bindParameters(PreparedStatement statement, Object[] params) throws SQLException {
      for(int i = 0; i < params.length; ++i) {
         Object param = params[i];
         if (param instanceof String) {
            statement.setString(i + 1, (String)param);
         } else if (param instanceof Long) {
            statement.setLong(i + 1, (Long)param);
         } else if (param instanceof Integer) {
            statement.setInt(i + 1, (Integer)param);
         } else if (param instanceof Timestamp) {
            statement.setTimestamp(i + 1, (Timestamp)param);
         } else if (param instanceof byte[]) {
            statement.setBytes(i + 1, (byte[])param);
         } else {
            statement.setObject(i + 1, param);
         }
      }
   }

   @CheckReturnValue
   default PreparedQueryResult executeQuery(String sql, Object... params) throws SQLException {
      Connection connection = this.getConnection();

      PreparedStatement statement = null;
      try {
         statement = connection.prepareStatement(sql);
         this.bindParameters(statement, params);
         ResultSet resultSet = statement.executeQuery();
         // On success the result set, the statement and the connection all stay open inside
         // PreparedQueryResult.
         return new PreparedQueryResult(this, connection, statement, resultSet);
      } catch (SQLException e) {
         // Release what was opened here, then rethrow. statement is still null if prepareStatement
         // itself threw.
         if (statement != null) {
            statement.close();
         }

         this.closeConnection(connection);
         throw e;
      }
   }

   @CheckReturnValue
   default PreparedStatementWrapper prepare(String sql, Object... params) throws SQLException {
      Connection connection = this.getConnection();

      PreparedStatement statement = null;
      try {
         statement = connection.prepareStatement(sql);
         this.bindParameters(statement, params);
         // The parameters are already bound, and the connection and statement stay open inside the
         // wrapper.
         return new PreparedStatementWrapper(this, connection, statement);
      } catch (SQLException e) {
         if (statement != null) {
            statement.close();
         }

         this.closeConnection(connection);
         throw e;
      }
   }

   default ValueHolder<Boolean> execute(String sql, Object... params) throws SQLException {
      Connection connection = this.getConnection();

      try (PreparedStatement statement = connection.prepareStatement(sql)) {
         this.bindParameters(statement, params);
         // Wraps the JDBC execute flag, which is true when the first result is a result set; the
         // finally block still returns the connection.
         return new ValueHolder<>(statement.execute());
      } finally {
         this.closeConnection(connection);
      }
   }

   default ValueHolder<Integer> executeUpdate(String sql, Object... params) throws SQLException {
      Connection connection = this.getConnection();

      try (PreparedStatement statement = connection.prepareStatement(sql)) {
         this.bindParameters(statement, params);
         // Wraps the update count, then the finally block returns the connection.
         return new ValueHolder<>(statement.executeUpdate());
      } finally {
         this.closeConnection(connection);
      }
   }

   ConnectionSource getDataSource();

   void close() throws SQLException;
}
