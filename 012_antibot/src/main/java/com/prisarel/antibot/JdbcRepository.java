/*
 * Base for repositories holding a ValueBox value plus their SqlDatabase and JDBC Connection; close
 * is left to concrete subclasses.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class JdbcRepository<T> extends ValueBox<T> implements AutoCloseable {

    protected final Connection connection;
    protected final SqlDatabase database;

    JdbcRepository(SqlDatabase database, Connection connection, T value) {
        super(value);
        this.database = database;
        this.connection = connection;
    }
}
