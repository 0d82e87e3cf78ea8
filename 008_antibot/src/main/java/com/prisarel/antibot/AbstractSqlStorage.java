/*
 * Base for SQL-backed storage in which subclasses supply connections through getConnection2, while
 * releaseConnection does nothing by default.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class AbstractSqlStorage implements SqlDatabase3 {

    private Connection connection;

    protected abstract Connection getConnection2();

    @Override
    public void releaseConnection(Connection connection) {
    }

    protected AbstractSqlStorage() {
    }

}
