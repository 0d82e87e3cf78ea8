/*
 * Loads classes from the given URLs, with the system loader's parent as its parent, so
 * application-classpath classes are not reached through it.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader extends URLClassLoader {

    static {
        // Must run in the subclass's static initializer for the loader to lock per class name.
        ClassLoader.registerAsParallelCapable();
    }

    public PluginClassLoader(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }

}
