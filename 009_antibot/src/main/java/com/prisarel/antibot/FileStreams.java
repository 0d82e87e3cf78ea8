/*
 * Static file helpers: opening buffered streams, creating files and missing parent directories,
 * copying resources and files, listing and deleting directory trees, hashing, Base64 reading and
 * finding the code-source location of a class. The strings these helpers need (a separator, a join
 * string, an error prefix, a charset name) come from private methods that lazily link a
 * MutableCallSite through bootstrapCallSite. Each call site routes to the cached DES decryption
 * method `a`. That method reads the encrypted table the static initializer fills, so class
 * initialization must finish before any helper runs. Most int fields are fixed expressions whose
 * values serve as indices, array lengths or boolean results.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;

public class FileStreams {
	private static int fileIndexStart = 0 >>> 73 | 0 << ~73 + 1;
	private static long startIndex = Long.reverse(3185672428157408583L);
	private static long maskK = Long.reverse(-9079256848778919936L);
	private static long cipherKey = 0L;
	/**
	 * Base64 ciphertext table read by `a`; index i here pairs with index i of stringCache.
	 */
	private static String[] encryptedStrings;
	private static int zeroIndexA = Integer.reverse(0);
	private static long urlKeyB = Long.reverse(3185672428157408583L);
	private static long maskD = Long.reverse(-9079256848778919936L);
	/**
	 * Evaluates to 4, matching the four entries 0 to 3 that initEncryptedStrings writes.
	 */
	private static int encryptedStringCount = Integer.reverse(536870912);
	private static int readOffset = Integer.reverse(Integer.MIN_VALUE);
	private static int maskLowBits = Integer.reverse(-1);
	private static long maskG = Long.reverse(-5893584420621511353L);
	/**
	 * Evaluates to 1: a split that yields a single segment means the name held no separator.
	 */
	private static int countH = 4194304 >>> 86 | 4194304 << ~86 + 1;
	private static int zeroIndexI = (131072 >>> 240 | 131072 << -240) & ~0;
	private static int formatArrayLength = 536870912 >>> 93 | 536870912 << -93;
	private static int zeroFormatIndex = (0 >>> 95 | 0 << ~95 + 1) & ~0;
	private static int loopStartQ = (0 >>> 240 | 0 << ~240 + 1) & ~0;
	private static int loopStartR = 0 >>> 52 | 0 << ~52 + 1;
	private static int decryptLengthL = 0 >>> 242 | 0 << -242;
	private static int zeroM = (131072 >>> 113 | 131072 << -113) & ~0;
	private static int readOptionsS = Integer.reverse(0);
	private static int closeFlagT = Integer.reverse(0);
	private static int closeFlagU = Integer.reverse(0);
	private static int openOptionsV = (0 >>> 104 | 0 << -104) & ~0;
	private static int closeFlagW = Integer.reverse(0);
	private static int closeFlagX = (0 >>> 52 | 0 << ~52 + 1) & ~0;
	private static int openOptionsY = 0 >>> 112 | 0 << ~112 + 1;
	private static int openOptionsZ = (0 >>> 161 | 0 << ~161 + 1) & ~0;
	private static int copyDoneResult = Integer.reverse(Integer.MIN_VALUE);
	private static int closeFlagAb = (0 >>> 162 | 0 << -162) & ~0;
	private static int closeFlagAc = Integer.reverse(0);
	private static int closeFlagAd = Integer.reverse(0);
	private static int closeFlagAe = (0 >>> 51 | 0 << ~51 + 1) & ~0;
	private static int deleteFailedFlag = (0 >>> 63 | 0 << ~63 + 1) & ~0;
	private static int maskAg = (3072 >>> 234 | 3072 << ~234 + 1) & ~0;
	private static int maskAllOnes = Integer.reverse(-1);
	private static long cellKeyHigh = Long.reverse(-5893584420621511353L);
	private static int notCreatedResult = Integer.reverse(0);
	private static int closeFlagAk = (0 >>> 136 | 0 << ~136 + 1) & ~0;
	private static int copyOkResult = Integer.reverse(Integer.MIN_VALUE);
	private static int closeFlagAm = 0 >>> 243 | 0 << ~243 + 1;
	private static int closeFlagAn = Integer.reverse(0);
	private static int openOptionsAo = Integer.reverse(0);
	private static int closeFlagAp = Integer.reverse(0);
	private static int closeFlagAq = 0 >>> 241 | 0 << -241;
	private static int createDirsFlag = Integer.reverse(0);
	private static int existsResult = Integer.reverse(Integer.MIN_VALUE);
	private static int falseResultAt = 0 >>> 214 | 0 << -214;
	private static int zeroLinkOptions = Integer.reverse(0);
	private static int trueResultAv = Integer.reverse(Integer.MIN_VALUE);
	private static int falseResultAw = 0 >>> 105 | 0 << ~105 + 1;
	/**
	 * Evaluates to 4, so stringCache has one slot per encrypted entry.
	 */
	private static int stringArrayLength = 64 >>> 196 | 64 << -196;
	/**
	 * Per-index cache of decrypted strings; a null slot means not yet decrypted.
	 */
	private static String[] stringCache = new String[stringArrayLength];

	static {
		// The table must exist before initEncryptedStrings writes into it, hence this order inside
		// the static block.
		encryptedStrings = new String[encryptedStringCount];
		initEncryptedStrings();
	}

	/**
	 * Bootstrap used by the call-site cells. It looks up a static method of this class, with a
	 * descriptor obtained from Cipher13, and wraps it in a MutableCallSite. When the found type
	 * differs from the requested callType, asType adapts the handle so that later invokeExact
	 * calls with the requested type succeed. Any lookup or adaptation failure becomes a
	 * RuntimeException whose message includes the call name and type.
	 */
	private static java.lang.Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup callerLookup, java.lang.String callName, java.lang.invoke.MethodType callType) {
		try {
			java.lang.invoke.MethodHandle callTarget = callerLookup.findStatic(
					FileStreams.class, new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8),
					java.lang.invoke.MethodType.fromMethodDescriptorString(com.prisarel.antibot.Cipher13.decrypt("", (byte) 34, 68), FileStreams.class.getClassLoader()));
			if (!callTarget.type().equals(callType)) {
				callTarget = callTarget.asType(callType);
			}
			return new java.lang.invoke.MutableCallSite(callTarget);
		} catch (java.lang.Exception callFailure) {
			throw new RuntimeException(com.prisarel.antibot.StringDecoderF.decryptText("", (byte) 34, 69) + callName
					+ com.prisarel.antibot.ProtocolStrings.decodeValue("", (byte) 34, 70) + callType.toString(), callFailure);
		}
	}

	// Decrypts and caches a string constant; resolved by this name from the call site bootstrap
	private static java.lang.String a(int stringIndex, long decryptionSeed)
			throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException,
			java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException,
			javax.crypto.IllegalBlockSizeException {
		// The incoming seed is XORed with two constants before key derivation. The cache is
		// checked by index only, so after the first success a later call with a different seed
		// still returns the first cached result.
		decryptionSeed = decryptionSeed ^ 0x41L ^ 0x7d2807cdf0f2e305L;
		if (stringCache[stringIndex] == null) {
			javax.crypto.Cipher cipherInstance;
			javax.crypto.SecretKeyFactory secretKeyFactory;
			try {
				cipherInstance = javax.crypto.Cipher.getInstance(
						new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
				secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(
						new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
			} catch (java.lang.Exception cipherFailure) {
				throw new java.lang.RuntimeException(Cipher24.decryptText("", (byte) 10, 69));
			}
			// The key is the mixed seed split big-endian into 8 bytes; for example, seed
			// 0x0102030405060708 gives bytes 01, 02, 03, 04, 05, 06, 07, 08. DES ignores the low
			// (parity) bit of each key byte.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (decryptionSeed >>> 56);
			for (int m = 1; m < 8; m++) {
				keyBytes[m] = (byte) (decryptionSeed << m * 8 >>> 56);
			}
			javax.crypto.SecretKey desSecretKey = secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
			// The IV must be the same 8 bytes used when the table entries were encrypted, or the
			// first block decrypts wrongly.
			javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
			cipherInstance.init(javax.crypto.Cipher.DECRYPT_MODE, desSecretKey, ivSpec);
			// The table entry is Base64-decoded, then decrypted, then read as UTF-8. The result is
			// stored before returning, so each index is decrypted at most once once a value is
			// cached.
			stringCache[stringIndex] = new java.lang.String(cipherInstance.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[stringIndex])), java.nio.charset.StandardCharsets.UTF_8);
		}
		return stringCache[stringIndex];
	}

	public static java.lang.String baseFileName(java.io.File inputFile) {
		// getName gives only the last path component, so directories in the path never affect the
		// result.
		java.lang.String absolutePathString = inputFile.getName();
		// String.split treats its argument as a regular expression and drops trailing empty
		// segments, so a name ending in the separator loses that empty tail before the length
		// test.
		java.lang.String[] pathSegments = absolutePathString.split(fileNameSeparator((readOffset & maskLowBits), maskG));
		// One segment (countH is 1) means there is nothing to strip, so the name comes back
		// unchanged.
		if (pathSegments.length == countH) {
			return absolutePathString;
		} else {
			// The range runs from index 0 up to length minus 1, dropping only the final segment.
			// For example, segments [x, y, z] become x and y joined with the joinSeparator string.
			return java.lang.String.join(joinSeparator(zeroIndexI, startIndex ^ maskK),
					java.util.Arrays.copyOfRange(pathSegments, decryptLengthL, (pathSegments.length - zeroM)));
		}
	}

	// Fills the encrypted string table used by the string decryption method
	private static void initEncryptedStrings() {
		// Any failure here escapes through sneakyThrow. The JVM then turns the static initializer
		// failure into ExceptionInInitializerError, and later uses of the class fail with
		// NoClassDefFoundError.
		try {
			cipherKey = -2114395118817268684L;
			javax.crypto.SecretKey secretKey;
			javax.crypto.Cipher cipherInstance;
			{
				long cryptoKey = cipherKey;
				// Same XOR constant that `a` applies to its seed, so both paths derive keys the
				// same way.
				cryptoKey = cryptoKey ^ 0x7d2807cdf0f2e305L;
				java.security.spec.KeySpec desKeySpec;
				javax.crypto.SecretKeyFactory secretKeyFactory;
				{
					cipherInstance = javax.crypto.Cipher.getInstance(
							new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
					secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(
							new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
					byte[] keyBytes = new byte[8];
					keyBytes[0] = (byte) (cryptoKey >>> 56);
					int q = 1;
					while (q < 8) {
						// Big-endian split identical to the one in `a`: byte q takes bits 63-8q
						// down to 56-8q.
						keyBytes[q] = (byte) (cryptoKey << q * 8 >>> 56);
						q++;
					}
					desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
				}
				secretKey = secretKeyFactory.generateSecret(desKeySpec);
			}
			javax.crypto.spec.IvParameterSpec ivParameterSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
			cipherInstance.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
			int rIndex = 0;
			int rLength = 1;
			while (rIndex < rLength) {
				switch (rIndex) {
					case 0:
						// Entries 0 to 3 are produced by other decoder classes from fixed
						// arguments. Each must hold valid Base64 ciphertext, because `a` decodes
						// it on first use.
						encryptedStrings[0] = com.prisarel.antibot.Cipher12.decrypt("", (byte) 106, 68);
						encryptedStrings[1] = com.prisarel.antibot.ProtocolStrings.decodeValue("", (byte) 106, 70);
						encryptedStrings[2] = com.prisarel.antibot.Cipher2.decodeText("", (byte) 106, 67);
						encryptedStrings[3] = com.prisarel.antibot.Cipher13.decryptText("", (byte) 106, 69);
						break;
					case 1:
						encryptedStrings[0] = com.prisarel.antibot.ProtocolTextDecoder.decodeText("", (byte) 106, 67);
						encryptedStrings[1] = com.prisarel.antibot.StringDecoderB.decryptText("", (byte) 106, 69);
						encryptedStrings[2] = com.prisarel.antibot.Cipher3.decode("", (byte) 106, 65);
						encryptedStrings[3] = com.prisarel.antibot.ProtocolTextDecoder.decryptText("", (byte) 106, 69);
						break;
					case 2:
						encryptedStrings[0] = com.prisarel.antibot.Cipher5.decode("", (byte) 106, 65);
						break;
					case 4:
						encryptedStrings[0] = com.prisarel.antibot.Cipher16.decodeText("", (byte) 106, 67);
						break;
				}
				rIndex++;
			}
		} catch (java.lang.Throwable outerThrowable) {
			// sneakyThrow rethrows the original throwable unchanged without a checked-exception
			// declaration; the `throw` keyword only satisfies the compiler.
			throw sneakyThrow(outerThrowable);
		}
	}

	/**
	 * The caller owns the returned stream and must close it. With no options, Files.newInputStream
	 * opens the file for reading.
	 */
	@javax.annotation.CheckReturnValue
	public static java.io.BufferedInputStream openInput(java.io.File targetFile, java.nio.file.OpenOption... openOptions) throws java.io.IOException {
		return new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(targetFile.toPath(), openOptions));
	}

	/**
	 * With no options, Files.newOutputStream creates the file if missing and truncates an existing
	 * one to zero length before writing.
	 */
	@javax.annotation.CheckReturnValue
	public static java.io.BufferedOutputStream openOutput(java.io.File targetFile, java.nio.file.OpenOption... openOptions) throws java.io.IOException {
		return new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(targetFile.toPath(), openOptions));
	}

	/**
	 * Returns true when the file is ready to use, false when parent creation fails or
	 * createNewFile reports nothing was created.
	 */
	public static boolean createFileIfAbsent(java.io.File targetFile, boolean ensureParents) throws java.io.IOException {
		// Without ensureParents, an existing file counts as success (existsResult is 1) and
		// nothing is touched.
		if (!ensureParents && targetFile.exists()) {
			return existsResult != 0;
		} else {
			java.io.File parentDirectory = targetFile.getParentFile();
			// getParentFile is null for a bare name such as "data.txt", which means the current
			// directory and needs no creation.
			if (parentDirectory != null && !parentDirectory.exists()) {
				if (!parentDirectory.mkdirs()) {
					// falseResultAt is 0, so a failed mkdirs yields false.
					return falseResultAt != 0;
				}
			}
			// createNewFile returns false if the file already exists, so with ensureParents true
			// an existing file reports false.
			return targetFile.createNewFile();
		}
	}

	/**
	 * bufferSize must be positive; BufferedInputStream throws IllegalArgumentException otherwise.
	 */
	@javax.annotation.CheckReturnValue
	public static java.io.BufferedInputStream openBufferedInput(java.io.File targetFile, int bufferSize, java.nio.file.OpenOption... openOptions) throws java.io.IOException {
		return new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(targetFile.toPath(), openOptions), bufferSize);
	}

	/**
	 * Same buffer-size rule as openBufferedInput; the no-option write behaviour of openOutput
	 * applies here too.
	 */
	@javax.annotation.CheckReturnValue
	public static java.io.BufferedOutputStream openBufferedOutput(java.io.File targetFile, int bufferSize, java.nio.file.OpenOption... openOptions) throws java.io.IOException {
		return new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(targetFile.toPath(), openOptions), bufferSize);
	}

	/**
	 * Returns false only when prepareFile reports the destination could not be created; a missing
	 * resource raises IOException instead.
	 */
	public static boolean extractResource(java.lang.String resourcePath, java.io.File destinationFile) throws java.io.IOException {
		java.io.InputStream resourceStream = com.prisarel.antibot.ResourceLoader.getResourceStream(resourcePath);
		try {
			if (resourceStream == null) {
				// The message is a decrypted prefix followed by the requested path. The finally
				// block sees a null stream and skips closing it.
				throw new java.io.IOException(notFoundMessage((maskAg & maskAllOnes), cellKeyHigh) + resourcePath);
			}
			boolean prepareResult = prepareFile(destinationFile);
			if (!prepareResult) {
				// notCreatedResult is 0, so this returns false without copying.
				return (notCreatedResult & 1) != 0;
			}
			copyStreamToFile(resourceStream, destinationFile);
			// copyOkResult is 1, so a finished copy returns true.
			return (copyOkResult & 1) != 0;
		} finally {
			// singletonList accepts null, and index closeFlagAk is 0, so this closes the stream
			// only when it is non-null.
			java.util.List<java.lang.Object> streamWrapper = java.util.Collections.singletonList(resourceStream);
			if (streamWrapper.get(closeFlagAk) != null) {
				resourceStream.close();
			}
		}
	}

	public static void copyStreamToFile(java.io.InputStream inputStream, java.io.File outputFile) throws java.io.IOException {
		// An empty options array gives the default create-or-truncate write, so previous file
		// contents are replaced.
		java.io.OutputStream outputStream = openOutput(outputFile, new java.nio.file.OpenOption[openOptionsAo]);
		try {
			com.prisarel.antibot.ResourceLoader.copyAll(inputStream, outputStream);
		} finally {
			// This method closes the output stream it opened; it makes no close call on
			// inputStream, which stays with the caller.
			java.util.List<java.lang.Object> outputStreamList = java.util.Collections.singletonList(outputStream);
			if (outputStreamList.get(closeFlagAp) != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * The whole file is held in memory twice, once as bytes and once as Base64 text, so memory use
	 * grows with file size.
	 */
	public static java.lang.String readAsBase64(java.io.File sourceFile) throws java.io.IOException {
		java.io.InputStream inputStream = openInput(sourceFile, new java.nio.file.OpenOption[readOptionsS]);
		try {
			byte[] resourceBytes = com.prisarel.antibot.ResourceLoader.readAllBytes(inputStream);
			return new java.lang.String(java.util.Base64.getEncoder().encode(resourceBytes));
		} finally {
			java.util.List<java.lang.Object> inputStreamList = java.util.Collections.singletonList(inputStream);
			if (inputStreamList.get(closeFlagT) != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Deletes depth-first, because a directory can only be deleted once it is empty.
	 */
	public static boolean deleteRecursively(java.io.File rootFile) {
		if (rootFile.isDirectory()) {
			// listFiles returns null on an I/O error. The children are then skipped, and the final
			// delete fails for a non-empty directory.
			java.io.File[] childFiles = rootFile.listFiles();
			if (childFiles != null) {
				java.io.File[] childArray = childFiles;
				int s = loopStartR;
				int sLength = childArray.length;
				while (s < sLength) {
					java.io.File childFile = childArray[s];
					// Results for children are ignored; only the root's delete result is returned.
					// A child that stays behind makes that result false.
					deleteRecursively(childFile);
					s++;
				}
			}
		}
		return rootFile.delete();
	}

	public static boolean prepareFile(java.io.File targetFile) throws java.io.IOException {
		// createDirsFlag is 0, so an existing file counts as ready and a missing one is created
		// along with its parent directories.
		return createFileIfAbsent(targetFile, createDirsFlag != 0);
	}

	/**
	 * Returns the first file in referenceFile's directory whose name, formatted from filePattern
	 * with a counter starting at 0, does not exist.
	 */
	public static java.io.File nextAvailableFile(java.io.File referenceFile, java.lang.String filePattern) {
		int counter = fileIndexStart;
		java.io.File parentDir = referenceFile.getParentFile();
		java.io.File candidateFile;
		do {
			// formatArrayLength is 1, so the pattern receives exactly one argument, the counter.
			// For example, with a pattern such as "log-%d" where log-0 and log-1 exist, the loop
			// returns log-2.
			java.lang.Object[] formatArgs = new java.lang.Object[formatArrayLength];
			formatArgs[zeroFormatIndex] = counter++;
			// With a null parent directory, the name is resolved against the current working
			// directory.
			candidateFile = new java.io.File(parentDir, String.format(filePattern, formatArgs));
		} while (candidateFile.exists());
		return candidateFile;
	}

	/**
	 * Returns true once the file's age, measured from its creation time, has reached
	 * durationMillis.
	 */
	public static boolean isOlderThan(java.io.File referenceFile, long durationMillis) throws java.io.IOException {
		java.nio.file.attribute.BasicFileAttributes fileAttributes = java.nio.file.Files
				.readAttributes(referenceFile.toPath(), java.nio.file.attribute.BasicFileAttributes.class, new java.nio.file.LinkOption[zeroLinkOptions]);
		// Where the file system does not record creation time, the JDK may return another
		// timestamp, such as last-modified.
		java.nio.file.attribute.FileTime creationFileTime = fileAttributes.creationTime();
		long thresholdMillis = creationFileTime.toMillis();
		long ageMillis = System.currentTimeMillis() - thresholdMillis;
		// For example, a file created 10 000 ms ago with durationMillis 5000 gives age 10 000 ≥
		// 5000, so true (trueResultAv is 1); with 20 000 it gives false.
		return ageMillis >= durationMillis ? (trueResultAv & 1) != 0 : (falseResultAw & 1) != 0;
	}

	public static java.lang.String computeDigest(java.io.File sourceFile, java.security.MessageDigest hashAlgorithm) throws java.io.IOException {
		// Hashing is left to ResourceLoader.digestToHex; this method only opens the file and
		// closes it in the finally block.
		java.io.InputStream inputStream = openInput(sourceFile, new java.nio.file.OpenOption[openOptionsV]);
		try {
			return com.prisarel.antibot.ResourceLoader.digestToHex(inputStream, hashAlgorithm);
		} finally {
			java.util.List<java.lang.Object> closeableList = java.util.Collections.singletonList(inputStream);
			if (closeableList.get(closeFlagW) != null) {
				inputStream.close();
			}
		}
	}

	public static java.io.File getJarLocation(java.lang.Class<?> contextClass) {
		try {
			// getPath of the code-source URL keeps percent-escapes such as %20, so it must be
			// URL-decoded before it becomes a File path.
			java.lang.String encodedPath = contextClass.getProtectionDomain().getCodeSource().getLocation().getPath();
			// The charset name comes from Utf8. URLDecoder also turns '+' into a space, so
			// "/my%20dir/app.jar" becomes "/my dir/app.jar".
			java.lang.String decodedPath = java.net.URLDecoder.decode(encodedPath, Utf8(zeroIndexA, (urlKeyB ^ maskD)));
			return new java.io.File(decodedPath);
		} catch (java.io.UnsupportedEncodingException encodingFailure) {
			throw new java.lang.RuntimeException(encodingFailure);
		}
	}

	/**
	 * Collects only non-directory entries, descending into every subdirectory. A missing path or a
	 * plain file gives an empty list, and order follows listFiles, which is unspecified.
	 */
	public static java.util.List<java.nio.file.Path> listFilesRecursively(java.io.File baseFile) {
		java.util.List<java.nio.file.Path> pathList = new java.util.ArrayList<>();
		if (baseFile.exists() && baseFile.isDirectory()) {
			java.io.File[] nestedFiles = baseFile.listFiles();
			if (nestedFiles != null) {
				java.io.File[] nestedArray = nestedFiles;
				int u = loopStartQ;
				int uLength = nestedArray.length;
				while (u < uLength) {
					java.io.File currentFile = nestedArray[u];
					if (currentFile.isDirectory()) {
						java.util.List<java.nio.file.Path> nestedList = listFilesRecursively(currentFile);
						pathList.addAll(nestedList);
					} else {
						pathList.add(currentFile.toPath());
					}
					u++;
				}
			}
		}
		return pathList;
	}

	/**
	 * The source is opened only after prepareFile succeeds. The output is opened with default
	 * options, so existing target contents are replaced.
	 */
	public static boolean copyFile(java.io.File sourceFile, java.io.File targetFile) throws java.io.IOException {
		if (prepareFile(targetFile)) {
			java.io.InputStream inputStream = openInput(sourceFile, new java.nio.file.OpenOption[openOptionsY]);
			try {
				java.io.OutputStream outputStream = openOutput(targetFile, new java.nio.file.OpenOption[openOptionsZ]);
				try {
					com.prisarel.antibot.ResourceLoader.copyAll(inputStream, outputStream);
				} finally {
					// The nested finally blocks close the output before the input, and each closes
					// even if copyAll throws.
					java.util.List<java.lang.Object> outputStreamList = java.util.Collections.singletonList(outputStream);
					if (outputStreamList.get(closeFlagAb) != null) {
						outputStream.close();
					}
				}
			} finally {
				java.util.List<java.lang.Object> inputStreamList = java.util.Collections.singletonList(inputStream);
				if (inputStreamList.get(closeFlagAc) != null) {
					inputStream.close();
				}
			}
			// copyDoneResult is 1, so a completed copy returns true.
			return (copyDoneResult & 1) != 0;
		}
		// deleteFailedFlag is 0: a target that could not be prepared yields false with no copy
		// attempted.
		return deleteFailedFlag != 0;
	}

	/**
	 * Links cell 0 on first use by running the bootstrap with type (int, long) -> String. It then
	 * calls the site's target with the two key arguments to produce the decrypted string.
	 */
	private static java.lang.String fileNameSeparator(int xorKey, long xorValue) {
		com.prisarel.antibot.FileStreams.CallSiteLink cacheLink = com.prisarel.antibot.FileStreams.CallSiteLink.cells.get(0);
		com.prisarel.antibot.FileStreams.CallSiteLink linkResult;
		if (cacheLink == null) {
			try {
				java.lang.invoke.MethodHandles.Lookup bootstrapLookup = java.lang.invoke.MethodHandles.lookup();
				java.lang.String bootstrapName = "";
				java.lang.invoke.MethodType callSiteType = decryptType();
				// keep stores only if the cell is still null. When two threads race, both continue
				// with whichever link was stored first.
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink.keep(0,
						com.prisarel.antibot.FileStreams.CallSiteLink
								.site(bootstrapHandle(), bootstrapLookup, bootstrapName, callSiteType),
						null);
			} catch (java.lang.LinkageError linkageError2) {
				// A linkage failure is cached too, so every later call rethrows the same error
				// without retrying the link.
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink
						.keep(0, null, linkageError2);
			}
			cacheLink = linkResult;
		}
		try {
			// invokeExact needs the exact (int, long) -> String type; CallSiteLink.site checked
			// that the target has this type.
			return (java.lang.String) ((java.lang.invoke.CallSite) cacheLink.get()).getTarget().invokeExact(xorKey, xorValue);
		} catch (java.lang.Throwable invokeError) {
			// pass rethrows any throwable from the target unchanged, including checked exceptions
			// from decryption.
			throw com.prisarel.antibot.FileStreams.CallSiteLink.pass(invokeError);
		}
	}

	/**
	 * Same lazy linking as fileNameSeparator, stored in cell 2; it supplies the string used to
	 * join the kept name segments.
	 */
	private static java.lang.String joinSeparator(int xorKey, long xorValue) {
		com.prisarel.antibot.FileStreams.CallSiteLink cacheLink = com.prisarel.antibot.FileStreams.CallSiteLink.cells.get(2);
		com.prisarel.antibot.FileStreams.CallSiteLink linkResult;
		if (cacheLink == null) {
			try {
				java.lang.invoke.MethodHandles.Lookup bootstrapLookup = java.lang.invoke.MethodHandles.lookup();
				java.lang.String bootstrapName = "";
				java.lang.invoke.MethodType callSiteType = decryptType();
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink.keep(2,
						com.prisarel.antibot.FileStreams.CallSiteLink
								.site(bootstrapHandle(), bootstrapLookup, bootstrapName, callSiteType),
						null);
			} catch (java.lang.LinkageError linkageError2) {
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink
						.keep(2, null, linkageError2);
			}
			cacheLink = linkResult;
		}
		try {
			return (java.lang.String) ((java.lang.invoke.CallSite) cacheLink.get()).getTarget().invokeExact(xorKey, xorValue);
		} catch (java.lang.Throwable invokeError) {
			throw com.prisarel.antibot.FileStreams.CallSiteLink.pass(invokeError);
		}
	}

	/**
	 * Same lazy linking in cell 3; it supplies the prefix of the message used when a resource is
	 * missing.
	 */
	private static java.lang.String notFoundMessage(int xorKey, long xorValue) {
		com.prisarel.antibot.FileStreams.CallSiteLink cacheLink = com.prisarel.antibot.FileStreams.CallSiteLink.cells.get(3);
		com.prisarel.antibot.FileStreams.CallSiteLink linkResult;
		if (cacheLink == null) {
			try {
				java.lang.invoke.MethodHandles.Lookup bootstrapLookup = java.lang.invoke.MethodHandles.lookup();
				java.lang.String bootstrapName = "";
				java.lang.invoke.MethodType callSiteType = decryptType();
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink.keep(3,
						com.prisarel.antibot.FileStreams.CallSiteLink
								.site(bootstrapHandle(), bootstrapLookup, bootstrapName, callSiteType),
						null);
			} catch (java.lang.LinkageError linkageError2) {
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink
						.keep(3, null,
								linkageError2);
			}
			cacheLink = linkResult;
		}
		try {
			return (java.lang.String) ((java.lang.invoke.CallSite) cacheLink.get()).getTarget().invokeExact(xorKey, xorValue);
		} catch (java.lang.Throwable invokeError) {
			throw com.prisarel.antibot.FileStreams.CallSiteLink.pass(invokeError);
		}
	}

	/**
	 * Same lazy linking in cell 4; it supplies the charset name passed to URLDecoder.decode.
	 */
	private static java.lang.String Utf8(int xorKey, long xorValue) {
		com.prisarel.antibot.FileStreams.CallSiteLink cacheLink = com.prisarel.antibot.FileStreams.CallSiteLink.cells.get(4);
		com.prisarel.antibot.FileStreams.CallSiteLink linkResult;
		if (cacheLink == null) {
			try {
				java.lang.invoke.MethodHandles.Lookup bootstrapLookup = java.lang.invoke.MethodHandles.lookup();
				java.lang.String bootstrapName = "";
				java.lang.invoke.MethodType callSiteType = decryptType();
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink.keep(4,
						com.prisarel.antibot.FileStreams.CallSiteLink
								.site(bootstrapHandle(), bootstrapLookup, bootstrapName, callSiteType),
						null);
			} catch (java.lang.LinkageError linkageError2) {
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink
						.keep(4, null,
								linkageError2);
			}
			cacheLink = linkResult;
		}
		try {
			return (java.lang.String) ((java.lang.invoke.CallSite) cacheLink.get()).getTarget().invokeExact(xorKey, xorValue);
		} catch (java.lang.Throwable invokeError) {
			throw com.prisarel.antibot.FileStreams.CallSiteLink.pass(invokeError);
		}
	}

	/**
	 * Resolves the static bootstrap method of this class once and caches its handle in cell 1,
	 * which all four string cells share.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		com.prisarel.antibot.FileStreams.CallSiteLink cacheLink = com.prisarel.antibot.FileStreams.CallSiteLink.cells.get(1);
		com.prisarel.antibot.FileStreams.CallSiteLink linkResult;
		if (cacheLink == null) {
			try {
				java.lang.invoke.MethodHandles.Lookup bootstrapLookup = java.lang.invoke.MethodHandles.lookup();
				java.lang.String bootstrapName = "";
				// Must match the parameters of bootstrapCallSite (Lookup, String, MethodType)
				// returning Object, or findStatic fails.
				java.lang.invoke.MethodType bootstrapType = bootstrapType();
				java.lang.invoke.MethodHandle resolvedHandle = bootstrapLookup.findStatic(com.prisarel.antibot.FileStreams.class, bootstrapName, bootstrapType);
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink
						.keep(1,
								resolvedHandle,
								null);
			} catch (java.lang.ReflectiveOperationException reflectionFailure) {
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink
						.keep(1,
								null,
								com.prisarel.antibot.FileStreams.CallSiteLink.failure(reflectionFailure));
			} catch (java.lang.LinkageError linkageError2) {
				linkResult = com.prisarel.antibot.FileStreams.CallSiteLink
						.keep(1,
								null, linkageError2);
			}
			cacheLink = linkResult;
		}
		// get() throws the cached LinkageError if resolution failed, so a broken bootstrap fails
		// every string lookup the same way.
		return (java.lang.invoke.MethodHandle) cacheLink.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		java.lang.Class<?>[] parameterArray = new java.lang.Class<?>[3];
		parameterArray[0] = java.lang.invoke.MethodHandles.Lookup.class;
		parameterArray[1] = java.lang.String.class;
		parameterArray[2] = java.lang.invoke.MethodType.class;
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterArray);
	}

	/**
	 * The (int, long) -> String type matches the parameters of the decryption method `a`; every
	 * string cell requests this type.
	 */
	private static java.lang.invoke.MethodType decryptType() {
		java.lang.Class<?>[] parameterArray = new java.lang.Class<?>[2];
		parameterArray[0] = java.lang.Integer.TYPE;
		parameterArray[1] = java.lang.Long.TYPE;
		return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterArray);
	}

	/**
	 * Generic throws clause: T is inferred as an unchecked type at the call site, so a checked
	 * Throwable passes without a declaration.
	 */
	private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable throwable) throws T {
		throw (T) throwable;
	}

	// Lazily linked call sites and the bootstrap handle, one cell each
	private static final class CallSiteLink {
		/**
		 * Five cells: 0, 2, 3 and 4 hold linked call sites for the string helpers, and 1 holds the
		 * bootstrap handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<com.prisarel.antibot.FileStreams.CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<com.prisarel.antibot.FileStreams.CallSiteLink>(
				5);
		/**
		 * Callers in this file set either value or error, never both.
		 */
		final java.lang.Object value;
		final java.lang.LinkageError error;

		CallSiteLink(java.lang.Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static com.prisarel.antibot.FileStreams.CallSiteLink keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
			// compareAndSet from null makes the first stored link win. Reading the cell back
			// returns that winner even to a thread whose own attempt lost.
			cells.compareAndSet(cell, null, new com.prisarel.antibot.FileStreams.CallSiteLink(value, error));
			return cells.get(cell);
		}

		java.lang.Object get() {
			if (error != null) {
				// Rethrowing the stored error rather than relinking keeps failure behaviour stable
				// across calls.
				throw error;
			}
			return value;
		}

		static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
			try {
				// args are (lookup, name, type) in the order bootstrapCallSite declares them.
				java.lang.Object callSite = bootstrap.invokeWithArguments(args);
				if (!(callSite instanceof java.lang.invoke.CallSite)) {
					throw new java.lang.ClassCastException();
				}
				// args[2] is the requested MethodType; a target of any other type would break the
				// invokeExact calls, so it is rejected here.
				if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return callSite;
			} catch (java.lang.Error error) {
				// Errors pass through untouched; any other throwable is wrapped in
				// BootstrapMethodError, following the JVM's own linkage convention.
				throw error;
			} catch (java.lang.Throwable throwable) {
				throw new java.lang.BootstrapMethodError(throwable);
			}
		}

		static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
			try {
				// Requires a bootstrap whose first parameter is a Lookup and that takes at least
				// two parameters; otherwise it throws BootstrapMethodError before invoking
				// anything.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				// Identity over the class in args[2] casts the bootstrap's result to that type, so
				// a mismatched value fails with ClassCastException wrapped in
				// BootstrapMethodError.
				java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]);
				java.lang.Object loaded = bootstrap.invokeWithArguments(args);
				return identity.invoke(loaded);
			} catch (java.lang.Error error) {
				throw error;
			} catch (java.lang.Throwable throwable) {
				throw new java.lang.BootstrapMethodError(throwable);
			}
		}

		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException reflectionFailure) {
			// A LinkageError cause is reused as is. Otherwise IllegalAccessException maps to
			// IllegalAccessError, NoSuchMethodException to NoSuchMethodError and
			// NoSuchFieldException to NoSuchFieldError, and anything else to
			// IncompatibleClassChangeError.
			if (reflectionFailure.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) reflectionFailure.getCause();
			}
			java.lang.LinkageError mappedError = new java.lang.IncompatibleClassChangeError(
					reflectionFailure.getMessage());
			if (reflectionFailure instanceof java.lang.IllegalAccessException) {
				mappedError = new java.lang.IllegalAccessError(reflectionFailure.getMessage());
			}
			if (reflectionFailure instanceof java.lang.NoSuchMethodException) {
				mappedError = new java.lang.NoSuchMethodError(reflectionFailure.getMessage());
			}
			if (reflectionFailure instanceof java.lang.NoSuchFieldException) {
				mappedError = new java.lang.NoSuchFieldError(reflectionFailure.getMessage());
			}
			// The new error keeps the original cause when there is one, else the reflective
			// exception itself, so stack traces still show the root failure.
			mappedError.initCause(reflectionFailure.getCause() != null ? reflectionFailure.getCause() : reflectionFailure);
			return mappedError;
		}

		/**
		 * Same unchecked rethrow as sneakyThrow; the RuntimeException return type lets callers
		 * write `throw pass(t)` so the compiler sees the method end.
		 */
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
