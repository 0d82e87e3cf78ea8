/*
 * Formats a fixed instant as date and time fields, and formats the gap between two instants as a
 * list of unit counts. Each instance keeps a timestamp and a locale and fills all eight formatted
 * fields together the first time any getter runs. The pattern strings, the separator and the
 * fallback suffix come from numbered string sites. Each site links once through a cell in Linkage,
 * then calls a static method that Base64-decodes, DES-decrypts and caches an entry of
 * encryptedStrings. The static initializer must run first, because it computes the seeds and
 * masks, sizes both string arrays and fills the encoded table.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances hold only the timestamp, the locale and lazily filled strings. All other state is
 * static and is set once in the static initializer.
 */
public class StatsRecord {
  /**
   * Static seed, mask and index fields are paired as (int, long) arguments to the string sites.
   * Several seeds are XORed in pairs at the call, so a pair of fields together selects and keys
   * one string.
   */
  private static long seedC;
  private static long seedP;
  private static long seedS;
  private static long seedR;
  /**
   * Fallback branch of formatDurationUnits: diff is taken modulo this value before it is divided
   * by unitDivisor.
   */
  private static long remainderDivisor;
  /**
   * With edgeFix set, a difference at or above this many milliseconds skips the DAYS unit.
   */
  private static long thresholdMillis;
  /**
   * The instant every getter formats. It is fixed at construction, so the lazily cached strings
   * never go stale.
   */
  private final long timestampMillis;
  /**
   * The eight format fields stay null until ensureFormatted runs, and then are all set together.
   */
  private String formatDate;
  private String formatDay;
  private String formatTime;
  private static int maskAd;
  private String formatSecond;
  private String formatHour;
  private static long seedZ;
  private static long seedB2;
  private static int maskT;
  private static long seedM;
  private static long seedU;
  private static int stringCount;
  private String formatYear;
  private static int divisorFlag;
  private String formatMonth;
  private final Locale locale;
  private static int startIndex;
  private static long seedD;
  private static int maskK;
  private static long seedAa;
  private static int maskF;
  private static int separatorCode;
  private static long seedJ;
  private static long seedG;
  private String formatMinute;
  /**
   * Per-index cache of plaintext strings, sized stringCount. A null entry means the string has not
   * been decrypted yet.
   */
  private static String[] decryptedStrings;
  /**
   * Built from raw bits with Double.longBitsToDouble, so this is a double rather than an integer
   * count.
   */
  private static double unitDivisor;
  private static long seedE;
  /**
   * formatDuration passes true for edgeFix only when this flag is nonzero.
   */
  private static int useThresholdFlag;
  private static int maskH;
  /**
   * Base64 text of the encrypted strings, sized cacheSize and filled by initEncryptedStrings. The
   * method a reads an entry by index.
   */
  private static String[] encryptedStrings;
  private static int cacheSize;
  private static int maskI;
  private static int maskQ;
  private static int zeroSeed;
  private static long seedAf;
  private static long seedAe;
  private static int maskO;
  private static int maskN;
  private static int maskL;
  
  public static String formatDuration(long mstart, long mend) {
      // Delegates with edgeFix taken from useThresholdFlag, so every caller of this overload
      // shares one static setting.
      return formatDurationUnits(mstart, mend, useThresholdFlag != 0);
  }
  
  public static String formatElapsed(long mstart) {
      // Measures from mstart to the current clock. Because the difference is absolute, a start
      // time in the future still gives a non-negative gap.
      return formatDuration(mstart, System.currentTimeMillis());
  }
  
