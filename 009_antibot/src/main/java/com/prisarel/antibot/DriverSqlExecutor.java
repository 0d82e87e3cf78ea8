/*
 * Wraps a JDBC Driver, a URL and connection properties as an SqlExecutor tagged with a DriverKind.
 * Each openConnection call asks the driver for a new connection, and releaseConnection closes the
 * one it is given, so connections are never pooled or reused.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DriverSqlExecutor implements SqlExecutor {
    @Getter
    private final DriverKind session;
    /**
     * The driver, url and properties are fixed at construction and passed unchanged to every
     * connect call.
     */
    private final Driver driver;
    private final String url;
    private final Properties properties;

    @Override
    public void close() {
    }

    @Override
    public Connection openConnection() throws SQLException {
        return driver.connect(url, properties);
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }
}
