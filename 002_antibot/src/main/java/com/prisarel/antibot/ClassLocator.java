/*
 * Provides static file helpers: finding where a class was loaded from, trimming a file name,
 * opening buffered streams, listing and deleting trees, creating, copying and extracting files,
 * and reading files as Base64 or a digest. Text these helpers need, such as a charset name, a
 * split pattern, a join separator and an error prefix, is not held as literals. It comes from
 * linkedString0 to linkedString3, which each lazily link a call site whose target is the private
 * method a. Method a decrypts one entry of decodedStrings and caches the result in cachedStrings.
 * The static block must fill every int and long field and both arrays before any helper runs,
 * because the helpers read those fields as indexes, flags and keys.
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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClassLocator {
    public static File getClassLocation(Class<?> clazz) {
        try {
            // The code-source location path is percent-decoded with the charset name returned by
            // linkedString3 (index 0). An UnsupportedEncodingException from that name is rethrown
            // unchecked below, so callers never see a checked exception.
            String path = URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(), linkedString3(charsetSeed, decodeKeyHigh ^ decodeKeyLow));
            return new File(path);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String stripLastExtension(File file) {
        String name = file.getName();
        // split takes a regular expression, so the text from linkedString1 is matched as a
        // pattern, and trailing empty pieces are dropped. splitCountLimit and trailingDropCount
        // both work out to 1 and joinStartIndex to 0. A name with no match therefore comes back
        // whole, while a name that splits into three pieces has pieces 0 and 1 rejoined with the
        // linkedString2 separator and the last piece dropped.
        String[] split = name.split(linkedString1(splitSeedIndex, splitSeedLow ^ splitSeedHigh));
        return split.length == splitCountLimit ? name : String.join(linkedString2(joinSeparatorIndex, joinSeedLowX ^ joinSeedLow), Arrays.copyOfRange(split, joinStartIndex, split.length - trailingDropCount));
    }

    /**
     * The caller owns the returned stream and must close it. Passing no options opens the file for
     * reading.
     */
    @CheckReturnValue
    public static BufferedInputStream openBufferedInput(File file, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedInputStream openBufferedInputWithSize(File file, int bufferSize, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), bufferSize);
    }

    /**
     * With no options, Files.newOutputStream creates the file or truncates an existing one, so any
     * earlier content is lost.
     */
    @CheckReturnValue
    public static BufferedOutputStream openBufferedOutput(File file, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedOutputStream newBufferedOutput(File file, int bufferSize, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), bufferSize);
    }

    /**
     * Only non-directory entries are added, in depth-first order through each subdirectory. A
     * missing path or a plain file yields an empty list, and a directory whose listFiles returns
     * null is treated as empty.
     */
    public static List<Path> listFilesRecursive(File dir) {
        List<Path> paths = new ArrayList<>();
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        paths.addAll(listFilesRecursive(file));
                    } else {
                        paths.add(file.toPath());
                    }
                }
            }
        }
        return paths;
    }

    /**
     * The input stream is not closed here, so it stays owned by the caller; only the output opened
     * here is closed.
     */
    public static void copyStreamToFile(InputStream input, File file) throws IOException {
        OutputStream output = openBufferedOutput(file);
        try {
            ResourceCodec.copy(input, output);
        } catch (Throwable e) {
            // closes the stream only when it was opened
            if (Collections.singletonList(output).get(copyCatchIndex) != null) {
                output.close();
            }
            throw e;
        }
        // copyCloseIndex is 0, so get returns output itself. Closing on the success path is what
        // flushes the bytes still held in the buffer.
        if (Collections.singletonList(output).get(copyCloseIndex) != null) {
            output.close();
        }
    }

    /**
     * existsFlag works out to 1 (Integer.reverse of MIN_VALUE), so an existing file with overwrite
     * false returns true. mkdirFailFlag is 0, so a failed parent creation returns false. With
     * overwrite true and the file present, createNewFile returns false and leaves the file
     * untouched.
     */
    public static boolean createFile(File file, boolean overwrite) throws IOException {
        if (!overwrite && file.exists()) {
            return existsFlag != 0;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return mkdirFailFlag != 0;
        }
        return file.createNewFile();
    }

    public static boolean createIfAbsent(File file) throws IOException {
        // overwriteFlag is 0, so this passes false. The result is true when the file already
        // exists or was just created, and false only when a parent directory or the file could not
        // be made.
        return createFile(file, overwriteFlag != 0);
    }

    /**
     * The stream from ResourceCodec.openResource is closed on every exit: the error path, the
     * normal path and the labeled skip path.
     */
    public static boolean extractResource(String path, File file) throws IOException {
        InputStream stream = ResourceCodec.openResource(path);
        int skipped;
        skip: {
            int created;
            try {
                if (stream == null) {
                    // A missing resource is reported as an IOException whose message is the
                    // linkedString0 text (index 3) followed by the resource path.
                    throw new IOException(linkedString0(joinSeedIndex, joinSeedLowAlt ^ joinSeedHigh) + path);
                }
                // Because createIfAbsent also returns true for an existing file, an existing
                // target is overwritten by the truncating output stream. Only a failure to create
                // the file skips the copy.
                if (!createIfAbsent(file)) {
                    skipped = skipFlag;
                    break skip;
                }
                copyStreamToFile(stream, file);
                // copyResultIndex works out to 1 (2^20 shifted right by 20, while the left shift
                // overflows to 0), so a completed copy returns true.
                created = copyResultIndex;
            } catch (Throwable e) {
                if (Collections.singletonList(stream).get(closeSingletonIndex) != null) {
                    stream.close();
                }
                throw e;
            }
            if (Collections.singletonList(stream).get(closeFinalIndex) != null) {
                stream.close();
            }
            return (created & 1) != 0;
        }
        if (Collections.singletonList(stream).get(closeAltIndex) != null) {
            stream.close();
        }
        return (skipped & 1) != 0;
    }

    /**
     * The output is closed before the input. An exception from the copy closes the output in the
     * inner catch, then propagates to the outer catch, which closes the input.
     */
    public static boolean copyFile(File from, File to) throws IOException {
        if (createIfAbsent(to)) {
            InputStream stream = openBufferedInput(from);
            int copied;
            try {
                OutputStream output = openBufferedOutput(to);
                try {
                    ResourceCodec.copy(stream, output);
                    // copyResultIndex2 works out to 1 (2^17 shifted right by 17), so a successful
                    // copy returns true.
                    copied = copyResultIndex2;
                } catch (Throwable e) {
                    if (Collections.singletonList(output).get(copyCatchIndex2) != null) {
                        output.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(output).get(copyFinalIndex) != null) {
                    output.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(stream).get(catchCloseIndex) != null) {
                    stream.close();
                }
                throw e;
            }
            if (Collections.singletonList(stream).get(copyStreamIndex) != null) {
                stream.close();
            }
            return (copied & 1) != 0;
        }
        // copyFallbackFlag is 0, so a target that could not be created returns false without
        // opening the source.
        return copyFallbackFlag != 0;
    }

    /**
     * Compares the file's age in milliseconds with time. createdFlag is 1 and existsResultFlag is
     * 0, so a file created 5000 ms ago checked against 3000 returns true, and against 8000 returns
     * false.
     */
    public static boolean isCreatedBefore(File file, long time) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        long created = attributes.creationTime().toMillis();
        return System.currentTimeMillis() - created >= time ? createdFlag != 0 : existsResultFlag != 0;
    }

    /**
     * The whole file is read into memory before encoding. Base64 output is ASCII, so building the
     * String with the default charset keeps it intact.
     */
    public static String readFileBase64(File file) throws IOException {
        InputStream input = openBufferedInput(file);
        String encoded;
        try {
            byte[] data = ResourceCodec.readBytes(input);
            encoded = new String(Base64.getEncoder().encode(data));
        } catch (Throwable e) {
            if (Collections.singletonList(input).get(readCloseIndex) != null) {
                input.close();
            }
            throw e;
        }
        if (Collections.singletonList(input).get(digestCloseIndex) != null) {
            input.close();
        }
        return encoded;
    }

    /**
     * Opens and closes the file around ResourceCodec.hexDigest. The digest object comes from the
     * caller, who controls its algorithm and any state it already holds.
     */
    public static String hashFile(File file, MessageDigest digest) throws IOException {
        InputStream input = openBufferedInput(file);
        String hash;
        try {
            hash = ResourceCodec.hexDigest(input, digest);
        } catch (Throwable e) {
            if (Collections.singletonList(input).get(hashCatchIndex) != null) {
                input.close();
            }
            throw e;
        }
        if (Collections.singletonList(input).get(hashCloseIndex) != null) {
            input.close();
        }
        return hash;
    }

    /**
     * pattern gets one format argument counting up from startNumber, which is 0. For example
     * "log-%d.txt" tries log-0.txt, then log-1.txt, and so on, returning the first name that does
     * not exist in the same parent directory. With a null parent the name resolves against the
     * current directory.
     */
    public static File nextAvailableFile(File file, String pattern) {
        int index = startNumber;
        File parent = file.getParentFile();
        File candidate;
        do {
            candidate = new File(parent, String.format(pattern, index++));
        } while (candidate.exists());
        return candidate;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. The
     * children's results are ignored, so the return value reflects only the top-level delete.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int index, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with two constants, so each linkedString caller must pass the
        // matching key for its index.
        long effectiveKey = xorKey ^ 0x17L ^ 0xad1817ef949d499eL;
        // Decryption runs only the first time an index is requested; later calls return the cached
        // string.
        if (cachedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CommandTextDecoder.failureMessage("", (byte) 123, 65));
            }
            byte[] keyData = new byte[8];
            // Each byte is taken from the most significant end of effectiveKey: (key << 8i) >>> 56
            // isolates byte i. For example, 0x0102030405060708 gives keyData 01, 02, 03 through
            // 08.
            keyData[0] = (byte) ((int) (effectiveKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) ((int) (effectiveKey << i * 8 >>> 56));
            }

            // The IV is eight zero bytes, and the decrypted bytes are read as UTF-8 after the
            // Base64 entry is decoded.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            cachedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }

        return cachedStrings[index];
    }

    private static void initDecodedStrings() {
        try {
            // effectiveKey is built from decryptKey, and the cipher is initialized with it before
            // the table is filled.
            decryptKey = 3881436967302005510L;
            long effectiveKey = decryptKey ^ 0xad1817ef949d499eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];
            keyData[0] = (byte) ((int) (effectiveKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) ((int) (effectiveKey << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // count is 1, so the switch executes case 0 once and fills all four slots of
            // decodedStrings from the table methods of the other classes.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        decodedStrings[0] = Base64TextDecoder.tableEntry("", (byte) 99, 70);
                        decodedStrings[1] = ErrorStringDecoder.tableEntry("", (byte) 99, 66);
                        decodedStrings[2] = StringDecoderN.tableEntry("", (byte) 99, 67);
                        decodedStrings[3] = StringDecoderB2.tableEntry("", (byte) 99, 65);
                        break;
                    case 1:
                        decodedStrings[0] = ErrorStringDecoder.alternateTableEntry("", (byte) 99, 69);
                        decodedStrings[1] = EntryTextDecoder.tableEntry("", (byte) 99, 68);
                        decodedStrings[2] = SegmentTextDecoder.tableEntry("", (byte) 99, 66);
                        decodedStrings[3] = ChunkTextDecoder.tableEntry("", (byte) 99, 67);
                        break;
                    case 2:
                        decodedStrings[0] = BlockTextDecoder.tableEntry("", (byte) 99, 70);
                        break;
                    case 4:
                        decodedStrings[0] = FragmentTextDecoder.tableEntry("", (byte) 99, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets the original Throwable, checked or not, escape unwrapped from a method
            // that declares no checked exceptions.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T does nothing at run time, so the original object is thrown. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * Holds one linked result, or the LinkageError from linking it, per slot. Slots 0, 2, 3 and 4
     * are call sites for linkedString0 to linkedString3, and slot 1 is the bootstrap method
     * handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot. Reading the slot back
            // makes every racing thread use that same result, even if it computed its own.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is thrown again on every use, so a slot that failed once
            // keeps failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are (lookup, name, type). The result must be a CallSite whose target type
         * equals the requested type in arguments[2]. Errors pass through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being MethodHandles.Lookup.
         * The bootstrap result is passed through the identity handle of the class in arguments[2],
         * which checks that it is of that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps reflective failures to the matching linkage errors. For example, a
         * NoSuchMethodException becomes a NoSuchMethodError with the same message and is caused by
         * the original exception, while a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(error.getMessage());
            }
            replacement.initCause(error.getCause() == null ? error : error.getCause());
            return replacement;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to pass Throwables out of invokeExact
         * calls.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * These fields get their values in the static block below. Most of the ints end up 0 or 1 and
     * are read as list indexes or as flags compared with != 0.
     */
    private static int charsetSeed;
    private static long decodeKeyHigh;
    private static long decodeKeyLow;
    private static int splitSeedIndex;
    private static long splitSeedLow;
    private static long splitSeedHigh;
    private static int splitCountLimit;
    private static int joinSeparatorIndex;
    private static long joinSeedLowX;
    private static long joinSeedLow;
    private static int joinStartIndex;
    private static int trailingDropCount;
    private static int startNumber;
    private static int formatArgCount;
    private static int formatIndex;
    private static int firstIndex;
    private static int loopStartIndex;
    private static int readOptionCount2;
    private static int digestCloseIndex;
    private static int readCloseIndex;
    private static int digestOptionCount;
    private static int hashCloseIndex;
    private static int hashCatchIndex;
    private static int readOptionCount;
    private static int writeOptionCount2;
    private static int copyResultIndex2;
    private static int copyFinalIndex;
    private static int copyStreamIndex;
    private static int copyCatchIndex2;
    private static int catchCloseIndex;
    private static int copyFallbackFlag;
    private static int joinSeedIndex;
    private static long joinSeedLowAlt;
    private static long joinSeedHigh;
    private static int skipFlag;
    private static int closeAltIndex;
    private static int copyResultIndex;
    private static int closeFinalIndex;
    private static int closeSingletonIndex;
    private static int writeOptionCount;
    private static int copyCloseIndex;
    private static int copyCatchIndex;
    private static int overwriteFlag;
    private static int existsFlag;
    private static int mkdirFailFlag;
    private static int linkOptionCount;
    private static int createdFlag;
    private static int existsResultFlag;
    private static int arraySize;
    private static int decoderCount;
    private static long decryptKey;
    private static String[] cachedStrings;
    private static String[] decodedStrings;

    static {
        // int shift distances use only their low five bits. For example, splitSeedIndex is 1 >>>
        // 128 | 1 << -128 & -1, which is 1 | (1 & -1) = 1, and & binds tighter than |.
        charsetSeed = Integer.reverse(0);
        decodeKeyHigh = Long.reverse(6971810159429794732L);
        decodeKeyLow = Long.reverse(-1729382256910270464L);
        splitSeedIndex = 1 >>> 128 | 1 << -128 & -1;
        splitSeedLow = Long.reverse(6971810159429794732L);
        splitSeedHigh = Long.reverse(-1729382256910270464L);
        splitCountLimit = 2 >>> 129 | 2 << -129 & -1;
        joinSeparatorIndex = 67108864 >>> 249 | 67108864 << -249 & -1;
        joinSeedLowX = Long.reverse(6971810159429794732L);
        joinSeedLow = Long.reverse(-1729382256910270464L);
        joinStartIndex = Integer.reverse(0);
        trailingDropCount = 2097152 >>> 21 | 2097152 << ~21 + 1 & -1;
        startNumber = 0 >>> 160 | 0 << -160 & -1;
        formatArgCount = 128 >>> 7 | 128 << -7;
        formatIndex = Integer.reverse(0);
        firstIndex = 0 >>> 188 | 0 << ~188 + 1;
        loopStartIndex = Integer.reverse(0);
        readOptionCount2 = 0 >>> 49 | 0 << ~49 + 1;
        digestCloseIndex = 0 >>> 162 | 0 << -162;
        readCloseIndex = 0 >>> 225 | 0 << ~225 + 1;
        digestOptionCount = Integer.reverse(0);
        hashCloseIndex = Integer.reverse(0);
        hashCatchIndex = 0 >>> 43 | 0 << ~43 + 1 & -1;
        readOptionCount = 0 >>> 232 | 0 << ~232 + 1 & -1;
        writeOptionCount2 = 0 >>> 218 | 0 << ~218 + 1 & -1;
        copyResultIndex2 = 131072 >>> 209 | 131072 << ~209 + 1;
        copyFinalIndex = 0 >>> 73 | 0 << -73 & -1;
        copyStreamIndex = Integer.reverse(0);
        copyCatchIndex2 = Integer.reverse(0);
        catchCloseIndex = Integer.reverse(0);
        copyFallbackFlag = Integer.reverse(0);
        // joinSeedIndex is Integer.reverse of 0xC0000000, which is 3. Together with charsetSeed 0,
        // splitSeedIndex 1 and joinSeparatorIndex 2, each linkedString caller uses its own slot.
        joinSeedIndex = Integer.reverse(-1073741824);
        joinSeedLowAlt = Long.reverse(6971810159429794732L);
        joinSeedHigh = Long.reverse(-1729382256910270464L);
        skipFlag = Integer.reverse(0);
        closeAltIndex = 0 >>> 216 | 0 << -216;
        copyResultIndex = 1048576 >>> 212 | 1048576 << ~212 + 1 & -1;
        closeFinalIndex = 0 >>> 226 | 0 << -226 & -1;
        closeSingletonIndex = Integer.reverse(0);
        writeOptionCount = 0 >>> 89 | 0 << ~89 + 1 & -1;
        copyCloseIndex = 0 >>> 66 | 0 << -66;
        copyCatchIndex = Integer.reverse(0);
        overwriteFlag = Integer.reverse(0);
        existsFlag = Integer.reverse(Integer.MIN_VALUE);
        mkdirFailFlag = 0 >>> 51 | 0 << ~51 + 1 & -1;
        linkOptionCount = 0 >>> 24 | 0 << -24;
        createdFlag = 536870912 >>> 29 | 536870912 << -29;
        existsResultFlag = 0 >>> 25 | 0 << ~25 + 1 & -1;
        // arraySize is Integer.reverse(2^29) = 4, and decoderCount is 256 >>> 6 = 4 because the
        // left shift overflows to 0. Both arrays therefore cover indexes 0 to 3.
        arraySize = Integer.reverse(536870912);
        decoderCount = 256 >>> 230 | 256 << -230;
        cachedStrings = new String[arraySize];
        decodedStrings = new String[decoderCount];
        // Must come after both arrays are allocated, since it writes into decodedStrings and a
        // later reads cachedStrings.
        initDecodedStrings();
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Looks up the decryption method by the one-byte name, with a type parsed from a
            // descriptor string, and adapts it with asType to the requested type. It is then
            // wrapped in a MutableCallSite so site can check its target type.
            MutableCallSite site = new MutableCallSite(lookup.findStatic(ClassLocator.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.methodDescriptor("", (byte) 10, 65), ClassLocator.class.getClassLoader())).asType(methodType));
            return site;
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type in the
            // message, keeping the original exception as the cause.
            throw new RuntimeException(ListTextDecoder.messagePrefix("", (byte) 10, 69) + name + StringDecoderA.messageSeparator("", (byte) 10, 68) + methodType.toString(), e);
        }
    }

    /**
     * Links slot 0 on first use and caches it. invokeExact needs the target to be exactly (int,
     * long)String, which is why the adapted type must match stringSiteType.
     */
    private static String linkedString0(int index, long key) {
        ClassLocator.CallSiteCache linked = ClassLocator.CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = ClassLocator.CallSiteCache.keep(0, ClassLocator.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = ClassLocator.CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ClassLocator.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as linkedString0 but uses slot 2, so its link is cached separately.
     */
    private static String linkedString1(int index, long key) {
        ClassLocator.CallSiteCache linked = ClassLocator.CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = ClassLocator.CallSiteCache.keep(2, ClassLocator.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = ClassLocator.CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ClassLocator.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking path, cached in slot 3.
     */
    private static String linkedString2(int index, long key) {
        ClassLocator.CallSiteCache linked = ClassLocator.CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = ClassLocator.CallSiteCache.keep(3, ClassLocator.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = ClassLocator.CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ClassLocator.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking path, cached in slot 4. Failures stored in the slot reach the caller through
     * get and pass.
     */
    private static String linkedString3(int index, long key) {
        ClassLocator.CallSiteCache linked = ClassLocator.CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = ClassLocator.CallSiteCache.keep(4, ClassLocator.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = ClassLocator.CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ClassLocator.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once into slot 1. Reflective failures are converted with
     * failure, so later calls get the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        ClassLocator.CallSiteCache linked = ClassLocator.CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = ClassLocator.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ClassLocator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ClassLocator.CallSiteCache.keep(1, null, ClassLocator.CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = ClassLocator.CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the (Lookup, String, MethodType)Object signature of bootstrapCallSite, which
     * findStatic requires exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String is the shape of a and of every linkedString call, and site checks each
     * linked target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }
}
