/*
 * Wraps common file tasks for callers: creating, deleting, listing, copying, hashing and
 * Base64-reading files, opening buffered streams, and locating a class's code source. A few
 * methods need runtime text: a split pattern, a join delimiter, a charset name and an error
 * message. That text is stored as Base64 ciphertext, decrypted on first use by the private method
 * a, and cached. Each text is reached through its own lazily linked MutableCallSite kept in a
 * CallSiteCache cell. The static initializer must run first, because it sizes both string arrays
 * and then fills the ciphertext table.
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
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Utility methods for various file related operations such as:
 *  - creating, deleting, listing, opening, copying and hashing files.
 */
public class FileUtils {
    /**
     * Per-index cache of decrypted texts. An entry stays null until a decrypts that index, and
     * later calls reuse the stored string. Its length, 4, is set in the static block.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts, one per index 0 to 3, written by initStrings and read by a.
     */
    private static String[] encodedStrings;
    /**
     * Assigned in initStrings and XORed with a fixed constant to form that method's key.
     */
    private static long stringTableSeed;
    /**
     * Integer.reverse(0) is 0, so the charset name is table entry 0. The key is passed unchanged
     * to a as its seed.
     */
    private static final int pathEncodingIndex = Integer.reverse(0);
    private static final long pathEncodingKey = Long.reverse(8976026209334196649L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so the split pattern is table entry 1.
     */
    private static final int splitPatternIndex = Integer.reverse(Integer.MIN_VALUE);
    private static final long splitPatternKey = Long.reverse(8976026209334196649L);
    /**
     * Also evaluates to 1: a split yielding exactly one part means the name had no separator.
     */
    private static final int singlePartCount = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Integer.reverse(1 << 30) moves bit 30 to bit 1, giving index 2. The key and mask below are
     * XORed together to form the seed.
     */
    private static final int joinDelimiterIndex = Integer.reverse(1073741824);
    private static final long joinDelimiterKey = Long.reverse(2490842745920682409L);
    private static final long joinDelimiterKeyMask = Long.reverse(6773413839565225984L);
    /**
     * These evaluate to 0 and 1: baseName keeps parts from index 0 up to, but not including, the
     * last part.
     */
    private static final int firstPartIndex = Integer.reverse(0);
    private static final int droppedPartCount = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Calculates the hash of the specified {@code file} using the provided {@code MessageDigest}.
     */
    public static String hashFile(File file, MessageDigest digest) throws IOException {
        // Try-with-resources closes the file even if the digest computation throws.
        try (InputStream in = newBufferedInput(file)) {
            return StreamUtils.computeDigest(in, digest);
        }
    }

    /**
     * Recursively deletes the specified {@code file}.
     */
    public static boolean deleteRecursively(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error or for an unreadable directory. The loop is
            // then skipped, and the final delete fails if entries remain.
            if (files != null) {
                for (File fileName : files) {
                    deleteRecursively(fileName);
                }
            }
        }
        // The result reflects only this entry. A child that could not be removed shows up here as
        // false, because its directory stays non-empty.
        return file.delete();
    }

