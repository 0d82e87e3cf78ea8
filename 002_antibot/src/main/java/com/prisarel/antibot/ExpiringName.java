/*
 * Immutable holder pairing a name with its creation and expiry timestamps.
 */
package com.prisarel.antibot;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ExpiringName {
    final String name;
    final long createdAt;
    final long expiresAt;
}
