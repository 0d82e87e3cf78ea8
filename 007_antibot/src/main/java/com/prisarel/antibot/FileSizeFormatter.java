/*
 * Formats byte counts with a scaled unit symbol, and joins the hour, minute, second, day, month
 * and year parts of a DurationFormatter with separator texts, choosing the locale and the order of
 * the parts from boolean flags. The separators, unit symbols, number pattern and fixed locale are
 * not held as literals: each is decrypted on first use by a, which Base64-decodes an entry of
 * encryptedStrings, decrypts it with a key built from the caller's long, and caches the plaintext
 * in decryptedCache. decodeString0 to decodeString26 call the target of a call site made by the
 * handle from bootstrapHandle and keep that site, or its linkage failure, in the CallLinkage
 * cells. The static initializer must run in this order: constants, then both arrays, then
 * initTables to fill the ciphertexts, and only then the decodes that build the pattern, units,
 * locale and scales.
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

/**
 * Holds only static members, and every public method relies on the static initializer below having
 * finished, since the formats, unit tables and locale it builds are read without null checks.
 */
public class FileSizeFormatter {

   /**
    * Number pattern for formatSize, built at class init from the text decoded by decodeString1.
    */
   private static final DecimalFormat sizeFormat;
   /**
    * Locale that newFormatter uses when fixedLocale is true, made from the language and country
    * texts decoded by decodeString7 and decodeString8.
    */
   private static final Locale defaultLocale;
   /**
    * Symbols appended by formatSize, indexed by the same exponent that picks the divisor in
    * unitScales, so position i names the unit whose scale is scaleBase to the power i.
    */
   private static final String[] unitSymbols;
   /**
    * Divisors for formatSize: entry i holds scaleBase raised to i, filled by the loop at the end
    * of the static initializer.
    */
   private static final double[] unitScales;
   /**
    * Log10 of logArgument; formatSize divides log10(size) by it to get the logarithm of size in
    * base logArgument.
    */
   private static final double logBase;
   private static final String separatorText;
   /**
    * Plaintext for each string index, filled lazily by a; a null entry means that index has not
    * been decrypted yet.
    */
   private static String[] decryptedCache;
   /**
    * Base64 ciphertext for each index, written by initTables before any decode call reads it.
    */
   private static String[] encryptedStrings;
   /**
    * Seed from which initTables derives its key bits by XOR with a fixed constant.
    */
   private static long cipherKeySeed;
   /**
    * Index into the string arrays for the text formatSize returns when size is zero or negative,
    * used with zeroSizeKey ^ zeroSizeKeyMask as the key.
    */
   private static int zeroSizeIndex = Integer.reverse(0);
   private static long zeroSizeKey;
   private static long zeroSizeKeyMask;
   /**
    * Index and key parts for the text placed between the formatted number and the unit symbol in
    * formatSize.
    */
   private static int unitTextIndex;
   private static long unitTextKey;
   private static long unitTextKeyMask;
   /**
    * Index and key fields for the five separators formatStyled inserts when hourFirst is true;
    * where a Mask field exists, the call site ANDs it into the index or XORs it into the key, so a
    * value and its mask must change together.
    */
   private static int styledFirstTextIndex;
   private static int styledFirstTextIndexMask;
   private static long styledFirstTextKey;
   private static int styledSecondTextIndex;
   private static long styledSecondTextKey;
   private static int styledThirdTextIndex;
   private static long styledThirdTextKey;
   private static int styledFourthTextIndex;
   private static long styledFourthTextKey;
   private static int styledFifthTextIndex;
   private static long styledFifthTextKey;
   private static long styledFifthTextKeyMask;
   /**
    * Index and key fields for the five separators in formatStyled's minute-first branch, used in
    * the order they are declared.
    */
   private static int swappedFirstTextIndex;
   private static long swappedFirstTextKey;
   private static long swappedFirstTextKeyMask;
   private static int swappedSecondTextIndex;
   private static long swappedSecondTextKey;
   private static int swappedThirdTextIndex;
   private static long swappedThirdTextKey;
   private static long swappedThirdTextKeyMask;
   private static int swappedFourthTextIndex;
   private static long swappedFourthTextKey;
   private static int swappedFifthTextIndex;
   private static long swappedFifthTextKey;
   /**
    * Index and key fields for the two separators in decorate: the hour-first pair first, then the
    * minute-first pair.
    */
   private static int decorateFirstTextIndex;
   private static long decorateFirstTextKey;
   private static long decorateFirstTextKeyMask;
   private static int decorateSecondTextIndex;
   private static long decorateSecondTextKey;
   private static long decorateSecondTextKeyMask;
   private static int decorateSwappedFirstTextIndex;
   private static int decorateSwappedFirstTextIndexMask;
   private static long decorateSwappedFirstTextKey;
   private static int decorateSwappedSecondTextIndex;
   private static int decorateSwappedSecondTextIndexMask;
   private static long decorateSwappedSecondTextKey;
   /**
    * Index and key fields for the two separators formatPlain places between day, month and year.
    */
   private static int plainFirstTextIndex;
   private static long plainFirstTextKey;
   private static long plainFirstTextKeyMask;
   private static int plainSecondTextIndex;
   private static long plainSecondTextKey;
   /**
    * Lengths of decryptedCache and encryptedStrings; every index passed to a must be below both,
    * and encryptedStrings needs at least 27 slots because initTables writes entries 0 to 26.
    */
   private static int decryptedCacheSize;
   private static int encryptedStringsSize;
   /**
    * Index and key parts for separatorText, the first string decoded during class init.
    */
   private static int separatorTextIndex;
   private static long separatorTextKey;
   private static long separatorTextKeyMask;
   /**
    * Index and key parts for the DecimalFormat pattern behind sizeFormat.
    */
   private static int sizePatternIndex;
   private static long sizePatternKey;
   private static long sizePatternKeyMask;
   /**
    * Length of unitSymbols and so of unitScales; the unit that formatSize computes must stay below
    * it.
    */
   private static int unitCount;
   /**
    * Each slot field picks the position in unitSymbols for one decoded symbol, and the matching
    * index, mask and key fields pick which text is decrypted; slots must be distinct and below
    * unitCount, or the static initializer throws or leaves a null symbol.
    */
   private static int firstUnitSlot;
   private static int firstUnitIndex;
   private static int firstUnitIndexMask;
   private static long firstUnitKey;
   private static int secondUnitSlot;
   private static int secondUnitIndex;
   private static long secondUnitKey;
   private static long secondUnitKeyMask;
   private static int thirdUnitSlot;
   private static int thirdUnitIndex;
   private static long thirdUnitKey;
   private static long thirdUnitKeyMask;
   private static int fourthUnitSlot;
   private static int fourthUnitIndex;
   private static int fourthUnitIndexMask;
   private static long fourthUnitKey;
   private static int fifthUnitSlot;
   private static int fifthUnitIndex;
   private static long fifthUnitKey;
   private static long fifthUnitKeyMask;
   /**
    * Built from the same reversed bit pattern as scaleBase, so logBase equals log10(scaleBase) and
    * the unit chosen in formatSize matches the divisor taken from unitScales.
    */
   private static double logArgument;
   /**
    * Index and key pairs for the language and country texts of defaultLocale.
    */
   private static int languageIndex;
   private static long languageKey;
   private static int countryIndex;
   private static long countryKey;
   /**
    * First exponent the scale loop fills; any entries below it would stay 0.0.
    */
   private static int scaleStartIndex;
   /**
    * Base of the size scale: unitScales[i] is scaleBase to the power i.
    */
   private static double scaleBase;

