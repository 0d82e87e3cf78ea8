package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface ConnectionPool {

    ConfigConstants getDataSource();

    Connection getConnection() throws SQLException;

    /**
     * Releases a connection obtained from {@link #getConnection()}
     * @param connection The connection to be released
     * @throws SQLException if connection cannot be released
     */
    void releaseConnection(Connection connection) throws SQLException;

    /**
     * Closes the pool
     * @throws SQLException if pool cannot be closed
     */
    void close() throws SQLException;

    /**
     * Execute an update statement (INSERT, UPDATE, DELETE)
     * @param sql The SQL statement
     * @param params Optional parameters for prepared statement
     * @return The update count
     * @throws SQLException if execution fails
     */
    default ValueHolder<Integer> executeUpdate(String sql, Object... params) throws SQLException {
        Connection conn = getConnection();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bindParameters(stmt, params);
            return new ValueHolder<>(stmt.executeUpdate());
        } finally {
            releaseConnection(conn);
        }
    }

    default ValueHolder<Boolean> executeCheck(String sql, Object... params) throws SQLException {
        Connection conn = getConnection();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bindParameters(stmt, params);
            return new ValueHolder<>(stmt.execute());
        } finally {
            releaseConnection(conn);
        }
    }

    default void execute(String sql, Object... params) throws SQLException {
        Connection conn = getConnection();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bindParameters(stmt, params);
            stmt.execute();
        } finally {
            releaseConnection(conn);
        }
    }

    /**
     * Execute a query statement (SELECT)
     * @param sql The SQL statement
     * @param params Optional parameters for prepared statement
     * @return The result set wrapped in a StatementResultSet
     * @throws SQLException if execution fails
     */
    @CheckReturnValue
    default StatementResultSet query(String sql, Object... params) throws SQLException {
        Connection conn = getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            bindParameters(stmt, params);
            ResultSet rs = stmt.executeQuery();
            return new StatementResultSet(this, conn, stmt, rs);
        } catch (SQLException e) {
            if (stmt != null) stmt.close();
            releaseConnection(conn);
            throw e;
        }
    }

    /**
     * Creates a new statement wrapper for the given SQL
     * @param sql The SQL statement (SELECT, INSERT, UPDATE, or DELETE)
     * @param params Optional parameters for prepared statement
     * @return A new StatementWrapper instance
     * @throws SQLException if statement preparation fails
     */
    @CheckReturnValue
    default StatementWrapper prepare(String sql, Object... params) throws SQLException {
        Connection conn = getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            bindParameters(stmt, params);
            return new StatementWrapper(this, conn, stmt);
        } catch (SQLException e) {
            if (stmt != null) stmt.close();
            releaseConnection(conn);
            throw e;
        }
    }

    /**
     * Wraps a connection from this pool
     * @return A new ManagedConnection instance
     * @throws SQLException if connection cannot be obtained
     */
    @CheckReturnValue
    default ManagedConnection queryBuilder() throws SQLException {
        return new ManagedConnection(this, getConnection());
    }

    default void bindParameters(PreparedStatement stmt, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof String) stmt.setString(i + 1, (String) param);
            else if (param instanceof Long) stmt.setLong(i + 1, (Long) param);
            else if (param instanceof Integer) stmt.setInt(i + 1, (Integer) param);
            else if (param instanceof Timestamp) stmt.setTimestamp(i + 1, (Timestamp) param);
            else if (param instanceof byte[]) stmt.setBytes(i + 1, (byte[]) param);
            else stmt.setObject(i + 1, param);
        }
    }
}
