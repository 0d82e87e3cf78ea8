/*
 * Turns a JSON object into UTF-8 bytes behind a one-byte header and back again. A header of 1
 * means the rest is deflated and 0 means it is stored as is. Decoding reads that flag and inflates
 * only when it is set. Implementers also provide listener registration, packet handling and
 * dispatch, and the three-argument handlePacket forwards to the four-argument form with a null
 * session.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface CompressedJsonCodec {

    static byte[] encodeJson(JSONObject settings, boolean deflate) {
        byte[] raw = ByteCollector.collectBytes(it -> it.write(settings.toString().getBytes(StandardCharsets.UTF_8)));
        return wrapPayload(raw, deflate);
    }

    static JSONObject decodeJson(byte[] data) {
        byte[] raw = unwrapPayload(data);
        return new JSONObject(new String(raw, StandardCharsets.UTF_8));
    }

    // utils

    static byte[] unwrapPayload(byte[] data) {
        // Any first byte other than 1 counts as uncompressed, and an empty array fails here, since
        // there is no header to read.
        boolean compressed = data[0] == 1;
        // The payload is everything after the header; for example, {0, 'a', 'b'} yields {'a',
        // 'b'}.
        byte[] payload = new byte[data.length - 1];
        System.arraycopy(data, 1, payload, 0, payload.length);
        if (compressed) {
            payload = Compression.inflate(payload);
        }
        return payload;
    }

    /**
     * Both branches build a buffer one byte longer than the payload and differ only in the flag
     * and whether the payload is deflated first.
     */
    static byte[] wrapPayload(byte[] payload, boolean deflate) {
        byte[] data;
        if (deflate) {
            payload = Compression.deflate(payload);
            data = new byte[payload.length + 1];
            data[0] = 1;
            System.arraycopy(payload, 0, data, 1, payload.length);
        } else {
            data = new byte[payload.length + 1];
            data[0] = 0;
            System.arraycopy(payload, 0, data, 1, payload.length);
        }
        return data;
    }

    void addListener(Object obj);

    void removeListener(Object obj);

    default boolean handlePacket(ConnectionMode mode, Object conn, byte[] data) {
        return this.handlePacket(null, mode, conn, data);
    }

    boolean handlePacket(PlayerSession session, ConnectionMode mode, Object conn, byte[] data);

    void dispatch(Object conn, Object output);

}
