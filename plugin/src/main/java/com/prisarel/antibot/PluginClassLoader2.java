/*
 * Loads classes from the given URLs and hands the parent loader straight to URLClassLoader.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader2 extends URLClassLoader {

	public PluginClassLoader2(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

}
