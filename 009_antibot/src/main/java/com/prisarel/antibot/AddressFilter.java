/*
 * Keeps whitelist groups keyed by label in a concurrent map and answers whether any group allows a
 * given address. update() clears the map and sorts the given strings with BotAction.parse: literal
 * addresses go into one static group, and remote resources go to scheduleRefresh, which fetches
 * each one periodically through the host's scheduler and stores its address entries in a group
 * named after the resource. Labels and log text come from the siteN helpers, each of which links a
 * MutableCallSite once and then calls a(), which decrypts and caches one entry of
 * encryptedStrings. The static initializer must size both string arrays before stringGetter fills
 * the encrypted table, because a() reads from that table.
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

/**
 * Keeps groups of whitelisted addresses, static ones and ones fetched from remote lists,
 * and checks addresses against them.
 */
public class AddressFilter {

    /**
     * Read as a flag (nonzero means true) and passed as the first argument of schedule in
     * scheduleRefresh.
     */
    private static int async;
    private static int statusSuffixIndex;
    /**
     * matches() returns onMatch != 0 as soon as a group allows the address.
     */
    private static int onMatch = Integer.reverse(Integer.MIN_VALUE);
    private static int firstIndex;
    /**
     * Supplies getLogger2(), whose schedule method runs the periodic fetch task.
     */
    private final AntiBotLauncher host;
    private static int errorPrefixIndex;
    private static int decryptedSize;
    private static long statusPrefixKey;
    private static long errorPrefixMask;
    /**
     * Period, in minutes, between fetch runs; the first run has no delay.
     */
    private static long refreshPeriod;
    private static long cipherKey;
    private static int statusPrefixIndex;
    /**
     * matches() returns onMiss != 0 when the map is empty or no group allows the address.
     */
    private static int onMiss = 0 >>> 172 | 0 << -172;
    private static long staticLabelKey;
    /**
     * Cache used by a(): one slot per string index, null until that index is first decrypted.
     */
    private static String[] decryptedStrings;
    private static int encryptedSize;
    @Nullable
    private Verifiable label;
    private static int expectedStatus;
    private static int staticLabelIndex = Integer.reverse(0);
    private static long errorPrefixKey;
    private static int separatorIndex;
    /**
     * Concurrent because the scheduled task writes groups while matches() reads them without
     * taking the object's lock; keys are the static group's label or remote resource names.
     */
    private final Map<String, AddressWhitelist> whitelistMap = new ConcurrentHashMap<>();
    private static int singleEntryLimit;
    /**
     * Base64 ciphertexts written by stringGetter and read by a() through the same index.
     */
    private static String[] encryptedStrings;
    private static long separatorKey;
    private static int zeroIndex;
    private static int singleArraySize;
    private static long statusSuffixKey;

    // indices and keys of the encrypted strings, and other constants
    static {
        // Order matters: the sizes are set before the arrays are allocated, and both arrays exist
        // before stringGetter writes into encryptedStrings.
        staticLabelKey = Long.reverse(-7610463862850528336L);
        async = Integer.reverse(Integer.MIN_VALUE);
        refreshPeriod = Long.reverse(-6917529027641081856L);
        expectedStatus = 419430400 >>> 85 | 419430400 << -85;
        statusPrefixIndex = 33554432 >>> 25 | 33554432 << -25;
        statusPrefixKey = Long.reverse(-7610463862850528336L);
        statusSuffixIndex = 512 >>> 232 | 512 << ~232 + 1;
        statusSuffixKey = Long.reverse(-7610463862850528336L);
        separatorIndex = (6 >>> 1 | 6 << -1) & ~0;
        separatorKey = Long.reverse(-7610463862850528336L);
        singleEntryLimit = (536870912 >>> 125 | 536870912 << ~125 + 1) & ~0;
        singleArraySize = Integer.reverse(Integer.MIN_VALUE);
        zeroIndex = (0 >>> 112 | 0 << ~112 + 1) & ~0;
        firstIndex = Integer.reverse(0);
        errorPrefixIndex = 16777216 >>> 86 | 16777216 << ~86 + 1;
        errorPrefixKey = Long.reverse(8962782765872896944L);
        errorPrefixMask = Long.reverse(-1585267068834414592L);
        decryptedSize = (40960 >>> 109 | 40960 << ~109 + 1) & ~0;
        encryptedSize = 1073741825 >>> 126 | 1073741825 << ~126 + 1;
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        stringGetter();
    }

