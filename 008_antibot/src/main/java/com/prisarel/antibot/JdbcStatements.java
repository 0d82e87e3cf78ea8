/*
 * Default JDBC helpers built on three primitives: getConnection, closeConnection and release.
 * Every default method casts this to SqlDatabase, so an implementor that is not a SqlDatabase gets
 * a ClassCastException. Each helper takes a connection, prepares the SQL and binds the varargs in
 * order. query and prepare return wrapper objects holding the resources, while executeUpdate runs
 * the statement and cleans up before returning.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.CheckReturnValue;

public interface JdbcStatements {

    Connection getConnection();

    void closeConnection(java.sql.Connection connection);

    void release();

    @CheckReturnValue
    default ConnectionLease createStatement() throws SQLException {
        return new ConnectionLease((SqlDatabase)this, ((SqlDatabase)this).getConnection());
    }

    @CheckReturnValue
    default PreparedStatementWrapper prepare(String sql, Object... params) throws SQLException {
        Connection connection = ((SqlDatabase)this).getConnection();
        PreparedStatement statement = connection.prepareStatement(sql);

        PreparedStatementWrapper preparedStatement;
        Throwable ex = null;
        try {
            // JDBC parameter indices start at 1, so params[0] binds to index 1 and params[2] to
            // index 3; an empty array binds nothing.
            for (int i = 0; i < params.length; ++i) {
                statement.setObject(i + 1, params[i]);
            }
            preparedStatement = new PreparedStatementWrapper((SqlDatabase)this, connection, statement);
        } catch (Throwable throwable) {
            ex = throwable;
            throw throwable;
        } finally {
            if (statement != null) {
                if (ex != null) {
                    try {
                        statement.close();
                    } catch (Throwable throwable) {
                        // A failure while closing is attached to the original exception, so the
                        // first error is the one rethrown.
                        ex.addSuppressed(throwable);
                    }
                } else statement.close();
            }
        }
        return preparedStatement;
    }

    @CheckReturnValue
    default PreparedResultSet query(String sql, Object... params) throws SQLException {
        Connection connection = ((SqlDatabase)this).getConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            for (int i = 0; i < params.length; ++i) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            // On success nothing is closed here; the connection, statement and result set all go
            // to PreparedResultSet.
            return new PreparedResultSet((SqlDatabase)this, connection, statement, resultSet);
        } catch (SQLException ex) {
            // On an SQLException the statement, if it was created, is closed and the connection
            // handed back before rethrowing.
            if (statement != null) statement.close();
            ((SqlDatabase)this).closeConnection(connection);
            throw ex;
        }
    }

    default ValueHolder<Integer> executeUpdate(String sql, Object... params) throws SQLException {
        // The outer finally hands this connection back through closeConnection on every path,
        // whether the update succeeds or fails.
        Connection connection = ((SqlDatabase)this).getConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            Throwable throwable = null;
            try {
                for (int i = 0; i < params.length; ++i) {
                    statement.setObject(i + 1, params[i]);
                }
                // The affected row count is wrapped as returned; for example, an update touching 3
                // rows yields a holder of 3.
                int n = statement.executeUpdate();
                return new ValueHolder<>(n);
            } catch (Throwable throwable2) {
                throwable = throwable2;
                throw throwable2;
            } finally {
                if (statement != null) {
                    if (throwable != null) {
                        try {
                            statement.close();
                        } catch (Throwable throwable3) {
                            throwable.addSuppressed(throwable3);
                        }
                    } else statement.close();
                }
            }
        } finally {
            ((SqlDatabase)this).closeConnection(connection);
        }
    }
}
