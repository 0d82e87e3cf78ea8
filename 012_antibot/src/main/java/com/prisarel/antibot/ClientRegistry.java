/*
 * Keeps a concurrent set of player sessions and sends chat lines, titles and locale strings out to
 * them. Every send goes through forEachReady, which does nothing while the set is empty or while
 * the command handler reports no entries. Otherwise it calls back only the sessions that are
 * online, and broadcasts are also written to the error log.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ClientRegistry {

    /**
     * Title timings passed to each session's sendCommandData as fade-in, stay and fade-out.
     */
    private static int titleFadeIn = 0;
    private static int titleStay = 120;
    private static int titleFadeOut = 18;
    private static int logArgCount = 0;
    private static int chatArgCount = 0;
    private static int argCount = 0;

    private final CommandHandler server;
    /**
     * A concurrent key set lets sessions be added or removed while a send is iterating over them.
     */
    private final Set<PlayerSession> clients = ConcurrentHashMap.newKeySet();

    public void removeClient(PlayerSession session) {
        clients.remove(session);
    }

    public boolean hasClient(PlayerSession session) {
        return clients.contains(session);
    }

    public void broadcast(String message) {
        ErrorLogger.logWithArgs(message, new Object[logArgCount]);
        forEachReady(s -> s.log(ListenerMessages.messages.format(new Object[chatArgCount]) + message));
    }

    public int size() {
        return clients.size();
    }

    private void forEachReady(Consumer<PlayerSession> callback) {
        if (clients.isEmpty()) return;

        if (server.getAll().isEmpty()) return;

        clients.forEach(client -> {
            if (client.isOnline()) {
                callback.accept(client);
            }
        });
    }

    public void sendTitle(String title) {
        forEachReady(s -> s.sendCommandData(ListenerMessages.titleMessages.format(new Object[argCount]), title, titleFadeIn, titleStay, titleFadeOut));
    }

    public void sendMessage(String message) {
        forEachReady(s -> s.setLocale(message));
    }

    public void addClient(PlayerSession session) {
        clients.add(session);
    }

}
