/*
 * Holds a session's version, name, description, active flag, player bounds, four ConnectionAttempt
 * rule arrays and start and end times, filled by the all-args constructor in field order.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class PlayerSessionData {

    @Getter
    int version;

    @Getter
    String name;

    @Getter
    String description;

    @Getter
    boolean active;

    @Getter
    int minPlayers;

    @Getter
    int maxPlayers;

    @Getter
    ConnectionAttempt[] primaryRules;

    @Getter
    ConnectionAttempt[] secondaryRules;

    @Getter
    ConnectionAttempt[] blockedRules;

    @Getter
    ConnectionAttempt[] allowedRules;

    @Getter
    long startTime;

    @Getter
    long endTime;
}
