// Stand-in for BungeeCord's proxy internals (not served by any registry): only the members that the project calls.
package net.md_5.bungee.netty;

import io.netty.channel.ChannelInboundHandlerAdapter;

public class HandlerBoss extends ChannelInboundHandlerAdapter {

    private PacketHandler handler;

    public void setHandler(PacketHandler handler) {
        this.handler = handler;
    }
}
