/*
 * Converts between strings and Base64 with the JDK codec: encodeString turns UTF-8 bytes into
 * Base64 text through encodeBase64, and decodeString goes back through decodeBase64. Null or
 * invalid input raises an exception whose message comes from a private helper. Each helper links
 * one call site, once, by calling the handle from bootstrapHandle with the (int, long) to String
 * type; the linked target decrypts the cipher text held at the given index and caches the plain
 * text. The static initializer must finish first, because it sizes both arrays and fills the
 * cipher texts through initStrings. Linkage cells keep each linked site, or its linkage error, so
 * later calls reuse the first outcome.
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

public final class Base64StringCodec {
    /**
     * Base64 cipher texts by slot, written by initStrings and read by a when a slot is first
     * decrypted.
     */
    private static String[] encryptedStrings;
    private static int bytesNullIndex;
    private static long keySeed;
    private static long decodeNullKey;
    private static int bytesNullMask;
    private static long decodeFailureKey;
    private static long encodeNullKey;
    private static long encodeNullMask;
    private static long decodeFailureMask;
    private static int encodeNullIndex;
    private static int encryptedCount;
    private static int decodeFailureIndex;
    private static long decodeNullMask;
    /**
     * Plain texts already produced by a, indexed like encryptedStrings; a null entry means that
     * slot has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int cacheSize;
    /**
     * Shifting zero gives zero, so the decode-null message uses slot 0.
     */
    private static int decodeNullIndex = 0 >>> 109 | 0 << -109;
    private static long bytesNullKey;

    public Base64StringCodec() {
    }

    static {
        // Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(1073741824) is 2, so the
        // decode-failure and encode-null messages use slots 1 and 2; each long key is XORed with
        // its mask before it reaches the call site.
        decodeNullKey = Long.reverse(-2302464692237965429L);
        decodeNullMask = Long.reverse(8502796096475496448L);
        decodeFailureIndex = Integer.reverse(Integer.MIN_VALUE);
        decodeFailureKey = Long.reverse(-2302464692237965429L);
        decodeFailureMask = Long.reverse(8502796096475496448L);
        encodeNullIndex = Integer.reverse(1073741824);
        encodeNullKey = Long.reverse(-2302464692237965429L);
        encodeNullMask = Long.reverse(8502796096475496448L);
        // Int shifts use only the low five bits of the distance, so 203 acts as 11 and -203 as 21;
        // 6144>>>11 is 3 and 6144<<21 overflows to 0, giving slot 3.
        bytesNullIndex = 6144 >>> 203 | 6144 << -203;
        // -1>>>19 is 8191 and -1<<13 sets every other bit, so the OR and the & ~0 both give -1,
        // and bytesNullIndex & bytesNullMask stays 3.
        bytesNullMask = (-1 >>> 51 | -1 << ~51 + 1) & ~0;
        bytesNullKey = Long.reverse(-7634726651044632693L);
        // Integer.reverse(536870912) is 4, and 2048>>>9 is 4 while 2048<<23 overflows to 0, so
        // both arrays hold four entries, slots 0 to 3.
        cacheSize = Integer.reverse(536870912);
        encryptedCount = 2048 >>> 9 | 2048 << -9;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Runs last because it writes into encryptedStrings, which must already exist.
        initStrings();
    }

    public static String encodeString(String string) {
        // Null is rejected before getBytes with the slot-2 message; a failure while linking or
        // decrypting that message would surface instead of the IllegalArgumentException.
        if (string == null) {
            throw new IllegalArgumentException(encodeNullMessage(encodeNullIndex, encodeNullKey ^ encodeNullMask));
        }
        // For example "hi" gives the bytes 0x68 0x69, which encode to the Base64 text "aGk=".
        return encodeBase64(string.getBytes(StandardCharsets.UTF_8));
    }

    // Bootstrap for the emulated call sites; links them to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class from a name and a descriptor built at run
            // time, then adapts it with asType to the type the caller requested; the result is
            // wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(Base64StringCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkStrings.descriptorText("",
                    (byte) 89, 70), Base64StringCodec.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // A lookup or descriptor failure is wrapped with the requested name and type in its
            // message, so the failing site can be identified.
            throw new RuntimeException(BootstrapStrings.failurePrefixText("",
                    (byte) 89, 69) + name
                    + SeparatorStrings.separatorText("", (byte) 89, 67)
                    + type.toString(), exception);
        }
    }

    /**
     * Derives a key from keySeed, builds and initializes a decrypting cipher with it, then fills
     * the four cipher-text slots.
     */
    private static void initStrings() {
        try {
            keySeed = -3321577426072358905L;
            // a XORs its argument with this same constant, so both places derive their keys the
            // same way.
            long key = keySeed ^ 0x187b14082c838c29L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // DES key bytes are the long's bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                // Shifting left by index*8 drops the higher bytes and >>>56 keeps the next one;
                // for index 1 that is bits 55 to 48.
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // The IV is eight zero bytes, the same IV that a uses.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // Slots 0 to 3 must be set here before any message helper runs, since each helper
            // reads its slot by index.
            for (int step = 0; step < rounds; step++) {
                switch (step) {
                    case 0:
                        // Slot order matches the helper indices: 0 decode-null, 1 decode-failure,
                        // 2 encode-null, 3 bytes-null.
                        encryptedStrings[0] = DecodeNullStrings.decodeNullText("",
                                (byte) 73, 66);
                        encryptedStrings[1] = DecodeFailureStrings.decodeFailureText("",
                                (byte) 73, 66);
                        encryptedStrings[2] = EncodeNullStrings.encodeNullText("",
                                (byte) 73, 69);
                        encryptedStrings[3] = BytesNullStrings.bytesNullText("",
                                (byte) 73, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondarySlotZeroStrings.slotZeroText("",
                                (byte) 73, 65);
                        encryptedStrings[1] = SecondarySlotOneStrings.slotOneText("",
                                (byte) 73, 68);
                        encryptedStrings[2] = BytesNullStrings.secondarySlotTwoText("",
                                (byte) 73, 70);
                        encryptedStrings[3] = SecondarySlotThreeStrings.slotThreeText("",
                                (byte) 73, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = TertiarySlotZeroStrings.tertiaryText("",
                                (byte) 73, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackSlotZeroStrings.fallbackText("",
                                (byte) 73, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked crypto exceptions escape without a throws clause, passing the
            // original throwable on unchanged.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The passed key is XORed with 0x6e and the shared constant before use, so callers pass a
        // mixed value rather than the key itself.
        long derivedKey = key ^ 0x6eL ^ 0x187b14082c838c29L;
        // Each slot is decrypted once and later calls return the cached text; two threads may both
        // decrypt a slot, but they write the same text, and an index of 4 or more throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A missing cipher or key factory becomes an unchecked RuntimeException whose
                // message is fetched separately.
                throw new RuntimeException(LinkStrings.cipherFailureText("",
                        (byte) 37, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The cipher text is Base64-decoded, decrypted in one doFinal call and read as UTF-8;
            // padding or length problems surface as the declared BadPaddingException or
            // IllegalBlockSizeException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public static byte[] decodeBase64(byte[] base64) {
        try {
            // Any decoder exception, such as IllegalArgumentException on a non-Base64 byte or a
            // NullPointerException for null input, is wrapped in a RuntimeException carrying the
            // slot-1 message.
            return Base64.getDecoder().decode(base64);
        } catch (Exception exception) {
            throw new RuntimeException(decodeFailureMessage(decodeFailureIndex, decodeFailureKey ^ decodeFailureMask),
                    exception);
        }
    }

    public static String decodeString(String string) {
        // Null is reported with the slot-0 message; "aGk=", for example, decodes to the bytes 0x68
        // 0x69.
        if (string != null) {
            byte[] decodedBytes = decodeBase64(string.getBytes(StandardCharsets.UTF_8));
            // The bytes become a String in the platform default charset, not the explicit UTF-8
            // that encodeString uses.
            return new String(decodedBytes);
        }
        throw new IllegalArgumentException(decodeNullMessage(decodeNullIndex, decodeNullKey ^ decodeNullMask));
    }

    public static String encodeBase64(byte[] bytes) {
        if (bytes == null) {
            // Null fails with the slot-3 message; the index is masked by bytesNullMask (-1, so
            // unchanged) and bytesNullKey is passed without a mask.
            throw new IllegalArgumentException(bytesNullMessage(bytesNullIndex & bytesNullMask, bytesNullKey));
        }
        // Base64 encoder output contains only ASCII characters.
        return new String(Base64.getEncoder().encode(bytes));
    }

    /**
     * The unchecked cast to T lets the compiler treat the throw as unchecked; at run time the
     * original throwable is thrown as is and nothing is returned, so callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Emulated invokedynamic call sites, each linked once and kept in its own cell.
    private static String encodeNullMessage(int index, long key) {
        // Cell 0 belongs to this helper; cell 1 holds the shared bootstrap handle and cells 2 to 4
        // hold the other helpers' sites.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site calls the bootstrap handle with (lookup, name, type) and checks that the
                // target type equals decryptType; keep stores the result only if the cell is still
                // empty, so concurrent first calls agree on one outcome.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String signature, which the cast and
            // the argument types supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from the target pass through unchanged via Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // All four helpers share this handle, so the lookup happens once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(Base64StringCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become matching LinkageErrors, so they can be stored and
                // rethrown like linkage errors raised by the JVM.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a stored error, so a failed lookup fails every helper that needs the
        // handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Matches a: (int, long) returning String; site compares the linked target's type with
        // this.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeFailureMessage(int index, long key) {
        // Same linking pattern as encodeNullMessage, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeNullMessage(int index, long key) {
        // Same linking pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String bytesNullMessage(int index, long key) {
        // Same linking pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking; a cell is never replaced once
     * set.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first stored result win; the re-read returns whatever
         * the cell holds, possibly another thread's result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A bootstrap result that is not a CallSite, or whose target type differs from the
                // requested type in argument 2, is rejected.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Needs a bootstrap with at least two parameters and a Lookup first; the result is
                // passed through an identity handle of the class in argument 2, which converts it
                // to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, and any other type becomes IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause if there is one, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Like rethrow, throws any throwable unchanged while the compiler treats it as unchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
