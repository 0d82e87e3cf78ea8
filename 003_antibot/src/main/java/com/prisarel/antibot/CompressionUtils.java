/*
 * Builds zip archives with zip4j, extracts them, and deflates or inflates byte arrays in memory,
 * rethrowing checked IOExceptions without declaring them. The messages for the empty-list and
 * stream-failure errors come from a lookup method, a, which builds a DES key from a seed, decrypts
 * a Base64 entry of encryptedStrings and caches the plaintext in decryptedStrings. Each message
 * path links its own call site to that method on first use and keeps the site in a CallSiteCache
 * slot. The static block must run before any message lookup, because it sizes both string arrays
 * and fills the encrypted table. A linkage failure is cached as well, so later calls rethrow the
 * same error.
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

public class CompressionUtils {
    private static final int messageIndex = Integer.reverse(0);

    private static final long messageSeed = Long.reverse(4137962274655789418L);

    /**
     * Uses addFolder for a directory and addFile for anything else. The try-with-resources closes
     * the ZipFile even when adding fails.
     */
    public static void zipPath(File path, File to) {
        try (ZipFile file = new ZipFile(to)) {
            if (path.isDirectory()) {
                file.addFolder(path);
            } else {
                file.addFile(path);
            }
        } catch (IOException e) {
            // rethrow throws e itself, not a wrapper, so callers get the original IOException even
            // though this method declares none.
            throw rethrow(e);
        }
    }

    public static void unzip(File zip, File to) {
        // Extracts every entry into the directory named by to, which is passed as its path string.
        try (ZipFile file = new ZipFile(zip)) {
            file.extractAll(to.toString());
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public static void zipFiles(List<File> files, File to) {
        // An empty list is rejected before the ZipFile is opened, with a message looked up at
        // messageIndex. Elements are added in list order, and continue keeps a directory from also
        // going through addFile.
        if (files.isEmpty())
            throw new IllegalArgumentException(
            decryptMessage(messageIndex, messageSeed ^ encodedSeed));
        try (ZipFile file = new ZipFile(to)) {
            for (File childFile : files) {
                if (childFile.isDirectory()) {
                    file.addFolder(childFile);
                    continue;
                }
                file.addFile(childFile);
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Not final. It is XORed with messageSeed to form the seed passed to decryptMessage.
     */
    private static long encodedSeed = Long.reverse(-1297036692682702848L);
    /**
     * Base64 ciphertexts indexed by message index, filled by initStringTable.
     */
    private static String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings. A null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;

    /**
     * Written as a shift-based rotation. Java masks int shift distances to their low five bits, so
     * 84 and the negated distance both reduce modulo 32.
     */
    private static final int deflateIndex = 1048576 >>> 84 | 1048576 << ~84 + 1;
    private static final long deflateSeed = Long.reverse(-2923681941061148310L);
    public static byte[] deflate(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The inner try closes the DeflaterOutputStream before toByteArray, and closing writes
            // the final compressed block and trailer. Reading out earlier would give a truncated
            // stream.
            try (DeflaterOutputStream o = new DeflaterOutputStream(out)) {
                o.write(data);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // The message is fetched through a separate cached call site in slot 2, using
            // deflateIndex and deflateSeed.
            throw new RuntimeException(decryptDeflateMessage(deflateIndex, deflateSeed), e);
        }
    }

    private static final int inflateIndex = (8388608 >>> 22 | 8388608 << ~22 + 1) & ~0;
    private static final long inflateSeed = Long.reverse(-2923681941061148310L);
    public static byte[] inflate(byte[] data) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // Bytes written to the InflaterOutputStream are decompressed into o, and closing it
            // finishes inflation before the buffer is read. Malformed input raises a ZipException,
            // which is an IOException, and lands in the catch below.
            try (InflaterOutputStream i = new InflaterOutputStream(o)) {
                i.write(data);
                i.flush();
            }
            return o.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(decryptInflateMessage(inflateIndex, inflateSeed), e);
        }
    }

    /**
     * Both table sizes come from bit operations. They must exceed every index that initStringTable
     * writes and that the callers pass to a.
     */
    private static final int decryptedStringsCount = -1073741824 >>> 126 | -1073741824 << -126;

    private static final int encryptedStringsCount = Integer.reverse(-1073741824);

    /**
     * Assigned only in initStringTable, where it is XORed with the shared mask to form key
     * material.
     */
    private static long desKeySeed;

    static {
        // Static initializers run in textual order, so the counts declared above are already set
        // here. The arrays must exist before initStringTable stores into them.
        decryptedStrings = new String[decryptedStringsCount];
        encryptedStrings = new String[encryptedStringsCount];
        initStringTable();
    }

    // Decrypts and caches an entry of the string table; looked up by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the seed with two constants into 64 bits of key material. The same
        // 0x381918f2763b7e9cL mask appears in initStringTable.
        long actualKey = seed ^ 0x77L ^ 0x381918f2763b7e9cL;
        // Each index is decrypted at most once along this path, and later calls return the cached
        // plaintext.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CryptoText.decode("",
                        (byte) 99, 68));
            }
            // Splits the long into eight bytes, most significant first. Byte i is taken by
            // shifting left 8*i and then unsigned right 56, so 0x0102030405060708 gives
            // {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (actualKey >>> 56);
            for (int event = 1; event < 8; event++) {
                key[event] = (byte) (actualKey << event * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, matching the 8-byte DES
            // block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and read as UTF-8 before it is
            // cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string decryption call sites.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class whose name is built from a single byte. asType
            // adapts it to the type the caller requested, and it is wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(CompressionUtils.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("",
                    (byte) 111, 67), CompressionUtils.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Lookup failures become a RuntimeException whose message includes the requested name
            // and type.
            throw new RuntimeException(SharedText.decode("",
                    (byte) 111, 66) + name + SeparatorText.decode("", (byte) 111, 68) + type.toString(),
                    e);
        }
    }

    private static void initStringTable() {
        try {
            desKeySeed = 6234894260403910300L;
            long actualKey = desKeySeed ^ 0x381918f2763b7e9cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (actualKey >>> 56);
            for (int event = 1; event < 8; event++) {
                key[event] = (byte) (actualKey << event * 8 >>> 56);
            }

            cipher.init(2, keyFactory
                    .generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop body runs once with event 0 and stores entries 0 through 2.
            int count = 1;
            for (int event = 0; event < count; event++) {
                switch (event) {
                    case 0:
                        encryptedStrings[0] = SharedText.decode("",
                                (byte) 7, 66);
                        encryptedStrings[1] = CompressionText.deflateError("",
                                (byte) 7, 65);
                        encryptedStrings[2] = CompressionText.inflateError("",
                                (byte) 7, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateText.firstEntry("",
                                (byte) 7, 68);
                        encryptedStrings[1] = AlternateText.secondEntry("",
                                (byte) 7, 69);
                        encryptedStrings[2] = FallbackText.decode("",
                                (byte) 7, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareText.decode("",
                                (byte) 7, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveText.decode("",
                                (byte) 7, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // A non-Error throwable escaping a static initializer is reported by the JVM as
            // ExceptionInInitializerError, after which the class cannot be used.
            throw rethrow(throwable);
        }
    }

    /**
     * Holds the once-resolved outcome of each lazy link, either a value or the LinkageError that
     * prevented it. Slot 0 is the message site, 1 the bootstrap handle, 2 the deflate site and 3
     * the inflate site.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the method then returns whatever the
         * slot holds. If two threads race, the first stored result wins and both callers use it.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Replays a cached failure on every call instead of retrying resolution.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Calls the bootstrap with (lookup, name, type) and requires a CallSite whose
                // target type equals args[2], the requested MethodType. Errors pass through, and
                // other throwables become BootstrapMethodError.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((CallSite)callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with Lookup first. It then passes the
                // bootstrap's result through an identity handle for the class in args[2], which
                // casts it to that type.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap
                                .type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return
                        MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap
                        .invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
            // NoSuchField exceptions map to their Error counterparts and anything else to
            // IncompatibleClassChangeError, with the cause, or the exception itself, attached.
            if (reflective.getCause() instanceof LinkageError)
                return (LinkageError)reflective.getCause();
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException)
                error = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException)
                error = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException)
                error = new NoSuchFieldError(reflective.getMessage());
            error.initCause((reflective.getCause() == null) ? reflective : reflective.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType)Object, the signature of bootstrap.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return
                MethodType.methodType(Object.class, params);
    }

    private static MethodType stringDecryptType() {
        // (int, long)String. The invokeExact calls below must match it exactly, or the JVM throws
        // WrongMethodTypeException.
        Class<?>[] params = {int.class, long.class};
        return
                MethodType.methodType(String.class, params);
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the bootstrap handle once and caches it, or the LinkageError from resolving it,
        // in slot 1.
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null)
            try {
                cached = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                                .findStatic(CompressionUtils.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                cached =
                        CallSiteCache.keep(1, null,
                                CallSiteCache.failure(reflective));
            } catch (LinkageError linkage) {
                cached = CallSiteCache.keep(1, null, linkage);
            }
        return (MethodHandle)cached.get();
    }

    private static String decryptMessage(int index, long seed) {
        // Links a call site on first use and caches it in slot 0. site has already checked that
        // its target is (int, long)String, the exact shape of this invokeExact call.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null)
            try {
                cached = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles
                                        .lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Errors from decryption, including checked crypto exceptions, reach the caller
            // unwrapped.
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptDeflateMessage(int index, long seed) {
        // Same flow as decryptMessage, but slot 2 gives the deflate message its own independently
        // linked site.
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null)
            try {
                cached = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles
                                        .lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptInflateMessage(int index, long seed) {
        // Same flow again, using slot 3 for the inflate message.
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null)
            try {
                cached = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles
                                        .lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
