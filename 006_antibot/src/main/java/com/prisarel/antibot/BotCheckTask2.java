/*
 * Runs on a timer and writes one log line per tick, built from a shared counter and seed plus text
 * pieces that are decrypted at runtime. The static initializer fills a table of Base64
 * ciphertexts, and the private method a turns an index and a long key into a DES-decrypted string,
 * caching each result. The four resolveString methods call their target through a linked call
 * site, which is built from a handle that resolveHandle looks up. CallSiteCell stores each linked
 * site or linking error in a shared five-slot array, and only the first value stored in a slot is
 * kept.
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

class BotCheckTask2 extends TimerTask {

    /**
     * Set by another party to stop the task; it is checked at the start of each run.
     */
    final AtomicBoolean cancelled;
    final AtomicInteger counter;
    /**
     * Passed together with the counter value to both TextFormatter.buildBar and
     * ConstantStore.decryptString.
     */
    final long seed;

    @Override
    public void run() {
        // Cancelling from inside run removes this task from its Timer before anything is logged,
        // so once the flag is set no further lines appear.
        if (cancelled.get()) {
            cancel();
            return;
        }

        // The counter is read once, so the bar and the decrypted text use the same value even if
        // another thread advances it in between.
        int current = counter.get();
        // The line is three resolved strings interleaved with the bar and the
        // placeholder-formatted text, concatenated in that fixed order.
        AntiBotLogger.log(resolveString0(baseIndex & zeroMask, tagSeed) + TextFormatter.buildBar(current, seed, versionTag, resolveString1(flagBase, nonceKey ^ tagMask)) + resolveString2(idBase, keyLow) + TextFormatter.formatPlaceholders(ConstantStore.decryptString(current, seed), shiftOffset) + resolveString3(maskBase & maskTwo, keyHigh));
    }

    // Index and key arguments handed to the string resolvers
    private static int baseIndex = (0 >>> 106 | 0 << ~106 + 1);
    private static long tagSeed = Long.reverse(-8658139776488817890L);
    /**
     * Rotating -1 by any distance gives -1, and & ~0 keeps it, so baseIndex & zeroMask is 0 and
     * selects the first cached string.
     */
    private static int zeroMask = (-1 >>> 147 | -1 << -147) & (~0);
    private static int versionTag = Integer.reverse(1275068416);
    /**
     * Rotates 4 right by 226 & 31 = 2 bits: 4 >>> 2 is 1 and 4 << 30 overflows to 0, so this is
     * index 1.
     */
    private static int flagBase = (4 >>> 226 | 4 << -226);
    private static long nonceKey = Long.reverse(-6640527143426835682L);
    private static long tagMask = Long.reverse(2594073385365405696L);
    /**
     * Reversing the bits of 2^30 gives 2, which selects the third string.
     */
    private static int idBase = Integer.reverse(1073741824);
    private static long keyLow = Long.reverse(-8658139776488817890L);
    private static int shiftOffset = Integer.reverse(1073741824);
    /**
     * 201326592 is 0xC000000; rotating it right by 26 bits gives 3, and the all-ones maskTwo keeps
     * that as the fourth index.
     */
    private static int maskBase = (201326592 >>> 218 | 201326592 << -218);
    private static int maskTwo = (-1 >>> 115 | -1 << ~115 + 1) & (~0);
    private static long keyHigh = Long.reverse(-8658139776488817890L);
    /**
     * 32 >>> 3 is 4 and 32 << 28 overflows to 0, so the cache has four slots, one for each entry
     * initStrings fills.
     */
    private static int decodedCount = (32 >>> 3 | 32 << ~3 + 1) & (~0);
    /**
     * This also evaluates to 4: 2048 >>> 9 is 4 and 2048 << 23 overflows to 0.
     */
    private static int encodedCount = 2048 >>>  105 | 2048 << -105;

    /**
     * Decrypted text by index, filled lazily by a; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // This must run after both arrays exist, because it writes into encodedStrings.
        initStrings();
    }

    // Looked up by name from the bootstrap method, so the name must stay "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is mixed with the same fixed constant that initStrings applies to its
        // own key before the value becomes DES key material.
        key = key ^ 0x24 ^ 0xa122283f1c401e8L;
        // Each index is decrypted only on its first request. Two threads may both decrypt the same
        // index, and the second write replaces the first with an equal string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings14.decode("", (byte) 89, 66));
            }
            // The long key is laid out big-endian into eight bytes. For i = 1, shifting left by 8
            // and then unsigned right by 56 extracts bits 55 to 48, and so on down to the lowest
            // byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded first, then decrypted, then read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static long timestampKey;

    private static void initStrings() {
        try {
            timestampKey = 8708885805023108037L;
            long key = timestampKey ^ 0xa122283f1c401e8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int j = 0; j < 1; j++) {
                switch (j) {
                    case 0:
                        // Fills the four ciphertext slots that a later decrypts as indices 0 to 3.
                        encodedStrings[0] = CipherStringsOne.decode("", (byte) 114, 66);
                        encodedStrings[1] = DecoderTwo.decode("", (byte) 114, 66);
                        encodedStrings[2] = MessageStringsR.decrypt("", (byte) 114, 67);
                        encodedStrings[3] = CipherStringsFour.unmask("", (byte) 114, 68);
                        break;
                    case 1:
                        encodedStrings[0] = DecoderSix.unscramble("", (byte) 114, 69);
                        encodedStrings[1] = CipherStringsEight.reveal("", (byte) 114, 70);
                        encodedStrings[2] = DecoderOne.unscramble("", (byte) 114, 69);
                        encodedStrings[3] = MessageStringsJ.decrypt("", (byte) 114, 67);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStrings04.unmask("", (byte) 114, 68);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedStrings14.unmask("", (byte) 114, 68);
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, is rethrown unwrapped and without a throws clause, so
            // the JVM reports it as a failure to initialize this class.
            throw rethrow(undeclared);
        }
    }

    /**
     * Receives a lookup, a name and the requested call-site type. It finds the static method a of
     * this class, adapts it to the requested type with asType, and returns it in a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckTask2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringsFive.unpack("", (byte) 94, 65), BotCheckTask2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup failures become a RuntimeException whose message includes the requested name
            // and type.
            throw new RuntimeException(DecoderThree.reveal("", (byte) 94, 70) + name + EncodedStrings14.decode("", (byte) 94, 66) + type.toString(), e);
        }
    }

    /**
     * The flag and the counter are stored as shared references, so the creator can stop the task
     * or advance the count after scheduling it.
     */
    BotCheckTask2(AtomicBoolean cancelled, AtomicInteger counter, long seed) {
        this.cancelled = cancelled;
        this.counter = counter;
        this.seed = seed;
    }

    /**
     * Throws any Throwable unwrapped: the cast to T is erased, so checked exceptions pass through
     * unchanged, and the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Each slot holds either a linked value or the LinkageError that linking produced. Slot 1
     * holds the handle from resolveHandle, and slots 0, 2, 3 and 4 hold the call sites for
     * resolveString0 to resolveString3.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int no, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored in a slot. Threads that lose the race
            // read back the winning cell, so every caller sees the same site or the same error.
            cells.compareAndSet(no, null, new CallSiteCell(value, error));
            return cells.get(no);
        }

        Object get() {
            // A stored error is rethrown on every use, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the handle with (lookup, name, type), then checks that the result is a CallSite
         * whose target type equals caps[2], the requested type.
         */
        static Object site(MethodHandle lambdaFactory, Object... caps) {
            try {
                Object callSite = lambdaFactory.invokeWithArguments(caps);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(caps[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle condyFactory, Object... caps) {
            try {
                // The factory must take a Lookup as its first parameter and at least one more
                // parameter. Its result goes through an identity handle for the class in caps[2],
                // and that conversion fails if the value does not fit.
                if (condyFactory.type().parameterCount() < 2 || condyFactory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) caps[2]).invoke(condyFactory.invokeWithArguments(caps));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to their Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError res = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                res = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                res = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                res = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause if there is one, otherwise the exception
            // itself.
            res.initCause(e.getCause() == null ? e : e.getCause());
            return res;
        }

        /**
         * Performs the same unchecked rethrow as rethrow, so a target's exceptions escape the
         * resolveString methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Links slot 0 on first use, then calls the target with (i1, k1). invokeExact requires exactly
     * the (int, long) to String shape that stringSiteType declares.
     */
    private static String resolveString0(int i1, long k1) {
        CallSiteCell cell;
        cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                // A linking failure is stored as well, so later calls rethrow it instead of
                // linking again.
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i1, k1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Looks up, once, a static method of this class with bootstrapType's signature, and caches
     * either the handle or its failure in slot 1.
     */
    private static MethodHandle resolveHandle() {
        CallSiteCell cell;
        cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(BotCheckTask2.class, "", bootstrapType());
                cell = CallSiteCell.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * (int, long) returning String, the same shape as a and as each resolveString method.
     */
    private static MethodType stringSiteType() {
        Class<?>[] paramTypes = {int.class, long.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Works the same way as resolveString0, using slot 2.
     */
    private static String resolveString1(int i1, long k1) {
        CallSiteCell cell;
        cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i1, k1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works the same way as resolveString0, using slot 3.
     */
    private static String resolveString2(int i1, long k1) {
        CallSiteCell cell;
        cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i1, k1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works the same way as resolveString0, using slot 4.
     */
    private static String resolveString3(int i1, long k1) {
        CallSiteCell cell;
        cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i1, k1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
}
