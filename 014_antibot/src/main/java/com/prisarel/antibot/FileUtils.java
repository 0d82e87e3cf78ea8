/*
 * Static helpers for working with files. They create files and missing parent directories, copy
 * files and embedded resources through buffered NIO streams, hash or Base64-encode file contents,
 * delete directory trees, pick an unused numbered file name, and find the location a class was
 * loaded from. extractResource and copyFile both go through createFileIfMissing, which calls
 * createFile, and then copy bytes with EmbeddedResources.copyStream over streams from
 * openInputStream and openOutputStream. Return flags, option-array lengths and indices are read
 * from static fields that the static initializer sets. The split delimiter, join separator,
 * error-message prefix and charset name are fetched at call time through lazily linked call sites
 * that end in the decrypting method a, so every method depends on class initialization having
 * completed.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.CheckReturnValue;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Provides utility methods for common file operations.
 */
public class FileUtils {
    /**
     * Reads the creation time from the file's basic attributes and compares the time elapsed since
     * then with timeInMillis, treating equality as old enough. For example, a file created 10000
     * ms ago checked against 5000 takes the first branch, and one created 3000 ms ago takes the
     * second. Each branch returns the low bit of a static int, and the LinkOption array length
     * also comes from a static field. An IOException is thrown if the attributes cannot be read.
     */
    public static boolean isOlderThan(java.io.File file, long timeInMillis) throws java.io.IOException {
        long creationMillis = java.nio.file.Files.readAttributes(file.toPath(), java.nio.file.attribute.BasicFileAttributes.class, new java.nio.file.LinkOption[noLinkOptions]).creationTime().toMillis();
        return System.currentTimeMillis() - creationMillis >= timeInMillis ? (trueResult2 & 1) != 0 : (falseResult & 1) != 0;
    }

