/*
 * Picks one PlayerNotifier when the class loads, falling back from TitleSender to TitleSender2 to
 * EmptyPlayerHandler if construction throws. getInstance returns it.
 */
package com.prisarel.antibot;

public class CodecProvider {

    private static PlayerNotifier instance;
    static {
        try {
            instance = new TitleSender();
        } catch (Throwable t) {
            try {
                instance = new TitleSender2();
            } catch (Throwable th) {
                instance = new EmptyPlayerHandler();
            }
        }
    }

    static PlayerNotifier getInstance() {
        return instance;
    }
}
