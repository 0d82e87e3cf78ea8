package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PreparedResultSet extends AbstractStatementWrapper<ResultSet> {

    private final PreparedStatement statement;

    PreparedResultSet(Database database, Connection connection, PreparedStatement statement, ResultSet resultSet) {
        super(database, connection, resultSet);
        this.statement = statement;
    }

    @Override
    public void close() throws SQLException {
        getResource().close();
        statement.close();
        database.release(connection);
    }
}
