/*
 * Holds an immutable prefix and suffix whose text form wraps both parts in three strings decoded
 * at run time from a five-entry table. The static block sizes the encoded and cache arrays, then
 * fills the encoded table. Each decode helper lazily links a call site, stored in
 * CallSiteLinkage's shared atomic cells, whose target is the caching decryption method a. Decoded
 * text is cached per index, so only the first request for an entry runs the cipher. create builds
 * a new pair by rewriting the suffix with two decoded strings and swapping which part is which.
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

import lombok.Getter;

public class StringPair2 {

    /**
     * Lombok generates getPrefix and getSuffix from these annotations, and toString reads the
     * parts through them.
     */
    @Getter private final String prefix;
    @Getter private final String suffix;

    @Override
    public String toString() {
        // firstInt, secondInt and thirdInt evaluate to 2, 3 and 4, so this uses table entries 2, 3
        // and 4. For example, 8388608 is 2^23, so shifting it right by 22 gives 2, and the left
        // shift by 10 overflows to 0. A null part appears as "null".
        return toStringHead(firstInt, firstLong) + getPrefix() + toStringSeparator(secondInt, secondLong) + getSuffix() + toStringTail(thirdInt, thirdLong);
    }

    public static StringPair2 create(String prefix, String suffix) {
        // offsetMask is 0 and bitMask is -1, so the target text is entry 0. keyB is
        // Integer.reverse(MIN_VALUE), which is 1, so the replacement is entry 1. The constructor
        // takes prefix first, so the rewritten suffix becomes the new pair's prefix and the given
        // prefix becomes its suffix. A null suffix makes replace throw.
        return new StringPair2(suffix.replace(replaceTarget(offsetMask & bitMask, keyA), replacementText(keyB, keyC ^ keyD)), prefix);
    }

    // Decrypts and caches a string table entry; the bootstrap looks this method up by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key only matters on the first call for an index. Once the entry is cached, it is
        // returned whatever key is passed, so the first caller must supply the key that matches
        // its index.
        long seed = (key ^ 0x67L) ^ 0x9EB34E601BB5AFFCL;
        // The check and the fill are not synchronized, so two threads may both decrypt the same
        // entry; with the same key both store the same text.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(Cipher20.decode("", (byte) 52, 70));
            }
            // Spreads the seed into eight big-endian bytes, with byte i taken from bits 63-8i down
            // to 56-8i. For example, the seed 0x0102030405060708 gives the bytes 01, 02, … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight bytes long.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Entries are stored as Base64 text, so the index must be below encodedCount and the
            // slot filled by initEncodedStrings. The decrypted bytes are read as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Fills encodedStrings from the decoder helpers. It must run after encodedStrings is
     * allocated, and the static block keeps that order.
     */
    private static void initEncodedStrings() {
        try {
            desSeed = 7584747081392861044L;
            long keySeed = desSeed ^ 0x9EB34E601BB5AFFCL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keySeed << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs once with i equal to 0, so case 0 writes all five slots from 0 to 4.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoderF.decode("", (byte) 63, 65);
                        encodedStrings[1] = DebugMessages.decodeValue("", (byte) 63, 68);
                        encodedStrings[2] = ProtocolStrings.decode("", (byte) 63, 70);
                        encodedStrings[3] = DebugMessages.decode("", (byte) 63, 65);
                        encodedStrings[4] = Cipher16.decode("", (byte) 63, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 63, 68);
                        encodedStrings[1] = Cipher17.decode("", (byte) 63, 69);
                        encodedStrings[2] = ByteStringDecoder.decode("", (byte) 63, 67);
                        encodedStrings[3] = Cipher11.decodeText("", (byte) 63, 67);
                        encodedStrings[4] = DebugMessages.decodeText("", (byte) 63, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = Cipher13.decode("", (byte) 63, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = Cipher8.decode("", (byte) 63, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves unchanged. Because this runs in class
            // initialization, the JVM wraps non-Error throwables in ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    /**
     * Static fields are initialized in textual order before the static block below, so these
     * values are set before initEncodedStrings or any decode runs.
     */
    private static long keyA = Long.reverse(-3966446866413501802L);
    private static int keyB = Integer.reverse(Integer.MIN_VALUE);
    private static long keyC = Long.reverse(3383427725455147670L);
    private static long keyD = Long.reverse(-1873497444986126336L);
    /**
     * Shift counts use only their low five bits, and 0 shifted either way stays 0, so offsetMask
     * is 0.
     */
    private static int offsetMask = 0 >>> 234 | 0 << ~234 + 1;
    private static int bitMask = Integer.reverse(-1);
    private static long desSeed;
    private static int cacheSize;
    private static int encodedCount;
    private static String[] encodedStrings;
    private static String[] decodedCache;
    private static int firstInt = 8388608 >>> 22 | 8388608 << ~22 + 1;
    private static int secondInt = (48 >>> 4 | 48 << ~4 + 1) & ~0;
    private static int thirdInt = 65536 >>> 78 | 65536 << -78;
    private static long firstLong = Long.reverse(-3966446866413501802L);
    private static long secondLong = Long.reverse(-3966446866413501802L);
    private static long thirdLong = Long.reverse(-3966446866413501802L);

    /**
     * Stores both parts exactly as given, with no null check.
     */
    public StringPair2(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    static {
        // Integer.reverse of 0xA0000000 is 5. 327680 is 5 << 16, and a shift by 240 uses 240 mod
        // 32, which is 16, so the right shift gives 5 while the left shift overflows to 0. Both
        // tables therefore hold five entries, matching indices 0 to 4.
        cacheSize = Integer.reverse(-1610612736);
        encodedCount = 327680 >>> 240 | 327680 << ~240 + 1;
        // Both arrays must exist before initEncodedStrings writes into encodedStrings; otherwise
        // class initialization would fail with a NullPointerException.
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested (int, long) String type, so the
            // exact invocations at the call sites match it.
            return new MutableCallSite(lookup.findStatic(StringPair2.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decode("", (byte) 26, 66), StringPair2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or type failures surface as a RuntimeException whose message includes the
            // site name and type, with the original exception as its cause.
            throw new RuntimeException(Cipher11.decode("", (byte) 26, 66) + name + Cipher13.decodeStringB("", (byte) 26, 70) + type.toString(), e);
        }
    }

    /**
     * The RuntimeException return type lets callers write throw rethrow(...). T is inferred as
     * RuntimeException, so checked throwables escape without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of the shared cells holds this helper's call site. The first call links it, and a
     * LinkageError is stored instead, so every later call rethrows that same error rather than
     * relinking.
     */
    private static String toStringHead(int index, long key) {
        CallSiteLinkage storedValue = CallSiteLinkage.cells.get(0);
        if (storedValue == null) {
            try {
                storedValue = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                storedValue = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which the primitive arguments
            // and the cast to String supply; site has already checked the target's type.
            return (String) ((CallSite) storedValue.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * All five decode helpers share slot 1, so the bootstrap method is looked up once. Reflective
     * failures become LinkageErrors through failure and are cached like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        int callSite = 1;
        CallSiteLinkage storedValue = CallSiteLinkage.cells.get(callSite);
        if (storedValue == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(StringPair2.class, "", bootstrapType());
                storedValue = CallSiteLinkage.keep(callSite, handle, null);
            } catch (ReflectiveOperationException reflectiveException) {
                storedValue = CallSiteLinkage.keep(callSite, null, CallSiteLinkage.failure(reflectiveException));
            } catch (LinkageError linkageError) {
                storedValue = CallSiteLinkage.keep(callSite, null, linkageError);
            }
        }
        return (MethodHandle) storedValue.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] argTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, argTypes);
    }

    private static MethodType decodeSiteType() {
        Class<?>[] argTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, argTypes);
    }

    /**
     * Works the same way as toStringHead but in its own slot 2, so each helper owns one call site.
     * The tail, replace target and replacement text helpers use slots 3, 4 and 5.
     */
    private static String toStringSeparator(int index, long key) {
        CallSiteLinkage storedValue = CallSiteLinkage.cells.get(2);
        if (storedValue == null) {
            try {
                storedValue = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                storedValue = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) storedValue.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3, supplying the text after the suffix.
     */
    private static String toStringTail(int index, long key) {
        CallSiteLinkage storedValue = CallSiteLinkage.cells.get(3);
        if (storedValue == null) {
            try {
                storedValue = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                storedValue = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) storedValue.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4, supplying the text that create searches for in the suffix.
     */
    private static String replaceTarget(int index, long key) {
        CallSiteLinkage storedValue = CallSiteLinkage.cells.get(4);
        if (storedValue == null) {
            try {
                storedValue = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                storedValue = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) storedValue.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5, supplying the text that create substitutes in.
     */
    private static String replacementText(int index, long key) {
        CallSiteLinkage storedValue = CallSiteLinkage.cells.get(5);
        if (storedValue == null) {
            try {
                storedValue = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                storedValue = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) storedValue.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * A write-once record of either a linked value or the LinkageError that linking raised.
     */
    private static final class CallSiteLinkage {

        /**
         * Six slots: 0 and 2 to 5 hold call sites, and 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first stored result win a race. Reading the slot
            // back returns that winner, so all threads use one value per slot.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on each access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... payload) {
            try {
                Object linkage = bootstrap.invokeWithArguments(payload);
                // Mirrors the checks made on a bootstrap result: it must be a CallSite whose
                // target type equals payload[2], the requested MethodType.
                if (!(linkage instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linkage).getTarget().type().equals(payload[2])) {
                    throw new WrongMethodTypeException();
                }
                return linkage;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... payload) {
            Object constant;
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(payload);
                // payload[2] must be a Class. The identity handle's invoke casts or unboxes the
                // value to that class, and a mismatch ends up wrapped in BootstrapMethodError.
                constant = MethodHandles.identity((Class<?>) payload[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return constant;
        }

        /**
         * Turns a reflective lookup exception into the matching LinkageError, returning a cause
         * that is already a LinkageError as is.
         */
        static LinkageError failure(ReflectiveOperationException lookupError) {
            if (lookupError.getCause() instanceof LinkageError) {
                return (LinkageError) lookupError.getCause();
            }
            // The default is IncompatibleClassChangeError, and the checks below replace it for
            // access, missing-method and missing-field failures.
            LinkageError linkageError = new IncompatibleClassChangeError(lookupError.getMessage());
            if (lookupError instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(lookupError.getMessage());
            }
            if (lookupError instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(lookupError.getMessage());
            }
            if (lookupError instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(lookupError.getMessage());
            }
            // Chains the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            linkageError.initCause(lookupError.getCause() == null ? lookupError : lookupError.getCause());
            return linkageError;
        }

        /**
         * Uses the same inference trick as rethrow, so any throwable from an invocation leaves the
         * decode helpers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
