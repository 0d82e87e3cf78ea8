package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader registered as parallel capable, permitting multiple threads
 * to load classes concurrently.
 */
public class ParallelUrlClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    /**
     * Builds directly on {@link URLClassLoader}, supplying the parent of the
     * system class loader as parent.
     *
     * @param  urls
     *         to plugin
     */
    public ParallelUrlClassLoader(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }

}
