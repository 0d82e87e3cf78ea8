/*
 * Provides random-value helpers and resolves stored message text at run time. The static block
 * sizes decryptedCache and encodedStrings, then fills encodedStrings with Base64 text from helper
 * decoders. Method a decrypts one entry per index with an 8-byte DES key built from its long
 * argument, and caches the plaintext. randomInRange gets its error messages through linkedString0
 * to linkedString2. Each of these invokes a call site that is created once from a bootstrap handle
 * supplied by linkedHandle and kept in a CallSiteCache slot.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SecureStrings {

    // Variables for encoded strings
    private static String[] decryptedCache;
    /**
     * Holds Base64 ciphertext by index. a decodes entry key and stores the plaintext at the same
     * index of decryptedCache, so both arrays must cover every key used.
     */
    private static String[] encodedStrings;
    /**
     * Used only by randomString.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Shared by randomBelow and handed out by getRandom, so callers of getRandom advance the same
     * sequence.
     */
    private static final Random random = new Random();
    /**
     * Declared above the static block because the block reads this field and the next one. Static
     * fields initialize in textual order, so declaring them lower would leave them zero when the
     * arrays are allocated.
     */
    private static int tableSize = (25165824 >>> 55 | 25165824 << -55) & ~0;
    private static int encodedTableSize = (-2147483647 >>> 31 | -2147483647 << ~31 + 1) & ~0;

    static {
        decryptedCache = new String[tableSize];
        encodedStrings = new String[encodedTableSize];
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            long encryptionSalt = 0xCBAB0DC241C116E2L;
            cipherKey = 3148985830107056047L;
            long encryptionKey = cipherKey ^ encryptionSalt;
            
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (encryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((encryptionKey << (i * 8)) >>> 56);
            }
            
            javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey secretKey = keyFactory.generateSecret(keySpec);
            javax.crypto.spec.IvParameterSpec ivParameterSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            for (int i = 0; i < 1; i++) {
                switch (i) {
                case 0:
                    // Fills slots 0 to 2, which a later reads by key index.
                    encodedStrings[0] = ErrorMessages.decode("", (byte)30, 66);
                    encodedStrings[1] = CaptchaTexts.decode("", (byte)30, 70);
                    encodedStrings[2] = EncodedStrings09.decode("", (byte)30, 67);
                    break;
                case 1:
                    encodedStrings[0] = ErrorMessageDecoder.decode("", (byte)30, 69);
                    encodedStrings[1] = MessageStringDC.decodeAlternate("", (byte)30, 68);
                    encodedStrings[2] = EncodedStrings09.decodeAlternate("", (byte)30, 66);
                    break;
                case 2:
                    encodedStrings[0] = ChecksumDecoder.decode("", (byte)30, 67);
                    break;
                case 4:
                    encodedStrings[0] = BootstrapTextsC.decode("", (byte)30, 69);
                    break;
                }
            }
        } catch(Throwable t) {
            // Rethrows the throwable unchanged. Thrown from class initialization, anything other
            // than an Error reaches callers wrapped in ExceptionInInitializerError, and later uses
            // of the class fail.
            throw SecureStrings.sneakyThrow(t);
        }
    }

    // Looked up by the name "a" in createCallSite.
    private static String a(int key, long decryptionKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // Removes two XOR layers from the caller's key, first 7 and then the magic number, leaving
        // the 64 bits that become the DES key.
        decryptionKey = decryptionKey ^ 7;
        long magicNumber = 0xCBAB0DC241C116E2L;
        decryptionKey = decryptionKey ^ magicNumber;
        // Only the first request for an index decrypts; later calls return the cached string, so
        // once an index is cached the key argument no longer matters.
        if (decryptedCache[key] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageStringDC.decode("", (byte)104, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);

            // Packs the long big-endian. Byte i is taken by shifting left 8*i bits and keeping the
            // top 8 bits, so i = 1 yields the second-highest byte.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // Uses an 8-byte IV of zeros, the same one initEncodedStrings uses.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // A wrong key or bad padding throws before the assignment, so nothing is cached and
            // the next call tries again.
            decryptedCache[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[key])),
                    StandardCharsets.UTF_8);
        }

        return decryptedCache[key];
    }

    private static int zeroValue = Integer.reverse(0);
    private static long equalBoundSalt = Long.reverse(-729404513159557676L);
    private static long equalBoundMask = Long.reverse(-2305843009213693952L);
    private static long negativeBoundSalt = Long.reverse(-729404513159557676L);
    private static long negativeBoundMask = Long.reverse(-2305843009213693952L);
    private static long nonPositiveSalt = Long.reverse(1576438496054136276L);

    public static int randomBelow(int end) {
        // A bound of 0 returns zeroValue instead of calling nextInt, which rejects bounds that are
        // not positive. A negative end still reaches nextInt and throws IllegalArgumentException.
        return end == 0 ? zeroValue : random.nextInt(end);
    }

    public static String randomString(char[] characters, int length) {
        StringBuilder result = new StringBuilder();
        // Each step picks one character uniformly; an empty array makes nextInt throw as soon as
        // the loop runs.
        for (int i = startIndex; i < length; i++) {
            result.append(characters[secureRandom.nextInt(characters.length)]);
        }
        return result.toString();
    }

    public static int randomInRange(int start, int end) {
        // Equal bounds are rejected first, so randomBelow never gets 0 from here.
        if (start == end) {
            throw new IllegalArgumentException(linkedString0(equalBoundKey, equalBoundSalt ^ equalBoundMask));
        } else if (start < 0) {
            throw new IllegalArgumentException(linkedString1(negativeBoundKey, negativeBoundSalt ^ negativeBoundMask));
        } else if (end <= 0) {
            throw new IllegalArgumentException(linkedString2(nonPositiveKey, nonPositiveSalt));
        } else {
            // Bound order is normalised. randomInRange(10, 4) becomes start 4, end 10 and returns
            // 4 + randomBelow(6), a value from 4 to 9, because the upper bound is exclusive.
            if (start > end) {
                int tempValue = end;
                end = start;
                start = tempValue;
            }

            return start + randomBelow(end - start);
        }
    }

    public static String randomStringOf(String characters, int length) {
        // A null characters argument throws NullPointerException here.
        return randomString(characters.toCharArray(), length);
    }

    public static Random getRandom() {
        return random;
    }

    private static Object createCallSite(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // Builds the target's type from a descriptor string, resolving class names through
            // this class's loader.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    DescriptorDecoder.decode("",(byte)119, 67),
                    SecureStrings.class.getClassLoader());
            MethodHandle handle = caller.findStatic(SecureStrings.class,
                    new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8), methodType);
            // asType adapts the found handle to invokedType, so the site's target type equals the
            // type that CallSiteCache.site checks against.
            MethodHandle adaptedHandle = handle.asType(invokedType);
            return new java.lang.invoke.MutableCallSite(adaptedHandle);
        } catch (Exception e) {
            // The message carries the requested name and type for any lookup or adaptation
            // failure.
            throw new RuntimeException(
                            BootstrapTextsB.decode("", (byte)119, 66) + invokedName + EncodedStrings09.decode("",(byte)119, 67) + invokedType.toString(),
                    e);
        }
    }

    public static String randomStringFromHolder(StringHolder table, int length) {
        // The holder's encodedTable field is the character set, so a null table throws
        // NullPointerException.
        return randomStringOf(table.encodedTable, length);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased, so the throwable leaves unchanged while callers can still write
        // throw sneakyThrow(t).
        throw (T) t;
    }

