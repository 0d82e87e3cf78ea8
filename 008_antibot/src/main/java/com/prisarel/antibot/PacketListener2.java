package com.prisarel.antibot;

public interface PacketListener2 {
    void handleRead(ProxiedPlayer2 proxiedPlayer);

    void handleWrite(ProxiedPlayer2 proxiedPlayer);
}
