/*
 * A URLClassLoader loading classes from the given URLs, with the standard parent-first delegation.
 */
package com.prisarel.antibot;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader4 extends URLClassLoader {

  public PluginClassLoader4(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }
}
