/*
 * Builds JDBC helpers on four operations that implementors supply. Each default method takes a
 * connection from openConnection, prepares the statement, binds arguments by position and hands
 * the connection back through releaseConnection. execute, executeBoolean and executeUpdate finish
 * the work and release in a finally block, so the connection comes back even when binding or
 * execution fails. query and prepareStatement return the open connection and statement inside
 * their wrapper together with this executor, and beginTransaction does the same with only the
 * connection. query and prepareStatement release the connection themselves only when preparing or
 * running fails.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface SqlExecutor {

    DataSourceConstants getSession();

    Connection openConnection() throws SQLException;

    void releaseConnection(Connection connection) throws SQLException;

    void close() throws SQLException;

    default void execute(String statement, Object... args) throws SQLException {
        Connection connection = openConnection();
        // try-with-resources closes the statement before the finally block releases the
        // connection.
        try (PreparedStatement ps = connection.prepareStatement(statement)) {
            bindParameters(ps, args);
            ps.execute();
        } finally {
            releaseConnection(connection);
        }
    }

    default ValueHolder<Boolean> executeBoolean(String statement, Object... args) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement ps = connection.prepareStatement(statement)) {
            bindParameters(ps, args);
            // JDBC's execute returns true only when the first result is a ResultSet, and false for
            // an update count or no result.
            return new ValueHolder<>(ps.execute());
        } finally {
            releaseConnection(connection);
        }
    }

    default ValueHolder<Integer> executeUpdate(String statement, Object... args) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement ps = connection.prepareStatement(statement)) {
            bindParameters(ps, args);
            return new ValueHolder<>(ps.executeUpdate());
        } finally {
            releaseConnection(connection);
        }
    }

    @CheckReturnValue
    default QueryResult query(String statement, Object... args) throws SQLException {
        Connection connection = openConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(statement);
            bindParameters(ps, args);
            ResultSet rs = ps.executeQuery();
            return new QueryResult(this, connection, ps, rs);
        } catch (SQLException ex) {
            if (ps != null) ps.close();
            releaseConnection(connection);
            throw ex;
        }
    }

    @CheckReturnValue
    default PreparedStatementHandle prepareStatement(String statement, Object... args) throws SQLException {
        Connection connection = openConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(statement);
            bindParameters(ps, args);
            return new PreparedStatementHandle(this, connection, ps);
        } catch (SQLException ex) {
            if (ps != null) ps.close();
            releaseConnection(connection);
            throw ex;
        }
    }

    @CheckReturnValue
    default ConnectionHandle beginTransaction() throws SQLException {
        Connection connection = openConnection();
        return new ConnectionHandle(this, connection);
    }

    /**
     * Parameter indices are 1-based: args ("id", 5L) bind as setString(1, "id") and then
     * setLong(2, 5). Values of any other type, including null, go to setObject and are left to the
     * driver.
     */
    default void bindParameters(PreparedStatement statement, Object[] params) throws SQLException {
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
                statement.setObject(i + 1, param);
            }
        }
    }
}
