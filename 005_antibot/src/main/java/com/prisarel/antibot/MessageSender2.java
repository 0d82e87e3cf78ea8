/*
 * Sends text messages to players through one shared sender, with a blank line sent as an empty
 * message.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface MessageSender2 {

    static MessageSender2 getInstance() {
        return MessageSenderHolder.getSender();
    }

    void send(Player player, String message);

    default void sendBlank(Player player) {
        send(player, "");
    }
}