    /**
     * Decrypts the string at the given index once and caches it.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants, so the long passed to site helpers
        // is not itself the cipher key.
        long derivedKey = key ^ 0x57L ^ 0xdf617c175209cc0fL;
        // After the first decryption the cached string is returned without touching the cipher;
        // the check is not synchronized, so concurrent first calls may each decrypt and write the
        // slot.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderCore.unpack("", (byte) 115, 66));
            }
            // The key bytes are the long in big-endian order: shifting left by i*8 and then
            // unsigned right by 56 isolates byte i, so 0x0102030405060708L gives bytes 01, 02, …,
            // 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key goes through DESKeySpec and the key factory
            // before init.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, read as UTF-8 and cached in the slot
            // with the same index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills the table of encrypted strings.
     */
    private static void stringGetter() {
        // Any Throwable, checked or not, is rethrown unchanged, so a failure here makes class
        // initialization fail.
        try {
            cipherKey = 998421919081186878L;
            long derivedKey = cipherKey ^ 0xdf617c175209cc0fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Fills slots 0 to 4 of the encrypted table that a() reads by index.
                        encryptedStrings[0] = StringDecoderBase.reveal("", (byte) 110, 69);
                        encryptedStrings[1] = StringDecoderTable.restore("", (byte) 110, 68);
                        encryptedStrings[2] = StringDecoderBase.decode("", (byte) 110, 65);
                        encryptedStrings[3] = StringDecoderCore.expand("", (byte) 110, 70);
                        encryptedStrings[4] = StringDecoderPool.expand("", (byte) 110, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderStore.expand("", (byte) 110, 70);
                        encryptedStrings[1] = StringDecoderPool.unmask("", (byte) 110, 67);
                        encryptedStrings[2] = StringDecoderBank.expand("", (byte) 110, 70);
                        encryptedStrings[3] = StringDecoderVault.restore("", (byte) 110, 68);
                        encryptedStrings[4] = StringDecoderBank.unpack("", (byte) 110, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderShelf.unpack("", (byte) 110, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderCache.unmask("", (byte) 110, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow declares a generic thrown type, so checked exceptions pass out without being
            // wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Cancels the scheduled refresh of remote entries, if there is one.
     */
    public synchronized void stopListener() {
        // Synchronized like update(), so a stop cannot interleave with a rebuild that also resets
        // and replaces label.
        if (this.label != null) {
            this.label.reset();
        }
    }

    /**
     * Creates an address filter. Call {@link #update(List)} to begin processing.
     *
     * @param host common methods
     */
    public AddressFilter(AntiBotLauncher host) {
        // Only stores the host; no groups exist and nothing is scheduled until update() runs.
        this.host = host;
    }

    /**
     * Replaces the address entries.
     *
     * @param addresses to parse and group by type
     */
    public synchronized void update(List<String> addresses) {
        // Everything is dropped first, so entries removed from the list stop matching, and any
        // earlier refresh task is stopped before a new one may be scheduled.
        this.whitelistMap.clear();
        if (this.label != null) {
            this.label.reset();
            this.label = null;
        }

        // Sets collapse duplicate entries, so a resource repeated in the list is fetched only once
        // per run.
        Set<String> remoteEntries = new HashSet<>();
        Set<String> dnsLiterals = new HashSet<>();

        addresses.forEach(address -> {
            BotAction rule = BotAction.parse(address);
            // Entries that parse to any other action are ignored here.
            switch (rule) {
                case REMOTE:
                    remoteEntries.add(address); // remote server
                    break;
                case ADDRESS:
                    dnsLiterals.add(address); // static
                    break;
                default:
                    break;
            }
        });

        // fetch remote entries
        if (!remoteEntries.isEmpty()) {
            // Only scheduled when at least one remote entry exists, so label stays null otherwise.
            this.scheduleRefresh(remoteEntries);
        }

        // add static entries
        if (!dnsLiterals.isEmpty()) {
            // The static group's label comes from the first string site, and that label is also
            // its map key.
            AddressWhitelist literalsGroup = new AddressWhitelist(site0(staticLabelIndex, staticLabelKey));
            literalsGroup.setHosts(dnsLiterals);
            this.whitelistMap.put(literalsGroup.getLabel(), literalsGroup);
        }
    }

    /**
     * Checks whether any whitelist group allows the address.
     */
    public boolean matches(InetAddress address) {
        // Stops at the first group that allows the address; the map's iteration order does not
        // affect the result, because every match returns the same value.
        if (!this.whitelistMap.isEmpty()) {
            for (AddressWhitelist group : this.whitelistMap.values()) {
                if (group.isAllowed(address)) {
                    return onMatch != 0;
                }
            }
        }

        return onMiss != 0;
    }

    /**
     * Periodically fetches the given remote lists and stores their address entries.
     *
     * @param resources to fetch
     */
    private void scheduleRefresh(Set<String> resources) {
        // One builder is fetched when the task is scheduled and reused on every run.
        RequestBuilder requestBuilder = RequestBuilder.getInstance();

        // Runs with an initial delay of 0 and then every refreshPeriod minutes; the returned
        // handle is kept in label so stopListener() and update() can reset it.
        this.label = this.host.getLogger2().schedule(async != 0, () -> {
            // load remote entries
            resources.forEach(name -> {
                try {
                    EncryptedStrings request = requestBuilder.create(name);
                    int status = request.getStatus();

                    // On an unexpected status the group is left as it was, so addresses from the
                    // last good fetch stay allowed.
                    if (status != expectedStatus) {
                        ErrorLogger.log(site1(statusPrefixIndex, statusPrefixKey) + name
                                + site2(statusSuffixIndex, statusSuffixKey) + status);
                        return; // skip this resource
                    }

                    String body = request.asString();

                    // A null or empty body removes the resource's group entirely.
                    if (body != null && !body.isEmpty()) {
                        String[] entries = body.split(site3(separatorIndex, separatorKey));

                        // no separator found: the whole body is one entry
                        if (entries.length <= singleEntryLimit) {
                            String[] single = new String[singleArraySize];
                            single[zeroIndex] = body;
                            entries = single;
                        }

                        Set<String> activeEntries = new HashSet<>();
                        int length = entries.length;
                        // Only entries that parse as ADDRESS are kept; remote entries inside a
                        // fetched body are not followed.
                        for (int index = firstIndex; index < length; index++) {
                            String entry = entries[index];
                            if (BotAction.parse(entry) == BotAction.ADDRESS) {
                                activeEntries.add(entry);
                            }
                        }

                        // If no entry is valid, the group is neither replaced nor removed.
                        if (!activeEntries.isEmpty()) {
                            // overwrite with newly fetched addresses
                            this.whitelistMap.computeIfAbsent(name, AddressWhitelist::new).setHosts(activeEntries);
                        }
                    } else {
                        // empty response: drop this group
                        this.whitelistMap.remove(name);
                    }
                } catch (Exception e) {
                    // The error is logged with the resource name and swallowed, so the other
                    // resources and later runs continue.
                    ErrorLogger.logError(site4(errorPrefixIndex, errorPrefixKey ^ errorPrefixMask) + name, e);
                }
            });
        }, 0L, refreshPeriod, TimeUnit.MINUTES);
    }

    /**
     * Lets checked throwables leave a method without being declared or wrapped; the return type
     * allows `throw rethrow(x)` at call sites.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds, per cell, either a linked object or the LinkageError from linking it, so each helper
     * links once and later calls replay the same result or the same failure.
     */
    private static final class CallLinkage {
        /**
         * Cell 1 holds the bootstrap handle; cells 0 and 2 to 5 hold the call sites of site0 to
         * site4.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored; a thread that loses a race gets
            // back the winner's entry, so every caller sees the same one.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every access, not just the first.
            if (error != null) throw error;
            return value;
        }

        /**
         * Arguments are the lookup, the name and the expected MethodType at index 2; a result that
         * is not a CallSite, or whose target type differs, is rejected. Errors pass through, and
         * other throwables are wrapped in BootstrapMethodError, which is a LinkageError and is
         * therefore cached by the callers.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            final Object made;
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                made = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps each reflective exception to the matching LinkageError subclass, with
         * IncompatibleClassChangeError as the default; a cause that is already a LinkageError is
         * returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError errorCause = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                errorCause = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                errorCause = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                errorCause = new NoSuchFieldError(thrown.getMessage());
            }
            // The error's cause is the original cause when one exists, otherwise the exception
            // itself.
            errorCause.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return errorCause;
        }

        /**
         * Same unchecked rethrow as rethrow(), used when a call-site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links a string call site to the decryption method.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AddressFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderIndex.unmask("", (byte) 18, 67),
                            AddressFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderLedger.decode("", (byte) 18, 65) + name
                    + StringDecoderArchive.expand("", (byte) 18, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1; a resolution failure is
     * converted by failure() and cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                AddressFilter.class,
                                "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String, the shape that invokeExact in the site helpers needs: the
     * argument types and the String cast must match it exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links on first use through cell 0, then calls the target with the string index and key.
     */
    private static String site0(int arg0, long arg1) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        0,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // Anything the target throws, including checked decryption exceptions, is rethrown
            // unchanged.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same as site0, using cell 2.
     */
    private static String site1(int arg0, long arg1) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        2,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same as site0, using cell 3.
     */
    private static String site2(int arg0, long arg1) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        3,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same as site0, using cell 4; its result is the regex used to split fetched bodies.
     */
    private static String site3(int arg0, long arg1) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        4,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same as site0, using cell 5; the caller passes the key already combined with a mask.
     */
    private static String site4(int arg0, long arg1) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        5,
                        CallLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
}
