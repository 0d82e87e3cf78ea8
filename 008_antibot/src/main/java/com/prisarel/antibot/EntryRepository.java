/*
 * Declares lookup and storage of entries keyed by a ChannelSession2 and a name.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface EntryRepository {

    boolean isEnabled(ChannelSession2 type);

    boolean isLoaded(ChannelSession2 type);

    ConnectionState2 addEntry(ChannelSession2 type, int id, String name, int address, ConnectionInfo3 entry);

    /**
     * Returns null when no matching entry exists.
     */
    @Nullable
    ResultValue findEntry(ChannelSession2 type, String name);

    ClientState getRecord(ChannelSession2 type);
}
