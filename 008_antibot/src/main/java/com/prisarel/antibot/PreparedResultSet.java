package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PreparedResultSet extends DatabaseAccessor<ResultSet> {
    final PreparedStatement statement;
    PreparedResultSet(SqlDatabase3 database, Connection connection,
                      PreparedStatement statement, ResultSet resultSet) {
        super(database, connection, resultSet);
        this.statement = statement;
    }

    @Override
    public void close() throws SQLException {
        this.getValue().close();
        this.statement.close();
        this.database.releaseConnection(this.connection);
    }
}
