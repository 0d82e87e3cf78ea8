/*
 * Formats a fixed timestamp into eight texts using date patterns that are decrypted at run time,
 * and formats the span between two instants as unit-by-unit text. Pattern and separator texts come
 * from stubs that each link, once, a MutableCallSite through bootstrap method c to the decrypting
 * method a, then call it with an index and a key. a decrypts the Base64 text at that index in
 * clock and caches the result in emptyChain. The static initializer must set every index and key
 * field, allocate both arrays and fill clock before any stub runs. Instance texts are filled
 * together on the first getter call.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances hold one timestamp and locale and lazily fill eight formatted texts; static members
 * hold the encrypted text table, its decrypted cache, the index and key operands for the stubs,
 * and the linking machinery.
 */
public class TimeFormatter {
   /**
    * Epoch milliseconds formatted by every pattern; final, so the cached texts never go stale.
    */
   private final long timestamp;
   /**
    * Locale handed to each SimpleDateFormat, so localized names in the output follow it.
    */
   private final Locale connectionState;
   /**
    * Filled together by ensureFormatted; a null firstText marks all eight as not yet computed.
    */
   private String
      firstText,
      secondText,
      joinRetryCount,
      blockOffsetA,
      sizeBc,
      slotsBd,
      ratioBe,
      slotsBf;

   /**
    * Index and key operands for the stubs: each lookup passes one index value and one key value,
    * sometimes combined with & or ^, and all are set only in the static initializer.
    */
   private static int decryptedStrings;
   private static long encryptedStrings;
   private static int decodedCache;
   private static long encodedStrings;
   /**
    * Decrypted texts cached per index; a slot stays null until a decrypts it and keeps that text
    * afterwards.
    */
   private static String[] emptyChain;
   private static int counterN;
   private static int indexOne;
   private static int keyOmega;
   private static int keyKappa;
   /**
    * Base64 ciphertexts written by initStrings and read by a at the same index.
    */
   private static String[] clock;
   /**
    * Divisor for the fractional fallback text in formatBetween.
    */
   private static double partsExpected;
   private static int cipherSeed2;
   private static long countAa;
   private static long denyFlag;
   private static long queueChain;
   private static int joinChain;
   private static long attemptCount;
   private static long blockValueV;
   private static long denyChain;
   private static long keyJ;
   private static long secondFlag;
   private static int cutoffTimeHigh;
   private static int maskR;
   private static long indexAb;
   private static long indexI;
   private static int keyTau;
   private static int keyH;
   private static long partCount;
   private static long flagS;
   private static long flagY;
   private static int maskG;
   private static int limitZ;
   private static long indexP;
   private static long maskU;
   private static long indexAf;
   private static int flagQ;

