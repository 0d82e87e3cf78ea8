/*
 * Hands out a new JDBC connection from the given Driver on each request and closes it when the
 * caller returns it. The provider keeps no connection of its own, so close() has nothing to
 * release.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok builds a package-private constructor taking the four final fields in declaration order.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DriverConnectionProvider implements SqlExecutor {

    private final ConfigSource config;
    private final Driver driver;
    private final String url;
    private final Properties properties;

    @Override
    public ConfigSource getDataSource() {
        return config;
    }

    /**
     * Empty, since every connection is owned by the caller and released through closeConnection.
     */
    @Override
    public void close() {

    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call opens a separate connection with the stored URL and properties; callers must
        // hand each one back to closeConnection.
        return driver.connect(url, properties);
    }
}
