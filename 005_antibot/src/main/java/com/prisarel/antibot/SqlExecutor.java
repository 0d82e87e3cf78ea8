/*
 * Implementers supply the dialect, the getting and releasing of connections, and release of the
 * executor itself. Default methods take a connection, prepare the SQL, bind arguments by position
 * and run it. Update-style calls keep the connection only for the call. query, queryStatement and
 * beginTransaction hand the open connection, plus any statement or result set, to the object they
 * return.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface SqlExecutor {

    DatabaseKinds getDialect();

    Connection getConnection() throws SQLException;

    void releaseConnection(Connection connection) throws SQLException;

    @CheckReturnValue
    default DatabaseConnection beginTransaction() throws SQLException {
        return new DatabaseConnection(this, getConnection());
    }

    /**
     * Returns JDBC's execute flag: true when the first result is a ResultSet, false for an update
     * count or no result. Try-with-resources closes the statement before finally releases the
     * connection.
     */
    default ValueHolder<Boolean> executeUpdateFlag(String sql, Object... args) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            bindParameters(stmt, args);
            return new ValueHolder<>(stmt.execute());
        } finally {
            releaseConnection(connection);
        }
    }

    default ValueHolder<Integer> update(String sql, Object... args) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            bindParameters(stmt, args);
            return new ValueHolder<>(stmt.executeUpdate());
        } finally {
            releaseConnection(connection);
        }
    }

    @CheckReturnValue
    default ManagedStatement queryStatement(String sql, Object... args) throws SQLException {
        Connection connection = getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(sql);
            bindParameters(stmt, args);
            return new ManagedStatement(this, connection, stmt);
        } catch (SQLException e) {
            if (stmt != null) {
                stmt.close();
            }
            releaseConnection(connection);
            throw e;
        }
    }

    @CheckReturnValue
    default PreparedQueryResult query(String sql, Object... args) throws SQLException {
        Connection connection = getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(sql);
            bindParameters(stmt, args);
            ResultSet resultSet = stmt.executeQuery();
            return new PreparedQueryResult(this, connection, stmt, resultSet);
        } catch (SQLException e) {
            if (stmt != null) {
                stmt.close();
            }
            releaseConnection(connection);
            throw e;
        }
    }

    /**
     * JDBC indexes are 1-based, so args ("abc", 5L) call setString(1, "abc") and then setLong(2,
     * 5). null and unmatched types go to setObject, and empty args bind nothing.
     */
    default void bindParameters(PreparedStatement stmt, Object[] args) throws SQLException {
        for (int idx = 0; idx < args.length; ++idx) {
            Object val = args[idx];
            if (val instanceof Long) {
                stmt.setLong(idx + 1, (Long) val);
            } else if (val instanceof String) {
                stmt.setString(idx + 1, (String) val);
            } else if (val instanceof Integer) {
                stmt.setInt(idx + 1, (Integer) val);
            } else if (val instanceof Timestamp) {
                stmt.setTimestamp(idx + 1, (Timestamp) val);
            } else if (val instanceof byte[]) {
                stmt.setBytes(idx + 1, (byte[]) val);
            } else {
                stmt.setObject(idx + 1, val);
            }
        }
    }

    default void run(String sql, Object... args) throws SQLException {
        Connection connection = getConnection();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            bindParameters(stmt, args);
            stmt.execute();
        } finally {
            releaseConnection(connection);
        }
    }

    void release() throws SQLException;
}