   // Bootstrap method: binds each call site to the static method named "a" of this class.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // findStatic resolves the target in this class, fromMethodDescriptorString parses its
      // descriptor with this class's loader, and asType adapts it to the requested type, so the
      // call site's target type equals type, which CallSiteCache.site checks.
      try {
         return new MutableCallSite(lookup.findStatic(TimeFormatter.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(TextDecoder.unscramble("\u0464\u0486\u0488\u0468\u048c\u04ab\u04a3\u04b9\u04a5\u0474\u04b2\u04a8\u04b6\u04b0\u0479\u049e\u04c0\u04bf\u04b7\u04bd\u04b7\u048c",
               (byte) 45, 68), TimeFormatter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or parsing failure is rethrown unchecked with a message carrying the
         // requested name and type, keeping the original as cause.
         throw new RuntimeException(LiteralDecoder.decode("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u04af\u048d\u04ad\u04ad\u0484\u04a9\u04a3\u04b9\u04a7\u04b4\u0130",
               (byte) 45, 65) + name
               + StringCodec.unmask("\u0476", (byte) 45, 67)
               + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long keyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with fixed constants; the derived long supplies the eight key
      // bytes below.
      long key = keyLong ^ 0x77L ^ 0xac0a3ef5e9d30623L;
      // Only an empty slot is decrypted; once filled, the slot is returned as is and keyLong is no
      // longer consulted. An index outside the array throws ArrayIndexOutOfBoundsException here.
      // Without locking, two threads reaching an empty slot may both decrypt and write it.
      if (emptyChain[index] == null) {
         SecretKeyFactory factory;
         Cipher cipher;
         try {
            // A new Cipher and key factory are made for each decryption; their algorithm names are
            // given as byte values.
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (7 + 61), (byte) (31 + 38), (byte) (49 + 34),
                  (byte) (28 + 19), (byte) (63 + 4), (byte) (55 + 11), (byte) (40 + 27), (byte) (28 + 19),
                  (byte) (34 + 46), (byte) (68 + 7), (byte) (55 + 12), 83, (byte) (15 + 38), (byte) (41 + 39),
                  (byte) (71 + 26), 100, (byte) (13 + 87), (byte) (66 + 39), (byte) (98 + 12), (byte) (64 + 39)},
                  StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (42 + 26), 69, 83},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A missing algorithm becomes an unchecked RuntimeException with a fixed message.
            throw new RuntimeException(MessageCatalogU.decode("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u04e5\u04c3\u04e3\u04e3\u04ba\u04df\u04d9\u04ef\u04dd\u04ea", (byte)72, 65));
         }

         // The key bytes are the derived long in big-endian order: byte i is (key << 8i) >>> 56.
         // For key 0x0102030405060708, byte 0 is 0x01 and byte 7 is 0x08.
         byte[] desKeyData = new byte[8];
         desKeyData[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < desKeyData.length; ++i) {
            desKeyData[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over those bytes, with
         // an eight-byte IV.
         cipher.init(2, factory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded, decrypted and read as UTF-8; bad padding or block size
         // throws the declared checked exceptions and leaves the slot empty.
         emptyChain[index] = new String(cipher.doFinal(Base64.getDecoder().decode(clock[index])), StandardCharsets.UTF_8);
      }

      return emptyChain[index];
   }

   /**
    * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
    * pass out unchanged, and the RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String linkedString0(int index, long decryptionKey) {
      // Cell 0 caches this stub's call site; a null cell means it has not been linked yet.
      CallSiteCache siteCache = CallSiteCache.cells.get(0);
      if (siteCache == null) {
         try {
            // Links by calling bootstrap c with this class's lookup, a one-character name and the
            // (int, long) to String type; site verifies that the result is a CallSite of exactly
            // that type.
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType());
            siteCache = CallSiteCache.keep(0, site, null);
         } catch (LinkageError error) {
            // A linkage failure is cached too, so every later call rethrows the same error instead
            // of retrying.
            siteCache = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types to match the target exactly, which is why an int and
         // a long are passed and the result is cast to String.
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         // Any Throwable from the target, including checked crypto exceptions from a, leaves
         // unchanged and undeclared.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to bootstrap method c, shared by all ten stubs, so c is looked up
      // once.
      CallSiteCache siteCache = CallSiteCache.cells.get(1);
      if (siteCache == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(TimeFormatter.class, "c", bootstrapType());
            siteCache = CallSiteCache.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // A ReflectiveOperationException from findStatic is turned into the matching
            // LinkageError before caching.
            siteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(1, null, error);
         }
      }

      // get rethrows a cached linkage error, so a failed lookup fails every stub that needs it.
      return (MethodHandle)siteCache.get();
   }

   private static MethodType bootstrapType() {
      // Must match c's declared parameters and return type, or findStatic fails.
      Class<?>[] paramTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, paramTypes);
   }

   private static MethodType stringSiteType() {
      // Every stub's call site has this type, matching the arguments passed to invokeExact.
      Class<?>[] paramTypes = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, paramTypes);
   }

   private static String linkedString1(int index, long decryptionKey) {
      // Same steps as linkedString0; stub k, for k from 1 to 9, uses cell k + 1 because cell 1
      // belongs to bootstrapHandle, which fills all eleven cells.
      CallSiteCache siteCache = CallSiteCache.cells.get(2);
      if (siteCache == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType());
            siteCache = CallSiteCache.keep(2, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString2(int index, long decryptionKey) {
      CallSiteCache siteCache = CallSiteCache.cells.get(3);
      if (siteCache == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType());
            siteCache = CallSiteCache.keep(3, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString3(int index, long decryptionKey) {
      CallSiteCache siteCache = CallSiteCache.cells.get(4);
      if (siteCache == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType());
            siteCache = CallSiteCache.keep(4, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString4(int index, long decryptionKey) {
      CallSiteCache siteCache = CallSiteCache.cells.get(5);
      if (siteCache == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType());
            siteCache = CallSiteCache.keep(5, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString5(int index, long decryptionKey) {
      CallSiteCache siteCache = CallSiteCache.cells.get(6);
      if (siteCache == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType());
            siteCache = CallSiteCache.keep(6, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString6(int index, long decryptionKey) {
      CallSiteCache siteCache = CallSiteCache.cells.get(7);
      if (siteCache == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType());
            siteCache = CallSiteCache.keep(7, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString7(int index, long decryptionKey) {
      CallSiteCache siteCache = CallSiteCache.cells.get(8);
      if (siteCache == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType());
            siteCache = CallSiteCache.keep(8, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString8(int index, long decryptionKey) {
      CallSiteCache siteCache = CallSiteCache.cells.get(9);
      if (siteCache == null) {
         try {
            // Passes the same name as linkedString0 but keeps its own cell, so a separate call
            // site is linked and cached.
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType());
            siteCache = CallSiteCache.keep(9, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString9(int index, long decryptionKey) {
      CallSiteCache siteCache = CallSiteCache.cells.get(10);
      if (siteCache == null) {
         try {
            // Reuses linkedString1's name in cell 10, the last cell.
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType());
            siteCache = CallSiteCache.keep(10, site, null);
         } catch (LinkageError error) {
            siteCache = CallSiteCache.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, decryptionKey);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   public TimeFormatter() {
      // Captures the default locale now; later changes to the default do not affect this instance.
      this(Locale.getDefault());
   }

   public static String formatSince(long fromTime) {
      // A future fromTime still gives a non-negative span because formatBetween orders the two
      // instants.
      return formatBetween(fromTime, System.currentTimeMillis());
   }

   public static String formatBetween(long from, long to) {
      // Compact mode follows whether keyOmega is non-zero, so callers of this overload cannot
      // choose it.
      return formatBetween(from, to, keyOmega != 0);
   }

   // In compact mode the SECONDS unit is only shown while the span is below flagY.
   public static String formatBetween(long from, long to, boolean compact) {
      // The span is the absolute difference: from 5000 and to 2000 give 3000, as do from 2000 and
      // to 5000. Spans wider than Long.MAX_VALUE wrap to negative values.
      long diff = Math.max(from, to) - Math.min(from, to);
      StringBuilder builder = new StringBuilder();

    // Units are visited in DurationUnit declaration order, so the text lists them in that order.
    for(DurationUnit value : DurationUnit.values()) {
      // Every unit is tried unless compact mode is on, in which case SECONDS is skipped once the
      // span reaches flagY.
      if (!compact || value != DurationUnit.SECONDS || diff < flagY) {
            // Each converter maps the whole span, not a remainder, to a Long count.
            long result = (Long)value.converter.apply(diff);
         // Zero counts are left out, so the text holds only non-zero units.
         if (result > 0L) {
            // The separator goes only between parts, never before the first; it is decrypted
            // through linkedString8 with index limitZ and key countAa XOR indexAb.
            if (builder.length() > 0) {
               builder.append(linkedString8(limitZ, countAa ^ indexAb));
            }

            builder.append(result).append(value.suffix);
         }
      }
    }

      // With no non-zero unit the text falls back to a fraction: the span modulo attemptCount
      // divided by partsExpected, followed by a decrypted suffix.
      if (builder.length() == 0) {
         double result = (double)(diff % attemptCount) / partsExpected;
         builder.append(result).append(linkedString9(indexOne, indexAf));
      }

      return builder.toString();
   }

   public TimeFormatter(long timestamp) {
      this(timestamp, Locale.getDefault());
   }

   public TimeFormatter(Locale connectionState) {
      this(System.currentTimeMillis(), connectionState);
   }

   public TimeFormatter(long timestamp, Locale connectionState) {
      // Both fields are set once, so every formatted text depends only on them.
      this.timestamp = timestamp;
      this.connectionState = connectionState;
   }

   private String formatWith(String pattern) {
      // A fresh SimpleDateFormat per call, because that class keeps mutable state and is not
      // thread-safe.
      SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, this.connectionState);
      // Formatting uses the formatter's default time zone, the JVM default.
      return dateFormat.format(new Date(this.timestamp));
   }

   // Formats the timestamp with every pattern once, on first access.
   private void ensureFormatted() {
      // A null firstText triggers one pass that fills all eight texts, each from a pattern fetched
      // by a different stub with its own index and key operands.
      if (this.firstText == null) {
         // Linking and decryption happen here on first use, so their errors surface from whichever
         // getter is called first.
         this.firstText = this.formatWith(linkedString0(decryptedStrings, encryptedStrings));
         this.secondText = this.formatWith(linkedString1(decodedCache, encodedStrings));
         this.joinRetryCount = this.formatWith(linkedString2(cipherSeed2, denyFlag ^ secondFlag));
          this.blockOffsetA = this.formatWith(linkedString3(keyH, indexI ^ keyJ));
          // Some operands are combined with & or ^ first; the result is the index or key that a
          // receives.
          this.sizeBc = this.formatWith(linkedString4(keyKappa & joinChain, queueChain));
          this.slotsBd = this.formatWith(linkedString5(counterN, partCount ^ indexP));
          this.ratioBe = this.formatWith(linkedString6(flagQ & maskR, flagS));
          this.slotsBf = this.formatWith(linkedString7(keyTau, maskU ^ blockValueV));
      }
   }

   public String getFirstText() {
      // Every getter calls ensureFormatted first, so the first getter call of any kind fills all
      // eight texts and later calls just read fields.
      this.ensureFormatted();
      return this.firstText;
   }

   public String getSecondText() {
      this.ensureFormatted();
      return this.secondText;
   }

   public String getJoinRetryCount() {
      this.ensureFormatted();
      return this.joinRetryCount;
   }

   public String getBlockOffsetA() {
      this.ensureFormatted();
      return this.blockOffsetA;
   }

   public String getSizeBc() {
      this.ensureFormatted();
      return this.sizeBc;
   }

   public String getSlotsBd() {
      this.ensureFormatted();
      return this.slotsBd;
   }

   public String getRatioBe() {
      this.ensureFormatted();
      return this.ratioBe;
   }

   public String getSlotsBf() {
      this.ensureFormatted();
      return this.slotsBf;
   }

   private static void initStrings() {
      try {
         // Sets denyChain, then derives the key by XOR with the same constant a uses.
         denyChain = -7100478111201345169L;
         long key = denyChain ^ 0xac0a3ef5e9d30623L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (54 + 14), (byte) (30 + 39),
               (byte) (75 + 8), (byte) (4 + 43), (byte) (44 + 23), (byte) (14 + 52), (byte) (57 + 10),
               (byte) (14 + 33), (byte) (68 + 12), (byte) (35 + 40), (byte) (56 + 11), 83, (byte) (47 + 6),
               (byte) (13 + 67), (byte) (36 + 61), (byte) (20 + 80), (byte) (97 + 3), (byte) (93 + 12),
               (byte) (42 + 68), 103}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (60 + 8), 69,
               (byte) (78 + 5)}, StandardCharsets.UTF_8));
         // Same big-endian key-byte layout as in a.
         byte[] desKeyData = new byte[8];
         desKeyData[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < desKeyData.length; ++i) {
            desKeyData[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Decrypt mode with a DESKeySpec key and an eight-byte IV, as in a.
         cipher.init(2, factory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
         // rounds sets how many switch cases run, in order from case 0; each case writes Base64
         // texts into clock slots that a decrypts on demand.
         int rounds = 1;

         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  // Each slot's text comes from a helper decoder given a literal, a byte and an
                  // int.
                  clock[0] = TextCodec.unmask("\u0566\u052b\u0546\u0574\u0530\u0566\u0553\u0566\u0544\u0566\u053b\u0541", (byte) 108, 67);
                  clock[1] = LiteralCodec.descramble("\u0590\u0559\u059f\u0580\u059b\u0585\u056f\u0560\u0568\u05a7\u05a1\u0570", (byte) 108, 69);
                  clock[2] = StringScrambler.decrypt("\u01c0\u0189\u01c0\u01a9\u01a1\u01ae\u01b3\u01a4\u01d8\u01ae\u01c4\u019f", (byte) 108, 66);
                  clock[3] = LiteralDecoder.descramble("\u057f\u058e\u0594\u059d\u057b\u0571\u05a3\u057d\u0579\u056a\u0583\u0570", (byte) 108, 69);
                  clock[4] = TextScrambler.decode("\u0187\u0183\u019d\u01d0\u01c2\u019d\u01b6\u01ca\u01a4\u01b3\u01a2\u019f", (byte) 108, 65);
                  clock[5] = MessageCatalogU.decrypt("\u01a6\u01a4\u018a\u01c0\u0192\u01d6\u01a7\u01b8\u018a\u0192\u0199\u019f", (byte) 108, 66);
                  clock[6] = LiteralScrambler.unmask("\u0542\u054c\u0549\u053e\u0572\u0529\u0576\u0570\u0551\u055b\u0558\u0541", (byte) 108, 67);
                  clock[7] = StringMask.restore("\u0594\u056e\u0575\u0590\u059e\u0586\u05a8\u05a1\u0572\u0566\u0599\u0570", (byte) 108, 70);
                  clock[8] = TextScrambler.unscramble("\u0573\u0552\u054c\u0535\u0542\u0537\u0576\u0534\u054e\u0544\u0566\u0541", (byte) 108, 68);
                  clock[9] = MessageCatalogU.decode("\u01b8\u01b0\u01af\u01ac\u01a7\u01d2\u0193\u01a2\u01a2\u01af\u01a6\u019f", (byte) 108, 65);
                  break;
               case 1:
                  clock[0] = TextMask.descramble("\u056f\u058a\u0581\u0570\u0579\u0599\u05a8\u0561\u05a0\u059a\u057b\u0570", (byte) 108, 69);
                  clock[1] = LiteralMask.unscramble("\u0550\u0567\u056b\u056b\u0560\u0570\u0565\u0566\u0577\u054c\u056e\u0541", (byte) 108, 68);
                  clock[2] = StringCipher.descramble("\u057e\u055b\u059e\u0578\u0564\u0593\u0582\u0574\u05aa\u059a\u0587\u0570", (byte) 108, 69);
                  clock[3] = LiteralScrambler.unscramble("\u052f\u056a\u056d\u0543\u0554\u0569\u0543\u0561\u0546\u0555\u053b\u0541", (byte) 108, 68);
                  clock[4] = TextMask.unmask("\u0573\u0550\u052f\u056e\u0576\u0535\u0569\u0547\u0551\u056f\u055c\u0541", (byte) 108, 67);
                  clock[5] = StringCodec.restore("\u057c\u057d\u059e\u059c\u057d\u0587\u059a\u0564\u0584\u05a4\u056b\u058c\u05a0\u0588\u0597\u0587\u056d\u059d\u059f\u05b0\u0585\u05b4\u057b\u057c", (byte) 108, 70);
                  clock[6] = TextCipher.decrypt("\u01cc\u0199\u01aa\u01af\u01c0\u01a9\u01c9\u01bf\u01d7\u01d2\u01b8\u01d2\u0193\u01af\u01be\u01d7\u01dc\u01da\u01c1\u01af\u01d9\u01bd\u01aa\u01ab", (byte) 108, 66);
                  clock[7] = LiteralCipher.decrypt("\u0188\u01ad\u01d3\u019c\u01a8\u01b3\u01a1\u01c2\u01ae\u01c7\u0199\u01b5\u01bb\u01b8\u01bf\u01db\u01cd\u01bd\u01b1\u01bc\u01b9\u01d3\u01aa\u01ab", (byte) 108, 66);
                  clock[8] = MessageCatalogU.restore("\u05a2\u057f\u0571\u057d\u0582\u0566\u0573\u059b\u057d\u0569\u0566\u0570", (byte) 108, 70);
                  clock[9] = LiteralMask.unscramble("\u0550\u056d\u056f\u056e\u054a\u0549\u0540\u0564\u0543\u0569\u0533\u0541", (byte) 108, 68);
                  break;
               case 2:
                  clock[0] = LiteralMask.decode("\u01ce\u01a0\u0188\u0190\u018c\u01a8\u01a6\u0192\u01a3\u018f\u0191\u01d1\u01b1\u01bb\u0196\u01b5\u01a0\u01d3\u01df\u01ae\u01e5\u01d3\u01aa\u01ab", (byte) 108, 65);
                  break;
               case 4:
                  clock[0] = StringVault.descramble("\u0580\u059a\u0577\u0579\u0596\u0592\u0559\u05a0\u059f\u05a8\u057a\u05a6\u059b\u0598\u056e\u058d\u05a8\u058c\u058a\u05a3\u05a9\u058e\u057b\u057c", (byte) 108, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure escapes unchecked; thrown from the static initializer it surfaces as
         // ExceptionInInitializerError and the class cannot be used.
         throw rethrow(thrown);
      }
   }

   static {
      // Index and key fields are set before the arrays and initStrings, and before any stub runs,
      // since the stubs read them.
      decryptedStrings = -1570107392 << 29;
      encryptedStrings = Long.reverse(1765998712344047289L);
      // x >>> n | x << -n rotates an int right by n; int shifts use only the low five bits, so 211
      // acts as 19.
      decodedCache = 524288 >>> 211 | 524288 << -211;
      encodedStrings = Long.reverse(1765998712344047289L);
     
     cipherSeed2 = Integer.reverse(1073741824);
      denyFlag = Long.reverse(-683959484945502535L);
      secondFlag = Long.reverse(-1297036692682702848L);
      // Same rotation with 165, which acts as 5.
      keyH = 96 >>> 165 | 96 << -165;
      indexI = Long.reverse(-683959484945502535L);
      keyJ = Long.reverse(-1297036692682702848L);
      keyKappa = Integer.MIN_VALUE >>> 253 | Integer.MIN_VALUE << -253;
      joinChain = Integer.reverse(-1);
      queueChain = Long.reverse(1765998712344047289L);
      counterN = Integer.reverse(-1610612736);
      partCount = Long.reverse(-683959484945502535L);
      indexP = Long.reverse(-1297036692682702848L);
      // ~189 + 1 equals -189, so this rotates right by 189, which acts as 29; & ~0 keeps every
      // bit.
      flagQ = (-1073741824 >>> 189 | -1073741824 << ~189 + 1) & ~0;
      maskR = Integer.reverse(-1);
      flagS = Long.reverse(1765998712344047289L);
     
      keyTau = Integer.reverse(-536870912);
      maskU = Long.reverse(-683959484945502535L);
      blockValueV = Long.reverse(-1297036692682702848L);
      keyOmega = 0 >>> 193 | 0 << -193;
      flagY = Long.reverse(456833887201394688L);
      limitZ = Integer.reverse(268435456);
      countAa = Long.reverse(-683959484945502535L);
      indexAb = Long.reverse(-1297036692682702848L);
      attemptCount = Long.reverse(1711367858400788480L);
      // The double is built from raw bits after reversing the bit order of a long.
      partsExpected = Double.longBitsToDouble(Long.reverse(192770L));
      indexOne = (18432 >>> 107 | 18432 << -107) & ~0;
      indexAf = Long.reverse(1765998712344047289L);
      maskG = Integer.reverse(1342177280);
      cutoffTimeHigh = Integer.reverse(1342177280);
      // Both arrays are sized by the same expression, so any index valid for clock is valid for
      // emptyChain; both must exist before initStrings fills clock.
      emptyChain = new String[maskG];
      clock = new String[cutoffTimeHigh];
      // Runs last, after the arrays and operand fields exist.
      initStrings();
   }

   // Caches the linked call sites and handles, or the linkage error each one failed with.
   private static final class CallSiteCache {
      /**
       * Cell 1 holds the bootstrap handle; cells 0 and 2 to 10 hold the ten stubs' call sites.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell and the cell is re-read, so racing threads
       * all get the first stored entry, value or error.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the cached error on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // Spreads lookup, name and type to the bootstrap; arguments[2] must be the requested
            // MethodType for the check below.
            Object value = bootstrap.invokeWithArguments(arguments);
            // A non-CallSite result, or one whose target type differs from the request, is
            // rejected.
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            // Errors, including those thrown above, pass through; any other Throwable is wrapped
            // in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap with at least two parameters whose first is a Lookup; the
            // result goes through an identity handle for the class in arguments[2], which casts it
            // to that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         // A LinkageError cause is returned as is; otherwise IllegalAccessException gives
         // IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         // gives NoSuchFieldError, and anything else IncompatibleClassChangeError.
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            // The cause is the original's cause when present, else the exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
         }
      }

      /**
       * Same erased cast as rethrow, letting stubs throw anything from invokeExact undeclared.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         throw (T) exception;
      }
   }
}
