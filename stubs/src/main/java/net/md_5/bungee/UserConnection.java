// Stand-in for BungeeCord's proxy internals (not served by any registry): only the members that the project calls.
package net.md_5.bungee;

import net.md_5.bungee.netty.ChannelWrapper;

public final class UserConnection {

    private final ChannelWrapper ch;

    public UserConnection(ChannelWrapper ch) {
        this.ch = ch;
    }

    public ChannelWrapper getCh() {
        return ch;
    }
}
