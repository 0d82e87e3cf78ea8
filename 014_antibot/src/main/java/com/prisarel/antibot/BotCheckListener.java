/*
 * Callbacks a connection guard uses: a nullable verdict per connection, and notices when
 * connections open, close or get blocked.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface BotCheckListener {

    @Nullable
    CheckResult checkConnection(JoinGuard channel, String connection, boolean checkBrand);

    void onConnectionOpened(JoinGuard channel);

    void onConnectionClosed(JoinGuard channel);

    void onAttemptBlocked(JoinGuard channel, String connection, int port);
}
