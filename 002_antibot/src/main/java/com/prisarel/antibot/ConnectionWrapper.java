/*
 * Adapts a DatabasePool and a ConfigSource to the SqlExecutor interface: connections come from the
 * pool and are released by closing them, and close() shuts the whole pool down. Only code in the
 * same package can construct it.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ConnectionWrapper implements SqlExecutor {

    ConfigSource config;
    DatabasePool pool;

    @Override
    public Connection getConnection() {
        return pool.getConnection();
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public ConfigSource getDataSource() {
        return config;
    }

    @Override
    public void close() {
        pool.close();
    }
}
