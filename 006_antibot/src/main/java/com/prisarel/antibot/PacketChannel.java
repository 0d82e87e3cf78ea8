/*
 * Defines a packet channel and its JSON payload format: encodeJson serializes a JSONObject to
 * UTF-8, and wrapPayload puts a flag byte in front, deflating the body when asked. parseJson
 * reverses this through unwrapPayload and reads the body as UTF-8 JSON. The three-argument
 * sendPacket delegates with a null player.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface PacketChannel {

    default boolean sendPacket(ChannelKey key, Object data, byte[] payload) {
        return sendPacket(null, key, data, payload);
    }

    boolean sendPacket(ConnectedPlayer player, ChannelKey channel, Object data, byte[] payload);

    void handleResponse(Object request, Object data);

    void handleError(Object request);

    void handleDisconnect(Object player);

    static byte[] encodeJson(JSONObject object, boolean compression) {
        return wrapPayload(CryptoUtils.buildBytes(out -> out.writeBytes(object.toString().getBytes(StandardCharsets.UTF_8))), compression);
    }

    static JSONObject parseJson(byte[] payload) {
        byte[] unwrapped = unwrapPayload(payload);
        return new JSONObject(new String(unwrapped, StandardCharsets.UTF_8));
    }

    // The first byte marks whether the rest is compressed
    static byte[] wrapPayload(byte[] payload, boolean compression) {
        byte[] data;
        if (compression) {
            // Deflation happens before the copy, so flag 1 comes before compressed data; an
            // uncompressed 3-byte body becomes 4 bytes starting with 0.
            payload = Compression.deflate(payload);
            data = new byte[1 + payload.length];
            data[0] = 1;
            System.arraycopy(payload, 0, data, 1, payload.length);
        } else {
            data = new byte[1 + payload.length];
            data[0] = 0;
            System.arraycopy(payload, 0, data, 1, payload.length);
        }
        return data;
    }

    static byte[] unwrapPayload(byte[] payload) {
        // Null or zero-length input is rejected; a one-byte input yields an empty body.
        if (payload == null || payload.length < 1) {
            throw new IllegalArgumentException("Payload is empty");
        }
        // Only a flag of 1 triggers inflation; any other first byte, not just 0, is treated as
        // uncompressed.
        boolean compression = payload[0] == 1;

        byte[] data = new byte[payload.length - 1];
        System.arraycopy(payload, 1, data, 0, data.length);
        if (compression) {
            data = Compression.inflate(data);
        }
        return data;
    }
}
