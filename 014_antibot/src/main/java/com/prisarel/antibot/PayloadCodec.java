/*
 * Declares handlers with start, update, stop and dispatch callbacks. Static helpers frame a byte
 * payload behind a one-byte compression flag and turn JSON objects into and out of that framing.
 * wrapPayload and unwrapPayload are inverses: a flag of 1 means the rest was deflated with
 * ZipUtils, and a flag of 0 means it is raw.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface PayloadCodec {

    /**
     * Example: {0, 7, 8} yields {7, 8}. Any flag other than 1 counts as uncompressed. A one-byte
     * array yields an empty result, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    static byte[] unwrapPayload(byte[] bytes) {
        // The first byte flags whether the remaining content is compressed.
        int compressed = bytes[0] == (byte) 1 ? 1 : 0;
        byte[] content = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, content, 0, content.length);
        if (compressed != 0) {
            content = ZipUtils.inflate(content);
        }
        return content;
    }

    default boolean dispatch(DataTarget target, Object data, byte[] payload) {
        // Forwards to dispatchTo with a null connection, so implementations receive null there.
        return dispatchTo(null, target, data, payload);
    }

    void onStart(Object context);

    void onUpdate(Object data, Object context);

    static byte[] wrapPayload(byte[] bytes, boolean compress) {
        byte[] result;
        if (compress) {
            byte[] deflated = ZipUtils.deflate(bytes);
            // Example: 3 deflated bytes give a 4-byte result with 1 at index 0 and the deflated
            // bytes at indexes 1 to 3.
            result = new byte[1 + deflated.length];
            result[0] = (byte) 1;
            System.arraycopy(deflated, 0, result, 1, deflated.length);
        } else {
            result = new byte[1 + bytes.length];
            result[0] = (byte) 0;
            System.arraycopy(bytes, 0, result, 1, bytes.length);
        }
        return result;
    }

    boolean dispatchTo(ClientConnection2 connection, DataTarget target, Object data, byte[] payload);

    static JSONObject parseJson(byte[] bytes) {
        byte[] content = unwrapPayload(bytes);
        // Decodes the content as UTF-8, the same charset encodeJson uses.
        String json = new String(content, StandardCharsets.UTF_8);
        return new JSONObject(json);
    }

    static byte[] encodeJson(JSONObject object, boolean compress) {
        // Serialises the object to text, writes its UTF-8 bytes through
        // EmbeddedResources.toByteArray, then frames the result with wrapPayload.
        return wrapPayload(EmbeddedResources.toByteArray(timeSource -> timeSource.write(object.toString().getBytes(StandardCharsets.UTF_8))), compress);
    }

    void onStop(Object context);
}
