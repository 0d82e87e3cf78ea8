package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

/**
 * Interface representing the database for the antibot system.
 */
public interface SqlDatabase {

    /**
     * Prepares a statement and wraps it together with its connection in a
     * {@link PreparedStatementWrapper}.
     *
     * @param statement String to pass to the Database server
     * @param params    The parameters which will fill the place-holders of the {@code statement}.
     * @return wrapper holding the connection and the prepared statement
     * @throws SQLException on error
     */
    @CheckReturnValue
    default PreparedStatementWrapper query(String statement, Object... params) throws SQLException {
        // This method never releases the connection on any path. On success the connection passes
        // to the returned wrapper.
        Connection pooledConn = this.getConnection();
        try (PreparedStatement stmt = pooledConn.prepareStatement(statement)) {
            this.bindParameters(stmt, params);
            return new PreparedStatementWrapper(this, pooledConn, stmt);
        }
    }

    /**
     * Executes the given statement.
     *
     * @param statement String to pass to the Database server
     * @param params    The parameters which will fill the place-holders of the {@code statement}.
     * @return on update response. Represents the number of lines modified upon executed sql query
     * @throws SQLException on error
     */
    default ValueHolder<Integer> executeUpdate(String statement, Object... params) throws SQLException {
        Connection connection = this.getConnection();

        // Try-with-resources closes the statement before the finally block releases the
        // connection. The release happens after the close even when binding or executeUpdate
        // throws.
        try (PreparedStatement ps = connection.prepareStatement(statement)) {
            this.bindParameters(ps, params);
            return new ValueHolder<>(ps.executeUpdate());
        } finally {
            this.releaseConnection(connection);
        }
    }

    /**
     * Executes the given statement.
     *
     * @param statement String to pass to the Database server
     * @param params    The parameters which will fill the place-holders of the {@code statement}.
     * @return whether the first result is a result set
     * @throws SQLException on error
     */
    default ValueHolder<Boolean> executeStatement(String statement, Object... params) throws SQLException {
        Connection connection = this.getConnection();

        // The connection is released in finally whether execute succeeds or throws, and always
        // after the statement is closed.
        try (PreparedStatement ps = connection.prepareStatement(statement)) {
            this.bindParameters(ps, params);
            return new ValueHolder<>(ps.execute());
        } finally {
            this.releaseConnection(connection);
        }
    }

    /**
     * Binds the parameters in {@code params} to the prepared statement specified.
     *
     * @param statement Prepared statement to bind the parameters on
     * @param params    Parameters to be binded on the statement
     * @throws SQLException on error
     */
    default void bindParameters(PreparedStatement statement, Object[] params) throws SQLException {
        // JDBC placeholders are 1-based, so params[i] binds to placeholder i + 1. An empty array
        // binds nothing. A null element fails every instanceof test and reaches setObject.
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof String) {
                statement.setString(i + 1, (String) param);
            } else if (param instanceof Long) {
                statement.setLong(i + 1, (Long) param);
            } else if (param instanceof Integer) {
                statement.setInt(i + 1, (Integer) param);
            } else if (param instanceof Timestamp) {
                statement.setTimestamp(i + 1, (Timestamp) param);
            } else if (param instanceof byte[]) {
                statement.setBytes(i + 1, (byte[]) param);
            } else {
                // Any other type, for example Boolean or Double, is left to the driver's setObject
                // mapping.
                statement.setObject(i + 1, param);
            }
        }
    }

    /**
     * Opens a new {@link DatabaseConnection} on a fresh connection.
     *
     * @return new instance of the database connection
     * @throws SQLException on error
     */
    @CheckReturnValue
    default DatabaseConnection beginTransaction() throws SQLException {
        // The connection is not released here. It stays open for the returned DatabaseConnection.
        return new DatabaseConnection(this, this.getConnection());
    }

    /**
     * Gets the connection source to this database.
     *
     * @return the connection factory
     */
    ConnectionFactory getDataSource();

    /**
     * Gets a connection to the Database server.
     *
     * @return connection
     * @throws SQLException on error
     */
    Connection getConnection() throws SQLException;

    /**
     * Executes a raw SQL statement.
     *
     * @param statement statement to execute
     * @param params    The parameters which will fill the place-holders of the {@code statement}.
     * @throws SQLException on error
     */
    default void executeVoid(String statement, Object... params) throws SQLException {
        Connection connection = this.getConnection();

        // The connection is released in finally even when prepareStatement or execute throws.
        try (PreparedStatement stmt = connection.prepareStatement(statement)) {
            this.bindParameters(stmt, params);
            stmt.execute();
        } finally {
            this.releaseConnection(connection);
        }
    }

    /**
     * Commits the current transaction
     *
     * @throws SQLException on error
     */
    void commit() throws SQLException;

    /**
     * Executes a query, returning a {@link QueryResult} holding the connection, the statement
     * and the result set.
     *
     * @param statement String to pass to the Database server
     * @param params    The parameters which will fill the place-holders of the {@code statement}.
     * @return query result holding the connection, the statement and the result set
     * @throws SQLException on error
     */
    @CheckReturnValue
    default QueryResult queryResult(String statement, Object... params) throws SQLException {
        Connection connection = this.getConnection();
        // This is declared outside the try so the catch block can close it. It is still null if
        // prepareStatement throws.
        PreparedStatement stmt = null;

        try {
            stmt = connection.prepareStatement(statement);
            this.bindParameters(stmt, params);
            ResultSet rs = stmt.executeQuery();
            // On success the connection, statement and result set all stay open and are handed to
            // the QueryResult.
            return new QueryResult(this, connection, stmt, rs);
        } catch (SQLException e) {
            if (stmt != null) {
                stmt.close();
            }

            // Cleanup happens only on failure: the statement is closed first, then the connection
            // is released, then the original exception is rethrown.
            this.releaseConnection(connection);
            throw e;
        }
    }

    /**
     * Release a JDBC connection
     *
     * @param connection The (opened) connection object to release
     * @throws SQLException on error
     */
    void releaseConnection(Connection connection) throws SQLException;
}
