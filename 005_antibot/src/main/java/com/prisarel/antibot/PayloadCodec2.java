/*
 * Defines how payloads reach players and how JSON payloads become bytes. wrap puts a flag byte in
 * front of the payload: 1 means the rest is deflated and 0 means it is stored as is. unwrap
 * reverses this. encode and decode2 build on these helpers for JSON.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface PayloadCodec2 {

    void accept(Object verification, Object message);

    boolean sendFrame(AntiBotSession session, ConnectionInfo player, Object rawPlayer, byte[] data);

    static byte[] unwrap(byte[] data) {
        // Only a first byte of exactly 1 means compressed; any other value returns the rest
        // unchanged. An empty array throws because data[0] does not exist.
        boolean flag = data[0] == 1;
        final byte[] remainingBytes = new byte[data.length - 1];
        System.arraycopy(data, 1, remainingBytes, 0, remainingBytes.length);
        if (flag) {
            return CompressionUtil.inflate(remainingBytes);
        }
        return remainingBytes;
    }

    default boolean send(ConnectionInfo player, Object rawPlayer, byte[] data) {
        // Sends without a session by passing null to sendFrame.
        return sendFrame(null, player, rawPlayer, data);
    }

    void onConnect(Object player);

    static JSONObject decode2(byte[] data) {
        // The bytes after the flag are read straight as UTF-8 JSON text.
        data = unwrap(data);
        String str = new String(data, StandardCharsets.UTF_8);
        return new JSONObject(str);
    }

    static byte[] encode(JSONObject json, boolean compressed) {
        // The JSON text is written through writeWithDataStream as a byte array before the flag
        // byte is added.
        byte[] b = EncryptedResources.writeWithDataStream(dataOutput -> {
            dataOutput.writeByteArray(json.toString().getBytes(StandardCharsets.UTF_8));
        });
        return wrap(b, compressed);
    }

    void onDisconnect(Object player);

    // The leading byte flags whether the rest is compressed.
    static byte[] wrap(byte[] data, boolean compress) {
        final byte[] finalByte;
        if (compress) {
            final byte[] compressedData = CompressionUtil.deflate(data);
            // For compressed data the output is one byte longer than the deflated data; for
            // example, 40 deflated bytes give 41.
            finalByte = new byte[1 + compressedData.length];
            finalByte[0] = 1;
            System.arraycopy(compressedData, 0, finalByte, 1, compressedData.length);
        } else {
            finalByte = new byte[1 + data.length];
            finalByte[0] = 0;
            System.arraycopy(data, 0, finalByte, 1, data.length);
        }
        return finalByte;
    }
}
