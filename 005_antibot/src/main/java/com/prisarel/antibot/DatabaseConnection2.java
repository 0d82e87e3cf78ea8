/*
 * Implements SqlExecutor with no pooling: each getConnection call asks the stored Driver for a new
 * connection to the fixed url with the given properties, and releaseConnection closes it, so every
 * getConnection call needs a matching releaseConnection call.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseConnection2 implements SqlExecutor {

    private final Driver driver;
    private final Properties properties;
    private final DatabaseKinds settings;
    private final String url;

    /**
     * Package-private, so only code in this package can build one.
     */
    DatabaseConnection2(DatabaseKinds settings, Driver driver, String url, Properties properties) {
        this.settings = settings;
        this.driver = driver;
        this.url = url;
        this.properties = properties;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void release() {
        // nothing to release, every connection is closed on its own
    }

    @Override
    public DatabaseKinds getSettings() {
        return settings;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return driver.connect(url, properties);
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        // Closing ends the connection outright because nothing keeps it for reuse; the caller must
        // not touch it afterwards.
        connection.close();
    }
}
