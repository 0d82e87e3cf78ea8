package com.prisarel.antibot;

import io.netty.channel.Channel;

/**
 * معالج يعمل على قناة Netty لجلسة معينة.
 */
public interface ChannelMessageHandler {

    /**
     * يعالج القناة للجلسة المعطاة.
     *
     * @param channel قناة Netty
     * @param session الجلسة
     */
    void handle(Channel channel, PlayerSession2 session);

    /**
     * Does nothing by default, so implementations need not override it.
     */
    default void close() {}
}
