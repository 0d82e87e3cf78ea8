/*
 * Wraps a HikariDataSource pool built from a HikariConfig, handing out connections and closing the
 * pool once. Error messages for those paths come from a static two-entry string table. The static
 * initializer sizes the arrays and fills the raw entries, and a() decrypts an entry with DES on
 * first use and caches the result. bootstrapCallSite can link a call site to that decryptor. The
 * static block must finish before any use of a(), since the tables and keys are set there.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.SneakyThrows;

public class DataSourceWrapper {

    /**
     * Lombok generates getDataSource(), exposing the pool itself; closing it through that makes a
     * later close() here throw.
     */
    @Getter
    private final HikariDataSource dataSource;

    private static long mixKey;
    private static int zeroOffset;

    /**
     * Raw entries filled by initStringTable; decryptCache holds the decrypted forms at the same
     * indexes.
     */
    private static String[] decryptedStrings;
    private static int stringTableSize;
    private static int decryptedCount;
    private static int connectionErrorKey;
    private static String[] decryptCache;
    private static long xorKey;
    private static long desKeySeed;
    private static long sqlErrorKey;

    static {
       xorKey = Long.reverse(-7638104968020361216L);
       // Both shifts of 0 give 0, so close() reads entry 0.
       zeroOffset = 0 >>> 60 | 0 << ~60 + 1;
       // Int shift distances mask to 26 and 6, so 2^26 >>> 26 is 1 and 2^26 << 6 overflows to 0;
       // the index is 1, the second entry.
       connectionErrorKey = (67108864 >>> 154 | 67108864 << -154) & ~0;
       sqlErrorKey = Long.reverse(2092772102778663446L);
       // Reversing 2^30 moves its single bit to position 1, giving 2 cache slots; stringTableSize
       // below is also 2, since 4 >>> 1 is 2 and 4 << 31 overflows to 0.
       decryptedCount = Integer.reverse(1073741824);
       stringTableSize = 4 >>> 65 | 4 << -65;
      decryptCache = new String[decryptedCount];
      decryptedStrings = new String[stringTableSize];
      mixKey = Long.reverse(-8427636626758815210L);
      // Must come last, because it writes into decryptedStrings, which is allocated just above.
      initStringTable();
   }

   // Decrypts and caches the string at the given index; looked up by name in bootstrapCallSite.
   private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Unmixes the caller's key with the same constant initStringTable applies to its seed before
      // the DES key is built.
      key = key ^ 0x69L ^ 0x78b9124ea4871655L;
      // Only the first call for an index decrypts; later calls return the cached String.
      if (decryptCache[idx] == null) {
         Cipher c;
         SecretKeyFactory factory;
         try {
            c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception ex) {
            throw new RuntimeException(StringDecoderA.decode("", (byte) 83, 69));
         }

         // Splits the key big-endian: for byte i, the left shift by 8*i moves that byte to the
         // top, and >>> 56 isolates it.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << (8 * i) >>> 56));
         }

         c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64 text; it is decoded, decrypted and read as UTF-8 before
         // caching.
         decryptCache[idx] = new String(c.doFinal(Base64.getDecoder().decode(decryptedStrings[idx])), StandardCharsets.UTF_8);
      }

      return decryptCache[idx];
   }

   @SneakyThrows
   public void close() {
  // A second close throws IllegalStateException with entry zeroOffset as its message;
  // @SneakyThrows lets a()'s checked exceptions escape undeclared.
  if (this.dataSource.isClosed()) throw new IllegalStateException(a(zeroOffset, mixKey ^ xorKey)); else
      this.dataSource.close();
   }

   // Links a call site to the string decryptor.
   private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // Resolves a static method of this class through the caller's lookup, then asType adapts
         // it to the call site's type.
         MethodHandle target = caller.findStatic(DataSourceWrapper.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decode("", (byte) 36, 67), DataSourceWrapper.class.getClassLoader()));
         MutableCallSite callSite = new MutableCallSite(target.asType(type));
         return callSite;
      } catch (Exception ex) {
         // Any lookup or adaptation failure becomes a RuntimeException naming the call site and
         // its type, keeping the cause.
         throw new RuntimeException(DescriptorDecoder.decode("", (byte) 36, 68) + name + StringDecoderL.decode("", (byte) 36, 70) + type.toString(), ex);
      }
   }

   @SneakyThrows
   private static void initStringTable() {
      desKeySeed = 7515416709363192017L;

      long derivedKey = desKeySeed ^ 0x78b9124ea4871655L;
      Cipher c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)((int)(derivedKey >>> 56));

      for (int i = 1; i < 8; i++) {
         keyBytes[i] = (byte)((int)(derivedKey << (8 * i) >>> 56));
      }

      c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With a count of 1, the loop runs only i = 0, so case 0 fills both entries and the other
      // cases never run.
      long stringCount = 1L;

      for (int i = 0; (long)i < stringCount; i++) {
         switch(i & 15) {
            case 0:
               decryptedStrings[0] = ErrorMessages.decode("", (byte) 81, 65);
               decryptedStrings[1] = ErrorMessageDecoder.decode("", (byte) 81, 70);
               break;
            case 1:
               decryptedStrings[0] = MessageTextX.decode("", (byte) 81, 69);
               decryptedStrings[1] = StringDecoderD.decode("", (byte) 81, 65);
               break;
            case 2:
               decryptedStrings[0] = MessageTextD.decode("", (byte) 81, 68);
               break;
            case 3:
            default:
               break;
            case 4:
               decryptedStrings[0] = ErrorMessages.decodeAlternate("", (byte) 81, 67);
         }
      }
   }

   @SneakyThrows
   public Connection getConnection() {
      try {
         // Any failure from the pool, checked or not, is rewrapped as an SQLException with entry 1
         // as its message and the original as its cause.
         return this.dataSource.getConnection();
      } catch (Exception ex) {
         throw new SQLException(a(connectionErrorKey, sqlErrorKey), ex);
      }
   }

   public DataSourceWrapper(HikariConfig config) {
      // The pool is created eagerly from the config; release it through close().
      this.dataSource = new HikariDataSource(config);
   }

}
