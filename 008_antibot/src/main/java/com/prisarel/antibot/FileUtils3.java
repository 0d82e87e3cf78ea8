/*
 * Provides static file helpers for opening buffered streams, hashing, Base64-reading, copying,
 * creating, deleting and probing files, and for finding where a class was loaded from. Each helper
 * that uses a stream opens it through openInput or openOutput with an empty option array, hands it
 * to a StreamUtils2 routine, and closes it on both the success path and the failure path. Boolean
 * results, indexes and loop bounds come from static fields that the static initializer sets before
 * any helper runs. getClassLocation gets its charset name through a lazily linked call site that
 * is cached in the nested Linkage class. A separate pair of DES routines decrypts cached strings
 * on demand.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileUtils3 {
	
	private static int copyOutputFailCloseIndex;
	private static int digestOptionCount;
	private static long charsetKeyPart;
	private static int formatArgIndex;
	private static int copySuccess;
	private static int idleOffset;
	private static int base64FailCloseIndex;
	private static long spareKeyPart;
	private static int copyFailure;
	private static int charsetIndex;
	private static int digestCloseIndex;
	private static int copyInputFailCloseIndex;
	/**
	 * Holds two Base64 ciphertexts, filled by initEncryptedStrings and read by decryptString at
	 * the same index.
	 */
	private static String[] encryptedData;
	private static int enabledFlag;
	private static int writeCloseIndex;
	private static int expiredResult;
	private static int base64CloseIndex;
	private static int copyInputOptionCount;
	private static int idleCount;
	private static int enabledValue;
	private static int idleIndex;
	private static int idleValue;
	private static int copyOutputCloseIndex;
	private static int writeOptionCount;
	private static int base64OptionCount;
	private static long charsetKeyMask;
	private static int digestFailCloseIndex;
	private static int freshResult;
	private static long keySeed;
	private static int copyOutputOptionCount;
	private static int counterStart;
	private static int writeFailCloseIndex;
	private static int overwriteFlag;
	private static int existingFileResult;
	private static int formatArgCount;
	private static long spareKeyMask;
	private static int encryptedCount;
	
	public static String digestFile(File file, MessageDigest digest) throws IOException {
		// An empty option array makes Files.newInputStream open the file for reading with its
		// default options.
		BufferedInputStream stream = FileUtils.openInput(file, new OpenOption[FileUtils.digestOptionCount]);
		String hash;
		try {
			hash = StreamUtils2.digestToHex(stream, digest);
		} catch (Throwable e) {
			// digestFailCloseIndex is 0 after static init, so get returns the stream itself; the
			// close runs whenever the stream is non-null, and the caught Throwable is then
			// rethrown.
			if (Collections.singletonList(stream).get(FileUtils.digestFailCloseIndex) != null) {
				stream.close();
			}
			throw e;
		}
		if (Collections.singletonList(stream).get(FileUtils.digestCloseIndex) != null) {
			stream.close();
		}
		return hash;
	}
	/**
	 * Returns true without touching the disk when overwrite is false and the file exists, because
	 * existingFileResult is 1. Returns false when missing parent directories cannot be made,
	 * because parentFailureResult is 0. Otherwise returns the result of createNewFile.
	 */
	public static boolean createFile(File file, boolean overwrite) throws IOException {
		if (!overwrite && file.exists()) {
			return FileUtils.existingFileResult != 0;
		}
		File parent = file.getParentFile();
		// A null parent means a bare relative name, so no directories are needed; mkdirs creates
		// the whole missing chain.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return FileUtils.parentFailureResult != 0;
		}
		return file.createNewFile();
	}
	@CheckReturnValue
	public static BufferedOutputStream openOutput(File file, OpenOption... options) throws IOException {
		// With no options, Files.newOutputStream creates the file or truncates an existing one;
		// the caller owns and must close the returned stream.
		return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
	}
	@CheckReturnValue
	public static BufferedInputStream openInput(File file, OpenOption... options) throws IOException {
		return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
	}
	/**
	 * Static initializer. Sets the constants of FileUtils and initializes its encrypted strings.
	 */
	static {
		// Every int set here is 0 or 1 except the two array sizes. Integer.reverse(0) and the
		// rotations of 0 give 0, and Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit
		// 0, giving 1.
		FileUtils.charsetIndex = Integer.reverse(0);
		FileUtils.charsetKeyPart = Long.reverse(-4000802045744413201L);
		FileUtils.charsetKeyMask = Long.reverse(1008806316530991104L);
		FileUtils.counterStart = (0 >>> 54 | 0 << ~54 + 1) & ~0;
		FileUtils.formatArgCount = Integer.reverse(Integer.MIN_VALUE);
		FileUtils.formatArgIndex = 0 >>> 162 | 0 << -162;
		FileUtils.idleValue = Integer.reverse(0);
		FileUtils.deleteLoopStart = Integer.reverse(0);
		FileUtils.base64OptionCount = Integer.reverse(0);
		FileUtils.base64CloseIndex = (0 >>> 214 | 0 << -214) & ~0;
		FileUtils.base64FailCloseIndex = (0 >>> 66 | 0 << ~66 + 1) & ~0;
		FileUtils.digestOptionCount = Integer.reverse(0);
		FileUtils.digestCloseIndex = 0 >>> 131 | 0 << -131;
		FileUtils.digestFailCloseIndex = (0 >>> 119 | 0 << -119) & ~0;
		FileUtils.copyInputOptionCount = Integer.reverse(0);
		FileUtils.copyOutputOptionCount = Integer.reverse(0);
		// Rotating 524288 (bit 19) right by 211 mod 32 = 19 places gives 1, so a completed copy
		// reports true.
		FileUtils.copySuccess = (524288 >>> 211 | 524288 << ~211 + 1) & ~0;
		FileUtils.copyOutputCloseIndex = Integer.reverse(0);
		FileUtils.copyInputCloseIndex = Integer.reverse(0);
		FileUtils.copyOutputFailCloseIndex = 0 >>> 187 | 0 << -187;
		FileUtils.copyInputFailCloseIndex = Integer.reverse(0);
		FileUtils.copyFailure = (0 >>> 224 | 0 << ~224 + 1) & ~0;
		FileUtils.enabledValue = Integer.reverse(Integer.MIN_VALUE);
		FileUtils.spareKeyPart = Long.reverse(-4000802045744413201L);
		FileUtils.spareKeyMask = Long.reverse(1008806316530991104L);
		FileUtils.idleCount = (0 >>> 123 | 0 << ~123 + 1) & ~0;
		FileUtils.idleIndex = Integer.reverse(0);
		FileUtils.enabledFlag = Integer.reverse(Integer.MIN_VALUE);
		FileUtils.idleFlag = Integer.reverse(0);
		FileUtils.idleOffset = 0 >>> 40 | 0 << ~40 + 1;
		FileUtils.writeOptionCount = Integer.reverse(0);
		FileUtils.writeCloseIndex = 0 >>> 64 | 0 << ~64 + 1;
		FileUtils.writeFailCloseIndex = 0 >>> 213 | 0 << -213;
		FileUtils.overwriteFlag = Integer.reverse(0);
		FileUtils.existingFileResult = Integer.reverse(Integer.MIN_VALUE);
		FileUtils.parentFailureResult = Integer.reverse(0);
		FileUtils.linkOptionCount = (0 >>> 67 | 0 << ~67 + 1) & ~0;
		FileUtils.expiredResult = Integer.reverse(Integer.MIN_VALUE);
		FileUtils.freshResult = 0 >>> 158 | 0 << ~158 + 1;
		// Integer.reverse of bit 30 gives bit 1, which is 2. Rotating 8388608 (bit 23) right by
		// 214 mod 32 = 22 places also gives 2, so both string arrays hold two entries.
		FileUtils.decryptedCount = Integer.reverse(1073741824);
		FileUtils.encryptedCount = (8388608 >>> 214 | 8388608 << -214) & ~0;
		FileUtils.decryptedData = new String[FileUtils.decryptedCount];
		FileUtils.encryptedData = new String[FileUtils.encryptedCount];
		// Must run last, because it writes into encryptedData, which is allocated only on the line
		// above.
		FileUtils.initEncryptedStrings();
	}

    /**
	 * Initializes the string array with encrypted content.
	 */
	private static void initEncryptedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		FileUtils.keySeed = -602922212280607213L;
		// keyA comes from two constants joined by XOR. It is then split into eight big-endian DES
		// key bytes: byte 0 is bits 63-56, and byte i is taken by shifting left 8*i and then right
		// 56.
		long keyA = FileUtils.keySeed ^ 0xe74db37265ad85d3L;
		Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
		SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

		byte[] keyBytes = new byte[8];
		keyBytes[0] = (byte) (int) (keyA >>> 56);
		for (int i = 1; i < 8; i++) {
			keyBytes[i] = (byte) (int) (keyA << i * 8 >>> 56);
		}
		// Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
		cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
		int length = 1;

		// length is 1, so the loop runs once with i = 0, and case 0 fills both slots of
		// encryptedData.
		for (int i = 0; i < length; i++) {
			switch (i) {
				case 0:
					FileUtils.encryptedData[0] = StringDecoderFive.decode("", (byte) 117, 69);
					FileUtils.encryptedData[1] = MessageDecoderE.decode("", (byte) 117, 65);
					break;
				case 1:
					FileUtils.encryptedData[0] = StringDecoder2.decode("", (byte) 117, 69);
					FileUtils.encryptedData[1] = CodeDecoder.decode("", (byte) 117, 69);
					break;
				case 2:
					FileUtils.encryptedData[0] = DecoderZeta.decode("", (byte) 117, 70);
					break;
				case 4:
					FileUtils.encryptedData[0] = StringDecoderD2.decode("", (byte) 117, 67);
					break;
				default:
					break;
			}
		}
	}

    /**
	 * Decrypts a string from the encrypted array.
	 */
	private static String decryptString(int index, long keyA) throws  InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The caller's key is XORed with 0x70 and with the constant used in initEncryptedStrings
		// before it is split into DES key bytes. index must be 0 or 1, because both arrays have
		// length 2.
		long key = keyA ^ 0x70L ^ 0xe74db37265ad85d3L;
		// Results are cached per index, so each ciphertext is Base64-decoded and decrypted once,
		// and later calls return the stored string.
		if (FileUtils.decryptedData[index] == null) {
			Cipher cipher;
			SecretKeyFactory factory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				// A failure to obtain the cipher or the key factory becomes an unchecked
				// RuntimeException whose message comes from StringDecoderF3.
				throw new RuntimeException(StringDecoderF3.decode("", (byte) 121, 68));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
			}
			cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			FileUtils.decryptedData[index] = new String(cipher.doFinal(Base64.getDecoder().decode(FileUtils.encryptedData[index])),
					StandardCharsets.UTF_8);
		}
		return FileUtils.decryptedData[index];
	}

    /**
     * Returns the Base64 encoding of the file's whole contents; a file holding the three bytes
     * "abc" yields "YWJj".
     */
    public static String readBase64(File file) throws IOException {
		InputStream inputStream = FileUtils.openInput(file, new OpenOption[FileUtils.base64OptionCount]);
		String encoded;
		try {
			byte[] bytes = StreamUtils2.readAllBytes(inputStream);
			encoded = new String(Base64.getEncoder().encode(bytes));
		} catch (Throwable e) {
			// Index 0 makes this a non-null check on the stream before it is closed and the
			// exception is rethrown.
			if (Collections.singletonList(inputStream).get(FileUtils.base64FailCloseIndex) != null) {
				inputStream.close();
			}
			throw e;
		}
		if (Collections.singletonList(inputStream).get(FileUtils.base64CloseIndex) != null) {
			inputStream.close();
		}
		return encoded;
	}
	public static void writeStreamToFile(InputStream stream, File file) throws IOException {
		// The empty option array makes the target be created or truncated, so any existing content
		// is replaced by the copied bytes.
		BufferedOutputStream outputStream = FileUtils.openOutput(file, new OpenOption[FileUtils.writeOptionCount]);
		try {
			StreamUtils2.copyStream(stream, outputStream);
		} catch (Throwable e) {
			if (Collections.singletonList(outputStream).get(FileUtils.writeFailCloseIndex) != null) {
				outputStream.close();
			}
			throw e;
		}
		if (Collections.singletonList(outputStream).get(FileUtils.writeCloseIndex) != null) {
			outputStream.close();
		}
	}
	public static boolean isExpired(File file, long durationMs) throws IOException {
		// An empty LinkOption array means symbolic links are followed, so the creation time read
		// is that of the link target.
		long creationTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[FileUtils.linkOptionCount])
				.creationTime().toMillis();
		// Returns true when the file's age is at least durationMs, because expiredResult is 1 and
		// freshResult is 0. A file created 5000 ms ago, checked with durationMs 5000, counts as
		// expired.
		return System.currentTimeMillis() - creationTime >= durationMs ? (FileUtils.expiredResult & 1) != 0 : (FileUtils.freshResult & 1) != 0;
	}
	public static File nextAvailableFile(File file, String pattern) {
		// counterStart is 0, formatArgCount is 1 and formatArgIndex is 0, so each pass formats
		// pattern with one integer. With pattern "log-%d.txt" it tries log-0.txt, log-1.txt and so
		// on in the directory of file, and returns the first name that does not exist.
		int counter = FileUtils.counterStart;
		File parent = file.getParentFile();
		File newFile;
		do {
			Object[] args = new Object[FileUtils.formatArgCount];
			args[FileUtils.formatArgIndex] = counter++;
			newFile = new File(parent, String.format(pattern, args));
		} while (newFile.exists());
		return newFile;
	}
	public static boolean copyFile(File source, File target) throws IOException {
		// createFileWithParents returns true both for a newly created target and for one that
		// already exists, so an existing target is overwritten. A false result skips the copy.
		if (FileUtils.createFileWithParents(target)) {
			InputStream inputStream = FileUtils.openInput(source, new OpenOption[FileUtils.copyInputOptionCount]);
			int result;
			try {
				// The output is opened only after the input. The nested try blocks close the
				// output first and the input second, on both the success and failure paths.
				OutputStream outputStream = FileUtils.openOutput(target, new OpenOption[FileUtils.copyOutputOptionCount]);
				try {
					StreamUtils2.copyStream(inputStream, outputStream);
					// copySuccess is 1, so reaching this line makes the method return true.
					result = FileUtils.copySuccess;
				} catch (Throwable e) {
					if (Collections.singletonList(outputStream).get(FileUtils.copyOutputFailCloseIndex) != null) {
						outputStream.close();
					}
					throw e;
				}
				if (Collections.singletonList(outputStream).get(FileUtils.copyOutputCloseIndex) != null) {
					outputStream.close();
				}
			} catch (Throwable e) {
				if (Collections.singletonList(inputStream).get(FileUtils.copyInputFailCloseIndex) != null) {
					inputStream.close();
				}
				throw e;
			}
			if (Collections.singletonList(inputStream).get(FileUtils.copyInputCloseIndex) != null) {
				inputStream.close();
			}
			return (result & 1) != 0;
		}
		// copyFailure is 0, so a target that could not be created yields false.
		return FileUtils.copyFailure != 0;
	}
	public static File getClassLocation(Class<?> clazz) {
		try {
			// The URL path is percent-decoded with the charset name that invokeStringSite returns
			// for charsetIndex and the XOR of the two key fields. An unsupported name becomes a
			// RuntimeException.
			String fullPath = URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(),
					invokeStringSite(FileUtils.charsetIndex, FileUtils.charsetKeyPart ^ FileUtils.charsetKeyMask));
			return new File(fullPath);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	@CheckReturnValue
	public static BufferedOutputStream openBufferedOutput(File file, int bufferSize, OpenOption... options)
			throws IOException {
		return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
	}
	public static boolean createFileWithParents(File file) throws IOException {
		// overwriteFlag is 0, so an existing file is kept and counts as success.
		return FileUtils.createFile(file, FileUtils.overwriteFlag != 0);
	}
	public static boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null when the directory cannot be listed, and then only the delete
			// of the directory itself is attempted.
			if (children != null) {
				File[] entries = children;
				int length = entries.length;
				// deleteLoopStart is 0, so every child is visited. Children go first because
				// File.delete fails on a non-empty directory, so any child left behind shows up as
				// false from the final delete.
				for (int i = FileUtils.deleteLoopStart; i < length; i++) {
					FileUtils.deleteRecursively(entries[i]);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Links the dynamic call site once and invokes it with the given index and key.
	 */
	private static String invokeStringSite(int index, long key) {
		// Cell 0 holds the linked CallSite or the LinkageError raised while linking it. Once
		// stored, every later call reuses it, so a failed link fails again in the same way.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap handle gets this class's lookup, the site name and the (int,
				// long)String type. Linkage.site then checks that the returned CallSite's target
				// has exactly that type.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs an exact static match: an int, a long and a String cast on the
			// result, which is the type siteType builds.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			// Linkage.pass rethrows any Throwable unchanged and unwrapped, whether it is checked
			// or not.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the handle to the static bootstrap method on FileUtils, looked up by the
		// given name with type (Lookup, String, MethodType)Object.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(FileUtils.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are turned into the matching LinkageError so that cell 1 can
				// store them.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType siteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Caches a linked value or the error raised while linking it.
	 */
	private static final class Linkage {
		/**
		 * Slot 0 is the call site for invokeStringSite, and slot 1 is the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet lets only the first thread store a result for a cell. A racing thread
			// gets that stored entry back, so all callers see one outcome.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A stored error is rethrown on every get, so a value is never returned after a failed
			// link.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] must be the expected MethodType, and the result's target type is compared
		 * against it. Errors pass through unchanged, and any other Throwable becomes a
		 * BootstrapMethodError.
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
				// Rejects a bootstrap with fewer than two parameters or whose first parameter is
				// not a Lookup. The bootstrap's result then goes through an identity handle typed
				// by the class in arguments[2], which casts it to that class.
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
			// A LinkageError cause is returned as is. Otherwise the exception type picks
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
			// IncompatibleClassChangeError, and the message is kept.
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
			// The new error's cause is the reflective exception's own cause when it has one, and
			// otherwise the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The cast to the type variable is erased, so a checked exception escapes without
			// being declared. The RuntimeException return type lets callers write throw pass(t).
			throw (T) thrown;
		}
	}
}
