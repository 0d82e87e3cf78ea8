/*
 * Sends chat text to a player; the shared instance is supplied by PlayerMessenger.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface MessageSender {

    static MessageSender getInstance() {
        return PlayerMessenger.getSender();
    }

    void send(Player player, String message);

    default void sendBlank(Player player) {
        send(player, "");
    }
}
