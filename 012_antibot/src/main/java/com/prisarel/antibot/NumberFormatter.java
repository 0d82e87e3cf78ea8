/*
 * Provides static text helpers: plain and colored progress bars, decimal formatting with cached
 * DecimalFormat instances, placeholder substitution, capitalization, joining, case-insensitive
 * replacement, hex output and string repetition. Fixed text used by these helpers comes from the
 * siteStringN methods, each of which lazily links a MutableCallSite through the bootstrap method
 * and invokes its target with an (int, long) pair. The bootstrap handle and the linked sites live
 * in the 17 cells of Linkage, and each cell is written once by compare-and-set. The static
 * initializer must run in order: constants first, then the string arrays, then the DecimalFormat
 * table and default formatter, which already depend on siteString lookups.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Only static members are declared, so all state is shared by every caller and is set up once by
 * the static initializer.
 */
public class NumberFormatter {
	private static int hexPrefixIndex;
	private static int hexPrefixOffset;
	private static int placeholderOpenChar;
	private static int firstFormatIndex;
	private static int zeroIndex;
	private static long longMaskA;
	private static int percentCharBase;
	private static int placeholderCloseChar;
	private static long prefixSeedLong;
	private static int barFillCharA;
	/**
	 * Encrypted strings
	 *
	 * @see #a(int, long)
	 */
	private static String[] encryptedStrings;
	private static int formatIndexBase;
	private static int repeatStartIndex;
	private static int joinStartIndex;
	private static int joinLastOffset;
	private static int barThresholdTwo;
	private static int barCharLow;
	private static int notFoundIndex;
	private static long longMaskB;
	private static int suffixSeedInt;
	private static long hexSeedLongA;
	private static long keyLongA;
	private static long keyLongB;
	private static int barThresholdOne;
	private static int prefixSeedInt;
	private static long suffixSeedLong;
	private static long keyLongG;
	private static int barThresholdThree;
	private static int barCharSeedA;
	private static int barCharMid;
	/**
	 * Decrypted strings cache
	 *
	 * @see #a(int, long)
	 */
	private static String[] decryptedCache;
	private static long keyLongC;
	private static long keyLongD;
	private static int barCharSeedB;
	/**
	 * Single formatter shared by formatLong and formatDouble, assigned as the last step of the
	 * static initializer.
	 */
	private static final DecimalFormat defaultFormat;
	private static long suffixMaskLong;
	private static int barThresholdFour;
	private static int splitStartIndex;
	private static long keyLongE;
	private static int spaceIndexA;
	private static int barCharSeedC;
	private static int startIndexZero;
	private static int delimiterSeedA;
	private static int encodedLengthB;
	private static int emptyMaskInt;
	private static long keyLongF;
	private static int barCharHigh;
	private static int startIndexOne;
	private static int placeholderStart;
	/**
	 * Precreated formatters read by formatWithDecimals; it has formatCount entries, built by
	 * createDecimalFormats.
	 */
	private static final DecimalFormat[] formatTable;
	private static int formatCount;
	/**
	 * Multiplier applied to current/target in buildColoredBar before the result is compared
	 * against the bar thresholds.
	 */
	private static double ratioScale;
	private static int barCharSeedD;
	private static long delimiterSeedB;
	/**
	 * Initialized at its declaration, which runs before the static block because static
	 * initializers execute in source order; createDecimalFormat passes it as the index for its
	 * pattern prefix.
	 */
	private static int zeroReversed = Integer.reverse(0);
	private static long hexSeedLongC;
	private static long defaultBarSymbolKey;
	/**
	 * Length of encryptedStrings, which is allocated near the end of the static block.
	 */
	private static int encryptedCount;
	private static int barLengthDefault;
	private static int suffixSeedB;
	private static long keyLongH;
	private static long keyLongI;
	/**
	 * Length of decryptedCache; because it is set before the allocation, the array is not created
	 * with the default zero length.
	 */
	private static int cacheSize;
	/**
	 * Assigned inside initEncryptedStrings rather than in the static block, so it reads zero until
	 * that method runs.
	 */
	private static long keySeed;
	private static int barLengthSeed;
	private static long emptySeedLong;
	private static int spaceIndexB;
	private static long keyLongK;
	private static int spaceMaskB;
	private static int placeholderMinLength;
	private static int delimiterMaskB;
	private static int minIntFlag;
	private static int hexOffsetB;
	private static int emptySeedInt;
	/**
	 * Set at its declaration, ahead of the static block, and used as the key for the pattern
	 * prefix in createDecimalFormat.
	 */
	private static long keyLongL = Long.reverse(-1665869256502176667L);
	private static int oneIndex;
	private static int replaceStartIndex;
	private static int placeholderOpenCode;
	private static long keyLongM;
	private static long keyLongN;
	private static int firstCharIndex;