// Links the string lookup once, then calls it with the given index and key.
private static String linkedString0(int key, long salt) {
    // Uses slot 0; linkedHandle, linkedString1 and linkedString2 use slots 1, 2 and 3.
    CallSiteCache holder = CallSiteCache.cells.get(0);
    if (holder == null) {
        try {
            // site gets the bootstrap handle plus the lookup, name and callSiteType arguments; the
            // third argument is the type the returned site must have.
            holder = CallSiteCache.keep(0, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", callSiteType()), null);
        } catch (LinkageError error) {
            // A linking error is cached too, so every later call rethrows it without retrying.
            holder = CallSiteCache.keep(0, null, error);
        }
    }
    try {
        // invokeExact needs the exact type (int, long) returning String, which the int key, long
        // salt and String cast supply. Any other static types throw WrongMethodTypeException.
        return (String) ((CallSite) holder.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

// Resolves the bootstrap method handle once.
private static MethodHandle linkedHandle() {
    CallSiteCache holder = CallSiteCache.cells.get(1);
    if (holder == null) {
        try {
            // Looks up a static method of this class with the type (Lookup, String, MethodType)
            // returning Object, which is the shape createCallSite has.
            holder = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SecureStrings.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            // failure turns reflective exceptions into LinkageErrors, so they can be cached like
            // the others.
            holder = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
        } catch (LinkageError error) {
            holder = CallSiteCache.keep(1, null, error);
        }
    }
    return (MethodHandle) holder.get();
}

// Holds a linked call site or handle, or the error raised while linking it.
private static final class CallSiteCache {
    /**
     * Holds one slot for each lazily linked value, four in all; a slot is set once and never
     * cleared.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static CallSiteCache keep(int slot, Object value, LinkageError error) {
        // When threads race, compareAndSet keeps the first result, and a losing thread returns the
        // winner's entry instead of its own.
        cells.compareAndSet(slot, null, new CallSiteCache(value, error));
        return cells.get(slot);
    }

    Object get() {
        if (error != null) {
            throw error;
        }

        return value;
    }

    // Runs a bootstrap method and checks the call site it returns.
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            // A result that is not a CallSite, or whose target type differs from args[2], ends up
            // as a BootstrapMethodError through the catch below.
            if (!(result instanceof java.lang.invoke.CallSite)) {
                throw new ClassCastException();
            }

            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
            if (!site.getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }

            return result;
        } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped.
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    // Runs a bootstrap method that yields a constant value.
    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            // Requires at least two parameters with a Lookup first.
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }

            // Invoking identity for the class in args[2] casts the bootstrap result, so a type
            // mismatch surfaces as a ClassCastException wrapped in BootstrapMethodError.
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    // Maps a reflective failure to the matching linkage error.
    static LinkageError failure(ReflectiveOperationException thrown) {
        // A LinkageError cause is returned as it is.
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }

        // Starts from IncompatibleClassChangeError and replaces it by type. For example, a
        // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
        // exception.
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

        // The new error has no cause yet, so initCause accepts this one call.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        // Works the same way as sneakyThrow; the RuntimeException return type lets callers write
        // throw pass(t).
        throw (T) thrown;
    }
}

// Type of the bootstrap method.
private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
}

// Type of the linked string lookup.
private static MethodType callSiteType() {
    // Must stay in step with the (int, long) arguments and the String cast in linkedString0 to
    // linkedString2.
    return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
}

// Links the string lookup once, then calls it with the given index and key.
private static String linkedString1(int key, long salt) {
    // Uses slot 2 and otherwise works like linkedString0.
    CallSiteCache holder = CallSiteCache.cells.get(2);
    if (holder == null) {
        try {
            holder = CallSiteCache.keep(2, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", callSiteType()), null);
        } catch (LinkageError error) {
            holder = CallSiteCache.keep(2, null, error);
        }
    }
    try {
        return (String) ((CallSite) holder.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

// Links the string lookup once, then calls it with the given index and key.
private static String linkedString2(int key, long salt) {
    // Uses slot 3 and otherwise works like linkedString0.
    CallSiteCache holder = CallSiteCache.cells.get(3);
    if (holder == null) {
        try {
            holder = CallSiteCache.keep(3, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", callSiteType()), null);
        } catch (LinkageError error) {
            holder = CallSiteCache.keep(3, null, error);
        }
    }
    try {
        return (String) ((CallSite) holder.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
        throw CallSiteCache.pass(thrown);
    }
}

    /**
     * Has no initializer, so the value that initEncodedStrings assigns during the static block is
     * not reset when initialization reaches this declaration.
     */
    private static long cipherKey;

    /**
     * First argument of linkedString0 when randomInRange sees equal bounds.
     */
    private static int equalBoundKey = 0 >>> 101 | 0 << -101;

    /**
     * First argument of linkedString1 when start is negative.
     */
    private static int negativeBoundKey = Integer.reverse(Integer.MIN_VALUE);

    /**
     * First argument of linkedString2 when end is not positive.
     */
    private static int nonPositiveKey = Integer.reverse(1073741824);

    /**
     * Starting value of the loop counter in randomString.
     */
    private static int startIndex = 0b00000000000000000000000000 >>> 50 | 0b00000000000000000000000000 << -50;

}
