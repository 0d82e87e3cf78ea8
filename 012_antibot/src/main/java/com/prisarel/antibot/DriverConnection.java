package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.Generated;
import lombok.experimental.FieldDefaults;

@FieldDefaults(
         level = AccessLevel.PRIVATE,
         makeFinal = true
)
public class DriverConnection implements SqlDatabase {
   ConnectionPool2      pool;
   Properties          properties;
    String              jdbcUrl;
    Driver              driver;

   @Override
   public Connection getConnection() throws SQLException {
      return this.driver.connect(this.jdbcUrl, this.properties);
   }

   @Override
   public void releaseConnection(Connection connection) throws SQLException {
      connection.close();
   }

   @Override
   public ConnectionPool2 getSource() {
      return this.pool;
   }

   @Override
   public void close() {
   }

   @Generated
    DriverConnection(ConnectionPool2 pool, Driver driver, String jdbcUrl, Properties properties) {
      this.pool = pool;
      this.driver = driver;
      this.jdbcUrl = jdbcUrl;
      this.properties = properties;
   }
}
