package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SessionGroup {

    private final PlayerRegistry serverContext;
    private final Set<BotSession> sessions = ConcurrentHashMap.newKeySet();

    public void addSession(BotSession session) {
        sessions.add(session);
    }

    public void removeSession(BotSession session) {
        sessions.remove(session);
    }

    public void broadcastUpdate(String message) {
        forEachAuthenticated(session -> session.updatePosition(MessageTemplates.prefix.format(new Object[0]), message, 0, 120, 18));
    }

    public int size() {
        return sessions.size();
    }

    private void forEachAuthenticated(Consumer<BotSession> action) {
        if (sessions.isEmpty()) {
            return;
        }

        if (serverContext.getAllProfiles().isEmpty()) {
            return;
        }

        sessions.forEach(session -> {
            if (session.isVerified()) {
                action.accept(session);
            }
        });
    }

    public void logAndBroadcast(String message) {
        ConsoleLogger.logFormat(message, new Object[0]);
        forEachAuthenticated(session -> session.log(MessageTemplates.suffix.format(new Object[0]) + message));
    }

    public void setBrand(String brand) {
        forEachAuthenticated(session -> session.setBrand(brand));
    }

    public boolean containsSession(BotSession session) {
        return sessions.contains(session);
    }
}
