/*
 * Default methods forward to SenderContext.getSender(), so implementers must also implement
 * SenderContext or ClassCastException results.
 */
package com.prisarel.antibot;

public interface MessageSender3 {
    AntiBotLoader getSession();
    default void send(BotSession session) {
        ((SenderContext) this).getSender().send(session);
    }
    default void sendCode(int code) {
        ((SenderContext) this).getSender().sendCode(code);
    }
}
