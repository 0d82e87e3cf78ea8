/*
 * Defines a JDBC access contract in which implementations supply connection acquisition and
 * release, and default methods build statement execution on top of them. execute, executeBoolean
 * and executeUpdate borrow a connection, bind parameters, run, and release the connection in
 * finally. query and prepare instead hand the open connection and statement to StatementResultSet
 * or PreparedQuery, releasing them here only when setup fails, so the returned object is what
 * remains to close them. beginTransaction passes a fresh connection to ConnectionHolder without
 * releasing it.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface SqlExecutor {

    ConfigTarget getDatabaseConfig();

    void disconnect() throws SQLException;

    Connection getConnection() throws SQLException;

    void releaseConnection(Connection connection) throws SQLException;

    default void bindParameters(PreparedStatement preparedStatement, Object[] parameters) throws SQLException {
        // Array element i binds to placeholder i+1 because JDBC indexes are 1-based. Recognised
        // types use typed setters, and anything else, including null, goes through setObject.
        for (int i = 0; i < parameters.length; i++) {
            Object parameter = parameters[i];
            if (parameter instanceof String)
                preparedStatement.setString(i + 1, (String) parameter);
            else if (parameter instanceof Long)
                preparedStatement.setLong(i + 1, (Long) parameter);
            else if (parameter instanceof Integer)
                preparedStatement.setInt(i + 1, (Integer) parameter);
            else if (parameter instanceof Timestamp)
                preparedStatement.setTimestamp(i + 1, (Timestamp) parameter);
            else if (parameter instanceof byte[])
                preparedStatement.setBytes(i + 1, (byte[]) parameter);
            else
                preparedStatement.setObject(i + 1, parameter);
        }
    }

    default void execute(String query, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        // try-with-resources closes the statement before finally releases the connection.
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            bindParameters(preparedStatement, parameters);
            preparedStatement.execute();
        } finally {
            releaseConnection(connection);
        }
    }

    default ValueHolder<Boolean> executeBoolean(String query, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            bindParameters(preparedStatement, parameters);
            // Wraps execute()'s flag, which is true when the first result is a ResultSet and false
            // for an update count or no result.
            return new ValueHolder<>(preparedStatement.execute());
        } finally {
            releaseConnection(connection);
        }
    }

    default ValueHolder<Integer> executeUpdate(String query, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            bindParameters(preparedStatement, parameters);
            // Wraps the affected-row count.
            return new ValueHolder<>(preparedStatement.executeUpdate());
        } finally {
            releaseConnection(connection);
        }
    }

    @CheckReturnValue
    default StatementResultSet query(String query, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(query);
            bindParameters(preparedStatement, parameters);
            ResultSet resultSet = preparedStatement.executeQuery();
            // On success the connection, statement and result set stay open and are handed to
            // StatementResultSet, so that object is the only reference left for closing them.
            return new StatementResultSet(this, connection, preparedStatement, resultSet);
        } catch (SQLException e) {
            // If preparing, binding or executing fails, the statement (if created) is closed and
            // the connection released before the SQLException is rethrown.
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            releaseConnection(connection);
            throw e;
        }
    }

    @CheckReturnValue
    default PreparedQuery prepare(String sql, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        PreparedStatement preparedStatement = null;

        try {
            preparedStatement = connection.prepareStatement(sql);
            bindParameters(preparedStatement, parameters);
            // The connection and bound statement stay open for PreparedQuery. The catch below
            // undoes setup only on failure.
            return new PreparedQuery(this, connection, preparedStatement);
        } catch (SQLException e) {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            releaseConnection(connection);
            throw e;
        }
    }

    @CheckReturnValue
    default ConnectionHolder beginTransaction() throws SQLException {
        // The connection is not released here. It goes to ConnectionHolder together with this
        // executor.
        return new ConnectionHolder(this, getConnection());
    }
}
