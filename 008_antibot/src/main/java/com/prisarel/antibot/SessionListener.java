/*
 * Callbacks for a viewer's messages, login and logout; onMessage may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionListener {

    @Nullable
    MessageHolder onMessage(PlayerSender viewer, String message, boolean resend);

    void onLogin(PlayerSender viewer);

    void onLogout(PlayerSender viewer);

}
