/*
 * Default JDBC helpers built on the abstract getConnection and releaseConnection hooks. Each
 * helper takes a connection, prepares the query and binds the varargs through bindParameters.
 * executeUpdate, executeQuery and executeVoid then release the connection themselves. query,
 * prepareStatement and beginTransaction instead pass the open connection into the object they
 * return, which is why those are marked @CheckReturnValue.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface DatabaseAccess {
    /**
     * Returns the affected row count. try-with-resources closes the statement before the finally
     * block releases the connection, including when prepare or execute throws.
     */
    default QueryResult<Integer> executeUpdate(String query, Object... parameters) throws SQLException {
        Connection con = getConnection();
        try (PreparedStatement preparedStatement = con.prepareStatement(query)) {
          bindParameters(preparedStatement, parameters);
          return new QueryResult<>(preparedStatement.executeUpdate());
        } finally {
          releaseConnection(con);
        } 
    }
    
    /**
     * Array index i binds to JDBC index i + 1 because JDBC parameters are 1-based. For example,
     * ("x", 5L) calls setString(1, "x") and then setLong(2, 5). An empty array binds nothing.
     */
    default void bindParameters(PreparedStatement preparedStatement, Object[] parameters) throws SQLException {
        for (int i = 0; i < parameters.length; i++) {
          Object parameter = parameters[i];
          if (parameter instanceof String) {
            preparedStatement.setString(i + 1, (String)parameter);
          } else if (parameter instanceof Long) {
            preparedStatement.setLong(i + 1, (Long)parameter);
          } else if (parameter instanceof Integer) {
            preparedStatement.setInt(i + 1, (Integer)parameter);
          } else if (parameter instanceof Timestamp) {
            preparedStatement.setTimestamp(i + 1, (Timestamp)parameter);
          } else if (parameter instanceof byte[]) {
            preparedStatement.setBytes(i + 1, (byte[])parameter);
          } else {
            // A null parameter fails every instanceof test and lands here, as does any other type,
            // leaving the SQL type to the driver.
            preparedStatement.setObject(i + 1, parameter);
          } 
        } 
    }
    
    default QueryResult<Boolean> executeQuery(String query, Object... parameters) throws SQLException {
        Connection con = getConnection();
        try (PreparedStatement preparedStatement = con.prepareStatement(query)) {
          bindParameters(preparedStatement, parameters);
          // The Boolean is true when the first result is a ResultSet, and false when it is an
          // update count or there is no result.
          return new QueryResult<>(preparedStatement.execute());
        } finally {
          releaseConnection(con);
        } 
    }
    
    SettingsBase getDatabase();
    
    void disconnect() throws SQLException;
    
    @CheckReturnValue
    default DatabaseConnection beginTransaction() throws SQLException {
        // The connection is not released here; it is handed to the returned DatabaseConnection.
        return new DatabaseConnection(this, getConnection());
    }
    
    Connection getConnection() throws SQLException;
    
    default void executeVoid(String query, Object... parameters) throws SQLException {
        Connection con = getConnection();
        try (PreparedStatement preparedStatement = con.prepareStatement(query)) {
          bindParameters(preparedStatement, parameters);
          preparedStatement.execute();
        } finally {
          releaseConnection(con);
        } 
    }
    
    @CheckReturnValue
    default PreparedResultSet query(String query, Object... parameters) throws SQLException {
        // On success the connection, statement and result set all stay open inside the returned
        // PreparedResultSet. Only when an SQLException is thrown are they closed and released
        // here, before the exception is rethrown.
        Connection con = getConnection();
        PreparedStatement preparedStatement = null;
        try {
          preparedStatement = con.prepareStatement(query);
          bindParameters(preparedStatement, parameters);
          ResultSet resultSet = preparedStatement.executeQuery();
          return new PreparedResultSet(this, con, preparedStatement, resultSet);
        } catch (SQLException e) {
          if (preparedStatement != null)
            preparedStatement.close(); 
          releaseConnection(con);
          throw e;
        } 
    }
    
    void releaseConnection(Connection connection) throws SQLException;
    
    @CheckReturnValue
    default PreparedStatementWrapper prepareStatement(String query, Object... parameters) throws SQLException {
        Connection con = getConnection();
        PreparedStatement ps = null;
        try {
          ps = con.prepareStatement(query);
          bindParameters(ps, parameters);
          return new PreparedStatementWrapper(this, con, ps);
        } catch (SQLException e) {
          if (ps != null)
            ps.close(); 
          releaseConnection(con);
          throw e;
        } 
    }
}
