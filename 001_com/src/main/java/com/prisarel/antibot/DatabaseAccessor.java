/*
 * Base for closeable accessors that keep a value together with connection source settings and a
 * JDBC connection, both fixed at construction.
 */
package com.prisarel.antibot;

import java.sql.Connection;

public abstract class DatabaseAccessor<T> extends ValueHolder<T> implements AutoCloseable {
	protected final ConnectionSource settings;
	protected final Connection connection;

	DatabaseAccessor(ConnectionSource settings, Connection connection, T value) {
		super(value);
		this.settings = settings;
		this.connection = connection;
	}
}
