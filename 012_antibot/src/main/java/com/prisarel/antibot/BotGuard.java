/*
 * Declares lifecycle calls, a per-line check that reports whether a line is blocked, accessors for
 * two registrable handlers and several data holders, and a scheduler factory that takes one
 * boolean flag.
 */
package com.prisarel.antibot;

public interface BotGuard {

    void reset();

    void flush();

    void clear();

    void stop();

    void tick();

    Registrable getHandler();

    Registrable getFallbackHandler();

    boolean isBlocked(String line);

    ConfigAccessor getConfig();

    UserRegistry getSettings();

    ServerInfo2[] getEntries();

    CompressedJsonCodec getRegistry();

    StringDecoder5 getCache();

    TaskScheduler configure(boolean minecraft18);
}
