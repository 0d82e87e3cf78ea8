/*
 * The contract the rest of the plugin uses to act on a connected player: readiness, identity,
 * locale and address, sending text, titles, packets and plugin payloads, resetting, and kicking.
 */
package com.prisarel.antibot;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface AntiBotPlayer extends MessageSink5 {

    boolean isReady();

    /**
     * Overrides MessageSink5's method with a generic return, so the caller picks the result type
     * by assignment.
     */
    @Override
    <T> T get3();

    PacketSender7 getProfile();

    void reset();

    void setName(String name);

    CompletableFuture<Void> sendText(String text);

    UUID getUniqueId();

    void sendPayload(BotPlugin<?> plugin, Mode3 mode, Object payload, byte[] data);

    String getAddressText();

    void showTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void send(Object packet);

    void kick(String reason);

    String getLocale();
}
