/*
 * Decides how each new proxy connection gets its pipeline. When JoinGuard.isRateLimited() is true,
 * it fires ClientConnectEvent and closes the channel if a listener cancels it. If not cancelled,
 * it fires ConnectionInitEvent and finishes setup in that event's callback. Otherwise it installs
 * the delegate handler and attaches the four components right away. Both accepted paths run the
 * same two steps in the same order.
 */
package com.prisarel.antibot;

import io.github.waterfallmc.waterfall.event.ConnectionInitEvent;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;

import java.net.SocketAddress;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.event.ClientConnectEvent;
import net.md_5.bungee.netty.PipelineUtils;

public class ProxyConnectionInitializer implements ChannelInitListener {

    /**
     * These four fields and delegate are passed unchanged to attachComponents and installHandler
     * on both accepted paths.
     */
    final BungeeContext connectionGuard;
    final ConnectionFilter3 blocker;
    final AntiBotGuard sessionTracker;
    final CacheStore verifier;
    final ChannelHandler delegate;

    public ProxyConnectionInitializer(BungeeContext connectionGuard,
                                      ConnectionFilter3 blocker,
                                      AntiBotGuard sessionTracker,
                                      CacheStore verifier,
                                      ChannelHandler allowedPacketFilter) {
        this.connectionGuard = connectionGuard;
        this.blocker = blocker;
        this.sessionTracker = sessionTracker;
        this.verifier = verifier;
        this.delegate = allowedPacketFilter;
    }

    @Override
    public void initPipeline(ChannelInitializer<Channel> defaultInitializer, Channel ch, SocketAddress remoteAddress) {
        ListenerInfo listenerInfo = ch.attr(PipelineUtils.LISTENER).get();
        // When rate-limited, setup waits for listeners to resolve; otherwise it runs synchronously
        // within this call.
        if (JoinGuard.isRateLimited()) {
            ClientConnectEvent clientConnectEvent = new ClientConnectEvent(remoteAddress, listenerInfo);
            if (ProxyServer.getInstance().getPluginManager().callEvent(clientConnectEvent).isCancelled()) {
                // Closing here returns before any handler is installed, so the cancelled
                // connection gets no further setup.
                ch.close();
                return;
            }

            ConnectionInitEvent event = new ConnectionInitEvent(remoteAddress, listenerInfo,
                    (result, error) -> onInitResult(ch, listenerInfo, result, error));
            ProxyServer.getInstance().getPluginManager().callEvent(event);
        } else {
            installHandler(ch, listenerInfo, delegate);
            attachComponents(connectionGuard, blocker, sessionTracker, verifier, ch);
        }
    }

    /**
     * Completes the rate-limited path: a cancelled event closes the channel, otherwise the direct
     * branch's two steps run.
     */
    private void onInitResult(Channel ch, ListenerInfo listener, ConnectionInitEvent event, Throwable error) {
        if (event.isCancelled()) {
            ch.close();
            return;
        }

        installHandler(ch, listener, delegate);
        attachComponents(connectionGuard, blocker, sessionTracker, verifier, ch);
    }
}
