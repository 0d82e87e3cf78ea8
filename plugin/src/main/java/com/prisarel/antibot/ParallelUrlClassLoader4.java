/*
 * URL class loader registered as parallel capable. Its parent is the system loader's parent, so
 * delegation skips the application classpath.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class ParallelUrlClassLoader4 extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public ParallelUrlClassLoader4(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }
}
