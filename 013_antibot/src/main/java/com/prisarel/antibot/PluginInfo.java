/*
 * Contract for handling messages by ChannelMode, with static helpers for a payload format with a
 * one-byte flag. writePayload prepends 1 before deflated bytes or 0 before raw bytes, and
 * readPayload strips the flag, inflating when it is 1. readJson and writeJson carry JSON text in
 * that format.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface PluginInfo {
    boolean handle(ConnectionContext channel, ChannelMode mode, Object message, byte method[]);

    /**
     * Overload for callers without a connection context; it passes null as the channel.
     */
    default boolean handle(ChannelMode mode, Object p, byte[] data) {
        return this.handle(null, mode, p, data);
    }

    static JSONObject readJson(byte[] data) {
        byte[] raw = readPayload(data);
        String serialized = new String(raw, StandardCharsets.UTF_8);
        return new JSONObject(serialized);
    }

    static byte[] writeJson(JSONObject data, boolean compress) {
        return writePayload(StringCrypto.serialize(encoder -> encoder.write(data.toString().getBytes(StandardCharsets.UTF_8))), compress);
    }

    static byte[] readPayload(byte[] data) {
        // Expects at least one byte. Any flag other than 1 is treated as uncompressed, so {0, 7,
        // 8} yields {7, 8}.
        boolean deflated = data[0] == 1;
        byte[] ret = new byte[data.length - 1];
        System.arraycopy(data, 1, ret, 0, ret.length);

        if (deflated) {
            ret = ZipArchiveUtil.inflate(ret);
        }

        return ret;
    }

    static byte[] writePayload(byte[] data, boolean compress) {
        byte[] result;
        if (compress) {
            byte[] deflated = ZipArchiveUtil.deflate(data);
            result = new byte[deflated.length + 1];
            result[0] = 1; // deflate
            System.arraycopy(deflated, 0, result, 1, deflated.length);
        } else {
            result = new byte[data.length + 1];
            result[0] = 0; // normal
            System.arraycopy(data, 0, result, 1, data.length);
        }
        return result;
    }

    void apply(Object p, Object second);

    void accept(Object value);

    void release(Object p);
}
