/*
 * A URLClassLoader subclass that registers itself as parallel capable, so loads of different class
 * names can proceed concurrently.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class ParallelUrlClassLoader5 extends URLClassLoader {
    static {
        // Registration must happen in this subclass's own static initializer to take effect for
        // its instances.
        ClassLoader.registerAsParallelCapable();
    }

    public ParallelUrlClassLoader5(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
