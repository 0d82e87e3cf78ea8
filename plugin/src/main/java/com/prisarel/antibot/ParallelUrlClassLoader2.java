/*
 * Parallel-capable URL class loader whose parent skips the system loader, hiding application
 * classpath classes.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class ParallelUrlClassLoader2
        extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    public ParallelUrlClassLoader2(URL[] url) {
        super(url, ClassLoader.getSystemClassLoader().getParent());
    }
}
