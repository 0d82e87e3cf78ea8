package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class IsolatedUrlClassLoader extends URLClassLoader {
    public IsolatedUrlClassLoader(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent());
    }
}