    @CheckReturnValue
    public static java.io.BufferedInputStream openInputStream(java.io.File file, java.nio.file.OpenOption... options) throws java.io.IOException {
        return new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(file.toPath(), options));
    }

    /**
     * Splits the file name with the regex returned by linkSplit. If the split yields exactly
     * splitLimit parts, the name is returned unchanged. Otherwise the parts from startIndex up to
     * length minus trailingSkip are joined again with the separator from linkJoin. For example,
     * with 3 parts the range is copyOfRange(parts, startIndex, 3 - trailingSkip). If startIndex is
     * past that end, copyOfRange throws.
     */
    public static String getFileStem(java.io.File file) {
        String fileName = file.getName();
        String[] fileParts = fileName.split(linkSplit(delimiterCode, keySeedHigh ^ keyPartE));
        if (fileParts.length == splitLimit) {
            return fileName;
        }

        return String.join(linkJoin(delimiterMask & maskH, xorSeed), Arrays.copyOfRange(fileParts, startIndex, fileParts.length - trailingSkip));
    }

    /**
     * Only the parent directory of file is used, and its own name is ignored. If the parent is
     * null, the File(File, String) constructor resolves the formatted name against the working
     * directory.
     */
    public static java.io.File nextAvailableFile(java.io.File file, String pattern) {
        int index = nextFileIndex;
        java.io.File absoluteFile = file.getParentFile();

        java.io.File newFile;
        // Formats pattern with an increasing integer until the name does not exist, then returns
        // that File without creating it. For example, if the counter starts at n and the names for
        // n and n+1 exist, the result uses n+2. The pattern needs one integer conversion such as
        // %d.
        do {
            newFile = new java.io.File(absoluteFile, String.format(pattern, index++));
        } while (newFile.exists());

        return newFile;
    }

    /**
     * When overwriteExisting is false and the file already exists, it returns a static result
     * without touching the disk. Otherwise it makes any missing parent directories and creates the
     * file.
     */
    public static boolean createFile(java.io.File file, boolean overwriteExisting) throws java.io.IOException {
        if (!overwriteExisting && file.exists()) {
            return createdResult != 0;
        }

        java.io.File parent = file.getParentFile();
        // getParentFile is null for a bare relative name, so nothing is created for it. mkdirs
        // returning false here means the directory chain could not be created, and the method
        // stops before trying the file.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return mkdirsFailResult != 0;
        }
        // createNewFile creates the file only if it is absent, checking and creating in one step,
        // and returns false if the file already exists.
        return file.createNewFile();
    }

    /**
     * Streams the whole file into the given digest through EmbeddedResources.digestHex and returns
     * that string. Try-with-resources closes the file even if digesting throws.
     */
    public static String hashFile(java.io.File file, java.security.MessageDigest messageDigest) throws java.io.IOException {
        try (java.io.InputStream fileInputStream = openInputStream(file, new java.nio.file.OpenOption[readOptionsLength])) {
            return EmbeddedResources.digestHex(fileInputStream, messageDigest);
        }
    }

    /**
     * Extracts the <code>resource</code> to the specified <code>destination</code>.
     *
     * @param resource    the name of the resource to extract
     * @param destination the destination of the new file
     * @return true in case of success, false otherwise
     * @throws java.io.IOException if an I/O error occurs during the extraction operation
     */
    public static boolean extractResource(String resource, java.io.File destination) throws java.io.IOException {
        // The resource stream is checked before the destination is touched, so a missing resource
        // throws without leaving an empty file behind. The exception message is a prefix from
        // linkMessage followed by the resource name.
        try (java.io.InputStream resourceStream = EmbeddedResources.openResource(resource)) {
            if (resourceStream == null) {
                throw new java.io.IOException(linkMessage(pad & maskE, seedPart) + resource);
            }

            // If the destination cannot be created, it returns a static result before copying.
            // Otherwise copyStreamToFile writes the resource bytes, and try-with-resources closes
            // the resource stream.
            if (!createFileIfMissing(destination)) {
                return falseResult2 != 0;
            }

            copyStreamToFile(resourceStream, destination);
            return copiedResult != 0;
        }
    }

    /**
     * Same as openInputStream but with an explicit buffer size. BufferedInputStream rejects a size
     * of zero or less with IllegalArgumentException.
     */
    @CheckReturnValue
    public static java.io.BufferedInputStream openBufferedInputStream(java.io.File file, int bufferSize, java.nio.file.OpenOption... options) throws java.io.IOException {
        return new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(file.toPath(), options), bufferSize);
    }

    /**
     * Creates the specified <code>file</code> if it doesn't exist.
     *
     * @param file the file to create
     * @return true if the file was successfully created or already existed, false otherwise
     * @throws java.io.IOException if an I/O error occurs during the file creation operation
     */
    public static boolean createFileIfMissing(java.io.File file) throws java.io.IOException {
        // Delegates to createFile, deriving overwriteExisting from whether the static
        // overwriteFlag is nonzero.
        return createFile(file, overwriteFlag != 0);
    }

    /**
     * Copies a file to a new location.
     *
     * @param source      the file to copy
     * @param destination the new file
     * @return true in case of success, false otherwise
     * @throws java.io.IOException if an I/O error occurs during the copy operation
     */
    public static boolean copyFile(java.io.File source, java.io.File destination) throws java.io.IOException {
        // The destination must be creatable before anything is opened. If createFileIfMissing
        // returns false, neither stream is opened and a static failure flag is returned.
        if (createFileIfMissing(destination)) {
            try (java.io.InputStream inputStream = openInputStream(source, new java.nio.file.OpenOption[readOptionsCount])) {
                // The nested try blocks close the output stream, which flushes its buffer, before
                // the input stream. Both close even if copyStream throws.
                try (java.io.OutputStream outputStream = openOutputStream(destination, new java.nio.file.OpenOption[writeOptionsCount])) {
                    EmbeddedResources.copyStream(inputStream, outputStream);
                    return trueResult != 0;
                }
            }
        }
        return copyFailResult != 0;
    }

    /**
     * Only the output stream is closed here, and closing it flushes the buffered bytes to disk.
     * The caller keeps ownership of inputStream and must close it.
     */
    public static void copyStreamToFile(java.io.InputStream inputStream, java.io.File destination) throws java.io.IOException {
        try (java.io.OutputStream outputStream = openOutputStream(destination, new java.nio.file.OpenOption[writeOptionsLength])) {
            EmbeddedResources.copyStream(inputStream, outputStream);
        }
    }

    /**
     * Takes the URL path of the class's code source and percent-decodes it with the charset name
     * from linkCharset, so escapes such as %20 become characters. getCodeSource can return null,
     * for example for classes without a code source, and then this line throws
     * NullPointerException.
     */
    public static java.io.File getClassLocation(Class<?> clazz) {
        try {
            String classLocation = java.net.URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(), linkCharset(encodingIndex, seedConst));
            return new java.io.File(classLocation);
        } catch (java.io.UnsupportedEncodingException e) {
            // UnsupportedEncodingException is checked, so it is wrapped to keep the method
            // signature free of throws.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole file into memory before encoding, so the file size is bounded by the heap.
     * The Base64 output is ASCII, so building the String with the platform default charset gives
     * the same text.
     */
    public static String encodeFileBase64(java.io.File file) throws java.io.IOException {
        try (java.io.InputStream inputStream = openInputStream(file, new java.nio.file.OpenOption[base64Options])) {
            byte[] bytes = EmbeddedResources.readAll(inputStream);
            return new String(java.util.Base64.getEncoder().encode(bytes));
        }
    }

    /**
     * Same as openOutputStream but with an explicit buffer size. The caller must close the stream,
     * or the last buffered bytes are never written.
     */
    @CheckReturnValue
    public static java.io.BufferedOutputStream openBufferedOutputStream(java.io.File file, int bufferSize, java.nio.file.OpenOption... options) throws java.io.IOException {
        return new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(file.toPath(), options), bufferSize);
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. listFiles returns
     * null on an I/O error, and then no children are removed. The children's return values are
     * ignored, so the result reflects only the final delete, which fails if any child was left
     * behind.
     */
    public static boolean deleteRecursively(java.io.File directoryOrFile) {
        if (directoryOrFile.isDirectory()) {
            java.io.File[] files = directoryOrFile.listFiles();
            if (files != null) {
                for (java.io.File file : files) {
                    deleteRecursively(file);
                }
            }
        }

        return directoryOrFile.delete();
    }

    /**
     * With no options, Files.newOutputStream creates the file or truncates an existing one before
     * writing.
     */
    @CheckReturnValue
    public static java.io.BufferedOutputStream openOutputStream(java.io.File file, java.nio.file.OpenOption... options) throws java.io.IOException {
        return new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(file.toPath(), options));
    }

    /**
     * These static values are assigned only in the static initializer. The helpers above read them
     * as return flags, array lengths, indices and arguments for the string lookups.
     */
    private static int streamErrorSlot;
    private static int errorSlot;
    private static int maskH;
    private static long keyPartE;
    private static int trailingSkip;
    private static int delimiterMask;
    private static int zeroIndex;
    private static long desKeySeed;
    private static int closeSlot;
    private static int readOptionsLength;
    private static int noLinkOptions;
    private static int mkdirsFailResult;
    private static long seedPart;
    private static int nullSlot;
    private static int falseResult;
    private static int zeroSlot;
    private static int writeOptionsLength;
    private static int createdResult;
    private static int stringTableSize;
    private static int copyFailResult;
    private static int base64Options;
    private static int encodingIndex;
    private static int nextFileIndex;
    private static int copiedResult;
    /**
     * Lazily filled cache, indexed the same way as emptyKeyIndex, holding strings already
     * decrypted by a.
     */
    private static String[] decryptedStrings;
    private static int decryptedCacheSize;
    private static int base64Slot;
    private static int writeSlot;
    private static int nullSlot2;
    private static int closeSlot2;
    private static int writeOptionsCount;
    private static int pad;
    private static int maskE;
    private static int overwriteFlag;
    private static int closeSlot3;
    private static int falseResult2;
    private static int readOptionsCount;
    private static int delimiterCode;
    private static int closeSlot4;
    private static long seedConst;
    private static int closeSlot5;
    private static long keySeedHigh;
    private static int closeSlot6;
    private static long xorSeed;
    private static int splitLimit;
    private static int trueResult;
    /**
     * Base64 ciphertext entries filled by initEncryptedStrings and decoded on demand by a.
     */
    private static String[] emptyKeyIndex;
    private static int startIndex;
    private static int trueResult2;
    private static int formatArgCount;
    private static int closeSlot7;

    // Resolved by name through the call-site bootstrap, so it keeps this name.
    private static String a(int index, long fixedBaseSeed) throws java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
        // The 64-bit key value is the caller's seed XORed with two fixed constants. Each call site
        // passes its own seed with its own index.
        long key = fixedBaseSeed ^ 0x3bL ^ 0xf5b6c59dd2da4ce1L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached string. The array is not synchronized, so two threads may both decrypt the same
        // entry and store equal results.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or the key factory is reported as an unchecked
                // exception, with the cause dropped.
                throw new RuntimeException(MessageDecoder.reveal("", (byte) 114, 67));
            }
            byte[] keyData = new byte[8];
            // The key is split into 8 bytes, big-endian. Byte i is the key shifted left by 8·i
            // bits, then its top 8 bits are taken. For example, 0x0102030405060708 gives the bytes
            // 01 through 08.
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyData);
            SecretKey key1 = keyFactory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, key1, new IvParameterSpec(new byte[8]));
            // Decodes the stored Base64 text, decrypts it, reads the result as UTF-8 and caches
            // it. A padding or key failure propagates as one of the declared checked exceptions.
            byte[] bytes = java.util.Base64.getDecoder().decode(emptyKeyIndex[index]);
            decryptedStrings[index] = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Runs last in the static initializer, after emptyKeyIndex has been allocated, and fills that
     * table through decoder helpers.
     */
    private static void initEncryptedStrings() {
        desKeySeed = -5633950843496904564L;
        long key = desKeySeed ^ 0xf5b6c59dd2da4ce1L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) ((key << (i2 * 8)) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(spec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            for (int i = 0, l = 1; i < l; i++) {
                switch (i) {
                    case 0:
                        emptyKeyIndex[0] = DescriptorDecoder.decode("", (byte) 41, 65);
                        emptyKeyIndex[1] = SegmentDecoder.restore("", (byte) 41, 68);
                        emptyKeyIndex[2] = BlockDecoder.restore("", (byte) 41, 68);
                        emptyKeyIndex[3] = DescriptorDecoder.unmask("", (byte) 41, 69);
                        break;

                    case 1:
                        emptyKeyIndex[0] = FragmentDecoder.unscramble("", (byte) 41, 66);
                        emptyKeyIndex[1] = ChunkDecoder.unmask("", (byte) 41, 69);
                        emptyKeyIndex[2] = PieceDecoder.restore("", (byte) 41, 68);
                        emptyKeyIndex[3] = PartDecoder.restore("", (byte) 41, 68);
                        break;

                    case 2:
                        emptyKeyIndex[0] = SliceDecoder.unscramble("", (byte) 41, 66);
                        break;

                    case 4:
                        emptyKeyIndex[0] = LabelDecoder.reveal("", (byte) 41, 67);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable t1) {
            // Any failure is rethrown unchanged through rethrow, without wrapping, and it aborts
            // initialization of this class.
            throw rethrow(t1);
        }
    }
    /**
     * Holds a one-time linkage result for each of five slots. keep uses compareAndSet, so the
     * first writer wins and every caller then reads the same cell. A failure is stored as well,
     * and get rethrows it on every later use instead of retrying.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static CallSiteLinkage keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new CallSiteLinkage(value, error)); return cells.get(i); }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bs, Object... a) {
            // Calls the bootstrap handle with (lookup, name, type). It accepts the result only if
            // it is a CallSite whose target type equals the requested type in a[2]. Errors pass
            // through unchanged, and any other throwable becomes a BootstrapMethodError.
            try { Object o = bs.invokeWithArguments(a); if (!(o instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) o).getTarget().type().equals(a[2])) throw new WrongMethodTypeException(); return o; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bs, Object... a) {
            try { if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) a[2]).invoke(bs.invokeWithArguments(a)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Maps a reflective exception to the matching LinkageError subtype and keeps the original
         * as the cause. For example, NoSuchMethodException becomes NoSuchMethodError with the same
         * message. A cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage()); error.initCause(e.getCause() == null ? e : e.getCause()); return error; }
        /**
         * Erasure makes the cast unchecked, so a checked Throwable is thrown without being wrapped
         * or declared. The RuntimeException return type only lets callers write throw.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static method in this class whose name is given by the byte array and whose
        // descriptor is decoded by a helper. It adapts that method to the requested type with
        // asType and wraps it in a MutableCallSite. A lookup failure becomes a RuntimeException
        // that includes the name and the type.
        try { return new MutableCallSite(lookup.findStatic(FileUtils.class, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SignatureDecoder.decode("", (byte) 117, 65), FileUtils.class.getClassLoader())).asType(type)); } catch (Exception ex) { throw new RuntimeException(LabelDecoder.restore("", (byte) 117, 68)+name+TextDecoder.unmask("", (byte) 117, 69)+type.toString(), ex); }
    }

    /**
     * Uses cell 0. The first call links a CallSite through the bootstrap handle from linkHandle,
     * and later calls reuse it. invokeExact needs the exact (int, long)String type, which
     * stringSiteType supplies, and pass rethrows whatever the target throws, unwrapped.
     */
    private static String linkSplit(int a, long k) { CallSiteLinkage link = CallSiteLinkage.cells.get(0); if (link == null) { try { link = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { link = CallSiteLinkage.keep(0, null, e); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(a, k); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    /**
     * Resolves the bootstrap method handle once and caches it in cell 1. A reflective failure is
     * turned into a LinkageError by failure and cached, so every later call throws it again.
     */
    private static MethodHandle linkHandle() { CallSiteLinkage link = CallSiteLinkage.cells.get(1); if (link == null) { try { link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FileUtils.class, "", bootstrapType()), null); } catch (ReflectiveOperationException e) { link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); } catch (LinkageError e) { link = CallSiteLinkage.keep(1, null, e); } } return (MethodHandle) link.get(); }
    /**
     * Matches the bootstrap signature (Lookup, String, MethodType)Object that findStatic must
     * resolve.
     */
    private static MethodType bootstrapType() { Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(Object.class, types); }
    /**
     * The call-site type that every lookup helper passes to invokeExact. A mismatch would throw
     * WrongMethodTypeException.
     */
    private static MethodType stringSiteType() { Class<?>[] types = { int.class, long.class }; return MethodType.methodType(String.class, types); }
    /**
     * Same linking pattern as linkSplit but with cell 2, so the join separator gets its own cached
     * CallSite.
     */
    private static String linkJoin(int a, long k) { CallSiteLinkage link = CallSiteLinkage.cells.get(2); if (link == null) { try { link = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { link = CallSiteLinkage.keep(2, null, e); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(a, k); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    /**
     * Same pattern with cell 3, used for the prefix of the message thrown when a resource is
     * missing.
     */
    private static String linkMessage(int a, long k) { CallSiteLinkage link = CallSiteLinkage.cells.get(3); if (link == null) { try { link = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { link = CallSiteLinkage.keep(3, null, e); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(a, k); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    /**
     * Same pattern with cell 4, used for the charset name that getClassLocation decodes with.
     */
    private static String linkCharset(int a, long k) { CallSiteLinkage link = CallSiteLinkage.cells.get(4); if (link == null) { try { link = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError e) { link = CallSiteLinkage.keep(4, null, e); } } try { return (String) ((CallSite) link.get()).getTarget().invokeExact(a, k); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }



    /**
     * Throws any Throwable, checked or not, through generic erasure, so initEncryptedStrings can
     * pass on failures without wrapping them.
     */
    @SuppressWarnings("unchecked")
    private static<T extends Throwable>RuntimeException rethrow(Throwable throwable)throws T{throw(T)throwable;}

    static {
        stringTableSize=Integer.reverse(536870912);decryptedCacheSize=2>>>31|2<<-31;
        startIndex=Integer.reverse(0);trailingSkip=(64>>>230|64<<-230)&~0;splitLimit=Integer.reverse(Integer.MIN_VALUE);nextFileIndex=(0>>>135|0<<~135+1)&~0;falseResult=0>>>51|0<<~51+1;formatArgCount=8>>>3|8<<~3+1;createdResult=262144>>>50|262144<<-50;delimiterMask=32768>>>46|32768<<~46+1;
        zeroSlot=Integer.reverse(0);zeroIndex=(0>>>129|0<<~129+1)&~0;maskH=Integer.reverse(-1);base64Options=Integer.reverse(0);trueResult=(128>>>71|128<<~71+1)&~0;base64Slot=(0>>>48|0<<-48)&~0;nullSlot=(0>>>108|0<<~108+1)&~0;readOptionsCount=(0>>>192|0<<~192+1)&~0;readOptionsLength=Integer.reverse(0);
        overwriteFlag=Integer.reverse(0);closeSlot3=Integer.reverse(0);writeOptionsCount=Integer.reverse(0);writeSlot=Integer.reverse(0);closeSlot=Integer.reverse(0);writeOptionsLength=Integer.reverse(0);noLinkOptions=Integer.reverse(0);falseResult2=Integer.reverse(0);closeSlot2=(0>>>124|0<<-124)&~0;
        encodingIndex=Integer.reverse(0);seedConst=Long.reverse(-1363646397966709875L);closeSlot4=Integer.reverse(0);closeSlot5=(0>>>145|0<<-145)&~0;nullSlot2=(0>>>90|0<<~90+1)&~0;maskE=-1>>>174|-1<<-174;closeSlot7=Integer.reverse(0);pad=(201326592>>>58|201326592<<~58+1)&~0;
        copiedResult=67108864>>>250|67108864<<-250;keySeedHigh=Long.reverse(3536269996612389773L);xorSeed=Long.reverse(-1363646397966709875L);closeSlot6=0>>>107|0<<~107+1;keyPartE=Long.reverse(-2594073385365405696L);seedPart=Long.reverse(-1363646397966709875L);
        trueResult2=(Integer.MIN_VALUE>>>223|Integer.MIN_VALUE<<~223+1)&~0;copyFailResult=Integer.reverse(0);errorSlot=Integer.reverse(0);streamErrorSlot=Integer.reverse(0);delimiterCode=Integer.reverse(Integer.MIN_VALUE);mkdirsFailResult=Integer.reverse(0);
        // The arrays are allocated after their sizes are set and before initEncryptedStrings
        // writes into emptyKeyIndex. Method a reads both arrays, so calling it before this line
        // would throw NullPointerException.
        decryptedStrings=new String[decryptedCacheSize];emptyKeyIndex=new String[stringTableSize];initEncryptedStrings();
    }

}
