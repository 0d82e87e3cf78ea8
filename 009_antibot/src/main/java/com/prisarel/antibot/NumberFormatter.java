/*
 * Scales counts by powers of 1024 into a number plus a unit name, and joins the parts of a
 * LocalizedDateFormatter into date lines in one of two orders. Every literal piece (unit names,
 * separators, the decimal pattern, the locale codes) is fetched at run time: a decrypts a Base64
 * entry of encodedStrings with a DES key derived from a long key, and caches the result in
 * decodedStrings. The text-producing methods reach these pieces through link methods, each of
 * which builds one CallSite through the bootstrap method c, stores it (or its linkage failure) in
 * a CallLinkage cell, and invokes its target with a table index and one of two keys. The static
 * block calls initStrings first, so encodedStrings is filled before any of the linked calls that
 * follow it.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static; the class holds no per-instance state, and all shared state is built in
 * the static block and in the decodedStrings and CallLinkage caches.
 */
public class NumberFormatter {
  /**
   * Holds log10(1024), so that log10(value) / logBase is the logarithm of value to base 1024,
   * which formatUnits truncates to pick a unit.
   */
  private static final double logBase;
  private static final DecimalFormat decimalFormat;
  /**
   * Five names filled by linked calls; unitNames[i] labels a value that was divided by powers[i].
   */
  private static final String[] unitNames;
  private static final Locale appLocale;
  /**
   * powers[i] is 1024 raised to i; its length is taken from unitNames, so each unit name has
   * exactly one divisor.
   */
  private static final double[] powers;
  /**
   * baseValue feeds logBase and powBase feeds powers; if the two differed, formatUnits would pick
   * a unit index by one base and divide by the other.
   */
  private static final double baseValue = 1024.0;
  private static final double powBase = 1024.0;
  /**
   * Plaintext cache indexed like encodedStrings; a null slot means a has not decrypted that entry
   * yet.
   */
  private static String[] decodedStrings = new String[27];

  /**
   * Base64 ciphertexts set by initStrings; the 27 slots match table indices 0 through 26 passed by
   * the link calls.
   */
  private static String[] encodedStrings = new String[27];
  private static final String firstText;

  // Keys handed to the linked call sites together with a table index.
  private static final long directKey = Long.reverse(-9201149299835809075L);
  /**
   * combinedKey is the XOR of two bit-reversed literals; a derives its DES key from whichever key
   * it receives, so each table index must keep the key it is paired with here or its entry will
   * not decrypt to the same text.
   */
  private static final long combinedKey = Long.reverse(4922139131598066381L)
      ^ Long.reverse(-4323455642275676160L);

  static {
    // Must come first: the assignments below call a through linked sites, and a reads
    // encodedStrings, which is empty until initStrings runs.
    initStrings();
    firstText = linkFirstText(18, combinedKey);
    // The pattern comes from table index 19; DecimalFormat rejects a malformed pattern with an
    // exception, which would abort class initialization.
    decimalFormat = new DecimalFormat(linkDecimalPattern(19, directKey));
    unitNames = new String[] {linkUnitName0(20, directKey),
        linkUnitName1(21, combinedKey), linkUnitName2(22, directKey),
        linkUnitName3(23, directKey), linkUnitName4(24, combinedKey)};
    // Computed after the unit names but before powers; formatUnits needs both, and neither depends
    // on the other.
    logBase = Math.log10(baseValue);
    // Built with the Locale(language, country) constructor from table entries 25 and 26;
    // localizedFor hands this locale out when localize is true.
    appLocale = new Locale(linkLocaleLanguage(25, directKey),
        linkLocaleCountry(26, combinedKey));
    powers = new double[unitNames.length];
    // For five unit names this gives powers 1, 1024, 1048576, 1073741824 and 1099511627776.
    for (int i = 0; i < powers.length; i++) {
      powers[i] = Math.pow(powBase, i);
    }
  }