   /**
    * Joins hour, minute and second from the formatter with two decoded separators: hourFirst true
    * gives hour, minute, second and false gives minute, hour, second, with second last in both
    * cases. Each branch decodes its separators from its own index-key pairs.
    */
   public static String decorate(DurationFormatter formatter, boolean hourFirst) {
      return hourFirst
         ? formatter.getFormatHour()
            + decodeString9(decorateFirstTextIndex, decorateFirstTextKey ^ decorateFirstTextKeyMask)
            + formatter.getFormatMinute()
            + decodeString10(decorateSecondTextIndex, decorateSecondTextKey ^ decorateSecondTextKeyMask)
            + formatter.getFormatSecond()
         : formatter.getFormatMinute()
            + decodeString11(decorateSwappedFirstTextIndex & decorateSwappedFirstTextIndexMask, decorateSwappedFirstTextKey)
            + formatter.getFormatHour()
            + decodeString12(decorateSwappedSecondTextIndex & decorateSwappedSecondTextIndexMask, decorateSwappedSecondTextKey)
            + formatter.getFormatSecond();
   }

   /**
    * Creates a DurationFormatter for amount, using defaultLocale when fixedLocale is true and
    * otherwise the JVM default locale read at the moment of this call.
    */
   public static DurationFormatter newFormatter(long amount, boolean fixedLocale) {
      return new DurationFormatter(amount, fixedLocale ? defaultLocale : Locale.getDefault());
   }

