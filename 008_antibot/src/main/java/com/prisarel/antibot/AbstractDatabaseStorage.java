/*
 * Base for SQL storage where subclasses open connections and releasing one does nothing by
 * default.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class AbstractDatabaseStorage implements SqlDatabase3 {

    protected abstract Connection openConnection();

    @Override
    public void releaseConnection(Connection connection) {
    }

    protected AbstractDatabaseStorage() {
    }

}
