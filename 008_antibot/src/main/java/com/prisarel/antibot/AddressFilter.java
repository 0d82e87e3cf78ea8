/*
 * Keeps a set of blacklist groups and answers whether an InetAddress falls in any of them. update
 * sorts the configured entries with Mode.parse: hostname entries go into one checker at once,
 * while address entries are fetched on a repeating scheduler task, and each fetched response
 * becomes its own checker keyed by the entry. isBlocked reads the shared ConcurrentHashMap without
 * locking, while update and stopRefresh lock on the instance. The log and label texts are held as
 * encrypted table slots. Each one is fetched through a lazily linked, cached call site that ends
 * in a(int, long), which decrypts it and stores the result.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressFilter {

    /**
     * Decrypted texts cached per slot; a slot that is still null has not been decrypted yet.
     */
    static String[] decrypted;
    static int separatorIndex;
    static int falseValue;
    static int decryptedCount;
    static int splitThreshold;
    static int errorPrefixIndex;
    static long separatorKey;
    static long refreshPeriod;
    static int encryptedCount;
    static int labelMask;
    /**
     * This initializer runs before the static block because it comes first in the class.
     */
    static int trueValue = 67108864 >>> 154 | 67108864 << -154;
    static long warnInfixKey;
    /**
     * Base64 ciphertexts that a(int, long) decodes; the static block fills them before any lookup
     * can happen.
     */
    static String[] encrypted;
    static int labelIndex;
    static long keySeed;
    static int asyncFlag;
    static long errorPrefixKey;
    static long separatorMask;
    static long warnPrefixMask;
    static int okStatus;
    static int wrapLength;
    static int warnInfixMask;
    static long warnPrefixKey;
    static int wrapIndex;
    static int warnPrefixIndex;
    static int warnInfixIndex;
    static int partStart;
    static long labelKey;
    static long errorPrefixMask;

    /**
     * Creates an empty filter; isBlocked reports no match until update has filled the groups.
     */
    public AddressFilter(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Address groups are keyed by the source entry they were fetched from, and the single hostname
     * group is keyed by its decrypted label.
     */
    final Map<String, BlacklistChecker> groupsByName = new ConcurrentHashMap<>();
    final AntiBotPlugin plugin;

    /**
     * Holds the running refresh task, or null when no address sources are scheduled.
     */
    @Nullable
    Worker refreshTask;

    /**
     * Stops the periodic fetch but keeps the reference; the groups already loaded stay in place
     * and keep blocking.
     */
    public synchronized void stopRefresh() {
        if (refreshTask != null) {
            refreshTask.reset();
        }
    }

    /**
     * Rebuilds everything from the configured entries. Between the clear and the later loads, a
     * concurrent isBlocked sees fewer groups or none. Address groups only appear once the
     * scheduled task has run.
     */
    public synchronized void update(List<String> addresses) {
        groupsByName.clear();

        // The old task is stopped first so it cannot write stale groups into the map that was just
        // cleared.
        if (refreshTask != null) {
            refreshTask.reset();
            refreshTask = null;
        }

        // Sets drop duplicate entries, so a source listed twice is fetched or loaded once.
        Set<String> ipSources = new HashSet<>();
        Set<String> domainSources = new HashSet<>();
        for (String string : addresses) {
            switch (Mode.parse(string)) {
                case ADDRESS: {
                    ipSources.add(string);
                    break;
                }
                case HOSTNAME: {
                    domainSources.add(string);
                    break;
                }
                // Entries that parse as neither mode are ignored without a message.
                default: break;
            }
        }

        if (!ipSources.isEmpty()) {
            scheduleRefresh(ipSources);
        }

        if (!domainSources.isEmpty()) {
            // All hostname entries share one checker, keyed by a label from slot labelIndex.
            BlacklistChecker domainChecker = new BlacklistChecker(decryptLabel(labelIndex & labelMask, labelKey));
            domainChecker.loadHosts(domainSources);
            groupsByName.put(domainChecker.getLabel(), domainChecker);
        }
    }

    /**
     * Runs on the scheduler at every period. Each source is handled on its own, because loadEntry
     * catches its own failures.
     */
    private void resolveAll(Set<String> ipSources, RequestContext context) {
        ipSources.forEach((source) -> loadEntry(context, source));
    }

    // Looked up by the name "a" from bootstrap(...), so the name must stay
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with fixed constants to get the 64-bit key material for this
        // slot.
        long keyBits = key ^ 0x17L ^ 0x757d888c85d852f6L;
        // Decryption happens once per slot, and later calls return the cached string. Two threads
        // racing on an empty slot both decrypt it and both write it.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception with
                // a fixed message.
                throw new RuntimeException(StringDecoderN.B("", (byte)110, 66));
            }
            // The key is split big-endian into 8 bytes. For keyBits 0x0102030405060708, byte i is
            // (keyBits << 8i) >>> 56, which gives 01, 02, … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            // Decrypts with a DES key spec and an all-zero 8-byte IV, then reads the plaintext as
            // UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Fetches one address source and replaces or adds its group. Any exception is logged with the
     * entry and swallowed, so the scheduler keeps running.
     */
    private void loadEntry(RequestContext context, String entry) {
        try {
            StringVault response = context.decode(entry);
            int responseCode = response.getCode();
            // A response whose code is not okStatus is logged with the entry and the code, and the
            // previous group for this entry is left as it was.
            if (responseCode != okStatus) {
                Logger2.warn(decryptWarnPrefix(warnPrefixIndex, warnPrefixKey ^ warnPrefixMask) + entry
                        + decryptWarnInfix(warnInfixIndex & warnInfixMask, warnInfixKey) + responseCode);
                return;
            }

            String atoms = response.getMessage();
            // An empty or missing body drops this entry's group, so a source that empties its list
            // stops blocking.
            if (atoms == null || atoms.isEmpty()) {
                groupsByName.remove(entry);
                return;
            }

            // The body is split on a regex separator text from the encrypted table.
            String[] split = atoms.split(decryptSeparator(separatorIndex, separatorKey ^ separatorMask));
            // When the split gives no more than splitThreshold parts, the whole body is put into a
            // fresh array at wrapIndex instead. Any other slots of that array stay null.
            if (split.length <= splitThreshold) {
                String[] wrapped = new String[wrapLength];
                wrapped[wrapIndex] = atoms;
                split = wrapped;
            }

            Set<String> ipSources = new HashSet<>();
            // Parts from partStart onward that parse as addresses are kept, and everything else is
            // dropped.
            for (int index = partStart; index < split.length; index++) {
                String source = split[index];
                if (Mode.parse(source) == Mode.ADDRESS) {
                    ipSources.add(source);
                }
            }

            if (!ipSources.isEmpty()) {
                // The checker is made once per entry with the entry as its constructor argument,
                // then loaded again with each successful fetch.
                groupsByName.computeIfAbsent(entry, BlacklistChecker::new).loadHosts(ipSources);
            }
        } catch (Exception exception) {
            Logger2.error(decryptErrorPrefix(errorPrefixIndex, errorPrefixKey ^ errorPrefixMask) + entry, exception);
        }
    }

    /**
     * One RequestContext is created here and reused by every run of the task.
     */
    private void scheduleRefresh(Set<String> ipSources) {
        RequestContext context = RequestContext.create();
        // The task starts with no delay and repeats every refreshPeriod minutes; asyncFlag chooses
        // whether the scheduler runs it asynchronously.
        refreshTask = plugin.getScheduler().schedule(asyncFlag != 0, () -> resolveAll(ipSources, context), 0L,
                refreshPeriod, TimeUnit.MINUTES);
    }

    /**
     * Check if the specified address is in the blacklist defined on this AddressFilter.
     * @param inetAddress  the inetAddress
     * @return true if the inetAddress is in any blacklist managed by this AddressFilter
     */
    public boolean isBlocked(InetAddress inetAddress) {
        // Checkers are tried in map order, and the first match returns at once.
        if (!groupsByName.isEmpty()) {
            for (BlacklistChecker checker : groupsByName.values()) {
                if (checker.isBlocked(inetAddress)) {
                    return trueValue != 0;
                }
            }
        }

        // Reached when no group exists or none matches.
        return falseValue != 0;
    }

    static {
        // Constants are set before loadEncryptedStrings runs, and the two tables are sized from
        // decryptedCount and encryptedCount before they are filled.
        falseValue = Integer.reverse(0);
        labelIndex = 0 >>> 222 | 0 << -222;
        labelMask = Integer.reverse(-1);
        labelKey = Long.reverse(-6141578166640573183L);
        asyncFlag = Integer.reverse(Integer.MIN_VALUE);
        refreshPeriod = Long.reverse(-6917529027641081856L);
        okStatus = 409600 >>> 75 | 409600 << ~75 + 1;
        warnPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        warnPrefixKey = Long.reverse(4811176127124473089L);
        warnPrefixMask = Long.reverse(-1729382256910270464L);
        warnInfixIndex = 65536 >>> 143 | 65536 << ~143 + 1;
        warnInfixMask = -1 >>> 156 | -1 << -156;
        warnInfixKey = Long.reverse(-6141578166640573183L);
        separatorIndex = (96 >>> 197 | 96 << -197) & ~0;
        separatorKey = Long.reverse(4811176127124473089L);
        separatorMask = Long.reverse(-1729382256910270464L);
        splitThreshold = 536870912 >>> 189 | 536870912 << -189;
        wrapLength = Integer.reverse(Integer.MIN_VALUE);
        wrapIndex = Integer.reverse(0);
        partStart = (0 >>> 145 | 0 << ~145 + 1) & ~0;
        errorPrefixIndex = Integer.reverse(536870912);
        errorPrefixKey = Long.reverse(4811176127124473089L);
        errorPrefixMask = Long.reverse(-1729382256910270464L);
        decryptedCount = Integer.reverse(-1610612736);
        encryptedCount = Integer.reverse(-1610612736);
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadEncryptedStrings();
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand
    static void loadEncryptedStrings() {
        // Builds the same kind of cipher as a(int, long). Since count is 1, the loop runs only
        // step 0, which fills slots 0 to 4.
        try {
            keySeed = -9178309006767348926L;
            long key = keySeed ^ 0x757d888c85d852f6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = ChatStrings.B("", (byte)44, 66);
                        encrypted[1] = StringCipherF.C("", (byte)44, 67);
                        encrypted[2] = StringDecoderD2.B("", (byte)44, 66);
                        encrypted[3] = StringDecoderF2.E("", (byte)44, 69);
                        encrypted[4] = StringCipherF.B("", (byte)44, 66);
                        break;
                    case 1:
                        encrypted[0] = StringDecoderF.F("", (byte)44, 70);
                        encrypted[1] = DecoderZeta.B("", (byte)44, 66);
                        encrypted[2] = StringDecoderA2.F("", (byte)44, 70);
                        encrypted[3] = StringDecoderH.C("", (byte)44, 67);
                        encrypted[4] = StringDecoderB3.F("", (byte)44, 70);
                        break;
                    case 2:
                        encrypted[0] = StringDecoder2.E("", (byte)44, 69);
                        break;
                    case 4:
                        encrypted[0] = StringDecoderC.D("", (byte)44, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure here rethrows unchanged and makes class initialization fail.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type at the call, so checked throwables escape without being
     * declared. The return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Links cell 0 on first use, then invokes its target with the slot index and key. invokeExact
     * needs the static types to match exactly: an int and a long in, with the result cast to
     * String.
     */
    private static String decryptLabel(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError raised while linking is cached, so each later call rethrows it
                // instead of linking again.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves and caches the bootstrap method handle in cell 1, which all five decrypt wrappers
     * share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(
                                AddressFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before caching.
                linked = CallSiteCache.keep(1, null,
                        CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Must match bootstrap's signature of a lookup, a name and a type, returning Object, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[] { MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class });
    }

    // Binds each call site to the static method named "a" of this class
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found method to the requested type, so that CallSiteCache.site's exact
        // type check passes.
        try {
            return new MutableCallSite(lookup.findStatic(
                    AddressFilter.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringCipherF.D("", (byte)76, 68),
                            AddressFilter.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The message names the requested call and type, and the reflective cause is kept.
            throw new RuntimeException(StringDecoderA2.D("",
                    (byte)76, 68) + name +
                            StringDecoderJ2.B("", (byte)76, 66) +
                            type.toString(),
                    exception);
        }
    }

    /**
     * The exact type every decrypt call site must have: (int, long) returning String.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Same linking pattern as decryptLabel, with cell 2 for the warning prefix.
     */
    private static String decryptWarnPrefix(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, with cell 3 for the text between the entry and the response code.
     */
    private static String decryptWarnInfix(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, with cell 4 for the body separator.
     */
    private static String decryptSeparator(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking pattern, with cell 5 for the error log prefix.
     */
    private static String decryptErrorPrefix(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * A cell holds either a linked value or the LinkageError from linking it, never retried once
     * stored.
     */
    private static final class CallSiteCache {

        /**
         * Six cells: 0 and 2 to 5 hold the call sites for the decrypt wrappers, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        final Object value;
        final LinkageError error;
        /**
         * compareAndSet keeps the first stored result, and reading the cell back returns that
         * winner to every racing thread.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, and requires a CallSite whose target
         * type equals the third argument. Errors pass through, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters. It then
         * passes the result through an identity handle for the class in the third argument, which
         * casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(
                        bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned unchanged. Otherwise the error type
         * follows the exception type, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            // The original cause, or the exception itself when there is none, is kept as the
            // cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, for use from the nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

    }

}
