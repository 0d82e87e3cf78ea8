/*
 * Holds static helpers that work with ValueFormatter's shared state: a counter sum, a call-site
 * factory, a key setup that fills ValueFormatter.encodedStrings, and a lazy decryptor that turns
 * those entries into plain strings. initKeys has to run before decryptString, because
 * decryptString reads entries from ValueFormatter.encodedStrings and stores its results in
 * ValueFormatter.decodedCache. Each entry is decrypted only on its first request and served from
 * the cache after that.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicIntegerArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStringTable {
   private static int valueX;
   private static long valueQ;
   private static long valueE;
   private static int valueF;
   private static long valueN;
   private static int valueV;
   private static long valueT;
   private static long valueO;
   private static long valueY;
   private static long valueK;
   private static int valueR;
   private static long valueG;
   private static String[] encryptedStrings;
   private static long valueH;
   private static long valueJ;
   private static String valueAf;
   private static int valueB2;
   private static long valueS;
   private static long valueZ;
   private static long valueC;
   private static int valueW;
   private static long valueM;
   private static int valueP;
   /**
    * Adds the elements from ValueFormatter.startIndex up to the end into a long, so totals above
    * the int range still fit. For example, [3, 4, 5] with startIndex 1 gives 9. If startIndex is
    * at or past the length, the result is 0.
    */
   public static long sumCounters(AtomicIntegerArray counter) {
      long counterSum = 0;

      for (int i = ValueFormatter.startIndex; i < counter.length(); ++i) {
         counterSum += counter.get(i);
      }

      return counterSum;
   }
   /**
    * The parameters follow the invokedynamic bootstrap shape. It finds a static method of
    * ValueFormatter whose name and descriptor are built at run time, adapts it to the requested
    * methodType, and wraps it in a MutableCallSite.
    */
   private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
      try {
         MethodHandle mh = lookup.findStatic(ValueFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.reveal("", (byte)68, 70), ValueFormatter.class.getClassLoader()));
         return new MutableCallSite(mh.asType(methodType));
      } catch (Exception e) {
         // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
         // type added to the message and the original exception kept as the cause.
         throw new RuntimeException(ConfigStrings.decipher("", (byte)68, 68) + methodName + SeparatorText.reveal("", (byte)68, 70) + methodType.toString(), e);
      }
   }
   private static void initKeys() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
      // This writes the shared ValueFormatter.keyBits, so the step changes global state and is
      // more than setup for local variables.
      ValueFormatter.keyBits = -1542006377910836462L;

      long keyDes1 = ValueFormatter.keyBits ^ 0xa28b5fe261b83ff5L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];
      // The eight bytes are taken big-endian, most significant first. For example,
      // 0x0102030405060708 becomes 01, 02, through 08.
      keyBytes[0] = (byte)(keyDes1 >>> 56);
      for (int i = 1; i < keyBytes.length; i++) {
         keyBytes[i] = (byte)(keyDes1 << i * 8 >>> 56);
      }
      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      SecretKey key1 = keyFactory.generateSecret(desKeySpec);
      // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte zero IV.
      cipher.init(2, key1, new IvParameterSpec(new byte[8]));

      // The loop makes a single pass with i at 0, so the case 0 calls fill entries 0 through 6 of
      // ValueFormatter.encodedStrings.
      for (int i = 0; i < 1; i++) {
         switch (i) {
            case 0:
               ValueFormatter.encodedStrings[0] = EntryText.unscramble("", (byte)94, 67);
               ValueFormatter.encodedStrings[1] = MessageDecoder.decode("", (byte)94, 66);
               ValueFormatter.encodedStrings[2] = TableDecryptor.reveal("", (byte)94, 70);
               ValueFormatter.encodedStrings[3] = ValueDecoder.decode("", (byte)94, 66);
               ValueFormatter.encodedStrings[4] = TableDecryptor.decode("", (byte)94, 66);
               ValueFormatter.encodedStrings[5] = BitDecoder.unmask("", (byte)94, 69);
               ValueFormatter.encodedStrings[6] = TableDecryptor.unscramble("", (byte)94, 67);
               break;
            case 1:
               ValueFormatter.encodedStrings[0] = ChatStrings.unmask("", (byte)94, 69);
               ValueFormatter.encodedStrings[1] = ErrorStrings.decipher("", (byte)94, 68);
               ValueFormatter.encodedStrings[2] = ChatStrings.reveal("", (byte)94, 70);
               ValueFormatter.encodedStrings[3] = Decryptor.decrypt("", (byte)94, 65);
               ValueFormatter.encodedStrings[4] = DescriptorText.decode("", (byte)94, 66);
               ValueFormatter.encodedStrings[5] = LineDecoder.decrypt("", (byte)94, 65);
               ValueFormatter.encodedStrings[6] = ConfigStrings.decipher("", (byte)94, 68);
               break;
            case 2:
               ValueFormatter.encodedStrings[0] = TokenDecoder.decode("", (byte)94, 66);
               break;
            case 4:
               ValueFormatter.encodedStrings[0] = CipherFailureFactory.unscramble("", (byte)94, 67);
               break;
            default:
               break;
         }
      }
   }

   // Decrypts entry i of the string table once and caches the result
   private static String decryptString(int i, long messageKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is derived on every call, but it is only used when the cache slot is still empty.
      long keyDes1 = messageKey ^ 0x29L ^ 0xa28b5fe261b83ff5L;

      // The cache check has no synchronization, so two threads can both decrypt the same entry.
      // Both write the same string, so the cached result is identical either way.
      if (ValueFormatter.decodedCache[i] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // The original exception is dropped here. Only the fixed message reaches the caller.
            throw new RuntimeException(CipherErrorText.unmask("", (byte)117, 69));
         }

         byte[] keyBytes = new byte[8];
         // This uses the same big-endian byte split as initKeys, so the same long always yields
         // the same key bytes.
         keyBytes[0] = (byte)(keyDes1 >>> 56);
         for (int j = 1; j < keyBytes.length; j++) {
            keyBytes[j] = (byte)(keyDes1 << j * 8 >>> 56);
         }
         DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
         SecretKey key = keyFactory.generateSecret(desKeySpec);

         cipher.init(2, key, new IvParameterSpec(new byte[8]));

         // Base64 decoding runs first and decryption second. Input that is not valid Base64 throws
         // IllegalArgumentException before any cipher work happens.
         ValueFormatter.decodedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(ValueFormatter.encodedStrings[i])), StandardCharsets.UTF_8);
      }

      return ValueFormatter.decodedCache[i];
   }
}
