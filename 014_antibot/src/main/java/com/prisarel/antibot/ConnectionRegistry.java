package com.prisarel.antibot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Keeps track of registered clients and sends messages to those of them that are online.
 */
public class ConnectionRegistry {

    /**
     * A concurrent key set lets clients register or unregister while a broadcast iterates. Adding
     * a client twice has no effect.
     */
    private final Set<JoinGuard> clients = ConcurrentHashMap.newKeySet();
    private final ProfileRegistry settings;

    public ConnectionRegistry(ProfileRegistry settings) {
        this.settings = settings;
    }

    /**
     * Adds a player connection to the broadcast registry.
     *
     * @param connection the client to register
     */
    public void register(JoinGuard connection) {
        clients.add(connection);
    }

    /**
     * Removes a player connection from the broadcast registry.
     *
     * @param connection the client to remove
     */
    public void unregister(JoinGuard connection) {
        clients.remove(connection);
    }

    /**
     * @return the number of registered clients
     */
    public int size() {
        return clients.size();
    }

    /**
     * @return true if the given connection is registered
     */
    public boolean contains(JoinGuard connection) {
        return clients.contains(connection);
    }

    /**
     * Sends the given text together with the header message to all online clients.
     *
     * @param layoutKey the text to send
     */
    public void broadcastFormatted(String layoutKey) {
        // The header is formatted with an empty argument array and passed to connect together with
        // the text and three fixed numbers.
        forEachVerified(connection -> connection.connect(Messages.HEADER.format(new Object[argCount]), layoutKey,
                levelIndex, colorIndex, styleIndex));
    }

    /**
     * Sends the given text to all online clients.
     *
     * @param message the message to send
     */
    public void broadcast(String message) {
        forEachVerified(connection -> connection.setHostName(message));
    }

    /**
     * Logs a message locally and sends it, prefixed, to all online clients.
     *
     * @param message the message to log and broadcast
     */
    public void logAndBroadcast(String message) {
        // The message is logged even when no client receives it.
        Logger2.log(message, new Object[emptyArgCount]);
        forEachVerified(connection -> connection.sendMessage(Messages.PREFIX.format(new Object[prefixIndex]) + message));
    }

    /**
     * Runs the consumer for each online client, as long as the settings list is not empty.
     */
    private void forEachVerified(Consumer<JoinGuard> consumer) {
        // Nothing is sent when the settings list is empty, even if clients are registered.
        if (clients.isEmpty()) {
            return;
        }
        if (settings.listAll().isEmpty()) {
            return;
        }
        clients.forEach(connection -> {
            // Offline clients stay registered but are skipped, so size() can count clients who get
            // nothing.
            if (connection.isOnline()) {
                consumer.accept(connection);
            }
        });
    }

    private static final int emptyArgCount = 0x0;
    private static final int prefixIndex = 0x0;
    private static final int argCount = 0x0;
    private static final int styleIndex = 0x12;
    private static final int levelIndex = 0x0;
    private static final int colorIndex = 0x78;
}
