/*
 * Chooses one ConnectionVerifier when the class loads, trying TitleSender, then
 * ReflectiveTitleSender, then FallbackTitleSender, and keeping the first whose constructor does
 * not throw. getInstance returns that same object every time.
 */
package com.prisarel.antibot;

public class InstanceHolder {

    private static ConnectionVerifier instance;
    static {
        try {
            instance = new TitleSender();
        } catch (Throwable t) {
            try {
                instance = new ReflectiveTitleSender();
            } catch (Throwable t2) {
                instance = new FallbackTitleSender();
            }
        }
    };
    static ConnectionVerifier getInstance() {
        return instance;
    }


}
