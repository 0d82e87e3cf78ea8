/*
 * Turns Base64 entries of encodedTable into text by DES decryption under a key mixed from a long
 * argument, caching each result by index in decodedCache; formatAddress uses these texts to build
 * strings from 4- or 16-byte arrays. formatAddress reaches the decryptor only through callSite0 to
 * callSite4. Each one builds, on first use, a call site from a bootstrap handle of type (Lookup,
 * String, MethodType) to Object, then invokes its target with an (int, long) pair. Sites and
 * linkage failures are kept once per slot in CallSiteLinkage.cells, so later calls reuse them. The
 * static initializer must fill encodedTable before a is first reached.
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

public class StringDecoder5 {

    /**
     * Each constant comes from a fixed literal, either bit-reversed with Integer.reverse or
     * Long.reverse, or rotated: x >>> n | x << ~n + 1 equals Integer.rotateRight(x, n), since ~n +
     * 1 is -n and shift counts are taken mod 32, and & ~0 leaves the value unchanged; the results
     * serve as indices, masks, loop bounds and key parts in formatAddress.
     */
    private static int highBit = Integer.reverse(-469762048);
    private static int zeroIndex = Integer.reverse(0);
    private static int shiftThirty = (32 >>> 226 | 32 << ~226 + 1) & ~0;
    private static int signBit = Integer.reverse(Integer.MIN_VALUE);
    private static int shiftTwentySeven = (134217728 >>> 56 | 134217728 << ~56 + 1) & ~0;
    private static int maskHigh = Integer.reverse(16711680);
    private static int shiftEight = (134217728 >>> 27 | 134217728 << ~27 + 1) & ~0;
    private static int hexPrefix = Integer.reverse(Integer.MIN_VALUE);
    private static int maskLowShift = (8160 >>> 165 | 8160 << ~165 + 1) & ~0;
    private static int halfLoopLimit = (-1073741823 >>> 158 | -1073741823 << -158) & ~0;
    private static int separatorShift = 0 >>> 149 | 0 << ~149 + 1;
    private static long separatorKey = Long.reverse(7529090537924617175L);
    private static int maskFf00 = (0 >>> 232 | 0 << ~232 + 1) & ~0;
    private static int maskLowByte = -268435441 >>> 252 | -268435441 << ~252 + 1;
    private static int hready = 64 >>> 102 | 64 << ~102 + 1;
    private static long seedLong = Long.reverse(-7026543457736825897L);
    private static long longSeedA = Long.reverse(-720575940379279360L);
    private static int loopStart = 64 >>> 38 | 64 << -38;
    private static int shiftLargeB = -1073741761 >>> 30 | -1073741761 << ~30 + 1;
    private static int shiftThirtySeven = Integer.reverse(1073741824);
    private static int tableSizeA = Integer.reverse(-1);
    private static long xorLongB = Long.reverse(7529090537924617175L);
    private static int maskC = 64 >>> 229 | 64 << ~229 + 1;
    private static int allOnes = -536870881 >>> 29 | -536870881 << ~29 + 1;
    private static int tableSizeB = Integer.reverse(-1073741824);
    private static int seedLongB = (-1 >>> 251 | -1 << -251) & ~0;
    private static long longMaskA = Long.reverse(7529090537924617175L);
    private static int indexC = (-1073741824 >>> 62 | -1073741824 << -62) & ~0;
    private static int lastByteIndex = 65280 >>> 8 | 65280 << ~8 + 1;
    private static int maskFour = Integer.reverse(536870912);
    private static long longSeedB = Long.reverse(-7026543457736825897L);
    private static long longMaskB = Long.reverse(-720575940379279360L);
    private static int shiftLeftIndex = Integer.reverse(-1610612736);
    private static int lastByteIndexB = Integer.reverse(-1610612736);
    /**
     * decodedCache memoises decrypted texts and encodedTable holds their Base64 sources; both
     * share one index space, so a given index reads the same slot in each.
     */
    private static String[] decodedCache = new String[shiftLeftIndex];
    private static String[] encodedTable = new String[lastByteIndexB];

    static {
        // Runs once at class initialisation, so encodedTable is filled before any caller can reach
        // a.
        initEncodedStrings();
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches the string at index i.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's long with two fixed constants; only the mixed value becomes the DES
        // key bytes.
        key = key ^ 111L ^ 0x238c878c5c2460caL;
        // Decryption happens only on a cache miss, so each index is normally decrypted once and
        // later calls just return the cached string.
        if (decodedCache[i] == null) {
            Cipher c;
            SecretKeyFactory factory;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to obtain either the cipher or the key factory becomes an unchecked
                // RuntimeException, so callers never see those checked lookup errors.
                throw new RuntimeException(StringDecoder1.F("", (byte) 58, 70));
            }
            // Splits the long big-endian into eight bytes: shifting left by idx * 8 and then right
            // by 56 keeps byte idx counted from the top, so 0x0102030405060708 yields 01, 02, up
            // to 08.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyData[idx] = (byte) ((key << (idx * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the eight bytes built above, and the
            // IV is a fresh eight-byte array.
            c.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8 before
            // caching it.
            decodedCache[i] = new String(c.doFinal(Base64.getDecoder().decode(encodedTable[i])), StandardCharsets.UTF_8);
        }
        return decodedCache[i];
    }

    /**
     * Finds a static method of this class by name and by a descriptor from Decoder8.C, adapts it
     * to the requested type with asType and wraps it in a MutableCallSite; any failure is rethrown
     * with the requested name and type in the message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecoder5.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder8.C("", (byte) 't', 67), StringDecoder5.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BitDecoder.D("", (byte) 't', 68) + name + Decoder14.B("", (byte) 't', 66) + type.toString(), e);
        }
    }

    /**
     * Only lengths 4 and 16 are handled; any other length ends in an IllegalArgumentException
     * whose message ends with that length.
     */
    public static String formatAddress(byte[] data) {
        switch (data.length) {
            case 4: {
                // Each call site returns a String, so every + after the first masked byte is
                // string concatenation, not addition: four masked bytes are joined in order with
                // three decrypted separators between them, and the last byte is appended as a
                // number.
                return ((data[maskFf00] & maskLowByte) + StringDecoder5.callSite0(hready, seedLong ^ longSeedA) + ((data[loopStart] & shiftLargeB) + StringDecoder5.callSite1(shiftThirtySeven & tableSizeA, xorLongB)) + ((data[maskC] & allOnes) + StringDecoder5.callSite2(tableSizeB & seedLongB, longMaskA)) + (data[indexC] & lastByteIndex));
            }
            case 16: {
                // Initial capacity comes from a field; the builder still grows if the output is
                // longer.
                StringBuilder addr = new StringBuilder(highBit);
                for (int i = zeroIndex; i < shiftThirty; ++i) {
                    // Joins two bytes into one group: the first is shifted left and masked, the
                    // second masked and ORed in, since << binds tighter than & and | binds last;
                    // toHexString adds no leading zeros, so groups vary in width.
                    addr.append(Integer.toHexString(data[i << signBit] << shiftTwentySeven & maskHigh | data[(i << shiftEight) + hexPrefix] & maskLowShift));
                    // Once i reaches halfLoopLimit no separator follows, so the text does not end
                    // with one.
                    if (i >= halfLoopLimit) continue;
                    addr.append(StringDecoder5.callSite3(separatorShift, separatorKey));
                }
                return addr.toString();
            }
        }
        throw new IllegalArgumentException(StringDecoder5.callSite4(maskFour, longSeedB ^ longMaskB) + data.length);
    }

    /**
     * Links slot 0 on first use; a LinkageError is stored instead of the site, so every later call
     * rethrows that same error. invokeExact needs the static types to match exactly, hence the int
     * and long arguments and the String cast.
     */
    private static String callSite0(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(StringDecoder5.bootstrapHandle(), MethodHandles.lookup(), "", StringDecoder5.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(n, l);
        } catch (Throwable throwable) {
            // Passes any Throwable on unchanged, checked ones included, without wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method once and keeps the handle or the failure in slot 1, the slot
     * no call site uses; reflective lookup errors are first converted into the matching
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder5.class, "", StringDecoder5.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapCallSite's parameters: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a: (int, long) to String. site() rejects any call site whose target type differs
     * from this.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as callSite0 but uses slot 2.
     */
    private static String callSite1(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(StringDecoder5.bootstrapHandle(), MethodHandles.lookup(), "", StringDecoder5.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same as callSite0 but uses slot 3.
     */
    private static String callSite2(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(StringDecoder5.bootstrapHandle(), MethodHandles.lookup(), "", StringDecoder5.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same as callSite0 but uses slot 4; formatAddress calls it once for each separator.
     */
    private static String callSite3(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(StringDecoder5.bootstrapHandle(), MethodHandles.lookup(), "", StringDecoder5.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same as callSite0 but uses slot 5; its text begins the exception message.
     */
    private static String callSite4(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(StringDecoder5.bootstrapHandle(), MethodHandles.lookup(), "", StringDecoder5.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) (((CallSite) linked.get()).getTarget()).invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * A write-once cell that holds either a value or the LinkageError met while producing it, so
     * one outcome is fixed per slot.
     */
    private static final class CallSiteLinkage {

        /**
         * Six slots: 0 and 2 to 5 for the five call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs only into an empty slot, and the slot is read back, so
            // threads that race all use the first stored result and a losing thread's result is
            // dropped.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type); objectArray[2] is the expected MethodType.
         * An Error passes through as it is, and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Requires a bootstrap whose first parameter is Lookup and which takes at least
                // two parameters, then casts its result to the class in objectArray[2] through an
                // identity handle.
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause as it is; otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match
         * the exception type, with the original cause, or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError classChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                classChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                classChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                classChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            classChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return classChangeError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so checked Throwables escape without being declared; the
            // RuntimeException return type lets callers write throw pass(t), although this method
            // never returns.
            throw (T) throwable;
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String read(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        return text;
    }
}
