/*
 * Frames byte payloads with a one-byte compression flag and converts JSON objects to and from such
 * frames. Implementations also handle connect and disconnect events and dispatch payloads to
 * players or channels. serializeJson runs the UTF-8 JSON through StreamCodec.transform before
 * framing, while parseJson only unframes and decodes UTF-8.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface MessageCodec {
    static JSONObject parseJson(byte[] data) {
        byte[] unwrapped = unwrapPayload(data);
        String jsonString = new String(unwrapped, StandardCharsets.UTF_8);
        return new JSONObject(jsonString);
    }

    void onConnect(Object handle);

    void onDisconnect(Object handle);

    boolean dispatch(AntiBotPlayer target, ActionType action, Object channel, byte[] payload);

    void handle(Object handle, Object message);

    // The first byte flags whether the rest of the payload is compressed.
    static byte[] wrapPayload(byte[] data, boolean compressed) {
        byte[] payload;
        if (compressed) {
            byte[] compressedData = ArchiveUtil.compress(data);
            payload = new byte[1 + compressedData.length];
            payload[0] = 1;
            System.arraycopy(compressedData, 0, payload, 1, compressedData.length);
        } else {
            payload = new byte[1 + data.length];
            payload[0] = 0;
            System.arraycopy(data, 0, payload, 1, data.length);
        }
        return payload;
    }

    /**
     * Any first byte other than 1 counts as uncompressed, and an empty array throws
     * ArrayIndexOutOfBoundsException when payload[0] is read.
     */
    static byte[] unwrapPayload(byte[] payload) {
        boolean compressed = payload[0] == 1;
        byte[] data = new byte[payload.length - 1];
        System.arraycopy(payload, 1, data, 0, data.length);
        return compressed ? ArchiveUtil.decompress(data) : data;
    }

    static byte[] serializeJson(JSONObject json, boolean compress) {
        byte[] encoded = StreamCodec.transform(codec -> codec.apply(json.toString().getBytes(StandardCharsets.UTF_8)));
        return MessageCodec.wrapPayload(encoded, compress);
    }

    /**
     * Sends with no target player by passing null as the target to dispatch.
     */
    default boolean sendVia(ActionType action, Object channel, byte[] payload) {
        return dispatch(null, action, channel, payload);
    }
}