    /**
     * Creates a new file if it does not exist.
     *
     * @param file the file to create
     * @param ignoreIfExists whether to try creating the file even if it already exists
     * @return true if the file already exists and {@code ignoreIfExists} is false, false if the parent
     *         directories could not be created, otherwise whether the file was created
     */
    public static boolean createFileIfMissing(File file, boolean ignoreIfExists) throws IOException {
        // With ignoreIfExists true, an existing file reaches createNewFile, which returns false.
        // So (existing, true) yields false, while (existing, false) yields true.
        if (ignoreIfExists || !file.exists()) {
            File parentFile = file.getParentFile();
            // getParentFile is null for a bare name, which is created relative to the working
            // directory. A failed mkdirs returns false before any file is attempted.
            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                return false;
            }
            // createNewFile checks and creates in one step, so it returns false if another process
            // created the file first. It may also throw IOException.
            return file.createNewFile();
        }
        return true;
    }

    /**
     * Creates a {@link BufferedOutputStream} for the specified {@code file} with the provided {@code openOptions}.
     */
    @CheckReturnValue
    public static BufferedOutputStream newBufferedOutput(File file, OpenOption... openOptions) throws IOException {
        // With no options, Files.newOutputStream uses CREATE, TRUNCATE_EXISTING and WRITE, so an
        // existing file is emptied. The caller must close the stream.
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), openOptions));
    }

    /**
     * Recursively lists all files within the specified {@code file} directory.
     */
    public static List<Path> listFilesRecursive(File file) {
        List<Path> files = new ArrayList<>();
        // A missing path or a plain file yields an empty list. A plain file argument is never
        // returned itself.
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] listFile = file.listFiles();
                if (listFile != null) {
                    for (File value : listFile) {
                        // Only non-directories are collected, depth-first, in listFiles order,
                        // which is not specified.
                        if (value.isDirectory()) {
                            files.addAll(listFilesRecursive(value));
                        } else {
                            files.add(value.toPath());
                        }
                    }
                }
            }
        }
        return files;
    }

    /**
     * Generates a unique file name based on the specified {@code file} and {@code filenameTemplate}.
     * Increments an index until a non-existing file name is found.
     */
    public static File uniqueFile(File file, String filenameTemplate) {
        // Initialize index for a new filename
        int index = 0;
        // Get the parent file (directory) from the given file
        File parentName = file.getParentFile();
        File newName;
        // The template receives one int argument, starting at 0. For example, "backup-%d.zip"
        // tries backup-0.zip, then backup-1.zip, and so on until a name does not exist. Another
        // process can still create that name before the caller uses it.
        do {
            // Format a new filename using the index and the template; create a new File object
            newName = new File(parentName, String.format(filenameTemplate,
                    (Object) (index++)
            ));
        } while (newName.exists());
        // Only the parent of the given file is used, never its name. A null parent makes the
        // result relative to the working directory.
        return newName;
    }

    /**
     * Resolves table text through cell 0. On the first call it builds a call site from the
     * bootstrap handle. A LinkageError is cached too, so every later call rethrows the same error.
     */
    private static String splitPattern(int index, long mask) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. The String cast and the
            // primitive arguments match stringSiteType, and createSite has already checked the
            // site's type. Anything the target throws is rethrown unchecked.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 1 holds the single bootstrap handle shared by all four string call sites. Reflective
     * failures are converted to matching LinkageErrors before caching.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                        FileUtils.class, "", bootstrapType()
                ), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches the parameters of bootstrap: lookup, name and requested type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The type every string call site must have. createSite compares the site's target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked throwable escapes
     * undeclared. The declared return lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The same lazy pattern as splitPattern, cached in cell 2. The cell number only picks a cache
     * slot; the index argument picks the table entry.
     */
    private static String joinDelimiter(int index, long mask) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Cached in cell 3, although its table entry is 0. Cell numbers and table indices are
     * independent.
     */
    private static String pathEncoding(int index, long mask) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Cached in cell 4, the last of the five cells.
     */
    private static String missingResourceMessage(int index, long mask) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    // create file if it does not exist
    public static boolean createFile(File file) throws IOException {
        // The argument is false ^ false, which is false, so an existing file returns true
        // untouched. A missing file gets its parents and itself created.
        return createFileIfMissing(file, (-1 == (byte) 0) ^ (0 == (byte) -1));
    }

    /**
     * Returns the file name without its last separated part, or the whole name if it has no separator.
     */
    public static String baseName(File file) {
        String filename = file.getName();
        String regex = splitPattern(splitPatternIndex, splitPatternKey);
        // String.split drops trailing empty parts, so a name ending in the separator loses them.
        String[] parts = filename.split(regex);
        // Exactly one part means the pattern never matched, and the full name is returned.
        if (parts.length == singlePartCount) {
            return filename;
        } else {
            // The XOR of the two reversed constants yields the seed for table entry 2.
            long maskValue = joinDelimiterKey ^ joinDelimiterKeyMask;
            // All parts except the last are rejoined. For example, parts A, B and C give A +
            // delimiter + B. If the split yields zero parts, copyOfRange gets end -1 and throws
            // IllegalArgumentException.
            return String.join(joinDelimiter(joinDelimiterIndex, maskValue),
                    Arrays.copyOfRange(parts, firstPartIndex, parts.length - droppedPartCount));
        }
    }

    /**
     * Returns the location of the specified {@code clazz}.
     */
    public static File locationOf(Class<?> clazz) {
        try {
            // URL.getPath keeps percent escapes such as %20, so the path is decoded. getCodeSource
            // is null for classes without a code source, which would throw NullPointerException
            // here.
            String dirtyPath = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The charset name comes from table entry 0. URLDecoder also turns '+' into a space.
            // An unknown charset name surfaces as RuntimeException.
            String cleanPath = URLDecoder.decode(dirtyPath, pathEncoding(pathEncodingIndex, pathEncodingKey));
            return new File(cleanPath);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a {@link BufferedInputStream} for the specified {@code file} with the provided {@code openOptions}.
     */
    @CheckReturnValue
    public static BufferedInputStream newBufferedInput(File file, OpenOption... openOptions) throws IOException {
        // With no options the file is opened for reading only. The caller must close the stream.
        return new BufferedInputStream(Files.newInputStream(file.toPath(), openOptions));
    }

    /**
     * Creates a {@link BufferedOutputStream} with a specified buffer size for the given {@code file}.
     */
    @CheckReturnValue
    public static BufferedOutputStream newBufferedOutputWithSize(File file, int size, OpenOption... openOptions) throws IOException {
        // BufferedOutputStream rejects a size of zero or less with IllegalArgumentException.
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), openOptions), size);
    }

    // looked up by name as the target of every linked string call site
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived on every call, even when the cached text is returned.
        long key = seed ^ 0x7aL ^ 0x58896e6a9fccf433L;
        // There is no lock, so two first calls can both decrypt the same entry. Both write an
        // identical string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes a RuntimeException whose
                // message comes from a decoder.
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 115, 69));
            }
            int dynamicArraySize = 8;
            byte[] keyBytes = new byte[dynamicArraySize];
            // Packs the key big-endian. Byte j is taken by shifting left 8*j bits and then right
            // 56; for example, j = 1 yields the second-highest byte.
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < dynamicArraySize; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            int dynamicIvSize = 8;
            // Uses an eight-byte IV of zeros, so the same seed always decrypts the same way.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[dynamicIvSize]));
            // Base64-decodes the entry, decrypts it, reads the bytes as UTF-8, and caches the
            // result at the same index.
            decryptedStrings[index] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap of the linked string call sites: binds them to the decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static decryption method by a name built from a byte array and a decoded
            // descriptor. asType adapts it to the requested type, and the result is wrapped in a
            // MutableCallSite that createSite then type-checks.
            return new MutableCallSite(lookup.findStatic(FileUtils.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapTextDecoder.decodeDescriptor("",
                            (byte) 68, 67), FileUtils.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, and keeps the original
            // exception as cause.
            throw new RuntimeException(LinkErrorDecoder.decode("", (byte) 68, 65) + name
                    + BootstrapTextDecoder.decodeMessage("", (byte) 68, 70) + type.toString(), e);
        }
    }

    /**
     * Creates a {@link BufferedInputStream} with a specified buffer size for the given {@code file}.
     */
    @CheckReturnValue
    public static BufferedInputStream newBufferedInputWithSize(File file, int size, OpenOption... openOptions) throws IOException {
        // A size of zero or less is rejected with IllegalArgumentException.
        return new BufferedInputStream(Files.newInputStream(file.toPath(), openOptions), size);
    }

    /**
     * Checks if the file is older than a specified age.
     */
    public static boolean isOlderThan(File file, long ageMillis) throws IOException {
        // Reads creation time, not last-modified time.
        FileTime creationTime = Files.readAttributes(file.toPath(),
                BasicFileAttributes.class)
                .creationTime();
        // Equality counts as older. For example, created at 1000 ms, now 61000 ms and age 60000
        // gives true. A creation time in the future gives a negative difference, so any
        // non-negative age yields false.
        return System.currentTimeMillis() - creationTime.toMillis() >= ageMillis;
    }

    /**
     * Reads a file's contents as a base64 string.
     */
    public static String readBase64(File file) throws IOException {
        String result;
        // The whole file is read into memory before encoding.
        try (InputStream in = newBufferedInput(file)) {
            final byte[] allBytes = StreamUtils.readAllBytes(in);
            // new String uses the platform charset, but Base64 output is ASCII, so any
            // ASCII-compatible default gives the same text.
            result = new String(Base64.getEncoder().encode(allBytes));
        }
        return result;
    }

    /**
     * Copies the contents of the {@link InputStream} to the specified {@code file}.
     */
    public static void copyToFile(InputStream in, File file) throws IOException {
        // Only the output is closed here, which also flushes it. The input stays open and belongs
        // to the caller.
        try (OutputStream out = newBufferedOutput(file)) {
            StreamUtils.copyStreamDefault(in, out);
        }
    }

    /**
     * Set to 1 in the static block, so a completed copy returns true.
     */
    private static final int copyResultCode;

    /**
     * Copies the contents of the {@code source} to the {@code target}.
     */
    public static boolean copyFile(File source, File target) throws IOException {
        // createFile also returns true for an existing target, which the default output options
        // then truncate and overwrite.
        if (createFile(target)) {
            try (InputStream in = newBufferedInput(source);
                 OutputStream out = newBufferedOutput(target)) {
                StreamUtils.copyStreamDefault(in, out);
            }
            return (copyResultCode & 1) != 0;
        }
        // copyFailedResult is 0, so this returns false when the target cannot be created.
        return copyFailedResult != 0;
    }

    /**
     * Evaluates to 0 in the static block.
     */
    private static final int copyFailedResult;

    /**
     * Extracts a resource from the classpath to the specified file.
     * Throws an IOException if the resource is not found.
     *
     * @param resourcePath path to the resource
     * @param outputFile target file
     * @return true if the resource was successfully extracted, false if the file could not be created
     */
    public static boolean extractResource(String resourcePath, File outputFile) throws IOException {
        // Try-with-resources skips closing a null resource, so the null check can live inside the
        // try.
        try (InputStream resourceStream = StreamUtils.getResourceStream(resourcePath)) {
            if (resourceStream == null) {
                // The seed for table entry 3, the missing-resource message, followed by the
                // requested path.
                long extractedMask = missingResourceKey ^ missingResourceKeyMask;
                throw new IOException(missingResourceMessage(missingResourceIndex, extractedMask) + resourcePath);
            }
            // An existing output file counts as created and is overwritten.
            if (createFile(outputFile)) {
                copyToFile(resourceStream, outputFile);
                // extractSuccessResult is 1, so this yields true. extractSkippedResult is 0, so
                // the other branch yields false.
                return (extractSuccessResult & 1) != 0;
            } else {
                return (extractSkippedResult & 1) != 0;
            }
        }
    }

    private static final int extractSkippedResult;
    private static final int extractSuccessResult;
    private static final long missingResourceKey;
    private static final long missingResourceKeyMask;
    private static final int missingResourceIndex;

    /**
     * Both arrays get length 4 in the static block, matching indices 0 to 3.
     */
    private static final int decryptedCacheLength;
    private static final int encodedTableLength;

    // Fills the encrypted string table; only the first part is used
    private static void initStrings() {
        try {
            stringTableSeed = -7665214922354947772L;
            // Derives the table key from the seed, the same way a does.
            long key = stringTableSeed ^ 0x58896e6a9fccf433L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // partCount is 1, so only case 0 runs and fills entries 0 to 3. The other cases are
            // never reached.
            int partCount = 1;
            for (int part = 0; part < partCount; part++) {
                switch (part) {
                    case 0:
                        encodedStrings[0] = StringTableDecoder.decode("", (byte) 90, 65);
                        encodedStrings[1] = EncodedTextDecoder.decode("", (byte) 90, 69);
                        encodedStrings[2] = TextUnmasker.unmask("", (byte) 90, 66);
                        encodedStrings[3] = ConstantDecoder.decode("", (byte) 90, 66);
                        break;
                    case 1:
                        encodedStrings[0] = LiteralDecoder.decode("", (byte) 90, 70);
                        encodedStrings[1] = SymbolDecoder.decode("", (byte) 90, 66);
                        encodedStrings[2] = MessageTextDecoder.decode("", (byte) 90, 65);
                        encodedStrings[3] = MessageDecoder.decode("", (byte) 90, 70);
                        break;
                    case 2:
                        encodedStrings[0] = LabelDecoder.decode("", (byte) 90, 65);
                        break;
                    case 4:
                        encodedStrings[0] = TextUnmasker.decode("", (byte) 90, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // The throwable is rethrown unchecked. Because this runs from the static initializer,
            // a non-Error becomes ExceptionInInitializerError and class setup fails.
            throw sneakyThrow(t);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError from linking it. Once stored,
     * an entry never changes.
     */
    private static final class CallSiteCache {
        /**
         * Five slots: 0 split pattern, 1 bootstrap handle, 2 join delimiter, 3 charset name, 4
         * missing-resource message.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry, so racing threads all return the same value
         * or error.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a cached linkage error on every call instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap method, requires it to return a CallSite whose target type equals
         * argument 2, the site type. Errors pass through, and any other throwable becomes
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(bootstrapArguments);
                if (callSite instanceof CallSite) {
                    if (!((CallSite) callSite).getTarget().type().equals(bootstrapArguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return callSite;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap method of at least two parameters whose first is a Lookup. Its
         * result is passed through an identity handle for the class in argument 2, which casts it.
         */
        static Object createConstant(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
            try {
                if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) bootstrapArguments[2]).invoke(bootstrapMethod.invokeWithArguments(bootstrapArguments));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error
         * subclass: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Prefers the underlying cause and falls back to the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow trick as sneakyThrow: T is inferred as RuntimeException at each
         * call site.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }

    static {
        // Int shifts use only the low five bits, so a shift of -30 acts as 2. Here 1073741824 >>>
        // 30 is 1 and 1073741824 << 2 overflows to 0, giving 1. In the same way the lines below
        // evaluate to copyFailedResult 0, missingResourceIndex 3 (49152 >>> 14),
        // decryptedCacheLength 4 (2 << 1) and encodedTableLength 4 (2^31 >>> 29).
        copyResultCode = 1073741824 >>> 30 | 1073741824 << ~30 + 1;
        copyFailedResult = (0 >>> 64 | 0 << ~64 + 1) & ~0;
        missingResourceIndex = (49152 >>> 238 | 49152 << ~238 + 1) & ~0;
        missingResourceKey = Long.reverse(2490842745920682409L);
        missingResourceKeyMask = Long.reverse(6773413839565225984L);
        extractSkippedResult = Integer.reverse(0);
        extractSuccessResult = Integer.reverse(Integer.MIN_VALUE);
        decryptedCacheLength = 2 >>> 159 | 2 << ~159 + 1;
        encodedTableLength = (Integer.MIN_VALUE >>> 61 | Integer.MIN_VALUE << -61) & ~0;
        // Both arrays must exist before initStrings writes into encodedStrings.
        decryptedStrings = new String[decryptedCacheLength];
        encodedStrings = new String[encodedTableLength];
        initStrings();
    }

}
