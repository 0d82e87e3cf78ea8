// Stand-in for BungeeCord's proxy internals (not served by any registry): only the members that the project calls.
package net.md_5.bungee.connection;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.netty.PacketHandler;

public class InitialHandler extends PacketHandler {

    private final BungeeCord bungee;
    private final ListenerInfo listener;

    public InitialHandler(BungeeCord bungee, ListenerInfo listener) {
        this.bungee = bungee;
        this.listener = listener;
    }

    public ListenerInfo getListener() {
        return listener;
    }
}
