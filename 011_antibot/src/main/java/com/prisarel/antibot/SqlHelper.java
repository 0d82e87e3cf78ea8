package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface SqlHelper {

    /**
     * Executes a SQL query that is not expected to return any result.
     * <p>This method does not provide any type of output.</p>
     *
     * @param query  the query to be executed
     * @param params the parameters to be used in the query
     * @throws SQLException thrown if an error occurs during the database
     *                      communication
     */
    default void execute(String query, Object... params) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement prepStmt = connection.prepareStatement(query)) {
            bindParameters(prepStmt, params);
            prepStmt.execute();
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Executes a query statement that is expected to return a result.
     * <p>On success the connection, the statement and the {@link ResultSet} are left open
     * and handed to the returned handle, so the caller must close it.</p>
     *
     * @param query  the query statement to be executed
     * @param params the parameters to be used in the query
     * @return a new {@link QueryResult} handle
     * @throws SQLException thrown if an error occurs during the database
     *                      communication
     */
    @CheckReturnValue
    default QueryResult query(String query, Object... params) throws SQLException {
        Connection connection = openConnection();
        PreparedStatement prepStmt = null;
        try {
            prepStmt = connection.prepareStatement(query);
            bindParameters(prepStmt, params);
            ResultSet resultSet = prepStmt.executeQuery();
            return new QueryResult(this, connection, prepStmt, resultSet);
        } catch (SQLException e) {
            if (prepStmt != null) {
                prepStmt.close();
            }
            closeConnection(connection);
            throw e;
        }
    }

    /**
     * Prepares a {@link PreparedStatement} for manually executing any statements.
     * <p>On success the connection and the prepared statement are left open
     * and handed to the returned handle, so the caller must close it.</p>
     *
     * @param query  the query to be executed
     * @param params the parameters to be used in the query
     * @return a new {@link PreparedStatementHandle} handle
     * @throws SQLException thrown if an error occurs during the database
     *                      communication
     */
    @CheckReturnValue
    default PreparedStatementHandle prepareStatement(String query, Object... params) throws SQLException {
        Connection connection = openConnection();
        PreparedStatement prepStmt = null;
        try {
            prepStmt = connection.prepareStatement(query);
            bindParameters(prepStmt, params);
            return new PreparedStatementHandle(this, connection, prepStmt);
        } catch (SQLException e) {
            if (prepStmt != null) {
                prepStmt.close();
            }
            closeConnection(connection);
            throw e;
        }
    }

    /**
     * Provides access to the connection settings.
     *
     * @return the {@link ConnectionSettings} instance used by this implementation
     */
    ConnectionSettings getConnectionSource();

    /**
     * Opens a connection and wraps it in a new {@link ManagedConnection}.
     *
     * @return the new {@link ManagedConnection} instance
     * @throws SQLException thrown if an error occurs during the database
     *                      communication
     */
    @CheckReturnValue
    default ManagedConnection beginTransaction() throws SQLException {
        return new ManagedConnection(this, openConnection());
    }

    /**
     * Releases a connection obtained from {@link #openConnection()}.
     *
     * @param connection the connection to be closed
     * @throws SQLException thrown if an error occurs during the database
     *                      communication
     */
    void closeConnection(Connection connection) throws SQLException;

    void rollback() throws SQLException;

    /**
     * Binds the parameters to the statement, using the typed setter for strings,
     * longs, integers, timestamps and byte arrays and {@code setObject} otherwise.
     *
     * @param statement the statement to bind the parameters to
     * @param params    the parameters, in placeholder order
     * @throws SQLException thrown if the provided {@link PreparedStatement}
     *                      throws an error
     */
    default void bindParameters(PreparedStatement statement, Object[] params) throws SQLException {
        for (int index = 0; index < params.length; index++) {
            Object param = params[index];
            if (param instanceof String) {
                statement.setString(index + 1, (String) param);
            } else if (param instanceof Long) {
                statement.setLong(index + 1, (Long) param);
            } else if (param instanceof Integer) {
                statement.setInt(index + 1, (Integer) param);
            } else if (param instanceof Timestamp) {
                statement.setTimestamp(index + 1, (Timestamp) param);
            } else if (param instanceof byte[]) {
                statement.setBytes(index + 1, (byte[]) param);
            } else {
                statement.setObject(index + 1, param);
            }
        }
    }

    /**
     * Internal method to attempt to open a {@link Connection}.
     *
     * @return an opened {@link Connection}
     * @throws SQLException thrown if an error occurs during the database
     *                      communication
     */
    Connection openConnection() throws SQLException;

    /**
     * Executes a SQL query that is not expected to return any output.
     * <p>This method does provide the resulting integer of the action performed
     * by the query.</p>
     *
     * @param query  the query to be executed
     * @param params the parameters to be used in the query
     * @return a new {@link SqlResult} instance containing the result of
     * {@link PreparedStatement#executeUpdate()}
     * @throws SQLException thrown if an error occurs during the database
     *                      communication
     */
    default SqlResult<Integer> executeUpdate(String query, Object... params) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement prepStmt = connection.prepareStatement(query)) {
            bindParameters(prepStmt, params);
            return new SqlResult<>(prepStmt.executeUpdate());
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Executes a SQL query that is not expected to return any output.
     * <p>This method does provide the resulting boolean of the action performed
     * by executing the query.</p>
     *
     * @param query  the query to be executed
     * @param params the parameters to be used in the query
     * @return a new {@link SqlResult} instance containing the result of
     * {@link PreparedStatement#execute()}
     * @throws SQLException thrown if an error occurs during the database
     *                      communication
     */
    default SqlResult<Boolean> executeCheck(String query, Object... params) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement prepStmt = connection.prepareStatement(query)) {
            bindParameters(prepStmt, params);
            return new SqlResult<>(prepStmt.execute());
        } finally {
            closeConnection(connection);
        }
    }
}
