/*
 * Ties a PreparedStatement to its Connection and SqlDatabase3 through DatabaseAccessor. The
 * private constructor means only this class can create instances.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class PreparedStatementWrapper2 extends DatabaseAccessor<PreparedStatement> {
    private PreparedStatementWrapper2(SqlDatabase3 database, Connection connection, PreparedStatement resource) {
        super(database, connection, resource);
    }
}
