/*
 * Keeps a map from string keys to byte arrays for one named store and persists it as a binary
 * file: a version int, an entry count, then per entry a UTF key, a length int and the raw bytes.
 * The constructor loads at once; when the file is absent, the store is migrated from an older
 * text-keyed file in the same directory, saved in the new format, and the old file is removed.
 * Typed getters and setters wrap the byte arrays: strings as UTF-8, bytes and booleans as one-byte
 * arrays. Error and file-name texts come from small static helpers that lazily link a call site to
 * method a, which decrypts a stored string and memoizes it. Every public instance method is
 * synchronized on the instance, and setters change memory only until save() runs.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Changes made through the setters exist only in memory until save() writes them, while load()
 * discards them and rereads the file.
 */
public class ConfigEditor {
	private static final int initFlag;
	private static int nullStringIndex = Integer.reverse(0);
	private static int nullStringMask = (-1 >>> 99 | -1 << ~99 + 1) & ~0;
	private static long nullStringKey;
	private static int defaultBoolean;
	private static int trueStoredByte;
	private static int trueBits;
	private static int falseBits;
	private static int trueByte;
	private static int falseByte;
	private static int firstByteIndex;
	private static int singleByteLength;
	private static int singleByteIndex;
	private static int nullBytesIndex;
	private static long nullBytesKey;
	private static long nullBytesKeyMask;
	private static int readOptionCount;
	private static int versionPrefixIndex;
	private static int versionPrefixMask;
	private static long versionPrefixKey;
	private static int versionMiddleIndex;
	private static long versionMiddleKey;
	private static long versionMiddleKeyMask;
	private static int versionSuffixIndex;
	private static int versionSuffixMask;
	private static long versionSuffixKey;
	private static int supportedVersion;
	private static int firstEntryIndex;
	private static int dataInputCloseIndex;
	private static int dataInputFailIndex;
	private static int inputCloseIndex;
	private static int inputFailIndex;
	private static int legacySuffixIndex;
	private static int legacySuffixMask;
	private static long legacySuffixKey;
	private static int legacyPathIndex;
	private static int legacyPathMask;
	private static long legacyPathKey;
	private static int legacySeparator;
	private static int keySeparator;
	private static int loadErrorPrefixIndex;
	private static int loadErrorPrefixMask;
	private static long loadErrorPrefixKey;
	private static int loadErrorSuffixIndex;
	private static long loadErrorSuffixKey;
	private static long loadErrorSuffixKeyMask;
	private static int logArgumentCount;
	private static int writeOptionCount;
	private static int fileVersion;
	private static int dataOutputCloseIndex;
	private static int dataOutputFailIndex;
	private static int outputCloseIndex;
	private static int outputFailIndex;
	private static int saveErrorPrefixIndex;
	private static long saveErrorPrefixKey;
	private static int saveErrorSuffixIndex;
	private static long saveErrorSuffixKey;
	private static long saveErrorSuffixKeyMask;
	private static int decryptedStringCount;
	private static int encryptedStringCount;
	private static int initFlagValue;
	/**
	 * Store name; load() lowercases it to build the file name of the older store it migrates from.
	 */
	private final String name;
	/**
	 * Target file; its parent directory is also where the older store is looked for.
	 */
	private final File file;
	/**
	 * Base64 ciphertexts filled by initStrings; method a decrypts the slot selected by its index.
	 */
	private static String[] stringCache;
	/**
	 * Memo of plaintexts, one per index of a; a null slot means that index has not been decrypted
	 * yet.
	 */
	private static String[] decryptedStrings;
	private static long encKey;
	/**
	 * Live entries; getBytes and setBytes hand out and store the caller's arrays themselves, so
	 * mutating such an array changes the stored value.
	 */
	private final Map<String, byte[]> entries;

