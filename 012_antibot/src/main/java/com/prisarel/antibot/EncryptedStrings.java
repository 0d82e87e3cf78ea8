/*
 * Decrypts stored ciphertext entries into strings on demand and uses them to build labels for a
 * long amount. The static initializer fills the scalar fields and sizes the two string tables. It
 * then has initTables load the encoded entries and resolves PREFIX through the first linked call.
 * Each linkedCall method links a call site once through bootstrap, caches it in a CallSiteLinkage
 * slot, and invokes its target with an int index and a long seed; that target is the method a,
 * which decrypts and caches one table entry. format picks one of those strings by the range of its
 * argument and appends the number.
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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings {

    /**
     * The scalar fields are set only by the static initializer and are read as (index, seed) pairs
     * by the linked calls in format and the initializer.
     */
    private static long tierTwoBound;
    private static int tierOneKey;
    private static long tierTwoKey;
    private static long tierThreeBound;
    private static int maskHigh;
    private static int mask;
    private static long keyFour;
    private static long tierFiveBound;
    private static int maskSmall;
    private static int maskLow;
    private static long tierFourBound;
    private static int maskMid;
    private static int maskTop;
    private static long keyFive;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext entries, written by initTables and read by a.
     */
    private static String[] encryptedStrings;
    /**
     * Assigned last in the static initializer, after both tables exist, because resolving it
     * reaches a.
     */
    private static final String PREFIX;
    private static int zeroReversed;
    private static long keyHigh;
    private static long keyLow;
    private static int tierOneValue;
    private static int startIndex;
    private static long keyLowTwo;
    private static long keyHighTwo;
    private static int decodedCount;
    private static int encryptedCount;
    private static int arrayOffset;
    private static long tierOneBound;
    private static long keyTail;
    private static long keyMix;
    private static long cipherKey;

    static {
        // Integer.reverse and Long.reverse mirror the bit order, so each field holds the bit
        // reversal of its literal; applying the same reverse again gives the literal back.
        EncryptedStrings.zeroReversed = Integer.reverse(0);
        EncryptedStrings.keyHigh = Long.reverse(2995763095202950732L);
        EncryptedStrings.keyLow = Long.reverse(-2738188573441261568L);
        EncryptedStrings.tierOneValue = Integer.reverse(-2147483648);
        // An int shift uses only the low five bits of its distance and ~n + 1 equals -n, so x >>>
        // n | x << ~n + 1 rotates x right by n mod 32; rotating zero gives zero, so the loop in
        // sum starts at index 0.
        EncryptedStrings.startIndex = ((0x0 >>> 241 | 0x0 << ~241 + 1) & 0x0);
        EncryptedStrings.keyLowTwo = Long.reverse(2995763095202950732L);
        EncryptedStrings.keyHighTwo = Long.reverse(-2738188573441261568L);
        EncryptedStrings.tierOneBound = Long.reverse(3422735716801576960L);
        EncryptedStrings.decodedCount = (0x700000 >>> 180 | 0x700000 << ~180 + 1);
        EncryptedStrings.encryptedCount = Integer.reverse(-536870912);
        EncryptedStrings.tierTwoBound = Long.reverse(4296434044511453184L);
        EncryptedStrings.keyTail = Long.reverse(2995763095202950732L);
        EncryptedStrings.keyMix = Long.reverse(-2738188573441261568L);
        // Rotation example: 0x800 is 2^11, 10 mod 32 is 10, 0x800 >>> 10 is 2 and 0x800 << 22
        // overflows to 0, so the value is 2; & ~0 keeps every bit.
        EncryptedStrings.tierOneKey = ((0x800 >>> 10 | 0x800 << ~10 + 1) & ~0);
        EncryptedStrings.tierTwoKey = Long.reverse(-895346982845157812L);
        EncryptedStrings.tierThreeBound = Long.reverse(7309342195222315008L);
        EncryptedStrings.maskHigh = Integer.reverse(-1073741824);
        EncryptedStrings.mask = Integer.reverse(-1);
        EncryptedStrings.keyFour = Long.reverse(-895346982845157812L);
        EncryptedStrings.arrayOffset = Integer.reverse(1610612736);
        EncryptedStrings.tierFiveBound = Long.reverse(3654671097611157504L);
        EncryptedStrings.maskSmall = ((0x100 >>> 198 | 0x100 << ~198 + 1) & ~0);
        EncryptedStrings.maskLow = Integer.reverse(-1);
        EncryptedStrings.tierFourBound = Long.reverse(-895346982845157812L);
        // Uses -68 directly, which equals ~68 + 1; 68 mod 32 is 4, so 0x50 >>> 4 gives 5 while
        // 0x50 << 28 overflows to 0, giving 5.
        EncryptedStrings.maskMid = (0x50 >>> 68 | 0x50 << -68);
        EncryptedStrings.maskTop = Integer.reverse(-1);
        EncryptedStrings.keyFive = Long.reverse(-895346982845157812L);
        // Both arrays must exist before initTables writes encryptedStrings and before a indexes
        // decodedStrings with the same index.
        EncryptedStrings.decodedStrings = new String[EncryptedStrings.decodedCount];
        EncryptedStrings.encryptedStrings = new String[EncryptedStrings.encryptedCount];
        // Must run before PREFIX is resolved, since that call ends in a, which reads
        // encryptedStrings.
        initTables();
        // The seed is the XOR of two fields; a XORs it again with its own constants to form the
        // key.
        PREFIX = linkedCall0(EncryptedStrings.arrayOffset, EncryptedStrings.keyTail ^ EncryptedStrings.keyMix);
    }

    /**
     * Looks up a static method of this class by a built name and a descriptor from StringDecoderD,
     * adapts it with asType to the requested type, and wraps it in a MutableCallSite; any failure
     * becomes a RuntimeException whose message includes the name and type.
     */
    private static Object bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            final MethodHandle handle = caller.findStatic(EncryptedStrings.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decodeDescriptor("", (byte) 71, 68), EncryptedStrings.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(StringDecoderD.decodeMessage("", (byte) 71, 67) + name + StringDecoder42.decodeMessage("", (byte) 71, 65) + type.toString(), ex);
        }
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches one table entry.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with two constants, so the value passed in differs
        // from the key bytes used.
        final long key = seed ^ 0x5BL ^ 0xB52C84EAEC41420EL;
        // Once a slot is filled, later calls skip the cipher setup and return the cached string.
        if (EncryptedStrings.decodedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory skf = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes a RuntimeException with
                // a fixed message.
                throw new RuntimeException(DescriptorDecoder.decodeMessage("", (byte) 112, 66));
            }
            // Key bytes are the seed in big-endian order
            final byte[] keyBytes = new byte[8];
            // Big-endian split: for j = 1 the left shift by 8 drops the top byte and >>> 56
            // isolates bits 55 to 48, so keyBytes[j] is the j-th byte from the top.
            keyBytes[0] = (byte)(key >>> 56 & 0xFFL);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)(key << j * 8 >>> 56 & 0xFFL);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey skey = skf.generateSecret(keySpec);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fixed eight-byte array.
            cipher.init(2, skey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads the bytes as UTF-8; padding or
            // block-size errors propagate as the declared checked exceptions.
            EncryptedStrings.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(EncryptedStrings.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return EncryptedStrings.decodedStrings[index];
    }

    /**
     * Derives a key from cipherKey the same way a derives one from its seed, then fills
     * encryptedStrings with entries from the decoder classes.
     */
    private static void initTables() {
        try {
            EncryptedStrings.cipherKey = 3636607279419672980L;
            final long key = EncryptedStrings.cipherKey ^ 0xB52C84EAEC41420EL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56 & 0xFFL);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)(key << j * 8 >>> 56 & 0xFFL);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey skey = skf.generateSecret(keySpec);
            cipher.init(2, skey, new IvParameterSpec(new byte[8]));
            // With bound 1 the loop body runs once, for i = 0, so case 0 fills slots 0 through 6.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        EncryptedStrings.encryptedStrings[0] = StringDecoder42.decodeEntry("", (byte) 57, 69);
                        EncryptedStrings.encryptedStrings[1] = StringDecoderB.decodeEntry("", (byte) 57, 65);
                        EncryptedStrings.encryptedStrings[2] = StringDecoderF.decodeEntry("", (byte) 57, 67);
                        EncryptedStrings.encryptedStrings[3] = StringDecoderD.decodeEntry("", (byte) 57, 65);
                        EncryptedStrings.encryptedStrings[4] = ByteStringDecoder2.decodeEntry("", (byte) 57, 66);
                        EncryptedStrings.encryptedStrings[5] = StringDecoderF.decodeEntry("", (byte) 57, 67);
                        EncryptedStrings.encryptedStrings[6] = StringDecoderB3.decodeEntry("", (byte) 57, 66);
                        break;
                    }
                    case 1: {
                        EncryptedStrings.encryptedStrings[0] = ChatStringsB.decodeEntry("", (byte) 57, 68);
                        EncryptedStrings.encryptedStrings[1] = StringDecoder06.decodeEntry("", (byte) 57, 67);
                        EncryptedStrings.encryptedStrings[2] = StringDecoderA2.decodeEntry("", (byte) 57, 69);
                        EncryptedStrings.encryptedStrings[3] = StringDecoder06.decodeValue("", (byte) 57, 69);
                        EncryptedStrings.encryptedStrings[4] = ErrorMessageDecoder1.decodeEntry("", (byte) 57, 68);
                        EncryptedStrings.encryptedStrings[5] = StringDecoder11.decodeEntry("", (byte) 57, 65);
                        EncryptedStrings.encryptedStrings[6] = StringCipherB.decodeEntry("", (byte) 57, 69);
                        break;
                    }
                    case 2: {
                        EncryptedStrings.encryptedStrings[0] = StringDecoderE.decryptStringA("", (byte) 57, 69);
                        break;
                    }
                    case 4: {
                        EncryptedStrings.encryptedStrings[0] = StringDecoder06.decodeEntry("", (byte) 57, 67);
                        break;
                    }
                }
            }
        }
        catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not; raised during class
            // initialization it surfaces as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Adds elements from startIndex to the end into a long; an array cannot hold enough int values
     * to overflow the long total. An empty array gives 0. Each get is a separate volatile read, so
     * concurrent updates may or may not be counted.
     */
    public static long sum(final AtomicIntegerArray array) {
        long sum = 0L;
        for (int i = EncryptedStrings.startIndex; i < array.length(); ++i) {
            sum += array.get(i);
        }
        return sum;
    }

    /**
     * Zero or negative input returns a fixed string with no number. Below tierOneBound the raw
     * value is appended; above it the value is formatted and gets a prefix chosen by the first
     * bound it falls under. The checks run in order, so the bounds must ascend for every branch to
     * be reachable.
     */
    public static String format(final long lValue) {
        if (lValue <= 0L) {
            return linkedCall1(EncryptedStrings.zeroReversed, EncryptedStrings.keyHigh ^ EncryptedStrings.keyLow);
        }
        if (lValue < EncryptedStrings.tierOneBound) {
            return linkedCall2(EncryptedStrings.tierOneValue, EncryptedStrings.keyLowTwo ^ EncryptedStrings.keyHighTwo) + lValue;
        }
        // Formatted once here and shared by all remaining branches.
        final String pretty = NumberFormatter.formatLong(lValue);
        if (lValue < EncryptedStrings.tierTwoBound) {
            return linkedCall3(EncryptedStrings.tierOneKey, EncryptedStrings.tierTwoKey) + pretty;
        }
        if (lValue < EncryptedStrings.tierThreeBound) {
            // mask is Integer.reverse(-1), which is all ones, so the AND leaves maskHigh
            // unchanged; the same holds for maskLow and maskTop below.
            return linkedCall4(EncryptedStrings.maskHigh & EncryptedStrings.mask, EncryptedStrings.keyFour) + pretty;
        }
        if (lValue < EncryptedStrings.tierFiveBound) {
            return linkedCall5(EncryptedStrings.maskSmall & EncryptedStrings.maskLow, EncryptedStrings.tierFourBound) + pretty;
        }
        return linkedCall6(EncryptedStrings.maskMid & EncryptedStrings.maskTop, EncryptedStrings.keyFive) + pretty;
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Uses slot 0. The first call links the site through bootstrapHandle and stores it; a
     * LinkageError is stored instead, so every later call rethrows it without retrying.
     */
    private static String linkedCall0(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(EncryptedStrings.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings.callSiteType()), null);
            }
            catch (LinkageError e) {
                link = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which site has already checked against
            // the target type.
            return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) {
            // Passes any throwable from the target through unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cached in slot 1; reflective lookup failures are turned into the matching LinkageError by
     * failure and kept, so each later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings.class, "", EncryptedStrings.bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            }
            catch (LinkageError e2) {
                link = CallSiteLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        // Standard bootstrap shape: lookup, name and requested type, returning Object.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType callSiteType() {
        // The type every linked call site must have, checked in site and required by invokeExact.
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Same linkage as linkedCall0 but in slot 2; each call site needs its own slot, since the slot
     * holds that site.
     */
    private static String linkedCall1(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(EncryptedStrings.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings.callSiteType()), null);
            }
            catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage in slot 3.
     */
    private static String linkedCall2(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(EncryptedStrings.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings.callSiteType()), null);
            }
            catch (LinkageError e) {
                link = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage in slot 4.
     */
    private static String linkedCall3(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(EncryptedStrings.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings.callSiteType()), null);
            }
            catch (LinkageError e) {
                link = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage in slot 5.
     */
    private static String linkedCall4(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(EncryptedStrings.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings.callSiteType()), null);
            }
            catch (LinkageError e) {
                link = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage in slot 6.
     */
    private static String linkedCall5(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(EncryptedStrings.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings.callSiteType()), null);
            }
            catch (LinkageError e) {
                link = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage in slot 7, the last of the eight cells.
     */
    private static String linkedCall6(int p0, long p1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(EncryptedStrings.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings.callSiteType()), null);
            }
            catch (LinkageError e) {
                link = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Slots 0 and 2 to 7 hold
     * call sites, slot 1 the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(8);

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot and the slot is read back, so threads
         * racing to link all receive the first stored result and the others are discarded.
         */
        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            final CallSiteLinkage created = new CallSiteLinkage(value, error);
            CallSiteLinkage.cells.compareAndSet(index, null, created);
            return CallSiteLinkage.cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type), so args[2] is the expected type; a non-CallSite result or
         * a target of another type fails, and any non-Error is wrapped in BootstrapMethodError
         * while Errors pass through.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters; the result is
         * passed through an identity handle for the class in args[2], which converts it to that
         * type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses the cause if it is already a LinkageError; otherwise IncompatibleClassChangeError
         * is the default, replaced by the error matching the exception's type, and the cause is
         * set to the original cause or the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used to pass target failures out of the linked calls
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
