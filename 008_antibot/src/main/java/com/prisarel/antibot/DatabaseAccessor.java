/*
 * Base class that holds a value together with the SqlDatabase3 and JDBC Connection it came from,
 * for subclasses to use. It declares AutoCloseable, but defines no close method here.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class DatabaseAccessor<T> extends ValueHolder<T> implements AutoCloseable {

    protected final Connection connection;
    protected final SqlDatabase3 database;
    DatabaseAccessor(SqlDatabase3 database, Connection connection, T value) {
        super(value);
        this.database = database;
        this.connection = connection;
    }

}
