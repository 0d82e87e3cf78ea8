/*
 * Default methods pass a proxy or an option index on to the loader from getDelegate.
 */
package com.prisarel.antibot;

public interface PacketForwarder {

    AntiBotCacheLoader getDelegate();

    default void forward(DelegatingProxy proxy) {
        getDelegate().setPlugin(proxy);
    }

    default void forwardIndex(int index) {
        getDelegate().getOption(index);
    }
}
