/*
 * Provides static file helpers: reading a whole file as Base64 or as a hex digest, copying files
 * and classpath resources into newly created files, recursive deletion, finding an unused numbered
 * file name, creation-time age checks and buffered stream openers. Several strings are not written
 * out as literals but fetched through the stringSite methods, which link once, via LinkageCell and
 * bootstrapSite, to method a. That method DES-decrypts an entry of encryptedStrings with a key
 * derived from its long argument and keeps the result in decryptedCache. The static initializer
 * must allocate both arrays and fill encryptedStrings before any helper asks for a string. Many
 * int and long fields are computed by bit operations and then combined into call-site arguments or
 * boolean results.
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
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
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

public class FileUtils {
    /**
     * Ciphertext table, Base64 text filled by initStrings during class initialization; a() reads
     * it by index.
     */
    private static String[] encryptedStrings;
    /**
     * Start index passed to copyOfRange in getBaseName.
     */
    private static int zeroIndex = (0 >>> 172 | 0 << -172) & ~0;

    /**
     * Per-index plaintext cache; a null slot means the entry has not been decrypted yet, and a()
     * fills it on first request.
     */
    private static String[] decryptedCache;

    /**
     * Splits the name with String.split, which reads its argument as a regex; a result of
     * splitLengthOne parts returns the name as is, otherwise every part except the last is joined
     * back with the separator from stringSite1.
     */
    public static String getBaseName(File file) {
        String name = file.getName();
        String[] parts = name.split(stringSite0(reverseMinValue & allOnesMask, reverseKeyLongB));
        if (parts.length == splitLengthOne) {
            return name;
        }
        return String.join(stringSite1(joinSeparatorInt, reverseKeyLong), Arrays.copyOfRange(parts, zeroIndex, parts.length - 1));
    }

    /**
     * The Base64 bytes are turned into a String with the platform default charset, which is
     * harmless here because Base64 output is pure ASCII.
     */
    public static String readBase64(File file) throws IOException {
        try (InputStream is = openInputStream(file)) {
            byte[] bytes = EncryptedResources.readAllBytes(is);
            return new String(Base64.getEncoder().encode(bytes));
        }
    }

    /**
     * These fields are initialized before the static block below runs, because static initializers
     * run in textual order; they supply the int and long arguments to the stringSite calls.
     */
    private static long keyMaskLongB = Long.reverse(-3324229267067193430L);
    private static long keyMaskLong = Long.reverse(0x3C00000000000000L);
    private static int reverseMinValue = Integer.reverse(Integer.MIN_VALUE);
    private static int allOnesMask = Integer.reverse(-1);
    private static long reverseKeyLongB = Long.reverse(-1306616634005211222L);
    private static int identityReverse = Integer.reverse(0);
    private static int splitLengthOne = (8192 >>> 45 | 8192 << ~45 + 1) & ~0;
    private static int joinSeparatorInt = (536870912 >>> 92 | 536870912 << -92) & ~0;
    private static long reverseKeyLong = Long.reverse(-1306616634005211222L);

    // Looked up by its name "a" from bootstrapSite; decrypts and caches one table entry
    private static String a(int id, long b) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material is the caller's long mixed with two fixed constants by XOR; id selects
        // the slot in both arrays, so it must be within range of each.
        long k = b ^ 0x3cL ^ 0xbb734060b619c7eaL;
        if (decryptedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder11.unscramble("", (byte) 121, 67));
            }

            // Key bytes are taken big-endian: shifting left by shift*8 and then unsigned right by
            // 56 isolates one byte, so for k = 0x0102030405060708 the step shift = 1 yields 0x02.
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int shift = 1; shift < 8; ++shift) {
                key[shift] = (byte) (k << shift * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is an eight-byte array left at its default
            // contents.
            cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Decodes the stored Base64 text, decrypts it and reads the plaintext as UTF-8 before
            // caching it.
            decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    // Bootstrap for the string call sites: links each site to the decrypting method above
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static method a by name with a descriptor resolved through this class's
        // loader, adapts it with asType to the type the caller requested and wraps it in a
        // MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(FileUtils.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.reveal("", (byte) 28, 69),
                            FileUtils.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested site name and type, and the original
            // exception is kept as cause.
            throw new RuntimeException(BootstrapMessages.decode("", (byte) 28, 65) + name
                    + BootstrapMessageParts.unscramble("", (byte) 28, 67) + type.toString(), e);
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory; results for
     * children are ignored, so only the top-level delete decides the return value.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error or for a non-directory, in which case the
            // children are skipped.
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    static {
        // The two array sizes are computed separately; a() indexes both with the same id.
        int tableSize = Integer.reverse(536870912);
        int encryptedSize = (1073741824 >>> 60 | 1073741824 << ~60 + 1) & ~0;
        decryptedCache = new String[tableSize];
        encryptedStrings = new String[encryptedSize];
        // Must run after both arrays exist, since it writes into encryptedStrings.
        initStrings();
    }

    /**
     * Has no initializer, so the value set inside initStrings survives; an initializer here would
     * run after the static block and overwrite it.
     */
    private static long cipherKeyLong;
    /**
     * copyResultValue supplies copyFile's success result through its low bit; copyAbortValue
     * masked with trueFlagValue supplies extractResource's.
     */
    private static int copyResultValue = Integer.reverse(Integer.MIN_VALUE);
    private static int copyAbortValue = Integer.reverse(Integer.MIN_VALUE);
    private static long cipherSaltLong = Long.reverse(-3324229267067193430L);
    private static int unsignedMarkerInt = Integer.reverse(-1073741824);

    /**
     * Any Throwable is rethrown unchanged through rethrowUnchecked; raised from the static
     * initializer, a non-Error surfaces as ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            cipherKeyLong = 6191606265713507211L;
            // Same key derivation as in a(), applied to cipherKeyLong.
            long finalKey = cipherKeyLong ^ 0xbb734060b619c7eaL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);
            for (int shift = 1; shift < 8; ++shift) {
                keyBytes[shift] = (byte) (finalKey << shift * 8 >>> 56);
            }
            c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Only the first block runs, as the loop makes a single pass
            for (int index = 0, count = 1; index < count; index++) {
                switch (index) {
                    case 0: {
                        // Fills table slots 0 to 3, each from a different decoding helper.
                        encryptedStrings[0] = EncodedStrings.decipher("", (byte) 108, 68);
                        encryptedStrings[1] = EncodedStrings.unmask("", (byte) 108, 66);
                        encryptedStrings[2] = EncodedConstants.reveal("", (byte) 108, 69);
                        encryptedStrings[3] = EncodedMessages.decode("", (byte) 108, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = EncodedNames.decode("", (byte) 108, 65);
                        encryptedStrings[1] = EncodedValues.decode("", (byte) 108, 65);
                        encryptedStrings[2] = EncodedTexts.restore("", (byte) 108, 70);
                        encryptedStrings[3] = EncodedLabels.decode("", (byte) 108, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedValues.decode("", (byte) 108, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder11.decode("", (byte) 108, 65);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    private static long reverseKeyLongC = Long.reverse(0x3C00000000000000L);
    /**
     * Starting number for nextFreeFile; it is never advanced, so each call searches from the same
     * number again.
     */
    private static int nextFileIndex = 0 >>> 252 | 0 << -252;

    /**
     * name is a String.format pattern taking one int, for example "log-%d.txt"; numbers are tried
     * upward in the given file's parent directory until one does not exist, and that file is
     * returned without being created.
     */
    public static File nextFreeFile(File file, String name) {
        int i = nextFileIndex;
        File parentFile = file.getParentFile();
        while (true) {
            File newFile = new File(parentFile, String.format(name, i++));
            if (!newFile.exists()) {
                return newFile;
            }
        }
    }

    /**
     * The digest is computed by EncryptedResources.digestToHex over a buffered stream, which is
     * closed afterwards.
     */
    public static String digestFile(File file, MessageDigest digest) throws IOException {
        try (InputStream is = openInputStream(file)) {
            return EncryptedResources.digestToHex(is, digest);
        }
    }

    /**
     * The code-source URL path is percent-decoded with the charset name from stringSite3; an
     * UnsupportedEncodingException becomes an unchecked RuntimeException.
     */
    public static File getJarLocation(Class<?> clazz) {
        try {
            String loc = URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getPath(), stringSite3(identityReverse, keyMaskLongB ^ keyMaskLong));
            return new File(loc);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When createFile reports failure, the shift expression evaluates to zero and false is
     * returned without copying.
     */
    public static boolean copyFile(File src, File dest) throws IOException {
        if (!createFile(dest)) {
            return 0 >>> 30 << -30 != 0;
        }
        try (InputStream is = openInputStream(src)) {
            // With no options, Files.newOutputStream creates or truncates dest before writing.
            try (OutputStream os = openBufferedOutput(dest)) {
                EncryptedResources.copyStreamDefault(is, os);
                return (copyResultValue & 1) != 0;
            }
        }
    }

    /**
     * try-with-resources skips close when the resource is null, so the null check inside the block
     * is reached safely.
     */
    public static boolean extractResource(String res, File dest) throws IOException {
        try (InputStream is = EncryptedResources.getResourceStream(res)) {
            if (is == null) {
                // The message is a prefix from stringSite2 followed by the requested resource
                // name.
                throw new IOException(stringSite2(unsignedMarkerInt, cipherSaltLong ^ reverseKeyLongC) + res);
            }
            if (!createFile(dest)) {
                return 0 >>> 18 << -18 != 0;
            }
            writeStreamToFile(is, dest);
            return (copyAbortValue & trueFlagValue) != 0;
        }
    }

    /**
     * Only the output stream is closed here; src stays open and remains the caller's to close.
     */
    public static void writeStreamToFile(InputStream src, File dest) throws IOException {
        try (OutputStream o = openBufferedOutput(dest)) {
            EncryptedResources.copyStreamDefault(src, o);
        }
    }

    private static int trueFlagValue = (2 >>> 161 | 2 << ~161 + 1) & ~0;

    /**
     * The age is the current time minus the file's creation time; for a file created 5000 ms ago
     * and millis 3000, the first branch is taken. File systems without a creation time give an
     * implementation-specific default.
     */
    public static boolean isOlderThan(File file, long millis) throws IOException {
        FileTime creationFileTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime();
        return System.currentTimeMillis() - creationFileTime.toMillis() >= millis
                ? (trueFlagValue & 1) != 0
                : (notOldEnoughValue & trueFlagValue) != 0;
    }

    /**
     * forced skips the existence check, but createNewFile never overwrites, so it returns false
     * for an existing file. A file without a parent skips directory creation; a failed mkdirs
     * returns early.
     */
    public static boolean createFileIfMissing(File file, boolean forced) throws IOException {
        if (forced || !file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return mkdirsFailValue != 0;
            }
            return file.createNewFile();
        }
        return existsTrueValue != 0;
    }

    public static boolean createFile(File file) throws IOException {
        // The forced flag comes from createIfParentFlag.
        return createFileIfMissing(file, createIfParentFlag != 0);
    }

    private static int createIfParentFlag = Integer.reverse(0);
    private static int existsTrueValue = Integer.reverse(Integer.MIN_VALUE);
    private static int mkdirsFailValue = (0 >>> 174 | 0 << -174) & ~0;

    @CheckReturnValue
    public static BufferedInputStream openBufferedInput(File file, int buffer, OpenOption... options) throws IOException {
        // The caller owns and must close the stream; BufferedInputStream rejects a buffer size of
        // zero or less.
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), buffer);
    }

    @CheckReturnValue
    public static BufferedOutputStream openBufferedOutput(File file, OpenOption... options) throws IOException {
        // Default options create or truncate the file.
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedInputStream openInputStream(File file, OpenOption... options) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedOutputStream openOutputStreamSized(File file, int buffer, OpenOption... options) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), buffer);
    }

    private static int notOldEnoughValue = Integer.reverse(0);

    /**
     * Holds either a linked value or the LinkageError that linking raised. Slots 0, 2, 3 and 4
     * hold call sites, slot 1 holds the bootstrap handle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static LinkageCell keep(int i, Object v, LinkageError e) {
            // compareAndSet from null lets the first writer win; every racing thread then reads
            // back the same stored cell.
            cells.compareAndSet(i, null, new LinkageCell(v, e));
            return cells.get(i);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed link fails the same way each
            // time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a handle of at least two parameters starting with Lookup, invokes it and passes
         * the result through an identity handle of type args[2]; Errors propagate, other
         * throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle ifc, Object... args) {
            try {
                if (ifc.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }

                if (ifc.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(ifc.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Invokes the bootstrap handle with lookup, name and type, then requires a CallSite whose
         * target type equals the requested type args[2].
         */
        static Object site(MethodHandle ifc, Object... args) {
            try {
                Object r = ifc.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Maps reflective exceptions to the matching LinkageError, defaulting to
            // IncompatibleClassChangeError, and keeps the underlying cause.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError ee;
            ee = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ee = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ee = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ee = new NoSuchFieldError(e.getMessage());
            }
            ee.initCause(e.getCause() == null ? e : e.getCause());
            return ee;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast lets a checked exception escape undeclared; the RuntimeException
            // return type lets callers write throw.
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0 on first use and reuses the cell afterwards; invokeExact requires the target to
     * be exactly (int, long) to String, matching stringSiteType.
     */
    private static String stringSite0(int a, long b) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle stringSiteHandle() {
        // Caches in slot 1 a handle to the bootstrap method found with bootstrapType; reflective
        // lookup failures are converted by failure.
        LinkageCell h = LinkageCell.cells.get(1);
        if (h == null) {
            try {
                h = LinkageCell.keep(1, MethodHandles.lookup().findStatic(FileUtils.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                h = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                h = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) h.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type, the standard bootstrap parameter list.
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType stringSiteType() {
        // Signature shared by every string site and by the adapted target of a.
        Class<?>[] ptypes = {int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    private static String stringSite1(int a, long b) {
        // Same as stringSite0 but linked independently in slot 2.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String stringSite2(int a, long b) {
        // Same as stringSite0 but linked independently in slot 3.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String stringSite3(int a, long b) {
        // Same as stringSite0 but linked independently in slot 4.
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
}
