/*
 * Converts between byte arrays, Strings and Base64 text with the JDK Base64 encoder and decoder,
 * and throws IllegalArgumentException for null input or RuntimeException for malformed Base64. The
 * exception messages are not literals: each comes from an invokeDecrypt wrapper that links a call
 * site on first use and calls its target with an index and a seed. bootstrapCallSite builds such
 * sites over a static method of this class, and a decrypts one entry of the encodedStrings table
 * and caches the text. The static initializer sets every index and seed field, allocates both
 * arrays and then fills the encoded table, so all of it is ready before any public method runs.
 * CallLinkage keeps each link result, including a failure, so later calls reuse it.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class Base64Encoder {

    /**
     * Encodes with the standard alphabet and padding, so {0x68, 0x69} ("hi") becomes "aGk=". The
     * output is pure ASCII, so converting it with the default charset gives the same characters on
     * any platform.
     */
    public static String encodeBase64(byte[] data) {
        if (data == null) {
            // The seed is the XOR of two fields set in the static block; class initialization sets
            // them before this line can run.
            throw new IllegalArgumentException(invokeDecryptA(errorIndexA, keyD ^ cipherSeedB));
        }
        return new String(Base64.getEncoder().encode(data));
    }

    // Bootstrap for the message call sites: binds them to the static method named "a".
    private static Object bootstrapCallSite(
        MethodHandles.Lookup lookup,
        String name,
        MethodType type) {
        // Any failure while resolving the target is wrapped in a RuntimeException whose message
        // includes the requested name and type, which helps show which call site failed to link.
        try {
            MethodHandle target = lookup.findStatic(
                Base64Encoder.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringCipherB.decrypt("", (byte) 58, 70),
                    Base64Encoder.class.getClassLoader())).asType(type);
            // A MutableCallSite lets the target be replaced later without relinking the callers
            // that hold this site.
            return new MutableCallSite(target);
        } catch (Exception exception) {
            throw new RuntimeException(
                EncodedStringsA.decrypt("", (byte) 58, 68) + name + CredentialTexts.decrypt(
                    "", (byte) 58, 66) + type.toString(), exception);
        }
    }

    public static String encodeUtf8(String data) {
        if (data == null) {
            // As in encodeBase64, the message is produced only on the failure path, so a non-null
            // call never touches the decryption machinery.
            throw new IllegalArgumentException(invokeDecryptB(indexFlag & mask, errorIndexD));
        }
        // The text is first turned into UTF-8 bytes, so "é" becomes C3 A9 and then "w6k=".
        return encodeBase64(data.getBytes(StandardCharsets.UTF_8));
    }

    // Decrypts the encoded entry at the given index once and caches the result.
    private static String a(int index, long seed)
        throws InvalidAlgorithmParameterException,
        InvalidKeyException,
        InvalidKeySpecException,
        BadPaddingException,
        IllegalBlockSizeException {
        // The effective key mixes the caller's seed with two fixed values; the call sites pass
        // seeds built by XOR of static fields.
        long key = (seed ^ 0x27) ^ 0x22f0dcc6db9a0459L;
        // The cache is keyed by index alone, so once an entry is filled, later calls with the same
        // index return it without looking at the seed.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // The original cause is dropped here; only a fixed message reaches the caller.
                throw new RuntimeException(CredentialTexts.decode("", (byte) 1, 68));
            }
            // The 64-bit key is split into eight bytes, most significant first, as DESKeySpec
            // reads its first eight bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int bitShift = 1; bitShift < 8; ++bitShift) {
                // Shifting left by 8*i clears the higher bytes and the unsigned shift right by 56
                // keeps byte i; for key 0x0102030405060708 the array becomes 01, 02, … 08.
                keyBytes[bitShift] = (byte) (key << bitShift * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so each entry depends
            // only on the key and its ciphertext.
            cipher.init(
                2,
                keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            // Each table entry is Base64 text that is decoded to bytes, decrypted, and read back
            // as UTF-8.
            decodedCache[index] = new String(
                cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Fills encodedStrings from other classes' tables; it must run after encodedStrings is
     * allocated, which the static block ensures.
     */
    private static void initEncodedTable() {
        try {
            seedE = 193010265289251498L;
            // Same byte-splitting key derivation as in a, but from the fixed seedE and without the
            // extra 0x27 mix.
            long key = seedE ^ 0x22f0dcc6db9a0459L;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            cipher =
                Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory =
                SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int bitShift = 1; bitShift < 8; ++bitShift) {
                keyBytes[bitShift] = (byte) (key << bitShift * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            // With entryCount at 1 the loop runs once with index 0, so case 0 supplies the four
            // slots.
            int entryCount = 1;
            for (int rebuildIndex = 0; rebuildIndex < entryCount; ++rebuildIndex) {
                switch (rebuildIndex) {
                    case 0: {
                        encodedStrings[0] =
                            EncodedStringTable3.decrypt("", (byte) 10, 66);
                        encodedStrings[1] =
                            ChannelIdentifierFactory.decrypt("", (byte) 10, 65);
                        encodedStrings[2] =
                            DescriptorStrings.decrypt("", (byte) 10, 67);
                        encodedStrings[3] =
                            ConnectionTexts.decrypt("", (byte) 10, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] =
                            ConnectionTexts.decode("", (byte) 10, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] =
                            EncodedStringTable10.decrypt("", (byte) 10, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] =
                            DescriptorDecoder2.decrypt("", (byte) 10, 65);
                        encodedStrings[1] =
                            DescriptorDecoder3.decrypt("", (byte) 10, 68);
                        encodedStrings[2] =
                            EncodedStringTable13.decrypt("", (byte) 10, 67);
                        encodedStrings[3] =
                            EncodedStringsE.decrypt("", (byte) 10, 70);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked Throwable escape this method without declaring it, keeping
            // the original exception type for the class initializer.
            throw rethrow(thrown);
        }
    }

    public static byte[] decodeBase64(byte[] data) {
        try {
            return Base64.getDecoder().decode(data);
        } catch (Exception exception) {
            // Base64.Decoder throws IllegalArgumentException on illegal characters or bad padding;
            // it is wrapped here with the original as cause.
            throw new RuntimeException(invokeDecryptC(errorIndexC, keyC ^ keyE), exception);
        }
    }

    public static String decodeUtf8(String data) {
        if (data == null) {
            throw new IllegalArgumentException(invokeDecryptD(errorIndexB, keyF ^ keyA));
        }
        // Base64 text is ASCII, so encoding it as UTF-8 keeps its bytes; the decoded bytes are
        // turned into a String with the platform default charset, so "aGk=" gives "hi".
        return new String(decodeBase64(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static int decodedCacheSize;

    private static long cipherSeedB;

    /**
     * Cache of decrypted texts, one slot per index passed to a; a null slot means not yet
     * decrypted.
     */
    private static String[] decodedCache;

    private static int errorIndexC;

    /**
     * Base64 ciphertexts that a decrypts; filled by initEncodedTable during class initialization.
     */
    private static String[] encodedStrings;

    private static int encodedCount;

    private static long keyA;

    private static int errorIndexA;

    private static long keyC;

    private static int errorIndexB;

    private static long errorIndexD;

    private static long keyD;

    private static long seedE;

    private static long keyF;

    private static long keyE;

    private static int indexFlag;

    private static int mask;

    static {
        errorIndexB = 0 >>> 0 | 0 << ((~0 + 1));
        keyF = Long.reverse(6150660564141847872L);
        keyA = Long.reverse((-2017612633061982208L));
        errorIndexC = Integer.reverse(32768 << ((8 + 8)));
        keyE = Long.reverse((-2017612633061982208L));
        keyC = Long.reverse(6150660564141847872L);
        indexFlag = Integer.reverse(1 << 30);
        mask = (-1 >>> 160 | -1 << ~160 + 1) & ~0;
        errorIndexD = Long.reverse((-5666784858078333632L));
        errorIndexA = Integer.reverse((-1) << ((19 + 11)));
        cipherSeedB = Long.reverse((-2017612633061982208L));
        keyD = Long.reverse(6150660564141847872L);
        decodedCacheSize = 16777216 >>> 118 | 16777216 << -118;
        encodedCount = Integer.reverse((1) << (29));
        // Both arrays must exist before initEncodedTable runs, since it writes into
        // encodedStrings; the call therefore stays last.
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedTable();
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable is thrown as is; the declared
     * return type only lets callers write "throw rethrow(t)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T) x;
    }

    private static String invokeDecryptA(final int index, final long seed) {
        // Slot 0 caches the call site for this wrapper; slots 2 to 4 serve the other wrappers and
        // slot 1 the shared bootstrap handle.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0,
                        CallLinkage.site(
                                invokeDecryptA$bootstrap(),
                                MethodHandles.lookup(),
                                "",
                                invokeDecryptA$type()),
                        null);
            } catch (LinkageError error) {
                // A LinkageError is stored rather than rethrown here, so every later call fails
                // with the same error through get instead of retrying the link.
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type; CallLinkage.site has already
            // checked that the target has this type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            // Errors thrown by the target reach the caller unchanged, including checked ones,
            // through pass.
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle invokeDecryptA$bootstrap() {
        // Looks up a static method of this class with the (Lookup, String, MethodType)Object shape
        // and caches the handle, or the failure, in slot 1 for all four wrappers.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        1,
                        (java.lang.invoke.MethodHandle)
                                MethodHandles.lookup().findStatic(
                                        Base64Encoder.class,
                                        "",
                                        invokeDecryptA$bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError so they are
                // stored and rethrown like any other link failure.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeDecryptA$bootstrapType() {
        final Class<?>[] parameterTypes = {
                MethodHandles.Lookup.class, // Lookup lookup
                java.lang.String.class, // String name
                java.lang.invoke.MethodType.class, // MethodType type
        };
        return MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    private static MethodType invokeDecryptA$type() {
        final Class<?>[] parameterTypes = {
                int.class, // int index
                long.class, // long seed
        };
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String invokeDecryptB(final int index, final long seed) {
        // Same linking pattern as invokeDecryptA, but with its own slot 2, so its call site is
        // linked and cached separately.
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2,
                        CallLinkage.site(
                                invokeDecryptA$bootstrap(),
                                MethodHandles.lookup(),
                                "",
                                invokeDecryptA$type()),
                        null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String invokeDecryptC(final int index, final long seed) {
        // Same linking pattern, slot 3.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3,
                        CallLinkage.site(
                                invokeDecryptA$bootstrap(),
                                MethodHandles.lookup(),
                                "",
                                invokeDecryptA$type()),
                        null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String invokeDecryptD(final int index, final long seed) {
        // Same linking pattern, slot 4.
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4,
                        CallLinkage.site(
                                invokeDecryptA$bootstrap(),
                                MethodHandles.lookup(),
                                "",
                                invokeDecryptA$type()),
                        null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Holds the outcome of one lazy link step, either a value or the LinkageError that stopped it,
     * in a shared array indexed by call site.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet keeps the first stored result; a thread that loses the race gets the
            // winner's entry back from cells.get, so all callers share one call site or one
            // failure.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is thrown again on every get, so the link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(
                final MethodHandle bootstrapMethod,
                final Object... args) {
            try {
                // args are passed as lookup, name and type, in the order the bootstrap method
                // takes them.
                final Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                final CallSite callSite = (CallSite) result;
                final MethodType type = (MethodType) args[2];
                // Rejects a site whose target type differs from the requested type, since
                // invokeExact on it would fail later.
                if (!callSite.getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(
                final MethodHandle bootstrapMethod,
                final Object... args) {
            try {
                // A bootstrap needs at least a Lookup and a name, with the Lookup first; args[2]
                // is read as the constant's Class.
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> constantType = (Class<?>) args[2];
                // Passing the bootstrap result through identity(constantType) checks that it fits
                // the expected type, or converts it.
                return MethodHandles.identity(constantType)
                        .invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError already in the cause is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Checks run in order and later matches replace earlier ones; an exception matching
            // none stays IncompatibleClassChangeError.
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // Uses the underlying cause when there is one, otherwise the reflective exception
            // itself.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the wrappers to pass target
         * exceptions through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
