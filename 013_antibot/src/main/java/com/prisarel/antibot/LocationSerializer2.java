/*
 * Converts Bukkit Location objects to and from Base64 text by running the shared
 * LocationSerializer codec over data streams on in-memory byte arrays. On an IOException each
 * public method throws a RuntimeException whose message comes from a two-entry table of encrypted
 * strings. initStrings fills that table once in the static initializer; an entry is decrypted with
 * a DESKeySpec key on first request and then cached. The decryptor a is reached through a
 * MutableCallSite made by the bootstrap method c, and the handle and call sites are linked lazily
 * and kept in CallSiteLinkage cells 0 to 2.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class LocationSerializer2 {

    // The *ErrorIndex / *CloseIndex values all evaluate to zero; they index the single-element lists of the close checks
    private static int dataInErrorIndex;
    /**
     * ANDed with encodeErrorIndexMask in encodeLocation to choose the table entry for encode
     * failures.
     */
    private static int encodeErrorIndex;
    private static int byteInErrorIndex;
    /**
     * Base64 ciphertext per message index, written by initStrings and read by a only while the
     * matching cache slot is empty.
     */
    private static String[] encryptedStrings;
    /**
     * XORed with decodeErrorKey in decodeLocation to form the mask passed to the decryptor.
     */
    private static long decodeErrorKeyMask;
    private static int byteInCloseIndex;
    private static int dataOutCloseIndex = Integer.reverse(0);
    /**
     * Passed unchanged as the mask for the encode error message; a folds its own constants into it
     * before building the key.
     */
    private static long encodeErrorKey;
    private static int decryptedCacheSize;
    /**
     * Evaluates to -1 in the static block, so the AND in encodeLocation leaves the index
     * unchanged.
     */
    private static int encodeErrorIndexMask;
    /**
     * One LocationSerializer shared by both directions and by getCodec; it is created last in the
     * static block, after the string tables.
     */
    private static final LocationSerializer codec;
    /**
     * Plaintext per index, filled lazily by a; a null slot means not yet decrypted, and with no
     * lock two first calls may both decrypt and store the same text.
     */
    private static String[] decryptedCache;
    private static int dataOutErrorIndex;
    private static long decodeErrorKey;
    private static int byteOutCloseIndex = (0 >>> 145 | 0 << -145) & ~0;
    private static int byteOutErrorIndex;
    private static int dataInCloseIndex;
    /**
     * Set in initStrings and XORed there with a fixed constant to give the table key mask.
     */
    private static long keySeed;
    /**
     * Evaluates to 1 in the static block, so decode failures use the second table entry.
     */
    private static int decodeErrorIndex;
    private static int encryptedStringsSize;

    static {
        dataOutErrorIndex = Integer.reverse(0);
        byteOutErrorIndex = Integer.reverse(0);
        // Java takes int shift distances mod 32, so these rotate-style expressions leave 0 as 0
        // and -1 as -1.
        encodeErrorIndex = (0 >>> 147 | 0 << ~147 + 1) & ~0;
        encodeErrorIndexMask = (-1 >>> 151 | -1 << ~151 + 1) & ~0;
        // Long.reverse flips the bit order of the literal; the result serves only as mask material
        // for a.
        encodeErrorKey = Long.reverse(9004951239781379108L);
        dataInCloseIndex = 0 >>> 149 | 0 << ~149 + 1;
        byteInCloseIndex = 0 >>> 31 | 0 << ~31 + 1;
        dataInErrorIndex = 0 >>> 208 | 0 << -208;
        byteInErrorIndex = Integer.reverse(0);
        // 82 mod 32 is 18 and -82 mod 32 is 14: 2^18 >>> 18 gives 1, while 2^18 << 14 overflows
        // the int to 0, so the index is 1.
        decodeErrorIndex = 262144 >>> 82 | 262144 << ~82 + 1;
        decodeErrorKey = Long.reverse(-3244839746666370012L);
        decodeErrorKeyMask = Long.reverse(-5908722711110090752L);
        // Reversing 2^30 moves its single bit to position 1, giving 2, so both arrays have length
        // 2.
        decryptedCacheSize = Integer.reverse(1073741824);
        encryptedStringsSize = Integer.reverse(1073741824);
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        // Must come after the arrays are allocated, because it writes into encryptedStrings.
        initStrings();
        codec = new LocationSerializer();
    }

    /**
     * Reverses encodeLocation: Base64-decodes the id, reads a Location with the codec, then closes
     * the data stream and after it the byte stream.
     */
    public static Location decodeLocation(String id) {
        try {
            if (id == null) return null;

            // Malformed Base64 throws IllegalArgumentException, which escapes unwrapped because
            // only IOException is caught below.
            byte[] encodedData = Base64.getDecoder().decode(id.getBytes(StandardCharsets.UTF_8));
            ByteArrayInputStream byteIn = new ByteArrayInputStream(encodedData);
            Location location;
            try {
                DataInputStream dataIn = new DataInputStream(byteIn);
                try {
                    location = codec.readLocation(dataIn);
                } catch (Throwable e) {
                    // The singleton list always holds the stream just created, so the null test
                    // passes and the stream is closed before the original throwable is rethrown.
                    if (Collections.singletonList(dataIn).get(dataInErrorIndex) != null) {
                        dataIn.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dataIn).get(dataInCloseIndex) != null) {
                    dataIn.close();
                }
            } catch (Throwable e) {
                // Also reached when the inner block rethrows, so byteIn is closed on every failure
                // path too.
                if (Collections.singletonList(byteIn).get(byteInErrorIndex) != null) {
                    byteIn.close();
                }
                throw e;
            }
            if (Collections.singletonList(byteIn).get(byteInCloseIndex) != null) {
                byteIn.close();
            }
            return location;
        } catch (IOException e) {
            // Decode failures use entry 1 with mask decodeErrorKey ^ decodeErrorKeyMask; the
            // IOException is kept as the cause.
            throw new RuntimeException(callDecryptA(decodeErrorIndex, decodeErrorKey ^ decodeErrorKeyMask), e);
        }
    }

    /**
     * Writes the Location with the codec into an in-memory buffer and returns those bytes as
     * Base64 text.
     */
    public static String encodeLocation(Location location) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            String encoded;
            try {
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                try {
                    codec.writeLocation(location, dataOut);
                    // Reads the buffer before dataOut is closed; DataOutputStream has no buffer of
                    // its own, so every byte the codec wrote is already in byteOut.
                    encoded = new String(Base64.getEncoder().encode(byteOut.toByteArray()), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    if (Collections.singletonList(dataOut).get(dataOutErrorIndex) != null) {
                        dataOut.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dataOut).get(dataOutCloseIndex) != null) {
                    dataOut.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(byteOut).get(byteOutErrorIndex) != null) {
                    byteOut.close();
                }
                throw e;
            }
            if (Collections.singletonList(byteOut).get(byteOutCloseIndex) != null) {
                byteOut.close();
            }
            return encoded;
        } catch (IOException e) {
            // The index works out to 0 & -1 = 0, so encode failures use entry 0 with
            // encodeErrorKey as the mask.
            throw new RuntimeException(callDecryptB(LocationSerializer2.encodeErrorIndex & encodeErrorIndexMask, encodeErrorKey), e);
        }
    }

    // Bootstrap method, looked up by the name "c"; it links to the method named "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the target as a static method of this class and adapts it with asType to the
            // requested call-site type, so invokeExact with (int, long) String matches; the name
            // argument appears only in the error text.
            return new MutableCallSite(lookup.findStatic(LocationSerializer2.class, new String(new byte[]{(byte) (31 + 66)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStrings.decode("\u047f\u04a1\u04a3\u0483\u04a7\u04c6\u04be\u04d4\u04c0\u048f\u04cd\u04c3\u04d1\u04cb\u0494\u04b9\u04db\u04da\u04d2\u04d8\u04d2\u04a7", (byte) 54, 67), LocationSerializer2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose text ends with the requested
            // name and type.
            throw new RuntimeException(TextDecoder.unscramble("\u014e\u015b\u015a\u011d\u015d\u0159\u0154\u015d\u0168\u0157\u0124\u0157\u0165\u016c\u0162\u015c\u016a\u0170\u012c\u04b7\u04b7\u04a3\u04c5\u0496\u04ba\u0497\u04ce\u04bc\u04c5\u04c9\u04bb\u0144", (byte) 54, 65) + name + TextCipher.decode("\u0125", (byte) 54, 65) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by the name "a"
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds fixed constants into the caller's mask before it becomes key material.
        mask ^= 0x75L ^ 0x1b8baf0264f90924L;
        // Only an empty slot triggers decryption; later calls return the cached text.
        if (decryptedCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), 69, (byte) (12 + 71), (byte) (8 + 39), (byte) (4 + 63), (byte) (8 + 58), (byte) (29 + 38), (byte) (38 + 9), (byte) (72 + 8), (byte) (70 + 5), (byte) (4 + 63), 83, (byte) (40 + 13), (byte) (58 + 22), (byte) (51 + 46), (byte) (91 + 9), (byte) (96 + 4), (byte) (21 + 84), (byte) (94 + 16), (byte) (21 + 82)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (21 + 47), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes a RuntimeException with a
                // fixed message.
                throw new RuntimeException(TextCipher.unscramble("\u056c\u0579\u0578\u053b\u057b\u0577\u0572\u057b\u0586\u0575\u0542\u0575\u0583\u058a\u0580\u057a\u0588\u058e\u054a\u08d5\u08d5\u08c1\u08e3\u08b4\u08d8\u08b5\u08ec\u08da\u08e3\u08e7\u08d9", (byte) 77, 69));
            }

            // Splits the 64-bit mask into 8 bytes, most significant first; shifting left by i*8
            // and then right by 56 isolates byte i, so 0x0102030405060708 yields
            // {1,2,3,4,5,6,7,8}.
            byte[] bs = new byte[8];
            bs[0] = (byte) (mask >>> 7 * 8);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (mask << i * 8 >>> 7 * 8);
            }

            // DESKeySpec uses the first 8 bytes of the array; generateSecret throws
            // InvalidKeySpecException if the factory rejects them.
            SecretKey key = factory.generateSecret(new DESKeySpec(bs));
            // Every entry is decrypted with the same IV of eight zero bytes.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

            // BadPaddingException or IllegalBlockSizeException from doFinal propagate as declared
            // and leave the slot null, so a later call tries again.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Builds a decrypting cipher from keySeed and stores the Base64 ciphertext of each message
     * into encryptedStrings.
     */
    private static void initStrings() {
        try {
            keySeed = 2609703340686188363L;
            long mask = keySeed ^ 0x1b8baf0264f90924L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (9 + 59), 69, (byte) (58 + 25), (byte) (45 + 2), (byte) (22 + 45), (byte) (34 + 32), (byte) (2 + 65), (byte) (40 + 7), (byte) (14 + 66), (byte) (2 + 73), (byte) (30 + 37), (byte) (74 + 9), 53, (byte) (61 + 19), (byte) (22 + 75), (byte) (7 + 93), (byte) (76 + 24), (byte) (51 + 54), (byte) (83 + 27), (byte) (20 + 83)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (29 + 39), 69, 83}, StandardCharsets.UTF_8));

            // Same most-significant-first byte split as in a.
            byte[] bs = new byte[8];
            bs[0] = (byte) (mask >>> 7 * 8);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (mask << i * 8 >>> 7 * 8);
            }

            SecretKey key = factory.generateSecret(new DESKeySpec(bs));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

            // The loop runs once with i = 0, so only case 0 executes; it writes indices 0 and 1,
            // filling both slots of the length-2 array.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.decode("\u0128\u0147\u0160\u0151\u0151\u0167\u0170\u0170\u0178\u0158\u0134\u0146\u0152\u016b\u017f\u014e\u017a\u014c\u0151\u017d\u013c\u0179\u0172\u015a\u017b\u015f\u018b\u017e\u0148\u0182\u0189\u0185\u0178\u0164\u017d\u0188\u0175\u018b\u015f\u0154\u0191\u0159\u016a\u015f", (byte) 60, 66);
                        encryptedStrings[1] = TextDecoder.decode("\u0128\u0147\u0160\u0151\u0151\u0167\u0170\u0170\u0178\u0158\u0134\u015a\u016e\u0178\u015b\u0154\u015c\u0180\u0151\u0177\u014e\u013e\u015e\u0176\u0185\u0181\u0154\u0163\u0162\u0165\u017c\u0185\u0167\u0160\u015e\u014d\u0151\u0151\u0191\u0184\u014f\u0151\u0188\u015f", (byte) 60, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipher.decode("\u049a\u04b9\u04d2\u04c3\u04c3\u04d9\u04e2\u04e2\u04ea\u04ca\u04a6\u04b8\u04c4\u04dd\u04f1\u04c0\u04ec\u04be\u04c3\u04ef\u04ae\u04eb\u04e4\u04cc\u04ed\u04d1\u04fd\u04f0\u04ba\u04f4\u04fb\u04f7\u04ce\u0503\u04ce\u04ef\u04e5\u04e6\u04fa\u04bf\u04e0\u04eb\u04d4\u04d1", (byte) 60, 68);
                        encryptedStrings[1] = TextCipher.decode("\u0128\u0147\u0160\u0151\u0151\u0167\u0170\u0170\u0178\u0158\u0134\u015a\u016e\u0178\u015b\u0154\u015c\u0180\u0151\u0177\u014e\u013e\u015e\u0176\u0185\u0181\u0154\u0163\u0162\u0165\u017c\u0185\u0180\u018c\u018e\u018c\u0166\u014c\u0186\u0170\u0177\u0175\u0194\u015f", (byte) 60, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringUnscrambler.decode("\u014a\u015d\u0144\u015e\u0143\u015f\u015f\u0140\u0169\u0138\u0157\u013b\u016f\u014e\u0179\u015d\u013e\u0162\u017a\u014d\u0156\u0183\u0161\u0160\u015a\u0183\u0185\u0185\u0155\u0168\u017d\u0170", (byte) 60, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = TextDecoder.unscramble("\u0146\u016b\u0152\u0148\u0169\u016f\u0130\u012e\u016c\u016b\u0133\u0138\u017a\u0156\u0139\u013d\u017b\u016f\u016f\u017b\u0171\u014d\u014a\u014b", (byte) 60, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable reusable) {
            // rethrow passes any throwable on unwrapped, checked cipher exceptions included, so a
            // failure here aborts class initialization.
            throw rethrow(reusable);
        }
    }

    /**
     * Caches the outcome of one linkage step, either a value or the LinkageError it failed with,
     * in one of three shared atomic cells.
     */
    private static final class CallSiteLinkage {

        final Object value;
        final LinkageError error;

        /**
         * Cell 0 serves callDecryptA, cell 1 the bootstrap handle and cell 2 callDecryptB.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(3);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored; a thread that loses the race reads
            // the winner's entry, so every caller sees the same outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on each later use rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in bootstrapArgs[2].
         */
        static Object site(MethodHandle bootstrapMethod,
                           Object... bootstrapArgs) {
            try {
                Object resultFromBootstrap =
                        bootstrapMethod.invokeWithArguments(bootstrapArgs);
                if (!(resultFromBootstrap instanceof CallSite))
                    throw new ClassCastException();

                CallSite instance = (CallSite) resultFromBootstrap;
                boolean typesMatched =
                        instance.getTarget().type().equals(bootstrapArgs[2]);
                if (!typesMatched) throw new WrongMethodTypeException();
                return resultFromBootstrap;
            } catch (Error r) {
                throw r;
            } catch (Throwable r) {
                // Anything not an Error, including the two exceptions thrown above, is wrapped in
                // BootstrapMethodError, a LinkageError, which the call helpers catch and cache.
                throw new BootstrapMethodError(r);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup; it invokes it and
         * passes the result through identity for the class in bootstrapArgs[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrapMethod,
                               Object... bootstrapArgs) {
            try {
                boolean hasAtLeastTwoParameters =
                        bootstrapMethod.type().parameterCount() >= 2;
                if (!hasAtLeastTwoParameters
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArgs[2])
                        .invoke(bootstrapMethod.invokeWithArguments(bootstrapArgs));
            } catch (Error r) {
                throw r;
            } catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is,
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError linkageError =
                    new IncompatibleClassChangeError(failure.getMessage());
            boolean isIllegalAccessException = failure instanceof IllegalAccessException;
            boolean isNoSuchMethodException = failure instanceof NoSuchMethodException;
            boolean isNoSuchFieldException = failure instanceof NoSuchFieldException;
            if (isIllegalAccessException) {
                linkageError = new IllegalAccessError(failure.getMessage());
            }
            if (isNoSuchMethodException) {
                linkageError = new NoSuchMethodError(failure.getMessage());
            }
            if (isNoSuchFieldException) {
                linkageError = new NoSuchFieldError(failure.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            linkageError.initCause(
                    failure.getCause() != null ? failure.getCause() : failure);
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable reusable)
                throws T {
            // The cast to T is erased, so any throwable leaves unwrapped; the RuntimeException
            // return type only lets callers write throw.
            throw (T) reusable;
        }
    }

    /**
     * Links the decryptor on first use and calls it, with cell 0 holding the CallSite or its
     * LinkageError.
     */
    private static String callDecryptA(int index, long mask) {
        CallSiteLinkage cached = (CallSiteLinkage.cells.get(0));
        if (cached == null) {
            try {
                // site runs c through bootstrapHandle with type (int, long) String, the type the
                // invokeExact below relies on.
                cached = (CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) cached.get()
            ).getTarget().invokeExact(index, mask);
        } catch (Throwable reusable) {
            // Exceptions from a, such as BadPaddingException, reach the caller unwrapped.
            throw CallSiteLinkage.pass(reusable);
        }
    }

    /**
     * Works like callDecryptA but caches in cell 2, so the encode path links its own call site.
     */
    private static String callDecryptB(int index, long mask) {
        CallSiteLinkage cached = (CallSiteLinkage.cells.get(2));
        if (cached == null) {
            try {
                cached = (CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) cached.get()
            ).getTarget().invokeExact(index, mask);
        } catch (Throwable reusable) {
            throw CallSiteLinkage.pass(reusable);
        }
    }

    /**
     * Matches the parameter list of c exactly, as findStatic requires.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class,
                        String.class, MethodType.class});
    }

    /**
     * Finds c once and keeps the handle in cell 1; a lookup failure is turned into a LinkageError
     * by failure and cached, so later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = (CallSiteLinkage.cells.get(1));
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(LocationSerializer2.class,
                                "c", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cached = CallSiteLinkage.keep(1,
                        null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * (int, long) String, matching the invokeExact calls and the type c adapts its target to.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class,
                new Class<?>[]{int.class, long.class});
    }

    /**
     * Returns the shared codec, which already exists once the class is initialized.
     */
    public static LocationSerializer getCodec() {
        return codec;
    }

    /**
     * Same unchecked pass-through as CallSiteLinkage.pass, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable reusable) throws T {
        throw (T) reusable;
    }
}
