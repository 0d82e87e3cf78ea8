/*
 * Sends packets to a player, or with a null player through sendPacketTo, and receives player
 * events. Its static helpers frame a payload behind one flag byte, 1 for deflated data and 0 for
 * raw data, and decodeFrame reverses that framing. JSON objects travel as UTF-8 text inside the
 * same frame.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface ConfigView {

    boolean sendPacket(PlayerHandle player, SendMode mode, Object source, byte[] data);

    default boolean sendPacketTo(SendMode type, Object object, byte[] data) {
        // Passes a null player to sendPacket.
        return sendPacket(null, type, object, data);
    }

    void handleEvent(Object player, Object object);

    void handleOpen(Object player);

    void handleClose(Object player);

    static byte[] encodeFrame(byte[] payload, boolean compressionEnabled) {
        byte[] encoded;
        if (compressionEnabled) {
            byte[] compressed = ArchiveUtils.deflate(payload);
            encoded = new byte[1 + compressed.length];
            encoded[0] = 1; // zip
            System.arraycopy(compressed, 0, encoded, 1, compressed.length);
        } else {
            encoded = new byte[1 + payload.length];
            encoded[0] = 0; // normal
            System.arraycopy(payload, 0, encoded, 1, payload.length);
        }
        return encoded;
    }

    static byte[] decodeFrame(byte[] data) {
        // Any flag byte other than 1 is read as uncompressed; for example {0, 65, 66} decodes to
        // {65, 66}, and an empty array throws ArrayIndexOutOfBoundsException.
        boolean compressed = data[0] == 1;
        byte[] raw = new byte[data.length - 1];
        System.arraycopy(data, 1, raw, 0, raw.length);
        if (compressed) {
            raw = ArchiveUtils.inflate(raw);
        }
        return raw;
    }

    static byte[] encodeJson(JSONObject json, boolean compressionEnabled) {
        // The JSON text is written as UTF-8 bytes and then framed with the compression choice
        // given.
        return encodeFrame(StreamUtils.buildBytes(s -> s.write(json.toString().getBytes(StandardCharsets.UTF_8))), compressionEnabled);
    }

    static JSONObject decodeJson(byte[] data) {
        byte[] raw = decodeFrame(data);
        String result = new String(raw, StandardCharsets.UTF_8);
        return new JSONObject(result);
    }
}
