/*
 * Loads a ConfigRecord from the first line of a classpath resource found through the parent of
 * this class's loader, with the resource name obtained as a decrypted string. loadConfig asks
 * resolveString for that name. resolveString links a MutableCallSite once, built by the bootstrap
 * c, and invokes it with an index and a key; a, the method that bootstrap looks up, decrypts the
 * Base64 entry at that index of encrypted and caches the text in decrypted. The static initializer
 * must run first, since it sizes both arrays and fills encrypted through initStrings. Linkage
 * caches the call site and the bootstrap handle, or the error that linking raised, in a two-slot
 * atomic array shared by all callers.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConfigLoader {
    /**
     * The index fields used with get on one-element lists are all 0, the only index such a list
     * accepts; any other value makes get throw IndexOutOfBoundsException.
     */
    private static int streamErrorIndex;
    private static int missingStreamIndex;
    private static int readerErrorIndex;
    private static long cipherSeed;
    private static int encryptedCount;
    /**
     * Holds the Base64 cipher text entries; a decrypts slot i into slot i of decrypted, so both
     * arrays must cover every index passed to a.
     */
    private static String[] encrypted;
    private static int streamCloseIndex;
    private static long keySeed;
    private static int resourceIndex = Integer.reverse(0);
    private static long keyMask;
    /**
     * This is a lazily filled cache of plain text, where a null slot means the entry is not
     * decrypted yet.
     */
    private static String[] decrypted;
    private static int readerCloseIndex;
    private static int cacheSize;

    static {
        keySeed = Long.reverse(2482560158780588737L);
        keyMask = Long.reverse(-2161727821137838080L);
        readerCloseIndex = Integer.reverse(0);
        streamCloseIndex = Integer.reverse(0);
        readerErrorIndex = Integer.reverse(0);
        missingStreamIndex = (0 >>> 95 | 0 << ~95 + 1) & ~0;
        streamErrorIndex = (0 >>> 13 | 0 << ~13 + 1) & ~0;
        // Int shifts use only the low five bits. The right shift is by 122 & 31 = 26, so 2^26 >>>
        // 26 = 1. The left shift is by -122 & 31 = 6, which pushes the bit past bit 31 to 0. So
        // cacheSize is 1.
        cacheSize = 67108864 >>> 122 | 67108864 << ~122 + 1;
        // The same pattern applies here: 2^20 >>> 20 = 1, and 2^20 << 12 overflows to 0, so
        // encryptedCount is 1.
        encryptedCount = (1048576 >>> 20 | 1048576 << -20) & ~0;
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        // This call must follow both array allocations, because initStrings writes into encrypted.
        initStrings();
    }

    // Looked up by name from the call site bootstrap, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to form the 64-bit key; initStrings uses
        // the same second constant.
        long desKey = key ^ 0x47L ^ 0xf829c749b2f85fa2L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached string.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failures looking up the cipher or key factory become unchecked, so a keeps its
                // declared exception list.
                throw new RuntimeException(LiteralDecoderNine.decode("",
                        (byte) 0, 70));
            }
            // Splits the long into eight bytes, most significant first. Byte n is the value
            // shifted left 8*n bits and then right 56, so for n = 1 the second-highest byte ends
            // up in the low eight bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (int) (desKey << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the key bytes go through DESKeySpec and the key
            // factory.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded to bytes before decryption, and the result is
            // read as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static void initStrings() {
        try {
            cipherSeed = -8988650811629515196L;
            long desKey = cipherSeed ^ 0xf829c749b2f85fa2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (int) (desKey << n * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs once, for step 0, which writes slot 0 of
            // encrypted.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = ErrorDecoder2.unscramble("",
                                (byte) 90, 65);
                        break;
                    case 1:
                        encrypted[0] = SegmentDecoder.decode("",
                                (byte) 90, 70);
                        break;
                    case 2:
                        encrypted[0] = TextDecoder.resolve("",
                                (byte) 90, 69);
                        break;
                    case 4:
                        encrypted[0] = LiteralDecoderNine.reveal("",
                                (byte) 90, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any throwable leave undeclared, so a failure here fails initialization
            // of the class.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns null when the resource is absent; otherwise parses only the first line of the
     * resource.
     */
    @Nullable
    public static ConfigRecord loadConfig() {
        try {
            // The lookup goes through the parent of this class's loader rather than the loader
            // itself, and resourceIndex is 0.
            InputStream in = ConfigLoader.class.getClassLoader().getParent()
                    .getResourceAsStream(resolveString(resourceIndex, keySeed ^ keyMask));
            // The labeled block splits the outcomes: break present jumps to the null return, while
            // a normal exit returns the parsed record.
            present: {
                ConfigRecord config;
                try {
                    if (in == null) {
                        break present;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                            StandardCharsets.UTF_8));
                    try {
                        // readLine returns null for an empty resource, and that null is handed to
                        // ConfigRecord.parse.
                        config = ConfigRecord.parse(reader.readLine());
                    } catch (Throwable e) {
                        // singletonList(x).get(0) is x itself, so each such test is a null check
                        // before close; on failure the reader is closed and the same throwable is
                        // rethrown.
                        if (Collections.singletonList(reader).get(readerErrorIndex) != null) {
                            reader.close();
                        }
                        throw e;
                    }
                    if (Collections.singletonList(reader).get(ConfigLoader.readerCloseIndex) != null) {
                        reader.close();
                    }
                } catch (Throwable e) {
                    // If reading or parsing fails, the stream is closed as well before the
                    // throwable propagates.
                    if (Collections.singletonList(in).get(streamErrorIndex) != null) {
                        in.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(in).get(streamCloseIndex) != null) {
                    in.close();
                }
                return config;
            }
            // This point is reached only when in is null, so the test is false and nothing is
            // closed.
            if (Collections.singletonList(in).get(missingStreamIndex) != null) {
                in.close();
            }
            return null;
        } catch (IOException e) {
            // An IOException from reading or closing becomes a RuntimeException, while other
            // failures pass through unchanged.
            throw new RuntimeException(e);
        }
    }

    // Bootstrap for the string call site; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a one-byte name and a descriptor resolved
            // with this class's loader. asType adapts the handle to the requested site type, and
            // the MutableCallSite wraps it.
            return new MutableCallSite(lookup.findStatic(ConfigLoader.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.decode("",
                    (byte) 31, 70), ConfigLoader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message joins decoded text with the requested name and site type and keeps the
            // original cause.
            throw new RuntimeException(ErrorDecoder2.decode("",
                    (byte) 31, 70) + name + LiteralDecoderSeven.decode("", (byte) 31, 70)
                    + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the throwable is thrown as is, even a checked one, without being
     * declared. The RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site once and invokes it for the given index and key.
    private static String resolveString(int index, long key) {
        // Slot 0 holds the linked call site or the LinkageError from linking. Every later call
        // reuses it, so a failed link fails each call the same way.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which the String cast and the argument
            // types supply; any other shape throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, resolved with the (Lookup, String, MethodType)Object
        // type from bootstrapType.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConfigLoader.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to a matching LinkageError so they are cached and
                // rethrown like link errors.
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

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet stores only into an empty slot, so when threads race the first value
            // wins, and each caller gets the stored entry back rather than its own.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A cached error is thrown again on every get, not only the first.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                // args holds the lookup, the name and the expected MethodType, so args[2] is the
                // type checked below.
                Object called = bootstrap.invokeWithArguments(args);
                if (!(called instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)called).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return called;
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // The bootstrap must take at least two arguments with a Lookup first; otherwise
                // this fails with BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result goes through an identity handle for the class in args[2],
                // so invoke converts it to that class or throws.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError that is already the cause is returned directly.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // Starts as IncompatibleClassChangeError and narrows it by exception type; for
            // example, a NoSuchMethodException becomes a NoSuchMethodError with the same message.
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original exception's cause when there is one, otherwise the
            // exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Uses the same erased cast as rethrow, so the throwable escapes unwrapped.
            throw (T) throwable;
        }
    }
}
