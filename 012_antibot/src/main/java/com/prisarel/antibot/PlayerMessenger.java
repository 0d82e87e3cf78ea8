/*
 * Defines how text is sent to a Bukkit player; getInstance hands out the messenger from
 * PlayerMessengerProvider.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface PlayerMessenger {
    static PlayerMessenger getInstance() {
        return PlayerMessengerProvider.get();
    }

    void send(Player player, String message);

    /**
     * Passes an empty string to send, so implementations only need to define send.
     */
    default void sendBlank(Player player) {
        send(player, "");
    }
}
