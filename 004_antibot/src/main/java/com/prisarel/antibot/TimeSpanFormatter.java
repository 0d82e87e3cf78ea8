/*
 * Turns the gap between two epoch-millisecond instants into joined per-unit values with suffixes,
 * and renders one captured start instant through SimpleDateFormat into eight cached strings. The
 * date patterns, the unit separator and the fallback label come from private accessors. Each
 * accessor links a MutableCallSite once, keeps it in a CallSiteLinkage cell and invokes it with an
 * (int, long) pair. The linked target is the static method a, which decrypts an entry of
 * encryptedStrings and caches the text in decryptedStrings. The static initializer fills
 * encryptedStrings before any accessor can run.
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

public class TimeSpanFormatter {
   /**
    * Epoch milliseconds that every date getter formats; fixed at construction.
    */
   private final long startTime;
   /**
    * Locale handed to every SimpleDateFormat this instance builds.
    */
   private final Locale locale;
   /**
    * Null until ensureFormatsReady runs; its null check is the only guard for all eight cached
    * strings.
    */
   private String dayFormat;
   private String monthFormat;
   private String yearFormat;
   private String hourFormat;
   private String minuteFormat;
   private String secondFormat;
   private String weekFormat;
   private String millisFormat;

   /**
    * Each int and long below is passed as the (index, key) pair to one accessor; keys that have a
    * matching Mask field are XORed with it in ensureFormatsReady before the call.
    */
   private static int seed = Integer.reverse(0);
   private static long dayKey = Long.reverse(-3269524669764603714L);
   private static long dayKeyMask = Long.reverse(6485183463413514240L);
   private static int monthIndex = 32768 >>> 15 | 32768 << -15;
   private static long monthKey = Long.reverse(-8601786628571270978L);
   private static int yearIndex = ((16777216 >>> 183 | 16777216 << ~183 + 1) & ~0);
   private static long yearKey = Long.reverse(-3269524669764603714L);
   private static long yearKeyMask = Long.reverse(6485183463413514240L);
   private static int hourIndex = Integer.reverse(-1073741824);
   private static long hourKey = Long.reverse(-3269524669764603714L);
   private static long hourKeyMask = Long.reverse(6485183463413514240L);
   private static int minuteIndex = 1073741824 >>> 124 | 1073741824 << ~124 + 1;
   private static long minuteKey = Long.reverse(-3269524669764603714L);
   private static long minuteKeyMask = Long.reverse(6485183463413514240L);
   private static int secondIndex = Integer.reverse(-1610612736);
   private static long secondKey = Long.reverse(-8601786628571270978L);
   private static int weekIndex = 6291456 >>> 180 | 6291456 << ~180 + 1;
   private static long weekKey = Long.reverse(-8601786628571270978L);
   private static int millisIndex = 28672 >>> 204 | 28672 << ~204 + 1;
   /**
    * ANDed with millisIndex before the millis pattern lookup.
    */
   private static int mask = Integer.reverse(-1);
   /**
    * Set in initEncryptedStrings; a reads its own key parameter, which shadows this field.
    */
   private static long key;
   private static long millisKey = Long.reverse(-8601786628571270978L);
   /**
    * Default for the flag of formatDuration(from, to): any non-zero value means true.
    */
   private static int wholeUnitsOnly  = Integer.reverse(0);
   /**
    * First DurationUnit position that formatDuration visits; units before it are never printed.
    */
   private static int unitStartIndex = Integer.reverse(0);
   /**
    * Millisecond threshold: with the flag set, SECONDS is shown only while the span is below it.
    */
   private static long secondsCutoff = Long.reverse(456833887201394688L);
   private static int separatorIndex = Integer.reverse(268435456);
   private static long separatorKey = Long.reverse(-8601786628571270978L);
   /**
    * msPerUnit and divisor shape the fallback text used when no unit has a positive value.
    */
   private static long msPerUnit = Long.reverse(1711367858400788480L);
   private static double divisor = Double.longBitsToDouble(Long.reverse(192770L));
   private static int fallbackUnit = 1179648 >>> 241 | 1179648 << ~241 + 1;
   private static long fallbackUnitValue = Long.reverse(-8601786628571270978L);
   /**
    * Plain-text cache, index-aligned with encryptedStrings; a null slot means that entry has not
    * been decrypted yet.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 cipher texts filled by initEncryptedStrings and read by a.
    */
   private static String[] encryptedStrings;
   private static int decryptedCount = ((655360 >>> 208 | 655360 << -208) & ~0);
   private static int encryptedCount = ((80 >>> 163 | 80 << -163) & ~0);

   static {
      // Runs after the field initializers above because it comes later in the text, so both counts
      // are already set; moving the block above them would size the arrays from zero.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initEncryptedStrings();
   }

   public String getDayFormat() {
      // Every getter first triggers the one-time formatting of all eight strings, so the first
      // call pays for eight pattern lookups and eight SimpleDateFormat passes.
      this.ensureFormatsReady();
      return this.dayFormat;
   }

   public String getMonthFormat() {
      this.ensureFormatsReady();
      return this.monthFormat;
   }

   public String getYearFormat() {
      this.ensureFormatsReady();
      return this.yearFormat;
   }

   public String getHourFormat() {
      this.ensureFormatsReady();
      return this.hourFormat;
   }

   public String getMinuteFormat() {
      this.ensureFormatsReady();
      return this.minuteFormat;
   }

   public String getSecondFormat() {
      this.ensureFormatsReady();
      return this.secondFormat;
   }

   public String getWeekFormat() {
      this.ensureFormatsReady();
      return this.weekFormat;
   }

   public String getMillisFormat() {
      // millisFormat is the last field ensureFormatsReady sets, so it is the first to stay null if
      // an earlier step throws.
      this.ensureFormatsReady();
      return this.millisFormat;
   }

   /**
    * Uses the current time at construction and the JVM default locale.
    */
   public TimeSpanFormatter() {
      this(Locale.getDefault());
   }

   public TimeSpanFormatter(Locale locale) {
      this(System.currentTimeMillis(), locale);
   }

   /**
    * Keeps the given instant with the JVM default locale.
    */
   public TimeSpanFormatter(long startTime) {
      this(startTime, Locale.getDefault());
   }

   public TimeSpanFormatter(long startTime, Locale locale) {
      this.startTime = startTime;
      this.locale = locale;
   }

   public static String formatElapsed(long from) {
      // Span from the given instant to now, using the static default flag.
      return formatDuration(from, System.currentTimeMillis());
   }

   public static String formatDuration(long from, long to) {
      return formatDuration(from, to, wholeUnitsOnly != 0);
   }

   public static String formatDuration(long from, long to, boolean wholeUnitsOnly) {
      // The order of from and to does not matter; from=5000, to=2000 and the reverse both give
      // 3000.
      long difference = Math.max(from, to) - Math.min(from, to);
      StringBuilder result = new StringBuilder();
      // Units are walked in DurationUnit declaration order, so the text lists them in that order.
      DurationUnit[] units = DurationUnit.values();
      int length = units.length;

      for(int index = unitStartIndex; index < length; ++index) {
         DurationUnit unit = units[index];
         // when wholeUnitsOnly is set, seconds are left out once the span reaches secondsCutoff
         if (!wholeUnitsOnly || unit != DurationUnit.SECONDS || difference < secondsCutoff) {
            // extractor maps the whole span to this unit's count; the cast unboxes its result, so
            // a non-Long result fails with ClassCastException.
            long value = (Long) unit.extractor.apply(difference);
            // Units whose count is zero or negative are left out of the text.
            if (value > 0L) {
               if (result.length() > 0) {
                  // The separator goes only between entries, never before the first or after the
                  // last.
                  result.append(separator(separatorIndex, separatorKey));
               }

               result.append(value).append(unit.suffix);
            }
         }
      }

      if (result.length() == 0) {
         // Reached when no unit printed, e.g. from == to; the span's remainder by msPerUnit is
         // divided by divisor, and string concatenation renders the double in Double.toString form
         // before the label is appended.
         double milliseconds = (double)(difference % msPerUnit);
         return milliseconds / divisor + fallbackLabel(fallbackUnit, fallbackUnitValue);
      } else {
         return result.toString();
      }
   }

   private String formatDate(String pattern) {
      // A new SimpleDateFormat per call; an invalid pattern makes its constructor throw
      // IllegalArgumentException.
      return (new SimpleDateFormat(pattern, this.locale)).format(new Date(this.startTime));
   }

   private void ensureFormatsReady() {
      // dayFormat is written first, so if a later step throws, dayFormat stays set and later calls
      // skip this block, leaving the remaining fields null.
      if (this.dayFormat == null) {
         // Keys with a Mask partner are XORed with it here, so each accessor receives the combined
         // value rather than either field alone.
         this.dayFormat = this.formatDate(dayPattern(seed, dayKey ^ dayKeyMask));
         this.monthFormat = this.formatDate(monthPattern(monthIndex, monthKey));
         this.yearFormat = this.formatDate(yearPattern(yearIndex, yearKey ^ yearKeyMask));
         this.hourFormat = this.formatDate(hourPattern(hourIndex, hourKey ^ hourKeyMask));
         this.minuteFormat = this.formatDate(minutePattern(minuteIndex, minuteKey ^ minuteKeyMask));
         this.secondFormat = this.formatDate(secondPattern(secondIndex, secondKey));
         this.weekFormat = this.formatDate(weekPattern(weekIndex, weekKey));
         this.millisFormat = this.formatDate(millisPattern(millisIndex & mask, millisKey));
      }

   }

   // Looked up by the name "a" from the call site bootstrap, so the name must stay.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Unscrambles the caller's key with two fixed XOR constants; the same long constant is
      // applied in initEncryptedStrings.
      long actualKey = key ^ 90L ^ 0xf5cbcfd5d52452f8L;
      // Decryption happens once per index; later calls return the cached string without touching
      // the cipher.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory is turned into an unchecked
            // RuntimeException.
            throw new RuntimeException(CipherErrorStrings.resolve("", (byte) 66, 67));
         }

         // Splits the 64-bit key into eight big-endian bytes: byte 0 is bits 63..56, and byte i is
         // the top eight bits after shifting left by i*8, so 0x0102030405060708 yields 01 02 03 04
         // 05 06 07 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(actualKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(actualKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the eight key bytes, and the IV is
         // eight zero bytes.
         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64-decoded, decrypted and read back as UTF-8 text.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   // Bootstrap for the call sites: binds each one to the static method named "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The found handle is adapted with asType to the requested MethodType, so each site gets an
      // (int, long) -> String target; a MutableCallSite is returned because CallSiteLinkage.site
      // accepts only a CallSite.
      try {
         return new MutableCallSite(lookup.findStatic(TimeSpanFormatter.class,
                 new String(new byte[]{97}, StandardCharsets.UTF_8),
                 MethodType.fromMethodDescriptorString(DescriptorStrings.expand("", (byte) 120, 69),
                         TimeSpanFormatter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure is reported with the requested name and type in the
         // message and the original exception as cause.
         throw new RuntimeException(BootstrapErrorStrings.resolve("", (byte) 120, 67) + name
                 + TypeErrorStrings.expand("", (byte) 120, 69) + type.toString(), e);
      }
   }

   private static void initEncryptedStrings() {
      // Written to the static key field, then XORed with the same constant used in a to form the
      // key bytes.
      key = 9011617424332162379L;
      long encKey = key ^ 0xf5cbcfd5d52452f8L;

      try {
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(encKey >>> 56));

         // Same big-endian byte split as in a.
         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(encKey << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         for(int j = 0; j < 1; ++j) {
            switch (j) {
               case 0:
                  // Each slot receives the text returned by a helper call; a reads slots by the
                  // index its caller passes, so the slot a value lands in decides which accessor
                  // gets it.
                  encryptedStrings[0] = FirstSlotStrings.unpack("", (byte) 34, 70);
                  encryptedStrings[1] = SecondSlotStrings.unpack("", (byte) 34, 70);
                  encryptedStrings[2] = ThirdSlotStrings.decode("", (byte) 34, 68);
                  encryptedStrings[3] = FourthSlotStrings.decode("", (byte) 34, 68);
                  encryptedStrings[4] = FifthSlotStrings.decode("", (byte) 34, 68);
                  encryptedStrings[5] = SixthSlotStrings.read("", (byte) 34, 66);
                  encryptedStrings[6] = BootstrapErrorStrings.unpack("", (byte) 34, 70);
                  encryptedStrings[7] = SixthSlotStrings.expand("", (byte) 34, 69);
                  encryptedStrings[8] = BootstrapErrorStrings.fetch("", (byte) 34, 65);
                  encryptedStrings[9] = TenthSlotStrings.unpack("", (byte) 34, 70);
                  break;
               case 1:
                  encryptedStrings[0] = SecondSlotStrings.fetch("", (byte) 34, 65);
                  encryptedStrings[1] = ThirdSlotStrings.unpack("", (byte) 34, 70);
                  encryptedStrings[2] = ThirdSlotAltStrings.expand("", (byte) 34, 69);
                  encryptedStrings[3] = FourthSlotAltStrings.resolve("", (byte) 34, 67);
                  encryptedStrings[4] = FifthSlotAltStrings.expand("", (byte) 34, 69);
                  encryptedStrings[5] = SixthSlotAltStrings.decode("", (byte) 34, 68);
                  encryptedStrings[6] = DescriptorStrings.fetch("", (byte) 34, 65);
                  encryptedStrings[7] = TypeErrorStrings.expand("", (byte) 34, 69);
                  encryptedStrings[8] = TypeErrorStrings.resolve("", (byte) 34, 67);
                  encryptedStrings[9] = SixthSlotStrings.read("", (byte) 34, 66);
                  break;
               case 2:
                  encryptedStrings[0] = FirstSlotAltStrings.expand("", (byte) 34, 69);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  encryptedStrings[0] = SixthSlotAltStrings.unpack("", (byte) 34, 70);
            }
         }
      } catch (Throwable t) {
         // Any failure, checked or not, leaves the static initializer through sneakyThrow, so the
         // class fails to initialize.
         throw sneakyThrow(t);
      }

   }

   /**
    * The cast to T is erased at run time, so the original throwable is rethrown unchanged while
    * the compiler treats it as unchecked; the return type lets callers write throw sneakyThrow(t).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
      throw (T) exception;
   }

   private static String separator(int v, long ts) {
      // Cell 0 holds this accessor's linked site; cell 1 is the shared bootstrap handle and cells
      // 2 to 10 belong to the other accessors.
      CallSiteLinkage result = CallSiteLinkage.cells.get(0);
      if (result == null) {
         try {
            // First use links the site by running the bootstrap handle with this class's lookup
            // and siteType(); a LinkageError is stored in the cell, so every later call rethrows
            // that error instead of retrying.
            result = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(0, (Object)null, link);
         }
      }

      try {
         // invokeExact needs the call's static types to equal siteType exactly, namely the int and
         // long arguments and the String cast; any other shape throws WrongMethodTypeException.
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         // Whatever the target throws, including checked exceptions from a, is rethrown unchanged
         // through pass.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap MethodHandle shared by every accessor.
      CallSiteLinkage result = CallSiteLinkage.cells.get(1);
      if (result == null) {
         try {
            // Reflective lookup errors are converted to the matching LinkageError by failure and
            // stored, so the same failure repeats on each later call.
            result = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TimeSpanFormatter.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            result = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            result = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)result.get();
   }

   private static MethodType bootstrapType() {
      // Lookup, name and type returning Object: the parameter list that bootstrap declares.
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      // (int, long) -> String, the shape every accessor invokes and the linked target must have.
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String fallbackLabel(int v, long ts) {
      // Cell 2; only formatDuration calls this, to label the fallback value.
      CallSiteLinkage result = CallSiteLinkage.cells.get(2);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(2, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String dayPattern(int v, long ts) {
      // Cells 3 to 10 hold the sites for the eight date patterns, in the order ensureFormatsReady
      // computes them.
      CallSiteLinkage result = CallSiteLinkage.cells.get(3);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(3, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String monthPattern(int v, long ts) {
      // Cell 4; month pattern site.
      CallSiteLinkage result = CallSiteLinkage.cells.get(4);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(4, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String yearPattern(int v, long ts) {
      // Cell 5; year pattern site.
      CallSiteLinkage result = CallSiteLinkage.cells.get(5);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(5, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String hourPattern(int v, long ts) {
      // Cell 6; hour pattern site.
      CallSiteLinkage result = CallSiteLinkage.cells.get(6);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(6, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String minutePattern(int v, long ts) {
      // Cell 7; minute pattern site.
      CallSiteLinkage result = CallSiteLinkage.cells.get(7);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(7, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String secondPattern(int v, long ts) {
      // Cell 8; second pattern site.
      CallSiteLinkage result = CallSiteLinkage.cells.get(8);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(8, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String weekPattern(int v, long ts) {
      // Cell 9; week pattern site.
      CallSiteLinkage result = CallSiteLinkage.cells.get(9);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(9, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String millisPattern(int v, long ts) {
      // Cell 10, the last slot of cells; millis pattern site.
      CallSiteLinkage result = CallSiteLinkage.cells.get(10);
      if (result == null) {
         try {
            result = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError)null);
         } catch (LinkageError link) {
            result = CallSiteLinkage.keep(10, (Object)null, link);
         }
      }

      try {
         return (String)((CallSite)result.get()).getTarget().invokeExact(v, ts);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static final class CallSiteLinkage {
      /**
       * One slot per cached linkage, indices 0 to 10; compareAndSet makes the first stored entry
       * permanent.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
      /**
       * Callers store either a value with a null error, or a null value with the error that
       * linking raised.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         // If another thread stored first, its entry wins and is the one returned, so all callers
         // share one linkage per index.
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            // Rethrows the stored linking error on each access.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are lookup, name and type, so arguments[2] is the MethodType the
            // target is checked against.
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            // Errors pass unchanged; any other throwable from the bootstrap is wrapped in
            // BootstrapMethodError, as the JVM reports failed bootstrap methods.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects a bootstrap with fewer than two parameters or without Lookup as its first
            // parameter.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // An identity handle for the class in arguments[2], called through invoke, converts
               // the bootstrap result to that type and throws ClassCastException on a mismatch.
               MethodHandle converter = MethodHandles.identity((Class<?>)arguments[2]);
               return converter.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A cause that is already a LinkageError is returned as is.
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            // The checks run in sequence, so the last matching type wins; any other reflective
            // error stays IncompatibleClassChangeError.
            LinkageError link = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               link = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               link = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               link = new NoSuchFieldError(error.getMessage());
            }

            // The cause is set to the inner cause when there is one, otherwise to the reflective
            // exception itself.
            link.initCause(error.getCause() == null ? error : error.getCause());
            return link;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         // Same erased-cast rethrow as sneakyThrow, used by the accessors to pass through the
         // target's throwables.
         throw (T) throwable;
      }
   }
}
