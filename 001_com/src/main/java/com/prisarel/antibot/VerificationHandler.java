package com.prisarel.antibot;

import javax.annotation.Nullable;

/**
 * Four callbacks taking a PlayerConnection; verify also takes a message and a flag, and may return
 * null.
 */
public interface VerificationHandler {

    void onFailure(PlayerConnection account, String message, int state);

    @Nullable TextValue verify(PlayerConnection account, String message, boolean commandMode);

    void onJoin(PlayerConnection account);

    void onLeave(PlayerConnection account);

}
