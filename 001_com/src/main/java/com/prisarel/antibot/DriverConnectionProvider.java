/*
 * Hands out JDBC connections by calling the Driver directly with a fixed URL and properties,
 * without pooling: each request opens a new connection and each release closes it.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public class DriverConnectionProvider implements ConnectionSource {

    private final Properties properties;
    private final ConnectionConfig config;
    private final Driver driver;
    private final String url;

    @Override
    public void shutdown() {
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Under the JDBC contract the driver returns null rather than throwing if it doesn't
        // accept this URL.
        return this.driver.connect(this.url, this.properties);
    }

    @Override
    public ConnectionConfig getSource() {
        return this.config;
    }

    DriverConnectionProvider(ConnectionConfig config2, Driver driver, String url, Properties properties) {
        this.config = config2;
        this.driver = driver;
        this.url = url;
        this.properties = properties;
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }
}
