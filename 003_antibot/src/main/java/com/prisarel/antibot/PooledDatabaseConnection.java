/*
 * Opens each connection fresh through Driver.connect with the stored URL and properties, and
 * closes it on release, so disconnect has nothing left to close.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * The generated package-private constructor takes pool, driver, url and properties in field order.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class PooledDatabaseConnection implements SqlExecutor {

    private final ConfigTarget pool;
    private final Driver driver;
    private final String url;
    private final Properties properties;

    @Override
    public Connection getConnection() throws SQLException {
        // Per JDBC, Driver.connect returns null when the driver does not accept this URL.
        return driver.connect(this.url, this.properties);
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public void disconnect() {
        // connections are closed individually on release
    }

    @Override
    public ConfigTarget getDatabaseConfig() {
        return this.pool;
    }
}
