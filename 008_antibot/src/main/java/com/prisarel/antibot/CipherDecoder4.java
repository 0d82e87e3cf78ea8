/*
 * Builds EncryptedPacketDecoder2 instances around one of two codecs. One takes a random source, a
 * key and the protocol version. The other takes a key and an explicit IV. Checked
 * GeneralSecurityException is rethrown unchecked.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.GeneralSecurityException;

public class CipherDecoder4 extends ByteToMessageDecoder {

  private static int ivFlag;
  private BufferCodecWrapper cipher;

  static {
    // Runs before either factory below can run, so createCipherWithIv sees zero here and passes
    // false unless useCipher is reassigned elsewhere.
    EncryptedPacketDecoder2.useCipher = Integer.reverse(0);
  }

  public static EncryptedPacketDecoder2 createCipher(byte[] key, int protocolVersion) {
    try {
      return new EncryptedPacketDecoder2(new IvCipherCodec(CryptoUtils.getRandom(), key, protocolVersion));
    } catch (GeneralSecurityException e) {
      // Wraps the checked exception so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static EncryptedPacketDecoder2 createCipherWithIv(byte[] key, byte[] iv) {
    try {
      return new EncryptedPacketDecoder2(new CipherCodec(EncryptedPacketDecoder2.useCipher != 0, key, iv));
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }
}
