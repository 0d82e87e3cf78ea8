package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface BotGuard {

    /**
     * Looks up BotGuardProvider on every call; the interface itself stores no instance.
     */
    static BotGuard getInstance() {
        return BotGuardProvider.getInstance();
    }

    /**
     * Handles a joining player.
     */
    void handleJoin(Player player, String extra, String clientBrand, int clientVersion, int joinsInLastTick, int lastJoin);

    /**
     * Checks the specified player.
     *
     * @param player The player object.
     */
    void checkPlayer(Player player);
}