  /**
   * With first true the line is weekday, separator 12, month, separator 13, year; with first false
   * it is month, separator 14, weekday, separator 15, year, and all four separators are read under
   * combinedKey.
   */
  public static String formatWeekdayLine(LocalizedDateFormatter formatter,
      boolean first) {
    if (first) {
      return formatter.getWeekday() + linkLineWeekdayMonthSeparator(12, combinedKey)
          + formatter.getMonthName() + linkLineMonthYearSeparator(13, combinedKey)
          + formatter.getYearText();
    } else {
      return formatter.getMonthName() + linkLineMonthWeekdaySeparator(14, combinedKey)
          + formatter.getWeekday() + linkLineWeekdayYearSeparator(15, combinedKey)
          + formatter.getYearText();
    }
  }

  /**
   * localize true uses the fixed appLocale from the static block; false uses the JVM default
   * locale as it stands at the time of the call.
   */
  public static LocalizedDateFormatter localizedFor(long value,
      boolean localize) {
    return new LocalizedDateFormatter(value,
        localize ? appLocale : Locale.getDefault());
  }

  public static String formatUnits(long value) {
    // Zero and negative values return table entry 0 directly, which also keeps log10 from seeing 0
    // (negative infinity) or a negative value (NaN).
    if (value <= 0L) {
      return linkZeroUnits(0, directKey);
    }
    // The int cast truncates; for value 1536, log10 is about 3.186 and logBase about 3.010, giving
    // 1.058 and thus unit index 1.
    int unitIndex = (int) (Math.log10(value) / logBase);
    // Continuing the example, 1536 / 1024 gives 1.5, which decimalFormat renders before the
    // separator and unitNames[1].
    double num = value / powers[unitIndex];
    return decimalFormat.format(num) + linkUnitSeparator(1, combinedKey)
        + unitNames[unitIndex];
  }

  /**
   * Bootstrap method with the (Lookup, String, MethodType) shape that bootstrapType describes; it
   * ignores dynName except in its error message, so every link method gets the same target
   * whatever name it passes.
   */
  private static Object c(MethodHandles.Lookup callerLookup,
      String dynName, MethodType dynType) {
    try {
      // The method name and descriptor are built at run time; the class loader is passed so the
      // descriptor's type names resolve from this class's loader.
      MethodHandle targetMethod = callerLookup.findStatic(NumberFormatter.class,
          new String(new byte[] { 97 }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(
              StringDecoderH2.decodeA("\u012f\u0151\u0153\u0133\u0157\u0176\u016e\u0184\u0170\u013f\u017d\u0173\u0181\u017b\u0144\u0169\u018b\u018a\u0182\u0188\u0182\u0157",
                  (byte) 68, 65),
              NumberFormatter.class.getClassLoader()));
      // asType adapts the found method to dynType, the (int, long) String type from
      // stringSiteType; CallLinkage.site then checks that the target type equals it exactly.
      return new MutableCallSite(
          targetMethod.asType(dynType));
    } catch (Exception exception) {
      // Any lookup or adaptation failure becomes a RuntimeException whose message includes dynName
      // and dynType; CallLinkage.site wraps it in a BootstrapMethodError.
      throw new RuntimeException(
          ErrorTextDecoder.decodeC(
              "\u04e4\u04f1\u04f0\u04b3\u04f3\u04ef\u04ea\u04f3\u04fe\u04ed\u04ba\u04ed\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04c2\u083c\u085d\u0852\u0832\u0859\u0858\u085c\u0851\u04d6",
              (byte) 68, 67) + dynName
              + StringDecoderC.decodeB("\u0141", (byte) 68, 66)
              + dynType.toString(),
          exception);
    }
  }

  /**
   * Decrypts table entry fieldIndex on first use and returns the cached plaintext afterwards; the
   * declared checked exceptions come from key building, cipher setup and doFinal.
   */
  private static String a(int fieldIndex, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's key with two fixed values; both directKey and combinedKey pass through
    // this same step.
    long keyPart2 = key ^ 0x23L ^ 0xe3d64d73a415cd65L;
    // On a cache hit none of the crypto setup below runs, so a failure can only occur on the first
    // request for an index.
    if (decodedStrings[fieldIndex] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(
            new String(
                new byte[] { (byte) (63 + 5), (byte) (11 + 58), (byte) (6 + 77),
                    (byte) (8 + 39), (byte) (15 + 52), 66, (byte) (56 + 11),
                    (byte) (4 + 43), (byte) (74 + 6), (byte) (65 + 10), 67,
                    (byte) (68 + 15), (byte) (15 + 38), (byte) (37 + 43),
                    (byte) (38 + 59), (byte) (98 + 2), (byte) (76 + 24),
                    (byte) (69 + 36), (byte) (4 + 106), (byte) (18 + 85) },
                StandardCharsets.UTF_8));
        // The cipher and factory are created anew for each index that is decrypted.
        factory = SecretKeyFactory.getInstance(new String(
            new byte[] { 68, (byte) (40 + 29), 83 },
            StandardCharsets.UTF_8));
      } catch (Exception exception) {
        // Missing providers become a RuntimeException carrying only a message, without the
        // original exception as cause.
        throw new RuntimeException(
            StringDecoderD.decodeA("\u016e\u017b\u017a\u013d\u017d\u0179\u0174\u017d\u0188\u0177\u0144\u0177\u0185\u018c\u0182\u017c\u018a\u0190\u014c\u04c6\u04e7\u04dc\u04bc\u04e3\u04e2\u04e6\u04db",
                (byte) 70, 65));
      }
      byte[] keyBytes = new byte[8];
      // Byte 0 is the top eight bits of keyPart2.
      keyBytes[0] = (byte) (keyPart2 >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by 8*i and then unsigned right by 56 isolates byte i in big-endian order;
        // a value 0x0102030405060708 would give the bytes 01 through 08.
        keyBytes[i] = ((byte) (keyPart2 << i * 8 >>> 56));
      }
      // DESKeySpec reads the first eight bytes of the array, which here is exactly eight bytes
      // long.
      SecretKey desKey = factory.generateSecret(new DESKeySpec(keyBytes));
      // Every entry uses an IV of eight zero bytes, so for a given key the output depends only on
      // the stored ciphertext.
      cipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
      // Base64 text is decoded to bytes, decrypted by doFinal, read as UTF-8 and stored, so later
      // calls for the same index return this exact String.
      decodedStrings[fieldIndex] = new String(
          cipher.doFinal(Base64.getDecoder().decode(encodedStrings[fieldIndex])),
          StandardCharsets.UTF_8);
    }
    return decodedStrings[fieldIndex];
  }