	static {
		// Each constant is computed from a literal by bit reversal or rotation while the class
		// loads. Each one must be assigned before the calls at the end of this block read it,
		// since a static field that has not been assigned still reads as zero.
		minIntFlag = Integer.reverse(Integer.MIN_VALUE);
		hexSeedLongA = Long.reverse(-7718707155688123291L);
		keyLongD = Long.reverse(8935141660703064064L);
		startIndexOne = 0 >>> 155 | 0 << ~155 + 1;
		formatIndexBase = 8192 >>> 77 | 8192 << ~77 + 1;
		zeroIndex = (0 >>> 190 | 0 << -190) & ~0;
		firstCharIndex = Integer.reverse(0);
		spaceIndexA = (131072 >>> 144 | 131072 << ~144 + 1) & ~0;
		keyLongA = Long.reverse(-7718707155688123291L);
		longMaskA = Long.reverse(8935141660703064064L);
		startIndexZero = Integer.reverse(0);
		delimiterSeedA = Integer.reverse(-1073741824);
		delimiterMaskB = Integer.reverse(-1);
		delimiterSeedB = Long.reverse(-1665869256502176667L);
		splitStartIndex = 0 >>> 235 | 0 << -235;
		placeholderOpenCode = (123 >>> 96 | 123 << -96) & ~0;
		oneIndex = Integer.reverse(Integer.MIN_VALUE);
		placeholderCloseChar = 1024000 >>> 77 | 1024000 << ~77 + 1;
		placeholderMinLength = Integer.reverse(1073741824);
		placeholderStart = Integer.reverse(Integer.MIN_VALUE);
		barCharSeedA = (Integer.MIN_VALUE >>> 29 | Integer.MIN_VALUE << -29) & ~0;
		prefixSeedLong = Long.reverse(-1665869256502176667L);
		prefixSeedInt = 335544320 >>> 154 | 335544320 << ~154 + 1;
		spaceIndexB = -1 >>> 128 | -1 << ~128 + 1;
		keyLongM = Long.reverse(-1665869256502176667L);
		placeholderOpenChar = (1536 >>> 8 | 1536 << -8) & ~0;
		spaceMaskB = (-1 >>> 29 | -1 << ~29 + 1) & ~0;
		keyLongB = Long.reverse(-1665869256502176667L);
		hexPrefixIndex = (229376 >>> 79 | 229376 << -79) & ~0;
		keyLongF = Long.reverse(-7718707155688123291L);
		keyLongI = Long.reverse(8935141660703064064L);
		emptySeedInt = 262144 >>> 143 | 262144 << ~143 + 1;
		emptyMaskInt = Integer.reverse(-1);
		emptySeedLong = Long.reverse(-1665869256502176667L);
		repeatStartIndex = 0 >>> 16 | 0 << -16;
		replaceStartIndex = 0 >>> 189 | 0 << ~189 + 1;
		notFoundIndex = Integer.reverse(-1);
		joinStartIndex = Integer.reverse(0);
		joinLastOffset = Integer.reverse(Integer.MIN_VALUE);
		hexPrefixOffset = Integer.reverse(-1879048192);
		keyLongC = Long.reverse(-7718707155688123291L);
		longMaskB = Long.reverse(8935141660703064064L);
		firstFormatIndex = 2097152 >>> 53 | 2097152 << -53;
		barLengthDefault = Integer.reverse(671088640);
		hexOffsetB = Integer.reverse(1342177280);
		keyLongK = Long.reverse(-7718707155688123291L);
		defaultBarSymbolKey = Long.reverse(8935141660703064064L);
		barLengthSeed = (704 >>> 198 | 704 << ~198 + 1) & ~0;
		keyLongE = Long.reverse(-1665869256502176667L);
		suffixSeedInt = Integer.reverse(805306368);
		keyLongG = Long.reverse(-7718707155688123291L);
		hexSeedLongC = Long.reverse(8935141660703064064L);
		ratioScale = Double.longBitsToDouble(Long.reverse(39426L));
		barFillCharA = Integer.reverse(671088640);
		barCharLow = (397312 >>> 12 | 397312 << ~12 + 1) & ~0;
		barThresholdOne = (2560 >>> 6 | 2560 << -6) & ~0;
		barCharMid = Integer.reverse(1275068416);
		barThresholdTwo = Integer.reverse(1006632960);
		percentCharBase = Integer.reverse(1811939328);
		barThresholdFour = (-1610612736 >>> 153 | -1610612736 << ~153 + 1) & ~0;
		barThresholdThree = Integer.reverse(-973078528);
		barCharHigh = Integer.reverse(738197504);
		barCharSeedC = Integer.reverse(-1342177280);
		barCharSeedB = Integer.reverse(-1);
		suffixSeedLong = Long.reverse(-1665869256502176667L);
		barCharSeedD = Integer.reverse(1879048192);
		suffixSeedB = -1 >>> 16 | -1 << -16;
		suffixMaskLong = Long.reverse(-1665869256502176667L);
		cacheSize = Integer.reverse(134217728);
		encryptedCount = Integer.reverse(134217728);
		formatCount = Integer.reverse(-1610612736);
		encodedLengthB = Integer.reverse(-268435456);
		keyLongH = Long.reverse(-7718707155688123291L);
		keyLongN = Long.reverse(8935141660703064064L);
		// Both arrays are allocated before initEncryptedStrings fills encryptedStrings.
		// decryptedCache starts with every slot null, which a(int, long) treats as not yet
		// decrypted.
		decryptedCache = new String[cacheSize];
		encryptedStrings = new String[encryptedCount];
		initEncryptedStrings();
		// Built only after the string tables exist, because createDecimalFormats and the
		// DecimalFormat below get their pattern text through siteString calls.
		formatTable = createDecimalFormats(formatCount);
		// The key argument is the XOR of two fields assigned earlier in this block; this is the
		// first use of siteString0, so it links cell 0.
		defaultFormat = new DecimalFormat(siteString0(encodedLengthB, keyLongH ^ keyLongN));
	}

