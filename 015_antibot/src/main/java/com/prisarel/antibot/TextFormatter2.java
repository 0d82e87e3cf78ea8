/*
 * Static text helpers for display: bars with a color code and filled and empty parts,
 * numbered-placeholder templates, case-insensitive replacement, title casing, hex codes and
 * DecimalFormat number output. Literal fragments such as bar delimiters, separators and format
 * patterns are not written inline. Each one comes from a stringSite helper, which links one call
 * site on first use and keeps it, or its LinkageError, in a slot of CallSiteLinkage.cells. The
 * static block sets the numeric fields, allocates the two string tables and runs
 * initEncryptedStrings. It then builds formatCache and the shared formatter, which the
 * number-formatting methods use. The method a decrypts one indexed entry of encryptedStrings on
 * first request and keeps the plaintext in decryptedCache.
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
import java.text.DecimalFormatSymbols;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextFormatter2 {
   private static long seedHigh;
   private static int lastIndexOffset;
   private static int separatorSeed;
   private static long errorSeedA;
   private static long splitSeedA;
   private static int colorCodeD;
   private static long joinerKey;
   private static long errorSeedB;
   private static int colorCodeC;
   private static int colorThresholdB;
   /**
    * Shared by formatLong and formatDouble and built last in the static block from a pattern that
    * stringSite0 supplies; no DecimalFormatSymbols are passed, so it uses the default locale's
    * symbols.
    */
   private static final DecimalFormat formatter;
   private static long errorSeedC;
   private static int rangeColorBase;
   private static int firstIndex;
   private static int minIndexLength;
   private static int percentSeedA;
   private static int barThresholdA;
   private static int closingSeed;
   private static int repeatSeedB;
   private static long splitSeedB;
   private static long joinSeedA;
   private static int defaultBarScale;
   private static long hexPrefixSeedA;
   private static int colorCodeB;
   /**
    * Assigned in initEncryptedStrings and XORed there with a fixed mask to form the 64-bit value
    * whose bytes become the DES key.
    */
   private static long cipherKey;
   private static int replaceStart;
   /**
    * Base64 ciphertext strings, indexed by the same number that a uses for decryptedCache; sized
    * by cacheOffset and filled by initEncryptedStrings.
    */
   private static String[] encryptedStrings;
   private static int errorSeedD;
   private static int rangeSeedA;
   private static int repeatSeedA;
   private static long hexSeedB;
   private static int colorCodeA;
   private static int notFoundIndex;
   private static long rangeSeedB;
   private static int fullMaskA;
   private static int colorCodeE;
   /**
    * Plaintext filled lazily per index; a null slot means that index has not been decrypted yet.
    */
   private static String[] decryptedCache;
   private static int joinStart;
   private static int joinerMinOffset;
   private static int wordLoopStart;
   private static int colorThresholdC;
   private static int formatOffset;
   private static int barSeedA;
   private static int formatCacheSize;
   private static long hexSeedA;
   private static int barSeedB;
   private static int colorCodeF;
   private static long barSeedC;
   private static int decryptedCount;
   private static int fullMaskB;
   private static long bitPatternA;
   private static int closingChar;
   private static int hexPrefixSeedB;
   private static int indexStart;
   private static long keySeedB;
   private static long errorSeedE;
   private static long barSeedD;
   private static int colorThresholdD;
   private static int splitLimit;
   private static long joinSeedB;
   private static long bitPatternB;
   /**
    * Set at declaration, so it already has its value when the static block runs createFormats,
    * which reaches createDecimalFormat.
    */
   private static int zeroValue = Integer.reverse(0);
   private static int maskNegative;
   private static int repeatStart;
   private static int secondIndex;
   private static int repeatSeedC;
   private static int placeholderChar;
   /**
    * Multiplier applied to value / total in formatColoredBar before the result is compared with
    * the color thresholds.
    */
   private static double ratioScale;
   /**
    * One DecimalFormat per small decimal count, built by createFormats when the class loads, so
    * formatFixed reuses instances instead of building a pattern on each call.
    */
   private static final DecimalFormat[] formatCache;
   private static long keySeedA;
   /**
    * Declared with an initializer for the same reason as zeroValue: createDecimalFormat reads it
    * during the static block.
    */
   private static long prefixSeed = Long.reverse(8426828628633729589L);
   private static int startIndex;
   private static int rangeMaskB;
   private static long percentSeedB;
   private static int placeholderOffset;
   private static int splitSeedC;
   private static int hexMaskB;
   private static int cacheOffset;
   private static int formatCacheOffset;
   private static int zeroIndex;

   static {
      // These fields are assigned here, not at declaration, so code that runs before a given line
      // of this block sees the default 0 for that field; the later calls in this block read values
      // set above them.
      barThresholdA = 1048576 >>> 84 | 1048576 << -84;
      fullMaskA = (-1 >>> 225 | -1 << ~225 + 1) & ~0;
      bitPatternA = Long.reverse(8426828628633729589L);
      zeroIndex = Integer.reverse(0);
      formatOffset = Integer.reverse(-2147483648);
      firstIndex = 0 >>> 110 | 0 << -110;
      secondIndex = 0 >>> 63 | 0 << ~63 + 1;
      splitLimit = Integer.reverse(1073741824);
      splitSeedA = Long.reverse(5976870431344179765L);
      splitSeedB = Long.reverse(2738188573441261568L);
      wordLoopStart = 0 >>> 147 | 0 << -147;
      joinerMinOffset = 6 >>> 97 | 6 << ~97 + 1;
      joinerKey = Long.reverse(8426828628633729589L);
      startIndex = 0 >>> 32 | 0 << ~32 + 1;
      placeholderChar = (1610612751 >>> 29 | 1610612751 << ~29 + 1) & ~0;
      placeholderOffset = Integer.reverse(-2147483648);
      closingChar = 2048000 >>> 78 | 2048000 << ~78 + 1;
      minIndexLength = 2097152 >>> 180 | 2097152 << -180;
      indexStart = Integer.reverse(-2147483648);
      errorSeedD = Integer.reverse(536870912);
      fullMaskB = (-1 >>> 89 | -1 << ~89 + 1) & ~0;
      bitPatternB = Long.reverse(8426828628633729589L);
      maskNegative = Integer.reverse(-1610612736);
      errorSeedC = Long.reverse(5976870431344179765L);
      errorSeedE = Long.reverse(2738188573441261568L);
      closingSeed = (1572864 >>> 82 | 1572864 << -82) & ~0;
      errorSeedA = Long.reverse(8426828628633729589L);
      hexPrefixSeedB = Integer.reverse(-536870912);
      hexPrefixSeedA = Long.reverse(5976870431344179765L);
      hexSeedB = Long.reverse(2738188573441261568L);
      repeatSeedA = (2097152 >>> 178 | 2097152 << ~178 + 1) & ~0;
      repeatSeedC = -1 >>> 107 | -1 << ~107 + 1;
      hexSeedA = Long.reverse(8426828628633729589L);
      repeatStart = Integer.reverse(0);
      replaceStart = (0 >>> 122 | 0 << ~122 + 1) & ~0;
      notFoundIndex = Integer.reverse(-1);
      joinStart = (0 >>> 202 | 0 << ~202 + 1) & ~0;
      lastIndexOffset = -2147483648 >>> 223 | -2147483648 << ~223 + 1;
      separatorSeed = 589824 >>> 144 | 589824 << ~144 + 1;
      joinSeedA = Long.reverse(5976870431344179765L);
      joinSeedB = Long.reverse(2738188573441261568L);
      formatCacheOffset = 32 >>> 229 | 32 << -229;
      defaultBarScale = 1310720 >>> 240 | 1310720 << ~240 + 1;
      percentSeedA = (41943040 >>> 118 | 41943040 << -118) & ~0;
      errorSeedB = Long.reverse(5976870431344179765L);
      percentSeedB = Long.reverse(2738188573441261568L);
      splitSeedC = 23068672 >>> 213 | 23068672 << ~213 + 1;
      barSeedD = Long.reverse(8426828628633729589L);
      barSeedA = 3 >>> 94 | 3 << ~94 + 1;
      barSeedB = -1 >>> 174 | -1 << -174;
      barSeedC = Long.reverse(8426828628633729589L);
      ratioScale = Double.longBitsToDouble(Long.reverse(39426L));
      colorThresholdD = Integer.reverse(671088640);
      colorCodeA = (99328 >>> 138 | 99328 << -138) & ~0;
      colorThresholdC = (2560 >>> 198 | 2560 << ~198 + 1) & ~0;
      colorCodeE = Integer.reverse(1275068416);
      colorThresholdB = (60 >>> 192 | 60 << -192) & ~0;
      colorCodeF = Integer.reverse(1811939328);
      colorCodeB = Integer.reverse(167772160);
      colorCodeC = Integer.reverse(-973078528);
      colorCodeD = Integer.reverse(738197504);
      rangeColorBase = Integer.reverse(-1342177280);
      rangeSeedB = Long.reverse(5976870431344179765L);
      seedHigh = Long.reverse(2738188573441261568L);
      rangeSeedA = Integer.reverse(1879048192);
      rangeMaskB = Integer.reverse(-1);
      keySeedA = Long.reverse(8426828628633729589L);
      decryptedCount = Integer.reverse(134217728);
      cacheOffset = 16384 >>> 234 | 16384 << ~234 + 1;
      formatCacheSize = 20 >>> 2 | 20 << -2;
      hexMaskB = Integer.reverse(-268435456);
      repeatSeedB = (-1 >>> 126 | -1 << -126) & ~0;
      keySeedB = Long.reverse(8426828628633729589L);
      // Both tables must exist before initEncryptedStrings writes into encryptedStrings and before
      // any decryption stores into decryptedCache.
      decryptedCache = new String[decryptedCount];
      encryptedStrings = new String[cacheOffset];
      // Fills encryptedStrings before the remaining lines build formats.
      initEncryptedStrings();
      // Runs after formatCacheSize, formatOffset, zeroIndex and the seeds read by
      // createDecimalFormat have been assigned above.
      formatCache = createFormats(formatCacheSize);
      // Assigned last; if any earlier step throws, class loading fails with
      // ExceptionInInitializerError and none of these methods can be used.
      formatter = new DecimalFormat(stringSite0(hexMaskB & repeatSeedB, keySeedB));
   }

   /**
    * Builds a bar of barLength symbols, split into a colored filled part and a plain remainder;
    * the color char is chosen from value / total scaled by ratioScale.
    */
   public static String formatColoredBar(double value, double total, int barLength, String symbol) {
      // The int cast truncates toward zero; when value and total are both 0 the division gives
      // NaN, which casts to 0.
      int percentage = (int) (value * ratioScale / total);
      int color;
      // Bounds are tested in order, so the first one the percentage does not exceed picks the
      // color (the fourth bound is colorCodeB); anything above all of them takes colorCodeD.
      if (percentage <= colorThresholdD) {
         color = colorCodeA;
      } else if (percentage <= colorThresholdC) {
         color = colorCodeE;
      } else if (percentage <= colorThresholdB) {
         color = colorCodeF;
      } else if (percentage <= colorCodeB) {
         color = colorCodeC;
      } else {
         color = colorCodeD;
      }

      // Example: value 30, total 60 and barLength 20 give (int)(30 * 20.0 / 60) = 10 filled
      // symbols, leaving 10 for the remainder.
      int coloredLength = (int) (value * (double) barLength / total);
      // When value exceeds total the remainder count is negative, and repeat then returns its
      // length <= 0 result instead of failing.
      return stringSite1(rangeColorBase, rangeSeedB ^ seedHigh) + (char) color + repeat(symbol, coloredLength) + stringSite2(rangeSeedA & rangeMaskB, keySeedA) + repeat(symbol, barLength - coloredLength);
   }

   public static String formatLong(long value) {
      // Output follows the pattern and the default-locale symbols fixed in the static block.
      return formatter.format(value);
   }

   /**
    * Replaces numbered placeholders, opened by placeholderChar and closed by closingChar, with
    * values[n]; all other text is copied as is.
    */
   public static String formatTemplate(String template, Object... values) {
      // Null or empty values return the template unchanged, so any placeholders stay literal.
      if (values != null && values.length > 0) {
         int templateLength = template.length();
         // Template length is only the starting capacity; substituted values may make the builder
         // grow.
         StringBuilder result = new StringBuilder(templateLength);

         templateLoop:
         for (int index = startIndex; index < templateLength; index++) {
            char current = template.charAt(index);
            if (current != placeholderChar) {
               result.append(current);
            } else {
               boolean validPlaceholder = true;

               for (int nextIndex = index + placeholderOffset; nextIndex < templateLength; nextIndex++) {
                  char next = template.charAt(nextIndex);
                  if (next == closingChar) {
                     // A span shorter than minIndexLength is not a placeholder and falls through
                     // to the literal case below.
                     if (nextIndex - index >= minIndexLength) {
                        String indexString = template.substring(index + indexStart, nextIndex);
                        // A null result means the text between the delimiters is not an integer,
                        // and the whole call then fails with an exception.
                        Integer placeholderIndex = ObfuscatedStrings.parseIntegerOrNull(indexString);
                        if (placeholderIndex != null) {
                           // An index at or past values.length is not an error: control reaches
                           // validPlaceholder = false, only the opener is copied, and the outer
                           // loop then copies the inner chars one by one.
                           if (placeholderIndex < values.length) {
                              result.append(values[placeholderIndex]);
                              // Same as index = nextIndex; the loop's index++ then steps over the
                              // closing char. With the opener at position 1 and the closer at 3,
                              // scanning resumes at 4.
                              index += nextIndex - index;
                              continue templateLoop;
                           }
                        } else {
                           // The message holds the text that failed to parse, the full template
                           // and the opener position, joined by fragments from stringSite3 to
                           // stringSite5.
                           throw new IllegalArgumentException(stringSite3(errorSeedD & fullMaskB, bitPatternB) + indexString + stringSite4(maskNegative, errorSeedC ^ errorSeedE) + template + stringSite5(closingSeed, errorSeedA) + index);
                        }
                     }

                     // A closing char ended the scan without a substitution, so the opener is
                     // copied literally.
                     validPlaceholder = false;
                     break;
                  }

                  if (!ObfuscatedStrings.isSpecialChar(next)) {
                     validPlaceholder = false;
                     break;
                  }
               }

               // validPlaceholder is still true only when the scan reached the end without meeting
               // a closing char or a rejected char.
               if (!validPlaceholder) {
                  result.append(current);
               } else {
                  // unterminated placeholder: the rest of the template is copied unchanged
                  result.append(template.substring(index));
                  // After the tail has been appended there is nothing left to scan.
                  break;
               }
            }
         }

         return result.toString();
      } else {
         return template;
      }
   }

   /**
    * Has the bootstrap shape, (Lookup, String, MethodType) returning Object. It wraps a static
    * method of this class, found from a decoded name and descriptor, in a MutableCallSite adapted
    * by asType to the requested type. Any lookup or adaptation failure is rethrown unchecked, with
    * the requested name and type in the message.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  TextFormatter2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.decodeE("", (byte) 47, 69), TextFormatter2.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderB3.decodeC("", (byte) 47, 67) + name + StringDecoderEight.decodeA("", (byte) 47, 65) + type.toString(), e);
      }
   }

   /**
    * The pattern is the stringSite6 prefix followed by the stringSite7 fragment repeated decimals
    * times. ENGLISH symbols keep the decimal separator the same whatever the default locale. With
    * decimals 0 or less, repeat adds its empty-case string.
    */
   private static DecimalFormat createDecimalFormat(int decimals) {
      return new DecimalFormat(
         stringSite6(zeroValue, prefixSeed) + repeat(stringSite7(barThresholdA & fullMaskA, bitPatternA), decimals),
         DecimalFormatSymbols.getInstance(Locale.ENGLISH)
      );
   }

   /**
    * Same shared formatter as formatLong, applied to a double; rounding uses DecimalFormat's
    * default HALF_EVEN mode.
    */
   public static String formatDouble(double value) {
      return formatter.format(value);
   }

   /**
    * Returns a copy in which the char at secondIndex, upper-cased, is written at firstIndex; the
    * rest is kept, and an empty string is returned untouched so that no array slot is read.
    */
   public static String capitalize(String string) {
      if (string.isEmpty()) {
         return string;
      } else {
         char[] chars = string.toCharArray();
         chars[firstIndex] = Character.toUpperCase(chars[secondIndex]);
         return new String(chars);
      }
   }

   /**
    * Uses a cached format when decimals is below formatCache.length, reading slot decimals -
    * formatCacheOffset; otherwise it builds a new format for this one call.
    */
   public static String formatFixed(double value, int decimals) {
      DecimalFormat formatInstance;
      if (formatCache.length <= decimals) {
         formatInstance = createDecimalFormat(decimals);
      } else {
         formatInstance = formatCache[decimals - formatCacheOffset];
      }

      return formatInstance.format(value);
   }

   /**
    * Derives a DES key from cipherKey, prepares a decrypting cipher with a zero IV and stores
    * Base64 strings into encryptedStrings; any Throwable is rethrown unchecked through rethrow.
    */
   private static void initEncryptedStrings() {
      try {
         cipherKey = -6026815715618042038L;
         // The mask is the one a also applies to its key argument.
         long key = cipherKey ^ 0xc935a82bd8031291L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Key bytes are taken big-endian, with the top byte first.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            // Shifting left by 8 * byteIndex brings that byte to the top and >>> 56 isolates it;
            // for the key 0x0102030405060708 this yields bytes 01 through 08.
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }

         SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
         // Eight zero bytes, matching the DES block size.
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, ivSpec);

         // The single pass, round 0, writes slots 0 to 15, which must fit in the array sized by
         // cacheOffset.
         for (int round = 0; round < 1; round++) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = StringDecoderD.decodeD("", (byte) 22, 68);
                  encryptedStrings[1] = StringDecoder1.decodeF("", (byte) 22, 70);
                  encryptedStrings[2] = StringDecoderB3.decodeC("", (byte) 22, 67);
                  encryptedStrings[3] = StringDecoder4.decodeB("", (byte) 22, 66);
                  encryptedStrings[4] = StringDecoderP.decodeB("", (byte) 22, 66);
                  encryptedStrings[5] = StringCipherF.decodeD("", (byte) 22, 68);
                  encryptedStrings[6] = ErrorMessages.decodeB("", (byte) 22, 66);
                  encryptedStrings[7] = StringDecoderA.decodeF("", (byte) 22, 70);
                  encryptedStrings[8] = StringDecoderE.decodeE("", (byte) 22, 69);
                  encryptedStrings[9] = StringDecoderNine.decodeA("", (byte) 22, 65);
                  encryptedStrings[10] = StringDecoderD.decodeA("", (byte) 22, 65);
                  encryptedStrings[11] = CipherErrorFactory.decodeC("", (byte) 22, 67);
                  encryptedStrings[12] = StringDecoderB.decodeF("", (byte) 22, 70);
                  encryptedStrings[13] = CipherErrorFactory.decodeA("", (byte) 22, 65);
                  encryptedStrings[14] = ErrorStrings.decodeD("", (byte) 22, 68);
                  encryptedStrings[15] = StringDecoderNine.decodeA("", (byte) 22, 65);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderA.decodeC("", (byte) 22, 67);
                  encryptedStrings[1] = StringDecoder4.decodeA("", (byte) 22, 65);
                  encryptedStrings[2] = StringTableG.decodeB("", (byte) 22, 66);
                  encryptedStrings[3] = StringDecoderK.decodeC("", (byte) 22, 67);
                  encryptedStrings[4] = ErrorStrings.decodeD("", (byte) 22, 68);
                  encryptedStrings[5] = StringDecoderB.decodeF("", (byte) 22, 70);
                  encryptedStrings[6] = StringDecoderD.decodeD("", (byte) 22, 68);
                  encryptedStrings[7] = ErrorStrings.decodeA("", (byte) 22, 65);
                  encryptedStrings[8] = StringDecoder1.decodeC("", (byte) 22, 67);
                  encryptedStrings[9] = StringDecoderI.decodeA("", (byte) 22, 65);
                  encryptedStrings[10] = StringCipherH.decodeD("", (byte) 22, 68);
                  encryptedStrings[11] = StringDecoderC.decodeB("", (byte) 22, 66);
                  encryptedStrings[12] = StringDecoderB3.decodeC("", (byte) 22, 67);
                  encryptedStrings[13] = StringDecoderB2.decodeE("", (byte) 22, 69);
                  encryptedStrings[14] = StringCipherH.decodeD("", (byte) 22, 68);
                  encryptedStrings[15] = StringDecoderB.decodeA("", (byte) 22, 65);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderB.decodeC("", (byte) 22, 67);
                  break;
               case 4:
                  encryptedStrings[0] = ErrorStrings.decodeE("", (byte) 22, 69);
            }
         }
      } catch (Throwable undeclared) {
         // rethrow never returns; the throw keyword is there only to satisfy the compiler.
         throw rethrow(undeclared);
      }
   }

   /**
    * Repeats string length times by filling one char array in a cycle, so ("ab", 3) gives
    * "ababab"; a length of 0 or less returns the stringSite8 result without reading string.
    */
   public static String repeat(String string, int length) {
      if (length <= 0) {
         return stringSite8(repeatSeedA & repeatSeedC, hexSeedA);
      } else {
         int stringLength = string.length();
         char[] result = new char[stringLength * length];
         char[] chars = string.toCharArray();

         for (int index = repeatStart; index < result.length; index++) {
            // index % stringLength cycles through the source: with "ab", result positions 0 to 5
            // read source chars 0,1,0,1,0,1.
            result[index] = chars[index % stringLength];
         }

         return new String(result);
      }
   }

   /**
    * Replaces each case-insensitive match of searchString by searching the lower-cased text while
    * editing a builder of the original, so unmatched text keeps its case. For ("aXa", "x", "yy")
    * the match is found at 1, builder chars 1 to 2 become "yy" to give "ayya", and offset becomes
    * 1.
    */
   public static String replaceIgnoreCase(String text, String searchString, String replacement) {
      String lowerText = text.toLowerCase();
      String lowerSearch = searchString.toLowerCase();
      int lastIndex = replaceStart;
      StringBuilder result = new StringBuilder(text);
      // shift between positions in lowerText and in the partly replaced result
      int offset = 0;

      int foundIndex;
      while ((foundIndex = lowerText.indexOf(lowerSearch, lastIndex)) != notFoundIndex) {
         // Match positions come from lowerText, which is never edited, so offset moves them into
         // the edited builder.
         result.replace(foundIndex + offset, foundIndex + offset + lowerSearch.length(), replacement);
         offset += replacement.length() - lowerSearch.length();
         // The next search starts after this match, so matches never overlap: "aaa" searched for
         // "aa" replaces only the first pair.
         lastIndex = foundIndex + lowerSearch.length();
      }

      return result.toString();
   }

   /**
    * Puts the stringSite9 prefix before the upper-case hex of value, and negative values appear in
    * two's complement: 255 gives FF and -1 gives FFFFFFFF. Locale.ENGLISH keeps the case mapping
    * the same whatever the default locale.
    */
   public static String toHexCode(int value) {
      return stringSite9(hexPrefixSeedB, hexPrefixSeedA ^ hexSeedB) + Integer.toHexString(value).toUpperCase(Locale.ENGLISH);
   }

   /**
    * Delegates to formatSplitBar with defaultBarScale as the bar length and a symbol from
    * stringSite10, so value and total follow that method's rules.
    */
   public static String formatPercent(double value, double total) {
      return formatSplitBar(value, total, defaultBarScale, stringSite10(percentSeedA, errorSeedB ^ percentSeedB));
   }

   /**
    * Appends each element, then the stringSite11 separator after every element except the one at
    * strings.length - lastIndexOffset; an empty array gives an empty string, and a null element
    * appends as "null".
    */
   public static String join(String... strings) {
      StringBuilder result = new StringBuilder();

      for (int index = joinStart; index < strings.length; index++) {
         result.append(strings[index]);
         if (index != strings.length - lastIndexOffset) {
            result.append(stringSite11(separatorSeed, joinSeedA ^ joinSeedB));
         }
      }

      return result.toString();
   }

   // Resolved by name through the string call-site bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key argument is XORed with two constants, one of them the mask initEncryptedStrings
      // uses, before its bytes become the DES key.
      long decodedKey = key ^ 100L ^ 0xc935a82bd8031291L;
      // Decrypts only on the first request for an index; later calls return the cached String, so
      // the key argument matters only on that first call.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A lookup failure is rethrown unchecked, without the original exception attached as
            // its cause.
            throw new RuntimeException(StringDecoderD.decodeD("", (byte) 85, 68));
         }

         byte[] keySpecBytes = new byte[8];
         // Same big-endian byte extraction as in initEncryptedStrings.
         keySpecBytes[0] = (byte)((int)(decodedKey >>> 56));

         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keySpecBytes[byteIndex] = (byte)((int)(decodedKey << byteIndex * 8 >>> 56));
         }

         SecretKey secretKey = factory.generateSecret(new DESKeySpec(keySpecBytes));
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, secretKey, ivSpec);
         // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8; a wrong
         // key or bad padding surfaces as the declared BadPaddingException or
         // IllegalBlockSizeException.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * The filled part is value * barLength / total truncated, so value 1, total 3 and barLength 10
    * give 3 filled and 7 remaining. A stringSite12 fragment comes before the filled symbols and a
    * stringSite13 fragment between the two parts.
    */
   public static String formatSplitBar(double value, double total, int barLength, String symbol) {
      int filledLength = (int) (value * barLength / total);
      return stringSite12(splitSeedC, barSeedD) + repeat(symbol, filledLength) + stringSite13(barSeedA & barSeedB, barSeedC) + repeat(symbol, barLength - filledLength);
   }

   /**
    * Creates size formats, where slot index holds a pattern with index + formatOffset decimals;
    * formatFixed reads these slots at decimals - formatCacheOffset.
    */
   private static DecimalFormat[] createFormats(int size) {
      DecimalFormat[] formats = new DecimalFormat[size];

      for (int index = zeroIndex; index < size; index++) {
         formats[index] = createDecimalFormat(index + formatOffset);
      }

      return formats;
   }

   /**
    * Splits on the pattern from stringSite14, capitalizes each piece and rejoins them with the
    * stringSite15 string. String.split drops trailing empty pieces, so input made only of
    * separator matches yields no words and is returned unchanged; empty inner pieces stay empty.
    */
   public static String toTitleCase(String string) {
      if (string.isEmpty()) {
         return string;
      } else {
         String[] words = string.split(stringSite14(splitLimit, splitSeedA ^ splitSeedB));
         if (words.length == 0) {
            return string;
         } else {
            for (int index = wordLoopStart; index < words.length; index++) {
               words[index] = capitalize(words[index]);
            }

            return String.join(stringSite15(joinerMinOffset, joinerKey), words);
         }
      }
   }

   /**
    * Throws any Throwable without declaring it, by casting to the inferred type parameter; it
    * never returns, and the RuntimeException return type lets callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 on first use through CallSiteLinkage.site, then calls the linked target with
    * (site, key); a cached LinkageError is rethrown on every later call and linking is not
    * retried.
    */
   private static String stringSite0(int site, long key) {
      // Cells are shared between threads; a null cell means no thread has linked this site yet.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // The bootstrap receives a lookup, a name and siteType(), so site can check the
            // target's type against siteType.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            // Caching the error makes the failure permanent for this site.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the call's own type, (int, long) returning String, to match the
         // target exactly; site has already checked that the target has siteType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         // Passes on whatever the target threw, checked or not, without wrapping it.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with bootstrapType's signature and keeps it in
    * cell 1, which every stringSite method shares. Reflective failures become the matching
    * LinkageError through failure and are cached like the other failures.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TextFormatter2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType) returning Object, the shape that bootstrap has.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * (int, long) returning String, the type every stringSite target must have for invokeExact to
    * succeed.
    */
   private static MethodType siteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Same scheme as stringSite0, using cell 2.
    */
   private static String stringSite1(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 3.
    */
   private static String stringSite2(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 4.
    */
   private static String stringSite3(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 5.
    */
   private static String stringSite4(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 6.
    */
   private static String stringSite5(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 7.
    */
   private static String stringSite6(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 8.
    */
   private static String stringSite7(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 9.
    */
   private static String stringSite8(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 10.
    */
   private static String stringSite9(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 11.
    */
   private static String stringSite10(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 12.
    */
   private static String stringSite11(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 13.
    */
   private static String stringSite12(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 14.
    */
   private static String stringSite13(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 15.
    */
   private static String stringSite14(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as stringSite0, using cell 16.
    */
   private static String stringSite15(int site, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(site, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Holds one linked value or its LinkageError for each slot of a shared 17-slot array: slot 1
    * for the bootstrap handle, and slots 0 and 2 to 16 for the stringSite call sites.
    */
   private static final class CallSiteLinkage {
      /**
       * Only keep writes to these slots, and only into an empty one, so a slot is never replaced
       * once set.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first writer wins: compareAndSet stores only into an empty slot, and the read-back
       * returns whatever is stored there, so racing threads all use the same linkage even if each
       * built its own.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Returns the value or throws the stored error; both fields are final, so the outcome for a
       * cell never changes.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
       * equals arguments[2]; other Errors pass through, and other throwables become
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               // arguments[2] is the MethodType the caller supplied, which is siteType() in the
               // stringSite methods.
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * For a bootstrap taking at least two parameters with a Lookup first, invokes it and casts
       * the result, through an identity handle, to the Class in arguments[2]; any other bootstrap
       * gives a BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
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

      /**
       * Turns a reflective failure into a LinkageError: a LinkageError cause is returned as is,
       * and otherwise the error type follows the exception, defaulting to
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // These checks test distinct exception classes, so at most one of them replaces the
            // default.
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original cause if there is one, else the reflective exception
            // itself, so the trace leads back to the failed lookup.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow; the stringSite methods use it to pass target exceptions
       * through.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
