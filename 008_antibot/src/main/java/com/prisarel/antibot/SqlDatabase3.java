/*
 * Default JDBC helpers over a connection supplied by getConnection and handed back through
 * releaseConnection. Each helper prepares the SQL and binds the varargs parameters in order.
 * update, executeCheck and run release the connection in finally; query passes connection,
 * statement and result set to a PreparedResultSet and releases only on SQLException; prepare and
 * beginTransaction pass the connection to a wrapper without releasing it here.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.CheckReturnValue;

public interface SqlDatabase3 {

    @CheckReturnValue
    default PreparedResultSet query(String query, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(query);
            // JDBC positions are 1-based, so parameters[0] binds to position 1; fewer values than
            // placeholders leaves the later placeholders unbound.
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }

            ResultSet resultSet = statement.executeQuery();
            // The result set, statement and connection stay open and are owned by the returned
            // PreparedResultSet, so freeing them depends on that object.
            return new PreparedResultSet(this, connection, statement, resultSet);
        } catch (SQLException e) {
            // statement is still null if prepareStatement itself failed, so only a statement that
            // was created gets closed before the connection is released and the exception
            // rethrown.
            if (statement != null) {
                statement.close();
            }
            releaseConnection(connection);
            throw e;
        }
    }

    void releaseConnection(Connection connection) throws SQLException;

    @CheckReturnValue
    default PreparedStatementWrapper prepare(String query, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            return new PreparedStatementWrapper(this, connection, statement);
        }
    }

    void commit() throws SQLException;

    @CheckReturnValue
    default ConnectionLease beginTransaction() throws SQLException {
        Connection connection = getConnection();
        // The connection is not released here; it belongs to the returned ConnectionLease.
        return new ConnectionLease(this, connection);
    }

    default ValueHolder<Integer> update(String sql, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            // executeUpdate's affected-row count, for example 3 when three rows change, is wrapped
            // in a ValueHolder.
            return new ValueHolder<>(statement.executeUpdate());
        } finally {
            releaseConnection(connection);
        }
    }

    Connection getConnection() throws SQLException;

    default ValueHolder<Boolean> executeCheck(String query, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            // execute gives true only when the first result is a ResultSet and false for an update
            // count or no result.
            return new ValueHolder<>(statement.execute());
        } finally {
            releaseConnection(connection);
        }
    }

    DatabaseSettings getDialect();

    /**
     * Same steps as executeCheck, but execute's result is discarded.
     */
    default void run(String query, Object... parameters) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            statement.execute();
        } finally {
            releaseConnection(connection);
        }
    }

}
