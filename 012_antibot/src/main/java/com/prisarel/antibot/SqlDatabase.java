/*
 * Builds JDBC helpers on three abstract hooks: getConnection, releaseConnection and close. Each
 * helper borrows a connection, prepares the SQL and binds the varargs through bindParameters.
 * executeStatement, executeUpdate and executeVoid run the statement and release the connection
 * before returning. prepareStatement, executeQuery and beginBatch instead hand the live
 * connection, and any statement, to the returned object without releasing them.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface SqlDatabase {

    ConnectionPool2 getSource();

    @CheckReturnValue
    default PooledPreparedStatement prepareStatement(String sql,  Object ...params) throws SQLException {
        Connection connection = this.getConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            this.bindParameters(statement,  params);
            return new PooledPreparedStatement(this,  connection,  statement);
        } catch (SQLException e) {
            // The statement is still null when prepareStatement itself failed, so only an existing
            // statement is closed.
            if (statement != null) statement.close();
            this.releaseConnection(connection);
            throw e;
        }
    }

    default ValueBox<Boolean> executeStatement(String sql,  Object ...params) throws SQLException {
        Connection connection = this.getConnection();
        // The try-with-resources closes the statement first, then the finally block releases the
        // connection.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            this.bindParameters(statement,  params);
            // Wraps the JDBC execute() flag, which is true when the first result is a ResultSet.
            return new ValueBox<Boolean>(statement.execute());
        }
        finally {
            this.releaseConnection(connection);
        }
    }

    void close() throws SQLException;

    @CheckReturnValue
    default StatementResultSet executeQuery(String sql,  Object ...params) throws SQLException {
        Connection connection = this.getConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            this.bindParameters(statement,  params);
            // executeQuery runs inside the try, so a failing query also closes the statement and
            // releases the connection.
            return new StatementResultSet(this,  connection,  statement,  statement.executeQuery());
        } catch (SQLException e) {
            if (statement != null) statement.close();
            this.releaseConnection(connection);
            throw e;
        }
    }

    @CheckReturnValue
    default PooledConnection beginBatch() throws SQLException {
        // Nothing here releases this connection; it is passed to the PooledConnection as is.
        return new PooledConnection(this,  this.getConnection());
    }

    Connection getConnection() throws SQLException;

    default ValueBox<Integer> executeUpdate(String sql,  Object ...params) throws SQLException {
        Connection connection = this.getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            this.bindParameters(statement,  params);
            // Wraps the affected-row count reported by executeUpdate.
            return new ValueBox<Integer>(statement.executeUpdate());
        }
        finally {
            this.releaseConnection(connection);
        }
    }

    default void bindParameters(PreparedStatement statement,  Object[] param) throws SQLException {
        // JDBC parameters are 1-based, so param[i] binds to i + 1. For example, ("a", 5L) sets a
        // string at 1 and a long at 2.
        for (int i = 0; i < param.length; ++i) {
            Object object = param[i];
            if (object instanceof String) {
                statement.setString(i + 1,  (String)object);
                continue;
            }
            if (object instanceof Long) {
                statement.setLong(i + 1,  (Long)object);
                continue;
            }
            if (object instanceof Integer) {
                statement.setInt(i + 1,  (Integer)object);
                continue;
            }
            if (object instanceof Timestamp) {
                statement.setTimestamp(i + 1,  (Timestamp)object);
                continue;
            }
            if (object instanceof byte[]) {
                statement.setBytes(i + 1,  (byte[])object);
                continue;
            }
            // Null and any type not matched above fall through to setObject.
            statement.setObject(i + 1,  object);
        }
    }

    void releaseConnection(Connection connection) throws SQLException;

    default void executeVoid(String sql,  Object ...params) throws SQLException {
        Connection connection = this.getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            this.bindParameters(statement,  params);
            statement.execute();
        }
        finally {
            this.releaseConnection(connection);
        }
    }
}
