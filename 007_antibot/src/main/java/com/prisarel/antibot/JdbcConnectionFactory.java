/*
 * Implements DatabaseAccess by asking a JDBC Driver for a new connection on every getConnection
 * call, using a fixed URL and property set, and closing that connection on release. No pool is
 * kept, so each connection obtained should be handed back to releaseConnection.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a package-private constructor that takes the four final fields in declaration
 * order.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class JdbcConnectionFactory implements DatabaseAccess {

    private final DatabaseType config;
    private final Driver driver;
    private final String url;
    private final Properties properties;

    @Override
    public Connection getConnection() throws SQLException {
        // Driver.connect returns null instead of throwing when the driver does not accept this
        // URL, so callers can receive null here.
        return driver.connect(this.url, this.properties);
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public DatabaseType getDatabase() {
        return config;
    }

    @Override
    public void disconnect() {

    }

}