	/**
	 * Formats double value into the string showing ratio (how one value relates to another)
	 *
	 * @param current current value
	 * @param target  target value
	 * @param size    size of the bar
	 * @param symbol  symbol to use in bar
	 * @return progress bar as string
	 */
	public static String buildProgressBar(double current, double target, int size, String symbol) {
		// The filled length is current/target scaled to size and truncated toward zero: current 3,
		// target 10 and size 20 give 60/10 = 6 filled and 14 remaining. A zero target makes the
		// double division infinite or NaN, which the int cast turns into Integer.MAX_VALUE,
		// Integer.MIN_VALUE or 0.
		int amount = (int) (current * size / target);
		// The two runs are each preceded by a string from a linked call site. When current exceeds
		// target, size - amount is negative and repeatString returns its times <= 0 result for the
		// second run.
		String progress = siteString1(barLengthSeed, keyLongE) + repeatString(symbol, amount)
				+ siteString2(suffixSeedInt, keyLongG ^ hexSeedLongC) + repeatString(symbol, size - amount);
		return progress;
	}

	/**
	 * Bootstrap method that links call sites to the string decryption method.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// Returns a MutableCallSite whose target is a static method of this class, found by name
		// and by a descriptor string from StringDecryptorAlpha. The asType adaptation makes the
		// target match the requested type exactly, which the siteString methods need for
		// invokeExact.
		try {
			return new MutableCallSite(lookup.findStatic(NumberFormatter.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecryptorAlpha.resolve("",
					(byte) 34, 68), NumberFormatter.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// Any lookup or descriptor failure becomes an unchecked exception whose message embeds
			// the requested name and type and keeps the original as its cause.
			throw new RuntimeException(StringDecryptorBeta.decode("",
					(byte) 34, 65) + name + StringDecryptorGamma.reveal("", (byte) 34, 70) + type.toString(),
					e);
		}
	}

	/**
	 * Formats number to have at most {@code decimalPlaces} decimals
	 *
	 * <p>Uses precreated array of formatters when it holds one for the given limit
	 *
	 * @param value         value to format
	 * @param decimalPlaces decimal places limit
	 * @return formatted string
	 */
	public static String formatWithDecimals(double value, int decimalPlaces) {
		// A precreated formatter is used when decimalPlaces is below the table length, with the
		// table index shifted by firstFormatIndex. Otherwise a new formatter is built and not
		// stored, so large limits allocate one on every call.
		DecimalFormat format = formatTable.length <= decimalPlaces
				? createDecimalFormat(decimalPlaces)
				: formatTable[decimalPlaces - firstFormatIndex];
		return format.format(value);
	}

