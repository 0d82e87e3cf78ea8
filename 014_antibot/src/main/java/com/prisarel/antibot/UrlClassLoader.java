package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URL class loader whose parent is the parent of the system class loader.
 */
public class UrlClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public UrlClassLoader(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }

}
