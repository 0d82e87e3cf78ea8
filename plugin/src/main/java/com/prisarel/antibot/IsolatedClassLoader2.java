/*
 * URL class loader parented to the system loader's parent, so application classpath classes stay
 * hidden; it loads in parallel.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class IsolatedClassLoader2 extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public IsolatedClassLoader2(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }
}
