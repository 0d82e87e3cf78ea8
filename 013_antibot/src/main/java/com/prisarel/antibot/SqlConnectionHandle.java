/*
 * Pairs a ConnectionSource with a ConnectionPool to serve as a ConnectionProvider, handing out
 * pooled connections and shutting the pool down on close.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.SQLException;

public class SqlConnectionHandle
implements ConnectionProvider {
	private final ConnectionSource source;
	private final ConnectionPool pool;

	@Override
	public ConnectionSource beginTransaction() {
		// Returns the stored source as is; no transaction work happens here.
		return this.source;
	}

	@Override
	public Connection openConnection() {
		return this.pool.getConnection();
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		// Closes the given connection directly rather than going through the pool.
		conn.close();
	}

	@Override
	public void close() {
		// Shuts down the whole shared pool, not a single connection.
		this.pool.close();
	}

	SqlConnectionHandle(ConnectionSource source, ConnectionPool pool) {
		this.source = source;
		this.pool = pool;
	}
}
