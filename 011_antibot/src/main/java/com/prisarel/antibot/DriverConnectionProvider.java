/*
 * Opens a JDBC connection on each request by calling the Driver directly with the stored URL and
 * properties; nothing is pooled, and closing a connection closes the real one.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DriverConnectionProvider implements SqlHelper {

    private final ConnectionSettings settings;
    private final Driver driver;
    private final String url;
    private final Properties properties;

    @Override
    public void rollback() {
    }

    @Override
    public ConnectionSettings getConnectionSource() {
        return settings;
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public Connection openConnection() throws SQLException {
        // Each call returns a new connection from the driver.
        return driver.connect(url, properties);
    }
}
