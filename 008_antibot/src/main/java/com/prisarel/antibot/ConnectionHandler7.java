/*
 * A handler reports whether it matches a channel, builds a connection state from login details,
 * and looks up a marker by channel and username.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface ConnectionHandler7 {

    boolean matches(ChannelSession2 channel);

    ConnectionState2 create(ChannelSession2 channel, int propertyCount, String originalUsername, int netty,
            ConnectionInfo3 platform);

    /** May return {@code null}. */
    @Nullable Marker9 find(ChannelSession2 channel, String username);
}
