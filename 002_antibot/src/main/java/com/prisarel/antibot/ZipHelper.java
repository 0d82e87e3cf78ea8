/*
 * Creates and extracts zip archives and deflates or inflates byte arrays, with error messages
 * decrypted lazily from a string table. The static initializer sizes the two string arrays and
 * fills in the encrypted entries. On an error path, a lookup method links a call site once per
 * slot, with the decrypt method as its target, then invokes it with a fixed index and key. Linkage
 * results, including failures, are cached in CallSiteLinkage.cells, so later lookups reuse the
 * same call site or rethrow the same error. Decrypted text is cached per index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ZipHelper {
    /**
     * Holds the Base64 ciphertext per index; loadEncryptedStrings fills it, and the decrypt method
     * reads the entry at its index.
     */
    private static final String[] encryptedStrings;
    /**
     * Caches plain text with the same indexing as encryptedStrings; a null entry means that index
     * has not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Index 0, used with emptyListKey, selects the message thrown for an empty file list.
     */
    private static final int emptyListIndex;
    private static final int deflateErrorIndex;
    private static final long emptyListKey;
    private static final int inflateErrorIndex;
    private static final long deflateErrorKey;
    /**
     * Seed for the key built in loadEncryptedStrings; it is assigned there, not in the static
     * initializer.
     */
    private static long stringKeySeed;
    /**
     * XORed with inflateErrorKeyMask at the call site to form the inflate-error key.
     */
    private static final long inflateErrorKeyPart;
    private static final long inflateErrorKeyMask;
    /**
     * Equals 3 after the static initializer, the same as the length of decryptedStrings.
     */
    private static final int encryptedStringCount;

    /**
     * Rejects an empty list before the archive is opened, so an empty list never touches the zip
     * file; the message comes from string index 0.
     */
    public static void addFilesToZip(List<File> files, File zip) {
        if (files.isEmpty()) {
            throw new IllegalArgumentException(lookupEmptyListMessage(emptyListIndex, emptyListKey));
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.addFiles(files);
        }
    }

    /**
     * Bootstrap method with the standard (Lookup, String, MethodType) shape, reached through
     * bootstrapHandle(). It finds this class's static decrypt method, adapts it to the requested
     * type with asType, and wraps it in a MutableCallSite. Any failure becomes a RuntimeException
     * that names the requested name and type.
     */
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type) {

        try {
            return new MutableCallSite(
                    lookup.findStatic(ZipHelper.class,
                            new String(new byte[]{97},
                                    StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderE.E("",
                                            (byte) 113,
                                            69),
                                    ZipHelper.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderA2.A("",
                            (byte) 113,
                            65)
                            + name
                            + AlgorithmStrings.B("",
                            (byte) 113,
                            66)
                            + type.toString(),
                    e);
        }
    }

    public static void extractZip(File zip, File destDir) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.extractAll(destDir.toString());
        }
    }

    /**
     * Compresses with the default Deflater settings. Closing the DeflaterOutputStream at the end
     * of the inner try finishes the stream, so the buffer is read only after that block. An
     * IOException is rethrown unchecked with string index 1.
     */
    public static byte[] deflate(byte[] input) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (DeflaterOutputStream os = new DeflaterOutputStream(baos)) {
                os.write(input);
            }

            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(lookupDeflateErrorMessage(deflateErrorIndex, deflateErrorKey), e);
        }
    }

    // Looked up by name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same seed always yields the same key, so each index must be called with the key its
        // ciphertext was made with.
        long mixedKey = seed ^ 0x45L ^ 0x8991843cf2eb9598L;
        // Each index is decrypted only on its first call; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(
                        new String(
                                new byte[]{},
                                StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(
                                new byte[]{},
                                StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed lookup of either algorithm is rethrown as a RuntimeException without
                // the cause.
                throw new RuntimeException(
                        StringDecoderF.F("",
                                (byte) 61,
                                70));
            }

            // Spreads mixedKey into eight big-endian bytes, where key[i] holds bits 63-8i down to
            // 56-8i. For example, 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) key[i] = (byte) (mixedKey << i * 8 >>> 56);

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2,
                    keyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            // Decodes the Base64, decrypts, and reads the result as UTF-8. A wrong key or corrupt
            // text throws BadPaddingException or IllegalBlockSizeException to the caller, and
            // nothing is cached.
            decryptedStrings[index] = new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Uses addFolder for a directory and addFile for anything else, including a path that does not
     * exist.
     */
    public static void addToZip(File input, File zip) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            if (input.isDirectory()) {
                zipFile.addFolder(input);
            } else {
                zipFile.addFile(input);
            }
        }
    }

    /**
     * Reverses deflate(). Flushing and then closing pushes all inflated bytes into baos before it
     * is read. Malformed input surfaces as an IOException, which is rethrown with string index 2.
     */
    public static byte[] inflate(byte[] input) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InflaterOutputStream os = new InflaterOutputStream(baos)) {
                os.write(input);
                os.flush();
            }

            return baos.toByteArray();
        } catch (IOException e) {
            // The key is split across two fields and joined here by XOR.
            throw new RuntimeException(lookupInflateErrorMessage(inflateErrorIndex, inflateErrorKeyPart ^ inflateErrorKeyMask), e);
        }
    }

    static {
        // Long.reverse reverses the bit order; emptyListKey and deflateErrorKey come out equal
        // because they reverse the same literal.
        emptyListKey = Long.reverse(-4421131199869805702L);
        deflateErrorKey = Long.reverse(-4421131199869805702L);
        inflateErrorKeyPart = Long.reverse(6963968658122808186L);
        inflateErrorKeyMask = Long.reverse(-6773413839565225984L);
        // Int shifts use only the low five bits, so 67 acts as 3 and -67 as 29. 24>>>3 is 3 and
        // 24<<29 overflows to 0, giving 3.
        int decryptedStringCount = 24 >>> 67 | 24 << -67;
        // 0xC0000000 reversed bitwise is 3, so both arrays get three slots, indexes 0 to 2.
        encryptedStringCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // 95 acts as 31 and ~95+1, which is -95, acts as 1, so this is 0 | 2 = 2.
        inflateErrorIndex = 1 >>> 95 | 1 << ~95 + 1;
        emptyListIndex = (0 >>> 21 | 0 << -21) & ~0;
        // Integer.MIN_VALUE has only the top bit set, so reversing it gives 1.
        deflateErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        loadEncryptedStrings();
    }

    /**
     * Fills encryptedStrings[0..2] from decoder calls. The selector is the constant 0, so only the
     * first case runs. Any throwable, checked or not, leaves through rethrow unwrapped, which
     * fails class initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            stringKeySeed = 6834417427304883462L;
            // Builds the key the same way as the decrypt method, but without the 0x45 term.
            long mixedKey = stringKeySeed ^ 0x8991843cf2eb9598L;
            Cipher cipher = Cipher.getInstance(
                    new String(
                            new byte[]{},
                            StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(
                            new byte[]{},
                            StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) key[i] = (byte) (mixedKey << i * 8 >>> 56);

            cipher.init(2,
                    keyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            switch (0) {
                case 0:
                    encryptedStrings[0] = StringDecoderA.D("",
                            (byte) 85,
                            68);
                    encryptedStrings[1] = MessageDecoder.B("",
                            (byte) 85,
                            66);
                    encryptedStrings[2] = StringDecoderE2.E("",
                            (byte) 85,
                            69);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoderH.A("",
                            (byte) 85,
                            65);
                    encryptedStrings[1] = ExceptionMessageDecoder.C("",
                            (byte) 85,
                            67);
                    encryptedStrings[2] = StringDecoderF2.E("",
                            (byte) 85,
                            69);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoder1.A("",
                            (byte) 85,
                            65);
                    break;
                case 4:
                    encryptedStrings[0] = BlockDecoder.C("",
                            (byte) 85,
                            67);
                    break;
            }
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * Throws t unchanged, whether checked or not. The cast to T is erased, so the compiler demands
     * no throws clause, and the declared return value is never produced.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable t) throws T {
        throw (T) t;
    }

    // Resolves the message through a lazily bootstrapped call site.
    private static String lookupEmptyListMessage(
            int index,
            long key) {

        // Slot 0 caches this method's call site. Slot 1 caches the bootstrap handle shared by all
        // three lookups, and slots 2 and 3 serve the deflate and inflate messages.
        ZipHelper.CallSiteLinkage linked = ZipHelper.CallSiteLinkage.cells
                .get(0);
        // Linking happens on the first call. keep() stores only the first result, so a thread that
        // races here ends up using the winner's.
        if (linked == null) {
            try {
                linked = ZipHelper.CallSiteLinkage.keep(
                        0,
                        ZipHelper.CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError e) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // without retrying.
                linked = ZipHelper.CallSiteLinkage.keep(
                        0,
                        null,
                        e);
            }
        }

        try {
            // invokeExact needs exactly (int,long)String, which site() has already checked against
            // decryptType(); the String cast is part of that call signature.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, including the checked cipher exceptions, without
            // wrapping it.
            throw ZipHelper.CallSiteLinkage.pass(t);
        }
    }

    /**
     * A ReflectiveOperationException is turned into the matching LinkageError by failure() and
     * cached in slot 1, so get() throws it on this call and on every later one.
     */
    private static MethodHandle bootstrapHandle() {
        ZipHelper.CallSiteLinkage linked = ZipHelper.CallSiteLinkage.cells
                .get(1);
        if (linked == null) {
            try {
                linked = ZipHelper.CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(
                                        ZipHelper.class,
                                        "",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = ZipHelper.CallSiteLinkage.keep(1,
                        null,
                        ZipHelper.CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = ZipHelper.CallSiteLinkage.keep(1,
                        null,
                        e);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, matching bootstrap's declaration.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String, matching the decrypt method's parameters and the invokeExact calls.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works the same as lookupEmptyListMessage but caches its call site in slot 2.
     */
    private static String lookupDeflateErrorMessage(
            int index,
            long key) {

        ZipHelper.CallSiteLinkage linked = ZipHelper.CallSiteLinkage.cells
                .get(2);
        if (linked == null) {
            try {
                linked = ZipHelper.CallSiteLinkage.keep(
                        2,
                        ZipHelper.CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError e) {
                linked = ZipHelper.CallSiteLinkage.keep(
                        2,
                        null,
                        e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ZipHelper.CallSiteLinkage.pass(t);
        }
    }

    /**
     * Works the same as lookupEmptyListMessage but caches its call site in slot 3.
     */
    private static String lookupInflateErrorMessage(
            int index,
            long key) {

        ZipHelper.CallSiteLinkage linked = ZipHelper.CallSiteLinkage.cells
                .get(3);
        if (linked == null) {
            try {
                linked = ZipHelper.CallSiteLinkage.keep(
                        3,
                        ZipHelper.CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError e) {
                linked = ZipHelper.CallSiteLinkage.keep(
                        3,
                        null,
                        e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ZipHelper.CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds, once per slot, either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<ZipHelper.CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object site;
        final LinkageError error;

        CallSiteLinkage(Object site, LinkageError error) {
            this.site = site;
            this.error = error;
        }

        static ZipHelper.CallSiteLinkage keep(
                int slot,
                Object site,
                LinkageError error) {

            // compareAndSet writes only into an empty slot, so the first holder stays; reading
            // back returns whichever holder won.
            cells.compareAndSet(slot, null, new ZipHelper.CallSiteLinkage(site, error));
            return cells.get(slot);
        }

        /**
         * A holder that recorded an error throws it on every call instead of returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return site;
        }

        /**
         * Invokes the bootstrap with meta as (lookup, name, type). It rejects a result that is not
         * a CallSite, or whose target type differs from meta[2]. Errors pass through unchanged,
         * and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(
                MethodHandle bootstrap,
                Object... meta) {

            try {
                Object site = bootstrap.invokeWithArguments(meta);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(meta[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters. Its result is then passed through an identity handle for class meta[2],
         * which converts it to that type or fails.
         */
        static Object constant(
                MethodHandle bootstrap,
                Object... meta) {

            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) meta[2])
                        .invoke(bootstrap.invokeWithArguments(meta));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it picks the
         * error subtype matching the exception, defaulting to IncompatibleClassChangeError, and
         * keeps the original cause or the exception itself as the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Uses the same erasure trick as rethrow. The RuntimeException return type lets callers
         * write throw pass(t) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(
                final Throwable t) throws T {
            throw (T) t;
        }
    }
}
