/*
 * Contract for verifying a player and showing a titled prompt with fade timings; getInstance
 * returns ANTIBOT.get().
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

public interface VerificationHandler {

    static VerificationHandler getInstance() {
        return ANTIBOT.get();
    }

    void verify(Player player);

    void sendCaptcha(Player player, String header, String subHeader, int fadeIn, int stay, int fadeOut);

}
