package com.prisarel.antibot;

import java.sql.Connection;

/**
 * Base for repositories that keep a value of type T along with the connection provider and the
 * open JDBC connection they work through.
 */
public abstract class AbstractDbRepository<T> extends ValueHolder<T> implements AutoCloseable {

    protected final ConnectionProvider storage;
    protected final Connection connection;

    AbstractDbRepository(ConnectionProvider storage, Connection connection, T value) {
        super(value);
        this.storage = storage;
        this.connection = connection;
    }
}
