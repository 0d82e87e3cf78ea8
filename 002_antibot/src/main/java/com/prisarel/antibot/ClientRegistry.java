/*
 * Keeps a concurrent set of LoginSession clients and sends messages out to them. The register,
 * unregister and query methods change or read the set. broadcast kicks clients, broadcastAlert
 * sends an action bar, and reportAll logs once and then sends a prefixed chat message. All three
 * go through forEachActive, which does nothing when the set is empty or the platform reports no
 * one, and skips clients that are not online.
 */
package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ClientRegistry {

    /**
     * Built on ConcurrentHashMap, so registration and broadcasting can run on different threads
     * without locking; adding the same client twice keeps one entry.
     */
    private final Set<LoginSession> clients = ConcurrentHashMap.newKeySet();
    private final PlatformApi server;
    /**
     * Passed unchanged as the last three arguments of sendActionBar; what they control is up to
     * LoginSession.
     */
    private static int flagA = 0;
    private static int flagB = 120;
    private static int flagC = 18;
    /**
     * Lengths of the all-null argument arrays given to the template format calls and the logger;
     * at zero, each template is formatted with no arguments.
     */
    private static int argCount = 0;
    private static int emptyArgCount = 0;
    private static int prefixArgCount = 0;

    public ClientRegistry(PlatformApi server) {
        this.server = server;
    }

    public void register(LoginSession client) {
        clients.add(client);
    }

    public void unregister(LoginSession client) {
        clients.remove(client);
    }

    public boolean isRegistered(LoginSession client) {
        return clients.contains(client);
    }

    public int size() {
        return clients.size();
    }

    public void broadcast(String reason) {
        forEachActive(client -> client.kickWithReason(reason));
    }

    public void broadcastAlert(String message) {
        forEachActive(client -> client.sendActionBar(MessageTemplates.alert.format(new Object[argCount]), message, flagA, flagB, flagC));
    }

    public void reportAll(String msg) {
        AppLogger.info(msg, new Object[emptyArgCount]);
        forEachActive(client -> client.sendMessage3(MessageTemplates.prefix.format(new Object[prefixArgCount]) + msg));
    }

    private void forEachActive(Consumer<LoginSession> consumer) {
        if (clients.isEmpty()) {
            return;
        }
        // Nothing to notify while the server reports no one online
        if (server.getAll().isEmpty()) {
            return;
        }
        // Iteration over a ConcurrentHashMap key set is weakly consistent: clients added or
        // removed during a broadcast may or may not be visited, and no exception is thrown.
        clients.forEach(client -> {
            if (!client.isOnline()) {
                return;
            }
            consumer.accept(client);
        });
    }
}
