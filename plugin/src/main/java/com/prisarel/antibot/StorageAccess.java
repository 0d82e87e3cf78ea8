/*
 * Abstracts per-plugin storage by name: values, string lists, key sets, and saving or loading
 * files.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface StorageAccess {

	File dataFolder();

	void putValue(Object plugin, String name, Object object);

	List<String> putList(Object plugin, String name, List<String> owner);

	/**
	 * clear does nothing unless an implementation overrides it.
	 */
	default void clear(Object plugin, String name) {}

	boolean contains(Object plugin, String name);

	Object get(Object plugin, String name);

	void save(Object plugin, File file);

	Object load(File file);

	Set<String> keys(Object plugin, String name);
}
