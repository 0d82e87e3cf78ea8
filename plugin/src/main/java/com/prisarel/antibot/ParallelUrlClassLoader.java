/*
 * URL class loader whose parent is the system loader's parent, so classes come from its URLs or
 * the loaders above the application class path.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class ParallelUrlClassLoader extends URLClassLoader {

    static {
        // Must run in this subclass's static initializer, before any instance exists, for
        // concurrent loads to lock per class name.
        ClassLoader.registerAsParallelCapable();
    }

    public ParallelUrlClassLoader(URL[] urls) {
        super(urls, getSystemClassLoader().getParent());
    }
}
