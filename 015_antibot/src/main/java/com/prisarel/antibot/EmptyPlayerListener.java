/*
 * VerificationHandler that ignores every call: sending a captcha and verifying a player both do
 * nothing.
 */
package com.prisarel.antibot;

import org.bukkit.entity.Player;

class EmptyPlayerListener implements VerificationHandler {
    @Override
    public void sendCaptcha(Player player, String sessionId, String answer, int width, int height, int maxAttempts) {}
    @Override
    public void verify(Player player) {}
}
