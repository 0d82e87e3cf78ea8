/*
 * Base for tasks that run against one SQL connection: it keeps the executor and connection and
 * passes the task's value up to ValueHolder.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class AbstractConnectionTask<T> extends ValueHolder<T> implements AutoCloseable {

    protected final SqlExecutor context;
    protected final Connection connection;

    AbstractConnectionTask(SqlExecutor context, Connection connection, T value) {
        super(value);
        this.context = context;
        this.connection = connection;
    }
}
