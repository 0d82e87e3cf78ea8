package com.prisarel.antibot;

public class ServiceLocator {

    static private VerificationHandler instance;

    // Falls back to the next implementation when the preferred one cannot be created.
    static {
        try {
            instance = new PlayerTitleSender();
        } catch (Throwable ignored0) {
            try {
                instance = new PlayerTitleSender2();
            } catch (Throwable ignored1) {
                instance = new EmptyPlayerListener();
            }
        }
    }

    static VerificationHandler getInstance() {
        return instance;
    }
}
