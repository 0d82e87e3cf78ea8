/*
 * The table is filled once in a static initializer, so it is ready before any switch reads it, and
 * ordinals left unassigned stay 0.
 */
package com.prisarel.antibot;

// maps EventType ordinals to the case numbers of a switch
class EventSwitchMap {

    static int[] eventTypeCases;
    private static int secondCase;
    private static int firstCase;
    private static int thirdCase;

    static {
        firstCase = 1;
        secondCase = 2;
        thirdCase = 3;
        eventTypeCases = new int[EventType.values().length];
        // Each store sits in its own try, so a missing enum constant raising NoSuchFieldError
        // skips only that entry.
        try {
            eventTypeCases[EventType.FIRST.ordinal()] = firstCase;
        } catch (NoSuchFieldError e) {}
        try {
            eventTypeCases[EventType.SECOND.ordinal()] = secondCase;
        } catch (NoSuchFieldError e) {}
        try {
            eventTypeCases[EventType.THIRD.ordinal()] = thirdCase;
        } catch (NoSuchFieldError e) {}
    }
}
