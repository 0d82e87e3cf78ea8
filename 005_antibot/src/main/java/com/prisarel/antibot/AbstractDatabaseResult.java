/*
 * Base for closable results holding a value alongside the SqlExecutor and JDBC Connection given at
 * construction.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class AbstractDatabaseResult<T> extends ValueHolder<T> implements AutoCloseable {
    protected final SqlExecutor executor;
    protected final Connection connection;

    AbstractDatabaseResult(SqlExecutor executor, Connection connection, T value) {
        super(value);
        this.executor = executor;
        this.connection = connection;
    }
}
