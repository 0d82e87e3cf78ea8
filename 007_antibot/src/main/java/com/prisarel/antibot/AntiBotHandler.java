/*
 * Declares alert and reset operations that take a player, and a static accessor for the
 * implementation.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface AntiBotHandler {
    
    void sendAlert(Player player, String info, String type, int connections, int duration, int available);
    
    void reset(Player player);

    /**
     * Delegates to the implementation's own singleton accessor.
     */
    static AntiBotHandler getInstance() {
        return AntiBotHandlerImpl.getInstance();
    }
}