	static {
		nullStringKey = Long.reverse(7551073697800597961L);
		defaultBoolean = 0 >>> 30 | 0 << ~30 + 1;
		trueStoredByte = (4194304 >>> 214 | 4194304 << ~214 + 1) & ~0;
		trueBits = 128 >>> 135 | 128 << ~135 + 1;
		falseBits = 0 >>> 108 | 0 << -108;
		trueByte = Integer.reverse(Integer.MIN_VALUE);
		falseByte = Integer.reverse(0);
		firstByteIndex = Integer.reverse(0);
		singleByteLength = 1 >>> 0 | 1 << ~0 + 1;
		singleByteIndex = Integer.reverse(0);
		nullBytesIndex = (16384 >>> 142 | 16384 << ~142 + 1) & ~0;
		nullBytesKey = Long.reverse(3227618055524921801L);
		nullBytesKeyMask = Long.reverse(4899916394579099648L);
		readOptionCount = (0 >>> 120 | 0 << -120) & ~0;
		versionPrefixIndex = (524288 >>> 178 | 524288 << ~178 + 1) & ~0;
		versionPrefixMask = Integer.reverse(-1);
		versionPrefixKey = Long.reverse(7551073697800597961L);
		versionMiddleIndex = Integer.reverse(-1073741824);
		versionMiddleKey = Long.reverse(3227618055524921801L);
		versionMiddleKeyMask = Long.reverse(4899916394579099648L);
		versionSuffixIndex = (1048576 >>> 82 | 1048576 << ~82 + 1) & ~0;
		versionSuffixMask = -1 >>> 146 | -1 << ~146 + 1;
		versionSuffixKey = Long.reverse(7551073697800597961L);
		supportedVersion = Integer.reverse(0);
		firstEntryIndex = 0 >>> 16 | 0 << -16;
		dataInputCloseIndex = (0 >>> 35 | 0 << ~35 + 1) & ~0;
		dataInputFailIndex = (0 >>> 43 | 0 << ~43 + 1) & ~0;
		inputCloseIndex = (0 >>> 59 | 0 << -59) & ~0;
		inputFailIndex = (0 >>> 114 | 0 << ~114 + 1) & ~0;
		legacySuffixIndex = Integer.reverse(-1610612736);
		legacySuffixMask = -1 >>> 111 | -1 << -111;
		legacySuffixKey = Long.reverse(7551073697800597961L);
		legacyPathIndex = Integer.reverse(1610612736);
		legacyPathMask = Integer.reverse(-1);
		legacyPathKey = Long.reverse(7551073697800597961L);
		legacySeparator = 29696 >>> 169 | 29696 << -169;
		keySeparator = Integer.reverse(1946157056);
		loadErrorPrefixIndex = Integer.reverse(-536870912);
		loadErrorPrefixMask = Integer.reverse(-1);
		loadErrorPrefixKey = Long.reverse(7551073697800597961L);
		loadErrorSuffixIndex = 524288 >>> 240 | 524288 << -240;
		loadErrorSuffixKey = Long.reverse(3227618055524921801L);
		loadErrorSuffixKeyMask = Long.reverse(4899916394579099648L);
		logArgumentCount = Integer.reverse(0);
		writeOptionCount = (0 >>> 234 | 0 << -234) & ~0;
		fileVersion = (0 >>> 155 | 0 << ~155 + 1) & ~0;
		dataOutputCloseIndex = (0 >>> 81 | 0 << -81) & ~0;
		dataOutputFailIndex = (0 >>> 242 | 0 << -242) & ~0;
		outputCloseIndex = (0 >>> 185 | 0 << ~185 + 1) & ~0;
		outputFailIndex = 0 >>> 141 | 0 << -141;
		saveErrorPrefixIndex = Integer.reverse(-1879048192);
		saveErrorPrefixKey = Long.reverse(7551073697800597961L);
		saveErrorSuffixIndex = Integer.reverse(1342177280);
		saveErrorSuffixKey = Long.reverse(3227618055524921801L);
		saveErrorSuffixKeyMask = Long.reverse(4899916394579099648L);
		decryptedStringCount = Integer.reverse(-805306368);
		encryptedStringCount = 2816 >>> 72 | 2816 << ~72 + 1;
		initFlagValue = 0 >>> 97 | 0 << -97;
		// Both arrays must exist before initStrings runs, because it writes into stringCache by
		// index.
		decryptedStrings = new String[decryptedStringCount];
		stringCache = new String[encryptedStringCount];
		initStrings();
		// Assigned last, after initStrings has returned without throwing.
		initFlag = initFlagValue;
	}

