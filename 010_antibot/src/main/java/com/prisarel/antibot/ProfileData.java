package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok adds a getter per field and no setters; fields stay package-private.
 */
@Getter
@AllArgsConstructor
public class ProfileData {

    // declaration order defines the all-args constructor's parameter order
    int count;
    String label, description;
    boolean enabled;
    int limit, total;
    ConnectionAttempt[] entries, pending, finished;
    ConnectionAttempt[] failed;
    long createdAt, expiresAt;
}
