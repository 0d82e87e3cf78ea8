/*
 * Runs parameterised SQL over connections taken from getConnection and given back through
 * releaseConnection. Both execute and update release their connection before returning, whether
 * the statement succeeds or throws. If query succeeds, it keeps the connection open inside the
 * returned PreparedResultSet; if it fails, it releases the connection itself. newBatch hands a
 * fresh connection to a ConnectionLease.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.CheckReturnValue;

/**
 * Database executor
 */
public interface SqlDatabase {

    Connection getConnection();

    DatabaseSettings getDataSource();

    void close();

    void releaseConnection(Connection connection);

    /**
     * Binds params at 1-based JDBC indices, e.g. {"a", 5} sets index 1 to "a" and index 2 to 5; on
     * success the open connection, statement and result set pass to PreparedResultSet.
     */
    @CheckReturnValue
    default PreparedResultSet query(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            return new PreparedResultSet(this, connection, statement, resultSet);
        } catch (SQLException throwable) {
            // The statement is still null if prepareStatement threw, so only a prepared statement
            // is closed before the connection is given back and the error rethrown.
            if (statement != null) {
                statement.close();
            }
            releaseConnection(connection);
            throw throwable;
        }
    }

    /**
     * Binds params the same way as query; the connection goes to the wrapper instead of being
     * released here.
     */
    @CheckReturnValue
    default PreparedStatementWrapper prepareStatement(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return new PreparedStatementWrapper(this, connection, statement);
        }
    }

    /**
     * The connection is not released here; the lease receives it together with this database.
     */
    @CheckReturnValue
    default ConnectionLease newBatch() throws SQLException {
        return new ConnectionLease(this, getConnection());
    }

    default void execute(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        } finally {
            releaseConnection(connection);
        }
    }

    default ValueHolder<Integer> update(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }

            // executeUpdate returns the affected row count, e.g. 3 for an UPDATE matching three
            // rows.
            int result = statement.executeUpdate();
            return new ValueHolder<>(result);
        } finally {
            releaseConnection(connection);
        }
    }
}
