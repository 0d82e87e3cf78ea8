/*
 * Matches IP addresses against a network given as a host or a host with a prefix length, and
 * builds three shared matchers when the class loads. The class setup fills the encoded-string
 * table first, because every constructor splits its spec with a separator string decrypted from
 * that table. Each string lookup goes through a lazily linked call site: a helper method links its
 * slot in Linkage through the bootstrap method c, and the call site's target is the static
 * decryption method a. The method a caches each result by index. matches then uses only the fields
 * the constructor set.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IpRangeMatcher {

	private static int ipv4FullPrefix;
	private static int secondRangeIndex;
	private static long thirdRangeKey;
	public static final IpRangeMatcher secondRange;
	private static int noPrefix;
	private static int ipv6FullPrefix;
	private static int ipv6RangeFlag;
	private static int maskMismatchResult;
	private static int maskBits;
	private static long errorMessageKey;
	private static long errorMessageKeyMask;
	private static int prefixPartIndex;
	private static int firstRangeIndex;
	private static int thirdRangeIndex;
	private static int bitsPerByte;
	private static long stringKey;
	private static int byteMismatchResult;
	private static int firstByteIndex;
	private static String[] encryptedStrings;
	private static int errorMessageIndex;
	private static long separatorKeyMask;
	private static int fullMatchResult;
	public static final IpRangeMatcher firstRange;
	private static int ipv4ExactFlag;
	/**
	 * separatorIndex and separatorKey are set by their own initializers, which run before the
	 * static block below, so the separator can be decrypted when the constructors in that block
	 * run.
	 */
	private static int separatorIndex = (0 >>> 185 | 0 << -185) & ~0;
	private static int ipv6ExactFlag;
	private static int ipv4RangeFlag;
	private static int encryptedCount;
	private static int ipv6PartCount;
	private static int familyMismatchResult;
	private static long firstRangeKey;
	private static long thirdRangeKeyMask;
	private static int cacheSize;
	public static final IpRangeMatcher thirdRange;
	private static int maskMatchResult;
	private static long separatorKey = Long.reverse(2330126317716454417L);
	/**
	 * exactMatch, maskByteIndex, network and prefixLength are set once by the constructor and read
	 * only by matches.
	 */
	private final boolean exactMatch;
	private final int maskByteIndex;
	private final InetAddress network;
	private static int cidrPartCount;
	private final int prefixLength;
	private static String[] decryptedStrings;
	private static int noMaskByteIndex;
	private static int bitIndexMask;
	private static int ipv4PartCount;
	private static int addressPartIndex;
	private static long secondRangeKey;
	private static long firstRangeKeyMask;

	// Encoded constants, computed at class initialization.
	static {
		// These assignments must run before the table allocation and loadEncryptedStrings below,
		// since the array sizes and the string indices and keys come from these fields.
		separatorKeyMask = Long.reverse(4323455642275676160L);
		cidrPartCount = 2097152 >>> 148 | 2097152 << ~148 + 1;
		addressPartIndex = Integer.reverse(0);
		prefixPartIndex = Integer.reverse(Integer.MIN_VALUE);
		noPrefix = (-1 >>> 15 | -1 << ~15 + 1) & ~0;
		ipv4PartCount = 262144 >>> 81 | 262144 << -81;
		ipv4FullPrefix = Integer.reverse(67108864);
		ipv4ExactFlag = (2048 >>> 203 | 2048 << ~203 + 1) & ~0;
		ipv4RangeFlag = Integer.reverse(0);
		ipv6PartCount = Integer.reverse(1073741824);
		ipv6FullPrefix = 512 >>> 226 | 512 << ~226 + 1;
		ipv6ExactFlag = 4194304 >>> 86 | 4194304 << ~86 + 1;
		ipv6RangeFlag = Integer.reverse(0);
		errorMessageIndex = 128 >>> 231 | 128 << -231;
		errorMessageKey = Long.reverse(2330126317716454417L);
		errorMessageKeyMask = Long.reverse(4323455642275676160L);
		noMaskByteIndex = Integer.reverse(-1);
		bitsPerByte = (8388608 >>> 116 | 8388608 << ~116 + 1) & ~0;
		familyMismatchResult = Integer.reverse(0);
		maskBits = Integer.reverse(16711680);
		bitIndexMask = -536870912 >>> 157 | -536870912 << ~157 + 1;
		firstByteIndex = Integer.reverse(0);
		byteMismatchResult = 0 >>> 40 | 0 << ~40 + 1;
		maskMatchResult = 268435456 >>> 252 | 268435456 << -252;
		maskMismatchResult = Integer.reverse(0);
		fullMatchResult = 131072 >>> 81 | 131072 << ~81 + 1;
		cacheSize = Integer.reverse(-1610612736);
		encryptedCount = (20971520 >>> 150 | 20971520 << ~150 + 1) & ~0;
		firstRangeIndex = (32 >>> 36 | 32 << -36) & ~0;
		firstRangeKey = Long.reverse(2330126317716454417L);
		firstRangeKeyMask = Long.reverse(4323455642275676160L);
		secondRangeIndex = Integer.reverse(-1073741824);
		secondRangeKey = Long.reverse(2041895941564742673L);
		thirdRangeIndex = (134217728 >>> 121 | 134217728 << -121) & ~0;
		thirdRangeKey = Long.reverse(2330126317716454417L);
		thirdRangeKeyMask = Long.reverse(4323455642275676160L);
		// decryptedStrings is the cache used by a, and encryptedStrings holds the Base64
		// ciphertext. Both must exist before loadEncryptedStrings and the constructors run.
		decryptedStrings = new String[cacheSize];
		encryptedStrings = new String[encryptedCount];
		loadEncryptedStrings();
		// Static final fields must be definitely assigned, so UnknownHostException from a
		// constructor is rethrown unchecked. The class then fails to initialize.
		try {
			firstRange = new IpRangeMatcher(firstRangeString(firstRangeIndex, firstRangeKey ^ firstRangeKeyMask));
			secondRange = new IpRangeMatcher(secondRangeString(secondRangeIndex, secondRangeKey));
			thirdRange = new IpRangeMatcher(thirdRangeString(thirdRangeIndex, thirdRangeKey ^ thirdRangeKeyMask));
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	// Bootstrap for the string call sites; links them to the static decryption method.
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(IpRangeMatcher.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(MessageCatalogP.reveal("\u051c\u053e\u0540\u0520\u0544\u0563\u055b\u0571\u055d\u052c\u056a\u0560\u056e\u0568\u0531\u0556\u0578\u0577\u056f\u0575\u056f\u0544",
							(byte) 56, 70), IpRangeMatcher.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(MessageCatalogU.decrypt("\u04c0\u04cd\u04cc\u048f\u04cf\u04cb\u04c6\u04cf\u04da\u04c9\u0496\u04c9\u04d7\u04de\u04d4\u04ce\u04dc\u04e2\u049e\u0828\u080c\u0828\u0830\u0826\u0818\u081c\u082a\u0841\u080c\u0831\u04b5",
					(byte) 56, 68) + name + MessageCatalogL.decipher("\u0129", (byte) 56, 66)
					+ type.toString(), e);
		}
	}

	/**
	 * The address must not be null, because getClass is called on it. Addresses of different
	 * classes, such as IPv4 and IPv6, never reach the byte comparison.
	 */
	public boolean matches(InetAddress address) {
		if (!network.getClass().equals(address.getClass()))
			return familyMismatchResult != 0;

		if (exactMatch)
			return address.equals(network);

		// The loop checks that every byte before maskByteIndex is equal. After it, only the single
		// byte at maskByteIndex is compared under mask, and bytes after it are not looked at.
		byte[] address1 = address.getAddress();
		byte[] address2 = network.getAddress();
		// The partial-byte mask is derived from prefixLength. It is shifted by the low bits of the
		// prefix, selected through bitIndexMask, and then narrowed to a byte.
		byte mask = (byte) (maskBits >> (prefixLength & bitIndexMask));
		for (int index = firstByteIndex; index < maskByteIndex; index++) {
			if (!(address1.length < index || address2.length < index || address1[index] != address2[index]))
				continue;

			return byteMismatchResult != 0;
		}
		// A zero mask means the prefix ends on a byte boundary, so equal leading bytes are enough.
		// Otherwise the bits the mask keeps in the next byte must also agree.
		if (mask != 0) {
			return (address1[maskByteIndex] & mask) == (address2[maskByteIndex] & mask) ? (maskMatchResult & 1) != 0 : (maskMismatchResult & 1) != 0;
		} else {
			return fullMatchResult != 0;
		}
	}

	// Decrypts the string at the given index and caches it.
	private static String a(int index, long key)
			throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key passed in is mixed with two fixed values to form the 64-bit value that supplies
		// the eight key bytes.
		long desKey = key ^ 0x3cL ^ 0xd6801c2decec7388L;
		if (decryptedStrings[index] == null) {

			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (41 + 28), (byte) (4 + 79), (byte) (39 + 8), (byte) (44 + 23), (byte) (64 + 2), (byte) (65 + 2), (byte) (29 + 18), (byte) (65 + 15), 75, (byte) (34 + 33), (byte) (65 + 18), (byte) (35 + 18), (byte) (27 + 53), (byte) (44 + 53), (byte) (38 + 62), 100, (byte) (48 + 57), (byte) (9 + 101), (byte) (4 + 99)}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (15 + 54), 83}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(MessageCatalogM.unmask("\u0564\u0571\u0570\u0533\u0573\u056f\u056a\u0573\u057e\u056d\u053a\u056d\u057b\u0582\u0578\u0572\u0580\u0586\u0542\u08cc\u08b0\u08cc\u08d4\u08ca\u08bc\u08c0\u08ce\u08e5\u08b0\u08d5", (byte) 69, 69));
			}
			// Splits the 64-bit value into eight bytes, most significant first. For example,
			// 0x0102030405060708 gives bytes 01, 02 and so on up to 08, because each step shifts
			// the wanted byte to the top and then shifts it down by 56.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (desKey >>> 56);
			for (int byteIndex = 1; byteIndex < 8; byteIndex++)
				keyBytes[byteIndex] = (byte) (int) (desKey << byteIndex * 8 >>> 56);
			// Mode 2 is Cipher.DECRYPT_MODE. The ciphertext is Base64-decoded before decryption,
			// and the plaintext is read as UTF-8.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	/**
	 * Fills encryptedStrings during class setup. The switch runs once with round 0, which writes
	 * entries 0 to 4. Any failure is rethrown unchanged through rethrow, so it surfaces as a class
	 * initialization error.
	 */
	private static void loadEncryptedStrings() {
		try {
			// This key is only used to set up a cipher in this method. The entries themselves are
			// produced by the string helper calls in the switch.
			stringKey = -8629773633526273532L;
			{
				long desKey = stringKey ^ 0xd6801c2decec7388L;
				Cipher cipher = Cipher.getInstance(
						new String(new byte[]{(byte) (44 + 24), (byte) (6 + 63), (byte) (46 + 37), (byte) (5 + 42), (byte) (46 + 21), 66, (byte) (2 + 65), (byte) (13 + 34), 80, (byte) (71 + 4),
								(byte) (22 + 45), (byte) (53 + 30), (byte) (33 + 20), (byte) (17 + 63), (byte) (7 + 90), (byte) (68 + 32), (byte) (37 + 63), (byte) (58 + 47), (byte) (33 + 77),
								(byte) (51 + 52)},
								StandardCharsets.UTF_8));
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (66 + 3), 83}, StandardCharsets.UTF_8));
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (int) (desKey >>> 56);
				for (int byteIndex = 1; byteIndex < 8; byteIndex++)
					keyBytes[byteIndex] = (byte) (int) (desKey << byteIndex * 8 >>> 56);
				cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

				int rounds = 1;
				for (int round = 0; round < rounds; round++) {
					switch (round) {
					case 0:
						encryptedStrings[0] = MessageCatalogO.decode("\u0189\u0194\u0169\u0160\u0197\u0161\u019a\u0181\u0180\u0191\u0167\u016d", (byte) 83, 65);
						encryptedStrings[1] = StringDecoderG.decipher(
								"\u0193\u0175\u016d\u016a\u0158\u019d\u018e\u0180\u0195\u0179\u0194\u0191\u0172\u0176\u01aa\u01a3\u01a0\u01ac\u01a8\u0185\u019b\u017f\u0183\u0188\u01a0\u0197\u0177\u0185\u01ab\u01b8\u01b5\u018b\u019f\u018f\u0189\u01bd\u01aa\u017c\u01ae\u0191\u0180\u0184\u01ba\u018d",
								(byte) 83, 66);
						encryptedStrings[2] = MessageCatalogN.decode("\u018d\u018d\u0169\u0193\u0191\u0178\u0171\u01a4\u015e\u015f\u0161\u0199\u01a3\u019f\u0164\u0184\u019e\u0188\u01ad\u019e\u0185\u018b\u0178\u0179", (byte) 83, 65);
						encryptedStrings[3] = StringDecoderE.reveal(
								"\u0544\u053b\u0587\u058c\u0561\u0589\u0588\u056b\u054f\u0543\u056a\u0552\u057e\u0590\u0587\u058a\u058f\u0588\u0597\u058a\u0567\u0575\u0562\u0563",
								(byte) 83, 70);
						encryptedStrings[4] = MessageCatalogQ.decode("\u016e\u0178\u0188\u01a1\u0174\u0170\u0172\u0181\u016e\u0180\u019a\u01a9\u019d\u0187\u019a\u0183\u0181\u016c\u0191\u019d\u018a\u018b\u0178\u0179", (byte) 83, 65);
						break;
					case 1:
						encryptedStrings[0] = MessageCatalogV.decrypt("\u0527\u051b\u0525\u04f9\u04e7\u04fd\u04f8\u051a\u04e6\u050d\u0527\u04f6", (byte) 83, 68);
						encryptedStrings[1] = MessageCatalogQ.unscramble(
								"\u051c\u04fe\u04f6\u04f3\u04e1\u0526\u0517\u0509\u051e\u0502\u051d\u051a\u04fb\u04ff\u0533\u052c\u0529\u0535\u0531\u050e\u0524\u0508\u050c\u0511\u0529\u0520\u0500\u050e\u0534\u0541\u053e\u0514\u0537\u0515\u0505\u0522\u054b\u0503\u052e\u0546\u0505\u0541\u050c\u0516",
								(byte) 83, 67);
						encryptedStrings[2] = StringDecoderTwo.reveal(
								"\u0577\u0577\u0553\u057d\u057b\u0562\u055b\u058e\u0548\u0549\u0549\u0594\u054f\u056b\u058f\u0582\u0555\u0573\u054c\u0599\u0597\u059b\u0562\u0563",
								(byte) 83, 70);
						encryptedStrings[3] = StringDecoderD.reveal(
								"\u0544\u053b\u0587\u058c\u0561\u0589\u0588\u056b\u054f\u0543\u056a\u055c\u0582\u0595\u058f\u0550\u056b\u0594\u058d\u056b\u0565\u0557\u0588\u0579\u055c\u0592\u057b\u0591\u0577\u05a0\u059b\u0582",
								(byte) 83, 70);
						encryptedStrings[4] = MessageCatalogC.unmask(
								"\u0558\u0562\u0572\u058b\u055e\u055a\u055c\u056b\u0558\u056a\u0587\u0567\u058c\u0547\u0595\u0567\u0570\u0572\u0577\u058e\u0554\u0577\u0550\u055d\u057c\u055d\u059f\u0574\u0593\u0580\u055e\u0581",
								(byte) 83, 69);
						break;
					case 2:
						encryptedStrings[0] = MessageCatalogL.unscramble(
								"\u04f6\u04e8\u04e6\u0512\u04e6\u0514\u050b\u04ff\u0500\u050e\u050d\u04eb\u04ff\u052a\u0500\u051f\u0505\u0531\u0521\u04f4\u050e\u0504\u0501\u0502",
								(byte) 83, 67);
						break;
					case 4:
						encryptedStrings[0] = MessageCatalogE.decipher("\u0154\u019a\u0190\u017d\u016a\u0175\u0198\u0198\u0180\u015f\u0181\u0199\u0169\u0167\u0182\u01a3\u01aa\u01a4\u019c\u017c\u01a8\u018b\u0178\u0179", (byte) 83, 66);
						break;
					default:
						break;
					}
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * A spec with cidrPartCount parts after splitting gives a host and a prefix length. Any other
	 * spec is used whole as the host with prefix noPrefix. A non-numeric prefix throws
	 * NumberFormatException from Integer.parseInt.
	 */
	public IpRangeMatcher(String spec) throws UnknownHostException {
		String[] parts = spec.split(separatorString(separatorIndex, separatorKey ^ separatorKeyMask));
		String host;
		if (parts.length == cidrPartCount) {
			host = parts[addressPartIndex];
			prefixLength = Integer.parseInt(parts[prefixPartIndex]);
		} else {
			host = spec;
			prefixLength = noPrefix;
		}

		// InetAddress.getByName accepts literals and also hostnames, and a hostname can trigger a
		// name lookup. It throws UnknownHostException when the host cannot be resolved.
		network = InetAddress.getByName(host);
		if (network instanceof Inet4Address) {
			// The choice between the range flag and the exact flag depends on both the part count
			// and whether the prefix equals the family's full length. A spec without a separator
			// always takes the exact flag here.
			exactMatch = parts.length == ipv4PartCount && prefixLength != ipv4FullPrefix ? (ipv4RangeFlag & 1) != 0 : (ipv4ExactFlag & 1) != 0;
		} else if (network instanceof Inet6Address) {
			exactMatch = parts.length == ipv6PartCount && prefixLength != ipv6FullPrefix ? (ipv6RangeFlag & 1) != 0 : (ipv6ExactFlag & 1) != 0;
		} else {
			throw new IllegalArgumentException(unsupportedAddressMessage(errorMessageIndex, errorMessageKey ^ errorMessageKeyMask) + network.getClass().getCanonicalName());
		}

		// With exact matching the byte index is never used, because matches returns early.
		// Otherwise it is the number of whole leading bytes covered by the prefix.
		maskByteIndex = exactMatch ? noMaskByteIndex : prefixLength / bitsPerByte;
	}

	/**
	 * Type erasure makes the cast to T unchecked, so the original Throwable is thrown as is, even
	 * a checked one, without being declared. The return type only lets callers write throw
	 * rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Uses Linkage slot 0. On first use it links a call site through bootstrapHandle and stores
	 * either the site or the LinkageError. Each call then invokes the site's target with index and
	 * key. Exceptions thrown by the target pass through unchanged.
	 */
	private static String firstRangeString(int index, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 memoizes the handle to c. A reflective failure is converted to the matching
	 * LinkageError, so every later call rethrows the same error instead of retrying.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup()
								.findStatic(IpRangeMatcher.class, "c", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the parameters of c: a lookup, a name and a requested type, with an Object result.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The (int, long) to String shape used by every string call site. Linkage.site checks the
	 * linked target's type against it.
	 */
	private static MethodType decryptType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same scheme as firstRangeString, using its own slot 2.
	 */
	private static String secondRangeString(int index, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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
	 * Same scheme as firstRangeString, using its own slot 3.
	 */
	private static String thirdRangeString(int index, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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
	 * Called from every constructor. It uses slot 4 and is first reached from the static block's
	 * constructors, after loadEncryptedStrings has run.
	 */
	private static String separatorString(int index, long key) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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
	 * Builds the prefix of the IllegalArgumentException message for address types that are neither
	 * IPv4 nor IPv6. It uses slot 5.
	 */
	private static String unsupportedAddressMessage(int index, long key) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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
	 * Stores one linkage outcome per call-site slot, either a value or a LinkageError, so each
	 * slot is linked at most once in effect.
	 */
	private static final class Linkage {
		/**
		 * There are six slots: 0 and 2 to 5 hold call sites for the string helpers, and slot 1
		 * holds the bootstrap method handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet makes the first stored outcome win. A thread that loses a race returns the
		 * winner's outcome, so all threads see the same site or error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again on every access, so a failed link fails the same way each
		 * time it is used.
		 */
		Object get() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

		/**
		 * Invokes the bootstrap with the lookup, the name and the type. The result must be a
		 * CallSite whose target type equals that type (arguments[2]). Errors are rethrown as is,
		 * and anything else is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
		 * passed through an identity handle for the class in arguments[2], which converts the
		 * result to that type or fails.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned directly. Otherwise the exception is mapped to
		 * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, failing those,
		 * IncompatibleClassChangeError, with the original kept as the cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();

			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Rethrows the Throwable unchanged through an unchecked generic cast, in the same way as
		 * rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
