/*
 * URL class loader registered as parallel capable, whose parent is the system loader's parent
 * instead of the system loader.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class ParallelUrlClassLoader3 extends URLClassLoader {

    static {
        // Registration only takes effect when called from the subclass's own static initializer,
        // before any instance exists.
        ClassLoader.registerAsParallelCapable();
    }

    public ParallelUrlClassLoader3(URL[] urls) {
        // Using the system loader's parent means application class path classes are not found
        // through delegation, only those in the given URLs or higher loaders.
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }
}
