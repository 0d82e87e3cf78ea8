/*
 * A URLClassLoader that searches the given URLs with the given parent. It registers as parallel
 * capable so distinct classes can load concurrently.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader3
        extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public PluginClassLoader3(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