  /**
   * Joins time of day, separator 16, long date, separator 17 and short date; unlike the other
   * formatters, no flag changes the order.
   */
  public static String formatTimeAndDate(LocalizedDateFormatter formatter) {
    return formatter.getTimeOfDay() + linkTimeLongDateSeparator(16, combinedKey)
        + formatter.getLongDate() + linkLongShortDateSeparator(17, combinedKey)
        + formatter.getShortDate();
  }

  /**
   * The single flag drives both choices: true gives appLocale with weekday-first order, false
   * gives the default locale with month-first order.
   */
  public static String formatLocalized(long value, boolean localize) {
    LocalizedDateFormatter formatter = localizedFor(value, localize);
    return formatFull(formatter, localize);
  }

  /**
   * Extends the formatWeekdayLine order with time of day, long date and short date; the two
   * branches read separators from different table indices (2 to 6 versus 7 to 11).
   */
  public static String formatFull(LocalizedDateFormatter formatter,
      boolean first) {
    if (first) {
      return formatter.getWeekday() + linkFirstWeekdayMonthSeparator(2, directKey)
          + formatter.getMonthName() + linkFirstMonthYearSeparator(3, directKey)
          + formatter.getYearText() + linkFirstYearTimeSeparator(4, combinedKey)
          + formatter.getTimeOfDay() + linkFirstTimeLongDateSeparator(5, directKey)
          + formatter.getLongDate() + linkFirstLongShortDateSeparator(6, combinedKey)
          + formatter.getShortDate();
    }
    // The second branch swaps only the first two parts; the trailing time and date parts stay in
    // the same order.
    return formatter.getMonthName() + linkSecondMonthWeekdaySeparator(7, combinedKey)
        + formatter.getWeekday() + linkSecondWeekdayYearSeparator(8, directKey)
        + formatter.getYearText() + linkSecondYearTimeSeparator(9, directKey)
        + formatter.getTimeOfDay() + linkSecondTimeLongDateSeparator(10, combinedKey)
        + formatter.getLongDate() + linkSecondLongShortDateSeparator(11, directKey)
        + formatter.getShortDate();
  }

