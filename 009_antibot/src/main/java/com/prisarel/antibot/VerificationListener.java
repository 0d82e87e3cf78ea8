/*
 * Receives player events: join, chat message checks, input attempts and leaving.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface VerificationListener {
    public void onJoin(PlayerHandle player);

    /**
     * May return null.
     */
    @Nullable
    public ChatCheckResult checkMessage(PlayerHandle player, String message, boolean flag);

    public void onAttempt(PlayerHandle player, String input, int attempt);

    public void onLeave(PlayerHandle player);
}
