/*
 * Interface answering per-connection questions: online and verified status, player data, and a
 * cached entry looked up by uuid that may be null.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface SessionManager2 {

    boolean isOnline(ChannelSession2 connection);

    boolean isVerified(ChannelSession2 connection);

    @Nullable Marker9 getCachedEntry(ChannelSession2 connection, String uuid);

    ClientState getPlayerData(ChannelSession2 connection);

}
