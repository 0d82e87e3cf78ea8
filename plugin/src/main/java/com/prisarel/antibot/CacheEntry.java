/*
 * Holds a label with creation and expiry times as private long fields.
 */
package com.prisarel.antibot;

public class CacheEntry {
    private String label;

    private long createdAt;

    private long expiresAt;
}
