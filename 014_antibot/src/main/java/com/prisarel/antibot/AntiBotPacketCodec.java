/*
 * Serializes and deserializes an array of ArchiveEntry records on a Netty ByteBuf: each entry has
 * fixed-width numbers, two strings, a flag, four varint-prefixed LoginAttempt lists and two longs,
 * and encode and decode4 must keep the same field order. Error texts are kept as Base64 DES
 * ciphertext in encodedStrings, which the static initializer fills. Each text helper links a
 * MutableCallSite once through the bootstrap method c, whose target is the static decryptor a, and
 * caches that site or its linkage error in CallSiteLinkage.cells. Method a then decrypts the
 * requested entry on first use and memoizes it in decodedStrings.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotPacketCodec implements PacketCodec {

	/**
	 * Java masks an int shift distance to its low five bits, so >>> 154 shifts by 26 and << -154
	 * shifts by 6. That makes 67108864 (2^26) >>> 26 equal to 1 and 2^26 << 6 overflow to 0, so 1
	 * | 0, masked with ~0, gives 1, the array size used by the single-entry constructor.
	 */
	private static int elementCount = (67108864 >>> 154 | 67108864 << -154) & ~0; // 1
	/**
	 * Slot in which the single-entry constructor stores its entry.
	 */
	private static int firstIndex = 0;
	/**
	 * Set by a constructor or replaced wholesale by decode4, and read by encode, so it must be
	 * non-null before encode runs.
	 */
	private ArchiveEntry[] records;

	public AntiBotPacketCodec() {}

	/**
	 * Reads a varint count followed by that many (long timestamp, limited string, varint attempts)
	 * triples, the layout that writeProfiles produces.
	 */
	public LoginAttempt[] readProfiles(ByteBuf buf, int version) {
		final int length = ByteBufCodec2.readVarInt(buf);

		// Counts above 10 are rejected before the array is allocated, so a large prefix cannot
		// force a large allocation; the message text comes from encrypted entry 2.
		if (length > 10) {
			throw new DecoderException(AntiBotPacketCodec.historySizeText(2, historySizeKey ^ historySizeMask) + length);
		}

		LoginAttempt[] profiles = new LoginAttempt[length];
		for (int i = 0; i < length; i++) {
			long s = buf.readLong();
			// Negative timestamps abort the whole decode with the text of entry 3.
			if (s < 0) {
				throw new DecoderException(AntiBotPacketCodec.timestampText(3, timestampKey ^ timestampMask));
			}
			// A limit of 1024 is passed; a null result is treated as a failed read and reported
			// with entry 4.
			String username = ByteBufCodec2.readStringLimited(buf, 1024);
			if (username == null) {
				throw new DecoderException(AntiBotPacketCodec.usernameText(4, usernameKey ^ usernameMask));
			}
			int accountsSize = ByteBufCodec2.readVarInt(buf);

			profiles[i] = new LoginAttempt(s, username, accountsSize);
		}
		return profiles;
	}

	/**
	 * Returns the field itself, so changes made through the returned array show up in a later
	 * encode.
	 */
	public ArchiveEntry[] getRecords() {
		return records;
	}

	@Override
	public void decode4(ByteBuf buf, int version) {
		// The count is 0..65535, which matches the range that encode accepts.
		final int records2 = buf.readUnsignedShort();

		records = new ArchiveEntry[records2];
		for (int i = 0; i < records2; i++) {
			// Java evaluates constructor arguments left to right, so the reads happen in exactly
			// this order, mirroring encode's writes; each of the four profile lists may hold at
			// most 10 entries.
			records[i] = new ArchiveEntry(
					buf.readUnsignedMedium(),
					ByteBufCodec2.readString(buf),
					ByteBufCodec2.readString(buf),
					buf.readBoolean(),
					buf.readUnsignedMedium(),
					buf.readUnsignedMedium(),
					readProfiles(buf, version),
					readProfiles(buf, version),
					readProfiles(buf, version),
					readProfiles(buf, version),
					buf.readLong(),
					buf.readLong());
		}
	}

	/**
	 * Keeps a reference to the given array rather than a copy.
	 */
	public AntiBotPacketCodec(final ArchiveEntry[] records) {
		this.records = records;
	}

	/**
	 * Writes the count as a varint, then each attempt's timestamp, name (limit 256) and attempt
	 * count. readProfiles rejects more than 10 entries, so lists must stay within that size to be
	 * read back.
	 */
	public void writeProfiles(final ByteBuf buf, final int version, final LoginAttempt[] profiles) {
		ByteBufCodec2.writeVarInt(buf, profiles.length);
		for (LoginAttempt profile : profiles) {
			buf.writeLong(profile.timestamp);
			ByteBufCodec2.writeStringLimited(buf, profile.username, 256);
			ByteBufCodec2.writeVarInt(buf, profile.attempts);
		}
	}

	@Override
	public void encode(ByteBuf buf, int version) {
		// 65535 is the largest count that fits the unsigned short read by decode4; the message
		// joins encrypted entries 0 and 1 with the actual length.
		if (records.length > 65535) {
			throw new IllegalArgumentException(AntiBotPacketCodec.recordsText(0, recordsKey) + records.length
					+ AntiBotPacketCodec.limitText(1, limitKey) + 65534 + 1);
		}
		// writeShort keeps the low 16 bits: 300 is written as 0x012C and 65535 as 0xFFFF, and
		// readUnsignedShort returns 300 and 65535 respectively.
		buf.writeShort(records.length);
		for (ArchiveEntry ep : records) {
			// Medium fields keep only the low 24 bits, so flags, offset and length must be in
			// 0..16777215 to come back unchanged through readUnsignedMedium.
			buf.writeMedium(ep.flags);
			ByteBufCodec2.writeString(buf, ep.label);
			ByteBufCodec2.writeString(buf, ep.path);
			buf.writeBoolean(ep.compressed);
			buf.writeMedium(ep.offset);
			buf.writeMedium(ep.length);
			writeProfiles(buf, version, ep.primaryEntries);
			writeProfiles(buf, version, ep.secondaryEntries);
			writeProfiles(buf, version, ep.tertiaryEntries);
			writeProfiles(buf, version, ep.quaternaryEntries);
			buf.writeLong(ep.timestamp);
			buf.writeLong(ep.size);
		}
	}

	/**
	 * Plaintext cache indexed like encodedStrings; each slot stays null until a decrypts it.
	 */
	private static String[] decodedStrings;

	/**
	 * Base64 DES ciphertext for the five message texts, written by initCiphers.
	 */
	private static String[] encodedStrings;

	// Keys for the encrypted message strings, set in the static initializer
	private static long historySizeKey;

	/**
	 * Each mask is XORed with its key at the call site before being passed to the text helper;
	 * recordsKey and limitKey are passed without a mask.
	 */
	private static long historySizeMask;

	private static long timestampKey;

	private static long timestampMask;

	private static long usernameKey;

	private static long usernameMask;

	private static long recordsKey;

	private static long limitKey;

	// Fills the table of encrypted message strings
	private static void initCiphers() {
		try {
			long key = 3614230260502949830L;
			key ^= 0x22df8cac51588177L;
			Cipher decodeCipher = Cipher.getInstance(new String(new byte[] {
					'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g' }, StandardCharsets.UTF_8));

			SecretKeyFactory secretKeyFactory = SecretKeyFactory
					.getInstance(new String(new byte[] { 'D', 'E', 'S' }, StandardCharsets.UTF_8));

			// The key bytes are built most significant first: byte i takes bits 63-8i down to
			// 56-8i by shifting left 8*i and then unsigned right by 56.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);

			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}

			// Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
			decodeCipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));

			int encodeIndex = 0;
			// The loop body runs with encodeIndex 0, whose case fills all five slots, 0 through 4,
			// each through a different decoder with its own arguments.
			while (encodeIndex < 1) {
				switch (encodeIndex) {
					case 0:
						encodedStrings[0] = LiteralDecoder.decrypt("\u056a\u0578\u0589\u0557\u0572\u0572\u057c\u0591\u055c\u055b\u0580\u05a7\u0565\u0585\u0577\u05a6\u0563\u0563\u0578\u056a\u0590\u0580\u0593\u05a5\u05aa\u0574\u0593\u05a0\u0574\u0599\u05a7\u05b0\u05b1\u0589\u05b2\u0589\u0592\u05ae\u057e\u0592\u05c4\u05b6\u059a\u058b",
								(byte) 103, 69);
						encodedStrings[1] = TextDecoder.decipher("\u0556\u0556\u0540\u0561\u0551\u0565\u0521\u0536\u0524\u055d\u055b\u0532",
								(byte) 103, 67);
						encodedStrings[2] = CharDecoder.unmask("\u019e\u017e\u01c1\u01a2\u01c5\u0199\u01cd\u01cc\u01ce\u019d\u01cf\u01bb\u01af\u01b2\u019c\u01a1\u01c6\u01d5\u01d4\u0192\u01ce\u01ab\u01cb\u01c8\u01ba\u01ba\u01d7\u01ad\u01cc\u01be\u01b3\u01b6\u01db\u01b4\u01e1\u01d2\u01d2\u01a1\u01d5\u01c3\u01dd\u01b8\u01cc\u01b5",
								(byte) 103, 65);
						encodedStrings[3] = StringDecoderJ.decipher("\u0530\u0537\u0525\u0544\u0561\u0525\u0565\u0554\u053f\u0522\u0562\u0537\u0562\u0568\u055b\u0550\u0553\u0570\u0570\u0564\u0561\u054e\u0571\u0578\u056a\u0573\u0535\u0579\u056e\u0568\u054d\u0550\u0578\u0581\u055e\u0557\u0565\u0551\u0563\u0586\u053d\u0562\u054c\u0552",
								(byte) 103, 67);
						encodedStrings[4] = SymbolDecoder.unscramble("\u0196\u0179\u01bf\u01c9\u01a5\u01bd\u01a4\u0199\u019f\u01c6\u01bc\u01a7\u01cd\u01a7\u01bf\u01ad\u01a8\u0197\u018a\u0191\u01a9\u01d4\u01c6\u01aa\u01ac\u01b4\u01a8\u01ba\u01dc\u01bc\u01b8\u01c0",
								(byte) 103, 66);
						break;
					case 1:
						encodedStrings[0] = MessageDecoder.decipher("\u0531\u053f\u0550\u051e\u0539\u0539\u0543\u0558\u0523\u0522\u0547\u056e\u052c\u054c\u053e\u056d\u052a\u052a\u053f\u0531\u0557\u0547\u055a\u056c\u0571\u053b\u055a\u0567\u053b\u0560\u056e\u0577\u0556\u0577\u054f\u0586\u0575\u0589\u0587\u057a\u057c\u0561\u057f\u0552",
								(byte) 103, 67);
						encodedStrings[1] = StringDecoder104.reveal("\u0585\u055c\u0588\u055c\u057e\u0599\u055b\u0594\u0573\u0562\u0598\u056b",
								(byte) 103, 70);
						encodedStrings[2] = LabelDecoder.decipher("\u053b\u051b\u055e\u053f\u0562\u0536\u056a\u0569\u056b\u053a\u056c\u0558\u054c\u054f\u0539\u053e\u0563\u0572\u0571\u052f\u056b\u0548\u0568\u0565\u0557\u0557\u0574\u054a\u0569\u055b\u0550\u0553\u055f\u0552\u0578\u0556\u053f\u0567\u0547\u057b\u0555\u0577\u054c\u0552",
								(byte) 103, 67);
						encodedStrings[3] = TokenDecoder.reveal("\u0569\u0570\u055e\u057d\u059a\u055e\u059e\u058d\u0578\u055b\u059b\u0570\u059b\u05a1\u0594\u0589\u058c\u05a9\u05a9\u059d\u059a\u0587\u05aa\u05b1\u05a3\u05ac\u056e\u05b2\u05a7\u05a1\u0586\u0589\u0587\u0592\u058f\u05c0\u05b8\u0590\u05b1\u05b5\u05a5\u057c\u0581\u058b",
								(byte) 103, 70);
						encodedStrings[4] = SymbolDecoder.unmask("\u0196\u0179\u01bf\u01c9\u01a5\u01bd\u01a4\u0199\u019f\u01c6\u01bc\u01a7\u01cd\u01a7\u01bf\u01ad\u01a8\u0197\u018a\u0191\u01a9\u01ca\u019a\u01a5\u01a9\u01d4\u01b3\u01cd\u019f\u01bd\u01dd\u01b1\u01e2\u01d7\u01c1\u01bb\u01aa\u01dc\u01bb\u01c3\u01c0\u01b8\u01ee\u01b5",
								(byte) 103, 65);
						break;
					case 2:
						encodedStrings[0] = PhraseDecoder.unscramble("\u01b2\u0199\u01bc\u01bc\u01c7\u0196\u01b6\u01bc\u01c1\u01c5\u01c8\u018b\u01c1\u01c0\u01ac\u018b\u0190\u01a8\u01cd\u01d6\u01da\u01c9\u0192\u01b3\u01b2\u01dd\u01ae\u01c1\u01d5\u01dc\u01d6\u01ce",
								(byte) 103, 66);
						break;
					case 4:
						encodedStrings[0] = WordDecoder.unmask("\u01c5\u01a1\u01bc\u017f\u0183\u01c7\u01a2\u0195\u01b8\u01c0\u018a\u0199\u01a9\u01bf\u01c7\u01d6\u01b6\u0190\u01a2\u0191\u0190\u0198\u0196\u01ae\u01a9\u01b3\u01dc\u01e1\u01dd\u01cf\u01d0\u01e0",
								(byte) 103, 65);
						break;
					default:
						break;
				}
				++encodeIndex;
			}
		} catch (Throwable throwable) {
			// Any failure is rethrown unchecked; because this runs from the static initializer,
			// the class fails to initialize.
			AntiBotPacketCodec.sneakyThrow(throwable);
		}
	}

	// Bootstrap method; looked up by its name "c" in bootstrapHandle()
	private static Object c(final MethodHandles.Lookup lookup, final String methodName,
			final MethodType methodType) {
		// Looks up the static method named by the one-byte array, with a type parsed from a
		// decoded descriptor using this class's loader. It adapts that method to the requested
		// methodType with asType and wraps it in a MutableCallSite, and CallSiteLinkage.site then
		// checks that the target type equals the requested type. methodName is used only in the
		// failure message.
		try {
			return new MutableCallSite(lookup.findStatic(AntiBotPacketCodec.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(
							StringDecoderJ.decode("\u0455\u0477\u0479\u0459\u047d\u049c\u0494\u04aa\u0496\u0465\u04a3\u0499\u04a7\u04a1\u046a\u048f\u04b1\u04b0\u04a8\u04ae\u04a8\u047d",
									(byte) 40, 68),
							AntiBotPacketCodec.class.getClassLoader())).asType(methodType));
		} catch (Exception e) {
			// CallSiteLinkage.site wraps this RuntimeException in a BootstrapMethodError, which
			// the text helpers cache as a LinkageError.
			throw new RuntimeException(
					StringDecoder104.decode("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u07f2\u0800\u07fd\u07ff\u0806\u07eb\u07fc\u07da\u0810\u07fc\u080e\u0803\u07e0\u07e8\u0488",
							(byte) 40, 68)
							+ methodName + StringDecoder08.decrypt("\u051e", (byte) 40, 69) + methodType.toString(), e);
		}
	}

	public AntiBotPacketCodec(final ArchiveEntry ep) {
		// elementCount is 1, so this builds a one-element array holding ep at index 0.
		ArchiveEntry[] _records = new ArchiveEntry[elementCount];
		_records[firstIndex] = ep;
		records = _records;
	}

	/**
	 * The cast to T is erased, so the original throwable, checked or not, is thrown unchanged
	 * without being declared; the return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	// Decrypts and caches a message string; looked up by its name "a" from the bootstrap method
	private static String a(int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The DES key is the incoming key XORed with 0x1a and with the same constant that
		// initCiphers uses.
		long mixedKey = key;
		mixedKey ^= 0x1aL;
		mixedKey ^= 0x22df8cac51588177L;
		// Once a slot is filled, later calls return it without using key. Nothing synchronizes
		// this check, so two threads may both decrypt the slot and store the result.
		if (AntiBotPacketCodec.decodedStrings[index] == null) {
			Cipher decodeCipher;
			SecretKeyFactory secretKeyFactory;
			try {
				decodeCipher = Cipher.getInstance(new String(
						new byte[] { 'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g' },
						StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory
						.getInstance(new String(new byte[] { 'D', 'E', 'S' }, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoder05.decode(
						"\u0481\u048e\u048d\u0450\u0490\u048c\u0487\u0490\u049b\u048a\u0457\u048a\u0498\u049f\u0495\u048f\u049d\u04a3\u045f\u07e3\u07f1\u07ee\u07f0\u07f7\u07dc\u07ed\u07cb\u0801\u07ed\u07ff\u07f4\u07d1\u07d9",
						(byte) 35, 68));
			}

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (mixedKey >>> 56);

			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
			}

			decodeCipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			// The slot is Base64-decoded first and then DES-CBC decrypted, and the resulting bytes
			// are read as UTF-8.
			AntiBotPacketCodec.decodedStrings[index] = new String(
					decodeCipher.doFinal(Base64.getDecoder().decode(AntiBotPacketCodec.encodedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return AntiBotPacketCodec.decodedStrings[index];
	}

	static {
		// Order matters: the keys and both arrays must exist before initCiphers writes into
		// encodedStrings, or that write would throw NullPointerException.
		recordsKey = Long.reverse(4321060612328789068L);
		limitKey = Long.reverse(4321060612328789068L);
		historySizeKey = Long.reverse(7203364373845906508L);
		historySizeMask = Long.reverse(6341068275337658368L);
		timestampKey = Long.reverse(7203364373845906508L);
		timestampMask = Long.reverse(6341068275337658368L);
		usernameKey = Long.reverse(7203364373845906508L);
		usernameMask = Long.reverse(6341068275337658368L);
		decodedStrings = new String[5];
		encodedStrings = new String[5];
		AntiBotPacketCodec.initCiphers();
	}

	/**
	 * Uses cell 0. The first call links a site through the bootstrap handle with siteType
	 * (int,long)String, and a LinkageError is cached in the cell, so every later call rethrows
	 * that same error.
	 */
	private static String historySizeText(int key, long key2) {
		CallSiteLinkage linked = (CallSiteLinkage) AntiBotPacketCodec.CallSiteLinkage.
				cells.get(0);
		if (linked == null) {
			try {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(0,
						AntiBotPacketCodec.CallSiteLinkage.site(AntiBotPacketCodec.bootstrapHandle(), MethodHandles.lookup(),
								"\u3e80", AntiBotPacketCodec.siteType()),
						null));
			} catch (LinkageError error) {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(0, null, error));
			}
		}
		try {
			// invokeExact needs the call's static type to be exactly (int,long)String, which the
			// String cast and the int and long arguments provide; anything the target throws is
			// passed on unchanged.
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(key, key2));
		} catch (Throwable thrown) {
			throw AntiBotPacketCodec.CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking it. cells has six
	 * slots: 0 history size, 1 bootstrap handle, 2 timestamp, 3 username, 4 records, 5 limit.
	 */
	private static final class CallSiteLinkage {

		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<AntiBotPacketCodec.CallSiteLinkage> cells = new AtomicReferenceArray<AntiBotPacketCodec.CallSiteLinkage>(6);

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static AntiBotPacketCodec.CallSiteLinkage keep(int cell, Object value,
				LinkageError error) {
			// compareAndSet keeps the first stored linkage, and racing threads read back the
			// winner, so all callers share one result per cell.
			cells.compareAndSet(cell, null,
					new AntiBotPacketCodec.CallSiteLinkage(value, error));
			return (AntiBotPacketCodec.CallSiteLinkage.cells.get(cell));
		}

		Object get() {
			// A cached failure is rethrown on every access instead of linking again.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * arguments are the lookup, the name and the MethodType. The result must be a CallSite
		 * whose target type equals arguments[2]; other Errors pass through, and any other
		 * throwable becomes a BootstrapMethodError.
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {

				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
		 * returned as is; otherwise the matching subtype is chosen, with
		 * IncompatibleClassChangeError as the default, and its cause is set to the original cause
		 * or, if there is none, to the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return ((LinkageError) thrown.getCause());
			}
			LinkageError error = new IncompatibleClassChangeError(
					thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = (new IllegalAccessError(
						thrown.getMessage()));
			}
			if (thrown instanceof NoSuchMethodException) {
				error = (new NoSuchMethodError(
						thrown.getMessage()));
			}
			if (thrown instanceof NoSuchFieldException) {
				error = (new NoSuchFieldError(
						thrown.getMessage()));
			}
			error.initCause(thrown.getCause() == null
					? thrown
							: thrown.getCause());
			return (error);
		}

		/**
		 * Uses the same erased-cast rethrow as sneakyThrow, so checked exceptions from invokeExact
		 * escape undeclared.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw ((T) thrown);
		}
	}

	/**
	 * Uses cell 1. It resolves c by name with bootstrapType, caching the handle, or a converted or
	 * direct LinkageError, for all text helpers.
	 */
	private static MethodHandle bootstrapHandle() {
		AntiBotPacketCodec.CallSiteLinkage linked = (AntiBotPacketCodec.CallSiteLinkage.cells.get(1));
		if (linked == null) {
			try {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(1,
						MethodHandles.lookup()
						.findStatic(AntiBotPacketCodec.class, "c", AntiBotPacketCodec.bootstrapType()),
						null));
			} catch (ReflectiveOperationException thrown) {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(1, null,
						AntiBotPacketCodec.CallSiteLinkage.failure(thrown)));
			} catch (LinkageError error) {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(1, null, error));
			}
		}
		return ((MethodHandle) linked.get());
	}

	/**
	 * (Lookup, String, MethodType)Object, which matches c's signature.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String
				.class, MethodType.class };
		return (MethodType.methodType(Object.class, (Class<?>[]) parameters));
	}

	/**
	 * (int, long)String, which matches a's signature and the invokeExact calls.
	 */
	private static MethodType siteType() {
		Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
		return (MethodType.methodType(String.class, (Class<?>[]) parameters));
	}

	/**
	 * Same linking and invocation as historySizeText, but uses cell 2; its arguments select entry
	 * 3.
	 */
	private static String timestampText(int key, long key2) {
		AntiBotPacketCodec.CallSiteLinkage linked = (AntiBotPacketCodec.CallSiteLinkage.cells.get(2));
		if (linked == null) {
			try {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(2,
						AntiBotPacketCodec.CallSiteLinkage.site(AntiBotPacketCodec.bootstrapHandle(), MethodHandles.lookup(),
								"\u3e83", AntiBotPacketCodec.siteType()),
						null));
			} catch (LinkageError error) {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(2, null, error));
			}
		}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(key, key2));
		} catch (Throwable thrown) {
			throw AntiBotPacketCodec.CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern using cell 3; its arguments select entry 4.
	 */
	private static String usernameText(int key, long key2) {
		AntiBotPacketCodec.CallSiteLinkage linked = (AntiBotPacketCodec.CallSiteLinkage.cells.get(3));
		if (linked == null) {
			try {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(3,
						AntiBotPacketCodec.CallSiteLinkage.site(AntiBotPacketCodec.bootstrapHandle(), MethodHandles.lookup(),
								"\u3e86", AntiBotPacketCodec.siteType()),
						null));
			} catch (LinkageError error) {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(3, null, error));
			}
		}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(key, key2));
		} catch (Throwable thrown) {
			throw AntiBotPacketCodec.CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern using cell 4; its arguments select entry 0.
	 */
	private static String recordsText(int key, long key2) {
		AntiBotPacketCodec.CallSiteLinkage linked = (AntiBotPacketCodec.CallSiteLinkage.cells.get(4));
		if (linked == null) {
			try {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(4,
						AntiBotPacketCodec.CallSiteLinkage.site(AntiBotPacketCodec.bootstrapHandle(), MethodHandles.lookup(),
								"\u3e80", AntiBotPacketCodec.siteType()),
						null));
			} catch (LinkageError error) {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(4, null, error));
			}
		}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(key, key2));
		} catch (Throwable thrown) {
			throw AntiBotPacketCodec.CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same pattern using cell 5; its arguments select entry 1.
	 */
	private static String limitText(int key, long key2) {
		AntiBotPacketCodec.CallSiteLinkage linked = (AntiBotPacketCodec.CallSiteLinkage.cells.get(5));
		if (linked == null) {
			try {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(5,
						AntiBotPacketCodec.CallSiteLinkage.site(AntiBotPacketCodec.bootstrapHandle(), MethodHandles.lookup(),
								"\u3e83", AntiBotPacketCodec.siteType()),
						null));
			} catch (LinkageError error) {
				linked = (AntiBotPacketCodec.CallSiteLinkage.keep(5, null, error));
			}
		}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(key, key2));
		} catch (Throwable thrown) {
			throw AntiBotPacketCodec.CallSiteLinkage.pass(thrown);
		}
	}
}
