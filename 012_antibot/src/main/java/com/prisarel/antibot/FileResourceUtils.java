/*
 * Static file helpers: create files with their parent directories, open buffered streams, copy
 * streams and files, extract a classpath resource to disk, read a file as Base64 or as a digest,
 * delete trees, pick an unused numbered name, and test a file's age. Four of them need text: the
 * split pattern, the join delimiter, the URL-decoding charset and the missing-resource message.
 * The static initializer fills a table of Base64 ciphertext for these texts, and `a` decrypts an
 * entry with a DES key and caches it. Each text is fetched through an accessor that links a call
 * site once and stores it, or the linkage error, in a CallSiteCache slot. The static initializer
 * must finish first, because it sizes both string arrays and fills the ciphertext slots.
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
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileResourceUtils {

    /**
     * Integer.reverse(0) is 0, so the charset text used by getCodeLocation comes from table slot
     * 0.
     */
    private static int encodingIndex = Integer.reverse(0);
    private static long encodingKey;
    private static long encodingKeyMask;
    private static int splitPatternIndex;
    private static long splitPatternKey;
    private static long splitPatternKeyMask;
    private static int joinDelimiterIndex;
    private static long joinDelimiterKey;
    private static long joinDelimiterKeyMask;
    private static int missingResourceIndex;
    private static int missingResourceIndexMask;
    private static long missingResourceKey;
    private static int decodedCount;
    private static int encodedCount;
    private static long keySeed;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        // The arrays are sized before initStrings runs, because initStrings writes straight into
        // encodedStrings.
        encodingKey = Long.reverse(-6938185414005554161L);
        // Long.reverse(2^62) is 2, so each mask field holds 2. Callers XOR it into the matching
        // key before passing the key on.
        encodingKeyMask = Long.reverse(4611686018427387904L);
        // Shift counts are taken mod 32. 128 >>> 7 is 1, and 128 << 25 overflows to 0, so the
        // index is 1. That is the split pattern's slot.
        splitPatternIndex = 128 >>> 231 | 128 << -231;
        splitPatternKey = Long.reverse(-6938185414005554161L);
        splitPatternKeyMask = Long.reverse(4611686018427387904L);
        // Integer.reverse(2^30) is 2, the join delimiter's slot.
        joinDelimiterIndex = Integer.reverse(1073741824);
        joinDelimiterKey = Long.reverse(-6938185414005554161L);
        joinDelimiterKeyMask = Long.reverse(4611686018427387904L);
        // Integer.reverse(-2^30) is 3, and the mask on the next line reverses to -1, so `3 & -1`
        // still selects slot 3.
        missingResourceIndex = Integer.reverse(-1073741824);
        missingResourceIndexMask = Integer.reverse(-1);
        missingResourceKey = Long.reverse(-2326499395578166257L);
        // Integer.reverse(2^29) gives 4. The rotation on the next line also gives 4: 2^30 >>> 28
        // is 4, and 2^30 << 4 overflows to 0. Both tables therefore hold four entries, slots 0 to
        // 3.
        decodedCount = Integer.reverse(536870912);
        encodedCount = 1073741824 >>> 92 | 1073741824 << ~92 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    public static boolean createFile(File file) throws IOException {
        // Passing false means an existing file is left alone and counts as success.
        return createFileOrKeep(file, false);
    }

    public static String stripExtension(File file) {
        String name = file.getName();
        // The file name is cut at every match of the pattern text from slot 1.
        String[] split = name.split(splitPattern(splitPatternIndex, splitPatternKey ^ splitPatternKeyMask));
        // One piece means the pattern did not match, so the name is returned unchanged. Otherwise
        // every piece but the last is rejoined: pieces [x, y, z] give x and y joined by the slot 2
        // delimiter.
        return split.length == 1 ? name : String.join(joinDelimiter(joinDelimiterIndex, joinDelimiterKey ^ joinDelimiterKeyMask), Arrays.copyOfRange(split, 0, split.length - 1));
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by a
     * byte-built name and a descriptor from DescriptorText, then adapted with asType to the
     * requested site type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FileResourceUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.descriptor("", (byte) 62, 68), FileResourceUtils.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.prefix("", (byte) 62, 69) + name + SiteErrorText.separator("", (byte) 62, 70) + type.toString(), e);
        }
    }

    /**
     * The caller owns the returned stream and must close it. With no options, Files.newInputStream
     * opens the file for reading.
     */
    @CheckReturnValue
    public static BufferedInputStream openInput(File file, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }

    private static void initStrings() {
        keySeed = -1143661271569568263L;
        // The DES key comes from a fixed seed XOR a constant. `a` applies the same constant to its
        // own key.
        long key = keySeed ^ 0xe262108db046bb24L;
        Cipher cipher;
        SecretKeyFactory skf;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are laid out big-endian. Byte i is `(key << 8i) >>> 56`, so byte 1 is
            // the second-highest byte of the long.
            keyBytes[0] = (byte)(key >>> 56 & 255L);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56 & 255L);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop runs once and only case 0 fills the table.
            byte passes = 1;
            int pass = 0;
            while (pass < passes) {
                switch (pass) {
                    case 0:
                        // The slot numbers line up with the index fields: 0 holds the charset, 1
                        // the split pattern, 2 the delimiter and 3 the missing-resource message.
                        encodedStrings[0] = EncodingCipherText.encoded("", (byte) 47, 70);
                        encodedStrings[1] = SplitPatternCipherText.encoded("", (byte) 47, 69);
                        encodedStrings[2] = JoinDelimiterCipherText.encoded("", (byte) 47, 65);
                        encodedStrings[3] = MissingResourceCipherText.encoded("", (byte) 47, 67);
                        break;
                    case 1:
                        encodedStrings[0] = SpareCipherText.encoded("", (byte) 47, 68);
                        encodedStrings[1] = CipherErrorText.message("", (byte) 47, 67);
                        encodedStrings[2] = SiteErrorText.tableEntry("", (byte) 47, 66);
                        encodedStrings[3] = ReserveCipherText.lastEntry("", (byte) 47, 65);
                        break;
                    case 2:
                        encodedStrings[0] = FallbackCipherText.encoded("", (byte) 47, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveCipherText.firstEntry("", (byte) 47, 68);
                        break;
                    default:
                        break;
                }

                ++pass;
            }

        } catch (Throwable thrown) {
            // Anything thrown escapes the static initializer unchecked. The JVM reports a
            // non-Error throwable there as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    public static boolean createFileOrKeep(File file, boolean replace) throws IOException {
        // A missing file is created. With replace false, an existing file returns true untouched.
        if (replace || !file.exists()) {
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                // If mkdirs fails, the method stops with false before trying to create the file.
                if (!parentFile.mkdirs()) {
                    return false;
                }
            }

            return file.createNewFile();
        } else {
            return true;
        }
    }

    public static boolean extractResource(String name, File outputFile) throws IOException {
        // try-with-resources skips close on a null resource, so the null check below is reached
        // without a NullPointerException.
        try (InputStream in = ResourceUtils.openResource(name)) {
            if (in == null) {
                // The message is the slot 3 text followed by the resource name.
                throw new IOException(missingResourceMessage(missingResourceIndex & missingResourceIndexMask, missingResourceKey) + name);
            } else if (!createFile(outputFile)) {
                return false;
            } else {
                // openOutput opens with default options, so an existing file that createFile kept
                // is truncated and overwritten.
                copyStreamToFile(in, outputFile);
                return true;
            }
        }
    }

    public static void copyStreamToFile(InputStream in, File destination) throws IOException {
        // The output is closed once the copy ends, even when it fails. The input stream stays open
        // and belongs to the caller.
        try (OutputStream out = openOutput(destination)) {
            ResourceUtils.copyStream(in, out);
        }

    }

    public static String readBase64(File file) throws IOException {
        try (InputStream in = openInput(file)) {
            byte[] readAllBytes = ResourceUtils.readAll(in);
            // Base64 output is ASCII, so decoding it with the default charset yields the same
            // text.
            return new String(Base64.getEncoder().encode(readAllBytes));
        }
    }

    public static boolean deleteRecursively(File fileOrDirectory) {
        // Children are deleted first, since File.delete fails on a non-empty directory. listFiles
        // returns null on an I/O error, and that case is skipped.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                File[] children = files;
                int count = files.length;

                for (int index = 0; index < count; ++index) {
                    File child = children[index];
                    // Child results are ignored. The returned value reports only the final delete
                    // of this file or directory.
                    deleteRecursively(child);
                }
            }
        }

        return fileOrDirectory.delete();
    }

    @CheckReturnValue
    public static BufferedInputStream openBufferedInput(File file, int size, OpenOption... options) throws IOException {
        // BufferedInputStream rejects a size of zero or less with IllegalArgumentException.
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), size);
    }

    @CheckReturnValue
    public static BufferedOutputStream openBufferedOutput(File file, int size, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), size);
    }

    public static File nextAvailableFile(File baseFile, String format) {
        int i = 0;
        // Only the parent of baseFile is used. With a null parent, new File(null, name) resolves
        // against the working directory.
        File parentFile = baseFile.getParentFile();

        File check;
        do {
            // The counter starts at 0 and feeds the format. With "log-%d.txt" it tries log-0.txt,
            // log-1.txt and so on, and returns the first name that does not exist.
            check = new File(parentFile, String.format(format, i++));
        } while (check.exists());

        return check;
    }

    @CheckReturnValue
    public static BufferedOutputStream openOutput(File file, OpenOption... options) throws IOException {
        // With no options, Files.newOutputStream creates the file or truncates an existing one.
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }

    // Decrypts the string table entry at the given index once and caches it.
    private static String a(int i, long cs) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived as in initStrings, with an extra XOR of 2. Callers pass index i into
        // the table, and both arrays hold 4 entries, so i must be 0 to 3.
        long key = cs ^ 2L ^ 0xe262108db046bb24L;
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.message("", (byte) 29, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56 & 255L);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte)(key << j * 8 >>> 56 & 255L);
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's ciphertext is Base64-decoded, decrypted and read as UTF-8. A null result
            // is never stored, so each later call returns the cached string.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }

        return decodedStrings[i];
    }

    public static File getCodeLocation(Class<?> clazz) {
        try {
            // The code source URL path is percent-decoded with the slot 0 charset, so an escape
            // such as %20 in a jar path becomes a space.
            return new File(URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(), urlDecodeEncoding(encodingIndex, encodingKey ^ encodingKeyMask)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String computeDigest(File file, MessageDigest digest) throws IOException {
        try (InputStream in = openInput(file)) {
            // The stream is closed after ResourceUtils.digestHex consumes it.
            return ResourceUtils.digestHex(in, digest);
        }
    }

    public static boolean copyFile(File source, File destination) throws IOException {
        // createFile keeps an existing destination, so false comes back only when the file or its
        // parents cannot be created.
        if (!createFile(destination)) {
            return false;
        } else {
            try (InputStream in = openInput(source)) {
                // The output closes before the input, in reverse order of opening.
                try (OutputStream out = openOutput(destination)) {
                    ResourceUtils.copyStream(in, out);
                }
            }

            return true;
        }
    }

    public static boolean isExpired(File file, long duration) throws IOException {
        long creationTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[0]).creationTime().toMillis();
        // Both times are epoch milliseconds, so duration is in milliseconds. A file created 10000
        // ms ago with duration 5000 gives 10000 >= 5000, which is true.
        return System.currentTimeMillis() - creationTime >= duration;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and any throwable, checked or not, leaves without
        // being declared. The RuntimeException return type lets callers write `throw rethrow(x)`.
        throw (T) thrown;
    }

    // Each of the following resolves its call site once, then invokes it.
    private static String splitPattern(int index, long key) {
        // Cell 0 belongs to this accessor. The first call links the site; a LinkageError is stored
        // instead and rethrown by get on every later call, so linking is never retried.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to be exactly (int, long) returning
            // String. The String cast is part of that signature.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by all four text accessors.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(FileResourceUtils.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a LinkageError so that it fits the
                // cache's error field.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This list matches bootstrapCallSite's parameters: Lookup, String and MethodType,
        // returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // site compares the linked target's type against this value, passed to it as args[2].
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String joinDelimiter(int index, long key) {
        // Cell 2 holds this accessor's link, following the same pattern as splitPattern.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String missingResourceMessage(int index, long key) {
        // Cell 3 holds this accessor's link.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String urlDecodeEncoding(int index, long key) {
        // Cell 4 holds this accessor's link.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * An entry holds either a linked value or the LinkageError that linking raised.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        static {
            // Five cells: 0, 2, 3 and 4 hold the four text sites, and 1 holds the bootstrap
            // handle.
            cells = new AtomicReferenceArray<>(5);
        }

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first entry for a cell is stored. A thread that loses the race drops its
            // own entry and returns the stored one, so all callers share it.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args holds the lookup, the site name and the expected MethodType, in that order.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters, and the first must be a Lookup.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // The identity handle for the class in args[2] checks the bootstrap result
                    // against that type and converts it.
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            // A cause that is already a LinkageError is returned as it is. Otherwise the error
            // type is picked by the exception class, with IncompatibleClassChangeError as the
            // fallback.
            if (!(exception.getCause() instanceof LinkageError)) {
                error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // The new error's cause is the original cause, or the exception itself when it has
                // none.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
            } else {
                error = (LinkageError) exception.getCause();
            }

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // This works the same way as rethrow, sending any throwable on unchecked.
            throw (T) exception;
        }
    }
}
