/*
 * Callbacks for a session's lifecycle: connect, disconnect, an authentication step whose result
 * may be null, and login with a numeric key.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionHandler {

    void onConnect(AntiBotSession client);

    void onDisconnect(AntiBotSession client);

    @Nullable
    NullableText authenticate(AntiBotSession client, String nick, boolean premium);

    void onLogin(AntiBotSession session, String nick, int key);

}
