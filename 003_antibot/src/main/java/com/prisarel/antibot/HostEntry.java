/*
 * Resolves a host string, optionally followed by a number after a separator, into an InetAddress
 * and tests other addresses against it. The test is either full equality or a comparison of a run
 * of leading bytes plus masked bits of the next byte. The static initializer first sets numeric
 * constants, then fills the encrypted string table through initEncodedStrings, and only then
 * builds the three shared matchers from decoded strings, so that order must hold. Each
 * decodeStringN helper lazily links a MutableCallSite through the bootstrap c to the decryptor a,
 * caching the link in its own CallSiteLinkage cell; a decrypts a table entry once and caches the
 * text.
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

public class HostEntry {
	/**
	 * Prefix value stored when exactMatch is true; matches returns before reading prefixBits in
	 * that case.
	 */
	private static int FULL_PREFIX;

	private static int EQUAL_RESULT_B;

	private static int MISMATCH_TYPE;

	/**
	 * Base64 ciphertexts, indexed the same way as decodedStrings; every slot a reads must be
	 * filled by initEncodedStrings first.
	 */
	private static String[] encodedStrings;

	private static int DECODE_COUNT;

	private static int EQUAL_RESULT_A;

	private static long KEY_LO_B;

	private static int BYTE_DIVISOR;

	private static int BYTE_MASK;

	private static int BOOT_FLAG_A;

	private static int PARTS_V6;

	private static int PORT_DEFAULT_V4;

	/**
	 * Plaintext cache: a null slot means not yet decrypted, and a fills it on the first request
	 * for that index.
	 */
	private static String[] decodedStrings;

	/**
	 * Index passed to decodeString3 to fetch the regular expression the constructor splits on.
	 */
	private static int REGEX_SPLIT_SEED = Integer.reverse(0);

	private static int SITE_ID_C;

	private static long SPLIT_SEED = Long.reverse(8690389566407326544L);

	/**
	 * Built in the static block like MATCHER_A and MATCHER_B; if any host fails to resolve, class
	 * initialization fails.
	 */
	public static final HostEntry MATCHER_C;

	private static int SHIFT_MASK;

	private static int ERROR_PREFIX_FLAG;

	private static int SITE_ID_A;

	private static long KEY_LO_E;

	private static int PARTS_V4;

	private static int FLAG_V4_A;

	/**
	 * Resolved address; its concrete class picks the IPv4 or IPv6 branch, and matches requires
	 * tested addresses to have the same class.
	 */
	private final InetAddress address;

	private static int ENCODED_COUNT;

	private static long KEY_HI_A;

	private static long KEY_HI_B;

	private static int MISMATCH_RESULT;

	private static int NO_PORT;

	private static long KEY_HI_C;

	public static final HostEntry MATCHER_B;

	private static int START_INDEX;

	private static long TABLE_KEY;

	private static long KEY_LO_D;

	/**
	 * Number parsed after the separator, or NO_PORT when there is none; matches takes its low bits
	 * through SHIFT_MASK to build the partial-byte mask.
	 */
	private final int port;

	private static long KEY_LO_A;

	/**
	 * Count of leading bytes that matches compares whole; it is also the index of the single byte
	 * compared under the mask.
	 */
	private final int prefixBits;

	private static int PORT_DEFAULT_V6;

	private static int EMPTY_RESULT;

	private static int INDEX_PORT;

	private static long KEY_LO_C;

	private static int FLAG_V6_B;

	public static final HostEntry MATCHER_A;

	private static int FLAG_V4_B;

	private static int SITE_ID_B;

	private static int INDEX_ADDRESS;

	private static int V6_DEFAULT_FLAG;

	/**
	 * When true, matches falls back to InetAddress.equals and ignores prefixBits and port.
	 */
	private final boolean exactMatch;

	static  {
		// Each constant comes from Integer.reverse, Long.reverse or a rotation written as x >>> n
		// | x << -n, where shift counts wrap modulo 32; they feed the comparisons, indexes and
		// array lengths below.
		BOOT_FLAG_A = Integer.reverse(1073741824);
		INDEX_ADDRESS = Integer.reverse(0);
		HostEntry.INDEX_PORT = Integer.reverse(Integer.MIN_VALUE);
		NO_PORT = -1 >>> 193 | -1 << ~193 + 1;
		PARTS_V4 = Integer.reverse(1073741824);
		PORT_DEFAULT_V4 = Integer.reverse(67108864);
		FLAG_V4_A = 16 >>> 100 | 16 << -100;
		FLAG_V4_B = 0 >>> 245 | 0 << ~245 + 1;
		PARTS_V6 = 128 >>> 166 | 128 << ~166 + 1;
		PORT_DEFAULT_V6 = 65536 >>> 105 | 65536 << -105;
		V6_DEFAULT_FLAG = Integer.reverse(Integer.MIN_VALUE);
		FLAG_V6_B = Integer.reverse(0);
		ERROR_PREFIX_FLAG = Integer.reverse(Integer.MIN_VALUE);
		KEY_HI_A = Long.reverse(-8603433002695378096L);
		KEY_LO_A = Long.reverse(-1152921504606846976L);
		FULL_PREFIX = Integer.reverse(-1);
		BYTE_DIVISOR = Integer.reverse(268435456);
		MISMATCH_TYPE = 0 >>> 141 | 0 << -141;
		BYTE_MASK = Integer.reverse(16711680);
		SHIFT_MASK = (3670016 >>> 83 | 3670016 << -83) & ~0;
		START_INDEX = (0 >>> 193 | 0 << -193) & ~0;
		MISMATCH_RESULT = (0 >>> 157 | 0 << -157) & ~0;
		EQUAL_RESULT_A = Integer.reverse(Integer.MIN_VALUE);
		EQUAL_RESULT_B = (0 >>> 211 | 0 << ~211 + 1) & ~0;
		EMPTY_RESULT = 2097152 >>> 149 | 2097152 << ~149 + 1;
		DECODE_COUNT = (-1610612736 >>> 189 | -1610612736 << -189) & ~0;
		ENCODED_COUNT = Integer.reverse(-1610612736);
		SITE_ID_A = (64 >>> 133 | 64 << -133) & ~0;
		HostEntry.KEY_HI_B = Long.reverse(-8603433002695378096L);
		HostEntry.KEY_HI_C = Long.reverse(-1152921504606846976L);
		HostEntry.SITE_ID_B = 6291456 >>> 245 | 6291456 << ~245 + 1;
		HostEntry.KEY_LO_B = Long.reverse(-8603433002695378096L);
		HostEntry.KEY_LO_D = Long.reverse(-1152921504606846976L);
		HostEntry.SITE_ID_C = 524288 >>> 81 | 524288 << ~81 + 1;
		HostEntry.KEY_LO_C = Long.reverse(-8603433002695378096L);
		HostEntry.KEY_LO_E = Long.reverse(-1152921504606846976L);
		// Both arrays must exist before initEncodedStrings writes encodedStrings, and
		// decodedStrings' length bounds every index a may receive.
		decodedStrings = new String[DECODE_COUNT];
		encodedStrings = new String[ENCODED_COUNT];
		// Must precede the three constructions, because their decodes read encodedStrings through
		// a.
		initEncodedStrings();
		try {
			// Each key argument is the XOR of two static longs; the constructor's
			// UnknownHostException is caught below.
			MATCHER_A = new HostEntry(decodeString0(SITE_ID_A, KEY_HI_B ^ KEY_HI_C));
			MATCHER_B = new HostEntry(decodeString1(SITE_ID_B, KEY_LO_B ^ KEY_LO_D));
			MATCHER_C = new HostEntry(decodeString2(SITE_ID_C, KEY_LO_C ^ KEY_LO_E));
		} catch (UnknownHostException e) {
			// An exception escaping a static initializer fails class initialization, so later uses
			// of HostEntry raise NoClassDefFoundError.
			throw new RuntimeException(e);
		}
	}

	// Bootstrap method, looked up by name; links call sites to the static string decoder a(int, long).
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType paramMethodType) {
		try {
			// Finds the static method with a one-character name and a descriptor built at runtime,
			// then adapts it with asType to the type the call site requests. The name argument
			// only appears in the error message, and any failure becomes a RuntimeException.
			return new MutableCallSite(lookup.findStatic(HostEntry.class, new String(new byte[]{(byte)'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsB.E("\u0533\u0555\u0557\u0537\u055b\u057a\u0572\u0588\u0574\u0543\u0581\u0577\u0585\u057f\u0548\u056d\u058f\u058e\u0586\u058c\u0586\u055b", (byte)'O', 69), HostEntry.class.getClassLoader())).asType(paramMethodType));
		} catch (Exception e) {
			throw new RuntimeException(MethodTypeDecoder.A("\u0180\u018d\u018c\u014f\u018f\u018b\u0186\u018f\u019a\u0189\u0156\u0189\u0197\u019e\u0194\u018e\u019c\u01a2\u015e\u04d9\u04c4\u04eb\u04d3\u04fd\u04ea\u04e7\u04f0\u04fd\u04fd\u0503\u04f9\u04dc\u0177", (byte)'O', 65) + name + MethodTypeDecoder.F("\u0545", (byte)'O', 70) + paramMethodType.toString(), e);
		}
	}

	public HostEntry(String host) throws UnknownHostException {
		// The split pattern comes from decodeString3; a null host throws NullPointerException
		// here.
		String[] parts = host.split(decodeString3(REGEX_SPLIT_SEED, SPLIT_SEED));
		String hostName;
		int port;
		// The second piece is parsed only when the split yields exactly BOOT_FLAG_A parts;
		// otherwise the whole input is the host name and port stays NO_PORT. A non-numeric suffix
		// makes parseInt throw NumberFormatException.
		if (parts.length == BOOT_FLAG_A) {
			hostName = parts[INDEX_ADDRESS];
			port = Integer.parseInt(parts[INDEX_PORT]);
		} else {
			hostName = host;
			port = NO_PORT;
		}

		// For a name that is not a literal, getByName can perform a DNS lookup, and it throws
		// UnknownHostException when resolution fails.
		this.address = InetAddress.getByName(hostName);
		boolean exactMatch;
		if (this.address instanceof Inet4Address) {
			// The flag's low bit decides: FLAG_V4_B applies when the part count equals PARTS_V4
			// and port differs from PORT_DEFAULT_V4; otherwise FLAG_V4_A applies.
			exactMatch = parts.length == PARTS_V4 && port != PORT_DEFAULT_V4 ? (FLAG_V4_B & 1) != 0 : (FLAG_V4_A & 1) != 0;
		} else {
			if (!(this.address instanceof Inet6Address)) {
				// Any address that is neither IPv4 nor IPv6 is rejected, with a decoded prefix
				// followed by the class name as the message.
				throw new IllegalArgumentException(decodeString4(ERROR_PREFIX_FLAG, KEY_HI_A ^ KEY_LO_A) + this.address.getClass().getCanonicalName());
			}

			// Same rule as the IPv4 branch, using PARTS_V6 and PORT_DEFAULT_V6.
			exactMatch = parts.length == PARTS_V6 && port != PORT_DEFAULT_V6 ? (FLAG_V6_B & 1) != 0 : (V6_DEFAULT_FLAG & 1) != 0;
		}

		this.exactMatch = exactMatch;
		// Integer division truncates, so port / BYTE_DIVISOR counts whole bytes; the leftover low
		// bits of port are used later in matches to form the mask.
		this.prefixBits = this.exactMatch ? FULL_PREFIX : port / BYTE_DIVISOR;
		this.port = port;
	}

	// Looked up by name from c; decrypts and caches the string at the given index.
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The effective key is the argument XORed with both constants; callers pass keys prepared
		// for this mix.
		key = key ^ 0xfL ^ 0xcad32f25af6a8447L;
		// Decryption runs only on a cache miss; repeated calls with the same index return the
		// stored string.
		if (decodedStrings[index] == null) {
			Cipher decoder;
			SecretKeyFactory secretKeyFactory;
			try {
				// The transformation and factory names are assembled from byte arithmetic at
				// runtime, and any lookup failure is rethrown as a RuntimeException.
				decoder = Cipher.getInstance(new String(new byte[]{(byte) (44 + 24), (byte) (66 + 3), (byte) (55 + 28),
						(byte) (6 + 41), (byte) (40 + 27), (byte) (53 + 13), (byte) (36 + 31), (byte) (27 + 20), 80,
						(byte) (67 + 8), (byte) (59 + 8), (byte) (55 + 28), (byte) (21 + 32), (byte) (49 + 31),
						(byte) (48 + 49), (byte) (7 + 93), (byte) (45 + 55), (byte) (44 + 61), 110, (byte) (26 + 77)},
						StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (50 + 18), 69, 83},
						StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(ChannelStringsF.B("\u0156\u0163\u0162\u0125\u0165\u0161\u015c\u0165\u0170\u015f\u012c\u015f\u016d\u0174\u016a\u0164\u0172\u0178\u0134\u04af\u049a\u04c1\u04a9\u04d3\u04c0\u04bd\u04c6\u04d3\u04d3\u04d9\u04cf\u04b2", (byte)58, 66));
			}

			byte[] keyBytes = new byte[8];
			// Key bytes are taken big-endian: byte 0 is the top eight bits, and byte i comes from
			// shifting left by i*8 and then taking the top eight bits. For example, i = 1 yields
			// bits 55 down to 48.
			keyBytes[0] = (byte)((int)(key >>> 56));

			for(int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
			}

			// Mode 2 is Cipher.DECRYPT_MODE.
			decoder.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// The table entry is Base64-decoded, decrypted and read as UTF-8; padding or block
			// errors propagate as the checked exceptions declared on a.
			decodedStrings[index] = new String(decoder.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}

		return decodedStrings[index];
	}

	public boolean matches(InetAddress address) {
		// Mixing IPv4 and IPv6 never compares bytes; the result is MISMATCH_TYPE's truth value.
		if (!this.address.getClass().equals(address.getClass())) {
			return MISMATCH_TYPE != 0;
		} else if (this.exactMatch) {
			return address.equals(this.address);
		} else {
			// getAddress gives network-order bytes: 4 for IPv4 and 16 for IPv6.
			byte[] addressOcts = address.getAddress();
			byte[] hostOcts = this.address.getAddress();
			// The int is shifted arithmetically and then narrowed, so the mask keeps only the low
			// eight bits of the shifted BYTE_MASK.
			byte lastByteMask = (byte)(BYTE_MASK >> (this.port & SHIFT_MASK));

			// For example, with prefixBits 2, bytes 0 and 1 must be equal, and byte 2 is then
			// compared under the mask; the first unequal byte returns MISMATCH_RESULT at once.
			for(int i = START_INDEX; i < this.prefixBits; ++i) {
				if (addressOcts.length < i || hostOcts.length < i || addressOcts[i] != hostOcts[i]) {
					return MISMATCH_RESULT != 0;
				}
			}

			// A zero mask means there are no leftover bits to compare, so EMPTY_RESULT decides.
			if (lastByteMask != 0) {
				return (addressOcts[this.prefixBits] & lastByteMask) == (hostOcts[this.prefixBits] & lastByteMask) ? (EQUAL_RESULT_A & 1) != 0 : (EQUAL_RESULT_B & 1) != 0;
			} else {
				return EMPTY_RESULT != 0;
			}
		}
	}

	/**
	 * Fills encodedStrings before any decode; the loop runs once, so case 0 sets slots 0 through 4
	 * from the helper calls.
	 */
	private static void initEncodedStrings() {
		try {
			TABLE_KEY = 782534082615466257L;
			long key = TABLE_KEY;
			// Mixes the key with only the second constant, unlike a, which also XORs 0xf.
			key = key ^ 0xcad32f25af6a8447L;
			Cipher decoder = Cipher.getInstance(new String(new byte[]{(byte) (57 + 11), (byte) (9 + 60),
					(byte) (52 + 31), (byte) (32 + 15), 67, 66, (byte) (61 + 6), (byte) (28 + 19), (byte) (61 + 19),
					(byte) (58 + 17), (byte) (31 + 36), (byte) (50 + 33), (byte) (24 + 29), (byte) (15 + 65),
					(byte) (41 + 56), (byte) (52 + 48), (byte) (88 + 12), (byte) (88 + 17), (byte) (45 + 65),
					(byte) (20 + 83)}, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, 83},
					StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)((int)(key >>> 56));

			for(int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
			}

			decoder.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int caseCount = 1;
			for(int caseIndex = 0; caseIndex < caseCount; ++caseIndex) {
				switch(caseIndex) {
				case 0:
					encodedStrings[0] = MessageSender.B("\u0195\u0192\u016c\u0174\u019a\u0197\u018d\u0161\u0185\u0194\u0190\u016b", (byte)'R', 66);
					encodedStrings[1] = ChannelStringsH.D("\u04ff\u04f3\u0504\u051b\u04e5\u04fd\u04e8\u04fb\u0507\u0500\u052a\u0518\u051a\u0521\u04ed\u04eb\u04ea\u0531\u050c\u04ef\u0520\u0521\u0526\u0528\u0534\u0538\u04fa\u0510\u0511\u0518\u051d\u04fe\u050c\u0516\u051d\u051a\u0504\u0545\u0500\u0549\u0521\u0524\u051e\u0513", (byte)'R', 68);
					encodedStrings[2] = AddressFilter.A("\u0199\u014f\u0188\u017b\u015b\u019b\u015a\u016c\u0173\u0176\u01a7\u019f\u0166\u019b\u019e\u0179\u018a\u0186\u0198\u016a\u01a6\u01af\u0176\u0177", (byte)'R', 65);
					encodedStrings[3] = ChannelStringsD.D("\u0520\u04ff\u04ee\u0519\u04e8\u04fe\u051a\u0501\u0509\u052a\u0518\u0520\u0518\u050c\u04fc\u051d\u052e\u050f\u0506\u052c\u04ea\u0501\u04fe\u04ff", (byte)'R', 68);
					encodedStrings[4] = CipherTextDecoder.D("\u0525\u051a\u0513\u050f\u04fd\u04f4\u04fa\u0519\u052a\u052e\u0508\u0530\u04ef\u0528\u04ef\u04f0\u0534\u051f\u0517\u0513\u04f4\u0501\u04fe\u04ff", (byte)'R', 68);
					break;
				case 1:
					encodedStrings[0] = StringDecoderC3.F("\u0546\u0550\u0585\u0543\u0576\u054c\u055a\u056d\u058c\u0549\u0571\u0556", (byte)'R', 70);
					encodedStrings[1] = ErrorMessageDecoder.D("\u04ff\u04f3\u0504\u051b\u04e5\u04fd\u04e8\u04fb\u0507\u0500\u052a\u0518\u051a\u0521\u04ed\u04eb\u04ea\u0531\u050c\u04ef\u0520\u0521\u0526\u0528\u0534\u0538\u04fa\u0510\u0511\u0518\u051d\u04fe\u04fe\u0517\u0527\u0534\u051e\u0549\u051d\u0525\u0548\u0529\u0509\u0513", (byte)'R', 68);
					encodedStrings[2] = ConfigTextLookup.D("\u0521\u04d7\u0510\u0503\u04e3\u0523\u04e2\u04f4\u04fb\u04fe\u052e\u0526\u0510\u04f9\u0527\u0503\u052d\u050c\u0505\u04ef\u0504\u0527\u04fe\u04ff", (byte)'R', 68);
					encodedStrings[3] = MethodDescriptorDecoder.F("\u0583\u0562\u0551\u057c\u054b\u0561\u057d\u0564\u056c\u058d\u057d\u058a\u0574\u0572\u0573\u058f\u0587\u058e\u0550\u057a\u0566\u057b\u0578\u0556\u0589\u057f\u059d\u05a0\u056b\u0560\u05a2\u0573", (byte)'R', 70);
					encodedStrings[4] = ChannelStringsE.D("\u0525\u051a\u0513\u050f\u04fd\u04f4\u04fa\u0519\u052a\u052e\u0509\u0520\u0523\u0507\u0527\u0526\u04ff\u04f1\u0501\u052f\u04f8\u0528\u0513\u053b\u050a\u04f9\u04f4\u053b\u0500\u053e\u04fb\u0535", (byte)'R', 68);
					break;
				case 2:
					encodedStrings[0] = TableStringDecoder.A("\u0198\u019b\u017c\u0178\u019b\u019f\u01a2\u0180\u015a\u017f\u018f\u0173\u0185\u0167\u0167\u01a2\u0167\u017e\u01a0\u0182\u0187\u019f\u0176\u0177", (byte)'R', 65);
					break;
				case 4:
					encodedStrings[0] = StringDecoderA.A("\u019c\u0177\u0196\u017e\u016e\u019b\u018c\u017e\u019e\u0185\u01a5\u0176\u0197\u0183\u019e\u0177\u016c\u01a6\u018b\u018f\u0170\u0179\u0176\u0177", (byte)'R', 65);
					break;
				default:
					break;
				}
			}

		} catch (Throwable thrown) {
			// Throws the original Throwable unwrapped, checked ones included, so static
			// initialization fails with the real cause.
			throw rethrow(thrown);
		}
	}

	/**
	 * The cast to T is erased, so the original object is thrown as is; the RuntimeException return
	 * type only lets callers write throw rethrow(...), and the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	/**
	 * Cell 0 caches either the linked CallSite or the LinkageError from linking, so a failed link
	 * rethrows the same error on every later call.
	 */
	private static String decodeString0(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, error);
			}
		}

		try {
			// invokeExact needs the exact (int, long) String shape, which asType in c guarantees
			// and the String cast matches.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			// Exceptions from a pass through unwrapped, including its checked cipher exceptions.
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches the handle to c that all the decodeStringN helpers share; a reflective failure
	 * is converted to a LinkageError and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(HostEntry.class, "c", bootstrapType()));
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	/**
	 * Must equal c's exact parameters, or findStatic fails with NoSuchMethodException.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The call-site type passed to c and checked by CallSiteLinkage.site against the linked
	 * target.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameters = new Class<?>[]{int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same linking pattern as decodeString0, using cell 2.
	 */
	private static String decodeString1(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 3; supplies the host text for MATCHER_C.
	 */
	private static String decodeString2(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 4; supplies the regular expression that the constructor splits on.
	 */
	private static String decodeString3(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 5; supplies the message prefix for unsupported address types.
	 */
	private static String decodeString4(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError from linking, never both, and cells has one
	 * slot per helper: 0 and 2 to 5 for call sites, 1 for the bootstrap handle.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

		final Object value;

		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value) {
			// compareAndSet keeps the first stored result, and a thread that loses the race reads
			// back the winner's entry, so every caller shares one value per cell.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, null));
			return cells.get(cell);
		}

		static CallSiteLinkage keep(int cell, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(null, error));
			return cells.get(cell);
		}

		/**
		 * A cached error is rethrown on each access instead of retrying the link.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * The arguments are the lookup, the name and the expected type, in that order. A result
		 * that is not a CallSite, or a target whose type differs from arguments[2], is wrapped in
		 * BootstrapMethodError, while Errors from the bootstrap pass through unchanged.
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
		 * A LinkageError cause is returned as is; otherwise the exception type picks
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
		 * IncompatibleClassChangeError as the default. The cause is set to the underlying cause,
		 * or to the exception itself when there is none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			if (thrown.getCause() instanceof LinkageError) {
				error = (LinkageError)thrown.getCause();
			} else {
				error = new IncompatibleClassChangeError(thrown.getMessage());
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
			}

			return error;
		}

		/**
		 * Same erased-cast throw as rethrow, letting the helpers rethrow any Throwable without
		 * declaring it.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