	/**
	 * Formats string patterns with integer indexes (enclosed in '{' and '}') with given parameters.<br>
	 * <p>
	 * For example input: <pre>{@code
	 * Congratulations on being {0}, {1}!
	 * }</pre><br>
	 * and array [{@code 10, Player}] will produce: <pre>{@code
	 * Congratulations on being 10, Player!
	 * }</pre>
	 *
	 * @param text   text to process
	 * @param params parameters for {@code text}
	 * @return formatted text
	 * @throws IllegalArgumentException if a placeholder index is not a number
	 */
	public static String formatPlaceholders(String text, Object... params) {
		// Null or empty params skip scanning and return text unchanged, even when it contains
		// placeholders.
		if (params != null && params.length > 0) {
			int length = text.length();
			StringBuilder stringBuilder = new StringBuilder(length);
			// Label l1 lets a completed substitution jump straight to the next outer character,
			// skipping the literal copy at the bottom of the loop.
			l1: for (int i = splitStartIndex; i < length; i++) {
				char currentChar = text.charAt(i);
				// Leaving block l2 means the current char did not start a usable placeholder, so
				// it is copied as a literal and scanning resumes at the next char.
				l2: {
					if (currentChar == placeholderOpenCode) {
						// Scans forward for the close char; every char before it must pass
						// isSymbolChar, or the candidate is abandoned and the open char is kept as
						// literal text.
						for (int numberStartIndex = i + oneIndex; numberStartIndex < length; numberStartIndex++) {
							char nextChar = text.charAt(numberStartIndex);
							if (nextChar == placeholderCloseChar) {
								// A close char found before placeholderMinLength is reached falls
								// through to break l2, so the placeholder is copied literally.
								if (numberStartIndex - i >= placeholderMinLength) {
									String numberString = text.substring(i + placeholderStart, numberStartIndex);
									Integer integer = StringDecryptor5.parseInteger(numberString);
									// parseInteger returns null for text it cannot read as a
									// number, and that becomes an IllegalArgumentException quoting
									// the number text, the whole input and the position of the
									// open char.
									if (integer == null) {
										throw new IllegalArgumentException(siteString3(barCharSeedA, prefixSeedLong)
												+ numberString + siteString4(prefixSeedInt & spaceIndexB, keyLongM) + text
												+ siteString5(placeholderOpenChar & spaceMaskB, keyLongB) + i);
									}
									// An index at or beyond params.length is not an error; the
									// placeholder is copied as literal text, one char at a time.
									if (integer.intValue() < params.length) {
										stringBuilder.append(params[integer.intValue()]);
										// Moves i onto the close char, so the i++ of the loop
										// resumes scanning just after the substituted placeholder.
										i += numberStartIndex - i;
										continue l1;
									}
								}
								break l2;
							}
							if (!StringDecryptor5.isSymbolChar(nextChar)) {
								break l2;
							}
						}
						// Reached only when the scan runs off the end of text without finding a
						// close char or a rejected char; the rest of the text, open char included,
						// is appended verbatim and the loop ends.
						stringBuilder.append(text.substring(i));
						break;
					}
				}
				stringBuilder.append(currentChar);
			}
			return stringBuilder.toString();
		}
		return text;
	}

