/*
 * Supplies one shared SecureRandom with helpers for random bytes, random strings over an alphabet
 * and joining byte arrays. The texts these helpers need, the alphabet and error messages, come at
 * run time from Base64 ciphertexts decrypted with a key built into a DESKeySpec. The static
 * initializer fills encryptedStrings before it reads the alphabet, so every helper depends on that
 * order having finished. Each text helper lazily links its own MutableCallSite by calling a
 * bootstrap method through a cached handle. It keeps the site, or the LinkageError, in Linkage's
 * shared atomic slots, while decrypted texts are memoized per index in decryptedCache.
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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCrypto2 {
    private static int encryptedCount;
    private static long alphabetKeyLeft;
    private static int concatStartIndex;
    private static int initialOffset;
    private static long alphabetKeyRight;
    private static int sizeMessageMask;
    private static long sizeMessageKey;
    private static int randomStringStartIndex;
    private static long emptyArrayMessageKey;
    /**
     * The one generator behind getRandom, randomString and randomBytes; it is assigned in the
     * static block only after the stored strings are loaded.
     */
    static final SecureRandom random;
    private static int sizeMessageBase;
    private static int copyStartIndex;
    /**
     * Plaintext memo filled by the decrypting method: a null slot means not yet decrypted, and
     * every index passed in must be below cacheSize.
     */
    private static String[] decryptedCache;
    private static int initialLength = Integer.reverse(0);
    /**
     * Base64 ciphertexts, indexed the same way as decryptedCache and written by
     * loadEncryptedStrings.
     */
    private static String[] encryptedStrings;
    private static long desKeySeed;
    private static int sourceOffset;
    /**
     * Characters for randomString; the array must be non-empty, because nextInt(0) throws
     * IllegalArgumentException.
     */
    private static final char[] alphabet;
    private static int emptyArrayMessageId;
    private static int cacheSize;
    private static int alphabetId;

    static {
        // Integer.reverse(0) is 0, so these start indices and offsets all begin at zero.
        concatStartIndex = Integer.reverse(0);
        emptyArrayMessageId = Integer.reverse(0);
        emptyArrayMessageKey = Long.reverse(3044428404001814018L);
        initialOffset = Integer.reverse(0);
        copyStartIndex = Integer.reverse(0);
        sourceOffset = (0 >>> 243 | 0 << -243) & ~0;
        sizeMessageBase = Integer.reverse(Integer.MIN_VALUE);
        // A shift by 64 or -64 on an int uses the count mod 32, which is 0, so both halves stay -1
        // and the mask is -1; sizeMessageBase is Integer.reverse(MIN_VALUE), which is 1.
        sizeMessageMask = (-1 >>> 64 | -1 << -64) & ~0;
        sizeMessageKey = Long.reverse(3044428404001814018L);
        randomStringStartIndex = Integer.reverse(0);
        // 98304 is 3<<15, and 175 mod 32 is 15, so the >>> half gives 3; the << half shifts by
        // -175, effectively 17, which pushes every bit past 32 and gives 0, so cacheSize is 3. By
        // the same rule both shifts by 128 reduce to 0, so encryptedCount is 3.
        cacheSize = (98304 >>> 175 | 98304 << ~175 + 1) & ~0;
        encryptedCount = (3 >>> 128 | 3 << ~128 + 1) & ~0;
        // Reversing 1<<30 moves bit 30 to bit 1, so alphabetId is 2, an index inside the
        // three-slot arrays.
        alphabetId = Integer.reverse(1073741824);
        alphabetKeyLeft = Long.reverse(-5746598068625394174L);
        alphabetKeyRight = Long.reverse(-7349874591868649472L);
        // Both arrays must exist before loadEncryptedStrings writes into them. The alphabet comes
        // last because its text arrives through the call site whose target reads these arrays, so
        // moving it earlier would hit null arrays.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
        random = new SecureRandom();
        alphabet = alphabetText(alphabetId, alphabetKeyLeft ^ alphabetKeyRight).toCharArray();
    }

    // Decrypts and caches the string at the given index; the name is looked up reflectively by the bootstrap method.
    private static String a(final int idx, final long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's salt with two constants; only a salt matching the stored ciphertext
        // produces a key that decrypts it.
        final long key = salt ^ 0x59L ^ 0xb44afdf28bea1606L;
        if (StringCrypto2.decryptedCache[idx] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                // A failure to create the cipher or key factory becomes an unchecked
                // RuntimeException, so the caller never gets a null text.
                c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder23.decodeA("", (byte) 96, 65));
            }
            final byte[] deskey = new byte[8];
            deskey[0] = (byte) (key >>> 56);
            // Shifting left by 8*i and then right by 56 isolates byte i counted from the top, so
            // deskey holds the key in big-endian order; for example, 0x0102030405060708L gives
            // bytes 01 through 08.
            for (int i = 1; i < 8; ++i) {
                deskey[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so a given ciphertext
            // and key always give the same plaintext.
            c.init(2, f.generateSecret(new DESKeySpec(deskey)), new IvParameterSpec(new byte[8]));
            // Padding or block-size errors propagate as the declared checked exceptions and leave
            // the slot null, so the next call tries again; a success is stored, and later calls
            // skip the cipher.
            StringCrypto2.decryptedCache[idx] = new String(c.doFinal(Base64.getDecoder().decode(StringCrypto2.encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return StringCrypto2.decryptedCache[idx];
    }

    private static void loadEncryptedStrings() {
        try {
            StringCrypto2.desKeySeed = 4642302173137337357L;
            // Same byte-by-byte key derivation as the decrypting method, but taken from desKeySeed
            // alone, without a salt or the 0x59 term.
            final long key = StringCrypto2.desKeySeed ^ 0xb44afdf28bea1606L;
            final Cipher c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] deskey = new byte[8];
            deskey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                deskey[i] = (byte) (key << i * 8 >>> 56);
            }
            c.init(2, f.generateSecret(new DESKeySpec(deskey)), new IvParameterSpec(new byte[8]));
            // With idx fixed at 1 the loop makes a single pass with i = 0, which fills all three
            // slots of encryptedStrings.
            for (int idx = 1, i = 0; i < idx; ++i) {
                switch (i) {
                    case 0: {
                        StringCrypto2.encryptedStrings[0] = ExceptionMessageDecoder1.decodeE("", (byte) 61, 69);
                        StringCrypto2.encryptedStrings[1] = StringDecoder23.decodeC("", (byte) 61, 67);
                        StringCrypto2.encryptedStrings[2] = ChunkStringHelper.decodeC("", (byte) 61, 67);
                        break;
                    }
                    case 1: {
                        StringCrypto2.encryptedStrings[0] = StringDecoder2.decodeD("", (byte) 61, 68);
                        StringCrypto2.encryptedStrings[1] = DescriptorDecoder.decodeC("", (byte) 61, 67);
                        StringCrypto2.encryptedStrings[2] = DescriptorDecoder.decodeE("", (byte) 61, 69);
                        break;
                    }
                    case 2: {
                        StringCrypto2.encryptedStrings[0] = DigestStringHelper.decodeB("", (byte) 61, 66);
                        break;
                    }
                    case 4: {
                        StringCrypto2.encryptedStrings[0] = EncodedTextSource.decodeB("", (byte) 61, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes the original throwable up without wrapping it; because this runs from the
            // static initializer, it surfaces as ExceptionInInitializerError unless it is already
            // an Error.
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(final MethodHandles.Lookup l, final String n, final MethodType t) {
        try {
            // Resolves a static method of this class by name and descriptor through the caller's
            // lookup, and asType adapts it to the requested type t; Linkage.site later checks that
            // the target's type equals t.
            return new MutableCallSite(l.findStatic(StringCrypto2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder1.decodeF("", (byte) 108, 70), StringCrypto2.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped together with the requested name n and
            // type t in the message.
            throw new RuntimeException(StringDecryptorB.decodeC("", (byte) 108, 67) + n + StringDecoder23.decodeB("", (byte) 108, 66) + t.toString(), e);
        }
    }

    public static SecureRandom getRandom() {
        return StringCrypto2.random;
    }

    public static byte[] concat(final byte[]... arrays) {
        // The first pass sums the lengths and rejects empty arrays before anything is allocated,
        // and a null element throws NullPointerException; for example, {1,2} and {3} give a size
        // of 3, and no arguments give an empty result. A total above Integer.MAX_VALUE wraps
        // negative, and the allocation then throws NegativeArraySizeException.
        int size = StringCrypto2.initialLength;
        final int count = arrays.length;
        for (int index = StringCrypto2.concatStartIndex; index < count; index++) {
            final byte[] array = arrays[index];
            if (array.length == 0) {
                throw new IllegalArgumentException(emptyArrayMessage(emptyArrayMessageId, emptyArrayMessageKey));
            }
            size += array.length;
        }
        final byte[] result = new byte[size];
        int pos = StringCrypto2.initialOffset;
        // The second pass copies each whole array at pos, so the example yields {1,2,3}.
        for (int index = StringCrypto2.copyStartIndex; index < count; index++) {
            final byte[] array2 = arrays[index];
            System.arraycopy(array2, sourceOffset, result, pos, array2.length);
            pos += array2.length;
        }
        return result;
    }

    public static String randomString(final int size) {
        // A size of 0 returns an empty string, while a negative size makes the StringBuilder
        // constructor throw NegativeArraySizeException; each character is an independent uniform
        // pick from alphabet.
        final StringBuilder builder = new StringBuilder(size);
        for (int i = StringCrypto2.randomStringStartIndex; i < size; ++i) {
            builder.append(StringCrypto2.alphabet[StringCrypto2.random.nextInt(StringCrypto2.alphabet.length)]);
        }
        return builder.toString();
    }

    public static byte[] randomBytes(final int size) {
        // Only positive sizes are served; zero or a negative size throws IllegalArgumentException
        // with the size appended, and the message id passed is 1 & -1 = 1.
        if (size > 0) {
            final byte[] bytes = new byte[size];
            StringCrypto2.random.nextBytes(bytes);
            return bytes;
        }
        throw new IllegalArgumentException(sizeMessage(sizeMessageBase & StringCrypto2.sizeMessageMask, sizeMessageKey) + size);
    }

    /**
     * T is inferred as RuntimeException at the call, so even checked throwables leave without a
     * throws clause; the RuntimeException return type lets callers write throw rethrow(t) so the
     * compiler sees that the branch ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String alphabetText(final int id, final long key) {
        // Slot 0 holds this text's call site; the first caller links it by invoking the bootstrap
        // handle with a lookup, a name and the (int,long)String type. A LinkageError is cached as
        // well, so later calls rethrow the same error without linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError er) {
                linked = Linkage.keep(0, null, er);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String at the call, which is why the arguments
            // are an int and a long and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches a handle to this class's static method with the bootstrap signature, and a
        // ReflectiveOperationException is turned into a LinkageError by Linkage.failure.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StringCrypto2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError er) {
                linked = Linkage.keep(1, null, er);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning Object, matching the parameters of bootstrap.
        final Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType textSiteType() {
        // Text sites take an int id and a long key and return String; this type is also passed as
        // the third bootstrap argument, which Linkage.site compares with the target's type.
        final Class<?>[] array = { int.class, long.class };
        return MethodType.methodType(String.class, array);
    }

    private static String emptyArrayMessage(final int id, final long key) {
        // Works like alphabetText but keeps its own call site in slot 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError er) {
                linked = Linkage.keep(2, null, er);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String sizeMessage(final int id, final long key) {
        // Works like alphabetText but keeps its own call site in slot 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError er) {
                linked = Linkage.keep(3, null, er);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily resolved call sites and handles, cached per slot together with any linkage failure.
    private static final class Linkage {
        /**
         * Slots: 0 for the alphabet site, 1 for the bootstrap handle, 2 for the empty-array
         * message site and 3 for the size message site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError linkageError) {
            // compareAndSet fills only an empty slot, so threads racing to link all return the
            // winner's entry, and each slot ends up with a single site.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return Linkage.cells.get(index);
        }

        Object get() {
            // A failed link stays failed, since every later get rethrows the same stored error.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // The array is (lookup, name, type); the result must be a CallSite whose target
                // type equals array[2]. Otherwise a WrongMethodTypeException or ClassCastException
                // is thrown and wrapped in BootstrapMethodError, while Errors pass through
                // unchanged.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (invokeWithArguments instanceof CallSite) {
                    if (((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                        return invokeWithArguments;
                    }
                    throw new WrongMethodTypeException();
                }
                else {
                    throw new ClassCastException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires a handle taking at least two parameters, with Lookup first; its result
                // goes through the identity handle for the class in array[2], so invoke checks or
                // converts it to that class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is; otherwise the reflective type is mapped,
            // so a NoSuchMethodException becomes a NoSuchMethodError with the same message and its
            // cause set.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The same unchecked rethrow as rethrow, used after invokeExact so the target's
            // exceptions reach the caller unchanged.
            throw (T) t;
        }
    }
}
