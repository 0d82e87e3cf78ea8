/*
 * Holds a value with an expiry policy and a deadline in milliseconds, and answers whether it has
 * expired at a given time; while the value is still live, isExpired also moves lastChecked
 * forward. The constructor's error messages and the toString labels are not literals. Each comes
 * from a private helper that links a MutableCallSite once to the static method a. That method
 * decrypts one encryptedTable entry with a DES key derived from the passed long and caches the
 * text in decryptedCache. The static initializer sets the index and key fields, sizes both arrays
 * and calls initTables, which must finish before any lookup because a reads encryptedTable;
 * CallSiteLinkage keeps one cell per helper so only the first linking result, or its error, is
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ExpiringValue<T> {
    // Indexes into the string table and the keys used to decrypt its entries
    static int policyMissingIndex = Integer.reverse(0);
    static long policyMissingKey = Long.reverse(2296307454777143632L);
    /**
     * Each Mask field is XORed with the matching Key field where the lookup is called, so the long
     * that reaches a is Key ^ Mask; labels without a Mask field pass their Key unchanged.
     */
    static long policyMissingMask;
    static int unitMissingIndex;
    static long unitMissingKey;
    static long unitMissingMask;
    static int valueLabelIndex;
    static long valueLabelKey;
    static int policyLabelIndex;
    static long policyLabelKey;
    static long policyLabelMask;
    static int expiresLabelIndex;
    static long expiresLabelKey;
    static long expiresLabelMask;
    static int createdLabelIndex;
    static long createdLabelKey;
    static int lastCheckedLabelIndex;
    static long lastCheckedLabelKey;
    static int suffixIndex;
    static long suffixKey;
    static long suffixMask;
    /**
     * Set to 1 in the static block: 8192 is 2^13, so 8192 >>> 13 gives 1, and the shift by -13,
     * taken mod 32 as 19, moves the bit past bit 31 to give 0; isExpired returns trueFlag != 0,
     * which is true.
     */
    static int trueFlag;
    /**
     * Every shift of 0 is 0, so this is 0 and falseFlag != 0 yields false.
     */
    static int falseFlag;
    /**
     * Both sizes work out to 8: 135 mod 32 is 7, so 1024 >>> 7 is 8 while the left shift overflows
     * to 0, and reversing bit 28 of 268435456 leaves bit 3, which is also 8.
     */
    static int cacheSize;
    static int tableSize;
    static long keySeed;
    /**
     * The two arrays share one index; a cache slot stays null until a decrypts the Base64 entry at
     * the same slot of encryptedTable.
     */
    static String decryptedCache[], encryptedTable[];
    final T value;
    final ExpiryPolicy policy;
    /**
     * createdAt is set when instance fields initialize, before the constructor body runs, so it is
     * slightly earlier than the base time used for expiresAt.
     */
    final long expiresAt, createdAt = System.currentTimeMillis();
    static  {
        policyMissingMask = Long.reverse(-5332261958806667264L);
        unitMissingIndex = Integer.reverse(Integer.MIN_VALUE);
        unitMissingKey = Long.reverse(2296307454777143632L);
        unitMissingMask = Long.reverse(-5332261958806667264L);
        trueFlag = (8192 >>> 13 | 8192 << ~13 + 1) & ~0;
        falseFlag = (0 >>> 16 | 0 << ~16 + 1) & ~0;
        // Int shift distances are taken mod 32, so 97 acts as 1: 4 >>> 1 is 2 and 4 << 31 is 0,
        // giving index 2.
        valueLabelIndex = (4 >>> 97 | 4 << ~97 + 1) & ~0;
        valueLabelKey = Long.reverse(-6206488641698352816L);
        policyLabelIndex = Integer.reverse(-1073741824);
        policyLabelKey = Long.reverse(2296307454777143632L);
        policyLabelMask = Long.reverse(-5332261958806667264L);
        expiresLabelIndex = (1024 >>> 136 | 1024 << -136) & ~0;
        expiresLabelKey = Long.reverse(2296307454777143632L);
        expiresLabelMask = Long.reverse(-5332261958806667264L);
        createdLabelIndex = Integer.reverse(-1610612736);
        createdLabelKey = Long.reverse(-6206488641698352816L);
        lastCheckedLabelIndex = (1536 >>> 104 | 1536 << ~104 + 1) & ~0;
        lastCheckedLabelKey = Long.reverse(-6206488641698352816L);
        suffixIndex = Integer.reverse(-536870912);
        suffixKey = Long.reverse(2296307454777143632L);
        suffixMask = Long.reverse(-5332261958806667264L);
        cacheSize = (1024 >>> 135 | 1024 << ~135 + 1) & ~0;
        tableSize = Integer.reverse(268435456);
        // Both arrays must exist before initTables, which writes into encryptedTable.
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        initTables();
    }
    /**
     * Starts at construction time and is refreshed only by isExpired when the value has not
     * expired.
     */
    long lastChecked = System.currentTimeMillis();

    public long getLastChecked() {
        return this.lastChecked;
    }

    // Links a call site to the string lookup method "a"
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static method in this class with a descriptor parsed from recovered text and
        // adapts it with asType to the type the call site asks for, so invokeExact on the target
        // matches exactly.
        try {
            return new MutableCallSite(lookup.findStatic(ExpiringValue.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherText.recover("", (byte) 21, 70),
                            ExpiringValue.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or parse failure is wrapped with the requested name and type appended to
            // the message.
            throw new RuntimeException(MaskedText.restore("", (byte) 21, 69) + name
                    + SealedText.unmask("", (byte) 21, 66) + type.toString(), e);
        }
    }

    /**
     * Runs once from the static initializer and fills encryptedTable with the text that a later
     * decodes and decrypts.
     */
    private static void initTables() {
        try {
            keySeed = 760343753104325624L;
            // decryption key
            long decryptKey = keySeed ^ 0xbc9c71a27f03041bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the long big-endian: byte 0 is the top 8 bits and byte i is taken after
            // shifting left by 8*i, so 0x0102030405060708 becomes bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int textCountCells = 1;
            int currentCell = 0;
            // With textCountCells at 1, the loop body runs once, for cell 0, which fills slots 0
            // to 7 and so covers all 8 slots of tableSize.
            while (currentCell < textCountCells) {
                switch (currentCell) {
                    case 0:
                        encryptedTable[0] = HiddenText.decode("", (byte) 120, 65);
                        encryptedTable[1] = EncodedText.unmask("", (byte) 120, 66);
                        encryptedTable[2] = ScrambledText.decode("", (byte) 120, 65);
                        encryptedTable[3] = ShuffledText.unmask("", (byte) 120, 66);
                        encryptedTable[4] = PackedText.restore("", (byte) 120, 69);
                        encryptedTable[5] = WrappedText.decode("", (byte) 120, 65);
                        encryptedTable[6] = LockedText.unscramble("", (byte) 120, 67);
                        encryptedTable[7] = GuardedText.restore("", (byte) 120, 69);
                        break;
                    case 1:
                        encryptedTable[0] = CodedText.unscramble("", (byte) 120, 67);
                        encryptedTable[1] = VeiledText.restore("", (byte) 120, 69);
                        encryptedTable[2] = ScrambledText.unmask("", (byte) 120, 66);
                        encryptedTable[3] = PackedText.restore("", (byte) 120, 69);
                        encryptedTable[4] = MaskedText.unscramble("", (byte) 120, 67);
                        encryptedTable[5] = TwistedText.unscramble("", (byte) 120, 67);
                        encryptedTable[6] = FoldedText.unmask("", (byte) 120, 66);
                        encryptedTable[7] = ScrambledText.unmask("", (byte) 120, 66);
                        break;
                    case 2:
                        encryptedTable[0] = BlendedText.reveal("", (byte) 120, 68);
                        break;
                    case 4:
                        encryptedTable[0] = CloakedText.reveal("", (byte) 120, 68);
                        break;
                    default:
                        break;
                }
                ++currentCell;
            }
        } catch (Throwable t) {
            // Rethrows any Throwable unwrapped; thrown from a static initializer, a non-Error
            // becomes ExceptionInInitializerError, and the class then fails to load.
            throw sneakyThrow(t);
        }
    }

    public T getValue() {
        return this.value;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public boolean isExpired(long now) {
        // A deadline of zero or less skips both checks and lastChecked, so the method reports not
        // expired.
        if (this.expiresAt > 0L) {
            if (this.policy.expireAfterAccess && now - this.lastChecked >= this.expiresAt
                    || this.policy.expireAfterWrite && now - this.createdAt >= this.expiresAt) {
                // Whichever flag of the policy is set decides which timestamp the elapsed time is
                // measured from.
                return trueFlag != 0;
            }
            // Uses the real clock rather than the now argument, and runs only when neither expiry
            // condition held.
            this.lastChecked = System.currentTimeMillis();
        }
        return falseFlag != 0;
    }

    /**
     * Both null checks run before any field is set, so a rejected call leaves no partly built
     * instance.
     */
    public ExpiringValue(T t, ExpiryPolicy expiryPolicy, long duration, TimeUnit timeUnit) {
        if (expiryPolicy == null) {
            // The message is looked up through call-site cell 0; the lookup runs only when this
            // exception is about to be thrown.
            throw new IllegalArgumentException(policyMissingMessage(policyMissingIndex, policyMissingKey ^ policyMissingMask));
        }
        if (timeUnit == null) {
            throw new IllegalArgumentException(unitMissingMessage(unitMissingIndex, unitMissingKey ^ unitMissingMask));
        }
        this.value = t;
        this.policy = expiryPolicy;
        // Turns the duration into an absolute deadline, for example 30 SECONDS at time 1000 gives
        // 31000; if the sum overflows past Long.MAX_VALUE it wraps negative and isExpired then
        // always reports false.
        this.expiresAt = System.currentTimeMillis() + timeUnit.toMillis(duration);
    }

    public boolean isExpiredNow() {
        // Same as isExpired with the current clock.
        return this.isExpired(System.currentTimeMillis());
    }

    // Decrypts an entry of the string table once and caches it
    private static String a(int index, long mixedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the XOR applied by the caller's Key ^ Mask and mixes in two fixed constants to
        // get the DES key bits.
        long key = mixedKey ^ 0x6dL ^ 0xbc9c71a27f03041bL;
        // Decrypts only on the first request per index; threads that race here may both decrypt,
        // and each writes the same text.
        if (decryptedCache[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(EncodedText.recover("", (byte) 80, 70));
            }
            // The same big-endian byte split as in initTables, so keys derived here line up with
            // those.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            Base64.Decoder decoder = Base64.getDecoder();
            // An entry that is not valid Base64 makes decode throw IllegalArgumentException, and
            // nothing is cached.
            byte[] block = decoder.decode(encryptedTable[index]);
            // Padding or block-size errors surface as the checked exceptions this method declares,
            // and the slot stays null so a later call retries.
            byte[] plain = cipher.doFinal(block);
            decryptedCache[index] = new String(plain, StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public String toString() {
        // Each label comes from its own helper and call-site cell (3 to 8), joined with the getter
        // values in order value, policy, expiresAt, createdAt, lastChecked, then a closing suffix.
        return valueLabel(valueLabelIndex, valueLabelKey) + this.getValue()
                + policyLabel(policyLabelIndex, policyLabelKey ^ policyLabelMask) + this.getPolicy()
                + expiresLabel(expiresLabelIndex, expiresLabelKey ^ expiresLabelMask) + this.getExpiresAt()
                + createdLabel(createdLabelIndex, createdLabelKey) + this.getCreatedAt()
                + lastCheckedLabel(lastCheckedLabelIndex, lastCheckedLabelKey) + this.getLastChecked()
                + suffixLabel(suffixIndex, suffixKey ^ suffixMask);
    }

    public long getExpiresAt() {
        return this.expiresAt;
    }

    public ExpiryPolicy getPolicy() {
        return this.policy;
    }

    /**
     * T is inferred as RuntimeException at the call, so checked exceptions escape without being
     * declared; the return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String policyMissingMessage(int index, long key) {
        // Cell 0 is linked on first use; a stored LinkageError is rethrown on every later call
        // instead of retrying the link.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(ExpiringValue.bootstrapHandle(), MethodHandles.lookup(), "", ExpiringValue.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which decryptType and the String
            // cast both supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Rethrows the target's exception unchanged, checked or not.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by every lookup helper, so the reflective search
     * runs only until one result is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ExpiringValue.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to the matching LinkageError before being
                // cached, so get() can rethrow them.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        // Matches a: an int index and a long key returning String.
        Class<?>[] params = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    private static String unitMissingMessage(int index, long key) {
        // Cell 2; same link-once then invokeExact pattern as cell 0.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(ExpiringValue.bootstrapHandle(), MethodHandles.lookup(), "", ExpiringValue.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String valueLabel(int index, long key) {
        // Cell 3 for the value label; same pattern as the other helpers.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(ExpiringValue.bootstrapHandle(), MethodHandles.lookup(), "", ExpiringValue.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String policyLabel(int index, long key) {
        // Cell 4 for the policy label.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(ExpiringValue.bootstrapHandle(), MethodHandles.lookup(), "", ExpiringValue.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String expiresLabel(int index, long key) {
        // Cell 5 for the expiry label.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(ExpiringValue.bootstrapHandle(), MethodHandles.lookup(), "", ExpiringValue.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String createdLabel(int index, long key) {
        // Cell 6 for the creation label.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(ExpiringValue.bootstrapHandle(), MethodHandles.lookup(), "", ExpiringValue.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String lastCheckedLabel(int index, long key) {
        // Cell 7 for the last-checked label.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(ExpiringValue.bootstrapHandle(), MethodHandles.lookup(), "", ExpiringValue.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String suffixLabel(int index, long key) {
        // Cell 8, the last of the nine cells.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(ExpiringValue.bootstrapHandle(), MethodHandles.lookup(), "", ExpiringValue.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Caches linked call sites and linkage failures, one cell per call site
    private static final class CallSiteLinkage {

        /**
         * Nine slots, one for each cell number 0 to 8 used above; a slot stays null until its
         * first result is stored.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and reading the slot back makes concurrent
         * first callers all use the winner's result, even if they built their own.
         */
        static CallSiteLinkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new CallSiteLinkage(value, error));
            return cells.get(key);
        }

        /**
         * Rethrows the cached error on every call, so a failed link never yields a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Expects args as lookup, name, type; the result must be a CallSite whose target type
         * equals args[2], otherwise a ClassCastException or WrongMethodTypeException is raised.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects bootstraps with fewer than two parameters or a first parameter that is
                // not Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity over the class in args[2] casts the bootstrap's result to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError subtype of the same kind, for example
         * NoSuchMethodException to NoSuchMethodError; a LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default when no more specific kind matches.
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, for use inside the nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
