/*
 * Abstract base that binds a held value to an executor and a JDBC connection, for use in
 * try-with-resources.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class SqlResource<T> extends ValueHolder<T> implements AutoCloseable {
    protected final SqlExecutor provider;
    protected final Connection connection;

    /**
     * Package-private, so only classes in this package can call it to extend this type.
     */
    SqlResource(SqlExecutor provider, Connection connection, T value) {
        super(value);
        this.provider = provider;
        this.connection = connection;
    }
}