  public static String formatDurationUnits(long mstart,
           long mend, boolean edgeFix) {
      // Taking max minus min makes argument order irrelevant: (5000, 2000) and (2000, 5000) both
      // give diff 3000.
      long diff = Math.max(mstart, mend) - Math.min(mstart, mend);

      StringBuilder sb = new StringBuilder();
      // Units are visited in DurationUnit declaration order, so the output lists them in that
      // order.
      for (DurationUnit unit : DurationUnit.values()) {
          // DAYS is skipped only when all three conditions hold. Other units are never skipped
          // here.
          if (edgeFix && unit == DurationUnit.DAYS
                  && diff >= thresholdMillis) {
              continue;
          }
          // The converter maps the whole diff to this unit's count. Units whose count is zero or
          // less add nothing, not even a separator.
          long value = unit.converter.apply(diff);
          if (value > 0) {
              // A separator goes before every part except the first, so n parts get n-1
              // separators.
              if (sb.length() > 0) {
                  sb.append(stringSite8(separatorCode,
                          seedZ ^ seedAa));
              }
              sb.append(value).append(unit.suffix);
          }
      }

      // An empty builder means no unit gave a positive count, such as when diff is 0. The code
      // then falls back to a fractional figure.
      if (sb.length() == 0) {
          // The remainder is a long, and dividing it by the double unitDivisor promotes the
          // result, so the quotient keeps its fractional part.
          double ratio = ((diff % remainderDivisor) / unitDivisor);
          // A double concatenated with a String uses Double.toString, so the number prints in
          // Java's default double form before the suffix.
          return ratio + stringSite9(maskAd, seedAe ^ seedAf);
      }
      return sb.toString();
  }

  public StatsRecord(long timestampMillis, Locale locale) {
      // Constructors chain down to this one. It only stores the two values, so construction does
      // no formatting work.
      this.timestampMillis = timestampMillis;
      this.locale = locale;
  }
  
  public StatsRecord(long timestampMillis) {
      // Uses the JVM default locale as it stands at construction time.
      this(timestampMillis, Locale.getDefault());
  }
  
  public StatsRecord(Locale locale) {
      // Captures the current clock once, so later getter calls all describe the same instant.
      this(System.currentTimeMillis(), locale);
  }
  
  public StatsRecord() {
      this(Locale.getDefault());
  }
  
  public String getFormatYear() {
      // Each getter forces the full formatting pass first, so after the first call the getters
      // only read fields.
      ensureFormatted();
      return formatYear;
  }
  
  public String getFormatMonth() {
      ensureFormatted();
      return formatMonth;
  }
  
  public String getFormatDay() {
      ensureFormatted();
      return formatDay;
  }
  
  public String getFormatHour() {
      ensureFormatted();
      return formatHour;
  }
  
  public String getFormatMinute() {
      ensureFormatted();
      return formatMinute;
  }
  
  public String getFormatSecond() {
      ensureFormatted();
      return formatSecond;
  }
  
  public String getFormatDate() {
      ensureFormatted();
      return formatDate;
  }
  
  public String getFormatTime() {
      ensureFormatted();
      return formatTime;
  }
  
  /**
   * Formats all eight fields in one pass. formatYear alone serves as the done marker, since every
   * field is set in the same block.
   */
  private void ensureFormatted() {
      // If two threads arrive while formatYear is still null, both run the block. Each formats the
      // same instant and locale, so they write equal strings.
      if (formatYear == null) {
           // Each pattern is fetched from its own string site with an (index, seed) pair. That
           // site decrypts and caches the pattern on first use.
           formatYear = formatWith(stringSite0(zeroSeed, seedB2));
           formatMonth = formatWith(stringSite1(divisorFlag, seedD ^ seedE));
           formatDay = formatWith(stringSite2(maskF, seedG));
           // Some call sites combine two masks with AND, or two seeds with XOR, to form the actual
           // argument. Changing one field alters the index or key of that site only.
           formatHour = formatWith(stringSite3(maskH & maskI, seedJ));
           formatMinute = formatWith(stringSite4(maskK & maskL, seedM));
           formatSecond = formatWith(stringSite5(maskN & maskO, seedP));
           formatDate = formatWith(stringSite6(maskQ, seedR ^ seedS));
           formatTime = formatWith(stringSite7(maskT, seedU));
       }
  }
  
  private String formatWith(String format) {
      // Builds a new SimpleDateFormat on each call and formats the stored instant in the stored
      // locale. No formatter instance is shared between calls.
      return new SimpleDateFormat(format, locale).format(new Date(timestampMillis));
  }
  
