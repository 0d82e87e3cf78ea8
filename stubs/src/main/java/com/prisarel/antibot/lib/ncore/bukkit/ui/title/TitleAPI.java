// Stand-in for the relocated ncore library (not served by any registry): only the members that the project calls.
package com.prisarel.antibot.lib.ncore.bukkit.ui.title;

import org.bukkit.entity.Player;

public abstract class TitleAPI {

    private static final TitleAPI API = new TitleAPI() {
        @Override
        public void send(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }

        @Override
        public void reset(Player player) {
            player.resetTitle();
        }
    };

    public static TitleAPI getApi() {
        return API;
    }

    public abstract void send(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut);

    public abstract void reset(Player player);
}
