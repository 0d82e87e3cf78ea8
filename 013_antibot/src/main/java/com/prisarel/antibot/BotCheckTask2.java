/*
 * Each timer run logs one line built from the shared counter, the deadline and four stored
 * strings, and stops the task once the shared flag is set. The four strings come from
 * linkedString0 to linkedString3: on first use each builds a call site through bootstrap() and
 * caches it in IndyLinkage.cells, and the call site's target a() DES-decrypts a Base64 entry of
 * encryptedStrings and caches the text in decryptedStrings. The static initializer must size both
 * arrays before initStrings() fills encryptedStrings, and both arrays must exist before the first
 * run() call.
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * TimerTask that logs the current counter value until the shared flag is set.
 */
class BotCheckTask2 extends TimerTask {

    /**
     * Shared with whoever schedules this task; setting it makes the next run cancel the task
     * instead of logging.
     */
    final AtomicBoolean cancelled;
    /**
     * Read once per run, so each logged line uses a single consistent value.
     */
    final AtomicInteger counter;
    /**
     * Not checked here; it is only passed to the formatter and the decryptor together with the
     * count.
     */
    final long deadline;
    
    /**
     * Stores the caller's objects as given, so the flag and the counter stay shared with the
     * caller.
     */
    BotCheckTask2(AtomicBoolean cancelled, AtomicInteger counter, long deadline) {
        this.cancelled = cancelled;
        this.counter = counter;
        this.deadline = deadline;
    }

    @Override
    public void run() {
        // cancel() is TimerTask.cancel, which stops future runs; the return skips logging for this
        // run as well.
        if (cancelled.get()) {
            cancel();
            return;
        }

        int currentCount = counter.get();

        // Traced through the static initializer, the indices passed to linkedString0..3 are 0, 1,
        // 2 and 3, one per slot of encryptedStrings, and keyPartB, keyPartC and keyPartD all hold
        // the same value.
        Logger2.log(linkedString0(reverseZero, keyPartA ^ keyPartE) + TextFormatter.formatCount(currentCount, deadline, wrapWidth, linkedString1(flagMask & fullMask, keyPartC)) + linkedString2(counterBits,
                keyPartB) + TextFormatter.formatText(TextUtils.decryptString(currentCount, deadline), decryptOffsetA) + linkedString3(highMask & maskTwo, keyPartD));
    }
    /**
     * These fields are all set once in the static initializer and only read afterwards.
     */
    private static int decryptOffsetA;
    private static int reverseZero = Integer.reverse(0);
    private static int stringCount;
    private static int wrapWidth;
    private static int flagMask;
    private static int fullMask;
    private static long keyPartB;
    private static long keyPartA = Long.reverse(5739524079739794408L);
    private static int maskTwo;
    private static long keyPartC;
    private static long desKeySeed;
    private static long keyPartE = Long.reverse(288230376151711744L);
    private static long keyPartD;
    private static int counterBits;
    private static int highMask;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int decryptOffsetB;
    static {
        // Rotates 400 right by three bits; its low three bits are zero, so wrapWidth is 50, and
        // the & ~0 changes nothing.
        wrapWidth = (400 >>> 0x3 | 400 << -0x3) & ~0;
        // Integer.reverse(MIN_VALUE) is 1 and Integer.reverse(-1) is -1, so flagMask & fullMask
        // gives index 1.
        flagMask = Integer.reverse(Integer.MIN_VALUE);
        fullMask = Integer.reverse(-1);
        keyPartC = Long.reverse(5451293703588082664L);
        // The single bit 30 reversed lands on bit 1, giving index 2; highMask likewise reverses to
        // 3.
        counterBits = Integer.reverse(1073741824);
        keyPartB = Long.reverse(5451293703588082664L);
        // Shift distances are taken mod 32, so this is a shift of 24 right OR 8 left: 2^25 becomes
        // 2, and the left part overflows to zero.
        decryptOffsetA = 33554432 >>> 120 | 33554432 << ~120 + 1;
        highMask = Integer.reverse(-1073741824);
        maskTwo = (-1 >>> 100 | -1 << ~100 + 1) & ~0;
        keyPartD = Long.reverse(5451293703588082664L);
        decryptOffsetB = Integer.reverse(536870912);
        // Both arrays come from the same expression (bit 29 reversed is 4), so they have equal
        // length and every index 0..3 is valid in both.
        stringCount = Integer.reverse(536870912);
        decryptedStrings = new String[decryptOffsetB];
        encryptedStrings = new String[stringCount];
        // Must run last, because it writes into encryptedStrings, which is only allocated on the
        // line above.
        initStrings();
    }

