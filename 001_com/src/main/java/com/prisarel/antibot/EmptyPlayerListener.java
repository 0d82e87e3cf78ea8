/*
 * A PlayerVerifier that does nothing: verify and forget both ignore every argument.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

final class EmptyPlayerListener implements PlayerVerifier {

    @Override
    public void verify(Player player, String apiSubject, String apiName, int id, int chartEventBase, int chartSlotOffset) {
    }

    @Override
    public void forget(Player player) {
    }
}
