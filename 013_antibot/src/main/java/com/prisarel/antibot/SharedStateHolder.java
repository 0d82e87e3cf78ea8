package com.prisarel.antibot;

public class SharedStateHolder {
    private static ProfileManager sharedInstance;

    public static ProfileManager getSharedInstance() {
        return sharedInstance;
    }

    public static void setSharedInstance(ProfileManager instance) {
        sharedInstance = instance;
    }
}