   // Resolved by name ("a") from the bootstrap method; decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Derives the 64 key bits by XORing the caller's key with 5 and a fixed constant, so the
      // exact key expression at the call site decides which key decrypts this index.
      long keyBits = key ^ 5L ^ 0x77dc76bbbf5560a0L;
      // Only the first request for an index decrypts; later calls return the cached string. There
      // is no lock, so two threads asking for the same new index may both decrypt it and store the
      // result.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // The cipher and key factory are created again on every cache miss, and a failed
            // lookup of either one is replaced by a RuntimeException whose message is decoded by
            // TextDecoderC, without the original cause.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(TextDecoderC.decodeEntry("", (byte)13, 67));
         }

         // Splits keyBits into eight bytes, most significant first, for the DESKeySpec.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         // Shifting left by 8 times position moves that byte to the top and >>> 56 brings it down;
         // for keyBits 0x0102030405060708 this gives the bytes 01, 02 and so on up to 08.
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(keyBits << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and every decryption uses an IvParameterSpec of eight
         // zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8;
         // initTables must already have set encryptedStrings[index], and index must be in range
         // for both arrays.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   /**
    * Builds a MutableCallSite around a static method of this class, found with the descriptor
    * decoded from CipherStringsDelta and resolved through this class's loader, then adapted with
    * asType to the requested type. CallLinkage.site later rejects the site unless its target type
    * equals the type that was requested.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  FileSizeFormatter.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(CipherStringsDelta.decodeValue("", (byte)11, 66), FileSizeFormatter.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception exception) {
         // Any lookup or adaptation failure becomes a RuntimeException whose message joins decoded
         // texts with the requested name and type, and the original exception is kept as its
         // cause.
         throw new RuntimeException(StringDecoderD2.decodeToken("", (byte)11, 70) + name + StringDecoder.decodeLiteral("", (byte)11, 68) + type.toString(), exception);
      }
   }

   /**
    * Builds a formatter and formats it in one step; the single standard flag chooses both
    * defaultLocale over the JVM default and the hour-first order in formatStyled.
    */
   public static String formatBytes(long amount, boolean standard) {
      return formatStyled(newFormatter(amount, standard), standard);
   }

   /**
    * Joins day, month and year, in that order, with two decoded separators.
    */
   public static String formatPlain(DurationFormatter formatter) {
      return formatter.getFormatDay()
         + decodeString13(plainFirstTextIndex, plainFirstTextKey ^ plainFirstTextKeyMask)
         + formatter.getFormatMonth()
         + decodeString14(plainSecondTextIndex, plainSecondTextKey)
         + formatter.getFormatYear();
   }

   /**
    * Produces all six parts: hour-first gives hour, minute, second, day, month, year, and
    * otherwise minute and hour swap places while the rest stay the same. Each of the ten
    * separators has its own index-key pair and is decoded through decodeString15 to
    * decodeString24.
    */
   public static String formatStyled(DurationFormatter formatter, boolean hourFirst) {
      return hourFirst
         ? formatter.getFormatHour()
            + decodeString15(styledFirstTextIndex & styledFirstTextIndexMask, styledFirstTextKey)
            + formatter.getFormatMinute()
            + decodeString16(styledSecondTextIndex, styledSecondTextKey)
            + formatter.getFormatSecond()
            + decodeString17(styledThirdTextIndex, styledThirdTextKey)
            + formatter.getFormatDay()
            + decodeString18(styledFourthTextIndex, styledFourthTextKey)
            + formatter.getFormatMonth()
            + decodeString19(styledFifthTextIndex, styledFifthTextKey ^ styledFifthTextKeyMask)
            + formatter.getFormatYear()
         : formatter.getFormatMinute()
            + decodeString20(swappedFirstTextIndex, swappedFirstTextKey ^ swappedFirstTextKeyMask)
            + formatter.getFormatHour()
            + decodeString21(swappedSecondTextIndex, swappedSecondTextKey)
            + formatter.getFormatSecond()
            + decodeString22(swappedThirdTextIndex, swappedThirdTextKey ^ swappedThirdTextKeyMask)
            + formatter.getFormatDay()
            + decodeString23(swappedFourthTextIndex, swappedFourthTextKey)
            + formatter.getFormatMonth()
            + decodeString24(swappedFifthTextIndex, swappedFifthTextKey)
            + formatter.getFormatYear();
   }

   /**
    * Scales a byte count to its largest whole unit: unit is log10(size) divided by logBase,
    * truncated, and the value shown is size divided by unitScales[unit]. With base b, a size of 3
    * times b squared gives unit 2 and a scaled value of 3, printed with sizeFormat, then the
    * decoded separator, then unitSymbols[2].
    */
   public static String formatSize(long size) {
      // Zero and negative sizes skip the logarithm, which would be negative infinity or NaN for
      // them, and return a fixed decoded text.
      if (size <= 0L) {
         return decodeString25(zeroSizeIndex, zeroSizeKey ^ zeroSizeKeyMask);
      } else {
         // The cast truncates toward zero. Callers must keep size below scaleBase to the power
         // unitCount, because at or above that value unit reaches the end of unitScales and the
         // array reads throw ArrayIndexOutOfBoundsException.
         int unit = (int)(Math.log10((double)size) / logBase);
         double scaled = (double)size / unitScales[unit];
         return sizeFormat.format(scaled) + decodeString26(unitTextIndex, unitTextKey ^ unitTextKeyMask) + unitSymbols[unit];
      }
   }

   /**
    * Derives key bits from cipherKeySeed, prepares a decryption cipher the same way a does, and
    * fills encryptedStrings with the ciphertexts returned by decoder methods of other classes. It
    * must run after encryptedStrings is allocated and before any decodeString call, since a reads
    * these entries.
    */
   private static void initTables() {
      try {
         cipherKeySeed = -7843136081058319493L;
         // Unlike in a, no extra XOR with 5 is applied here.
         long keyBits = cipherKeySeed ^ 0x77dc76bbbf5560a0L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(keyBits << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With passes set to 1 the loop runs once, so only case 0 assigns entries, filling
         // indices 0 through 26.
         int passes = 1;
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encryptedStrings[0] = StringDecoder16.decodeConstant("", (byte)38, 69);
                  encryptedStrings[1] = CipherStringsTheta.decodeConstant("", (byte)38, 69);
                  encryptedStrings[2] = StringDecoderA.decodeText("", (byte)38, 65);
                  encryptedStrings[3] = StringDecoder12.decodeValue("", (byte)38, 66);
                  encryptedStrings[4] = StringDecoder12.decodeToken("", (byte)38, 70);
                  encryptedStrings[5] = StringDecoder5.decodeLiteral("", (byte)38, 68);
                  encryptedStrings[6] = StringDecoder.decodeLiteral("", (byte)38, 68);
                  encryptedStrings[7] = LookupStringDecoder.decodeEntry("", (byte)38, 67);
                  encryptedStrings[8] = StringDecoder2.decodeText("", (byte)38, 65);
                  encryptedStrings[9] = StringDecoder13.decodeText("", (byte)38, 65);
                  encryptedStrings[10] = StringDecoderA2.decodeToken("", (byte)38, 70);
                  encryptedStrings[11] = StringDecoder16.decodeValue("", (byte)38, 66);
                  encryptedStrings[12] = CredentialTexts.decodeEntry("", (byte)38, 67);
                  encryptedStrings[13] = EncodedStringSource.decodeValue("", (byte)38, 66);
                  encryptedStrings[14] = StringDecoderA2.decodeToken("", (byte)38, 70);
                  encryptedStrings[15] = StringDecoder12.decodeToken("", (byte)38, 70);
                  encryptedStrings[16] = TextDecoderC.decodeValue("", (byte)38, 66);
                  encryptedStrings[17] = StringDecoder11.decodeText("", (byte)38, 65);
                  encryptedStrings[18] = ConfigTextDecoder.decodeLiteral("", (byte)38, 68);
                  encryptedStrings[19] = StringDecoderA2.decodeConstant("", (byte)38, 69);
                  encryptedStrings[20] = StringDecoder5.decodeToken("", (byte)38, 70);
                  encryptedStrings[21] = TextDecoderC.decodeToken("", (byte)38, 70);
                  encryptedStrings[22] = StringDecoderD2.decodeConstant("", (byte)38, 69);
                  encryptedStrings[23] = CipherStringsDelta.decodeEntry("", (byte)38, 67);
                  encryptedStrings[24] = StringDecoder8.decodeText("", (byte)38, 65);
                  encryptedStrings[25] = StringDecoderH.decodeValue("", (byte)38, 66);
                  encryptedStrings[26] = StringDecoder16.decodeEntry("", (byte)38, 67);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderA2.decodeEntry("", (byte)38, 67);
                  encryptedStrings[1] = ConfigTextDecoder.decodeConstant("", (byte)38, 69);
                  encryptedStrings[2] = StringDecoderC.decodeLiteral("", (byte)38, 68);
                  encryptedStrings[3] = StringDecoderD.decodeValue("", (byte)38, 66);
                  encryptedStrings[4] = CredentialTexts.decodeToken("", (byte)38, 70);
                  encryptedStrings[5] = StringDecoder5.decodeToken("", (byte)38, 70);
                  encryptedStrings[6] = StringDecoderA2.decodeEntry("", (byte)38, 67);
                  encryptedStrings[7] = TextDecoderC.decodeText("", (byte)38, 65);
                  encryptedStrings[8] = StringDecoder8.decodeText("", (byte)38, 65);
                  encryptedStrings[9] = StringDecoder17.decodeEntry("", (byte)38, 67);
                  encryptedStrings[10] = StringDecoder15.decodeText("", (byte)38, 65);
                  encryptedStrings[11] = StringDecoder7.decodeConstant("", (byte)38, 69);
                  encryptedStrings[12] = StringDecoder1.decodeValue("", (byte)38, 66);
                  encryptedStrings[13] = StringDecoder16.decodeConstant("", (byte)38, 69);
                  encryptedStrings[14] = ConfigTextDecoder.decodeConstant("", (byte)38, 69);
                  encryptedStrings[15] = CipherStringsTheta.decodeValue("", (byte)38, 66);
                  encryptedStrings[16] = StringDecoder7.decodeLiteral("", (byte)38, 68);
                  encryptedStrings[17] = StringDecoderF.decodeEntry("", (byte)38, 67);
                  encryptedStrings[18] = LookupStringDecoder.decodeEntry("", (byte)38, 67);
                  encryptedStrings[19] = StringDecoderA3.decodeConstant("", (byte)38, 69);
                  encryptedStrings[20] = StringDecoder15.decodeLiteral("", (byte)38, 68);
                  encryptedStrings[21] = StringDecoder1.decodeValue("", (byte)38, 66);
                  encryptedStrings[22] = ChatMessageTable.decodeText("", (byte)38, 65);
                  encryptedStrings[23] = StringDecoder8.decodeEntry("", (byte)38, 67);
                  encryptedStrings[24] = StringDecoderF.decodeConstant("", (byte)38, 69);
                  encryptedStrings[25] = StringDecoderH.decodeConstant("", (byte)38, 69);
                  encryptedStrings[26] = CredentialTexts.decodeConstant("", (byte)38, 69);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder12.decodeToken("", (byte)38, 70);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderC.decodeToken("", (byte)38, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, leaves unchanged through sneakyThrow; during the static
         // initializer the JVM surfaces it to callers as ExceptionInInitializerError, or as the
         // Error itself.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Rethrows any Throwable without declaring it: T is inferred as RuntimeException at call sites
    * and the cast is erased, so checked exceptions get past the compiler. The RuntimeException
    * return type only lets callers write throw sneakyThrow(...) so the compiler sees that the
    * branch ends.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Decodes through the call site kept in cell 0 and is used once, for separatorText during class
    * init. The first call links the site with the bootstrap handle, and later calls reuse it.
    */
   private static String decodeString0(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      // A null cell means the site is not linked yet; concurrent first callers may each link, but
      // keep stores only one result and all of them use it.
      if (linked == null) {
         try {
            // Calls the bootstrap handle with this class's lookup, the name argument and
            // decodeType(), which is the (int, long) to String type.
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            // A LinkageError from linking is stored instead, so this cell rethrows the same error
            // on every later call rather than trying to link again.
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's own type, int and long in and String out through the cast,
         // to equal the target's type, which site() has already checked against decodeType().
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Errors and exceptions from the target, including the crypto exceptions that a declares,
         // are rethrown unchanged through pass.
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Finds the bootstrap method handle once and caches it in cell 1, which every decodeString call
    * shares. failure turns a ReflectiveOperationException into a LinkageError, so that, like a
    * direct linkage error, it is kept and rethrown on each later call.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            // Looks up a static method of this class by the given name with bootstrapType's shape,
            // (Lookup, String, MethodType) returning Object, which is the shape bootstrap has.
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(FileSizeFormatter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The parameter and return types a bootstrap method must have to be found by bootstrapHandle.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The (int, long) to String type that every decodeString call site must carry; it matches a's
    * parameters and the invokeExact calls.
    */
   private static MethodType decodeType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linkage as decodeString0 but on cell 2; decodes the DecimalFormat pattern for
    * sizeFormat.
    */
   private static String decodeString1(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 3; decodes the symbol stored at firstUnitSlot.
    */
   private static String decodeString2(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 4; decodes the symbol stored at secondUnitSlot.
    */
   private static String decodeString3(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 5; decodes the symbol stored at thirdUnitSlot.
    */
   private static String decodeString4(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 6; decodes the symbol stored at fourthUnitSlot.
    */
   private static String decodeString5(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 7; decodes the symbol stored at fifthUnitSlot.
    */
   private static String decodeString6(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 8; decodes the language text for defaultLocale.
    */
   private static String decodeString7(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 9; decodes the country text for defaultLocale.
    */
   private static String decodeString8(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 10; decodes decorate's hour-first separator between hour and minute.
    */
   private static String decodeString9(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 11; decodes decorate's hour-first separator between minute and second.
    */
   private static String decodeString10(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 12; decodes decorate's minute-first separator between minute and hour.
    */
   private static String decodeString11(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 13; decodes decorate's minute-first separator between hour and second.
    */
   private static String decodeString12(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 14; decodes formatPlain's separator between day and month.
    */
   private static String decodeString13(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 15; decodes formatPlain's separator between month and year.
    */
   private static String decodeString14(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 16; decodes formatStyled's hour-first separator between hour and minute.
    */
   private static String decodeString15(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 17; decodes the hour-first separator between minute and second.
    */
   private static String decodeString16(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 18; decodes the hour-first separator between second and day.
    */
   private static String decodeString17(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 19; decodes the hour-first separator between day and month.
    */
   private static String decodeString18(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 20; decodes the hour-first separator between month and year.
    */
   private static String decodeString19(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(20);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(20, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 21; decodes formatStyled's minute-first separator between minute and hour.
    */
   private static String decodeString20(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(21);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 22; decodes the minute-first separator between hour and second.
    */
   private static String decodeString21(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(22);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(22, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 23; decodes the minute-first separator between second and day.
    */
   private static String decodeString22(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(23);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(23, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 24; decodes the minute-first separator between day and month.
    */
   private static String decodeString23(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(24);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(24, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 25; decodes the minute-first separator between month and year.
    */
   private static String decodeString24(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(25);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(25, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 26; decodes the text formatSize returns for sizes of zero or below.
    */
   private static String decodeString25(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(26);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(26, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 27; decodes the text formatSize puts between the number and the unit symbol.
    */
   private static String decodeString26(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(27);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(27, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   // Lazily links and caches each call site (or its linkage failure) by cell number.
   private static final class CallLinkage {
      /**
       * One slot per linked item: cell 0 for decodeString0, cell 1 for the bootstrap handle, and
       * cells 2 to 27 for decodeString1 to decodeString26, so a new decode method needs its own
       * cell and a larger length.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(28);
      /**
       * The linked result, a CallSite or a MethodHandle, or null when linking failed.
       */
      final Object value;
      /**
       * The linkage failure to rethrow, or null on success.
       */
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs the new entry only if the cell is still empty, and the cell is then
       * read back, so racing threads all end up with whichever result landed first, even if their
       * own attempt turned out differently.
       */
      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a failed link keeps failing at this cell for
       * as long as the class is loaded.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap with the given arguments, which are (lookup, name, type) at every
       * shown caller, and accepts only a CallSite whose target type equals arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective lookup exception to the matching LinkageError: a LinkageError cause is
       * returned as it is, IllegalAccessException, NoSuchMethodException and NoSuchFieldException
       * give their Error counterparts, and anything else gives IncompatibleClassChangeError. For
       * example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is
       * that exception.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
         // The checks below replace this default; the three exception types are unrelated classes,
         // so at most one of them applies.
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
         // Chains the deepest known reason: the exception's own cause if it has one, otherwise the
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as sneakyThrow, used by every decodeString method to pass the
       * target's throwables up untouched.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   static {
      // Each index, mask and key below is a constant rebuilt with Integer.reverse, Long.reverse or
      // a shift pair. An index must fall inside both string arrays, and a key, after the XOR at
      // its use site, must be the one its text was encrypted with, or a no longer yields that
      // text.
      zeroSizeKey = Long.reverse(-2392503356453428023L);
      zeroSizeKeyMask = Long.reverse(-6917529027641081856L);
      unitTextIndex = Integer.reverse(Integer.MIN_VALUE);
      unitTextKey = Long.reverse(-2392503356453428023L);
      unitTextKeyMask = Long.reverse(-6917529027641081856L);
      styledFirstTextIndex = Integer.reverse(1073741824);
      styledFirstTextIndexMask = Integer.reverse(-1);
      styledFirstTextKey = Long.reverse(9136711689615041737L);
      styledSecondTextIndex = Integer.reverse(-1073741824);
      styledSecondTextKey = Long.reverse(9136711689615041737L);
      // x >>> n | x << -n, and its ~n + 1 form, which equals -n, is Integer.rotateRight(x, n),
      // because Java uses only the low five bits of an int shift distance; the trailing & ~0 ANDs
      // with all ones and changes nothing.
      styledThirdTextIndex = (33554432 >>> 87 | 33554432 << ~87 + 1) & ~0;
      styledThirdTextKey = Long.reverse(9136711689615041737L);
      styledFourthTextIndex = Integer.reverse(-1610612736);
      styledFourthTextKey = Long.reverse(9136711689615041737L);
      styledFifthTextIndex = Integer.reverse(1610612736);
      styledFifthTextKey = Long.reverse(-2392503356453428023L);
      styledFifthTextKeyMask = Long.reverse(-6917529027641081856L);
      swappedFirstTextIndex = Integer.reverse(-536870912);
      swappedFirstTextKey = Long.reverse(-2392503356453428023L);
      swappedFirstTextKeyMask = Long.reverse(-6917529027641081856L);
      swappedSecondTextIndex = Integer.reverse(268435456);
      swappedSecondTextKey = Long.reverse(9136711689615041737L);
      swappedThirdTextIndex = Integer.reverse(-1879048192);
      swappedThirdTextKey = Long.reverse(-2392503356453428023L);
      swappedThirdTextKeyMask = Long.reverse(-6917529027641081856L);
      swappedFourthTextIndex = Integer.reverse(1342177280);
      swappedFourthTextKey = Long.reverse(9136711689615041737L);
      swappedFifthTextIndex = Integer.reverse(-805306368);
      swappedFifthTextKey = Long.reverse(9136711689615041737L);
      decorateFirstTextIndex = 3072 >>> 104 | 3072 << -104;
      decorateFirstTextKey = Long.reverse(-2392503356453428023L);
      decorateFirstTextKeyMask = Long.reverse(-6917529027641081856L);
      decorateSecondTextIndex = Integer.reverse(-1342177280);
      decorateSecondTextKey = Long.reverse(-2392503356453428023L);
      decorateSecondTextKeyMask = Long.reverse(-6917529027641081856L);
      decorateSwappedFirstTextIndex = 58720256 >>> 22 | 58720256 << ~22 + 1;
      decorateSwappedFirstTextIndexMask = Integer.reverse(-1);
      decorateSwappedFirstTextKey = Long.reverse(9136711689615041737L);
      decorateSwappedSecondTextIndex = Integer.reverse(-268435456);
      decorateSwappedSecondTextIndexMask = (-1 >>> 175 | -1 << -175) & ~0;
      decorateSwappedSecondTextKey = Long.reverse(9136711689615041737L);
      plainFirstTextIndex = Integer.reverse(134217728);
      plainFirstTextKey = Long.reverse(-2392503356453428023L);
      plainFirstTextKeyMask = Long.reverse(-6917529027641081856L);
      plainSecondTextIndex = Integer.reverse(-2013265920);
      plainSecondTextKey = Long.reverse(9136711689615041737L);
      decryptedCacheSize = Integer.reverse(-671088640);
      encryptedStringsSize = (1728 >>> 230 | 1728 << -230) & ~0;
      separatorTextIndex = 9 >>> 191 | 9 << ~191 + 1;
      separatorTextKey = Long.reverse(-2392503356453428023L);
      separatorTextKeyMask = Long.reverse(-6917529027641081856L);
      sizePatternIndex = 38 >>> 225 | 38 << -225;
      sizePatternKey = Long.reverse(-2392503356453428023L);
      sizePatternKeyMask = Long.reverse(-6917529027641081856L);
      unitCount = Integer.reverse(-1610612736);
      firstUnitSlot = Integer.reverse(0);
      firstUnitIndex = 2560 >>> 167 | 2560 << -167;
      firstUnitIndexMask = Integer.reverse(-1);
      firstUnitKey = Long.reverse(9136711689615041737L);
      secondUnitSlot = Integer.reverse(Integer.MIN_VALUE);
      secondUnitIndex = (42 >>> 1 | 42 << -1) & ~0;
      secondUnitKey = Long.reverse(-2392503356453428023L);
      secondUnitKeyMask = Long.reverse(-6917529027641081856L);
      thirdUnitSlot = 1073741824 >>> 253 | 1073741824 << -253;
      thirdUnitIndex = 2816 >>> 39 | 2816 << -39;
      thirdUnitKey = Long.reverse(-2392503356453428023L);
      thirdUnitKeyMask = Long.reverse(-6917529027641081856L);
      fourthUnitSlot = Integer.reverse(-1073741824);
      fourthUnitIndex = (11776 >>> 9 | 11776 << ~9 + 1) & ~0;
      fourthUnitIndexMask = Integer.reverse(-1);
      fourthUnitKey = Long.reverse(9136711689615041737L);
      fifthUnitSlot = 67108864 >>> 88 | 67108864 << ~88 + 1;
      fifthUnitIndex = (96 >>> 66 | 96 << -66) & ~0;
      fifthUnitKey = Long.reverse(-2392503356453428023L);
      fifthUnitKeyMask = Long.reverse(-6917529027641081856L);
      // The same reversed bit pattern feeds scaleBase below, which keeps logBase and unitScales on
      // one base.
      logArgument = Double.longBitsToDouble(Long.reverse(2306L));
      languageIndex = Integer.reverse(-1744830464);
      languageKey = Long.reverse(9136711689615041737L);
      countryIndex = Integer.reverse(1476395008);
      countryKey = Long.reverse(9136711689615041737L);
      scaleStartIndex = Integer.reverse(0);
      scaleBase = Double.longBitsToDouble(Long.reverse(2306L));
      // Both arrays must exist before initTables writes ciphertexts and before any decode reads or
      // caches them.
      decryptedCache = new String[decryptedCacheSize];
      encryptedStrings = new String[encryptedStringsSize];
      // initTables must finish before the first decodeString call, since a reads encryptedStrings.
      initTables();
      // This first decode also links cell 0 and the bootstrap handle in cell 1.
      separatorText = decodeString0(separatorTextIndex, separatorTextKey ^ separatorTextKeyMask);
      sizeFormat = new DecimalFormat(decodeString1(sizePatternIndex, sizePatternKey ^ sizePatternKeyMask));
      // Slots not assigned below stay null, since the five assignments fill only the positions
      // named by the slot fields.
      String[] units = new String[unitCount];
      units[firstUnitSlot] = decodeString2(firstUnitIndex & firstUnitIndexMask, firstUnitKey);
      units[secondUnitSlot] = decodeString3(secondUnitIndex, secondUnitKey ^ secondUnitKeyMask);
      units[thirdUnitSlot] = decodeString4(thirdUnitIndex, thirdUnitKey ^ thirdUnitKeyMask);
      units[fourthUnitSlot] = decodeString5(fourthUnitIndex & fourthUnitIndexMask, fourthUnitKey);
      units[fifthUnitSlot] = decodeString6(fifthUnitIndex, fifthUnitKey ^ fifthUnitKeyMask);
      unitSymbols = units;
      // Computed once, so formatSize needs only one logarithm per call.
      logBase = Math.log10(logArgument);
      // Locale(language, country) from two decoded texts; newFormatter hands this locale out when
      // fixedLocale is true.
      defaultLocale = new Locale(decodeString7(languageIndex, languageKey), decodeString8(countryIndex, countryKey));
      // Same length as unitSymbols, so a unit index that is valid for one array is valid for the
      // other.
      unitScales = new double[unitSymbols.length];

      // Each entry gets scaleBase raised to its index; scaleStartIndex is Integer.reverse(0),
      // which is 0, so entry 0 is 1.0 and values in unit 0 are printed unscaled.
      for (int index = scaleStartIndex; index < unitScales.length; index++) {
         unitScales[index] = Math.pow(scaleBase, (double)index);
      }
   }
}
