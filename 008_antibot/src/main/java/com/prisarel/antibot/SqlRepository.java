/*
 * Base for closeable holders that pair a value with a JDBC connection and a database.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class SqlRepository<T> extends ValueHolder<T> implements AutoCloseable {

    protected Connection connection;
    protected SqlDatabase3 database;

    SqlRepository(T value) {
        super(value);
    }

}
