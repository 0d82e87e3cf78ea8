/*
 * Declares what a player session offers: calls such as configure, tick, reset, close and
 * disconnect, a permission check, and accessors for its channel, handlers, codec, writer and
 * storage.
 */
package com.prisarel.antibot;

public interface PlayerSession2 {

    void disconnect();

    BotCoreHandle configure(boolean checked);

    void tick();

    void close();

    ChannelDirection getChannel();

    SessionHandle[] getHandles();

    MessageCodec getInfo();

    ChannelDirection getHandler();

    ProtectedRecord getChannelHandler();

    PlayerManager getWriter();

    boolean hasPermission(String permission);

    void reset();

    void clearSession();

    StorageBackend getConfig();

}
