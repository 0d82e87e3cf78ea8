/*
 * Callbacks across a bot session's verification: start, kick with reason and code, stop, and
 * nullable name lookup.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface VerificationListener {

    void onStart(BotSession data);

    void onKick(BotSession data, String reason, int code);

    void onStop(BotSession data);

    @Nullable
    NullableString lookup(BotSession data, String nickName, boolean hasValidUsername);

}
