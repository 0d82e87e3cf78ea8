/*
 * Keeps the blacklist checkers that decide whether an address is blocked, and rebuilds them from a
 * list of host entries. update sorts entries into literal addresses, which go into one checker at
 * once, and URL entries, which a repeating task fetches through Registry and turns into one
 * checker per URL. isBlocked asks each stored checker in turn, so the groups map is shared between
 * its callers and that background task, while update and reset hold the instance lock around the
 * refreshTask handle. Log texts, the list separator and the address checker's constructor argument
 * are stored encrypted and decrypted on first use through lazily linked method-handle call sites
 * backed by a per-index cache.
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
import java.util.Iterator;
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

public class HostRuleManager {
    /**
     * Checkers keyed by URL entry for fetched lists, or by the address checker's getHost() for the
     * literal set. It is a ConcurrentHashMap because the refresh task writes it while isBlocked
     * reads it.
     */
    private final Map<String, BlacklistChecker> groups = new ConcurrentHashMap<>();
    /**
     * Plugin instance that supplies the scheduler for the repeating refresh.
     */
    private final AntiBotPlugin scheduler;
    /**
     * Parallel arrays indexed by the same slot: encryptedStrings holds Base64 cipher text, and
     * decryptCache holds each decoded result once a() has produced it. An index must be within
     * both lengths.
     */
    private static String[] decryptCache, encryptedStrings;
    private static int encryptedCacheSize, encryptedStringCount;
    /**
     * Set by initEncryptedStrings; not read anywhere else in this class.
     */
    private static long decryptKey;

    /**
     * Static field initializers run in textual order before the static block, so this value is
     * ready before the block below runs.
     */
    private static int blockResult = (16 >>> 164 | 16 << ~164 + 1) & ~0;
    /**
     * The index/key/mask fields below are fed in matching groups to the decrypt* methods; each key
     * is XORed with its mask at the call.
     */
    private static int allowResult;
    private static int checkerNameIndex;
    private static long checkerNameKey;
    private static long checkerNameMask;
    private static int refreshEnabled;
    private static long refreshPeriod;
    private static int successStatus;
    private static int statusMessageIndex;
    private static int indexMask;
    private static long statusMessageKey;
    private static int statusSuffixIndex;
    private static long statusSuffixKey;
    private static long statusSuffixMask;
    private static int warnArgCount;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorMask;
    private static int singleEntryLimit;
    private static int singleEntrySize;
    private static int firstIndex;
    private static int loopStart;
    private static int errorMessageIndex;
    private static long errorMessageKey;
    private static long errorMessageMask;
    private static int errorArgCount;

    // Constants are kept in scrambled form and unpacked when the class loads.
    static {
        allowResult = 0 >>> 106 | 0 << ~106 + 1;
        checkerNameIndex = Integer.reverse(0);
        checkerNameKey = Long.reverse(-6912180302028693545L);
        checkerNameMask = Long.reverse(-6629298651489370112L);
        refreshEnabled = Integer.reverse(Integer.MIN_VALUE);
        refreshPeriod = Long.reverse(-6917529027641081856L);
        successStatus = Integer.reverse(318767104);
        statusMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        indexMask = -1 >>> 106 | -1 << -106;
        statusMessageKey = Long.reverse(293579101764100055L);
        statusSuffixIndex = 524288 >>> 82 | 524288 << -82;
        statusSuffixKey = Long.reverse(-6912180302028693545L);
        statusSuffixMask = Long.reverse(-6629298651489370112L);
        warnArgCount = Integer.reverse(0);
        separatorIndex = 48 >>> 4 | 48 << -4;
        separatorKey = Long.reverse(-6912180302028693545L);
        separatorMask = Long.reverse(-6629298651489370112L);
        singleEntryLimit = (524288 >>> 83 | 524288 << -83) & ~0;
        singleEntrySize = (256 >>> 136 | 256 << -136) & ~0;
        firstIndex = Integer.reverse(0);
        loopStart = Integer.reverse(0);
        errorMessageIndex = Integer.reverse(536870912);
        errorMessageKey = Long.reverse(-6912180302028693545L);
        errorMessageMask = Long.reverse(-6629298651489370112L);
        errorArgCount = 0 >>> 238 | 0 << -238;
        // Both array sizes must be set before the arrays are allocated and filled, so these come
        // last in the block.
        encryptedCacheSize = (335544320 >>> 218 | 335544320 << -218) & ~0;
        encryptedStringCount = Integer.reverse(-1610612736);
        decryptCache = new String[encryptedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // Must run after encryptedStrings is allocated, because it writes into that array.
        initEncryptedStrings();
    }

    /**
     * The plugin is only stored here; no refresh starts until update receives at least one URL
     * entry.
     */
    public HostRuleManager(AntiBotPlugin scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Fills encryptedStrings during class loading. Any failure is rethrown unchecked, so it
     * surfaces as a class initialization error.
     */
    private static void initEncryptedStrings() {
        try {
            decryptKey = -1443117409106868219L;
            // The working key is the stored key XORed with a fixed constant, and a() reuses the
            // same constant.
            long key = decryptKey ^ 0xc8a3acb312996985L;
            int mode = Cipher.DECRYPT_MODE;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 bytes, most significant first. For 0x0102030405060708,
            // i = 1 shifts left 8 and then right 56, which gives 0x02, and the full result is 01
            // 02 … 08.
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                byteKey[i] = (byte) (key << i * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(byteKey);
            final javax.crypto.SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // An all-zero 8-byte IV, so the same cipher text always decrypts to the same text.
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(mode, secretKey, iv);
            // With count fixed at 1 the loop runs only for i = 0, so case 0 fills slots 0 through
            // 4, and the array must hold at least five entries.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderF2.reveal("", (byte) 86, 68);
                        encryptedStrings[1] = StringDecryptorE.reveal("", (byte) 86, 68);
                        encryptedStrings[2] = DescriptorDecoder3.decipher("", (byte) 86, 67);
                        encryptedStrings[3] = StringDecoderF3.decipher("", (byte) 86, 67);
                        encryptedStrings[4] = StringDecoderF2.decode("", (byte) 86, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder2.unmask("", (byte) 86, 70);
                        encryptedStrings[1] = StringDecoderC2.restore("", (byte) 86, 69);
                        encryptedStrings[2] = StringDecoderE2.unscramble("", (byte) 86, 66);
                        encryptedStrings[3] = StringDecoderK.decipher("", (byte) 86, 67);
                        encryptedStrings[4] = StringDecryptorG.reveal("", (byte) 86, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder7.decode("", (byte) 86, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC2.decode("", (byte) 86, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow returns nothing, and writing throw in front of it only lets the compiler
            // treat this path as ending.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Links a call site for the given name and type. It finds a static method of this class by
     * name, with a descriptor decoded by StringDecoderI2, and adapts it with asType. A
     * MutableCallSite is used, so its target can be replaced later.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(HostRuleManager.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.
                    fromMethodDescriptorString(StringDecoderI2.decipher("", (byte) 116, 67),
                    HostRuleManager.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message combines two decoded fragments with the requested name and type,
            // and keeps the lookup failure as its cause.
            throw new RuntimeException(StringDecoderI2.reveal("", (byte) 116, 68) + name
                    + StringDecoderI.reveal("", (byte) 116, 68) + type.toString(), e);
        }
    }

    /**
     * Stops the repeating refresh if one exists. Checkers already in groups stay in place, so
     * isBlocked keeps answering from them.
     */
    public synchronized void reset() {
        if (this.refreshTask != null) {
            this.refreshTask.disconnect();
        }
    }

    /**
     * Goes through the checkers in map order and stops at the first one whose isBlocked is true.
     * An empty map and no match both give the same allow result.
     */
    public boolean isBlocked(InetAddress inetAddress) {
        if (this.groups.isEmpty()) return allowResult != 0;
        Iterator iterator = this.groups.values().iterator();

        BlacklistChecker checker;
        do {
            // Reaching the end without a match means no checker blocked the address.
            if (!iterator.hasNext()) return allowResult != 0;
            checker = (BlacklistChecker) iterator.next();
        } while(!checker.isBlocked(inetAddress));

        return blockResult != 0;
    }

    // Resolved by name through the call sites created in bootstrap.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts slot index once and then serves it from decryptCache. Concurrent first calls
        // may each decrypt the slot, and both store the same text.
        int mode = Cipher.DECRYPT_MODE;
        // Undoes the XOR applied to the key at the call site, using the same constant as
        // initEncryptedStrings plus an extra XOR with 37.
        key ^= 0xc8a3acb312996985L ^ 37L;
        if (decryptCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to create the cipher or key factory becomes an unchecked error with a
                // decoded message, and the slot stays empty.
                throw new RuntimeException(StringDecoderC4.decode("", (byte) 20, 65));
            }
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                byteKey[i] = (byte) (key << i * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(byteKey);
            final javax.crypto.SecretKey secretKey = keyFactory.generateSecret(keySpec);
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(mode, secretKey, iv);
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8. A bad key
            // or bad padding throws here before anything is cached.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Handle of the running refresh task, or null when none is scheduled. update clears it after
     * disconnecting.
     */
    @Nullable
    private ConnectionSession refreshTask;

    /**
     * Starts a repeating task with no initial delay and a period of refreshPeriod minutes. Each
     * run fetches every URL entry and replaces that URL's checker with the addresses the fetch
     * returns.
     */
    private void scheduleRefresh(Set<String> hosts) {
        final Registry registry = Registry.getInstance();
        // The lambda's hosts set is the one update built; it is not copied here.
        refreshTask = this.scheduler.getScheduler(refreshEnabled != 0).runRepeating(() -> hosts.forEach((hostPlain) -> {
            try {
                final ConfigPacket packet = registry.fetch(hostPlain);
                final int code = packet.getCode();
                // A non-success code logs a warning and skips only this URL, because return exits
                // the per-host lambda and not the whole run.
                if (code != successStatus) {
                    Logger2.warn(decryptStatusMessage(statusMessageIndex & indexMask, statusMessageKey) +
                                    hostPlain + decryptStatusSuffix(statusSuffixIndex,
                                    statusSuffixKey ^ statusSuffixMask) + code,
                            new Object[warnArgCount]);
                    return;
                }
                final String asText = packet.asText();
                // Null or empty text removes this URL's checker, so a list that has emptied stops
                // blocking on the next run.
                if (asText != null && !asText.isEmpty()) {
                    String[] hostsLine = asText.split(decryptSeparator(separatorIndex,
                            separatorKey ^ separatorMask));
                    // When the split yields too few parts, the whole text is kept as one entry
                    // instead of the split parts.
                    if (hostsLine.length <= singleEntryLimit) {
                        String[] single = new String[singleEntrySize];
                        single[firstIndex] = asText;
                        hostsLine = single;
                    }
                    final Set<String> hosts1 = new HashSet<>();
                    final String[] varArgHosts = hostsLine;
                    final int hostsLength = varArgHosts.length;
                    for (int index = loopStart; index < hostsLength; index++) {
                        final String h = varArgHosts[index];
                        // Only entries that parse as addresses are kept, and duplicates collapse
                        // in the HashSet.
                        if (EntryType.parse(h) == EntryType.ADDRESS) hosts1.add(h);
                    }
                    // When nothing valid was found, the URL's existing checker is left unchanged.
                    // Otherwise one is created on first sight and its host set is replaced.
                    if(!hosts1.isEmpty()) this.groups.computeIfAbsent(hostPlain,
                            BlacklistChecker::new).setHosts(hosts1);
                } else {
                    this.groups.remove(hostPlain);
                }
            } catch (Exception e) {
                // Catching here lets the forEach continue with the remaining URLs after one fetch
                // fails.
                Logger2.error(decryptErrorMessage(errorMessageIndex, errorMessageKey ^ errorMessageMask)
                        + hostPlain, e, new Object[errorArgCount]);
            }
        }), 0L, refreshPeriod, TimeUnit.MINUTES);
    }

    /**
     * Replaces the whole configuration. Old checkers are dropped and any old refresh is stopped
     * before the new entries are sorted.
     */
    public synchronized void update(List<String> hosts) {
        this.groups.clear();
        if (this.refreshTask != null) {
            this.refreshTask.disconnect();
            this.refreshTask = null;
        }
        final Set<String> onDemand = new HashSet<>();
        final Set<String> collect = new HashSet<>();
        // Each entry is classed by EntryType.parse, and entries of any other type are ignored. For
        // example, two address entries and one URL entry give one address checker holding two
        // hosts and a refresh over one URL.
        hosts.forEach((hostPlain) -> {
            final EntryType type = EntryType.parse(hostPlain);
            switch(type) {
                case URL:
                    onDemand.add(hostPlain);
                    break;
                case ADDRESS:
                    collect.add(hostPlain);
                    break;
                default:
                    break;
            }
        });
        // The refresh's first run has zero delay, so URL checkers may appear shortly after this
        // call returns.
        if (!onDemand.isEmpty()) this.scheduleRefresh(onDemand);
        if (!collect.isEmpty()) {
            // All literal addresses share one checker, stored under whatever key its getHost()
            // returns.
            final BlacklistChecker checker = new BlacklistChecker(
                    decryptCheckerName(checkerNameIndex, checkerNameKey ^ checkerNameMask));
            checker.setHosts(collect);
            this.groups.put(checker.getHost(), checker);
        }
    }

    /**
     * T is inferred at the call site and erased at runtime, so the unchecked cast lets a checked
     * throwable escape without a throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decrypt* method links its own call site to the decrypt method once and reuses it.
    private static String decryptStatusMessage(int index, long key) {
        // Uses cell 0. A stored LinkageError is rethrown by get() on every later call, so a failed
        // link is never retried.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact types (int, long) and a String result, which match
            // decryptType() and the target type checked in Linkage.site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method, and every decrypt* method shares it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(HostRuleManager.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageErrors so that they
                // can be cached and rethrown like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type of every decrypt call site, and it must match a().
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptStatusMessage, but uses cell 2.
     */
    private static String decryptStatusSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 3, which gives the separator used to split fetched text.
     */
    private static String decryptSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 4, which gives the prefix of the per-URL fetch error log.
     */
    private static String decryptErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 5, which gives the string passed to the address checker's
     * constructor.
     */
    private static String decryptCheckerName(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A write-once holder of either a linked value or the LinkageError from linking it, one per
     * cell.
     */
    private static final class Linkage {
        /**
         * Cell 1 holds the bootstrap handle, and cells 0 and 2 to 5 hold the call sites of the
         * decrypt methods.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race every one of them returns
         * the first stored result, whether success or failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and rejects any result that is not a
         * CallSite or whose target type differs from the requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
         * Requires a bootstrap that takes a Lookup first and at least two parameters. Its result
         * is passed through an identity handle for the class in arguments[2], which checks it
         * against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms, and
         * anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // Fresh errors have no cause yet, so initCause succeeds and records the underlying
            // cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchecked, as sneakyThrow does, so callers can write throw
         * pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
