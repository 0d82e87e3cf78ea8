/*
 * Contract for handling and sending player packets, plus one-byte framing that marks whether a
 * payload is deflated.
 */
package com.prisarel.antibot;

public interface PacketCodec3 {

  void handle(Object player, Object packet);

  void handleResponse(Object packet);

  boolean trySend(
      PlayerSender player,
      Mode3 mode,
      Object packet,
      byte[] buf);

  default boolean trySendBytes(final Mode3 mode, final Object packet,
      final byte[] bytes) {
    // Sends with no player; how null is handled is up to the implementation.
    return this.trySend(null, mode, packet, bytes);
  }

  // The first byte flags whether the remaining payload is compressed.
  static byte[] unwrapBytes(final byte[] bytes) {
    // Any flag other than 1 counts as uncompressed; an empty array throws
    // ArrayIndexOutOfBoundsException.
    boolean compressed = bytes[0] == 1;

    byte[] dst = new byte[bytes.length - 1];
    System.arraycopy(bytes, 1, dst, 0, dst.length);
    if (compressed) {
      dst = ArchiveHelper2.inflate(dst);
    }

    return dst;
  }

  /**
   * Inverse of unwrapBytes: {7, 8} without compression becomes {0, 7, 8}, which unwraps back to
   * {7, 8}.
   */
  static byte[] wrapBytes(final byte[] src, final boolean compress) {
    if (compress) {
      byte[] compressed = ArchiveHelper2.deflate(src);
      byte[] dst = new byte[compressed.length + 1];
      dst[0] = 1;
      System.arraycopy(compressed, 0, dst, 1, compressed.length);
      return dst;
    } else {
      byte[] dst = new byte[src.length + 1];
      dst[0] = 0;
      System.arraycopy(src, 0, dst, 1, src.length);
      return dst;
    }
  }

}