    private static void initStrings() {
        desKeySeed = 1715604292763084274L;
        // XORs the seed with the same constant that a() uses, so both methods derive keys the same
        // way.
        long keySeed = desKeySeed ^ 0xc4bed8a1c7c2df46L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(keySeed << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int size = 1;
            for (int index = 0; index < size; index++) {
                switch (index) {
                    case 0:
                        // Fills the slots that a() later Base64-decodes and decrypts by index.
                        encryptedStrings[0] = StringDecoderG.decrypt(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 67);
                        encryptedStrings[1] = MessageCatalogM.decipher(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 68);
                        encryptedStrings[2] = MessageCatalogC.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 70);
                        encryptedStrings[3] = StringDecoderA.resolve(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 65);
                        encryptedStrings[1] = StringDecoder08.decipher(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 68);
                        encryptedStrings[2] = StringDecoder09.resolve(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 69);
                        encryptedStrings[3] = MessageCatalogP.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogE.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogU.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte) 68, 70);
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Passes any failure on unchanged; rethrow() lets checked exceptions out of the static
            // initializer.
            throw rethrow(thrown);
        }
    }

    // Looked up by this name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call derives the key from the caller's key, so the same index decrypted with a
        // different key gives a different result.
        long derivedKey = key ^ 0x20L ^ 0xc4bed8a1c7c2df46L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text.
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoderTwo.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte) 109, 65));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are big-endian: (derivedKey << 8i) >>> 56 keeps the i-th byte from the
            // top, so 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(derivedKey << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8; a null
            // entry makes the decoder throw.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    /**
     * The unchecked cast to T lets a checked exception escape without a throws clause, and the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Bootstrap method: it finds a static method of this class, adapts it with asType to the
     * requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(BotCheckTask2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogN.resolve(new String(new byte[0], StandardCharsets.UTF_8), (byte) 110, 69), BotCheckTask2.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        }
        catch (Exception e) {
            // On failure, the requested name and type are added to the message and the original
            // exception is kept as the cause.
            throw new RuntimeException(MessageCatalogE.resolve(new String(new byte[0], StandardCharsets.UTF_8), (byte) 110, 69) + name + StringDecoderE.resolve(new String(new byte[0], StandardCharsets.UTF_8), (byte) 110, 69) + type.toString(), e);
        }
    }

    /**
     * Records the outcome of one lazy link step, either a value or the LinkageError that prevented
     * it.
     */
    private static final class IndyLinkage {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 hold the call sites of
         * linkedString0..3.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(5);

        /**
         * compareAndSet stores only into an empty slot, so concurrent callers all get the first
         * stored outcome, including a stored failure.
         */
        static IndyLinkage keep(int idx, Object value, LinkageError err) {
            cells.compareAndSet(idx, null, new IndyLinkage(value, err));
            return cells.get(idx);
        }

        /**
         * A cached error is rethrown on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                // args must be lookup, name and type in that order, since the target type is
                // checked against args[2].
                Object r = bsm.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            }
            catch (Error e) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first; the identity
         * handle casts the result to the class in args[2].
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause
         * is returned directly, and other causes are mapped by exception type, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the deepest available cause, the exception itself when it has none.
            out.initCause((e.getCause() == null ? e : e.getCause()));
            return out;
        }

        /**
         * Same unchecked-rethrow trick as rethrow(), used after invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    }

    /**
     * Resolves the bootstrap handle once per class and caches it in slot 1; later calls return it
     * or rethrow the cached failure.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked;
        linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = IndyLinkage.keep(1, lookup.findStatic(BotCheckTask2.class, new String(new byte[0], StandardCharsets.UTF_8), bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The (Lookup, String, MethodType) shape that bootstrap() has and that site() passes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{
            MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    /**
     * The type of every string call site, which invokeExact in linkedString0..3 must match
     * exactly.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{
            int.class, long.class
        });
    }

    /**
     * Links its call site on first use and caches it in slot 0, then calls the target with the
     * given index and key.
     */
    private static String linkedString0(int index, long key) {
        IndyLinkage linked;
        linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), lookup, new StringBuilder().append(new String(new byte[0], StandardCharsets.UTF_8)).append("").toString(), stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match stringSiteType, hence the String cast
            // and the int and long arguments.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0, cached in slot 2.
     */
    private static String linkedString1(int index, long key) {
        IndyLinkage linked;
        linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), lookup, new StringBuilder().append(new String(new byte[0], StandardCharsets.UTF_8)).append("").toString(), stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0, cached in slot 3.
     */
    private static String linkedString2(int index, long key) {
        IndyLinkage linked;
        linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), lookup, new StringBuilder().append(new String(new byte[0], StandardCharsets.UTF_8)).append("").toString(), stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0, cached in slot 4.
     */
    private static String linkedString3(int index, long key) {
        IndyLinkage linked;
        linked = IndyLinkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), lookup, new StringBuilder().append(new String(new byte[0], StandardCharsets.UTF_8)).append("").toString(), stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }
}
