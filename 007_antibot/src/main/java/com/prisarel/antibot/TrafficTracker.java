/*
 * Extends ChannelStatsSource with per-CaptchaPart buffer processing and PacketType snapshots.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface TrafficTracker extends ChannelStatsSource {

    void process(ByteBuf buf, CaptchaPart captchaPart);

    PacketType snapshot();

}
