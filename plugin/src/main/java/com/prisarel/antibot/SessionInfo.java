package com.prisarel.antibot;

import javax.annotation.Nullable;

/**
 * Holds a private username and a reason marked as possibly null.
 */
public class SessionInfo {
    private String username;

    @Nullable
    private String reason;
}
