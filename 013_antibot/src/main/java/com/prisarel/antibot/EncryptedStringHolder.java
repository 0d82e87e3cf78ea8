/*
 * Holds a plain string value and builds its toString by DES-decrypting two Base64 fragments from a
 * static table and placing them before and after the value. The static initializer sizes the
 * fragment and cache arrays and runs initValues, which fills the fragment table that decrypt later
 * reads. Decrypted fragments are cached per index in static state shared by every instance.
 * Checked crypto exceptions are rethrown unthrown-declared through sneakyThrow.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStringHolder implements EncryptedValue {

  /**
   * vs holds the encoded fragments by index, and decrypted caches their plaintexts at the same
   * indexes, staying null until first use.
   */
  private static String[] vs;
  private static String[] decrypted;
  private final String value;

  static {
    vs = new String[2];
    decrypted = new String[2];
    initValues();
  }

  EncryptedStringHolder(String value) {
    this.value = value;
  }

  private static void initValues() {
    // The key comes from XORing two constants, and decrypt applies the same second constant to the
    // key it is given.
    long key = 8856820733307806759L;
    key ^= 0x47fd15c891e8b5e2L;
    try {
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      // DES key bytes taken from the long, most significant byte first
      byte[] bytes = new byte[8];
      bytes[0] = (byte) (key >>> 56);
      for (int j = 1; j < bytes.length; ++j) {
        // Shifting left by j bytes and then unsigned-right by 56 isolates byte j. For example, j =
        // 1 keeps bits 55 to 48.
        bytes[j] = (byte) ((key << j * 8) >>> 56);
      }
      // The IV is eight zero bytes, matching the DES block size.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
                  new IvParameterSpec(new byte[8]));
      // With the bound of 1, only i = 0 runs, so the case 0 branch sets both table entries.
      for (int i = 0; i < 1; ++i) {
        switch (i) {
          case 0:
            vs[0] = StringCodec.decode("", (byte) 30, 66);
            vs[1] = StringMask.unmask("", (byte) 30, 68);
            break;
          case 2:
            vs[0] = StringScrambler.deobfuscate("", (byte) 30, 70);
            break;
          case 1:
            vs[0] = StringShuffler.deobfuscate("", (byte) 30, 70);
            vs[1] = StringVeil.reveal("", (byte) 30, 67);
            break;
          case 4:
            vs[0] = StringScrambler.unscramble("", (byte) 30, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable x) {
      throw sneakyThrow(x);
    }
  }

  @Override
  public String getValue() {
    return value;
  }

  // The value is wrapped between two decrypted fragments
  @Override
  public String toString() {
    // Both fragments are decrypted with this one key, which decrypt then XORs with 0x55 and with
    // the constant also used in initValues.
    long key = Long.reverse(-2006912151238895778L) ^ Long.reverse(-6196953087261802496L);
    try {
      return decrypt(0, key) + value + decrypt(1, key);
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  private static String decrypt(int index, long keyk) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = keyk ^ 0x55L;
    key ^= 0x47fd15c891e8b5e2L;
    // Decryption happens only on the first request for an index, and later calls return the cached
    // string.
    if (decrypted[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // A failure to obtain the cipher or key factory surfaces as a RuntimeException whose
        // message is decoded from a stored string.
        throw new RuntimeException(StringDecoder.decode("", (byte) 99, 66));
      }
      byte[] bytes = new byte[8];
      bytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < bytes.length; ++i) {
        bytes[i] = (byte) ((key << i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      // The fragment is Base64-decoded, decrypted, and the resulting bytes are read as UTF-8.
      decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(vs[index])), StandardCharsets.UTF_8);
    }
    return decrypted[index];
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the throwable passes through unchanged. The
    // RuntimeException return type lets callers write throw sneakyThrow(x) as a terminating
    // statement.
    throw (T) thrown;
  }
}
