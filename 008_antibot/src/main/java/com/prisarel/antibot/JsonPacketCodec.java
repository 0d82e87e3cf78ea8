package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface JsonPacketCodec {
    void accept(Object obj);

    void dispatch(Object obj);

    boolean sendVia(PlayerSender playerSender, Mode3 channelTarget, Object obj, byte[] bArr);

    void process(Object connection, Object packet);

    /**
     * Passes a null sender and needs the implementer to be a PacketCodec, or the cast throws.
     */
    default boolean send(Mode3 target, Object packet, byte[] buf) {
        return ((PacketCodec) this).trySend(null, target, packet, buf);
    }

    private static void writeJson(JSONObject object, ByteSink sink) {
        sink.writeBytes(object.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The bytes left after unwrapBytes must be UTF-8 text of a single JSON object.
     */
    static JSONObject parseJson(byte[] buf) {
        return new JSONObject(new String(PacketCodec.unwrapBytes(buf), StandardCharsets.UTF_8));
    }
}