	/**
	 * Capitalizes all words in given string.
	 *
	 * @param text text to capitalize
	 * @return string with capitalized words
	 */
	public static String capitalizeWords(String text) {
		// Empty input returns at once, so split is never called on it.
		if (text.isEmpty()) {
			return text;
		}
		// The separator comes from a linked call site and String.split treats it as a regular
		// expression, which also drops trailing empty pieces.
		String regex = siteString6(spaceIndexA, keyLongA ^ longMaskA);
		String[] words = text.split(regex);
		// split can return no pieces when the text consists only of separator matches; the
		// original text is then returned untouched.
		if (words.length == 0) {
			return text;
		}
		int index = startIndexZero;
		while (index < words.length) {
			String word = capitalize(words[index]);
			words[index] = word;
			index++;
		}
		// Pieces are rejoined with a second linked string, so the separators in the result are
		// that string rather than the text that matched.
		return String.join(siteString7(delimiterSeedA & delimiterMaskB, delimiterSeedB), words);
	}

	/**
	 * Creates formatter based on instance of {@link DecimalFormatSymbols} for English locale
	 * with given decimal count
	 *
	 * @param decimalCount number of decimals
	 * @return formatter with decimal limit
	 */
	private static DecimalFormat createDecimalFormat(int decimalCount) {
		// The pattern is a fixed prefix plus one repeated unit per decimal place. Locale.ENGLISH
		// symbols keep the decimal separator independent of the default locale. For a decimalCount
		// of 0 or less, the repeated part is the times <= 0 result of repeatString.
		return new DecimalFormat(siteString8(zeroReversed, keyLongL)
				+ repeatString(siteString9(minIntFlag, hexSeedLongA ^ keyLongD), decimalCount),
				DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	}

	/**
	 * Formats number with the default formatter
	 *
	 * @param value value to format
	 * @return formatted string
	 */
	public static String formatLong(long value) {
		// Shares the single defaultFormat with formatDouble; the long overload avoids a conversion
		// to double.
		return defaultFormat.format(value);
	}

	/**
	 * Formats number with the default formatter
	 *
	 * @param value value to format
	 * @return formatted string
	 */
	public static String formatDouble(double value) {
		return defaultFormat.format(value);
	}

	/**
	 * Changes color of the progress bar by ratio
	 *
	 * @param current current value
	 * @param target  target value
	 * @param size    bar length
	 * @param symbol  symbol used for bar
	 * @return colored progress bar
	 */
	public static String buildColoredBar(double current, double target, int size, String symbol) {
		// The ratio is current/target multiplied by ratioScale and truncated. The if-chain tests
		// the thresholds in this order, the first one the ratio does not exceed picks the char,
		// and anything above barThresholdFour falls to barCharHigh.
		int ratio = (int) (current * ratioScale / target);
		int color;
		if (ratio <= barFillCharA) {
			color = barCharLow;
		} else if (ratio <= barThresholdOne) {
			color = barCharMid;
		} else if (ratio <= barThresholdTwo) {
			color = percentCharBase;
		} else if (ratio <= barThresholdFour) {
			color = barThresholdThree;
		} else {
			color = barCharHigh;
		}
		// The filled count uses the same formula as buildProgressBar and does not depend on
		// ratioScale.
		int amount = (int) (current * size / target);
		// The chosen int is cast to a char and placed between the first linked string and the
		// filled run.
		String progress = siteString10(barCharSeedC & barCharSeedB, suffixSeedLong) + (char) color
				+ repeatString(symbol, amount) + siteString11(barCharSeedD & suffixSeedB, suffixMaskLong)
				+ repeatString(symbol, size - amount);
		return progress;
	}

	/**
	 * Joins given strings into one string with a delimiter.
	 *
	 * @param values list of strings to join
	 * @return delimiter-joined string
	 */
	public static String joinStrings(String... values) {
		// An empty values array yields an empty string, and StringBuilder appends null elements as
		// "null".
		StringBuilder stringBuilder = new StringBuilder();
		int index = joinStartIndex;
		while (index < values.length) {
			stringBuilder.append(values[index]);
			// The delimiter is left out only at index values.length - joinLastOffset; every other
			// element is followed by it.
			if (index != values.length - joinLastOffset) {
				stringBuilder.append(siteString12(hexPrefixOffset, keyLongC ^ longMaskB));
			}
			index++;
		}
		return stringBuilder.toString();
	}

	/**
	 * Fills the table of encrypted strings.
	 */
	private static void initEncryptedStrings() {
		try {
			// The seed is stored in keySeed, and the DES key bytes below are taken from key in
			// big-endian order.
			keySeed = -6473484920661113047L;
			long key = keySeed ^ 0x9c093fe586eadb56L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			// Shifting left by i*8 and then unsigned right by 56 isolates byte i, so keyBytes[i]
			// holds bits 63-8i down to 56-8i of key.
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			// The cipher uses an all-zero 8-byte IV.
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int rounds = 1;
			// rounds is 1, so the loop runs once with round 0 and fills slots 0 to 15 from the
			// decryptor classes.
			for (int round = 0; round < rounds; round++) {
				switch (round) {
					case 0:
						encryptedStrings[0] = StringDecryptorDelta.resolve("",
								(byte) 47, 68);
						encryptedStrings[1] = StringDecryptorEpsilon.resolve("",
								(byte) 47, 68);
						encryptedStrings[2] = StringDecryptorZeta.decode("",
								(byte) 47, 65);
						encryptedStrings[3] = StringDecryptorEta.resolve("",
								(byte) 47, 68);
						encryptedStrings[4] = StringDecryptorEpsilon.reveal("",
								(byte) 47, 70);
						encryptedStrings[5] = StringDecryptorEpsilon.unmask("",
								(byte) 47, 67);
						encryptedStrings[6] = StringDecryptorTheta.unmask("",
								(byte) 47, 67);
						encryptedStrings[7] = StringDecryptorIota.unscramble("",
								(byte) 47, 69);
						encryptedStrings[8] = StringDecryptorKappa.reveal("",
								(byte) 47, 70);
						encryptedStrings[9] = StringDecryptorLambda.resolve("",
								(byte) 47, 68);
						encryptedStrings[10] = StringDecryptorD.unmask("",
								(byte) 47, 67);
						encryptedStrings[11] = StringDecryptorGamma.resolve("",
								(byte) 47, 68);
						encryptedStrings[12] = StringDecryptorMu.decode("",
								(byte) 47, 65);
						encryptedStrings[13] = StringDecryptorLambda.unscramble("",
								(byte) 47, 69);
						encryptedStrings[14] = StringDecryptorZeta.decode("",
								(byte) 47, 65);
						encryptedStrings[15] = StringDecryptorNu.decode("",
								(byte) 47, 65);
						break;
					case 1:
						encryptedStrings[0] = StringDecryptorXi.resolve("",
								(byte) 47, 68);
						encryptedStrings[1] = StringDecryptorZeta.reveal("",
								(byte) 47, 70);
						encryptedStrings[2] = StringDecryptorKappa.reveal("",
								(byte) 47, 70);
						encryptedStrings[3] = StringDecryptorOmicron.unmask("",
								(byte) 47, 67);
						encryptedStrings[4] = StringDecryptorZeta.decode("",
								(byte) 47, 65);
						encryptedStrings[5] = StringDecryptorPi.decrypt("",
								(byte) 47, 66);
						encryptedStrings[6] = StringDecryptorEpsilon.reveal("",
								(byte) 47, 70);
						encryptedStrings[7] = StringDecryptorDelta.unmask("",
								(byte) 47, 67);
						encryptedStrings[8] = StringDecryptorTheta.decrypt("",
								(byte) 47, 66);
						encryptedStrings[9] = StringDecryptorTheta.decode("",
								(byte) 47, 65);
						encryptedStrings[10] = StringDecryptorRho.resolve("",
								(byte) 47, 68);
						encryptedStrings[11] = StringDecryptorSigma.decrypt("",
								(byte) 47, 66);
						encryptedStrings[12] = StringDecryptorAlpha.unscramble("",
								(byte) 47, 69);
						encryptedStrings[13] = StringDecryptorTau.unmask("",
								(byte) 47, 67);
						encryptedStrings[14] = StringDecryptorUpsilon.decode("",
								(byte) 47, 65);
						encryptedStrings[15] = StringDecryptorUpsilon.reveal("",
								(byte) 47, 70);
						break;
					case 2:
						encryptedStrings[0] = StringDecryptorPhi.decrypt("",
								(byte) 47, 66);
						break;
					case 4:
						encryptedStrings[0] = StringDecryptorBeta.decode("",
								(byte) 47, 65);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// Any failure, checked or not, leaves through sneakyThrow with its original type, so
			// class initialization fails.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Replaces all occurrences of given substring with replacement (case-insensitive).
	 *
	 * @param text        original string
	 * @param substring   substring to replace
	 * @param replacement replacement string
	 * @return string with replaced words
	 */
	public static String replaceIgnoreCase(String text, String substring, String replacement) {
		// Matching runs on lower-cased copies while edits go to a builder over the original text,
		// so unmatched parts keep their case.
		String lowerCaseText = text.toLowerCase();
		String lowerCaseSubstring = substring.toLowerCase();
		int startIndex = replaceStartIndex;
		StringBuilder builder = new StringBuilder(text);
		// difference between positions in the builder and in the lower-case text
		int shift = 0;
		int index;
		// After each match the search restarts just past the matched span, so overlapping matches
		// are not replaced: searching "aaa" for "aa" from index 0 replaces only the first two
		// chars.
		for (; (index = lowerCaseText.indexOf(lowerCaseSubstring, startIndex)) != notFoundIndex; startIndex = index + lowerCaseSubstring.length()) {
			// Indexes come from the lower-case text, and shift converts them to builder positions.
			// Replacing "x" with "yy" in "aXbx" from index 0 first gives "ayybx" with shift 1, so
			// the second match at index 3 is replaced at builder index 4, giving "ayybyy".
			builder.replace(index + shift, index + shift + lowerCaseSubstring.length(), replacement);
			shift += replacement.length() - lowerCaseSubstring.length();
		}
		return builder.toString();
	}

	/**
	 * Creates array of formatters based on {@link #createDecimalFormat(int)}.
	 *
	 * @param size amount of formatters
	 * @return array filled with formatters
	 */
	private static DecimalFormat[] createDecimalFormats(int size) {
		// Slot i holds a formatter for i + formatIndexBase decimals; the loop fills every slot
		// from startIndexOne up to size.
		DecimalFormat[] decimalFormats = new DecimalFormat[size];
		int i = startIndexOne;
		while (i < size) {
			decimalFormats[i] = createDecimalFormat(i + formatIndexBase);
			i++;
		}
		return decimalFormats;
	}

	/**
	 * Capitalizes given string (makes first letter uppercase).
	 *
	 * @param text text to capitalize
	 * @return capitalized string
	 */
	public static String capitalize(String text) {
		// Only one char is uppercased, through Character.toUpperCase(char), so a supplementary
		// character stored as a surrogate pair is left unchanged; the rest of the text is kept as
		// is.
		if (text.isEmpty()) {
			return text;
		}
		char[] converted = text.toCharArray();
		converted[zeroIndex] = Character.toUpperCase(converted[firstCharIndex]);
		return new String(converted);
	}

	/**
	 * Converts integer to string with a prefix and uppercase hex digits
	 *
	 * @param num integer to convert
	 * @return string with hex
	 */
	public static String toHexString(int num) {
		// Integer.toHexString treats num as unsigned, so after uppercasing -1 gives "FFFFFFFF" and
		// 255 gives "FF"; Locale.ENGLISH keeps the case mapping independent of the default locale.
		String format = siteString13(hexPrefixIndex, keyLongF ^ keyLongI) + Integer.toHexString(num).toUpperCase(Locale.ENGLISH);
		return format;
	}

	/**
	 * Creates standard progress bar for given values
	 *
	 * @param current current value
	 * @param target  target value
	 * @return default progress bar
	 */
	public static String buildDefaultBar(double current, double target) {
		// Delegates to buildProgressBar with barLengthDefault as the size and a symbol from a
		// linked call site.
		return buildProgressBar(current, target, barLengthDefault, siteString14(hexOffsetB, keyLongK ^ defaultBarSymbolKey));
	}

	/**
	 * Repeats given string {@code times} times
	 *
	 * @param text  string to repeat
	 * @param times amount of times
	 * @return repeated string
	 */
	public static String repeatString(String text, int times) {
		// Zero or negative counts return a linked string without reading text, so a null text is
		// accepted on this path.
		if (times <= 0) {
			return siteString15(emptySeedInt & emptyMaskInt, emptySeedLong);
		}
		int length = text.length();
		// Each output char is txt[i % length]: for "ab" and times 3, the array has 6 chars and
		// reads indexes 0,1,0,1,0,1. An empty text gives a zero-length array, so the modulo never
		// runs.
		char[] chars = new char[length * times];
		char[] txt = text.toCharArray();
		for (int i = repeatStartIndex; i < chars.length; i++) {
			chars[i] = txt[i % length];
		}
		return new String(chars);
	}

	/**
	 * Decrypts the string at given index and caches it.
	 */
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The DES key is the caller's key XORed with two constants, so each call site passes its
		// own key part.
		long desKey = key ^ 0x3eL ^ 0x9c093fe586eadb56L;
		// Decryption runs only on a cache miss, and later calls with the same index return the
		// cached string whatever key they pass.
		if (decryptedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory factory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[]{},
						StandardCharsets.UTF_8));
			} catch (Exception e) {
				// Failing to obtain the cipher or the key factory becomes a RuntimeException that
				// does not carry the original exception as its cause.
				throw new RuntimeException(StringDecryptorD.decrypt("",
						(byte) 117, 66));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (desKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// The stored entry is Base64-decoded, DES-decrypted with a zero IV and read as UTF-8;
			// an index outside either array throws ArrayIndexOutOfBoundsException.
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Cell 0 holds this call site: the first caller links it through bootstrapHandle and later
	 * callers reuse it. A LinkageError during linking is stored in the cell, so every later call
	 * rethrows that same error instead of retrying.
	 */
	private static String siteString0(int index, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact requires the static types (int, long) to String, which is why bootstrap
			// adapts its target with asType; anything the target throws is rethrown unchanged by
			// Linkage.pass.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches the bootstrap handle from the class Lookup. Reflective failures are converted
	 * to matching LinkageErrors before they are stored, so get() can rethrow them.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup()
						.findStatic(NumberFormatter.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the parameter list of bootstrap, (Lookup, String, MethodType), returning Object.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The type every siteString target must have; Linkage.site rejects a call site whose target
	 * type differs.
	 */
	private static MethodType siteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same lazy linking and error caching as siteString0, using cell 2.
	 */
	private static String siteString1(int index, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 3.
	 */
	private static String siteString2(int index, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 4.
	 */
	private static String siteString3(int index, long key) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 5.
	 */
	private static String siteString4(int index, long key) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 6.
	 */
	private static String siteString5(int index, long key) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 7.
	 */
	private static String siteString6(int index, long key) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 8.
	 */
	private static String siteString7(int index, long key) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 9.
	 */
	private static String siteString8(int index, long key) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 10.
	 */
	private static String siteString9(int index, long key) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 11.
	 */
	private static String siteString10(int index, long key) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 12.
	 */
	private static String siteString11(int index, long key) {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 13.
	 */
	private static String siteString12(int index, long key) {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 14.
	 */
	private static String siteString13(int index, long key) {
		Linkage linked = Linkage.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 15.
	 */
	private static String siteString14(int index, long key) {
		Linkage linked = Linkage.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same pattern as siteString0, using cell 16, the last index of the array.
	 */
	private static String siteString15(int index, long key) {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Lazily linked call sites and method handles, kept per cell together with a linkage failure.
	 */
	private static final class Linkage {
		/**
		 * Cell 1 holds the bootstrap handle, and cells 0 and 2 to 16 hold the call sites of
		 * siteString0 to siteString15.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
		/**
		 * get() throws error when it is non-null and returns value otherwise.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first entry stored in a cell. When two threads link at once, the
		 * loser discards its own entry and both return the winner's, so every caller sees the same
		 * call site or failure.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with (lookup, name, type), then checks that the result is a CallSite
		 * whose target type equals arguments[2]. Errors pass through, and any other throwable is
		 * wrapped in BootstrapMethodError, the LinkageError subclass the callers catch.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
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

		/**
		 * Requires a bootstrap taking at least two arguments with Lookup first, invokes it, and
		 * passes the result through an identity handle for the class in arguments[2], which casts
		 * it to that type.
		 */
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

		/**
		 * An existing LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError
		 * is the default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError
		 * according to the exception type, with the cause set to thrown's cause when present and
		 * to thrown otherwise.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Same erased cast as sneakyThrow, used to rethrow target and linkage failures from the
		 * siteString methods unchanged.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
