/*
 * Provides text and number helpers for AntiBot: positional placeholder filling, capitalizing,
 * repeating, case-insensitive replacing, joining, hex labels, plain and colored bars, and
 * DecimalFormat output. Many of the literal texts these helpers use come from linkedText methods;
 * each links a call site taking an int and a long and returning a String on first use, and keeps
 * it in a CallSiteLinkage cell. The static block sets the numeric constants, loads Base64
 * ciphertext into encryptedStrings, and only then builds formatCache and plainFormat, because
 * building them already calls linkedText methods. a() turns one ciphertext slot into text with a
 * DES key derived from its long argument and stores the result in decryptedStrings.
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
 * Miscellaneous functions for AntiBot
 *
 */
public class FormatUtils {

	/**
	 * Slot i holds createFormat(i + formatBaseIndex); the static block fills formatIndexCount
	 * slots once.
	 */
	private static final DecimalFormat[] formatCache;
	/**
	 * Built without explicit symbols, so it uses the default locale's symbols, unlike createFormat
	 * which pins English ones.
	 */
	private static final DecimalFormat plainFormat;
	/**
	 * Plaintext cache indexed like encryptedStrings; a null slot means that index has not been
	 * decrypted yet.
	 */
	private static String[] decryptedStrings;
	/**
	 * Base64 ciphertext filled by initStrings; a() reads the same index in both arrays, so an
	 * index must fit both lengths.
	 */
	private static String[] encryptedStrings;
	/**
	 * Set in initStrings and XORed with the same constant a() applies before deriving a key.
	 */
	private static long cipherSeed;
	private static long cipherSeedHigh;

	private static int zeroMask = Integer.reverse(0);
	/**
	 * The fields below are set in the static block and then serve as loop starts, offsets, bounds,
	 * characters or call-site arguments for the methods that follow.
	 */
	private static int reverseAllOnesMask;
	private static long seedLowG;
	private static int reverseMinIntMask;
	private static int reverseAllOnesIndex;
	private static long seedHighA;
	private static int formatLoopStart;
	private static int formatBaseIndex;
	private static int capitalizeSourceIndex;
	private static int capitalizeTargetIndex;
	private static int seedLowK;
	private static long splitPatternSeedHigh;
	private static long splitPatternSeed;
	private static int splitStartIndex;
	private static int joinIndexA;
	private static long joinSeparatorSeed;
	private static int placeholderScanStart;
	private static int placeholderStartChar;
	private static int placeholderLengthOffset;
	private static int placeholderEnd;
	private static int placeholderMinLength;
	private static int placeholderNameOffset;
	private static int placeholderStartIndex;
	private static long seedHighJ;
	private static long seedHighB;
	private static int placeholderKeyD;
	private static long seedHighD;
	private static long seedHighPlaceholder;
	private static int placeholderKeyC;
	private static long seedHighH;
	private static long seedHighE;
	private static int hexLabelIndex;
	private static int reverseAllOnesIndexC;
	private static long hexLabelSeed;
	private static int emptyTextIndex;
	private static long seedLowD;
	private static long seedLowA;
	private static int repeatStartIndex;
	private static int replaceStartIndex;
	private static int reverseAllOnesIndexB;
	private static int joinStartIndex;
	private static int joinLastOffset;
	private static int joinSeparatorIndex;
	private static long seedHighG;
	private static long seedHighF;
	private static int formatOffset;
	private static int barTotalWidth;
	private static int percentIndex;
	private static long seedHighK;
	private static long seedHighI;
	private static int barFilledIndex;
	private static int barFillerIndex;
	private static long seedLowF;
	private static int barSeparatorIndex;
	private static long seedLowL;
	private static long seedLowC;
	private static double barScale;
	private static int barTierLimitA;
	private static int barTierValueA;
	private static int barTierLimitC;
	private static int barTierValueB;
	private static int barTierLimitB;
	private static int barTierValueC;
	private static int barTierIndexD;
	private static int barTierIndexE;
	private static int barTierValueE;
	private static int joinIndexF;
	private static long seedLowI;
	private static int barTierValueD;
	private static long seedLowJ;
	private static long seedLowB;
	private static int formatCount;
	private static int formatCountB;
	private static int formatIndexCount;
	private static int reverseMaskIndex;
	private static long seedLowH;