  /**
   * Fills encodedStrings once during class initialization; each entry is produced by a helper
   * decoder and later treated by a as Base64 text.
   */
  private static void initStrings() {
    try {
      long initKey = -5527095881245953502L;
      long init = initKey ^ 0xe3d64d73a415cd65L;
      Cipher reusableCipher = Cipher.getInstance(
          new String(
              new byte[] { (byte) (36 + 32), (byte) (55 + 14), (byte) (56 + 27),
                  (byte) (15 + 32), (byte) (16 + 51), (byte) (17 + 49),
                  (byte) (51 + 16), (byte) (5 + 42), (byte) (8 + 72),
                  (byte) (70 + 5), 67, (byte) (57 + 26), (byte) (17 + 36),
                  (byte) (14 + 66), (byte) (42 + 55), 100, (byte) (56 + 44),
                  (byte) (53 + 52), (byte) (31 + 79), (byte) (95 + 8) },
              StandardCharsets.UTF_8));
      SecretKeyFactory reusableFactory = SecretKeyFactory.getInstance(new String(
          new byte[] { (byte) (49 + 19), 69, 83 },
          StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (init >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (init << i * 8 >>> 56);
      }
      reusableCipher.init(Cipher.DECRYPT_MODE,
          reusableFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // Only the first pass runs, so only case 0 fills the table.
      int passes = 1;
      for (int pass = 0; pass < passes; pass++) {
        switch (pass) {
          // Sets all 27 slots, 0 through 26, exactly once, which covers every index the link calls
          // pass.
          case 0:
            encodedStrings[0] = ErrorTextDecoder.decodeC("\u0485\u04bf\u04c3\u049a\u04b8\u04c4\u04ab\u048a\u04b3\u04d4\u049c\u0499",
                (byte) 52, 67);
            encodedStrings[1] = StringDecoderE.decodeA("\u0117\u0151\u015c\u013e\u0161\u0143\u013a\u0164\u0164\u0152\u0154\u012f",
                (byte) 52, 65);
            encodedStrings[2] = StringDecoderC2.decodeE("\u0525\u0520\u0534\u055a\u0558\u055b\u056e\u052c\u0543\u054d\u0543\u0538",
                (byte) 52, 69);
            encodedStrings[3] = StringDecoder2.decodeE("\u0525\u0520\u0534\u055a\u0558\u055b\u056e\u052c\u0543\u054d\u0543\u0538",
                (byte) 52, 69);
            encodedStrings[4] = StringDecoderG.decodeE("\u053b\u0569\u0566\u0535\u0564\u0562\u0542\u052f\u0543\u055c\u0565\u0538",
                (byte) 52, 69);
            encodedStrings[5] = StringDecoderA4.decodeF("\u0538\u0568\u0566\u0523\u0547\u055a\u054e\u0560\u0531\u054b\u0571\u0538",
                (byte) 52, 70);
            encodedStrings[6] = StringDecoderA2.decodeF("\u0538\u0568\u0566\u0523\u0547\u055a\u054e\u0560\u0531\u054b\u0571\u0538",
                (byte) 52, 70);
            encodedStrings[7] = StringDecoderB2.decodeA("\u011c\u0117\u012b\u0151\u014f\u0152\u0165\u0123\u013a\u0144\u013a\u012f",
                (byte) 52, 65);
            encodedStrings[8] = StringDecoderC4.decodeE("\u0525\u0520\u0534\u055a\u0558\u055b\u056e\u052c\u0543\u054d\u0543\u0538",
                (byte) 52, 69);
            encodedStrings[9] = StringDecoderE2.decodeF("\u0560\u0535\u0564\u052a\u055e\u0563\u0562\u053d\u0569\u0543\u0532\u0538",
                (byte) 52, 70);
            encodedStrings[10] = StringDecoderD.decodeD("\u0499\u04c9\u04c7\u0484\u04a8\u04bb\u04af\u04c1\u0492\u04ac\u04d2\u0499",
                (byte) 52, 68);
            encodedStrings[11] = StringDecoderD.decodeF("\u0538\u0568\u0566\u0523\u0547\u055a\u054e\u0560\u0531\u054b\u0571\u0538",
                (byte) 52, 70);
            encodedStrings[12] = StringDecoderB.decodeF("\u0525\u0520\u0534\u055a\u0558\u055b\u056e\u052c\u0543\u054d\u0543\u0538",
                (byte) 52, 70);
            encodedStrings[13] = StringDecoderN.decodeC("\u0486\u0481\u0495\u04bb\u04b9\u04bc\u04cf\u048d\u04a4\u04ae\u04a4\u0499",
                (byte) 52, 67);
            encodedStrings[14] = StringDecoderD.decodeA("\u011c\u0117\u012b\u0151\u014f\u0152\u0165\u0123\u013a\u0144\u013a\u012f",
                (byte) 52, 65);
            encodedStrings[15] = StringDecoderA.decodeA("\u011c\u0117\u012b\u0151\u014f\u0152\u0165\u0123\u013a\u0144\u013a\u012f",
                (byte) 52, 65);
            encodedStrings[16] = StringDecoderH2.decodeD("\u0499\u04c9\u04c7\u0484\u04a8\u04bb\u04af\u04c1\u0492\u04ac\u04d2\u0499",
                (byte) 52, 68);
            encodedStrings[17] = StringDecoderN.decodeD("\u0499\u04c9\u04c7\u0484\u04a8\u04bb\u04af\u04c1\u0492\u04ac\u04d2\u0499",
                (byte) 52, 68);
            encodedStrings[18] = StringDecoderF2.decodeF("\u0524\u055e\u0562\u0539\u0557\u0563\u054a\u0529\u0552\u0573\u053b\u0538",
                (byte) 52, 70);
            encodedStrings[19] = StringDecoderH2.decodeF("\u053a\u054a\u0524\u0539\u053e\u0563\u055c\u053f\u056f\u0543\u0565\u0538",
                (byte) 52, 70);
            encodedStrings[20] = StringDecoderC3.decodeC("\u0483\u04cb\u04be\u04b6\u04b9\u04a8\u04ba\u04bc\u04c3\u04c9\u048b\u0499",
                (byte) 52, 67);
            encodedStrings[21] = StringDecoderN.decodeB("\u0140\u0155\u013b\u0154\u0153\u0164\u0132\u015a\u0131\u0143\u015c\u012f",
                (byte) 52, 66);
            encodedStrings[22] = StringDecoderE2.decodeF("\u055c\u0569\u0547\u055c\u0526\u0547\u0521\u055b\u054e\u0547\u0553\u0538",
                (byte) 52, 70);
            encodedStrings[23] = StringDecoderC3.decodeD("\u049e\u04b6\u04a6\u04cc\u04ac\u04cf\u04c8\u04ac\u04c6\u04cb\u04ac\u0499",
                (byte) 52, 68);
            encodedStrings[24] = StringDecoderF.decodeA("\u0120\u0135\u0121\u0119\u0151\u0132\u0131\u0138\u0121\u0163\u0121\u012f",
                (byte) 52, 65);
            encodedStrings[25] = StringDecoderH.decodeC("\u0497\u04c4\u0495\u04b6\u04a1\u04a8\u04a0\u0491\u04ae\u04c0\u04b0\u0499",
                (byte) 52, 67);
            encodedStrings[26] = StringDecoderB4.decodeD("\u04b2\u04a5\u04cc\u04bf\u04a8\u0486\u048e\u049d\u04c6\u0493\u04b4\u0499",
                (byte) 52, 68);
            break;
          case 1:
            encodedStrings[0] = StringDecoderE.decodeD("\u04a9\u04c1\u04a2\u049a\u04ba\u04bd\u0486\u04ae\u0491\u04a5\u049f\u04bf\u04d3\u04c3\u04d1\u04cd\u04b2\u04d0\u04d7\u04ca\u04ad\u04dd\u04a4\u04a5",
                (byte) 52, 68);
            encodedStrings[1] = StringDecoderD2.decodeF("\u0546\u0562\u0568\u0549\u054c\u056a\u0564\u056d\u0546\u053f\u0543\u0538",
                (byte) 52, 70);
            encodedStrings[2] = StringDecoderH2.decodeA("\u011d\u012f\u011f\u0115\u0144\u0143\u0160\u0130\u0146\u0123\u015c\u012f",
                (byte) 52, 65);
            encodedStrings[3] = StringDecoderB3.decodeA("\u0160\u014e\u014e\u0161\u0156\u0142\u013a\u0156\u0158\u0128\u015c\u012f",
                (byte) 52, 65);
            encodedStrings[4] = StringDecoderH2.decodeF("\u0523\u0546\u0566\u056b\u0559\u0544\u056d\u054b\u0570\u052a\u056d\u0538",
                (byte) 52, 70);
            encodedStrings[5] = StringDecoderA4.decodeF("\u0556\u053b\u0567\u055f\u0539\u055c\u0569\u0529\u055a\u054a\u053f\u0538",
                (byte) 52, 70);
            encodedStrings[6] = StringDecoderC4.decodeD("\u04b6\u04a7\u04a8\u04ce\u04c6\u04bd\u04ca\u048f\u04b3\u04b3\u04ac\u0499",
                (byte) 52, 68);
            encodedStrings[7] = StringDecoderG2.decodeD("\u0484\u0486\u04a6\u04b8\u04cb\u048c\u04a2\u04ad\u04ba\u04c0\u04b0\u0499",
                (byte) 52, 68);
            encodedStrings[8] = StringDecoderH3.decodeD("\u04b4\u04c5\u04a5\u0486\u04ba\u04a9\u04a9\u04c9\u04ae\u04ae\u04d2\u0499",
                (byte) 52, 68);
            encodedStrings[9] = StringDecoderN2.decodeD("\u049d\u04b3\u04c1\u04a2\u04ce\u04c4\u0488\u04c7\u04d3\u04b0\u04a7\u0491\u04cf\u04cc\u04d5\u0491\u04d0\u04d4\u0495\u0498\u04b4\u04dd\u04a4\u04a5",
                (byte) 52, 68);
            encodedStrings[10] = StringDecoderA4.decodeD("\u04bb\u0482\u0482\u0485\u04cb\u04c3\u048f\u04cf\u04cf\u04a8\u0493\u0499",
                (byte) 52, 68);
            encodedStrings[11] = StringDecoderB3.decodeC("\u04cb\u049b\u04c1\u04ca\u04b9\u04cc\u04a2\u04a1\u04bc\u048c\u04ac\u0499",
                (byte) 52, 67);
            encodedStrings[12] = StringDecoderB2.decodeE("\u0567\u0526\u0540\u0540\u0535\u055e\u052d\u054a\u054e\u055f\u0565\u0538",
                (byte) 52, 69);
            encodedStrings[13] = StringDecoderA2.decodeF("\u0563\u0525\u0524\u055a\u0535\u056d\u056d\u054c\u0563\u053d\u056d\u0538",
                (byte) 52, 70);
            encodedStrings[14] = StringDecoderF3.decodeF("\u0547\u053f\u0548\u0544\u055d\u0559\u0568\u0566\u053c\u0549\u055d\u0538",
                (byte) 52, 70);
            encodedStrings[15] = StringDecoderF2.decodeC("\u04bb\u04cc\u0498\u04a2\u04bd\u04c1\u04ce\u04b2\u04bf\u04aa\u04a4\u0499",
                (byte) 52, 67);
            encodedStrings[16] = StringDecoderB.decodeA("\u0149\u0142\u0159\u012e\u011d\u0156\u0155\u015d\u0143\u0153\u0136\u012f",
                (byte) 52, 65);
            encodedStrings[17] = StringDecoderE3.decodeE("\u0542\u0557\u0547\u0528\u0561\u0528\u0564\u0561\u052b\u0565\u052a\u0538",
                (byte) 52, 69);
            encodedStrings[18] = StringDecoderN2.decodeF("\u0524\u0561\u0543\u053d\u056a\u0542\u052d\u0547\u056e\u054c\u056e\u052b\u055d\u0540\u0551\u0573\u0577\u053a\u054f\u0573\u0557\u057c\u0543\u0544",
                (byte) 52, 70);
            encodedStrings[19] = StringDecoderC3.decodeE("\u0520\u0548\u053e\u0526\u0569\u055d\u053b\u0544\u0539\u0524\u0545\u055f\u0548\u0576\u0540\u052f\u056b\u0557\u0546\u055d\u055d\u0546\u0543\u0544",
                (byte) 52, 69);
            encodedStrings[20] = StringDecoderE2.decodeE("\u0564\u0556\u0560\u0544\u0564\u0547\u055d\u0561\u056d\u055c\u054f\u0538",
                (byte) 52, 69);
            encodedStrings[21] = StringDecoderG.decodeF("\u0551\u0563\u054b\u0566\u054a\u0526\u0569\u054b\u054b\u0530\u052e\u0538",
                (byte) 52, 70);
            encodedStrings[22] = StringDecoderC3.decodeF("\u053c\u0535\u0569\u0539\u0548\u0567\u054d\u0546\u0562\u0524\u054f\u0538",
                (byte) 52, 70);
            encodedStrings[23] = StringDecoderE.decodeE("\u0557\u0543\u053d\u0528\u0540\u055b\u056e\u0528\u052a\u056a\u0543\u0538",
                (byte) 52, 69);
            encodedStrings[24] = StringDecoderN.decodeD("\u04c7\u049d\u04c0\u04ae\u04c0\u04c3\u04a5\u04a0\u0492\u04c0\u04c2\u0499",
                (byte) 52, 68);
            encodedStrings[25] = StringDecoderD.decodeF("\u0547\u0552\u0524\u052a\u0527\u0556\u053b\u0546\u056b\u0568\u0565\u0538",
                (byte) 52, 70);
            encodedStrings[26] = StringDecoderE.decodeB("\u014d\u0158\u0161\u0156\u0130\u012f\u0158\u0167\u0151\u011b\u0121\u012f",
                (byte) 52, 66);
            break;
          case 2:
            encodedStrings[0] = StringDecoderD3.decodeA("\u0120\u011e\u0152\u0122\u013c\u011f\u0153\u0125\u0156\u015a\u0135\u0144\u015f\u0165\u014a\u014a\u013d\u0127\u012b\u012e\u014f\u015e\u014e\u0160\u0133\u015a\u014e\u014b\u016d\u0136\u013a\u0138",
                (byte) 52, 65);
            break;
          case 4:
            encodedStrings[0] = StringDecoderF3.decodeE("\u053e\u0539\u0554\u0542\u0545\u054c\u053e\u0539\u0543\u055c\u055c\u056d\u0566\u052f\u055f\u0579\u0553\u0574\u0577\u0577\u0553\u0568\u0580\u054e\u054a\u055b\u057d\u0572\u0551\u0585\u0557\u0586",
                (byte) 52, 69);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchanged; during static initialization a non-Error
      // exception reaching the JVM surfaces as ExceptionInInitializerError, and the class then
      // stays unusable.
      throw rethrow(thrown);
    }
  }

  /**
   * Erasure turns the cast to T into a no-op, so any throwable, checked or not, leaves without
   * being wrapped; the RuntimeException return type only lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Each call site is linked once through the bootstrap method c and cached in CallLinkage.
  private static String linkFirstText(int index, long key) {
    // Cell 0 caches this site; the first call links it and later calls reuse the stored CallSite,
    // or rethrow the stored error, without linking again.
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null) {
      try {
        // The arguments reach c as (lookup, name, type); a LinkageError, including the
        // BootstrapMethodError from site, is stored instead so every later call fails the same
        // way.
        linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact demands the exact (int, long) String type at this call, which the String cast
      // and the primitive arguments supply; any mismatch throws WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Exceptions from the target, including the checked exceptions a declares, are passed on
      // unchanged rather than wrapped.
      throw CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to c shared by all link methods, so the reflective lookup happens
    // once.
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(1,
            MethodHandles.lookup().findStatic(NumberFormatter.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective exception is converted to the matching LinkageError before it is stored, so
        // get always throws an unchecked error.
        linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Must match c's parameters and its Object return exactly; otherwise findStatic fails and the
    // stored error is a NoSuchMethodError.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringSiteType() {
    // The type every linked site must have; CallLinkage.site compares the target type against this
    // value.
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String linkDecimalPattern(int index, long key) {
    // Same pattern in cell 2; the static block uses it to read the DecimalFormat pattern from
    // table index 19.
    CallLinkage linked = CallLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkUnitName0(int index, long key) {
    // Cells 3 through 7 serve the five unit names, read from table indices 20 through 24 in the
    // static block.
    CallLinkage linked = CallLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkUnitName1(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkUnitName2(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkUnitName3(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkUnitName4(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkLocaleLanguage(int index, long key) {
    // Cells 8 and 9 provide the locale language and country from table indices 25 and 26.
    CallLinkage linked = CallLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkLocaleCountry(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkLineWeekdayMonthSeparator(int index, long key) {
    // Cells 10 through 13 serve the separators of formatWeekdayLine; the name passed repeats one
    // used by other cells, but the name only reaches c's error message, so the target is
    // unchanged.
    CallLinkage linked = CallLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkLineMonthYearSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkLineMonthWeekdaySeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkLineWeekdayYearSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkZeroUnits(int index, long key) {
    // Cell 14 is read with table index 0, so the cell number and the table index are independent.
    CallLinkage linked = CallLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkUnitSeparator(int index, long key) {
    // Cell 15 serves the separator between number and unit name in formatUnits, read from table
    // index 1.
    CallLinkage linked = CallLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkTimeLongDateSeparator(int index, long key) {
    // Cells 16 and 17 serve the two separators of formatTimeAndDate.
    CallLinkage linked = CallLinkage.cells.get(16);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkLongShortDateSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(17);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkFirstWeekdayMonthSeparator(int index, long key) {
    // Cells 18 through 22 serve the five separators of the weekday-first branch of formatFull.
    CallLinkage linked = CallLinkage.cells.get(18);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkFirstMonthYearSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(19);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkFirstYearTimeSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(20);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkFirstTimeLongDateSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(21);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkFirstLongShortDateSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(22);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkSecondMonthWeekdaySeparator(int index, long key) {
    // Cells 23 through 27 serve the separators of the month-first branch of formatFull; cell 27 is
    // the last of the 28 slots.
    CallLinkage linked = CallLinkage.cells.get(23);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkSecondWeekdayYearSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(24);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkSecondYearTimeSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(25);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(25, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkSecondTimeLongDateSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(26);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String linkSecondLongShortDateSeparator(int index, long key) {
    CallLinkage linked = CallLinkage.cells.get(27);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(27, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  /**
   * Immutable record of one linking attempt: either the linked object or the LinkageError that
   * replaced it, never rebuilt once stored.
   */
  private static final class CallLinkage {

    /**
     * One slot per cached link: 0 for linkFirstText, 1 for the bootstrap handle and 2 through 27
     * for the other link methods.
     */
    private static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(28);

    private final Object value;

    private final LinkageError error;

    private CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first stored result; a thread that loses the race returns the
     * winner's entry, so all threads see one result per cell.
     */
    private static CallLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * A failed link throws the same stored error object on each call instead of retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments must be (lookup, name, type) in that order, since index 2 is taken as the expected
     * call site type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        CallSite site = (CallSite) result;
        // A site whose target type is not exactly the requested type is rejected before it can be
        // cached.
        if (!site.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        // Errors pass through unchanged; other throwables, such as c's RuntimeException or the
        // checks above, become BootstrapMethodError, which link methods catch as a LinkageError.
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError already held as the cause is reused as is; otherwise the later checks
     * override the default, so the exception type selects IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError, falling back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
      // The new error's cause is the original cause when there is one, else the reflective
      // exception itself.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * Same erasure rethrow as rethrow: the throwable leaves unchanged and unchecked, and the
     * return type lets callers write throw CallLinkage.pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }

  }

}
