/*
 * Lets an implementer supply a channel name as a plain string.
 */
package com.prisarel.antibot;

public interface ChannelNameSource {
    String getChannelName();
}
