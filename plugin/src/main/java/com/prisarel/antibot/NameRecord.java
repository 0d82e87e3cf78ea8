/*
 * Immutable holder for a first name and a last name, plus an optional nickname.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class NameRecord {

    final String lastName;
    final String firstName;
    /**
     * Null when no nickname is given.
     */
    @Nullable
    final String nickname;

    public NameRecord(String firstName, String lastName, @Nullable String nickname) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickname = nickname;
    }

}
