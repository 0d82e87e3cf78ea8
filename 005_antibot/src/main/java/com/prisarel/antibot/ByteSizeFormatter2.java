/*
 * Turns byte counts and millisecond times into text, taking every literal fragment (number
 * pattern, unit labels, separators, locale codes, zero-size text) from string sites instead of
 * inline constants. The static block sets the numeric fields, allocates and fills
 * encryptedStrings, then calls the sites to build versionTag, sizeFormat, unitNames and
 * fixedLocale, and last builds powerTable. Each stringSiteN links a call site once through
 * bootstrapHandle and CallSiteLinker, keeps it in its own cell, and invokes its target with an
 * (index, key) pair taken from the mask and seed fields. The per-index decrypt in a keeps its
 * results in decryptedCache, so repeat calls for an index reuse the stored text.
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
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteSizeFormatter2 {
   /**
    * The seed, mask, shift, length and size fields below hold the index and key arguments handed
    * to the string sites; all get their values in the static block, and many seeds share the same
    * literal, so equal keys come from differently named fields.
    */
   private static long seedA;
   private static long seedB;
   private static int lengthB;
   private static int shiftC;
   private static int offsetD;
   private static int maskE;
   /**
    * Divisors for formatSize: entry i is the base raised to i, one entry per unit label.
    */
   private static final double[] powerTable;
   /**
    * Length of encryptedStrings; the fill in initEncryptedStrings writes indices 0 to 26, so this
    * must be at least 27.
    */
   private static int encryptedCount;
   /**
    * log10 of the base, the divisor that turns log10(size) into a power of the base.
    */
   private static final double log10Base;
   /**
    * Unit labels indexed by the power formatSize picks; slot i pairs with powerTable[i].
    */
   private static final String[] unitNames;
   private static int maskX;
   private static long seedC;
   private static long seedD;
   /**
    * Base64 text of each DES-encrypted string, filled by initEncryptedStrings and read by index in
    * a.
    */
   private static String[] encryptedStrings;
   private static long seedE;
   /**
    * Decrypted text per index, null until a first succeeds for that index; sizeEncrypted is
    * computed exactly like encryptedCount, so both arrays have the same length.
    */
   private static String[] decryptedCache;
   private static int shiftF;
   private static int lengthG;
   /**
    * Index argument for the site that supplies the text between the number and the unit label in
    * formatSize.
    */
   private static int separatorCode;
   private static int shiftH;
   private static int indexZero;
   private static int maskL;
   private static int maskM;
   private static int maskN;
   private static int maskO;
   private static long seedF;
   private static int sizeSlot;
   private static int maskP;
   private static double doubleBase;
   private static int sizeQ;
   private static int maskI;
   /**
    * The first string-site call in the static block, so linking and decryption must already work
    * when it runs.
    */
   private static final String versionTag;
   private static int maskR;
   private static int maskS;
   private static long seedG;
   private static long seedH;
   private static long seedI;
   private static int maskT;
   private static long seedJ;
   private static long seedK;
   private static int maskU;
   private static int shiftV;
   private static int zeroOffset;
   private static long seedL;
   private static long seedM;
   private static long seedN;
   private static int maskW;
   private static long seedO;
   private static int lengthX;
   private static int maskY;
   private static int maskZ;
   private static long seedP;
   private static int maskQ;
   private static long seedR;
   private static long seedS;
   private static long seedT;
   private static long seedU;
   private static int maskV;
   private static int maskAA;
   private static long seedV;
   private static long seedW;
   private static long seedX;
   private static long seedY;
   private static int maskAB;
   private static int shiftBB;
   private static long seedZ;
   /**
    * Rotating zero by any amount gives zero, so this index argument is 0.
    */
   private static int zeroInt = (0 >>> 3 | 0 << -3) & ~0;
   private static int maskCC;
   private static int maskDD;
   private static int sizeDD;
   private static int shiftEE;
   private static long seedEE;
   private static double logBaseValue;
   private static int maskFF;
   private static long seedFF;
   private static int sizeEncrypted;
   private static long seedGG;
   /**
    * Its pattern text comes from a string site, so the digits and grouping formatSize prints
    * follow that pattern.
    */
   private static final DecimalFormat sizeFormat;
   private static int lengthHH;
   private static long seedII;
   private static long seedJJ;
   /**
    * Set inside initEncryptedStrings and XORed there with a fixed constant to give the 64-bit DES
    * key material.
    */
   private static long cipherSeed;
   private static int maskMM;
   private static int shiftJJ;
   private static long seedKK;
   private static long seedLL;
   private static int lengthKK;
   /**
    * Initialized at its declaration, so it already holds its value when the static block runs;
    * formatSize passes it as the key for the zero-size text.
    */
   private static long seedMM = Long.reverse(-6481720899221843300L);
   private static long seedNN;
   private static long seedOO;
   private static long seedPP;
   private static int maskQQ;
   private static long seedRR;
   private static long seedSS;
   /**
    * Locale used whenever callers pass useFixedLocale; its language and country both come from
    * string sites.
    */
   private static final Locale fixedLocale;
   private static long seedTT;

   static {
      // Each x >>> n | x << -n below is a right rotation of x by n mod 32 (~n + 1 equals -n, so
      // those forms match), and Integer.reverse or Long.reverse flips the bit order, so a written
      // literal and its stored value can differ.
      separatorCode = 32768 >>> 239 | 32768 << -239;
      seedNN = Long.reverse(-3167071573477158244L);
      seedO = Long.reverse(8214565720323784704L);
      maskMM = Integer.reverse(1073741824);
      maskN = (-1 >>> 7 | -1 << -7) & ~0;
      seedA = Long.reverse(-6481720899221843300L);
      maskI = (196608 >>> 144 | 196608 << ~144 + 1) & ~0;
      seedTT = Long.reverse(-3167071573477158244L);
      seedS = Long.reverse(8214565720323784704L);
      maskL = Integer.reverse(536870912);
      seedN = Long.reverse(-6481720899221843300L);
      maskDD = (40 >>> 131 | 40 << -131) & ~0;
      maskQQ = (-1 >>> 94 | -1 << -94) & ~0;
      seedG = Long.reverse(-6481720899221843300L);
      maskCC = Integer.reverse(1610612736);
      seedV = Long.reverse(-3167071573477158244L);
      seedII = Long.reverse(8214565720323784704L);
      shiftEE = 114688 >>> 46 | 114688 << -46;
      seedJJ = Long.reverse(-3167071573477158244L);
      seedL = Long.reverse(8214565720323784704L);
      maskO = Integer.reverse(268435456);
      // Integer.reverse(-1) is -1 (all bits set), so ANDing with maskX, maskS, maskT or maskQ
      // leaves the other operand unchanged.
      maskX = Integer.reverse(-1);
      seedZ = Long.reverse(-6481720899221843300L);
      maskAB = Integer.reverse(-1879048192);
      maskS = Integer.reverse(-1);
      seedPP = Long.reverse(-6481720899221843300L);
      maskW = Integer.reverse(1342177280);
      seedC = Long.reverse(-3167071573477158244L);
      seedU = Long.reverse(8214565720323784704L);
      maskR = Integer.reverse(-805306368);
      maskY = -1 >>> 163 | -1 << ~163 + 1;
      seedGG = Long.reverse(-6481720899221843300L);
      shiftV = 402653184 >>> 153 | 402653184 << -153;
      seedRR = Long.reverse(-3167071573477158244L);
      seedSS = Long.reverse(8214565720323784704L);
      lengthG = (27262976 >>> 53 | 27262976 << ~53 + 1) & ~0;
      maskP = -1 >>> 47 | -1 << ~47 + 1;
      seedT = Long.reverse(-6481720899221843300L);
      maskV = (114688 >>> 13 | 114688 << ~13 + 1) & ~0;
      maskZ = (-1 >>> 249 | -1 << ~249 + 1) & ~0;
      seedLL = Long.reverse(-6481720899221843300L);
      maskU = Integer.reverse(-268435456);
      maskT = Integer.reverse(-1);
      seedI = Long.reverse(-6481720899221843300L);
      shiftH = 1073741824 >>> 26 | 1073741824 << -26;
      seedFF = Long.reverse(-6481720899221843300L);
      shiftF = Integer.reverse(-2013265920);
      seedH = Long.reverse(-3167071573477158244L);
      seedX = Long.reverse(8214565720323784704L);
      sizeEncrypted = Integer.reverse(-671088640);
      encryptedCount = Integer.reverse(-671088640);
      sizeSlot = Integer.reverse(1207959552);
      seedKK = Long.reverse(-3167071573477158244L);
      seedB = Long.reverse(8214565720323784704L);
      shiftC = Integer.reverse(-939524096);
      maskQ = Integer.reverse(-1);
      seedP = Long.reverse(-6481720899221843300L);
      sizeQ = (10485760 >>> 117 | 10485760 << ~117 + 1) & ~0;
      indexZero = Integer.reverse(0);
      shiftJJ = 655360 >>> 79 | 655360 << ~79 + 1;
      seedK = Long.reverse(-3167071573477158244L);
      seedE = Long.reverse(8214565720323784704L);
      lengthHH = 131072 >>> 209 | 131072 << ~209 + 1;
      maskFF = Integer.reverse(-1476395008);
      seedOO = Long.reverse(-3167071573477158244L);
      seedR = Long.reverse(8214565720323784704L);
      sizeDD = (2097152 >>> 20 | 2097152 << ~20 + 1) & ~0;
      maskE = Integer.reverse(1744830464);
      maskAA = (-1 >>> 217 | -1 << -217) & ~0;
      seedEE = Long.reverse(-6481720899221843300L);
      lengthX = (768 >>> 168 | 768 << ~168 + 1) & ~0;
      lengthB = (1472 >>> 102 | 1472 << -102) & ~0;
      seedM = Long.reverse(-3167071573477158244L);
      seedJ = Long.reverse(8214565720323784704L);
      lengthKK = Integer.reverse(536870912);
      maskM = (192 >>> 67 | 192 << -67) & ~0;
      seedD = Long.reverse(-6481720899221843300L);
      // The base is read as raw IEEE 754 bits after bit reversal; doubleBase is computed the same
      // way, which keeps log10Base and powerTable in step.
      logBaseValue = Double.longBitsToDouble(Long.reverse(2306L));
      shiftBB = Integer.reverse(-1744830464);
      seedY = Long.reverse(-6481720899221843300L);
      offsetD = Integer.reverse(1476395008);
      seedW = Long.reverse(-3167071573477158244L);
      seedF = Long.reverse(8214565720323784704L);
      zeroOffset = Integer.reverse(0);
      doubleBase = Double.longBitsToDouble(Long.reverse(2306L));
      // Both arrays must exist before initEncryptedStrings fills one and before any site call
      // reads either.
      decryptedCache = new String[sizeEncrypted];
      encryptedStrings = new String[encryptedCount];
      // Must run before the first string-site call below, because a reads encryptedStrings by
      // index.
      initEncryptedStrings();
      // The key here is the XOR of two seeds; other sites either mix two seeds the same way or
      // pass one seed directly.
      versionTag = stringSite0(sizeSlot, seedKK ^ seedB);
      // With maskQ equal to -1 the AND leaves shiftC as the index.
      sizeFormat = new DecimalFormat(stringSite1(shiftC & maskQ, seedP));
      // sizeQ slots; the five assignments that follow fill the slots their index fields name, and
      // a slot no index names stays null.
      String[] units = new String[sizeQ];
      units[indexZero] = stringSite2(shiftJJ, seedK ^ seedE);
      units[lengthHH] = stringSite3(maskFF, seedOO ^ seedR);
      units[sizeDD] = stringSite4(maskE & maskAA, seedEE);
      units[lengthX] = stringSite5(lengthB, seedM ^ seedJ);
      units[lengthKK] = stringSite6(maskM, seedD);
      unitNames = units;
      // log10Base and powerTable share one base, so dividing by powerTable[unit] in formatSize
      // matches the power the logarithm chose.
      log10Base = Math.log10(logBaseValue);
      // Language first, then country, as the two-argument Locale constructor takes them.
      fixedLocale = new Locale(stringSite7(shiftBB, seedY), stringSite8(offsetD, seedW ^ seedF));
      // One divisor per unit: base raised to the unit's index
      powerTable = new double[unitNames.length];
      // zeroOffset is Integer.reverse(0), which is 0, so the table starts at base^0 = 1 and the
      // smallest unit divides by one.
      for (int power = zeroOffset; power < powerTable.length; power++) {
         powerTable[power] = Math.pow(doubleBase, power);
      }
   }

   /**
    * Bootstrap for the string sites: finds a static method of this class by a name built from a
    * byte array and a descriptor from StringDecoderC4.E, adapts it with asType to the type the
    * site asked for, and wraps it in a MutableCallSite. When reached through linkSite, the
    * RuntimeException it throws on failure is not an Error, so linkSite wraps it in a
    * BootstrapMethodError.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
               ByteSizeFormatter2.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  StringDecoderC4.E("", (byte) 71, 69),
                  ByteSizeFormatter2.class.getClassLoader()
               )
            ).asType(type)
         );
      } catch (Exception e) {
         // The message joins a prefix from StringDecoder15.E, the requested name, a piece from
         // StringDecoderE.A and the requested type, and keeps the failing exception as its cause.
         throw new RuntimeException(
            StringDecoder15.E("", (byte) 71, 69)
               + name
               + StringDecoderE.A("", (byte) 71, 65)
               + type.toString(),
            e
         );
      }
   }

   /**
    * Builds a TimeFormatter for the chosen locale and renders it in the six-part layout of
    * formatShort; the one flag picks both the locale and the part order.
    */
   public static String formatMillis(long millis, boolean useFixedLocale) {
      TimeFormatter time = toElapsedTime(millis, useFixedLocale);
      return formatShort(time, useFixedLocale);
   }

   /**
    * Fills encryptedStrings with the Base64 ciphertexts that a later decrypts, after preparing a
    * DES cipher with the same key derivation a uses.
    */
   private static void initEncryptedStrings() {
      try {
         cipherSeed = 4127572358492991531L;
         // XOR with the constant gives the 64-bit key material; a derives its key the same way but
         // also XORs 0x4e into the caller's key.
         long keyBits = cipherSeed ^ 0x492fee1cdc7b5cd4L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Splits keyBits into eight bytes, most significant first: shifting left by 8i then right
         // by 56 keeps byte i from the top, so 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
         keyBytes[0] = (byte) (int) (keyBits >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first eight key bytes, and the IV
         // is eight bytes, the DES block size.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int stages = 1;

         for (int stage = 0; stage < stages; stage++) {
            switch (stage) {
               case 0:
                  // Entries 0 to 26 are written here, so the index a receives must be one of these
                  // filled entries.
                  encryptedStrings[0] = MessageDecoder8.B("", (byte) 79, 66);
                  encryptedStrings[1] = StringDecoder03.B("", (byte) 79, 66);
                  encryptedStrings[2] = StringDecoder11.D("", (byte) 79, 68);
                  encryptedStrings[3] = StringDecoder12.B("", (byte) 79, 66);
                  encryptedStrings[4] = StringDecoder12.B("", (byte) 79, 66);
                  encryptedStrings[5] = ErrorMessageDecoder.D("", (byte) 79, 68);
                  encryptedStrings[6] = StringDecoderE2.A("", (byte) 79, 65);
                  encryptedStrings[7] = StringDecoder12.B("", (byte) 79, 66);
                  encryptedStrings[8] = MessageDecoder8.D("", (byte) 79, 68);
                  encryptedStrings[9] = StringDecoderE.F("", (byte) 79, 70);
                  encryptedStrings[10] = StringDecoder1.E("", (byte) 79, 69);
                  encryptedStrings[11] = CipherMessages.D("", (byte) 79, 68);
                  encryptedStrings[12] = StringDecoderE2.A("", (byte) 79, 65);
                  encryptedStrings[13] = StringDecoderC2.D("", (byte) 79, 68);
                  encryptedStrings[14] = StringDecoderC4.B("", (byte) 79, 66);
                  encryptedStrings[15] = StringDecoder152.D("", (byte) 79, 68);
                  encryptedStrings[16] = StringDecoderE.A("", (byte) 79, 65);
                  encryptedStrings[17] = StringDecoderG.E("", (byte) 79, 69);
                  encryptedStrings[18] = StringDecoder11.B("", (byte) 79, 66);
                  encryptedStrings[19] = StringDecoder26.C("", (byte) 79, 67);
                  encryptedStrings[20] = StringDecoder152.C("", (byte) 79, 67);
                  encryptedStrings[21] = MessageDecoder8.D("", (byte) 79, 68);
                  encryptedStrings[22] = StringDecoderE2.B("", (byte) 79, 66);
                  encryptedStrings[23] = StringDecoderE2.E("", (byte) 79, 69);
                  encryptedStrings[24] = CipherErrorMessages.B("", (byte) 79, 66);
                  encryptedStrings[25] = StringDecoder12.C("", (byte) 79, 67);
                  encryptedStrings[26] = StringDecoder03.B("", (byte) 79, 66);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderTwo.E("", (byte) 79, 69);
                  encryptedStrings[1] = StringDecoder4.E("", (byte) 79, 69);
                  encryptedStrings[2] = StringDecoderD.D("", (byte) 79, 68);
                  encryptedStrings[3] = StringDecoder12.C("", (byte) 79, 67);
                  encryptedStrings[4] = ConfigStrings.D("", (byte) 79, 68);
                  encryptedStrings[5] = ErrorMessages.F("", (byte) 79, 70);
                  encryptedStrings[6] = StringDecoder03.A("", (byte) 79, 65);
                  encryptedStrings[7] = ErrorMessageDecoder.D("", (byte) 79, 68);
                  encryptedStrings[8] = StringDecoderH.D("", (byte) 79, 68);
                  encryptedStrings[9] = CipherErrorMessages.E("", (byte) 79, 69);
                  encryptedStrings[10] = CipherMessages.C("", (byte) 79, 67);
                  encryptedStrings[11] = StringDecoder4.B("", (byte) 79, 66);
                  encryptedStrings[12] = StringDecoder12.E("", (byte) 79, 69);
                  encryptedStrings[13] = StringDecoder04.C("", (byte) 79, 67);
                  encryptedStrings[14] = TextDecoder.F("", (byte) 79, 70);
                  encryptedStrings[15] = StringDecoderC2.D("", (byte) 79, 68);
                  encryptedStrings[16] = StringDecoderD.A("", (byte) 79, 65);
                  encryptedStrings[17] = StringDecoderE.B("", (byte) 79, 66);
                  encryptedStrings[18] = StringDecoder15.F("", (byte) 79, 70);
                  encryptedStrings[19] = StringDecoderA2.D("", (byte) 79, 68);
                  encryptedStrings[20] = StringDecoderE.B("", (byte) 79, 66);
                  encryptedStrings[21] = StringDecoderH.D("", (byte) 79, 68);
                  encryptedStrings[22] = ErrorMessages.E("", (byte) 79, 69);
                  encryptedStrings[23] = StringDecoderA2.F("", (byte) 79, 70);
                  encryptedStrings[24] = CipherMessages.E("", (byte) 79, 69);
                  encryptedStrings[25] = DecoderTen.D("", (byte) 79, 68);
                  encryptedStrings[26] = StringDecoder4.B("", (byte) 79, 66);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder03.F("", (byte) 79, 70);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderC4.A("", (byte) 79, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws the original throwable unwrapped, checked or not; the outer throw only
         // gives the compiler a statement that ends the block.
         throw rethrow(thrown);
      }
   }

   /**
    * Joins the six TimeFormatter parts with five separators, each from its own string site. With
    * the fixed locale the weekday leads and hour-minute follows; otherwise hour-minute leads and
    * the weekday follows; the last four parts keep the same order in both layouts.
    */
   public static String formatShort(TimeFormatter time, boolean useFixedLocale) {
      return useFixedLocale
         ? time.getWeekday()
            + stringSite9(maskMM & maskN, seedA)
            + time.getHourMinute()
            + stringSite10(maskI, seedTT ^ seedS)
            + time.getIsoDate()
            + stringSite11(maskL, seedN)
            + time.getMonthName()
            + stringSite12(maskDD & maskQQ, seedG)
            + time.getShortDate()
            + stringSite13(maskCC, seedV ^ seedII)
            + time.getFullDate()
         : time.getHourMinute()
            + stringSite14(shiftEE, seedJJ ^ seedL)
            + time.getWeekday()
            + stringSite15(maskO & maskX, seedZ)
            + time.getIsoDate()
            + stringSite16(maskAB & maskS, seedPP)
            + time.getMonthName()
            + stringSite17(maskW, seedC ^ seedU)
            + time.getShortDate()
            + stringSite18(maskR & maskY, seedGG)
            + time.getFullDate();
   }

   /**
    * Picks the largest power of the base not above size, divides by it and appends the unit label:
    * with base b, a size of 3·b² gives log10(size)/log10(b) = 2 + log_b 3, so unit is 2, value is
    * 3.0, and the result is the formatted 3, the separator, then unitNames[2].
    */
   public static String formatSize(long size) {
      // Zero and negative sizes return a fixed text early; log10 of 0 is -Infinity and of a
      // negative number NaN, neither a usable index.
      if (size <= 0L) {
         return stringSite19(zeroInt, seedMM);
      }
      // For a base above 1 and size at least 1 the quotient is non-negative, so the int cast
      // floors it; unit indexes both powerTable and unitNames, so it must stay below their shared
      // length.
      int unit = (int) (Math.log10(size) / log10Base);
      double value = size / powerTable[unit];
      // sizeFormat rounds the quotient by its pattern before the separator and label are appended.
      return sizeFormat.format(value) + stringSite20(separatorCode, seedNN ^ seedO) + unitNames[unit];
   }

   /**
    * Locale.getDefault() is read on every call, so a change to the JVM default locale affects
    * later results.
    */
   public static TimeFormatter toElapsedTime(long millis, boolean useFixedLocale) {
      return new TimeFormatter(millis, useFixedLocale ? fixedLocale : Locale.getDefault());
   }

   /**
    * Three-part layout: the same first two parts as formatShort, in the same flag-dependent order,
    * then the ISO date, with separators from four sites of their own.
    */
   public static String formatCompact(TimeFormatter time, boolean useFixedLocale) {
      return useFixedLocale
         ? time.getWeekday()
            + stringSite21(shiftV, seedRR ^ seedSS)
            + time.getHourMinute()
            + stringSite22(lengthG & maskP, seedT)
            + time.getIsoDate()
         : time.getHourMinute()
            + stringSite23(maskV & maskZ, seedLL)
            + time.getWeekday()
            + stringSite24(maskU & maskT, seedI)
            + time.getIsoDate();
   }

   // Decrypts and caches one entry of encryptedStrings; resolved by name from the bootstrap method
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mirrors the key derivation of initEncryptedStrings with an extra XOR by 0x4e on the
      // caller's key, so each site must pass the key that matches its index.
      long keyBits = key ^ 0x4eL ^ 0x492fee1cdc7b5cd4L;
      // Only the first successful call for an index decrypts; later calls return the stored text
      // even if they pass a different key.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to get the cipher or key factory becomes an unchecked exception with a
            // message from CipherErrorMessages.E.
            throw new RuntimeException(CipherErrorMessages.E("", (byte) 11, 69));
         }

         // Same most-significant-first split of keyBits into eight DES key bytes as in
         // initEncryptedStrings.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (keyBits >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored text, decrypts it and reads the plaintext as UTF-8; if
         // doFinal throws, the slot stays null, so a later call for that index tries again.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedCache[index];
   }

   /**
    * Joins month name, short date and full date with two site-supplied separators; it takes no
    * locale flag, so the result follows whatever locale the TimeFormatter was built with.
    */
   public static String formatParts(TimeFormatter time) {
      return time.getMonthName()
         + stringSite25(shiftH, seedFF)
         + time.getShortDate()
         + stringSite26(shiftF, seedH ^ seedX)
         + time.getFullDate();
   }

   /**
    * Throws the given throwable as-is while looking unchecked to the compiler: the cast to T is
    * erased, so nothing is wrapped and no ClassCastException occurs, and callers write throw
    * rethrow(x) to satisfy the compiler's flow rules.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String stringSite0(int index, long key) {
      // Cell 0 holds this site's CallSite or its link error. On the first call the site is linked
      // with an empty name and the (int, long) String type; a LinkageError is stored instead, so
      // every later call rethrows that same error rather than linking again.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(0, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(0, null, error);
         }
      }

      try {
         // get() throws the stored LinkageError if linking failed; invokeExact needs the target
         // type to be exactly (int, long) String, which linkSite checked, and any throwable from
         // the target, checked ones included, leaves through rethrowCell unchanged.
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   /**
    * Caches in cell 1 a handle to a static method of this class with the bootstrapType shape,
    * looked up by name; a failed lookup is stored as a LinkageError, so every string site linked
    * afterwards gets that same error from get().
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(
               1, MethodHandles.lookup().findStatic(ByteSizeFormatter2.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // ReflectiveOperationException is checked, so it is turned into the matching
            // LinkageError before being stored; cells only ever hold LinkageErrors as failures.
            linked = CallSiteLinker.keepCell(1, null, CallSiteLinker.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Shape of bootstrap: (Lookup, String, MethodType) returning Object, the first three arguments
    * a JVM bootstrap method receives.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   /**
    * (int, long) returning String: the index and key every string site passes, and the exact type
    * linkSite demands of each target.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   private static String stringSite1(int index, long key) {
      // Cell 2; this site supplies the DecimalFormat pattern during class initialization, so a
      // link failure here aborts initialization of the class.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(2, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(2, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite2(int index, long key) {
      // Cells 3 to 7 serve the five unit-label slots filled in the static block; this one fills
      // the indexZero slot.
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(3, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(3, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite3(int index, long key) {
      // Cell 4; fills the lengthHH slot of unitNames.
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(4, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(4, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite4(int index, long key) {
      // Cell 5; fills the sizeDD slot, called with maskE & maskAA as the index.
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(5, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(5, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite5(int index, long key) {
      // Cell 6; fills the lengthX slot, with a key formed by XOR of two seeds.
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(6, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(6, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite6(int index, long key) {
      // Cell 7; fills the lengthKK slot, the last label assigned before units is stored in
      // unitNames.
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(7, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(7, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite7(int index, long key) {
      // Cell 8; returns the language passed first to the Locale constructor for fixedLocale.
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(8, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(8, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite8(int index, long key) {
      // Cell 9; returns the country for fixedLocale, with a key formed by XOR of two seed fields.
      CallSiteLinker linked = CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(9, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(9, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite9(int index, long key) {
      // Cells 10 to 14 give, in order, the five separators of the fixed-locale branch of
      // formatShort; this one sits between weekday and hour-minute.
      CallSiteLinker linked = CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(10, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(10, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite10(int index, long key) {
      // Cell 11; separator between hour-minute and ISO date in the fixed-locale layout.
      CallSiteLinker linked = CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(11, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(11, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite11(int index, long key) {
      // Cell 12; separator between ISO date and month name in the fixed-locale layout.
      CallSiteLinker linked = CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(12, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(12, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite12(int index, long key) {
      // Cell 13; separator between month name and short date in the fixed-locale layout.
      CallSiteLinker linked = CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(13, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(13, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite13(int index, long key) {
      // Cell 14; separator between short date and full date in the fixed-locale layout.
      CallSiteLinker linked = CallSiteLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(14, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(14, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite14(int index, long key) {
      // Cells 15 to 19 give the default-locale separators of formatShort; this one follows the
      // hour-minute part.
      CallSiteLinker linked = CallSiteLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(15, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(15, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite15(int index, long key) {
      // Cell 16; separator after the weekday in the default-locale layout, called with maskO &
      // maskX where maskX is -1.
      CallSiteLinker linked = CallSiteLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(16, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(16, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite16(int index, long key) {
      // Cell 17; separator after the ISO date in the default-locale layout.
      CallSiteLinker linked = CallSiteLinker.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(17, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(17, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite17(int index, long key) {
      // Cell 18; separator after the month name in the default-locale layout.
      CallSiteLinker linked = CallSiteLinker.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(18, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(18, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite18(int index, long key) {
      // Cell 19; separator after the short date in the default-locale layout.
      CallSiteLinker linked = CallSiteLinker.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(19, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(19, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite19(int index, long key) {
      // Cell 20; the text formatSize returns for sizes of zero or less, called with index 0 from
      // zeroInt.
      CallSiteLinker linked = CallSiteLinker.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(20, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(20, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite20(int index, long key) {
      // Cell 21; text placed between the formatted number and the unit label in formatSize.
      CallSiteLinker linked = CallSiteLinker.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(21, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(21, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite21(int index, long key) {
      // Cell 22; formatCompact's fixed-locale separator after the weekday.
      CallSiteLinker linked = CallSiteLinker.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(22, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(22, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite22(int index, long key) {
      // Cell 23; formatCompact's fixed-locale separator after hour-minute.
      CallSiteLinker linked = CallSiteLinker.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(23, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(23, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite23(int index, long key) {
      // Cell 24; formatCompact's default-locale separator after hour-minute.
      CallSiteLinker linked = CallSiteLinker.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(24, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(24, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite24(int index, long key) {
      // Cell 25; formatCompact's default-locale separator after the weekday, indexed by maskU &
      // maskT with maskT equal to -1.
      CallSiteLinker linked = CallSiteLinker.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(25, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(25, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite25(int index, long key) {
      // Cell 26; formatParts' separator between month name and short date.
      CallSiteLinker linked = CallSiteLinker.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(26, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(26, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   private static String stringSite26(int index, long key) {
      // Cell 27, the last of the 28 cells; formatParts' separator between short date and full
      // date.
      CallSiteLinker linked = CallSiteLinker.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keepCell(27, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keepCell(27, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite) linked.get()).getTarget();
         return (String) target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowCell(thrown);
      }
   }

   // Lazily linked call sites, one cell per site; a failed link is remembered and rethrown
   private static final class CallSiteLinker {
      /**
       * One slot per cached item: cell 1 holds the bootstrap handle, cells 0 and 2 to 27 one call
       * site each; keepCell never replaces a slot that is already set.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(28);
      /**
       * When error is non-null it takes precedence over value in get().
       */
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty slot and the slot is then reread, so threads
       * racing to link all continue with whichever cell landed first and the other results are
       * dropped.
       */
      static CallSiteLinker keepCell(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the remembered LinkageError on every call, so a failed link fails the same way
       * each time instead of being retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target type
       * equals the requested type in arguments[2]; Errors pass through unchanged, and any other
       * throwable, including the ClassCastException and WrongMethodTypeException thrown here, is
       * wrapped in BootstrapMethodError.
       */
      static Object linkSite(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      /**
       * Links a constant instead of a call site: the bootstrap must take at least two parameters
       * with a Lookup first, and its result goes through an identity handle for the class in
       * arguments[2], which converts it to that type.
       */
      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
         Object constant;
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
            constant = identity.invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return constant;
      }

      /**
       * Maps a reflective failure to the LinkageError the JVM would raise: a LinkageError cause is
       * returned as is; otherwise IllegalAccessException, NoSuchMethodException and
       * NoSuchFieldException become their Error counterparts, and anything else becomes
       * IncompatibleClassChangeError.
       */
      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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

            // The cause is the original exception's own cause when present, else the exception
            // itself, so the first failure's stack is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by the string sites so exceptions from a
       * target leave unchanged.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException rethrowCell(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
