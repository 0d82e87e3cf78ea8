// Stand-in for the relocated ncore library (not served by any registry): only the members that the project calls.
package com.prisarel.antibot.lib.ncore.bukkit.ui.chat;

import org.bukkit.entity.Player;

public abstract class ActionbarAPI {

    private static final ActionbarAPI API = new ActionbarAPI() {
        @Override
        public void send(Player player, String message) {
            player.sendActionBar(message);
        }
    };

    public static ActionbarAPI getApi() {
        return API;
    }

    public abstract void send(Player player, String message);
}