  static {
      // Seeds are stored bit-reversed and are restored with Long.reverse when the class
      // initializes.
      seedP = Long.reverse(5051329410221493912L);
      seedS = Long.reverse(4035225266123964416L);
      seedR = Long.reverse(9086554676345458328L);
      remainderDivisor = Long.reverse(1711367858400788480L);
      unitDivisor = Double.longBitsToDouble(Long.reverse(192770L));
      thresholdMillis = Long.reverse(456833887201394688L);
      zeroSeed = Integer.reverse(0);
      seedZ = Long.reverse(9086554676345458328L);
      seedB2 = Long.reverse(5051329410221493912L);
      // x >>> n | x << -n rotates an int right by n, because int shifts use only the low five bits
      // of the count. ~19 + 1 equals -19 in two's complement.
      divisorFlag = 524288 >>> 19 | 524288 << ~19 + 1;
      seedD = Long.reverse(9086554676345458328L);
      seedE = Long.reverse(4035225266123964416L);
      maskF = Integer.reverse(1073741824);
      seedG = Long.reverse(5051329410221493912L);
      maskH = Integer.reverse(-1073741824);
      // Rotating -1 leaves all bits set, and & ~0 keeps every bit, so the mask passes through
      // unchanged.
      maskI = (-1 >>> 54 | -1 << -54) & ~0;
      seedJ = Long.reverse(5051329410221493912L);
      maskK = Integer.reverse(536870912);
      maskL = Integer.reverse(-1);
      seedM = Long.reverse(5051329410221493912L);
      maskN = Integer.reverse(-1610612736);
      maskO = Integer.reverse(-1);
      maskQ = 393216 >>> 80 | 393216 << -80;
      maskT = Integer.reverse(-536870912);
      seedU = Long.reverse(5051329410221493912L);
      useThresholdFlag = Integer.reverse(0);
      startIndex = Integer.reverse(0);
      seedAa = Long.reverse(4035225266123964416L);
      separatorCode = Integer.reverse(268435456);
      maskAd = (72 >>> 195 | 72 << -195) & ~0;
      seedAe = Long.reverse(9086554676345458328L);
      seedAf = Long.reverse(4035225266123964416L);
      stringCount = 40 >>> 66 | 40 << ~66 + 1;
      cacheSize = 1310720 >>> 241 | 1310720 << -241;
      // The two arrays must exist before initEncryptedStrings writes into encryptedStrings, and
      // before any string site reads decryptedStrings.
      decryptedStrings = new String[stringCount];
      encryptedStrings = new String[cacheSize];
      // This runs last in the initializer, after every seed and mask it depends on has been
      // assigned.
      initEncryptedStrings();
  }
  
