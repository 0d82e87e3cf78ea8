/*
 * Declares a JDBC access contract: implementers supply transactions and the opening and closing of
 * connections, and default methods run parameterized SQL on top of them. The default methods that
 * run SQL each open their own connection through openConnection and bind their arguments in order
 * with bindParams. execute, executeUpdate and executeStatement release that connection in a
 * finally block. executeQuery instead hands its open connection, statement and result set to the
 * handle it returns, so its result must be used.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface Database {

    ConnectionSource beginTransaction();

    Connection openConnection() throws SQLException;

    void closeConnection(Connection connection) throws SQLException;

    @CheckReturnValue
    default StatementResult prepare(String template, Object... params) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement ps = connection.prepareStatement(template)) {
            bindParams(ps, params);
            return new StatementResult(Database.this, connection, ps);
        }
    }

    @CheckReturnValue
    default ConnectionWrapper openSession() throws SQLException {
        return new ConnectionWrapper(this, openConnection());
    }

    /**
     * Wraps the JDBC update count in a ValueHolder. Try-with-resources closes the statement before
     * the finally block closes the connection, so that order holds even when executeUpdate throws.
     */
    default ValueHolder<Integer> executeUpdate(String sql, Object... params) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParams(ps, params);
            return new ValueHolder<>(ps.executeUpdate());
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * On success nothing is closed here: the connection, statement and result set go to the
     * returned handle, so discarding it leaves them open.
     */
    @CheckReturnValue
    default DatabaseResultHandle executeQuery(String sql, Object... params) throws SQLException {
        Connection connection = openConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            bindParams(ps, params);
            ResultSet rs = ps.executeQuery();
            return new DatabaseResultHandle(Database.this, connection, ps, rs);
        } catch (SQLException exception) {
            if (ps != null) {
                ps.close();
            }
            closeConnection(connection);
            throw exception;
        }
    }

    /**
     * Picks the typed setter from each argument's runtime class and falls back to setObject for
     * other types and for null. JDBC indexes start at 1, so params[0] binds to the first
     * placeholder, and the array length has to match the SQL's placeholders.
     */
    default void bindParams(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object obj = params[i];
            if (obj instanceof String) {
                ps.setString(i + 1, (String) obj);
            } else if (obj instanceof Long) {
                ps.setLong(i + 1, (Long) obj);
            } else if (obj instanceof Integer) {
                ps.setInt(i + 1, (Integer) obj);
            } else if (obj instanceof Timestamp) {
                ps.setTimestamp(i + 1, (Timestamp) obj);
            } else if (obj instanceof byte[]) {
                ps.setBytes(i + 1, (byte[]) obj);
            } else {
                ps.setObject(i + 1, obj);
            }
        }
    }

    default void execute(String sql, Object... params) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParams(ps, params);
            ps.execute();
        } finally {
            closeConnection(connection);
        }
    }

    void close() throws SQLException;

    /**
     * Returns the JDBC execute flag, which is true when the first result is a result set and false
     * for an update count or no result.
     */
    default ValueHolder<Boolean> executeStatement(String sql, Object... params) throws SQLException {
        Connection connection = openConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindParams(ps, params);
            return new ValueHolder<>(ps.execute());
        } finally {
            closeConnection(connection);
        }
    }
}
