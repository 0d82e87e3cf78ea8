/*
 * Chooses one shared BotAction at class load: a TitleSender, else a ReflectiveTitleSender if that
 * constructor threw, else an EmptyPlayerListener, so getInstance never returns null.
 */
package com.prisarel.antibot;

public class ImplHolder {

    private static BotAction instance;

    static {
        try {
            instance = new TitleSender();
        } catch (ReflectiveOperationException e) {
        }
        try {
            if (instance == null) {
                instance = new ReflectiveTitleSender();
            }
        } catch (ReflectiveOperationException e) {
        }
        if (instance == null) {
            instance = new EmptyPlayerListener();
        }
    }

    static BotAction getInstance() {
        return instance;
    }
}
