package com.prisarel.antibot;

import org.bukkit.entity.Player;

/**
 * Sends chat text to a player, and getInstance() supplies the MessageSenderImpl instance.
 */
public interface MessageSender {

    void send(Player player, String message);

    default void sendEmpty(Player player) {
        send(player, "");
    }

    static MessageSender getInstance() {
        return MessageSenderImpl.getInstance();
    }
}
