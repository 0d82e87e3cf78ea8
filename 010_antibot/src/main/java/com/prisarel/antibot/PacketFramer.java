/*
 * Frames byte payloads with a one-byte header: 1 means the rest was compressed with ArchiveUtils,
 * and 0 means it is stored raw. unframe reads that byte and reverses the step, and the JSON
 * helpers wrap this around UTF-8 text. Implementers supply send, receive and event hooks plus a
 * dispatch that takes an optional session.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface PacketFramer {

  public static byte[] frame(byte[] payload, boolean compressed) {
    if (compressed) {
      byte[] packed = ArchiveUtils.compress(payload);
      byte[] framed = new byte[packed.length + 1];
      framed[0] = 1;
      System.arraycopy(packed, 0, framed, 1, packed.length);
      return framed;
    } else {
      // For example, an uncompressed 3-byte payload becomes 4 bytes: {0, p0, p1, p2}.
      byte[] framed = new byte[payload.length + 1];
      framed[0] = 0;
      System.arraycopy(payload, 0, framed, 1, payload.length);
      return framed;
    }
  }

  public void onReceive(Object type);

  public boolean dispatch(BotSession session, ActionType actionType, Object type, byte[] payload);

  public static byte[] unframe(byte[] data) {
    // Any header other than 1 is read as uncompressed, and an empty array throws
    // ArrayIndexOutOfBoundsException on data[0].
    boolean compressed = data[0] == 1;
    byte[] payload = new byte[data.length - 1];
    System.arraycopy(data, 1, payload, 0, payload.length);
    return compressed ? ArchiveUtils.decompress(payload) : payload;
  }

  public void onSend(Object type);

  /**
   * This session-less form passes null as the session.
   */
  public default boolean dispatch(ActionType actionType, Object type, byte[] payload) {
    return dispatch(null, actionType, type, payload);
  }

  public static byte[] frameJson(JSONObject json, boolean compressed) {
    byte[] payload = ResourceStreams.writeWith(stream -> {
      stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
    });
    return frame(payload, compressed);
  }

  public static JSONObject parseJson(byte[] data) {
    byte[] unframed = unframe(data);
    String jsonStr = new String(unframed, StandardCharsets.UTF_8);
    return new JSONObject(jsonStr);
  }

  public void onEvent(Object action, Object packet);
}
