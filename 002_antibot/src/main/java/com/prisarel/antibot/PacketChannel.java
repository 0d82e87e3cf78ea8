package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface PacketChannel {

    boolean sendTo(BotPlayer bot, PacketKind kind, Object payload, byte[] data);

    default boolean send(PacketKind kind, Object payload, byte[] data) {
        return sendTo(null, kind, payload, data);
    }

    void receive(Object bot, Object pluginMessageObj);

    void onOpen(Object bot);

    void onClose(Object bot);

    static byte[] encodeJson(JSONObject json, boolean compressed) {
        byte[] jsonBytes = ResourceCodec.buildBytes(os -> os.process(json.toString().getBytes(StandardCharsets.UTF_8)));
        return PacketChannel.frame(jsonBytes, compressed);
    }

    static JSONObject decodeJson(byte[] data) {
        byte[] plainBytes = PacketChannel.unframe(data);
        String jsonString = new String(plainBytes, StandardCharsets.UTF_8);
        return new JSONObject(jsonString);
    }

    // o primeiro byte indica se o corpo está comprimido (1) ou não (0)
    static byte[] frame(byte[] plain, boolean compressed) {
        if (compressed) {
            byte[] c = ZipHelper.deflate(plain);
            byte[] out = new byte[1 + c.length];
            out[0] = 0x01; System.arraycopy(c, 0, out, 1, c.length);
            return out;
        } else {
            byte[] out = new byte[1 + plain.length];
            out[0] = 0x00; System.arraycopy(plain, 0, out, 1, plain.length);
            return out;
        }
    }

    static byte[] unframe(byte[] in) {
        boolean compressed = in[0] == 0x01;
        byte[] body = new byte[in.length - 1];
        System.arraycopy(in, 1, body, 0, body.length);
        return compressed ? ZipHelper.inflate(body) : body;
    }
}
