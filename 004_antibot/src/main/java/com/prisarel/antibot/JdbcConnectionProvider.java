package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.Generated;

public class JdbcConnectionProvider implements SqlDatabase {

    private final ConnectionDialect source;
    private final Driver driver;
    private final String url;
    private final Properties properties;

    @Generated
    JdbcConnectionProvider(ConnectionDialect source, Driver driver, String url, Properties properties) {
        this.source = source;
        this.driver = driver;
        this.url = url;
        this.properties = properties;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return driver.connect(url, properties);
    }

    @Override
    public ConnectionDialect getSource() {
        return source;
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        conn.close();
    }

    @Override
    public void closeAll() {}
}