  // Fills the table of encoded strings that a(int, long) decrypts on demand
  private static void initEncryptedStrings() {
      try {
          // seedC is assigned here rather than in the static block, so it is set only when the
          // table is initialized.
          seedC = 1833595926065158270L;
          long seed = seedC ^ 0xa1948bbfb0df2d9eL;
          Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          byte[] keyBytes = new byte[8];
          // The key is the 64-bit seed split into 8 bytes, highest byte first. For a seed of
          // 0x0102030405060708 the bytes are 01 through 08.
          keyBytes[0] = (byte) (seed >>> 56);
          for (int i = 1; i < 8; i++) {
              // Shifting left by i*8 drops the i higher bytes, then >>> 56 brings byte i down to
              // the low end with zero fill.
              keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
          }
          DESKeySpec keySpec = new DESKeySpec(keyBytes);
          SecretKey key = skf.generateSecret(keySpec);
          // The IV is eight zero bytes, matching the DES block size.
          IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
          cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
          int passes = 1;
          // Each pass index selects one switch case, which stores entries of encryptedStrings at
          // fixed slots.
          for (int pass = 0; pass < passes; pass++) {
              switch (pass) {
                  case 0 : {
                      encryptedStrings[0] = (EncodedStringTable11.decodeValue("", (byte) 123, 68));
                      encryptedStrings[1] = (EncodedStringTable3.decodeString("", (byte) 123, 66));
                      encryptedStrings[2] = (EncodedStringTable11.decodeField("", (byte) 123, 70));
                      encryptedStrings[3] = (EncodedStringsK.decodeLine("", (byte) 123, 69));
                      encryptedStrings[4] = (EncodedStringTable2.decodeEntry("", (byte) 123, 65));
                      encryptedStrings[5] = (EncodedStringTable2.decodeText("", (byte) 123, 67));
                      encryptedStrings[6] = (EncodedStringTable10.decodeField("", (byte) 123, 70));
                      encryptedStrings[7] = (EncodedStringTable11.decodeValue("", (byte) 123, 68));
                      encryptedStrings[8] = (EncodedStringsK.decodeString("", (byte) 123, 66));
                      encryptedStrings[9] = (EncodedStringsE.decodeLine("", (byte) 123, 69));
                      break;
                  }
                  case 1 : {
                      encryptedStrings[0] = (PoolTexts.decodeText("", (byte) 123, 67));
                      encryptedStrings[1] = (ChannelIdentifierFactory.decodeValue("", (byte) 123, 68));
                      encryptedStrings[2] = (EncodedStringTable11.decodeText("", (byte) 123, 67));
                      encryptedStrings[3] = (CredentialTexts.decodeValue("", (byte) 123, 68));
                      encryptedStrings[4] = (EncodedStringTable10.decodeString("", (byte) 123, 66));
                      encryptedStrings[5] = (StringDecoderI.decodeLine("", (byte) 123, 69));
                      encryptedStrings[6] = (EncodedStringTable5.decodeField("", (byte) 123, 70));
                      encryptedStrings[7] = (EncodedStringTable7.decodeText("", (byte) 123, 67));
                      encryptedStrings[8] = (EncodedStringTable2.decodeText("", (byte) 123, 67));
                      encryptedStrings[9] = (StringDecoderA.decodeValue("", (byte) 123, 68));
                      break;
                  }
                  case 2 : {
                      encryptedStrings[0] = (EncodedStringTable13.decodeString("", (byte) 123, 66));
                      break;
                  }
                  case 4 : {
                      encryptedStrings[0] = (EncodedStringTable5.decodeValue("", (byte) 123, 68));
                      break;
                  }
                  default:
                      break;
              }
          }
      } catch (Throwable t) {
          // Any failure, checked or not, leaves through rethrow unchanged in type, so static
          // initialization of the class fails with it.
          throw rethrow(t);
      }
  }
  
  // Decrypts the string at the given index once and caches it
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The incoming seed goes through two fixed XORs before it becomes key material, so callers
      // pass a pre-masked value.
      seed = seed ^ 0x1cL;
      seed ^= 0xa1948bbfb0df2d9eL;
      // Decryption runs only on a cache miss. The index must be below decryptedStrings.length, or
      // the array access throws.
      if (decryptedStrings[index] == null) {
          Cipher cipher;
          SecretKeyFactory skf;
          try {
              cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
              skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          } catch (Exception e) {
              // Failure to obtain the cipher or the key factory becomes an unchecked exception, so
              // the message comes from another decoded string.
              throw new RuntimeException(EncodedStringsK.decodeString("", (byte) 77, 66));
          }
          byte[] keyBytes = new byte[8];
          // Same big-endian split as in initEncryptedStrings: seed byte i becomes key byte i.
          keyBytes[0] = (byte) (seed >>> 56);
          for (int i = 1; i < 8; i++) {
              keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
          }
          DESKeySpec keySpec = new DESKeySpec(keyBytes);
          SecretKey key = skf.generateSecret(keySpec);
          IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
          cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
          // The entry is Base64-decoded, decrypted and read as UTF-8, then stored so later calls
          // with this index skip the cipher work.
          decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
  }