	/**
	 * The pattern is one fixed text followed by a second text repeated decimals times; English
	 * symbols keep the output independent of the default locale.
	 */
	private static DecimalFormat createFormat(int decimals) {
		return new DecimalFormat(linkedText2(zeroMask & reverseAllOnesMask, seedLowG) + repeat(linkedText3(reverseMinIntMask & reverseAllOnesIndex, seedHighA), decimals), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	}

	private static DecimalFormat[] createFormats(int size) {
		DecimalFormat[] formats = new DecimalFormat[size];
		for (int i = formatLoopStart; i < size; i++) {
			// The format stored at slot i is built for i + formatBaseIndex decimals, which
			// formatWithDecimals must undo with formatOffset.
			formats[i] = createFormat(i + formatBaseIndex);
		}
		return formats;
	}

	public static String capitalize(String str) {
		// Returning early matters because indexing the char array of an empty string would throw.
		if (str.isEmpty()) return str;

		char[] array = str.toCharArray();
		// The upper-cased character is read from capitalizeTargetIndex and written to
		// capitalizeSourceIndex; only that one slot changes.
		array[capitalizeSourceIndex] = Character.toUpperCase(array[capitalizeTargetIndex]);
		return new String(array);
	}

	/**
	 * Copies message character by character; where a placeholder start character is followed by
	 * key characters and an end character, and the key parses to an integer below values.length,
	 * that whole span is replaced by String.valueOf of the value. For example, with two values and
	 * a key parsing to 1, the span becomes values[1]; with a key parsing to 5 the start character
	 * is copied as is and scanning resumes right after it, so the key text is kept literally.
	 */
	public static String format2(String message, Object... values) {
		// With no values the message is returned unchanged, placeholders included.
		if (values == null || values.length <= 0) return message;

		int messageLength = message.length();
		StringBuilder parsed = new StringBuilder(messageLength);

		for (int i = placeholderScanStart; i < messageLength; i++) {
			char character = message.charAt(i);

			if (character != placeholderStartChar) {
				parsed.append(character);
				continue;
			}

			boolean foundValidKey = false;
			for (int j = i + placeholderLengthOffset; j < messageLength; j++) {
				char keyCharacter = message.charAt(j);

				if (keyCharacter == placeholderEnd) {
					// Spans shorter than placeholderMinLength are not treated as placeholders and
					// fall through to the literal copy.
					if (j - i >= placeholderMinLength) {
						String keyString = message.substring(i + placeholderNameOffset, j);
						Integer keyValue = ObfuscatedStrings.parseInteger(keyString);
						if (keyValue == null) {
							// A key made of accepted characters that still does not parse aborts
							// the whole call, reporting the key, the message and the start
							// position i.
							throw new IllegalArgumentException(linkedText4(placeholderStartIndex, seedHighJ ^ seedHighB) + keyString + linkedText5(placeholderKeyD, seedHighD ^ seedHighPlaceholder) + message + linkedText6(placeholderKeyC, seedHighH ^ seedHighE) + i);
						}

						if (keyValue < values.length) {
							parsed.append(values[keyValue]);
							// This sets i to j, the end character, so the outer i++ continues just
							// past the placeholder.
							i += j - i;
							foundValidKey = true;
							break;
						}
					}

					// Any end character ends this placeholder attempt, whether or not a value was
					// substituted.
					break;
				}

				if (!ObfuscatedStrings.matchesChar(keyCharacter)) {
					break;
				}
			}

			// Only the start character is appended here; the key characters after it are copied by
			// later outer iterations.
			if (!foundValidKey) {
				parsed.append(character);
			}
		}

		return parsed.toString();
	}

	/**
	 * Shares plainFormat with formatDouble, so both produce the same number style.
	 */
	public static String formatLong(long d) {
		return plainFormat.format(d);
	}

	public static String formatDouble(double d) {
		return plainFormat.format(d);
	}

	public static String formatWithDecimals(double d, int decimals) {
		// Cached formats cover decimals below formatCache.length; larger counts build a new
		// DecimalFormat on every call. The cache index is decimals - formatOffset, so a decimals
		// below formatOffset gives a negative index and an ArrayIndexOutOfBoundsException.
		DecimalFormat decimalFormat = formatCache.length <= decimals ? createFormat(decimals) : formatCache[decimals - formatOffset];
		return decimalFormat.format(d);
	}

	public static String hexLabel(int i) {
		// toHexString prints negatives in two's complement, so -1 gives FFFFFFFF and 255 gives FF;
		// English upper-casing avoids locale-specific case rules.
		return linkedText1(hexLabelIndex & reverseAllOnesIndexC, hexLabelSeed) + Integer.toHexString(i).toUpperCase(Locale.ENGLISH);
	}

	public static String progressBar(double current, double max) {
		// Uses barTotalWidth as the length and the text from linkedText7 as the fill for both
		// parts of the bar.
		return buildBar(current, max, barTotalWidth, linkedText7(percentIndex, seedHighK ^ seedHighI));
	}

	public static String repeat(String str, int amount) {
		// Zero or negative amounts return the linkedText8 text instead of building an array.
		if (amount <= 0) return linkedText8(emptyTextIndex, seedLowD ^ seedLowA);

		int strLength = str.length();
		// An empty str gives a zero-length array; the product is computed in int arithmetic.
		char[] amountArray = new char[strLength * amount];
		char[] strArray = str.toCharArray();
		for (int i = repeatStartIndex; i < amountArray.length; i++) {
			// Cycling with i % strLength copies str end to end, so "ab" with amount 3 becomes
			// "ababab" when the loop starts at 0.
			amountArray[i] = strArray[i % strLength];
		}

		return new String(amountArray);
	}

	public static String replaceIgnoreCase(String full, String toReplace, String replacement) {
		// Matches are searched in lowered copies but written into a builder holding the original,
		// so text outside matches keeps its case.
		String lowerCaseFull = full.toLowerCase();
		String lowerCaseToReplace = toReplace.toLowerCase();

		int i = replaceStartIndex;
		// Matches are found in the lower-cased original, so track how far the builder has drifted from it
		int shift = 0;
		StringBuilder builder = new StringBuilder(full);
		while ((i = lowerCaseFull.indexOf(lowerCaseToReplace, i)) != reverseAllOnesIndexB) {
			// Worked example: full "AbcAB", toReplace "ab", replacement "xyz", scanning from 0.
			// The first match at 0 turns the builder into "xyzcAB" and shift becomes 1; the next
			// match at 3 is written at 4..6, giving "xyzcxyz".
			builder.replace(i + shift, i + shift + lowerCaseToReplace.length(), replacement);
			shift += replacement.length() - lowerCaseToReplace.length();
			// Jumping past the whole match keeps matches from overlapping.
			i += Math.max(lowerCaseToReplace.length(), 1);
		}

		return builder.toString();
	}

	public static String buildBar(double current, double max, int length, String fillChar) {
		// The filled length is truncated, not rounded: current 3, max 4, length 10 gives 30 / 4 =
		// 7.5, so 7 filled and 3 remaining.
		int fill = (int) ((current * length) / max);
		// The two repeated parts are separated by linkedText10 text and prefixed by linkedText9
		// text; when current exceeds max the second count is negative and repeat returns its
		// empty-amount text.
		return linkedText9(barFilledIndex & barFillerIndex, seedLowF) + repeat(fillChar, fill) + linkedText10(barSeparatorIndex, seedLowL ^ seedLowC) + repeat(fillChar, length - fill);
	}

	public static String buildColoredBar(double current, double max, int length, String fillChar) {
		// percentage scales current against max by barScale and truncates toward zero.
		int percentage = (int) ((current * barScale) / max);
		// Limits are checked in this order, limitA, limitC, limitB, then barTierIndexD, and the
		// first one percentage does not exceed picks the value; anything above all of them gets
		// barTierValueE.
		int color = percentage <= barTierLimitA ? barTierValueA
				: percentage <= barTierLimitC ? barTierValueB
				: percentage <= barTierLimitB ? barTierValueC
				: percentage <= barTierIndexD ? barTierIndexE
				: barTierValueE;

		int fill = (int) ((current * length) / max);
		// The chosen tier value is appended as a single char right after the linkedText14 prefix,
		// before the filled part.
		return linkedText14(joinIndexF, seedLowI) + (char) color + repeat(fillChar, fill) + linkedText15(barTierValueD, seedLowJ ^ seedLowB) + repeat(fillChar, length - fill);
	}

	public static String join(String... strings) {
		StringBuilder sb = new StringBuilder();
		for (int i = joinStartIndex; i < strings.length; i++) {
			sb.append(strings[i]);

			// The separator is left out after the element at strings.length - joinLastOffset; an
			// empty argument array yields an empty string.
			if (i != strings.length - joinLastOffset) {
				sb.append(linkedText11(joinSeparatorIndex, seedHighG ^ seedHighF));
			}
		}

		return sb.toString();
	}

	public static String toPascalCase(String original) {
		if (original.isEmpty()) return original;

		// The linkedText12 result is used as a regular expression; String.split drops trailing
		// empty pieces.
		String[] words = original.split(linkedText12(seedLowK, splitPatternSeedHigh ^ splitPatternSeed));
		// An input made only of separators splits into no words, so it is returned unchanged.
		if (words.length == 0) return original;

		for (int i = splitStartIndex; i < words.length; i++) {
			// Empty words from leading or doubled separators pass through capitalize unchanged.
			words[i] = capitalize(words[i]);
		}

		return String.join(linkedText13(joinIndexA, joinSeparatorSeed), words);
	}

	/**
	 * Decrypts and caches the string at the given index. Looked up by name from {@link #bootstrap}.
	 */
	private static String a(int index, long pass) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The long from the call site is unmasked by two XORs before its bytes become the key.
		pass = pass ^ 0x33L;
		pass = pass ^ 0xbf9fbaf8c754df47L;
		// A null slot triggers decryption; a filled slot is returned without touching the cipher.
		if (decryptedStrings[index] == null) {
			byte[] key = new byte[8];
			Cipher cipher;
			SecretKeyFactory factory;
			try {
				// Failure to obtain the cipher or key factory is turned into an unchecked
				// RuntimeException.
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoder04.decode("", (byte) 65, 65));
			}

			// key[0] is the top byte of pass and key[i] is byte i from the top, so the key is pass
			// in big-endian order; pass 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
			key[0] = (byte) (pass >>> (byte) 56);
			for (int i = 1; i < key.length; i++) {
				key[i] = (byte) (pass << i * 8 >>> (byte) 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
			// Ciphertext is Base64-decoded, decrypted, and read as UTF-8; the checked crypto
			// exceptions propagate to the caller unchanged.
			decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	private static void initStrings() {
		try {
			// The key is derived exactly as in a(), from cipherSeed XORed with the same constant.
			cipherSeed = -9000326742208383695L;
			long pass = cipherSeed ^ 0xbf9fbaf8c754df47L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] key = new byte[8];
			key[0] = (byte) (pass >>> 56);
			for (int i = 1; i < 8; i++) {
				key[i] = (byte) (pass << i * 8 >>> 56);
			}
			cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
			int parts = 1;
			for (int i = 0; i < parts; i++) {
				switch(i) {
					case 0:
					// With parts equal to 1 the loop runs once, with i equal to 0, and fills
					// encryptedStrings slots 0 through 15 for a() to decrypt on demand.
					encryptedStrings[0] = StringDecoder04.decodeEntry("", (byte) 88, 69);
					encryptedStrings[1] = MessageDecoder.decode("", (byte) 88, 65);
					encryptedStrings[2] = StringDecoderC.decode("", (byte) 88, 65);
					encryptedStrings[3] = StringDecoderA2.decode("", (byte) 88, 65);
					encryptedStrings[4] = ExceptionMessageDecoder.decodeEntry("", (byte) 88, 69);
					encryptedStrings[5] = StringDecoderA.decodeData("", (byte) 88, 70);
					encryptedStrings[6] = StringDecoderE2.decodeEntry("", (byte) 88, 69);
					encryptedStrings[7] = StringDecoderH2.decodeString("", (byte) 88, 68);
					encryptedStrings[8] = DescriptorDecoder.decodeData("", (byte) 88, 70);
					encryptedStrings[9] = ConfigStrings.decodeText("", (byte) 88, 66);
					encryptedStrings[10] = StringDecoderA2.decodeString("", (byte) 88, 68);
					encryptedStrings[11] = StringDecoderF2.decodeText("", (byte) 88, 66);
					encryptedStrings[12] = CipherStrings.decodeValue("", (byte) 88, 67);
					encryptedStrings[13] = StringDecoder04.decodeEntry("", (byte) 88, 69);
					encryptedStrings[14] = StringDecoder4.decodeEntry("", (byte) 88, 69);
					encryptedStrings[15] = StringDecoderA2.decodeValue("", (byte) 88, 67);
					break;
					case 1:
					encryptedStrings[0] = StringDecoderE2.decode("", (byte) 88, 65);
					encryptedStrings[1] = StringDecoderH.decodeText("", (byte) 88, 66);
					encryptedStrings[2] = StringDecoderE2.decode("", (byte) 88, 65);
					encryptedStrings[3] = StringDecoderA.decode("", (byte) 88, 65);
					encryptedStrings[4] = StringDecoderTwo.decode("", (byte) 88, 65);
					encryptedStrings[5] = ConfigStrings.decodeEntry("", (byte) 88, 69);
					encryptedStrings[6] = StringDecoderE3.decodeText("", (byte) 88, 66);
					encryptedStrings[7] = StringDecoder1.decodeString("", (byte) 88, 68);
					encryptedStrings[8] = StringDecoder1.decodeValue("", (byte) 88, 67);
					encryptedStrings[9] = MessageDecoder.decodeValue("", (byte) 88, 67);
					encryptedStrings[10] = StringDecoderE3.decode("", (byte) 88, 65);
					encryptedStrings[11] = StringDecoder4.decodeString("", (byte) 88, 68);
					encryptedStrings[12] = StringDecoderF2.decode("", (byte) 88, 65);
					encryptedStrings[13] = StringDecoderA2.decodeData("", (byte) 88, 70);
					encryptedStrings[14] = StringDecoderH.decode("", (byte) 88, 65);
					encryptedStrings[15] = StringDecoderK.decodeString("", (byte) 88, 68);
					break;
					case 2:
					encryptedStrings[0] = StringDecoderE3.decodeData("", (byte) 88, 70);
					break;
					case 4:
					encryptedStrings[0] = StringDecoderD.decode("", (byte) 88, 65);
					break;
					default:
					break;
				}
			}
		} catch (Throwable th) {
			// rethrow lets the original Throwable leave the static initializer without wrapping,
			// checked or not.
			throw rethrow(th);
		}
	}

	static {
		// Static initialization runs in this order, and the arrays plus initStrings must come
		// before createFormats and plainFormat, which call linkedText methods.
		reverseAllOnesMask = Integer.reverse(-1);
		seedLowG = Long.reverse(4660693595678185665L);
		reverseMinIntMask = Integer.reverse(Integer.MIN_VALUE);
		reverseAllOnesIndex = Integer.reverse(-1);
		seedHighA = Long.reverse(4660693595678185665L);
		// Expressions of the form x >>> n | x << -n rotate the int right by n, with the count
		// taken modulo 32 as Java int shifts are.
		formatLoopStart = 0 >>> 48 | 0 << ~48 + 1;
		formatBaseIndex = Integer.reverse(Integer.MIN_VALUE);
		capitalizeSourceIndex = (0 >>> 72 | 0 << ~72 + 1) & ~0;
		capitalizeTargetIndex = (0 >>> 26 | 0 << ~26 + 1) & ~0;
		seedLowK = 2097152 >>> 52 | 2097152 << ~52 + 1;
		splitPatternSeedHigh = Long.reverse(-8309673331148842815L);
		splitPatternSeed = Long.reverse(-3746994889972252672L);
		splitStartIndex = 0 >>> 7 | 0 << -7;
		joinIndexA = (24576 >>> 205 | 24576 << ~205 + 1) & ~0;
		joinSeparatorSeed = Long.reverse(4660693595678185665L);
		placeholderScanStart = Integer.reverse(0);
		placeholderStartChar = 503808 >>> 140 | 503808 << -140;
		placeholderLengthOffset = Integer.reverse(Integer.MIN_VALUE);
		placeholderEnd = Integer.reverse(-1107296256);
		placeholderMinLength = (8192 >>> 140 | 8192 << -140) & ~0;
		placeholderNameOffset = 536870912 >>> 189 | 536870912 << -189;
		placeholderStartIndex = Integer.reverse(536870912);
		seedHighJ = Long.reverse(-8309673331148842815L);
		seedHighB = Long.reverse(-3746994889972252672L);
		placeholderKeyD = Integer.reverse(-1610612736);
		seedHighD = Long.reverse(-8309673331148842815L);
		seedHighPlaceholder = Long.reverse(-3746994889972252672L);
		placeholderKeyC = Integer.reverse(1610612736);
		seedHighH = Long.reverse(-8309673331148842815L);
		seedHighE = Long.reverse(-3746994889972252672L);
		hexLabelIndex = (28 >>> 162 | 28 << ~162 + 1) & ~0;
		reverseAllOnesIndexC = Integer.reverse(-1);
		hexLabelSeed = Long.reverse(4660693595678185665L);
		emptyTextIndex = (131072 >>> 174 | 131072 << -174) & ~0;
		seedLowD = Long.reverse(-8309673331148842815L);
		seedLowA = Long.reverse(-3746994889972252672L);
		repeatStartIndex = 0 >>> 70 | 0 << ~70 + 1;
		replaceStartIndex = Integer.reverse(0);
		reverseAllOnesIndexB = Integer.reverse(-1);
		joinStartIndex = 0 >>> 171 | 0 << -171;
		joinLastOffset = Integer.reverse(Integer.MIN_VALUE);
		joinSeparatorIndex = 1073741826 >>> 158 | 1073741826 << -158;
		seedHighG = Long.reverse(-8309673331148842815L);
		seedHighF = Long.reverse(-3746994889972252672L);
		formatOffset = (1048576 >>> 180 | 1048576 << -180) & ~0;
		barTotalWidth = Integer.reverse(671088640);
		percentIndex = (10 >>> 192 | 10 << -192) & ~0;
		seedHighK = Long.reverse(-8309673331148842815L);
		seedHighI = Long.reverse(-3746994889972252672L);
		barFilledIndex = Integer.reverse(-805306368);
		barFillerIndex = (-1 >>> 172 | -1 << ~172 + 1) & ~0;
		seedLowF = Long.reverse(4660693595678185665L);
		barSeparatorIndex = (196608 >>> 78 | 196608 << ~78 + 1) & ~0;
		seedLowL = Long.reverse(-8309673331148842815L);
		seedLowC = Long.reverse(-3746994889972252672L);
		// Built from raw IEEE 754 bits through Double.longBitsToDouble rather than from a double
		// literal.
		barScale = Double.longBitsToDouble(Long.reverse(39426L));
		barTierLimitA = 1280 >>> 70 | 1280 << ~70 + 1;
		barTierValueA = Integer.reverse(-2046820352);
		barTierLimitC = 5242880 >>> 145 | 5242880 << ~145 + 1;
		barTierValueB = 536870915 >>> 92 | 536870915 << -92;
		barTierLimitB = (7680 >>> 71 | 7680 << ~71 + 1) & ~0;
		barTierValueC = (3538944 >>> 176 | 3538944 << ~176 + 1) & ~0;
		barTierIndexD = Integer.reverse(167772160);
		barTierIndexE = (-973078528 >>> 57 | -973078528 << ~57 + 1) & ~0;
		barTierValueE = 54525952 >>> 20 | 54525952 << -20;
		joinIndexF = Integer.reverse(-1342177280);
		seedLowI = Long.reverse(4660693595678185665L);
		barTierValueD = Integer.reverse(1879048192);
		seedLowJ = Long.reverse(-8309673331148842815L);
		seedLowB = Long.reverse(-3746994889972252672L);
		formatCount = (8192 >>> 105 | 8192 << ~105 + 1) & ~0;
		formatCountB = (256 >>> 196 | 256 << -196) & ~0;
		formatIndexCount = Integer.reverse(-1610612736);
		reverseMaskIndex = Integer.reverse(-268435456);
		seedLowH = Long.reverse(-8309673331148842815L);
		cipherSeedHigh = Long.reverse(-3746994889972252672L);
		// a() indexes both arrays with the same index, so their lengths bound which slots can be
		// requested.
		decryptedStrings = new String[formatCount];
		encryptedStrings = new String[formatCountB];
		initStrings();
		// formatCache is final, so it is assigned once here and never resized; larger decimal
		// counts go through createFormat directly.
		formatCache = createFormats(formatIndexCount);
		plainFormat = new DecimalFormat(linkedText0(reverseMaskIndex, seedLowH ^ cipherSeedHigh));
	}
	/**
	 * The unchecked cast to T lets any Throwable be thrown from a method that declares none.
	 */
	private static<T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T { throw (T) t; }

	/**
	 * The signature (Lookup, String, MethodType) returning Object matches bootstrap, and
	 * bootstrapHandle looks up a static method of this shape.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] bootstrapArgs = new Class[] { java.lang.invoke.MethodHandles.Lookup.class,
		java.lang.String.class,
		java.lang.invoke.MethodType.class
		};
		return java.lang.invoke.MethodType.methodType(Object.class, bootstrapArgs);
	}

	/**
	 * Binds a string call site to the static method named "a" of this class.
	 */
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		try {
			// asType adapts the found handle to the type requested by the caller, here siteType,
			// which CallSiteLinkage.site then verifies.
			return new MutableCallSite(caller.findStatic(FormatUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.decodeString("", (byte) 118, 68), FormatUtils.class.getClassLoader()))
			.asType(type));
		} catch (Exception e) {
			// The failure message carries the requested name and type, with the original exception
			// as cause.
			throw new RuntimeException(StringDecoderK.decodeText("", (byte) 118, 66) + name + StringDecoderH.decode("", (byte) 118, 65) + type.toString(), e);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle() {
	    // Cell 1 holds the bootstrap handle shared by every linkedText method; the other cells
	    // hold one call site each.
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
	    if (linked == null) {
	        try {
	            linked = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(FormatUtils.class, "", bootstrapType()), null);
	        } catch (ReflectiveOperationException ex) {
	             // Reflective lookup failures are converted to the matching LinkageError and
	             // cached, so later calls fail the same way without retrying.
	             linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(1, null, err);
	        }
	    }
	    // get() rethrows a cached LinkageError instead of returning a handle.
	    return (MethodHandle) linked.get();
	}

	/**
	 * The (int, long) to String shape must match a() and the invokeExact calls in every linkedText
	 * method.
	 */
	private static java.lang.invoke.MethodType siteType() {
	    Class<?>[] siteArgs = new Class[] { int.class, long.class };
	    return java.lang.invoke.MethodType.methodType(String.class, siteArgs);
	}

	/**
	 * Links its site in cell 0 on first use; plainFormat is the only caller, so it runs during
	 * class initialization.
	 */
	private static String linkedText0(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(0, null, err);
	        }
	    }
	    try {
	        // invokeExact needs the call's static type to be exactly (int, long) String, which the
	        // String cast provides.
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        // pass rethrows whatever the target threw, including checked exceptions from a(),
	        // without wrapping.
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 2; hexLabel calls it for the label prefix.
	 */
	private static String linkedText1(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(2, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 3; createFormat calls it for the fixed start of each pattern.
	 */
	private static String linkedText2(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(3, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 4; createFormat calls it for the text repeated once per decimal.
	 */
	private static String linkedText3(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(4, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 5; format2 calls it for the first part of its error message.
	 */
	private static String linkedText4(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(5, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 6; format2 calls it for the text between the key and the message.
	 */
	private static String linkedText5(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(6, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 7; format2 calls it for the text before the position.
	 */
	private static String linkedText6(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(7, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 8; progressBar calls it for the fill text.
	 */
	private static String linkedText7(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(8, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 9; repeat calls it when amount is zero or negative.
	 */
	private static String linkedText8(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(9, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 10; buildBar calls it for the bar prefix.
	 */
	private static String linkedText9(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(10, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 11; buildBar calls it between the filled and remaining parts.
	 */
	private static String linkedText10(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(11, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 12; join calls it for the separator.
	 */
	private static String linkedText11(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(12, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 13; toPascalCase calls it for the split pattern.
	 */
	private static String linkedText12(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(13, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 14; toPascalCase calls it for the join separator.
	 */
	private static String linkedText13(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(14, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 15; buildColoredBar calls it for the prefix before the tier char.
	 */
	private static String linkedText14(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(15, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Uses cell 16; buildColoredBar calls it between the filled and remaining parts.
	 */
	private static String linkedText15(int p0, long p1) {
	    CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
	    if (linked == null) {
	        try {
	           linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
	        } catch (LinkageError err) {
	            linked = CallSiteLinkage.keep(16, null, err);
	        }
	    }
	    try {
	        return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(p0, p1);
	    } catch (Throwable t) {
	        throw CallSiteLinkage.pass(t);
	    }
	}

	/**
	 * Lazily links and caches the call sites and the bootstrap handle, one cell each.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Seventeen cells: 0 and 2 to 16 for the linkedText call sites, 1 for the bootstrap
		 * handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first value stored; a racing thread's result is dropped
			// and every caller gets back the same stored linkage.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cell holds either a value or an error; an error is rethrown on every access, so a
		 * failed link stays failed.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				// The bootstrap result must be a CallSite whose target type equals the requested
				// type, arguments[2]; otherwise the mismatch is reported as a
				// BootstrapMethodError.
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires a bootstrap taking at least two parameters with a Lookup first.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The bootstrap result is passed through an identity handle for the Class in
				// arguments[2], which checks it against that type.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// An existing LinkageError cause is returned as is rather than wrapped.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			// Later checks override earlier ones, so the default IncompatibleClassChangeError is
			// kept only for other reflective exceptions.
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the original's own cause when it has one, otherwise the reflective
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Like rethrow in the outer class, this returns nothing; callers write throw pass(t) only
		 * to satisfy the compiler.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
