package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.Generated;

public class SessionRegistry2 {

    private static int formatFlags = Integer.reverse(503316480);
    private static int emptyArgCount = (0 >>> 76 | 0 << ~76 + 1) & ~0;
    private static int sourceIndex;
    private final UserRegistry plugin;
    private static int noArgCount;
    private final Set<BotSession> sessions = ConcurrentHashMap.newKeySet();
    private static int prefixLength = (0 >>> 101 | 0 << -101) & ~0;
    private static int defaultFlags = (0 >>> 176 | 0 << -176) & ~0;

    static {
        noArgCount = 0 >>> 81 | 0 << -81;
        SessionRegistry2.sourceIndex = 294912 >>> 174 | 294912 << ~174 + 1;
    }

    public void addSession(BotSession session) {
        this.sessions.add(session);
    }

    public void removeSession(BotSession session) {
        this.sessions.remove(session);
    }

    public boolean hasSession(BotSession session) {
        return this.sessions.contains(session);
    }

    private void forEachAuthenticated(Consumer<BotSession> consumer) {
        if (this.sessions.isEmpty()) {
            return;
        }
        if (this.plugin.getAll().isEmpty()) {
            return;
        }
        this.sessions.forEach(session -> {
            if (session.isOnline()) {
                consumer.accept(session);
            }
        });
    }

    public void logAndBroadcast(String message) {
        Logger2.log(message, new Object[emptyArgCount]);
        this.forEachAuthenticated(session -> session.log(MessageFormatter.LOG_PREFIX.format(new Object[prefixLength]) + message));
    }

    public void broadcast(String message) {
        this.forEachAuthenticated(session -> session.kick(message));
    }

    public void broadcastMessage(String message) {
        this.forEachAuthenticated(session -> session.connect(MessageFormatter.CONNECT_TEXT.format(new Object[noArgCount]), message, defaultFlags, formatFlags, SessionRegistry2.sourceIndex));
    }

    public int size() {
        return this.sessions.size();
    }

    @Generated
    public SessionRegistry2(UserRegistry plugin) {
        this.plugin = plugin;
    }
}
