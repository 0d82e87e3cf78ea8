/*
 * Runs parameterized SQL through JDBC prepared statements over connections from getConnection,
 * handing each connection back through closeConnection. execute, update and executeCheck finish
 * their work and close the statement and connection themselves. query, prepare and
 * beginTransaction instead pass the open connection, and statement where there is one, into the
 * object they return; on a SQLException during setup they close both and rethrow. bindParameters
 * binds the arguments in order for every method that takes them.
 */
package com.prisarel.antibot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.CheckReturnValue;

public interface SqlDatabase {

	/**
	 * On success the connection, statement and result set stay open inside QueryResult, so the
	 * caller must close it; only the failure path closes them here.
	 */
	@CheckReturnValue
	default QueryResult query(String sql, Object... objects) throws SQLException {
		Connection connection = this.getConnection();
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = connection.prepareStatement(sql);
			this.bindParameters(preparedStatement, objects);
			ResultSet resultSet = preparedStatement.executeQuery();
			return new QueryResult(this, connection, preparedStatement, resultSet);
		}
		catch (SQLException e) {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
			this.closeConnection(connection);
			throw e;
		}
	}

	default void execute(String sql, Object... objects) throws SQLException {
		Connection connection = this.getConnection();
		// The statement is closed by try-with-resources before the finally block returns the
		// connection, even when execution throws.
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql);){
			this.bindParameters(preparedStatement, objects);
			preparedStatement.execute();
		}
		finally {
			this.closeConnection(connection);
		}
	}

	default ValueResult<Integer> update(String sql, Object... objects) throws SQLException {
		Connection connection = this.getConnection();
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql);){
			this.bindParameters(preparedStatement, objects);
			// Wraps the row count from executeUpdate.
			ValueResult<Integer> result = new ValueResult<Integer>(preparedStatement.executeUpdate());
			return result;
		}
		finally {
			this.closeConnection(connection);
		}
	}

	/**
	 * The connection is taken over by DatabaseConnection and is not returned here.
	 */
	@CheckReturnValue
	default DatabaseConnection beginTransaction() throws SQLException {
		return new DatabaseConnection(this, this.getConnection());
	}

	/**
	 * Like query but without executing: the bound statement and its connection pass to
	 * PreparedQuery, which owns them from then on.
	 */
	@CheckReturnValue
	default PreparedQuery prepare(String sql, Object... objects) throws SQLException {
		Connection connection = this.getConnection();
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = connection.prepareStatement(sql);
			this.bindParameters(preparedStatement, objects);
			return new PreparedQuery(this, connection, preparedStatement);
		}
		catch (SQLException e) {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
			this.closeConnection(connection);
			throw e;
		}
	}

	ConnectionDialect getDatabase();

	/**
	 * JDBC parameter positions start at 1, so element 0 binds to position 1. A null element
	 * matches no instanceof test and reaches setObject with null.
	 */
	default void bindParameters(PreparedStatement statement, Object[] parameters) throws SQLException {
		for (int index = 0; index < parameters.length; ++index) {
			Object parameter = parameters[index];
			if (parameter instanceof String) {
				statement.setString(index + 1, (String)parameter);
				continue;
			}
			if (parameter instanceof Long) {
				statement.setLong(index + 1, (Long)parameter);
				continue;
			}
			if (parameter instanceof Integer) {
				statement.setInt(index + 1, (Integer)parameter);
				continue;
			}
			if (parameter instanceof Timestamp) {
				statement.setTimestamp(index + 1, (Timestamp)parameter);
				continue;
			}
			if (parameter instanceof byte[]) {
				statement.setBytes(index + 1, (byte[])parameter);
				continue;
			}
			// Any type not matched above, such as a Double or Boolean, is left to the driver's
			// setObject mapping.
			statement.setObject(index + 1, parameter);
		}
	}

	Connection getConnection() throws SQLException;

	void closeConnection(Connection connection) throws SQLException;

	default ValueResult<Boolean> executeCheck(String sql, Object... objects) throws SQLException {
		Connection connection = this.getConnection();
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql);){
			this.bindParameters(preparedStatement, objects);
			// execute returns true when the first result is a ResultSet and false for an update
			// count or no result, so this checks the kind of result, not whether rows exist.
			ValueResult<Boolean> result = new ValueResult<Boolean>(preparedStatement.execute());
			return result;
		}
		finally {
			this.closeConnection(connection);
		}
	}

	void closeAll() throws SQLException;
}
