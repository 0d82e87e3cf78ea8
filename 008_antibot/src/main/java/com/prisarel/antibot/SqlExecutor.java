/*
 * Supplies default JDBC helpers that borrow a connection through SqlDatabase3.getConnection,
 * prepare the SQL, bind the varargs as positional parameters, and then either finish the work in
 * place or hand the open resources to a wrapper. update, execute and executeStatement close their
 * statement and call releaseConnection in finally blocks, so the connection goes back whether or
 * not the statement succeeds. query, prepare and batch return objects that receive the connection
 * without it being released here. Every default method casts this to SqlDatabase3, so an
 * implementation of any other type fails with a ClassCastException.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.CheckReturnValue;

public interface SqlExecutor {
    @CheckReturnValue
    default PreparedResultSet query(String sql, Object ... args) throws SQLException {
        Connection connection = ((SqlDatabase3)this).getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            for (int i = 0; i < args.length; ++i) {
                // JDBC parameters are 1-based, so args[0] binds to the first placeholder;
                // query("... where id = ? and name = ?", 5, "x") sets 1 to 5 and 2 to "x".
                ps.setObject(i + 1, args[i]);
            }
            ResultSet result = ps.executeQuery();
            return new PreparedResultSet((SqlDatabase3)this, connection, ps, result);
        }
        catch (SQLException e) {
            // ps is still null when prepareStatement itself threw. Either way the connection is
            // released before rethrowing, so a failed query leaves nothing checked out.
            if (ps != null) {
                ps.close();
            }
            ((SqlDatabase3)this).releaseConnection(connection);
            throw e;
        }
    }

    /**
     * Counterpart to SqlDatabase3.getConnection; the self-contained helpers below call it from a
     * finally block after using the borrowed connection.
     */
    void releaseConnection(Connection connection);

    @CheckReturnValue
    default PreparedStatementWrapper prepare(String sql, Object ... args) throws SQLException {
        Connection connection = ((SqlDatabase3)this).getConnection();
        PreparedStatement ps = connection.prepareStatement(sql);
        Throwable throwable = null;
        try {
            for (int i = 0; i < args.length; ++i) {
                ps.setObject(i + 1, args[i]);
            }
            return new PreparedStatementWrapper((SqlDatabase3)this, connection, ps);
        }
        catch (Throwable throwable2) {
            throwable = throwable2;
            throw throwable2;
        }
        finally {
            if (ps != null) {
                if (throwable != null) {
                    try {
                        ps.close();
                    }
                    catch (Throwable throwable3) {
                        throwable.addSuppressed(throwable3);
                    }
                } else {
                    ps.close();
                }
            }
        }
    }

    void close();

    @CheckReturnValue
    default ConnectionLease batch() throws SQLException {
        // Borrows a connection and gives it to ConnectionLease without releasing it. Dropping the
        // return value leaves no reference through which it could be given back.
        return new ConnectionLease((SqlDatabase3)this, ((SqlDatabase3)this).getConnection());
    }

    /**
     * Runs an insert, update or delete and wraps the driver's affected-row count; the outer
     * finally returns the connection even when preparing, binding or executing throws.
     */
    default ValueHolder<Integer> update(String sql, Object ... args) throws SQLException {
        ValueHolder<Integer> executeUpdate;
        Connection connection = ((SqlDatabase3)this).getConnection();
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            // Records whether the body failed, so the finally block knows if a close failure must
            // be attached to an error already in flight.
            Throwable throwable = null;
            try {
                for (int i = 0; i < args.length; ++i) {
                    ps.setObject(i + 1, args[i]);
                }
                executeUpdate = new ValueHolder<Integer>(ps.executeUpdate());
            }
            catch (Throwable throwable2) {
                throwable = throwable2;
                throw throwable2;
            }
            finally {
                if (ps != null) {
                    if (throwable != null) {
                        try {
                            ps.close();
                        }
                        catch (Throwable throwable3) {
                            // A close failure during an error is added as suppressed, so the
                            // caller still sees the original SQL exception rather than the close
                            // exception.
                            throwable.addSuppressed(throwable3);
                        }
                    } else {
                        ps.close();
                    }
                }
            }
        }
        finally {
            ((SqlDatabase3)this).releaseConnection(connection);
        }
        return executeUpdate;
    }

    /**
     * The wrapped flag follows JDBC execute: true when the first result is a ResultSet, false for
     * an update count or no result. Any result set is not read before the statement closes.
     */
    default ValueHolder<Boolean> execute(String sql, Object ... args) throws SQLException {
        ValueHolder<Boolean> execute;
        Connection connection = ((SqlDatabase3)this).getConnection();
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            Throwable throwable = null;
            try {
                for (int i = 0; i < args.length; ++i) {
                    ps.setObject(i + 1, args[i]);
                }
                execute = new ValueHolder<Boolean>(ps.execute());
            }
            catch (Throwable throwable2) {
                throwable = throwable2;
                throw throwable2;
            }
            finally {
                if (ps != null) {
                    if (throwable != null) {
                        try {
                            ps.close();
                        }
                        catch (Throwable throwable3) {
                            throwable.addSuppressed(throwable3);
                        }
                    } else {
                        ps.close();
                    }
                }
            }
        }
        finally {
            ((SqlDatabase3)this).releaseConnection(connection);
        }
        return execute;
    }

    /**
     * Same sequence as execute, but the result flag is discarded; use it when only success or an
     * exception matters.
     */
    default void executeStatement(String sql, Object ... args) throws SQLException {
        Connection connection = ((SqlDatabase3)this).getConnection();
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            Throwable throwable = null;
            try {
                for (int i = 0; i < args.length; ++i) {
                    ps.setObject(i + 1, args[i]);
                }
                ps.execute();
            }
            catch (Throwable throwable2) {
                throwable = throwable2;
                throw throwable2;
            }
            finally {
                if (ps != null) {
                    if (throwable != null) {
                        try {
                            ps.close();
                        }
                        catch (Throwable throwable3) {
                            throwable.addSuppressed(throwable3);
                        }
                    } else {
                        ps.close();
                    }
                }
            }
        }
        finally {
            ((SqlDatabase3)this).releaseConnection(connection);
        }
    }
}
