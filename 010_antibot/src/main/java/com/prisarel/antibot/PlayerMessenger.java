/*
 * Chooses a single messenger once, at class load, from `ActionBarSender`, then
 * `ReflectiveChatSender`, then a no-op, and serves it through `get`.
 */
package com.prisarel.antibot;

public class PlayerMessenger {

    private static PlayerMessenger2 messenger;

    static {
        try {
            messenger = new ActionBarSender();
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            // fall back to ReflectiveChatSender if ActionBarSender is unavailable
            if (messenger == null) {
                messenger = new ReflectiveChatSender();
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // otherwise, messages are silently dropped
        if (messenger == null) {
            messenger = (player, message) -> {};
        }
    }

    /**
     * The value is never null, since the static block always ends by installing the no-op lambda.
     */
    static PlayerMessenger2 get() {
        return messenger;
    }
}
