package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionListener {

    /**
     * Implementations may return null, so callers must handle a missing holder.
     */
    @Nullable
    MessageHolder onMessage(ProxiedPlayer2 viewer, String message, boolean resend);

    void onLogin(ProxiedPlayer2 viewer);

    void onLogout(ProxiedPlayer2 viewer);

}
