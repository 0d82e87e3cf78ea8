/*
 * Hands out JDBC connections by calling the Driver directly with the stored URL and properties.
 * There is no pooling: every getConnection opens a new connection, releaseConnection closes it,
 * and commit does nothing.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JdbcConnectionSource implements SqlDatabase {

    private final ConnectionFactory settings;
    private final Driver driver;
    private final String url;
    private final Properties properties;

    @Override
    public Connection getConnection() throws SQLException {
        // Per the JDBC contract, connect returns null instead of throwing when the driver does not
        // accept this URL.
        return driver.connect(url, properties);
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public void commit() {}

    @Override
    public ConnectionFactory getSettings() {
        return settings;
    }
}
