/*
 * Declares how a BotConnection is judged: bot and trusted tests, a plain or detailed evaluation,
 * and a lookup that may return null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface BotChecker {

    boolean isBot(BotConnection connection);

    boolean isTrusted(BotConnection connection);

    CheckResult evaluate(BotConnection connection);

    DetailedCheckResult evaluateDetailed(BotConnection connection, int protocolVersion, String hostname, int port, JoinContext context);

    @Nullable
    BotCheck lookup(BotConnection ip, String reason);
}
