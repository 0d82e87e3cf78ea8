// Stand-in for the Waterfall API (not served by any registry): only the members that the project calls.
package io.github.waterfallmc.waterfall.event;

import java.net.SocketAddress;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.plugin.Cancellable;

public class ConnectionInitEvent extends AsyncEvent<ConnectionInitEvent> implements Cancellable {

    private final SocketAddress remoteAddress;
    private final ListenerInfo listener;
    private boolean cancelled;

    public ConnectionInitEvent(SocketAddress remoteAddress, ListenerInfo listener, Callback<ConnectionInitEvent> done) {
        super(done);
        this.remoteAddress = remoteAddress;
        this.listener = listener;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public ListenerInfo getListener() {
        return listener;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
