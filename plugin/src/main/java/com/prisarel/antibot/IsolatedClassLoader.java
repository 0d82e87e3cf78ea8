/*
 * Loads classes from the given URLs with the system loader's parent as parent. Classes on the
 * application classpath are therefore not visible through it, and only JDK classes are shared.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class IsolatedClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    public IsolatedClassLoader(URL[] urls) {
        super(urls, getSystemClassLoader().getParent());
    }
}
