/*
 * Frames JSON messages with a one-byte header and declares the callbacks a session receives.
 * encode passes the UTF-8 JSON bytes through ResourceUtil.writeData, then pack prefixes flag 1
 * with a deflated body or 0 with the body unchanged. decode2 calls unpack and parses the result as
 * UTF-8 JSON.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface ClassSession {

    static JSONObject decode2(byte[] data) {
        byte[] bytes = unpack(data);
        String json = new String(bytes, StandardCharsets.UTF_8);
        return new JSONObject(json);
    }

    static byte[] encode(JSONObject object, boolean compress) {
        return pack(ResourceUtil.writeData(encoder -> encoder.write(object.toString().getBytes(StandardCharsets.UTF_8))), compress);
    }

    static byte[] unpack(byte[] data) {
        // Any first byte other than 1 counts as uncompressed; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        boolean compressed = data[0] == 0x1;
        byte[] dataWithoutHeader = new byte[data.length - 1];
        System.arraycopy(data, 1, dataWithoutHeader, 0, dataWithoutHeader.length);
        return compressed ? ArchiveUtils.inflate(dataWithoutHeader) : dataWithoutHeader;
    }

    static byte[] pack(byte[] data, boolean compress) {
        byte[] src = compress ? ArchiveUtils.deflate(data) : data;
        byte[] dest = new byte[src.length + 1];
        dest[0] = compress ? (byte) 0x1 : 0x0;
        System.arraycopy(src, 0, dest, 1, src.length);
        return dest;
    }

    boolean process(PlatformPlayer sender, ChannelFlag channel, Object uuid, byte[] data);

    /**
     * Forwards to process with a null sender.
     */
    default boolean handle(ChannelFlag channel, Object uuid, byte[] data) {
        return process(null, channel, uuid, data);
    }

    void dispatch(Object channel, Object uuid);

    void onReady(Object uuid);

    void onClose(Object uuid);
}
