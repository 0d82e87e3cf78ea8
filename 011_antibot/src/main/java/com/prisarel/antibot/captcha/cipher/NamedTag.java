/*
 * Represents one named entry of a tagged binary tree format: a type byte, a name string and a
 * payload tag, read from a DataInputStream and written back in that same order. Accessors,
 * asTagList and asGroup forward to the wrapped payload, while equals and hashCode combine name and
 * payload. readNamed turns requested paths into prefix sets, seeds error placeholders and hands
 * off to readAll and readEntry, which read matching names and descend into container payloads
 * whose name is a prefix. Every text constant comes from a decodeLinked method, which lazily links
 * a cached call site through bootstrap to a(int, long); a(int, long) decrypts and memoizes entries
 * that initStrings stores during static initialization.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.MessageTextT;
import com.prisarel.antibot.ErrorDecoder;
import com.prisarel.antibot.MessageTextV;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.LiteralDecoderFive;
import com.prisarel.antibot.LiteralDecoderOne;
import com.prisarel.antibot.ChannelDecoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.MessageTextK;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.MessageTextG;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.MessageTextX;
import com.prisarel.antibot.LiteralDecoderTwo;
import com.prisarel.antibot.CipherDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.LiteralDecoderSeven;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderH;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NamedTag extends CaptchaEntry {

	/**
	 * Entry name; hashCode, equals and hasName dereference it, so a null name makes them throw
	 * NullPointerException.
	 */
	public final String name;
	/**
	 * Payload tag that supplies the type byte and body on write and receives forwarded conversion
	 * calls.
	 */
	public final com.prisarel.antibot.captcha.cipher.CaptchaCursor tag;

	/**
	 * Most static ints and longs below are set once in the static block and passed in pairs to the
	 * decodeLinked methods as slot index and key; a few are also read directly as boolean flags or
	 * loop bounds.
	 */
	private static long seedA;
	/**
	 * Memo of decrypted strings, indexed like encryptedStrings; a null slot means that index has
	 * not been decrypted yet.
	 */
	private static String[] decodedCache;
	private static int equalsFalseFlag;
	private static int seventhIndex;
	private static int loopStart;
	private static int encryptedStringCount;
	private static long seedP;
	private static int suffixMaskA;
	private static long intTableIndexJ;
	/**
	 * Base64 ciphertexts that initStrings stores and a(int, long) decodes on demand.
	 */
	private static String[] encryptedStrings;
	private static long fifthIndex;
	private static long intSeedI;
	private static int notFoundFlag;
	private static int listSizeHint;
	private static long nameKeyB;
	private static int sizeMask;
	private static long suffixSeed;
	private static int errorKey = Integer.reverse(0);
	private static int selfEqualsFlag;
	private static int suffixMaskB;
	private static long sizeSeed;
	private static long keySeed;
	private static long separatorKeyB;
	private static long counterArrayLength;
	private static int missingFlag;
	private static int fourthCounterIndex;
	private static int seedJ;
	private static int ninthIndex;
	private static int sixthIndex;
	private static long headerKey;
	private static int sizeMaskB;
	private static long timeSeedB;
	private static int foreignEqualsFlag;
	private static int headerIndex;
	private static int decodeCacheLength;
	private static long separatorKeyA;
	private static int equalsTrueFlag;
	private static long nameKeyA;
	private static int cacheLength;
	private static int typeMatchA;
	private static int hashMultiplier;
	private static int nameIndex;
	private static long seedH = Long.reverse(-3419132396870851658L);
	private static int separatorIndex;

	static {
		intSeedI = Long.reverse(-6052837899185946624L);
		seedJ = (131072 >>> 177 | 131072 << -177) & ~0;
		timeSeedB = Long.reverse(8974773777652753334L);
		listSizeHint = Integer.reverse(1073741824);
		seedA = Long.reverse(-3419132396870851658L);
		seedP = Long.reverse(-6052837899185946624L);
		loopStart = Integer.reverse(0);
		encryptedStringCount = Integer.reverse(Integer.MIN_VALUE);
		seventhIndex = (12 >>> 98 | 12 << -98) & ~0;
		intTableIndexJ = Long.reverse(8974773777652753334L);
		ninthIndex = 67108864 >>> 184 | 67108864 << ~184 + 1;
		counterArrayLength = Long.reverse(-3419132396870851658L);
		fifthIndex = Long.reverse(-6052837899185946624L);
		sixthIndex = Integer.reverse(Integer.MIN_VALUE);
		fourthCounterIndex = 9 >>> 128 | 9 << ~128 + 1;
		typeMatchA = 655360 >>> 16 | 655360 << ~16 + 1;
		notFoundFlag = (4 >>> 194 | 4 << ~194 + 1) & ~0;
		missingFlag = (0 >>> 237 | 0 << -237) & ~0;
		headerIndex = (327680 >>> 208 | 327680 << -208) & ~0;
		headerKey = Long.reverse(8974773777652753334L);
		separatorIndex = 1572864 >>> 82 | 1572864 << ~82 + 1;
		separatorKeyA = Long.reverse(-3419132396870851658L);
		separatorKeyB = Long.reverse(-6052837899185946624L);
		nameIndex = Integer.reverse(-536870912);
		nameKeyA = Long.reverse(-3419132396870851658L);
		nameKeyB = Long.reverse(-6052837899185946624L);
		sizeMask = 32768 >>> 12 | 32768 << ~12 + 1;
		sizeMaskB = Integer.reverse(-1);
		sizeSeed = Long.reverse(8974773777652753334L);
		suffixMaskA = Integer.reverse(-1879048192);
		suffixMaskB = Integer.reverse(-1);
		suffixSeed = Long.reverse(8974773777652753334L);
		selfEqualsFlag = Integer.reverse(Integer.MIN_VALUE);
		foreignEqualsFlag = Integer.reverse(0);
		equalsTrueFlag = Integer.reverse(Integer.MIN_VALUE);
		equalsFalseFlag = 0 >>> 253 | 0 << ~253 + 1;
		hashMultiplier = -1073741817 >>> 222 | -1073741817 << -222;
		cacheLength = (2621440 >>> 242 | 2621440 << ~242 + 1) & ~0;
		decodeCacheLength = Integer.reverse(1342177280);
		// Both arrays must exist before initStrings runs, because it writes into encryptedStrings
		// and later decryption writes into decodedCache.
		decodedCache = new String[cacheLength];
		encryptedStrings = new String[decodeCacheLength];
		initStrings();
	}

	/**
	 * Stores both references as given, with no null check or copy.
	 */
	public NamedTag(String name, com.prisarel.antibot.captcha.cipher.CaptchaCursor tag) {
		this.name = name;
		this.tag = tag;
	}

	public com.prisarel.antibot.captcha.cipher.CaptchaCursor getTag() {
		return tag;
	}

	public String getName() {
		return name;
	}

	/**
	 * A type byte of 0 marks an end entry and returns CaptchaEntry.EMPTY without reading a name.
	 * Otherwise the name is read before the payload, and the payload reader receives the already
	 * consumed type byte. An IOException is turned into an EncryptedText entry made of a decoded
	 * prefix plus the exception message, so callers get a value instead of an exception.
	 */
	public static CaptchaEntry readNamedTag(DataInputStream dis) {
		try {
			byte tagType = dis.readByte();
			if (tagType == 0) {
				return CaptchaEntry.EMPTY;
			}
			CaptchaCursor name = NbtIO.readStringTag(dis);
			CaptchaCursor namedTag = CaptchaCursor.readTag(tagType, dis);
			return new NamedTag(name.asString(), namedTag);
		} catch (IOException e) {
			return new EncryptedText(decodeLinked9(errorKey, seedH ^ intSeedI) + e.getMessage());
		}
	}

	/**
	 * Returns the payload rather than this wrapper, so callers see the inner tag directly.
	 */
	@Override
	public CaptchaEntry asTag() {
		return getTag();
	}

	@Override
	public NbtList asTagList() {
		return tag.asTagList();
	}

	@Override
	public CaptchaGroup asGroup() {
		return tag.asGroup();
	}

	/**
	 * Writes type, name, then body: the same order readNamedTag consumes, so output written here
	 * can be read back by it.
	 */
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		getTag().writeType(out);
		NbtIO.writeString(out, name);
		getTag().writeTo(out);
	}

	/**
	 * Emits the indent and details, then an indented line of separator, label, name and suffix,
	 * then recurses into the payload with the indent extended by another decoded string, so nested
	 * entries indent further at each level.
	 */
	@Override
	public void appendSection(StringBuilder builder, String indent) {
		builder.append(indent);
		appendDetails(builder);
		builder.append(indent)
				.append(decodeLinked6(separatorIndex, separatorKeyA ^ separatorKeyB)).append(decodeLinked5(nameIndex, nameKeyA ^ nameKeyB)).append(name).append(decodeLinked4(sizeMask & sizeMaskB, sizeSeed));
		tag.appendSection(builder, indent + decodeLinked7(suffixMaskA & suffixMaskB, suffixSeed));
	}

	@Override
	public String describeHeader() {
		return decodeLinked8(headerIndex, headerKey);
	}

	@Override
	public int hashCode() {
		// Name hash times hashMultiplier, XORed with the payload hash; the int product wraps on
		// overflow. For example, a name hash of 3 with a multiplier of 31 gives 93, which is then
		// XORed with the tag hash.
		return name.hashCode() * hashMultiplier ^ tag.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return selfEqualsFlag != 0;
		}
		if (!(o instanceof NamedTag)) {
			return foreignEqualsFlag != 0;
		}
		NamedTag namedTag = (NamedTag) o;
		return this.name.equals(namedTag.name) && this.tag.equals(namedTag.tag) ? (equalsTrueFlag & 1) != 0 : (equalsFalseFlag & 1) != 0;
	}

	@Override
	public boolean hasName(String name) {
		return this.name.equals(name);
	}

	/**
	 * The caller's paths set is passed on as the set of names still to read, and readEntry removes
	 * each name it reads, so the set is changed by this call. subPaths holds the prefixes that
	 * tell readEntry which containers to enter.
	 */
	public static Map<String, CaptchaEntry> readNamed(DataInputStream in, Set<String> paths) {
		Map<String,CaptchaEntry> result = new HashMap<>();
		Set<String> subPaths = new HashSet<>();
		for (String path : paths) {
			// String.split treats its argument as a regular expression, so the decoded separator
			// is matched as a pattern.
			String[] parts = path.split(decodeLinked0(seedJ, timeSeedB));
			String current = decodeLinked1(listSizeHint, seedA ^ seedP);
			for (int i = loopStart; i < parts.length - encryptedStringCount; i++) {
				// The separator is added only between parts, never before the first one, so parts
				// p and q build the prefixes p and then p, separator, q, as far as the loop bound
				// allows.
				if (i > 0) {
					current += decodeLinked2(seventhIndex, intTableIndexJ);
				}
				current += parts[i];
				subPaths.add(current);
			}
		}
		// every requested path starts out with an error entry until it is read
		for (String path : paths) {
			result.put(path, new EncryptedText(decodeLinked3(ninthIndex, counterArrayLength ^ fifthIndex)));
		}
		return readAll(in, result, paths, subPaths);
	}

	static boolean readEntry(DataInputStream in, Map<String, CaptchaEntry> result, Set<String> must, Set<String> contains, byte type, String name) {
		// An exact match reads the payload into result and removes the name from must, so a later
		// entry with the same name no longer takes this branch.
		if (must.contains(name)) {
			result.put(name, CaptchaCursor.readTag(type, in));
			must.remove(name);
			return sixthIndex != 0;
		} else if (contains.contains(name)) {
			// Only the two container type ids stored in fourthCounterIndex and typeMatchA are
			// searched further; for any other type nothing is read here.
			if (type == fourthCounterIndex) {
				NbtList.findInList(in, name, result, must, contains);
			} else if (type == typeMatchA) {
				CaptchaGroup.readEntries(in, name, result, must, contains);
			}
			// Each branch returns a stored flag, letting callers tell "read", "searched" and "not
			// wanted" apart.
			return notFoundFlag != 0;
		}
		return missingFlag != 0;
	}

	private static Map<String, CaptchaEntry> readAll(final DataInputStream in, final Map<String, CaptchaEntry> result, final Set<String> must, final Set<String> contains) {
		try {
			// Reads a single entry header; a type byte of 0 means end, leaving result unchanged.
			byte t = in.readByte();
			if (t != 0) {
				final com.prisarel.antibot.captcha.cipher.CaptchaCursor urlCaptcha = NbtIO.readStringTag(in);
				readEntry(in, result, must, contains, t, urlCaptcha.asString());
			}
		} catch (IOException ignored) {}
		return result;
	}

	// Decrypts and caches an entry of encryptedStrings; looked up by the name "a" from bootstrap.
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The requested key is XORed with fixed constants before it becomes DES key material, so
		// the same mixing must be kept for every stored ciphertext.
		long mixedKey = key ^ 0x35L ^ 0xbb38d7565e891cbbL;
		// Decryption runs only on the first request for an index; later calls return the memoized
		// string.
		if (decodedCache[index] == null) {
			Cipher instance;
			SecretKeyFactory instance1;
			try {
				instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				instance1 = SecretKeyFactory.getInstance(new String(new byte[]{},
						StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoderA.decipher("",
						(byte) 3, 66));
			}
			// Splits mixedKey into 8 big-endian bytes: shifting left by i1*8 and then right by 56
			// isolates byte i1. For example, 0x0102030405060708 yields the bytes 01 through 08.
			byte[] bs = new byte[8];
			bs[0] = (byte) (int) (mixedKey >>> 56);
			for (int i1 = 1; i1 < 8; i1++) {
				bs[i1] = (byte) (int) (mixedKey << i1 * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE; the IV is 8 zero bytes, matching the DES block size.
			instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
			// Base64 text is decoded to bytes, decrypted, and read as UTF-8 before being cached.
			decodedCache[index] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decodedCache[index];
	}

	// Fills encryptedStrings with the encoded values used by a(int, long).
	private static void initStrings() {
		try {
			keySeed = 7909972630310170891L;
			// Key material is derived the same way as in a(int, long), but from keySeed and a
			// single constant.
			long l = keySeed ^ 0xbb38d7565e891cbbL;
			Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] bs = new byte[8];
			bs[0] = (byte) (int) (l >>> 56);
			for (int i = 1; i < 8; i++) {
				bs[i] = (byte) (int) (l << i * 8 >>> 56);
			}
			instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
			int i = 1;
			for (int i1 = 0; i1 < i; i1++) {
				switch (i1) {
					case 0:
						encryptedStrings[0] = StringDecoderJ.decode("",
								(byte) 65, 65);
						encryptedStrings[1] = LiteralDecoderOne.decode("",
								(byte) 65, 65);
						encryptedStrings[2] = StringDecoderH.unscramble("",
								(byte) 65, 67);
						encryptedStrings[3] = StringDecoderC.reveal("",
								(byte) 65, 69);
						encryptedStrings[4] = LiteralDecoderSeven.unscramble("",
								(byte) 65, 67);
						encryptedStrings[5] = ErrorDecoder.restore("",
								(byte) 65, 70);
						encryptedStrings[6] = StringDecoderD.decipher("",
								(byte) 65, 66);
						encryptedStrings[7] = ErrorDecoder.unmask("",
								(byte) 65, 68);
						encryptedStrings[8] = LiteralDecoderFive.unmask("",
								(byte) 65, 68);
						encryptedStrings[9] = StringDecoderE.restore("",
								(byte) 65, 70);
						break;
					case 1:
						encryptedStrings[0] = ErrorMessages.restore("",
								(byte) 65, 70);
						encryptedStrings[1] = MessageTextV.decode("",
								(byte) 65, 65);
						encryptedStrings[2] = ChannelDecoder.decipher("",
								(byte) 65, 66);
						encryptedStrings[3] = ErrorMessageDecoder.reveal("",
								(byte) 65, 69);
						encryptedStrings[4] = StringDecoderC.unscramble("",
								(byte) 65, 67);
						encryptedStrings[5] = MessageTextG.decipher("",
								(byte) 65, 66);
						encryptedStrings[6] = MessageTextK.decipher("",
								(byte) 65, 66);
						encryptedStrings[7] = CipherDecoder.decode("",
								(byte) 65, 65);
						encryptedStrings[8] = MessageTextK.restore("",
								(byte) 65, 70);
						encryptedStrings[9] = MessageTextT.unmask("",
								(byte) 65, 68);
						break;
					case 2:
						encryptedStrings[0] = MessageTextV.unscramble("",
								(byte) 65, 67);
						break;
					case 4:
						encryptedStrings[0] = MessageTextX.unscramble("",
								(byte) 65, 67);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// Rethrows any failure unchecked; during class initialization this surfaces as an
			// ExceptionInInitializerError unless the failure is already an Error.
			throw rethrow(thrown);
		}
	}

	// Bootstrap for the string call sites: binds them to a(int, long).
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		try {
			// asType adapts the found method handle to the exact type the call site requested; a
			// mismatch throws, and that is reported through the catch below.
			return new MutableCallSite(lookup.findStatic(NamedTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralDecoderTwo.reveal("", (byte)114, 69), NamedTag.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			throw new RuntimeException(MessageTextX.decipher("", (byte)114, 66) + name + MessageTextG.reveal("", (byte)114, 69) + type.toString(), e);
		}
	}

	/**
	 * Generic erasure lets a checked Throwable escape without a throws clause; the
	 * RuntimeException return type only lets callers write "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Links cell 0 on first use and reuses the cached Linkage afterwards; a LinkageError raised
	 * while linking is cached too and rethrown by get() on every later call. invokeExact needs the
	 * exact (int, long) to String type, which Linkage.site has already checked.
	 */
	private static String decodeLinked0(final int first, final long second) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same lazy linking as decodeLinked0, using cell 2, because cell 1 holds the bootstrap handle.
	 */
	private static String decodeLinked1(final int first, final long second) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same pattern, using cell 3.
	 */
	private static String decodeLinked2(final int first, final long second) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same pattern, using cell 4; readNamed uses it for the placeholder text.
	 */
	private static String decodeLinked3(final int first, final long second) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same pattern, using cell 5; appendSection uses it for the text after the name.
	 */
	private static String decodeLinked4(final int first, final long second) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same pattern, using cell 6; appendSection uses it for the text before the name.
	 */
	private static String decodeLinked5(final int first, final long second) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same pattern, using cell 7; appendSection uses it for the leading separator.
	 */
	private static String decodeLinked6(final int first, final long second) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same pattern, using cell 8; appendSection uses it for the nested indent.
	 */
	private static String decodeLinked7(final int first, final long second) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same pattern, using cell 9; describeHeader uses it.
	 */
	private static String decodeLinked8(final int first, final long second) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Same pattern, using cell 10, the last of the 11 cells; readNamedTag uses it for the error
	 * prefix.
	 */
	private static String decodeLinked9(final int first, final long second) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable value) {
			throw Linkage.pass(value);
		}
	}

	/**
	 * Cell 1 caches the handle of the static bootstrap method with bootstrapType's signature.
	 * Reflective failures are converted into LinkageErrors by failure, and any resulting error is
	 * cached, so every decodeLinked call fails the same way afterwards.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NamedTag.class, "", bootstrapType()), null);
			}
			catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (final LinkageError error2) {
				linked = Linkage.keep(1, null, error2);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		// Signature a bootstrap method must have: lookup, name and requested type in, a call site
		// object out.
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringSiteType() {
		// Signature every string call site must expose: (int, long) returning String.
		return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
	}

	// Caches each lazily linked call site, or the error raised while linking it.
	private static final class Linkage {
		/**
		 * Eleven cells: index 1 holds the bootstrap handle and the other indexes hold string call
		 * sites; each cell is written at most once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first writer succeed; returning the stored value means
		 * racing threads all end up with the same Linkage.
		 */
		static Linkage keep(final int index, final Object value, final LinkageError error) {
			Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
			return Linkage.cells.get(index);
		}

		/**
		 * A cached linking error is thrown again on each access instead of retrying the link.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target type equals args[2],
		 * the requested MethodType. Errors pass through unchanged, and any other Throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			}
			catch (final Error e) {
				throw e;
			}
			catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a leading Lookup. The identity
		 * handle for the class in args[2] casts the bootstrap result to that type, throwing if it
		 * does not fit.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (final Error e) {
				throw e;
			}
			catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the checks below
		 * overwrite the IncompatibleClassChangeError fallback with the error matching the
		 * exception kind, and the original exception, or its cause, is attached as the cause.
		 */
		static LinkageError failure(final ReflectiveOperationException t) {
			if (t.getCause() instanceof LinkageError) {
				return (LinkageError)t.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(t.getMessage());
			if (t instanceof IllegalAccessException) {
				error = new IllegalAccessError(t.getMessage());
			}
			if (t instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(t.getMessage());
			}
			if (t instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(t.getMessage());
			}
			error.initCause((t.getCause() == null) ? t : t.getCause());
			return error;
		}

		/**
		 * Unchecked rethrow, like the outer rethrow, used so decodeLinked methods can throw
		 * whatever the call site target threw.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
	}
}
