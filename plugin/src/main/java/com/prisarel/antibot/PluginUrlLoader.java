/*
 * URL class loader whose parent is the system loader's parent, so classes on the application
 * classpath are not found through delegation.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginUrlLoader extends URLClassLoader {

    public PluginUrlLoader(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }
}
