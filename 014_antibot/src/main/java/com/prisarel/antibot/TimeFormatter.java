/*
 * Formats a fixed instant as eight locale-dependent date strings, and formats the span between two
 * millisecond timestamps as text built unit by unit. The date patterns and the duration separator
 * and suffix are not literals here. Each decodeStringN call links a call site once, through
 * bootstrap, to a static method of this class that turns an (index, key) pair into a string; the
 * method kept for that, a, DES-decrypts an entry of emptyKeyIndex and caches the result in
 * decryptedStrings. The static initializer sets the numeric fields and fills emptyKeyIndex before
 * any of these calls can run. An instance decodes and formats all eight patterns on its first
 * getter call and reuses them afterwards.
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

public class TimeFormatter {
   /**
    * The static fields up to desSeed are set once during class initialization. ensureDecoded and
    * formatDuration pass an int field as the table index and the XOR of two long fields as the key
    * to the decodeString methods.
    */
   private static int decryptedCache = Integer.reverse(0);
   private static long encryptedStrings = Long.reverse(4385191724848056688L);
   private static long keyLongD = Long.reverse(5044031582654955520L);
   private static int keyLongE;
   private static long keyLongF;
   private static long keyLongG;
   private static int intKeyF;
   private static long zeroInt;
   private static long nameIndexJ;
   private static int keyLongK;
   private static long keyLongL;
   private static long levelM;
   private static int intKeyN;
   private static long keyLongO;
   private static long keyLongP;
   private static int keyLongQ;
   private static long intKeyR;
   private static long switchSeedS;
   private static int keyLongT;
   private static long nameIndexA;
   private static long keyLongV;
   private static int keyLongW;
   private static long intKeyX;
   private static long keyLongY;
   private static int keyLongZ;
   private static int maskOne;
   private static long keyLongAb;
   private static int keyLongAc;
   private static long maskTwo;
   private static long keyLongAe;
   private static long keyLongAf;
   private static double intKeyAg;
   private static int keyLongAh;
   private static long emptyArgCount;
   private static long encryptedCount;
   private static int encryptedCapacity;
   private static int emptyKeyCapacity;
   private static String[] decryptedStrings;
   private static String[] emptyKeyIndex;
   /**
    * Locale used for every pattern this instance formats.
    */
   private final Locale context;
   /**
    * Instant in epoch milliseconds that all eight patterns format; fixed at construction.
    */
   private final long time;
   /**
    * Formatted results, filled together by ensureDecoded. Only pattern0 is tested, so the eight
    * are treated as one unit.
    */
   private String pattern0;
   private String pattern1;
   private String pattern2;
   private String pattern3;
   private String pattern4;
   private String pattern5;
   private String pattern6;
   private String pattern7;
   /**
    * XORed in initEmptyKeyIndex with the same 64-bit constant that a uses, giving DES key
    * material.
    */
   private static long desSeed;

   static {
      keyLongE = Integer.reverse(Integer.MIN_VALUE);
      keyLongF = Long.reverse(4385191724848056688L);
      keyLongG = Long.reverse(5044031582654955520L);
      intKeyF = Integer.reverse(1073741824);
      zeroInt = Long.reverse(4385191724848056688L);
      nameIndexJ = Long.reverse(5044031582654955520L);
      keyLongK = Integer.reverse(-1073741824);
      keyLongL = Long.reverse(4385191724848056688L);
      levelM = Long.reverse(5044031582654955520L);
      // Java masks an int shift distance to its low five bits, so each form x >>> n | x << -n is a
      // rotation of x. Where x is zero, as for keyLongZ and maskOne, the result is zero.
      intKeyN = 4 >>> 224 | 4 << ~224 + 1;
      keyLongO = Long.reverse(4385191724848056688L);
      keyLongP = Long.reverse(5044031582654955520L);
      keyLongQ = 10485760 >>> 53 | 10485760 << -53;
      intKeyR = Long.reverse(4385191724848056688L);
      switchSeedS = Long.reverse(5044031582654955520L);
      keyLongT = Integer.reverse(1610612736);
      nameIndexA = Long.reverse(4385191724848056688L);
      keyLongV = Long.reverse(5044031582654955520L);
      keyLongW = (117440512 >>> 152 | 117440512 << ~152 + 1) & ~0;
      intKeyX = Long.reverse(4385191724848056688L);
      keyLongY = Long.reverse(5044031582654955520L);
      keyLongZ = 0 >>> 185 | 0 << ~185 + 1;
      // Zero, so the unit loop in formatDuration starts at the first DurationUnit.
      maskOne = (0 >>> 218 | 0 << ~218 + 1) & ~0;
      keyLongAb = Long.reverse(456833887201394688L);
      keyLongAc = Integer.reverse(268435456);
      maskTwo = Long.reverse(4385191724848056688L);
      keyLongAe = Long.reverse(5044031582654955520L);
      keyLongAf = Long.reverse(1711367858400788480L);
      intKeyAg = Double.longBitsToDouble(Long.reverse(192770L));
      keyLongAh = Integer.reverse(-1879048192);
      emptyArgCount = Long.reverse(4385191724848056688L);
      encryptedCount = Long.reverse(5044031582654955520L);
      // These two capacities size the caches. a reads both arrays at the same index and
      // initEmptyKeyIndex writes slots 0 through 9, so each array must be longer than any index
      // used.
      encryptedCapacity = Integer.reverse(1342177280);
      emptyKeyCapacity = (5242880 >>> 147 | 5242880 << ~147 + 1) & ~0;
      decryptedStrings = new String[encryptedCapacity];
      emptyKeyIndex = new String[emptyKeyCapacity];
      // Runs after both arrays exist. A failure inside it propagates out of the initializer, so
      // the class fails to initialize.
      initEmptyKeyIndex();
   }

   /**
    * Finds a static method of this class by a fixed name and a descriptor built at run time. It
    * adapts that method with asType to the type the site requests and wraps it in a
    * MutableCallSite, so the type check in CallSiteLinkage.site passes.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
               TimeFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder09.unscramble("", (byte)105, 68), TimeFormatter.class.getClassLoader())
            ).asType(type)
         );
      } catch (Exception e) {
         // The message holds the requested name and type, with the original failure as cause. This
         // is not an Error, so CallSiteLinkage.site rewraps it in a BootstrapMethodError.
         throw new RuntimeException(StringDecoder09.unscramble("", (byte)105, 68) + name + StringDecoder12.decrypt("", (byte)105, 66) + type.toString(), e);
      }
   }

   // Resolved by name from the bootstrap method, so it keeps the name "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes the caller's key with two fixed constants; the resulting 64 bits become the DES key
      // bytes below.
      long desKey = key ^ 0x62L ^ 0x30e45b6d2d046971L;
      // An entry is decrypted only on its first request. Later calls return the cached string and
      // ignore key, so the key passed on the first call for an index decides the result.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // A new Cipher and key factory are built on each cache miss. Their algorithm names are
            // supplied at run time, and any lookup failure becomes a RuntimeException.
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(LogCodec.unscramble("", (byte)29, 68));
         }

         byte[] keyBytes = new byte[8];
         // Splits desKey big-endian, with byte b taken from bits 63-8b down to 56-8b. For example,
         // 0x0102030405060708 yields the bytes 01 through 08.
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for (int b = 1; b < 8; b++) {
            keyBytes[b] = (byte)((int)(desKey << b * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array, so every entry is
         // decrypted with the same IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64 text: it is decoded to bytes, decrypted, and the plaintext is
         // read as UTF-8. A wrong key or bad padding surfaces as one of the checked exceptions
         // this method declares.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(emptyKeyIndex[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Every getPatternN first ensures that all patterns are formatted, so the first getter called
    * on an instance pays for all eight decodes and formats.
    */
   public String getPattern5() {
      this.ensureDecoded();
      return this.pattern5;
   }

   /**
    * Measures from since to the current clock. The difference is absolute, so a future since gives
    * the same text as a past one at the same distance.
    */
   public static String formatSince(long since) {
      return formatDuration(since, System.currentTimeMillis());
   }

   /**
    * Decodes the eight pattern strings, each through its own call site, and formats this.time with
    * each of them.
    */
   private void ensureDecoded() {
      if (this.pattern0 == null) {
         // Each argument pair matches the (int, long) signature in decodeType.
         this.pattern0 = this.formatDate(decodeString0(decryptedCache, encryptedStrings ^ keyLongD));
         this.pattern1 = this.formatDate(decodeString1(keyLongE, keyLongF ^ keyLongG));
         this.pattern2 = this.formatDate(decodeString2(intKeyF, zeroInt ^ nameIndexJ));
         this.pattern3 = this.formatDate(decodeString3(keyLongK, keyLongL ^ levelM));
         this.pattern4 = this.formatDate(decodeString4(intKeyN, keyLongO ^ keyLongP));
         this.pattern5 = this.formatDate(decodeString5(keyLongQ, intKeyR ^ switchSeedS));
         this.pattern6 = this.formatDate(decodeString6(keyLongT, nameIndexA ^ keyLongV));
         this.pattern7 = this.formatDate(decodeString7(keyLongW, intKeyX ^ keyLongY));
      }
   }

   /**
    * Primary constructor. The other three supply the current time, the default locale, or both,
    * and then delegate here.
    */
   public TimeFormatter(long time, Locale context) {
      this.time = time;
      this.context = context;
   }

   public String getPattern4() {
      this.ensureDecoded();
      return this.pattern4;
   }

   public String getPattern1() {
      this.ensureDecoded();
      return this.pattern1;
   }

   public String getPattern2() {
      this.ensureDecoded();
      return this.pattern2;
   }

   public String getPattern3() {
      this.ensureDecoded();
      return this.pattern3;
   }

   /**
    * Reads the clock once here, so all eight patterns describe the same instant.
    */
   public TimeFormatter(Locale context) {
      this(System.currentTimeMillis(), context);
   }

   public String getPattern6() {
      this.ensureDecoded();
      return this.pattern6;
   }

   public String getPattern7() {
      this.ensureDecoded();
      return this.pattern7;
   }

   /**
    * Walks the units in DurationUnit's declaration order. For example, if the extractors give 0,
    * 2, 0 and 5, the zero units are skipped and the result is 2 with its suffix, the separator,
    * then 5 with its suffix.
    */
   public static String formatDuration(long first, long second, boolean compact) {
      // Absolute difference, so argument order does not matter: (2000, 5000) and (5000, 2000) both
      // give 3000.
      long duration = Math.max(first, second) - Math.min(first, second);
      StringBuilder builder = new StringBuilder();
      DurationUnit[] units = DurationUnit.values();
      int length = units.length;

      for (int index = maskOne; index < length; index++) {
         DurationUnit unit = units[index];
         // In compact mode the seconds unit is only shown below one minute.
         if (!compact || unit != DurationUnit.SECONDS || duration < keyLongAb) {
            // The extractor returns a boxed Long. A unit whose amount is zero adds nothing, not
            // even a separator.
            long amount = (Long)unit.extractor.apply(duration);
            if (amount > 0L) {
               // A separator goes only between parts, never before the first.
               if (builder.length() > 0) {
                  builder.append(decodeString8(keyLongAc, maskTwo ^ keyLongAe));
               }

               builder.append(amount).append(unit.suffix);
            }
         }
      }

      if (builder.length() == 0) {
         // Fallback used when every unit came out as zero: the remainder of the duration by
         // keyLongAf, divided by intKeyAg, followed by a suffix from decodeString9. keyLongAf must
         // be nonzero, because a long remainder by zero throws ArithmeticException.
         double fraction = duration % keyLongAf / intKeyAg;
         return fraction + decodeString9(keyLongAh, emptyArgCount ^ encryptedCount);
      } else {
         return builder.toString();
      }
   }

   /**
    * Uses the non-compact form, since keyLongZ is zero, so seconds are listed at any duration.
    */
   public static String formatDuration(long first, long second) {
      return formatDuration(first, second, keyLongZ != 0);
   }

   /**
    * The default locale is read at construction, not at formatting time.
    */
   public TimeFormatter(long time) {
      this(time, Locale.getDefault());
   }

   public String getPattern0() {
      this.ensureDecoded();
      return this.pattern0;
   }

   public TimeFormatter() {
      this(Locale.getDefault());
   }

   /**
    * Fills emptyKeyIndex with the Base64 ciphertexts that a later decrypts. It also builds a DES
    * cipher from desSeed, deriving the key the same way a does. The loop runs rounds times, and
    * round 0 writes slots 0 through 9 from helper decoders in other classes.
    */
   private static void initEmptyKeyIndex() {
      try {
         desSeed = 1049534339360676668L;
         long desKey = desSeed ^ 0x30e45b6d2d046971L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for (int b = 1; b < 8; b++) {
            keyBytes[b] = (byte)((int)(desKey << b * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  emptyKeyIndex[0] = StringDecoder3.reveal("", (byte)105, 69);
                  emptyKeyIndex[1] = StringDecoder05.restore("", (byte)105, 70);
                  emptyKeyIndex[2] = MessageCodec.unscramble("", (byte)105, 68);
                  emptyKeyIndex[3] = StringDecoder08.unmask("", (byte)105, 67);
                  emptyKeyIndex[4] = PipelineHelper.restore("", (byte)105, 70);
                  emptyKeyIndex[5] = CipherMessages.decode("", (byte)105, 65);
                  emptyKeyIndex[6] = StringDecoder102.reveal("", (byte)105, 69);
                  emptyKeyIndex[7] = StringDecoder3.unmask("", (byte)105, 67);
                  emptyKeyIndex[8] = StringDecoder09.decode("", (byte)105, 65);
                  emptyKeyIndex[9] = StringDecoder103.decode("", (byte)105, 65);
                  break;
               case 1:
                  emptyKeyIndex[0] = StringDecoder102.unscramble("", (byte)105, 68);
                  emptyKeyIndex[1] = StringDecoder09.decrypt("", (byte)105, 66);
                  emptyKeyIndex[2] = CipherMessages.decode("", (byte)105, 65);
                  emptyKeyIndex[3] = StringDecoder10.decrypt("", (byte)105, 66);
                  emptyKeyIndex[4] = StringDecoder10.decrypt("", (byte)105, 66);
                  emptyKeyIndex[5] = StringDecoderL.unmask("", (byte)105, 67);
                  emptyKeyIndex[6] = StringDecoder03.unmask("", (byte)105, 67);
                  emptyKeyIndex[7] = LogCodec.unmask("", (byte)105, 67);
                  emptyKeyIndex[8] = CipherMessages.restore("", (byte)105, 70);
                  emptyKeyIndex[9] = StringDecoder21.decrypt("", (byte)105, 66);
                  break;
               case 2:
                  emptyKeyIndex[0] = StringDecoder3.restore("", (byte)105, 70);
               case 3:
               default:
                  break;
               case 4:
                  emptyKeyIndex[0] = StringDecoder8.decrypt("", (byte)105, 66);
            }
         }
      } catch (Throwable thrown) {
         // rethrow passes the Throwable on unchanged, checked ones included, so the initializer
         // fails with the original exception rather than a wrapper added here.
         throw rethrow(thrown);
      }
   }

   /**
    * A new SimpleDateFormat is created on each call, so no formatter state is shared between
    * calls. It formats in the JVM default time zone and this instance's locale.
    */
   private String formatDate(String pattern) {
      return new SimpleDateFormat(pattern, this.context).format(new Date(this.time));
   }

   /**
    * Throws its argument as is. The unchecked cast to T lets checked exceptions escape undeclared.
    * The RuntimeException return type lets callers write throw rethrow(x), so the compiler treats
    * that path as ended.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Each decodeString method emulates a lazily linked invokedynamic call site.
   private static String decodeString0(int index, long key) {
      // This site uses cell 0 and the bootstrap handle uses cell 1. decodeStringN uses cell N + 1
      // for N from 1 through 9.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // keep stores only the first result for a cell, so when two threads link at once both
            // end up with the same CallSite.
            linked = CallSiteLinkage.keep(
               0,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            // A linking failure is cached as well, so every later call rethrows the same error
            // instead of retrying.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) -> String; site checked
         // that against decodeType before storing.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Checked exceptions from the target, such as BadPaddingException, propagate unwrapped
         // through pass.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with the bootstrapType signature (Lookup,
    * String, MethodType) -> Object. failure maps reflective errors to a LinkageError, and the
    * outcome is cached in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               1, MethodHandles.lookup().findStatic(TimeFormatter.class, new String(new byte[0], StandardCharsets.UTF_8), bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      // Throws the cached LinkageError if the lookup failed.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Every decodeString site is linked with this type and checked against it: (int, long) ->
    * String.
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking steps as decodeString0, using cell 2.
    */
   private static String decodeString1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               2,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeString2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               3,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeString3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               4,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeString4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               5,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeString5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               6,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeString6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               7,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeString7(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               8,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the separator that formatDuration places between parts; linked through cell 9.
    */
   private static String decodeString8(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               9,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Supplies the suffix for formatDuration's fractional fallback; linked through cell 10, the
    * last of the 11 cells.
    */
   private static String decodeString9(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               10,
               CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decodeType()),
               null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds one linking outcome per cell of a shared 11-slot array: either a value or a
    * LinkageError. Each cell is written at most once by compareAndSet and read without locks.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // If another thread filled the cell first, the new entry is dropped and the existing one
         // is returned.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A failure sticks: the same error object is thrown on every get.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals arguments[2], the requested type. Errors pass through
       * unchanged; anything else is wrapped in a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * If the cause is already a LinkageError, that cause is returned as is. Otherwise
       * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
       * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other exception to
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the original stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The same unchecked rethrow as rethrow, used by the decodeString methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
