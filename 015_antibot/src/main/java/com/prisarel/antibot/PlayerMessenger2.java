/*
 * Defines how text is sent to a player, with a blank-message shortcut and a shared default sender
 * taken from MessageSenderHolder.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface PlayerMessenger2 {

    static PlayerMessenger2 defaultSender() {
        return MessageSenderHolder.getSender();
    }

    default void sendBlank(Player player) {
        send(player, "");
    }

    void send(Player player, String message);

}
