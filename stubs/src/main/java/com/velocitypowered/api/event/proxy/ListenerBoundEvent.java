// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.network.ListenerType;

import java.net.InetSocketAddress;

public final class ListenerBoundEvent {

    private final InetSocketAddress address;
    private final ListenerType listenerType;

    public ListenerBoundEvent(InetSocketAddress address, ListenerType listenerType) {
        this.address = address;
        this.listenerType = listenerType;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public ListenerType getListenerType() {
        return listenerType;
    }
}
