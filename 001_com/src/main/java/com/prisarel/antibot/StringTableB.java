/*
 * Keeps a small table of Base64-encoded, DES-encrypted strings that are decrypted on first use and
 * cached. Also provides byte-array concatenation, plus random bytes and random strings drawn from
 * one shared SecureRandom. Error messages and the random-string alphabet come from call sites that
 * are linked lazily: each *Site helper links its MutableCallSite once through CallSiteLinkage,
 * using a bootstrap handle that is itself cached, then invokes it with an (int, long) pair. The
 * static initializer must finish first, because it sizes the tables, fills the encrypted slots and
 * builds the alphabet.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTableB {
    /**
     * Shared by randomBytes and randomString and returned by getRandom, so all three use one
     * generator.
     */
    static final SecureRandom random;
    private static int startIndex = 0 >>> 224 | 0 << -224;
    /**
     * Evaluates to 1, since 1024 >>> 10 is 1 and the left shift by 22 overflows to 0; randomBytes
     * passes it as the int argument to randomSite.
     */
    private static int bound = 1024 >>> 138 | 1024 << ~138 + 1;
    /**
     * Filled lazily by a(); a null slot means that string has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int code = 0 >>> 77 | 0 << ~77 + 1;
    /**
     * Same literal as keyHigh, and keyB matches keyLow, so concat and randomBytes pass identical
     * XOR keys to their sites.
     */
    private static long keyA = Long.reverse(-7669873084027253430L);
    private static int cacheSize;
    private static int destOffset = 0 >>> 168 | 0 << ~168 + 1;
    private static final char[] alphabet;
    private static long seedValue;
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private static int copyStart = Integer.reverse(0);
    private static int srcOffset = Integer.reverse(0);
    private static int start = 0 >>> 82 | 0 << ~82 + 1;
    /**
     * Starting value for concat's length sum; it is 0, so only the parts add to the length.
     */
    private static int totalLength = 0 >>> 129 | 0 << ~129 + 1;
    private static long keyLow = Long.reverse(-2161727821137838080L);
    private static long siteKey;
    private static int index;
    private static long keyHigh = Long.reverse(-7669873084027253430L);
    private static long keyB = Long.reverse(-2161727821137838080L);
    private static int mask;

    static {
        // Integer.reverse of 0xC0000000 is 3, so both tables get three slots, and indexes given to
        // a() must stay within 0 to 2.
        cacheSize = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        // Works out to 2, since 2^30 >>> 29 is 2 and the left shift by 3 overflows to 0; mask is
        // -1, so the AND keeps 2 for alphabetSite.
        index = (1073741824 >>> 125 | 1073741824 << ~125 + 1) & ~0;
        mask = Integer.reverse(-1);
        siteKey = Long.reverse(8615143168544460106L);
        // The arrays must exist before populateStrings writes into them, and before alphabetSite,
        // which reads the encrypted slots. This order cannot be swapped.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        populateStrings();
        random = new SecureRandom();
        alphabet = alphabetSite(StringTableB.index & StringTableB.mask, StringTableB.siteKey).toCharArray();
    }

    private static void populateStrings() {
        seedValue = 5959278636006961577L;
        long keySeed = seedValue ^ 0x19d4cc7514a340a4L;
        Cipher cipher = null;
        SecretKeyFactory secretKeyFactory = null;

        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spreads the 64-bit seed into 8 bytes with the most significant byte first, e.g.
            // 0x0102030405060708 gives bytes 01, 02, up to 08.
            byte[] tmpBytes = new byte[8];
            tmpBytes[0] = (byte) ((int) (keySeed >>> 56));

            int ii;
            for (ii = 1; ii < 8; ++ii) {
                tmpBytes[ii] = (byte) ((int) (keySeed << ii * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(tmpBytes);
            SecretKey key = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, iv);
            // With count at 1, only the first pass runs, and it fills all three slots.
            int count = 1;

            for (ii = 0; ii < count; ++ii) {
                switch (ii) {
                    case 0:
                        encryptedStrings[0] = CipherTextSource.decrypt("", (byte) 92, 69);
                        encryptedStrings[1] = HiddenLiteralStore.decode("", (byte) 92, 68);
                        encryptedStrings[2] = MaskedStringPool.decrypt("", (byte) 92, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ScrambledTextTable.decrypt("", (byte) 92, 69);
                        encryptedStrings[1] = ObscuredLiteralBank.unscramble("", (byte) 92, 70);
                        encryptedStrings[2] = EncryptedConstantStore.decode("", (byte) 92, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 92, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = CodedStringTable.decipher("", (byte) 92, 67);
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unwrapped through rethrow and surfaces as a
            // failure to initialize the class.
            throw rethrow(thrown);
        }

    }

    public static byte[] concat(byte[]... parts) {
        // This local shadows the static field of the same name, so the field itself never changes.
        int totalLength = StringTableB.totalLength;
        byte[][] source = parts;
        int partCount = parts.length;

        int position;
        for (position = StringTableB.startIndex; position < partCount; ++position) {
            byte[] part = source[position];
            // Empty parts are rejected before anything is allocated; a null part fails here with a
            // NullPointerException when its length is read.
            if (part.length == 0) {
                throw new IllegalArgumentException(concatSite(code, keyA ^ keyB));
            }

            totalLength += part.length;
        }

        // Example: parts {1,2} and {3} sum to 3, and the copy loop below produces {1,2,3}.
        byte[] result = new byte[totalLength];
        int offset = StringTableB.destOffset;
        source = parts;
        partCount = parts.length;

        for (position = StringTableB.copyStart; position < partCount; ++position) {
            byte[] part = source[position];
            System.arraycopy(part, StringTableB.srcOffset, result, offset, part.length);
            offset += part.length;
        }

        return result;
    }

    public static byte[] randomBytes(int count) {
        // Only positive counts are accepted; for 0 or a negative count, the count is appended to
        // the message from randomSite.
        if (count > 0) {
            byte[] key = new byte[count];
            random.nextBytes(key);
            return key;
        } else {
            throw new IllegalArgumentException(randomSite(StringTableB.bound, keyHigh ^ keyLow) + count);
        }
    }

    public static SecureRandom getRandom() {
        return random;
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two fixed constants, so the value the caller passes is
        // not the DES key itself.
        key ^= 0x47L ^ 0x19d4cc7514a340a4L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or factory becomes an unchecked RuntimeException;
                // key and decryption failures propagate as the declared checked exceptions.
                throw new RuntimeException(LookupStrings.decipher("", (byte) 76, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int pos = 1; pos < 8; ++pos) {
                keyBytes[pos] = (byte) ((int) (key << pos * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            // Result is cached so later calls for the same index skip decryption; a null encrypted
            // slot would fail in the Base64 decoder.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    public static String randomString(int length) {
        // A negative length throws from the StringBuilder constructor, and zero yields an empty
        // string.
        StringBuilder builder = new StringBuilder(length);

        for (int i = StringTableB.start; i < length; ++i) {
            // Each character is drawn independently and uniformly from alphabet, so characters may
            // repeat.
            builder.append(alphabet[random.nextInt(alphabet.length)]);
        }

        return builder.toString();
    }

    private static Object bootstrap(Lookup caller, String name, MethodType type) {
        try {
            // Finds a static method of this class by name, with the descriptor from
            // ChunkStringDecoder, then adapts it to the requested type with asType and wraps it in
            // a MutableCallSite.
            return new MutableCallSite(caller.findStatic(StringTableB.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChunkStringDecoder.decode("", (byte) 76, 68), StringTableB.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures carry the requested name and type in the message, with
            // the original exception as cause.
            throw new RuntimeException(StringDecoderA.decode("", (byte) 76, 68) + name + EncodedTextA.decode("", (byte) 76, 68) + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so any Throwable is rethrown unchanged
        // without being declared. The return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static String alphabetSite(int code, long index) {
        // Cell 0 holds this site's linkage, and null means not yet linked. A linking error is
        // stored too, so later calls rethrow it instead of retrying.
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)linked.get();
            MethodHandle target = callSite.getTarget();
            // invokeExact needs the exact (int, long) to String shape of siteType, which the
            // argument types and the String cast match.
            return (String)target.invokeExact(code, index);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle used by all three site helpers. Reflective failures
        // are first turned into LinkageErrors so they can be cached the same way.
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringTableB.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every site must have this shape, and CallSiteLinkage.site checks the linked target against
     * it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String concatSite(int type, long key) {
        // Same pattern as alphabetSite, using cell 2.
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)linked.get();
            MethodHandle target = callSite.getTarget();
            return (String)target.invokeExact(type, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String randomSite(int i, long key) {
        // Same pattern again, using cell 3.
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)linked.get();
            MethodHandle target = callSite.getTarget();
            return (String)target.invokeExact(i, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Result of one linking attempt for a cell: either a value or the error that linking raised.
     * Once stored, it is never replaced.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first stored result win; a thread that loses the race
            // returns the winner's entry, so every caller sees one linkage per cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on each access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are (lookup, name, type); arguments[2] is the expected MethodType that
                // the target check below compares against.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned unchanged. Otherwise the exception type picks the
            // Error, defaulting to IncompatibleClassChangeError; e.g. NoSuchMethodException
            // becomes NoSuchMethodError, with the original cause, or the exception itself, as its
            // cause.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
