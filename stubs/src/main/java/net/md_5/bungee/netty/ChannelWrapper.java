// Stand-in for BungeeCord's proxy internals (not served by any registry): only the members that the project calls.
package net.md_5.bungee.netty;

import io.netty.channel.Channel;

public class ChannelWrapper {

    private final Channel ch;

    public ChannelWrapper(Channel ch) {
        this.ch = ch;
    }

    public Channel getHandle() {
        return ch;
    }
}
