package com.prisarel.antibot;

/**
 * The fields are private and never assigned here, so each stays 0.
 */
class FlagHolder {
    private static int flagB;
    private static int flagC;
    private static int flagD;

}
