/*
 * Class loader over the given URLs, kept apart from the application classpath.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class UrlClassLoader extends URLClassLoader {

    public UrlClassLoader(URL[] urls) {
        // Uses the system loader's parent, so application classpath classes are not found through
        // delegation.
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }
}
