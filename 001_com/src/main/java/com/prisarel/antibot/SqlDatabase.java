package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

/**
 * Default helpers built on getConnection and releaseConnection. Each connection they take is
 * either released here or handed to the object they return.
 */
public interface SqlDatabase {

    /**
     * Execute a SQL statement.
     *
     * @param sql the SQL statement
     * @param params the parameters
     * @return the result returned by {@link PreparedStatement#execute()}
     * @throws SQLException if a SQL error occurred
     */
    default ValueHolder<Boolean> execute(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParameters(ps, params);
            return new ValueHolder<>(ps.execute());
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Execute a SQL statement, discarding its result.
     *
     * @param sql the SQL statement
     * @param params the parameters
     * @throws SQLException if a SQL error occurred
     */
    default void executeStatement(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParameters(ps, params);
            ps.execute();
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Wrap a new connection from {@link #getConnection()}.
     *
     * @return the wrapped connection
     */
    @CheckReturnValue
    default PooledConnection transaction() throws SQLException {
        // The returned PooledConnection owns this connection, so the caller must close or release
        // it.
        return new PooledConnection(this, getConnection());
    }

    /**
     * Prepare a SQL statement.
     *
     * @param sql the SQL statement
     * @param params the parameters
     * @return the prepared statement wrapper
     * @throws SQLException if a SQL error occurred
     */
    @CheckReturnValue
    default PreparedStatementWrapper prepare(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParameters(ps, params);
            return new PreparedStatementWrapper(this, connection, ps);
        }
    }

    /**
     * Execute a SQL update statement.
     *
     * @param sql the SQL statement
     * @param params the parameters
     * @return the result returned by {@link PreparedStatement#executeUpdate()}
     * @throws SQLException if a SQL error occurred
     */
    default ValueHolder<Integer> update(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParameters(ps, params);
            return new ValueHolder<>(ps.executeUpdate());
        } finally {
            releaseConnection(connection);
        }
    }

    ConnectionSource getSource();

    Connection getConnection() throws SQLException;

    /**
     * Release a connection obtained from {@link #getConnection()}.
     */
    void releaseConnection(Connection connection) throws SQLException;

    void shutdown() throws SQLException;

    default void bindParameters(PreparedStatement ps, Object[] params) throws SQLException {
        // JDBC parameter indices start at 1, hence i + 1. Null values and unlisted types go
        // through setObject.
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof String) {
                ps.setString(i + 1, (String) param);
            } else if (param instanceof Long) {
                ps.setLong(i + 1, (Long) param);
            } else if (param instanceof Integer) {
                ps.setInt(i + 1, (Integer) param);
            } else if (param instanceof Timestamp) {
                ps.setTimestamp(i + 1, (Timestamp) param);
            } else if (param instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) param);
            } else {
                ps.setObject(i + 1, param);
            }
        }
    }

    @CheckReturnValue
    default QueryResult query(String sql, Object... params) throws SQLException {
        Connection connection = getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            bindParameters(ps, params);
            ResultSet rs = ps.executeQuery();
            // On success the statement, result set and connection pass to QueryResult, which must
            // release them. Only the failure path cleans up here.
            return new QueryResult(this, connection, ps, rs);
        } catch (SQLException e) {
            if (ps != null) ps.close();
            releaseConnection(connection);
            throw e;
        }
    }
}
