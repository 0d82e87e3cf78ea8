/*
 * A logging contract with error, debug, info and warn levels; only error also takes a Throwable.
 */
package com.prisarel.antibot;

public interface PluginLogger2 extends Supplier2 {
    void error(String s, Throwable t);

    void debug(String s);

    void info(String s);

    void warn(String s);
}
