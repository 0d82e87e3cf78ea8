package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.Generated;

public class DriverConnectionSource
implements ConnectionProvider {
    private final ConnectionInfo settings;
    private final Properties properties;
    private final String url;
    private final Driver driver;

    @Override
    public ConnectionInfo getSettings() {
        return this.settings;
    }

    @Override
    public Connection openConnection() throws SQLException {
        return this.driver.connect(this.url, this.properties);
    }

    @Override
    public void reset() {
    }

    @Generated
    DriverConnectionSource(ConnectionInfo connectionInfo, Driver driver, String string, Properties properties) {
        this.settings = connectionInfo;
        this.driver = driver;
        this.url = string;
        this.properties = properties;
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }
}
