/*
 * Keeps a fixed-size circular record of join attempts by address, folding back-to-back repeats of
 * one address into a single entry's attempt count and reading entries back newest-first by offset.
 * The integer settings the buffer uses are set in a static initializer. Exception message texts
 * come from call sites resolved lazily through method handles, then decrypted once per index with
 * a cipher keyed from a long and cached. add, getEntry, size and toArray synchronize on the
 * instance, so head and entries change under that lock.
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
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RecentMessages {

    /**
     * Slots fill from index 0 upward and are never set back to null, so the filled slots always
     * form a prefix until the array wraps; size depends on this.
     */
    private final JoinAttempt[] entries;
    /**
     * Index of the next slot add will write; getEntry counts back from it to find the newest
     * entry.
     */
    private volatile int head;
    private static int indexMask, insertedFlag, wrapHead, probeIndex, emptySize, tailOffset, sizeBase, startZero, startW, maskJ, seedOffset, maskN, reusedFlag, maskO, maskH, sizeBase1, stepSize, stepBack, initialHits, capacityLimit, headOffset;
    private static long keySeed, keyHigh, seedI, seedM, seedO, seedP;
    static {
        capacityLimit = (-1610612736 >>> 220 | -1610612736 << -220) & ~0;
        stepSize = 8 >>> 35 | 8 << ~35+1;
        stepBack = (512 >>> 137 | 512 << -137) & ~0;
        initialHits = Integer.reverse(-2147483648);
        wrapHead = Integer.reverse(0);
        insertedFlag = Integer.reverse(-2147483648);
        reusedFlag = Integer.reverse(0);
        indexMask = (0 >>> 232 | 0 << ~232+1) & ~0;
        probeIndex = 0 >>> 41 | 0 << ~41+1;
        maskH = -1 >>> 8 | -1 << -8;
        seedI = Long.reverse(2475515841870608925L);
        sizeBase1 = 512 >>> 39 | 512 << ~39+1;
        maskJ = (524288 >>> 211 | 524288 << -211) & ~0;
        keyHigh = Long.reverse(2475515841870608925L);
        seedOffset = 32 >>> 132 | 32 << -132;
        emptySize = 0 >>> 197 | 0 << -197;
        seedM = Long.reverse(2475515841870608925L);
        maskN = Integer.reverse(-1073741824);
        maskO = Integer.reverse(536870912);
        seedO = Long.reverse(7519547424525564445L);
        seedP = Long.reverse(5332261958806667264L);
        tailOffset = Integer.reverse(-2147483648);
        headOffset = Integer.reverse(-2147483648);
        sizeBase = (0 >>> 85 | 0 << ~85+1) & ~0;
        startZero = Integer.reverse(0);
        startW = Integer.reverse(0);
        // decrypt caches plaintext and encrypted holds Base64 ciphertext, both indexed by the same
        // int that a receives.
        decrypt = new String[maskO];
        encrypted = new String[sizeBase1];
        initStrings();
    }

    public RecentMessages() {
        // Capacity is fixed here; head starts at 0, so the first add writes slot 0.
        entries = new JoinAttempt[capacityLimit];
    }

    /**
     * Returns reusedFlag != 0 when the address repeats the newest entry and insertedFlag != 0 when
     * a new slot is written, so the two flags decide what callers see in each case.
     */
    public synchronized boolean add(String address) {
        // A head of 0 means the last write went to the end of the array; before any write that
        // slot is null and the check falls through.
        JoinAttempt last = entries[(head == 0 ? entries.length : head) - stepBack];
        if (last != null && last.getAddress().equals(address)) {
            last.incrementAttempts();
            return reusedFlag != 0;
        }

        int index = head;
        // head moves forward before the bounds check; on overflow both index and head are reset
        // together.
        head = index + stepSize;
        if (index >= entries.length) {
            // Wrap around, keeping head one past the slot written below
            index = wrapHead;
            head = index + stepSize;
        }

        // Stamps the entry with the current epoch milliseconds and overwrites the oldest slot once
        // the buffer has wrapped.
        entries[index] = new JoinAttempt(Instant.now().toEpochMilli(), address, initialHits);
        return insertedFlag != 0;

    }

    /**
     * i counts back from the newest entry. For instance, with head at 2 and an offset of 1, i = 3
     * gives index -2, which reads entries[length - 2].
     */
    public synchronized JoinAttempt getEntry(int i) {
        // Message text comes from a linked call site, with the offending index appended.
        if (i < 0) throw new ArrayIndexOutOfBoundsException(linkString0(indexMask & maskH, seedI) + i);
        if (i > entries.length) throw new ArrayIndexOutOfBoundsException(linkString1(maskJ, keyHigh) + i + linkString2(seedOffset, seedM) + entries.length + linkString3(maskN, seedO ^ seedP));
        int index = head - headOffset - i;
        return index >= 0 ? entries[index] : entries[entries.length + index];
    }

    public synchronized int size() {
        // An empty probe slot means nothing was ever added; a filled last slot means the buffer is
        // full; otherwise the filled prefix is counted.
        if (entries[probeIndex] == null) return emptySize;
        if (entries[entries.length - tailOffset] != null) return entries.length;

        int count = sizeBase;
        for (int i = startZero; i < entries.length && entries[i] != null; i++) count++;
        return count;
    }

    public synchronized JoinAttempt[] toArray() {
        // size and getEntry re-enter the same monitor, so the snapshot is consistent and ordered
        // newest-first.
        int size = size();
        JoinAttempt[] array = new JoinAttempt[size];
        for (int i = startW; i < size; i++) array[i] = getEntry(i);
        return array;
    }

    /**
     * Builds a MutableCallSite aimed at the one-byte-named static method of this class, using a
     * decoded descriptor, adapted with asType to the requested type; any failure is rethrown with
     * the name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(RecentMessages.class, new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decipher("", (byte) 45, 70),RecentMessages.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("", (byte) 45, 66)+name+DescriptorDecoder.decipher("", (byte) 45, 70)+type.toString(),e);
        }
    }

    private static String[] decrypt;
    private static String[] encrypted;

    /**
     * Builds an 8-byte key from keySeed XOR a constant, makes a key from it with DESKeySpec and
     * inits a cipher with an all-zero IV, then fills the encrypted slots. The loop runs only sid
     * 0, so only case 0 applies.
     */
    private static void initStrings() {
        try {
            keySeed = -5161915260903138794L;
            long key = keySeed ^ 0xe5fb7f4536ab20aeL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] seed = new byte[8];
            seed[0] = (byte) (key >>> 56);
            // Writes the long big-endian: each shift moves the i-th most significant byte to the
            // top, then >>> 56 brings it down, so 0x0102030405060708L gives bytes 01 through 08.
            for (int i = 1; i < 8; i++) seed[i] = (byte) (key << (i * 8) >>> 56 & 0xFF);

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(seed));

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            for (int sid = 0; sid < 1; sid++) {
                switch(sid) {
                    case 0 :
                        encrypted[0] = ByteStringDecoder.decode("", (byte) 113, 69);
                        encrypted[1] = StringCipher.decode("", (byte) 113, 67);
                        encrypted[2] = ErrorTextDecoder.decode("", (byte) 113, 67);
                        encrypted[3] = TextDecoder.decode("", (byte) 113, 69);
                        break;
                    case 1 :
                        encrypted[0] = StringUnmasker.decode("", (byte) 113, 69);
                        encrypted[1] = CharDecoder.decode("",(byte) 113, 67);
                        encrypted[2] = TextCipher.decode("", (byte) 113, 70);
                        encrypted[3] = DescriptorDecoder.decode("", (byte) 113, 69);
                        break;
                    case 2 :
                        encrypted[0] = KeyTextDecoder.decode("", (byte) 113, 68);
                        break;
                    case 4 :
                        encrypted[0] = KeyTextDecoder.decipher("", (byte) 113, 65);
                        break;
                }
            }
        } catch (Throwable exception) {
            // Checked crypto exceptions leave unchecked through rethrow, so the static initializer
            // needs no throws clause.
            throw rethrow(exception);
        }
    }

    // Found by name ("a") from the bootstrap method.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long nonSeed = 82;
        long encSeed = 0xe5fb7f4536ab20aeL;

        Cipher cipher;
        SecretKeyFactory keyFactory;

        // The key is the caller's long XOR two fixed longs, so each index is decrypted with a key
        // that depends on j.
        long internalKey = j ^ nonSeed ^ encSeed;
        // Decrypts at most once per index while the cache holds a value; later calls return the
        // cached string.
        if (decrypt[i] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureTextDecoder.decode("", (byte) 93, 67));
            }

            byte[] seed = new byte[8];
            seed[0] = (byte) (internalKey >>> 56);
            for (int k = 1; k < 8; k++) seed[k] = (byte) (internalKey << (k * 8) >>> 56 & 0xFF);

            SecretKey key = keyFactory.generateSecret(new DESKeySpec(seed));

            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the bytes as UTF-8.
            decrypt[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[i])), StandardCharsets.UTF_8);
        }
        return decrypt[i];
    }

    /**
     * The unchecked cast lets T be inferred as an unchecked type, so any Throwable escapes
     * undeclared; the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    { throw (T) thrown; }

    private static String linkString0(int a, long b) {
        // Cell 0 holds this site, and cells 2, 3 and 4 hold the other linkString sites. After a
        // LinkageError the error is cached, so later calls rethrow it and do not retry.
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(0);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError error) {
                cachedLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which site checked on the
            // target; exceptions from the target pass through unchanged.
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkString1(int a, long b) {
        // Same pattern as linkString0, but on its own cell so each text has its own call site.
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(2);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError error) {
                cachedLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkString2(int a, long b) {
        // Same pattern, cell 3.
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(3);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError error) {
                cachedLinkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkString3(int a, long b) {
        // Same pattern, cell 4.
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(4);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError error) {
                cachedLinkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        // Cell 1 caches the bootstrap handle shared by every linkString method. Reflective
        // failures become the matching LinkageError through failure and are cached as well.
        CallSiteLinkage cachedLinkage = CallSiteLinkage.cells.get(1);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RecentMessages.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cachedLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cachedLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cachedLinkage.get();
    }

    private static MethodType stringDecodeType() {
        // The (int, long)String type that every linked target must have exactly.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType bootstrapType() {
        // Shape of a bootstrap method: a Lookup, a name and a MethodType, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteLinkage {
        /**
         * Holds either a value or an error for each cell. Five cells cover indices 0 through 4.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first keep for a cell sticks, through compareAndSet, and all callers get the
         * stored record, so threads that race share one site.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Cached failures are thrown again on each use, not reported as null.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Passes the lookup, name and type to the bootstrap; the result must be a CallSite whose
         * target type equals arguments[2]. Errors go through unwrapped, and any other throwable,
         * including the exceptions thrown here, becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (site instanceof CallSite) {
                    if (((CallSite) site).getTarget().type().equals(arguments[2])) {
                        return site;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Accepts only bootstraps with more than one parameter whose first parameter is a
                // Lookup.
                if (bootstrap.type().parameterCount() > 1 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value;
                    value = bootstrap.invokeWithArguments(arguments);
                    // Invoking an identity handle for the requested class converts the value to
                    // that class, so a mismatch fails here and is wrapped.
                    value = MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
                    return value;
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, later checks take priority, and IncompatibleClassChangeError is the default.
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
            // Keeps the deepest known cause so the reflective detail is not lost.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked-cast rethrow as the outer rethrow, so callers can write throw
            // pass(...) with no throws clause.
            throw (T) thrown;
        }
    }
}
