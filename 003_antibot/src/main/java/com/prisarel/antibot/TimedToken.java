/*
 * Holds a named token with its creation and expiry times, fixed at construction.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class TimedToken {

    final String name;
    final long createdAt;
    final long expiresAt;

}
