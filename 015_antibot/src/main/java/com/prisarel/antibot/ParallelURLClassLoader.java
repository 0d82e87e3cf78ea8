/*
 * URL class loader over the given URLs that can load classes in parallel.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class ParallelURLClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public ParallelURLClassLoader(URL[] urls) {
        // The parent is the system loader's parent, so application classpath classes are not
        // reached by delegation.
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }
}
