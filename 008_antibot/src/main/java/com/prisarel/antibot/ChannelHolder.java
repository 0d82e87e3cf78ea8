/*
 * Interface whose default dispatch casts the implementer to ResultDelegate and forwards the packet
 * to its delegate.
 */
package com.prisarel.antibot;

public interface ChannelHolder
{
    default void dispatch(Packet packet) {
        ( (ResultDelegate)this ).getDelegate().dispatch(packet);
    }

    FileUpdater getHandler();
}