  // Bootstrap that links the string call sites to a static method of this class
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
          return new MutableCallSite(lookup.findStatic(StatsRecord.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(LinkageStrings.decodeLine("",
                  (byte) 114, 69), StatsRecord.class.getClassLoader())).asType(type));
      } catch (Exception e) {
          // The error message includes the requested name and type, and the original exception is
          // kept as the cause.
          throw new RuntimeException(EncodedStringTable5.decodeField("",
                  (byte) 114, 70) + name
                  + EncodedStringTable11.decodeEntry("", (byte) 114, 65)
                  + type.toString(), e);
      }
  }

  /**
   * The unchecked cast to T lets any Throwable, including a checked exception, be thrown without
   * being declared. The declared return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
  }

  // Each string site links lazily once through its own cell and then calls the linked target
  private static String stringSite0(int index, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
          try {
              linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(0, null, error);
          }
      }
      try {
          // invokeExact needs the target type to be exactly (int, long)String. Linkage.site
          // already checked that the target type equals stringSiteType.
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          // Any Throwable from the target, checked or not, propagates unchanged.
          throw Linkage.pass(thrown);
      }
  }

  /**
   * Cell 1 holds the bootstrap handle, and every string site shares it. Sites therefore use cells
   * 0 and 2 through 10, which are the 11 slots of Linkage.cells.
   */
  private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
          try {
              linked = Linkage.keep(1,
                      MethodHandles.lookup().findStatic(StatsRecord.class, "", bootstrapType()),
                      null);
          } catch (ReflectiveOperationException error) {
              // A reflective failure is converted into the matching LinkageError and stored, so
              // later calls rethrow it.
              linked = Linkage.keep(1, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(1, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
      // The parameters follow the standard bootstrap shape of lookup, name and type, and the
      // result is Object.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringSiteType() {
      // Every string site has the type (int, long)String, which is the type its target must match.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
  }

  private static String stringSite1(int index, long seed) {
      // The same pattern as stringSite0, on cell 2. Each stringSiteN after the first uses cell
      // N+1.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
          try {
              linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(2, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static String stringSite2(int index, long seed) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
          try {
              linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(3, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static String stringSite3(int index, long seed) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
          try {
              linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(4, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static String stringSite4(int index, long seed) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
          try {
              linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(5, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static String stringSite5(int index, long seed) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
          try {
              linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(6, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static String stringSite6(int index, long seed) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
          try {
              linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(7, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static String stringSite7(int index, long seed) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
          try {
              linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(8, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static String stringSite8(int index, long seed) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
          try {
              linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(9, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static String stringSite9(int index, long seed) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
          try {
              linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
          } catch (LinkageError error) {
              linked = Linkage.keep(10, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  // Holds the linked value or the linkage error of each call site cell
  private static final class Linkage {
      /**
       * Eleven slots, one for each cell index 0 through 10. Atomic writes let concurrent first
       * calls agree on a single record.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
          // compareAndSet installs the record only if the slot is still empty. A later or losing
          // caller keeps the existing record.
          cells.compareAndSet(cell, null, new Linkage(value, error));
          // Returns whatever the slot now holds, which may be another thread's record rather than
          // the one just built.
          return cells.get(cell);
      }

      Object get() {
          // A stored error is thrown on every get, so a failed link fails the same way each time.
          if (error != null) {
              throw error;
          }
          return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
              // The arguments go in as lookup, name and type. arguments[2] is therefore the
              // requested MethodType used in the check below.
              Object made = bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof CallSite)) {
                  throw new ClassCastException();
              }
              // Requires an exact type match between the target and the requested type, which the
              // invokeExact calls in the string sites rely on.
              if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
              }
              return made;
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
              if (bootstrap.type().parameterCount() < 2
                      || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
              }
              return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
          // A LinkageError cause is returned as it is, instead of being wrapped.
          if (thrown.getCause() instanceof LinkageError) {
              return (LinkageError) thrown.getCause();
          }
          // The base case is IncompatibleClassChangeError. The checks below replace it with the
          // Error that matches each reflective exception type.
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
          // The cause is set to the original cause if one exists, or otherwise to the reflective
          // exception itself.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          // Rethrows the Throwable without wrapping it, using the same unchecked cast as rethrow.
          throw (T) thrown;
      }
  }
}
