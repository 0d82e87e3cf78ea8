/*
 * Frames byte payloads as one flag byte, 1 for deflated and 0 for raw, followed by the body, and
 * layers UTF-8 JSON on top of that. For example, encodeFrame({7, 8}, false) yields {0, 7, 8}, and
 * decodeFrame turns it back into {7, 8}.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface JsonFrameCodec {

    boolean validateWith(BotSession session, ActionType type, Object uuid, byte[] check);

    default boolean validate(ActionType type, Object uuid, byte[] check) {
        // Delegates with a null session.
        return validateWith(null, type, uuid, check);
    }

    void reply(Object channel);

    void dispatch(Object channel, Object uuid);

    void receive(Object channel);

    static JSONObject decodeJson(byte[] bytes) {
        byte[] frame = decodeFrame(bytes);
        String json = new String(frame, StandardCharsets.UTF_8);
        return new JSONObject(json);
    }

    static byte[] decodeFrame(byte[] bytes) {
        // Any flag other than 1 is treated as raw, and an empty array fails on this read.
        boolean compressed = bytes[0] == 1;
        byte[] payload = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, payload, 0, payload.length);
        if (compressed) {
            payload = CompressionUtils.inflate(payload);
        }
        return payload;
    }

    static byte[] encodeJson(JSONObject json, boolean compressed) {
        // Serializes the JSON to UTF-8 bytes through StreamUtils.buildBytes before framing.
        return encodeFrame(StreamUtils.buildBytes(s -> s.writeBytes(json.toString().getBytes(StandardCharsets.UTF_8))), compressed);
    }

    static byte[] encodeFrame(byte[] bytes, boolean compressed) {
        byte[] packet;
        if (compressed) {
            byte[] compressedBytes = CompressionUtils.deflate(bytes);
            packet = new byte[1 + compressedBytes.length];
            packet[0] = 1;
            System.arraycopy(compressedBytes, 0, packet, 1, compressedBytes.length);
        } else {
            packet = new byte[1 + bytes.length];
            packet[0] = 0;
            System.arraycopy(bytes, 0, packet, 1, bytes.length);
        }
        return packet;
    }
}
