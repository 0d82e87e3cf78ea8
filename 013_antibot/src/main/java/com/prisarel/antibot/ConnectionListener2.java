/*
 * Declares callbacks for a session entering and leaving, for a named check reporting an action
 * code, and for resolving kick text, which may be null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionListener2 {

    void onEnter(SessionKey connection);

    void onExit(SessionKey connection);

    void onAction(SessionKey connection, String checkName, int action);

    @Nullable
    NullableText resolveAction(SessionKey connection, String kickMessage, boolean denied);

}