	private static void initStrings() {
		try {
			encKey = -7814646495043169484L;
			// The stored long is XORed with a fixed mask to give the 64-bit key that feeds the key
			// bytes below.
			long actualKey = encKey ^ 0xec1c51d3b6fb59e0L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			// Splits the long into 8 big-endian bytes: byte i is (key << 8i) >>> 56, so
			// 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
			keyBytes[0] = (byte) (actualKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (actualKey << i * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE; the DES key comes from the 8 bytes above and the IV
			// is 8 zero bytes.
			cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int total = 1;
			// With total set to 1, only the index-0 branch runs, filling cache slots 0 to 10 from
			// the decoder helpers.
			for (int index = 0; index < total; index++) {
				switch (index) {
					case 0: {
						stringCache[0] = ByteStringDecoder.reveal("", (byte) 120, 70);
						stringCache[1] = MessageDecoder.reveal("", (byte) 120, 70);
						stringCache[2] = MethodNameStrings.decrypt("", (byte) 120, 66);
						stringCache[3] = ErrorFactory.decode("", (byte) 120, 65);
						stringCache[4] = DetailMessageDecoder.unscramble("", (byte) 120, 68);
						stringCache[5] = FieldNameStrings.unmask("", (byte) 120, 69);
						stringCache[6] = BootstrapErrorSuffix.decode("", (byte) 120, 65);
						stringCache[7] = MethodNameStrings.unmask("", (byte) 120, 69);
						stringCache[8] = StringDecoder14.reveal("", (byte) 120, 70);
						stringCache[9] = StringDecoder10.decode("", (byte) 120, 65);
						stringCache[10] = StringDecoderE.decrypt("", (byte) 120, 66);
						break;
					}
					case 1: {
						stringCache[0] = DescriptorDecoder2.unmask("", (byte) 120, 69);
						stringCache[1] = StringDecoderE.unscramble("", (byte) 120, 68);
						stringCache[2] = ReflectionNames.decrypt("", (byte) 120, 66);
						stringCache[3] = BootstrapErrorSuffix.unscramble("", (byte) 120, 68);
						stringCache[4] = StringDecoder04.decrypt("", (byte) 120, 66);
						stringCache[5] = DetailMessageDecoder.decipher("", (byte) 120, 67);
						stringCache[6] = StringDecoder04.unscramble("", (byte) 120, 68);
						stringCache[7] = BootstrapErrorPrefix.unmask("", (byte) 120, 69);
						stringCache[8] = DescriptorDecoder2.decipher("", (byte) 120, 67);
						stringCache[9] = StringDecoder14.decipher("", (byte) 120, 67);
						stringCache[10] = ConfigStringDecoder.decipher("", (byte) 120, 67);
						break;
					}
					case 2: {
						stringCache[0] = DetailMessageDecoder.decrypt("", (byte) 120, 66);
						break;
					}
					case 4: {
						stringCache[0] = StringDecoderK.decrypt("", (byte) 120, 66);
						break;
					}
					default:
						break;
				}
			}
		} catch (Throwable throwable) {
			// rethrow throws the original throwable unchanged, so any failure here aborts class
			// initialization.
			throw rethrow(throwable);
		}
	}

	// Bootstrap for the string call sites: links them to the static method "a"
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// The handle found is adapted with asType to the type requested at the call site, so
			// the returned MutableCallSite carries exactly that type.
			return new MutableCallSite(lookup.findStatic(ConfigEditor.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecoder10.decipher("", (byte) 64, 67),
							ConfigEditor.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// Any lookup or conversion failure becomes a RuntimeException whose message includes
			// the site name and the requested type.
			throw new RuntimeException(ConfigStringDecoder.decipher("", (byte) 64, 67) + name
					+ MessageDecoder.decipher("", (byte) 64, 67) + type.toString(), e);
		}
	}

	// Decrypts and caches a string constant; looked up by its name from the bootstrap method
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The caller's key is XORed with 0x22 and a fixed mask before being split into DES key
		// bytes, the same way as in initStrings.
		long actualKey = key ^ 0x22L ^ 0xec1c51d3b6fb59e0L;
		// Decryption happens only on the first request for an index; later calls return the
		// memoized plaintext. Calls for the same index that arrive before it is filled each
		// decrypt and write the slot.
		if (decryptedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoder06.decipher("", (byte) 87, 67));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (actualKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (actualKey << i * 8 >>> 56);
			}
			cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Base64-decodes the cached ciphertext, decrypts it and reads the plaintext bytes as
			// UTF-8.
			decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringCache[index])), StandardCharsets.UTF_8);
		}
		return decryptedStrings[index];
	}

	public ConfigEditor(final String name, final File file) {
		this.entries = new HashMap<>();
		this.name = name;
		this.file = file;
		// Loading in the constructor means a new instance already reflects the file or the
		// migrated older store.
		this.load();
	}

	public synchronized void load() {
		try {
			// Clearing first makes a reload drop keys that are no longer in the file.
			this.entries.clear();
			if (this.file.exists()) {
				final BufferedInputStream fin = ClassLocator.openInputStream(this.file, new OpenOption[readOptionCount]);
				try {
					final DataInputStream in = new DataInputStream(fin);
					try {
						final int version = in.readInt();
						// A header version above 0 raises UnsupportedOperationException, which is
						// not an IOException, so it escapes load() and the constructor instead of
						// being logged.
						if (version > 0) {
							throw new UnsupportedOperationException(versionMessagePrefix(versionPrefixIndex & versionPrefixMask, versionPrefixKey) + this.file + versionMessageMiddle(versionMiddleIndex, versionMiddleKey ^ versionMiddleKeyMask) + version + versionMessageSuffix(versionSuffixIndex & versionSuffixMask, versionSuffixKey) + supportedVersion);
						}
						// A negative or zero count reads no entries. A duplicate key in the file
						// keeps its last value, because put replaces it.
						for (int size = in.readInt(), i = firstEntryIndex; i < size; ++i) {
							final String key = in.readUTF();
							// A negative length throws NegativeArraySizeException. A length beyond
							// the file's end makes readFully throw EOFException, which is logged
							// below.
							final byte[] array = new byte[in.readInt()];
							in.readFully(array);
							// Entries go in one at a time, so a read that fails midway leaves the
							// entries read before the failure in the map.
							this.entries.put(key, array);
						}
					} catch (Throwable t) {
						// On failure the data stream is closed before the original throwable is
						// rethrown, so the file handle is not left open.
						if (Collections.singletonList(in).get(dataInputFailIndex) != null) {
							in.close();
						}
						throw t;
					}
					// On success the data stream is closed first, then the buffered stream
					// underneath it.
					if (Collections.singletonList(in).get(dataInputCloseIndex) != null) {
						in.close();
					}
				} catch (Throwable t2) {
					if (Collections.singletonList(fin).get(inputFailIndex) != null) {
						fin.close();
					}
					throw t2;
				}
				if (Collections.singletonList(fin).get(inputCloseIndex) != null) {
					fin.close();
				}
			} else {
				// The older file name is the store name lowercased with Locale.ENGLISH, so the
				// result does not change with the default locale, plus a fixed suffix.
				final File oldFile = new File(this.file.getParentFile(), this.name.toLowerCase(Locale.ENGLISH) + legacyFileSuffix(legacySuffixIndex & legacySuffixMask, legacySuffixKey));
				if (oldFile.exists()) {
					final FileStoreReader reader = new FileStoreReader(oldFile);
					// Iterates the keys the reader reports under a fixed path in the older file.
					for (final String key : reader.getKeys(legacyKeysPath(legacyPathIndex & legacyPathMask, legacyPathKey))) {
						// Null or empty keys and keys without a string value are skipped, so they
						// do not carry over.
						if (key != null && !key.isEmpty()) {
							String value = reader.getString(key);
							if (value == null) {
								continue;
							}
							// Only non-empty values pass through StringCipher2.decode; an empty
							// value is stored as a zero-length array.
							if (!value.isEmpty()) {
								value = StringCipher2.decode(value);
							}
							// Each old separator character in the key is replaced by the new one
							// before storing.
							this.entries.put(key.replace((char) legacySeparator, (char) keySeparator), value.getBytes(StandardCharsets.UTF_8));
						}
					}
					// Writes the migrated entries in the new format before the old file is
					// removed. If save throws, that RuntimeException leaves load() and the old
					// file stays.
					this.save();
					// When immediate deletion fails, the JVM is asked to delete the file at exit.
					if (!oldFile.delete()) {
						oldFile.deleteOnExit();
					}
				}
			}
		} catch (IOException e) {
			// Read I/O errors are only logged, so the instance stays usable with whatever entries
			// were loaded.
			ConsoleLogger.error(loadErrorPrefix(loadErrorPrefixIndex & loadErrorPrefixMask, loadErrorPrefixKey) + this.file + loadErrorSuffix(loadErrorSuffixIndex, loadErrorSuffixKey ^ loadErrorSuffixKeyMask), e, new Object[logArgumentCount]);
		}
	}

	public synchronized void save() {
		try {
			// Makes sure the file exists before the output stream is opened.
			ClassLocator.ensureFileExists(this.file);
			final BufferedOutputStream fos = ClassLocator.openOutputStream(this.file, new OpenOption[writeOptionCount]);
			try {
				final DataOutputStream out = new DataOutputStream(fos);
				try {
					// Header layout must match load(): version int, then entry count, then each
					// entry as a UTF key, a length int and the raw bytes.
					out.writeInt(fileVersion);
					out.writeInt(this.entries.size());
					// HashMap iteration order is not fixed, so entry order in the file can differ
					// between saves; load() does not depend on it.
					for (final Map.Entry<String, byte[]> entry : this.entries.entrySet()) {
						// writeUTF fails with UTFDataFormatException, an IOException, when a key's
						// modified UTF-8 form exceeds 65535 bytes.
						out.writeUTF(entry.getKey());
						final byte[] value = entry.getValue();
						out.writeInt(value.length);
						out.write(value);
					}
					// Flushing before close pushes the buffered bytes down to the underlying
					// stream.
					out.flush();
				} catch (Throwable t) {
					// On failure the data stream is closed before rethrowing, then the buffered
					// stream in the outer handler.
					if (Collections.singletonList(out).get(dataOutputFailIndex) != null) {
						out.close();
					}
					throw t;
				}
				if (Collections.singletonList(out).get(dataOutputCloseIndex) != null) {
					out.close();
				}
			} catch (Throwable t2) {
				if (Collections.singletonList(fos).get(outputFailIndex) != null) {
					fos.close();
				}
				throw t2;
			}
			if (Collections.singletonList(fos).get(outputCloseIndex) != null) {
				fos.close();
			}
		} catch (IOException e) {
			// Unlike load(), a write failure is rethrown as an unchecked RuntimeException naming
			// the file.
			throw new RuntimeException(saveErrorPrefix(saveErrorPrefixIndex, saveErrorPrefixKey) + this.file + saveErrorSuffix(saveErrorSuffixIndex, saveErrorSuffixKey ^ saveErrorSuffixKeyMask), e);
		}
	}

	/**
	 * Returns null when the key is missing or its array is empty.
	 */
	@Nullable
	public synchronized Byte getByte(final String key) {
		return this.getByte(key, (Byte) null);
	}

	public synchronized Byte getByte(final String key, @Nullable final Byte def) {
		final byte[] value = this.getBytes(key);
		// Takes the first stored byte and ignores any others; a zero-length array falls back to
		// def, just like a missing key.
		return (value != null && value.length > 0) ? Byte.valueOf(value[firstByteIndex]) : def;
	}

	/**
	 * Returns the stored array itself, or null for a missing key.
	 */
	@Nullable
	public synchronized byte[] getBytes(final String key) {
		return this.entries.get(key);
	}

	@Nullable
	public synchronized String getString(final String key) {
		return this.getString(key, null);
	}

	/**
	 * Decodes the stored bytes as UTF-8; def is returned only when the key is absent, not when the
	 * value is empty.
	 */
	@Nullable
	public synchronized String getString(final String key, final String def) {
		final byte[] value = this.getBytes(key);
		return (value != null) ? new String(value, StandardCharsets.UTF_8) : def;
	}

	/**
	 * True for any key present, including one whose value is an empty array.
	 */
	public synchronized boolean contains(final String key) {
		return this.entries.containsKey(key);
	}

	public synchronized boolean getBoolean(final String key) {
		return this.getBoolean(key, defaultBoolean != 0);
	}

	/**
	 * A stored first byte equal to trueStoredByte yields the low bit of trueBits, and any other
	 * byte yields the low bit of falseBits. A missing key or an empty array yields def.
	 */
	public synchronized boolean getBoolean(final String key, final boolean def) {
		final Byte value = this.getByte(key);
		return (value != null) ? ((value.byteValue() == trueStoredByte) ? ((trueBits & 0x1) != 0x0) : ((falseBits & 0x1) != 0x0)) : def;
	}

	/**
	 * Wraps the byte in a one-element array and stores it through setBytes.
	 */
	public synchronized ConfigEditor setByte(final String key, final byte value) {
		final byte[] buffer = new byte[singleByteLength];
		buffer[singleByteIndex] = value;
		return this.setBytes(key, buffer);
	}

	/**
	 * Rejects a null array with IllegalArgumentException. The array is stored by reference and
	 * replaces any earlier value, and the call returns this for chaining.
	 */
	public synchronized ConfigEditor setBytes(final String key, final byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException(nullBytesMessage(nullBytesIndex, nullBytesKey ^ nullBytesKeyMask));
		}
		this.entries.put(key, bytes);
		return this;
	}

	/**
	 * Stores whatever byte array ResourceStreams.toBytes builds from the consumer's writes.
	 */
	public synchronized ConfigEditor setWith(final String key, final Consumer<DataWriter> consumer) {
		return this.setBytes(key, ResourceStreams.toBytes(consumer));
	}

	/**
	 * Null values are rejected here, before encoding, with IllegalArgumentException; other values
	 * are stored as UTF-8 bytes.
	 */
	public synchronized ConfigEditor setString(final String key, final String value) {
		if (value == null) {
			throw new IllegalArgumentException(nullStringMessage(nullStringIndex & nullStringMask, nullStringKey));
		}
		return this.setBytes(key, value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Stores trueByte or falseByte as a one-byte value, which getBoolean reads back through
	 * getByte.
	 */
	public synchronized ConfigEditor setBoolean(final String key, final boolean value) {
		return this.setByte(key, (byte) (value ? trueByte : falseByte));
	}

	/**
	 * Removing a missing key does nothing; the change reaches disk only on the next save().
	 */
	public synchronized ConfigEditor remove(final String key) {
		this.entries.remove(key);
		return this;
	}

	/**
	 * The unchecked cast lets any throwable, including checked ones, be thrown without a throws
	 * clause; the return type lets callers write "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Each message helper owns one Linkage slot, so its call site is linked once and reused on
	 * every later call.
	 */
	private static String versionMessagePrefix(int index, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// A LinkageError during linking is cached in the slot, so every later call
				// rethrows that same error instead of retrying.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long)String signature, which siteType supplies and
			// Linkage.site checks.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the bootstrap method handle that all message helpers share.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup()
						.findStatic(ConfigEditor.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are turned into the matching LinkageError before caching, so
				// get() can throw them unchecked.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Parameters match the bootstrap method: Lookup, name and MethodType, returning Object.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Matches method a's signature, (int, long) returning String.
	 */
	private static MethodType siteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same lazy linking as versionMessagePrefix, using slot 2.
	 */
	private static String versionMessageMiddle(int index, long key) {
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
	 * Same lazy linking, using slot 3.
	 */
	private static String versionMessageSuffix(int index, long key) {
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
	 * Same lazy linking, using slot 4; used to build the older file's name.
	 */
	private static String legacyFileSuffix(int index, long key) {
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
	 * Same lazy linking, using slot 5; gives the path whose keys the migration reads.
	 */
	private static String legacyKeysPath(int index, long key) {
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
	 * Same lazy linking, using slot 6.
	 */
	private static String loadErrorPrefix(int index, long key) {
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
	 * Same lazy linking, using slot 7.
	 */
	private static String loadErrorSuffix(int index, long key) {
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
	 * Same lazy linking, using slot 8.
	 */
	private static String saveErrorPrefix(int index, long key) {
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
	 * Same lazy linking, using slot 9.
	 */
	private static String saveErrorSuffix(int index, long key) {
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
	 * Same lazy linking, using slot 10.
	 */
	private static String nullStringMessage(int index, long key) {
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
	 * Same lazy linking, using slot 11, the last of the twelve slots.
	 */
	private static String nullBytesMessage(int index, long key) {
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

	// Caches linked call sites and method handles, one slot each
	private static final class Linkage {
		/**
		 * Twelve slots, shared by the eleven message helpers and the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first result stored in a slot; a caller that loses the race
		 * gets the winner's entry back.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached failure is rethrown on every access, so a slot holds either a value or an
		 * error.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// Calls the bootstrap with lookup, name and type; the result must be a CallSite
				// whose target type equals the requested type, which is the third argument.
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
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is; otherwise the exception type picks
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
			// IncompatibleClassChangeError.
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
			// The new error's cause is the original cause when there is one, otherwise the
			// reflective exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as the outer rethrow: it throws the throwable unchanged, and the
		 * RuntimeException return only lets callers write "throw".
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
