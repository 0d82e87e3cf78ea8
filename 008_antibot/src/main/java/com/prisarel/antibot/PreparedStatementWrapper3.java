/*
 * Pairs a PreparedStatement with its database and connection through DatabaseAccessor. The private
 * constructor means only this class can create instances.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class PreparedStatementWrapper3 extends DatabaseAccessor<PreparedStatement> {
    private PreparedStatementWrapper3(SqlDatabase3 sqlDatabase, Connection connection, PreparedStatement statement) {
        super(sqlDatabase, connection, statement);
    }
}
