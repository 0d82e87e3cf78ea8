package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Framing and JSON codecs for message payloads, plus the callbacks a message handler implements.
 */
public interface MessageHandler {

    static byte[] encodeJson(JSONObject obj, boolean compression) {
        return frame(ResourceLoader.buildBytes(pw -> pw.writeBytes(obj.toString().getBytes(StandardCharsets.UTF_8))), compression);
    }

    // Prefixes the payload with a flag byte: 1 when compressed, 0 otherwise
    static byte[] frame(byte[] data, boolean compression) {
        // Example: a 3-byte payload sent uncompressed becomes 4 bytes, {0, d0, d1, d2}.
        byte[] buf;
        if (compression) {
            byte[] compressed = ArchiveHelper.compress(data);
            buf = new byte[1 + compressed.length];
            buf[0] = 0x1;
            System.arraycopy(compressed, 0, buf, 1, compressed.length);
        } else {
            buf = new byte[1 + data.length];
            buf[0] = 0x0;
            System.arraycopy(data, 0, buf, 1, data.length);
        }
        return buf;
    }

    static JSONObject decodeJson(byte[] data) {
        byte[] unframed = unframe(data);
        String text = new String(unframed, StandardCharsets.UTF_8);
        return new JSONObject(text);
    }

    static byte[] unframe(byte[] data) {
        // Any first byte other than 1 means uncompressed; an empty array throws
        // ArrayIndexOutOfBoundsException.
        boolean compressed = data[0] == 0x1;
        byte[] rest = new byte[data.length - 1];
        System.arraycopy(data, 1, rest, 0, rest.length);
        return compressed ? ArchiveHelper.decompress(rest) : rest;
    }

    boolean dispatch(PlayerSession session, ChannelMode handler, Object packet, byte[] data);

    default boolean invoke2(ChannelMode mode, Object packet, byte[] data) {
        // Dispatches with no session attached.
        return dispatch(null, mode, packet, data);
    }

    void onResponse(Object requestId);

    void onRequest(Object requestId);

    void onEvent(Object eventName, Object data);

}
