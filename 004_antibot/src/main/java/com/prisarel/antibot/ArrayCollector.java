/*
 * Builds URL-encoded query bytes from alternating key and value arguments and gzip-compresses byte
 * arrays. The separators, charset names and error messages both methods use come from a table of
 * Base64 ciphertexts at run time. The static initializer sets the slot indices and key parts,
 * sizes the two string tables and fills the ciphertext table before any method runs. Each lookup
 * goes through a stringSite method, which lazily links a MutableCallSite through the bootstrap
 * method c to the decrypting method a and caches the site, or its linkage error, in CallSiteCache.
 * Method a derives a DES key from its payload, decrypts a slot once and keeps the text for later
 * calls.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArrayCollector {
   private static int compressErrorIndex;
   private static int nullNameIndex;
   private static int nullValueIndex;
   private static int cacheSize;
   private static long pairSeparatorMask;
   private static int valueSeparatorIndex;
   private static int firstParamIndex;
   private static long nullValueKey;
   /**
    * Number of array items per query entry; buildQuery rejects any argument count that does not
    * divide evenly by it, because its loop consumes a key and a value per round.
    */
   private static int pairSize = (1 >>> 63 | 1 << ~63 + 1) & ~0;
   private static long nullNameMask;
   private static long secondCheckMask;
   private static long oddCountKey;
   private static long valueEncodingKey;
   private static long oddCountMask;
   private static int valueEncodingIndex;
   private static int pairSeparatorIndex;
   private static long firstCheckMask;
   private static long pairSeparatorKey;
   private static long firstCheckKey;
   private static long nullNameKey;
   /**
    * Set in initTables and XORed there with a fixed constant to form that method's key.
    */
   private static long seed;
   private static long compressErrorKey;
   private static long valueSeparatorKey;
   private static long nullValueMask;
   private static int secondCheckIndex;
   private static long nameEncodingKey;
   /**
    * Base64 ciphertexts indexed by slot; written by initTables and read by a.
    */
   private static String[] encrypted;
   private static int oddCountIndex = Integer.reverse(0);
   private static int tableSize;
   private static long secondCheckKey;
   private static long nameEncodingMask;
   private static int nameEncodingIndex;
   private static int firstCheckIndex;
   /**
    * Decrypted text indexed by the same slot as encrypted; a null entry means that slot has not
    * been decrypted yet.
    */
   private static String[] decrypted;

   static {
      // Each string use has an Index (its slot) and a Key, usually XORed with a Mask at the call;
      // a XORs that payload with two more constants to get the DES key, so changing any of these
      // values changes which text comes out.
      oddCountKey = Long.reverse(3605906516560429726L);
      oddCountMask = Long.reverse(-720575940379279360L);
      firstParamIndex = 0 >>> 51 | 0 << ~51 + 1;
      pairSeparatorIndex = 536870912 >>> 221 | 536870912 << ~221 + 1;
      pairSeparatorKey = Long.reverse(3605906516560429726L);
      pairSeparatorMask = Long.reverse(-720575940379279360L);
      nullNameIndex = (8192 >>> 204 | 8192 << ~204 + 1) & ~0;
      nullNameKey = Long.reverse(3605906516560429726L);
      nullNameMask = Long.reverse(-720575940379279360L);
      nameEncodingIndex = 50331648 >>> 152 | 50331648 << -152;
      nameEncodingKey = Long.reverse(3605906516560429726L);
      nameEncodingMask = Long.reverse(-720575940379279360L);
      valueSeparatorIndex = Integer.reverse(536870912);
      valueSeparatorKey = Long.reverse(-4320428827611643234L);
      nullValueIndex = Integer.reverse(-1610612736);
      nullValueKey = Long.reverse(3605906516560429726L);
      nullValueMask = Long.reverse(-720575940379279360L);
      valueEncodingIndex = Integer.reverse(1610612736);
      valueEncodingKey = Long.reverse(-4320428827611643234L);
      firstCheckIndex = Integer.reverse(-536870912);
      firstCheckKey = Long.reverse(3605906516560429726L);
      firstCheckMask = Long.reverse(-720575940379279360L);
      secondCheckIndex = Integer.reverse(268435456);
      secondCheckKey = Long.reverse(3605906516560429726L);
      secondCheckMask = Long.reverse(-720575940379279360L);
      compressErrorIndex = Integer.reverse(-1879048192);
      compressErrorKey = Long.reverse(-4320428827611643234L);
      cacheSize = Integer.reverse(1342177280);
      tableSize = (5242880 >>> 83 | 5242880 << -83) & ~0;
      // Both tables must exist before initTables writes into encrypted, which is why the
      // allocations come before the call.
      decrypted = new String[cacheSize];
      encrypted = new String[tableSize];
      initTables();
   }

   // Bootstrap method for the string call sites: binds them to the decrypting method "a".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method of this class, adapts its handle to the site's requested type
         // with asType, and wraps it in a MutableCallSite; CallSiteCache.site later checks that
         // the target's type equals the requested one.
         return new MutableCallSite(lookup.findStatic(ArrayCollector.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(SealedTexts.unscramble("\u012b\u014d\u014f\u012f\u0153\u0172\u016a\u0180\u016c\u013b\u0179\u016f\u017d\u0177\u0140\u0165\u0187\u0186\u017e\u0184\u017e\u0153",
               (byte) 66, 66), ArrayCollector.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes a RuntimeException whose message includes the
         // requested name and type, with the original exception as cause.
         throw new RuntimeException(BootstrapTextsE.unscramble("\u0166\u0173\u0172\u0135\u0175\u0171\u016c\u0175\u0180\u016f\u013c\u016f\u017d\u0184\u017a\u0174\u0182\u0188\u0144\u04aa\u04ca\u04c0\u04d6\u04dc\u04e2\u04d5\u04d1\u04d8\u04e3\u04e2\u04d6\u04e4\u015d",
               (byte) 66, 66) + name + MaskedTexts.decipher("\u04b5", (byte) 66, 68) + type.toString(),
               e);
      }
   }

   public static byte[] gzip(BootstrapFactory factory, byte[] input) {
      // Both strings are resolved before check runs, so a decryption or linkage failure surfaces
      // here before any compression starts.
      factory.check(stringSite0(firstCheckIndex, firstCheckKey ^ firstCheckMask), stringSite1(secondCheckIndex, secondCheckKey ^ secondCheckMask));
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         // Closing the stream through try-with-resources writes the gzip trailer; reading baos
         // before the close would return incomplete output.
         try (GZIPOutputStream g = new GZIPOutputStream(baos)) {
            g.write(input);
         }

         return baos.toByteArray();
      } catch (IOException e) {
         // The checked IOException is rethrown unchecked, with a message taken from slot
         // compressErrorIndex and the original as cause.
         throw new RuntimeException(stringSite2(compressErrorIndex, compressErrorKey), e);
      }
   }

   // Fills the table of encrypted strings; only the first branch runs.
   private static void initTables() {
      try {
         seed = 8737998319521058892L;
         long desKey = seed ^ 0x32cfebed3616f958L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (10 + 59),
               (byte) (63 + 20), (byte) (41 + 6), (byte) (8 + 59), (byte) (58 + 8), 67, (byte) (8 + 39),
               (byte) (13 + 67), (byte) (6 + 69), (byte) (27 + 40), 83, (byte) (3 + 50), (byte) (78 + 2),
               (byte) (75 + 22), (byte) (80 + 20), (byte) (11 + 89), (byte) (76 + 29), (byte) (66 + 44),
               (byte) (63 + 40)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (20 + 63)},
               StandardCharsets.UTF_8));
         // Splits desKey into eight bytes, most significant first: for 0x0102030405060708 the
         // result is 1 to 8, because shifting left by byteIndex*8 drops the higher bytes and the
         // unsigned shift by 56 keeps the next one.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (desKey >>> 56);
         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keyBytes[byteIndex] = (byte) (int) (desKey << byteIndex * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;
         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  // Each helper returns a Base64 string that is stored as-is; a decrypts a slot
                  // only when it is first requested.
                  encrypted[0] = HiddenTexts.reveal("\u0557\u055d\u0581\u0597\u058d\u0578\u0561\u057c\u0561\u0594\u059b\u05a6\u05a9\u059d\u0588\u057c\u05ad\u0569\u0568\u0580\u05ab\u05ab\u0587\u0597\u058a\u058f\u05a5\u0596\u0596\u0597\u0596\u0586\u05aa\u05a1\u05b4\u05b0\u05b1\u05be\u0581\u05a3\u05b5\u059f\u0597\u05a5\u05cc\u0585\u05b6\u05cd\u058d\u05ce\u05a1\u058a\u05bd\u05ac\u0599\u059a",
                        (byte) 106, 69);
                  encrypted[1] = PackedTexts.unscramble("\u01be\u019c\u01ad\u01a9\u01a9\u01d0\u019f\u01c7\u0190\u0193\u01b6\u019b",
                        (byte) 106, 66);
                  encrypted[2] = GuardedTexts.decode("\u01bf\u01bc\u0186\u018a\u0198\u01aa\u01ab\u01ce\u01ac\u01d2\u01cf\u019f\u01b9\u01b0\u01a4\u01aa\u0192\u01d1\u01db\u0198\u01b6\u01e0\u01ba\u019a\u01e3\u01e0\u01c1\u01d4\u01d9\u01a6\u01e4\u01a1",
                        (byte) 106, 65);
                  encrypted[3] = LockedTexts.decipher("\u0536\u0567\u0547\u0559\u054f\u0549\u054a\u0529\u052e\u055e\u054e\u053b",
                        (byte) 106, 68);
                  encrypted[4] = CodedTexts.reveal("\u055b\u0597\u055d\u057f\u057f\u055c\u0578\u05a1\u059e\u05a6\u0585\u056e",
                        (byte) 106, 69);
                  encrypted[5] = ShuffledTexts.unscramble("\u019b\u019b\u0180\u01b8\u01cb\u01b0\u01ae\u0191\u01b4\u01bd\u01cc\u019b",
                        (byte) 106, 66);
                  encrypted[6] = WrappedTexts.restore("\u0569\u059a\u057a\u058c\u0582\u057c\u057d\u055c\u0561\u0591\u0581\u056e",
                        (byte) 106, 70);
                  encrypted[7] = VeiledTexts.decode("\u01c4\u01ba\u0187\u0188\u01ac\u01bb\u01bf\u01c4\u01b0\u01d3\u01cf\u01a8\u0192\u01a9\u0192\u01db\u01cb\u01db\u01ca\u01b4\u01cc\u01e1\u0199\u01d0\u01b9\u01a3\u01d3\u01e6\u01a7\u01a6\u01d5\u01b3",
                        (byte) 106, 65);
                  encrypted[8] = ShuffledTexts.unscramble("\u01c5\u01c2\u01ae\u01a9\u0188\u0188\u01c1\u01a3\u018e\u019d\u0191\u019b",
                        (byte) 106, 66);
                  encrypted[9] = ObscuredTexts.unscramble("\u0196\u01c8\u018b\u01ae\u01a6\u01a9\u018c\u019d\u01cb\u0192\u01d7\u0197\u01d9\u0191\u01b1\u0196\u01d4\u018f\u01cc\u01d5\u0197\u01d4\u01df\u01e3\u01a3\u019c\u01b6\u01a6\u01d5\u01da\u01ba\u01c1\u01e3\u01e6\u01dd\u01cb\u01c5\u01c1\u01c0\u01b2\u01f5\u01be\u01f0\u01bb",
                        (byte) 106, 66);
                  break;
               case 1:
                  encrypted[0] = ScrambledTexts.reveal("\u0557\u055d\u0581\u0597\u058d\u0578\u0561\u057c\u0561\u0594\u059b\u05a6\u05a9\u059d\u0588\u057c\u05ad\u0569\u0568\u0580\u05ab\u05ab\u0587\u0597\u058a\u058f\u05a5\u0596\u0596\u0597\u0596\u0586\u05aa\u05a1\u05b4\u05b0\u05b1\u05be\u0581\u05a3\u05b5\u059f\u0598\u05c7\u05ab\u05b8\u05c7\u058b\u05ab\u059e\u0599\u05ad\u05ae\u0593\u058e\u0590\u05d4\u05ac\u05c3\u05bb\u0596\u058e\u05d0\u05d0",
                        (byte) 106, 69);
                  encrypted[1] = KeyedTexts.decode("\u018b\u01a3\u01a3\u01ca\u01cf\u01bc\u01b2\u01ca\u018e\u01c0\u01d4\u019b",
                        (byte) 106, 65);
                  encrypted[2] = VeiledTexts.restore("\u0592\u058f\u0559\u055d\u056b\u057d\u057e\u05a1\u057f\u05a5\u05a2\u0572\u058c\u0583\u0577\u057d\u0565\u05a4\u05ae\u056b\u0589\u0570\u058f\u0580\u0584\u0593\u05b5\u0574\u05a7\u05a7\u0577\u05a7",
                        (byte) 106, 70);
                  encrypted[3] = SaltedTexts.unscramble("\u01c7\u017f\u01bf\u019f\u01ab\u01b1\u01bf\u0185\u01c5\u01b0\u0191\u019b",
                        (byte) 106, 66);
                  encrypted[4] = SaltedTexts.decode("\u01a8\u01c0\u01c3\u018e\u0187\u01bf\u01ce\u01ce\u01c9\u0191\u01cc\u019b",
                        (byte) 106, 65);
                  encrypted[5] = MixedTexts.unmask("\u055f\u052c\u0564\u0550\u0543\u056e\u0553\u054f\u0572\u0572\u0570\u053b",
                        (byte) 106, 67);
                  encrypted[6] = ShadedTexts.restore("\u055f\u0571\u056e\u0577\u0570\u056e\u0591\u059a\u057a\u059f\u0579\u0573\u05a6\u05a0\u05a6\u0586\u0585\u05ad\u0571\u05a4\u0593\u058c\u0579\u057a",
                        (byte) 106, 70);
                  encrypted[7] = KeyedTexts.decode("\u01c4\u01ba\u0187\u0188\u01ac\u01bb\u01bf\u01c4\u01b0\u01d3\u01cf\u01a8\u0192\u01a9\u0192\u01db\u01cb\u01db\u01ca\u01b4\u01cc\u0193\u01b3\u01b3\u01e4\u0197\u01c1\u01b9\u01b4\u01c9\u01d4\u01e3",
                        (byte) 106, 65);
                  encrypted[8] = BlindedTexts.unmask("\u054d\u0523\u053d\u0563\u052b\u0565\u052f\u053b\u053f\u054f\u054a\u053b",
                        (byte) 106, 67);
                  encrypted[9] = SealedTexts.reveal("\u0569\u059b\u055e\u0581\u0579\u057c\u055f\u0570\u059e\u0565\u05aa\u056a\u05ac\u0564\u0584\u0569\u05a7\u0562\u059f\u05a8\u056a\u05a7\u05b2\u05b6\u0576\u056f\u0589\u0579\u05a8\u05ad\u058d\u0594\u0591\u05a9\u05b6\u058e\u05b9\u05b2\u059a\u0578\u0581\u05b9\u05bc\u058a\u0593\u05cc\u05c7\u059b\u058a\u0599\u05af\u058d\u05a6\u05c2\u0599\u059a",
                        (byte) 106, 69);
                  break;
               case 2:
                  encrypted[0] = ShuffledTexts.decode("\u01c7\u0196\u01b9\u018a\u018e\u01cd\u01ab\u01a0\u01af\u0192\u01b1\u01d3\u01b0\u018b\u01a2\u01ac\u01b8\u01b9\u01cf\u0196\u01e1\u01df\u01a6\u01a7",
                        (byte) 106, 65);
                  break;
               case 4:
                  encrypted[0] = CloakedTexts.decode("\u01a6\u01b8\u01ab\u01c7\u01cf\u01c0\u01a4\u01cc\u01c2\u01c2\u01c6\u01ac\u018f\u0194\u01af\u01b4\u018e\u01b7\u01c9\u01bf\u01a8\u01b9\u01a6\u01a7",
                        (byte) 106, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow passes the failure on unchanged, including checked crypto exceptions, without
         // wrapping it.
         throw rethrow(thrown);
      }
   }

   /**
    * Turns params into key=value text joined by a separator, with each key and value URL-encoded,
    * and returns it as UTF-8 bytes; an empty params array gives an empty array.
    */
   public static byte[] buildQuery(Object... params) {
      // Example: ("a", 1, "b") has three items and is rejected before any encoding is done.
      if (params.length % pairSize != 0) {
         throw new IllegalArgumentException(stringSite3(oddCountIndex, oddCountKey ^ ArrayCollector.oddCountMask));
      }
      StringBuilder builder = new StringBuilder();
      // The read position starts at firstParamIndex, which is zero, so params[0] is the first key.
      int i = ArrayCollector.firstParamIndex;

      while (i < params.length) {
         // The separator goes only after some text has been written, so it sits between entries
         // and never before the first one.
         if (builder.length() > 0) {
            builder.append(stringSite4(pairSeparatorIndex, pairSeparatorKey ^ pairSeparatorMask));
         }

         Object key = params[i++];
         // Keys may not be null; the exception carries a message read from slot nullNameIndex.
         if (key == null) {
            throw new IllegalArgumentException(stringSite5(nullNameIndex, nullNameKey ^ nullNameMask));
         }

         // The divisibility check above guarantees a value follows every key, so this read stays
         // in bounds.
         Object value = params[i];

         try {
            builder.append(
                  URLEncoder.encode(key.toString(), stringSite9(nameEncodingIndex, nameEncodingKey ^ ArrayCollector.nameEncodingMask))
               )
               .append(stringSite8(valueSeparatorIndex, valueSeparatorKey))
               .append(
                  URLEncoder.encode(value == null ? stringSite6(nullValueIndex, nullValueKey ^ nullValueMask) : value.toString(), stringSite7(valueEncodingIndex, valueEncodingKey))
               );
            // Advances past the value only after both parts are appended; with the key increment
            // above, each round moves the position by two.
            i++;
         } catch (UnsupportedEncodingException e) {
            // The charset names come from the table, so an unknown name surfaces here as an
            // unchecked exception.
            throw new RuntimeException(e);
         }
      }

      // URLEncoder output is ASCII, so encoding the built text as UTF-8 adds no multi-byte
      // sequences beyond those already escaped.
      return builder.toString().getBytes(StandardCharsets.UTF_8);
   }

   // Decrypts the table entry at the given index once and caches the result.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The payload from a call site is XORed with two constants to form the DES key; only the
      // first call per slot uses it, since later calls return the cached text.
      long desKey = key ^ 0x6fL ^ 0x32cfebed3616f958L;
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (18 + 50), (byte) (22 + 47), 83,
                  (byte) (42 + 5), (byte) (52 + 15), 66, (byte) (63 + 4), (byte) (22 + 25), (byte) (41 + 39),
                  (byte) (24 + 51), (byte) (43 + 24), (byte) (6 + 77), (byte) (44 + 9), (byte) (69 + 11),
                  (byte) (47 + 50), (byte) (48 + 52), (byte) (57 + 43), (byte) (93 + 12), (byte) (73 + 37),
                  (byte) (85 + 18)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (48 + 20), 69, 83},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory is reported without the original
            // exception attached.
            throw new RuntimeException(BootstrapTextsE.decipher("\u04ed\u04fa\u04f9\u04bc\u04fc\u04f8\u04f3\u04fc\u0507\u04f6\u04c3\u04f6\u0504\u050b\u0501\u04fb\u0509\u050f\u04cb\u0831\u0851\u0847\u085d\u0863\u0869\u085c\u0858\u085f\u086a\u0869\u085d\u086b",
                  (byte) 71, 68));
         }

         // Same big-endian split as in initTables: byte 0 is the top eight bits of desKey, byte 7
         // the lowest.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (desKey >>> 56);

         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keyBytes[byteIndex] = (byte) (int) (desKey << byteIndex * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64-decoded, decrypted, read as UTF-8 and cached, so each slot
         // is decrypted at most once while it stays cached.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }

      return decrypted[index];
   }

   /**
    * T is erased, so the cast is unchecked and the original throwable, checked or not, propagates
    * unchanged; the RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0: on first use it links a call site through bootstrapHandle with a (int, long) to
    * String type and stores it; a LinkageError is stored too, so every later call throws that same
    * error instead of retrying.
    */
   private static String stringSite0(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(0);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) to String shape, which is why the result is
         // cast to String and the arguments keep their int and long types; any mismatch fails with
         // WrongMethodTypeException.
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Caches the handle of the bootstrap method c in cell 1, shared by all stringSite methods;
    * reflective failures are turned into LinkageErrors by failure so they can be stored and
    * rethrown like the others.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache cache = CallSiteCache.cells.get(1);
      if (cache == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(ArrayCollector.class, "c", bootstrapType());
            cache = CallSiteCache.keep(1, target, null);
         } catch (ReflectiveOperationException error) {
            cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(1, null, error);
         }
      }
      return (MethodHandle) cache.get();
   }

   /**
    * Parameter list of c: lookup, site name and requested type, returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, types);
   }

   /**
    * Shape of every string call site; it matches the signature of a.
    */
   private static MethodType stringSiteType() {
      Class<?>[] types = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, types);
   }

   /**
    * Same linking as stringSite0, cached in cell 2.
    */
   private static String stringSite1(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(2);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 3; the callers of this site pass the key without a mask.
    */
   private static String stringSite2(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(3);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺆", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 4, used for the message when the argument count is uneven.
    */
   private static String stringSite3(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(4);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 5, used for the separator between query entries.
    */
   private static String stringSite4(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(5);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 6, used for the message when a key is null.
    */
   private static String stringSite5(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(6);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺆", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 7, used for the text that replaces a null value.
    */
   private static String stringSite6(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(7);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺏", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 8, used for the charset name when encoding values; its payload is unmasked.
    */
   private static String stringSite7(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(8);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺒", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 9, used for the text between a key and its value.
    */
   private static String stringSite8(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(9);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺌", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 10, the last of the 11 cells, used for the charset name when encoding keys.
    */
   private static String stringSite9(int slot, long payload) {
      CallSiteCache cache = CallSiteCache.cells.get(10);
      if (cache == null) {
         try {
            cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺉", stringSiteType()), null);
         } catch (LinkageError error) {
            cache = CallSiteCache.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, payload);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * One cached linkage result: either a value (a call site or handle) or the LinkageError raised
    * while producing it.
    */
   private static final class CallSiteCache {
      /**
       * Eleven cells: 0 and 2 to 10 for the string sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int slot, Object value, LinkageError error) {
         // compareAndSet stores only if the cell is still empty, so when threads race the first
         // entry wins and every thread returns that same entry on the next line.
         cells.compareAndSet(slot, null, new CallSiteCache(value, error));
         CallSiteCache kept = cells.get(slot);
         return kept;
      }

      /**
       * Rethrows the stored error on each call, so a failed link fails the same way every time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Runs the bootstrap with (lookup, name, type); arguments[2] is the requested MethodType.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object value = bootstrap.invokeWithArguments(arguments);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            }
            // A call site whose target type differs from the requested one is rejected, so the
            // invokeExact callers never see a mismatched handle.
            if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return value;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Invokes a bootstrap whose first parameter is a Lookup and at least two parameters exist,
       * then passes the result through an identity handle of the class in arguments[2], which
       * checks the result against that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError: a LinkageError cause is returned
       * directly, otherwise the type is picked by the checks below, defaulting to
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
         }
         LinkageError wrapped = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            wrapped = new IllegalAccessError(error.getMessage());
         }
         if (error instanceof NoSuchMethodException) {
            wrapped = new NoSuchMethodError(error.getMessage());
         }
         if (error instanceof NoSuchFieldException) {
            wrapped = new NoSuchFieldError(error.getMessage());
         }
         // Keeps the underlying cause when there is one, otherwise the reflective exception
         // itself, so the stack trace still leads to the failing lookup.
         wrapped.initCause(error.getCause() == null ? error : error.getCause());
         return wrapped;
      }

      /**
       * Same erased-cast rethrow as in the outer class: the throwable leaves unchanged, and
       * callers write throw pass(...) to satisfy the compiler.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
