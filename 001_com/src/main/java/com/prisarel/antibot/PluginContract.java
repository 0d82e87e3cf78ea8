/*
 * Gives implementers default setters that forward flags and module settings to the bootstrap they
 * expose.
 */
package com.prisarel.antibot;

public interface PluginContract {

    default void setFlags(int flags) {
        getBootstrap().setFlags(flags);
    }

    default void setModule(Module module) {
        getBootstrap().setModule(module);
    }

    AntiBotBootstrap getBootstrap();
}
