/*
 * Sends messages to players through a shared instance obtained from MessageSenderHolder; sendEmpty
 * sends an empty message.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface MessageSender {

    default void sendEmpty(Player player) {
        send(player, "");
    }

    void send(Player player, String message);

    static MessageSender getInstance() {
        return MessageSenderHolder.getSender();
    }
}
