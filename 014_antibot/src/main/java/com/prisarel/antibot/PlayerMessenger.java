/*
 * Sends messages to players through one method, with a shared instance supplied by
 * MessageSenderHolder.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface PlayerMessenger {
    default void sendBlank(Player player) {
        send(player, "");
    }

    void send(Player player, String message);

    static PlayerMessenger instance() {
        return MessageSenderHolder.getSender();
    }
}
