/*
 * Models something that can receive chat: it has a name and permission checks, and formatted
 * messages go out through sendRaw. A player is told from the console by its type.
 */
package com.prisarel.antibot;

public interface ChatReceiver extends ValueProvider {
    String getName();

    default void sendFormatted(String message, Object... args) {
        this.sendRaw(String.format(message, args));
    }

    void sendRaw(String message);

    boolean hasPermission(String permission);

    default SenderKind getKind() {
        return this instanceof ConnectedPlayer ? SenderKind.PLAYER : SenderKind.CONSOLE;
    }
}
