/*
 * Frames JSON messages as UTF-8 bytes behind a one-byte compression flag, and declares sending and
 * handling hooks for implementations. encodeJson writes the JSON text through a StreamUtils2
 * writer and then wraps the bytes with the flag. parseJson strips the flag, inflates when it is 1,
 * and parses the rest as UTF-8 JSON.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.nio.charset.StandardCharsets;

public interface MessageCodec {
   static JSONObject parseJson(byte[] rawData) {
      return new JSONObject(new String(unwrapBytes(rawData), StandardCharsets.UTF_8));
   }

   void dispatch(Object sourceData);

   private static void writeJson(JSONObject jsonObject, DataOutputWriter channelWriter) {
      channelWriter.writeBytes(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
   }

   boolean trySend(PlayerSender sender, Mode3 mode, Object payload, byte[] recipients);

   static byte[] encodeJson(JSONObject jsonObject, boolean shouldCompress) {
      return wrapBytes(StreamUtils2.buildBytes(writer -> writeJson(jsonObject, writer)), shouldCompress);
   }

   /**
    * Delegates to trySend with no player sender; rawData fills the recipients argument.
    */
   default boolean trySendBytes(Mode3 alwaysAllow, Object data, byte[] rawData) {
      return this.trySend(null, alwaysAllow, data, rawData);
   }

   void handle(Object payload, Object reader);

   // The first byte flags whether the remaining bytes are compressed (1) or not (0).
   static byte[] unwrapBytes(byte[] rawData) {
      // Only the value 1 means compressed, and any other flag byte is read as uncompressed; an
      // empty array has no flag byte and fails on this index.
      boolean compressed = rawData[0] == 1;
      byte[] bs = new byte[rawData.length - 1];
      System.arraycopy(rawData, 1, bs, 0, bs.length);
      if (compressed) {
         bs = ArchiveHelper2.inflate(bs);
      }

      return bs;
   }

   /**
    * Example: three uncompressed bytes become four, {0, b0, b1, b2}; when compressing, flag 1
    * precedes the deflated bytes instead.
    */
   static byte[] wrapBytes(byte[] rawData, boolean shouldCompress) {
      byte[] result;
      if (shouldCompress) {
         rawData = ArchiveHelper2.deflate(rawData);
         result = new byte[rawData.length + 1];
         result[0] = 1;
         System.arraycopy(rawData, 0, result, 1, rawData.length);
      } else {
         result = new byte[rawData.length + 1];
         result[0] = 0;
         System.arraycopy(rawData, 0, result, 1, rawData.length);
      }

      return result;
   }

   void handleResponse(Object channelReadable);
}
