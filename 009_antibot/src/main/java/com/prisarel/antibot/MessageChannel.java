/*
 * Defines a channel that receives messages, sends payloads to peers and handles disconnects, plus
 * static helpers for a one-byte-flagged frame format. encodeFrame puts 1 before the deflated
 * payload, or 0 before the raw payload, and decodeFrame reverses that. encodeJson builds its
 * payload from the JSON text's UTF-8 bytes through a DataWriter before framing, while decodeJson
 * reads the whole decoded frame back as UTF-8 JSON text.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface MessageChannel {

    void onMessage(Object sender);

    default boolean send(ChannelType2 type, Object peers, byte[] channel) {
        // Delegates to the full overload with a null session.
        return this.send(null, type, peers, channel);
    }

    boolean send(BotSession session, ChannelType2 type, Object peers, byte[] payload);

    void onDisconnect(Object sender);

    void notifyPeer(Object dispatcher, Object address);

    static byte[] encodeJson(JSONObject json, boolean compress) {
        return MessageChannel.encodeFrame(ResourceUtils.buildBytes(writer -> writer.writeByteArray(json.toString().getBytes(StandardCharsets.UTF_8))), compress);
    }

    // The first byte flags whether the rest of the frame is compressed.
    static byte[] encodeFrame(byte[] payload, boolean compress) {
        byte[] encoded;
        if (compress) {
            byte[] compressed = ArchiveUtil.deflate(payload);
            encoded = new byte[1 + compressed.length];
            encoded[0] = (byte)1;
            System.arraycopy(compressed, 0, encoded, 1, compressed.length);
        } else {
            encoded = new byte[1 + payload.length];
            encoded[0] = (byte)0;
            System.arraycopy(payload, 0, encoded, 1, payload.length);
        }
        return encoded;
    }

    static JSONObject decodeJson(byte[] data) {
        byte[] decoded = MessageChannel.decodeFrame(data);
        String json = new String(decoded, StandardCharsets.UTF_8);
        return new JSONObject(json);
    }

    static byte[] decodeFrame(byte[] data) {
        // Only a flag of exactly 1 triggers inflation; any other first byte is treated as
        // uncompressed, and an empty array fails on data[0].
        boolean compressed = data[0] == 1;
        byte[] payload = new byte[data.length - 1];
        System.arraycopy(data, 1, payload, 0, payload.length);
        if (compressed) {
            payload = ArchiveUtil.inflate(payload);
        }
        return payload;
    }

}
