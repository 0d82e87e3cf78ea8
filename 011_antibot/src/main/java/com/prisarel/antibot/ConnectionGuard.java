/*
 * Decides, for each connecting socket address, whether shouldAllow returns true or false, using a
 * per-host RateLimiter2 map, the verdict held in the shared ConnectionState and settings read from
 * AddressRules and AddressChecks, and optionally appends hosts to an AddressLog. recordConnection
 * and shouldAllow create map entries on demand, while remove and the cleanup task registered in
 * the constructor drop them, and isAllowed only reads an entry's flagged field. Log message text
 * comes from linkStringN methods that lazily build and cache call sites in the nested Linkage
 * slots, alongside a static table of encrypted strings and the decrypt-and-cache method a. The map
 * is a ConcurrentHashMap, so the scheduled cleanup and connection threads can work on it at the
 * same time.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionGuard {

    /**
     * Keys are host strings: shouldAllow builds them with EncryptedStrings2.formatAddress, while
     * recordConnection and remove use whatever string the caller passes, so callers must format
     * hosts the same way for lookups to match.
     */
    private final Map<String, RateLimiter2> entries = new ConcurrentHashMap<>();
    private final ConnectionState context;
    private final SessionCache hostRegistry;
    private final AddressLog addressLog;
    private final Function<String, RateLimiter2> entryFactory = s -> new RateLimiter2();
    /**
     * Always true; it is passed as the first argument of the scheduler call in the constructor.
     */
    private static final boolean cleanupEnabled = 1 == 1;
    private static final long cleanupPeriodUnit = 15L;
    private static final long cleanupPeriod = 15L;
    /**
     * Scales ENTRY_LIFETIME by 1000 before it is given to isWindowOpen as the expiry, so a setting
     * of 60 becomes 60000.
     */
    private static final long ttlMultiplier = 1000L;
    /**
     * The XOR of keyPartOne and keyPartTwo is the key argument for linkString0, linkString2,
     * linkString4 and linkString5, while alternateKey goes to linkString1 and linkString3.
     */
    private static final long keyPartOne = Long.reverse(1585116167107856822L);
    private static final long keyPartTwo = Long.reverse(-9079256848778919936L);
    private static final long alternateKey = Long.reverse(-7494140681671063114L);
    /**
     * Plaintext cache with the same indexes as encryptedStrings; a null slot means that index has
     * not been decrypted yet.
     */
    private static final String[] decryptedStrings = new String[6];
    private static final String[] encryptedStrings = new String[6];
    private static long cipherSeed;


    static {
        // Runs once at class load; any failure is rethrown unchanged, so class initialization
        // fails and the class becomes unusable.
        loadEncryptedStrings();
    }

    public void remove(String host) {
        entries.remove(host);
    }

    /**
     * Gives true only when an entry exists for the host and its flagged field is set; an unknown
     * host gives false and no entry is created.
     */
    public boolean isAllowed(String host) {
        RateLimiter2 account = entries.get(host);
        return account != null && account.flagged;
    }

    public void recordConnection(String host) {
        // Creates the entry if needed and stamps lastTime in milliseconds, which the cleanup task
        // compares against MIN_IDLE_TIME.
        entries.computeIfAbsent(host, entryFactory).setLastTime(System.currentTimeMillis());

        // Both the global setting and the log's own enabled state must hold before anything is
        // written.
        if (AddressChecks.SAVE_ADDRESSES.asBoolean() && addressLog.isEnabled()) {
            addressLog.addEntry(host);
        }
    }

    public ConnectionGuard(File addressesFile, TaskScheduler scheduler, ConnectionState context, SessionCache hostRegistry) {
        this.context = context;
        this.hostRegistry = hostRegistry;
        this.addressLog = new AddressLog(addressesFile);

        // Registered with timing arguments 15 and 15 in seconds; the lambda rereads ENTRY_LIFETIME
        // and MIN_IDLE_TIME on every run, so changed settings take effect at the next pass.
        scheduler.scheduleRunnableAtRateWithUnit(cleanupEnabled, () -> {
            long now = System.currentTimeMillis();
            long expiry = AddressChecks.ENTRY_LIFETIME.asInt() * ttlMultiplier;
            int minimumTimeBetweenConnections2 = AddressChecks.MIN_IDLE_TIME.asInt();

            // An entry is dropped only when both hold: its window is closed at now and it has been
            // idle at least MIN_IDLE_TIME. With a closed window and lastTime 5000 ms ago, a
            // minimum of 5000 removes it because of the >= test, while 6000 keeps it.
            entries.values().removeIf(entry -> !entry.isWindowOpen(now, expiry) && now - entry.lastTime >= minimumTimeBetweenConnections2);
        }, cleanupPeriodUnit, cleanupPeriod, TimeUnit.SECONDS);
    }

    /**
     * Every call is counted as accepted before any check, including calls whose address is not an
     * InetSocketAddress, which return false.
     */
    public boolean shouldAllow(SocketAddress socketAddress) {
        context.recordAccepted();

        if (!(socketAddress instanceof InetSocketAddress)) {
            return false;
        }

        // In light mode the per-host map is never touched: the result depends only on the lockdown
        // verdict and the address filter.
        if (AddressRules.isLightMode()) {
            if (context.getVerdict() == SessionInfo.LOCKDOWN) {
                return true;
            }
            if (AddressRules.isAddressFilterEnabled()) {
                InetAddress address = ((InetSocketAddress) socketAddress).getAddress();
                // With the filter enabled, an address that isAddressPermitted rejects yields true
                // and a permitted one yields false.
                return !AddressRules.isAddressPermitted(address);
            }
            return false;
        }

        // Kept in a local so an escalation to ATTACK below is what the later checks in this same
        // call see.
        SessionInfo status = context.getVerdict();
        if (status.isUnderAttack()) {
            // Under lockdown every connection records a timeout, is logged at level 2 and saved,
            // and returns true before any per-host entry is created.
            if (status == SessionInfo.LOCKDOWN) {
                context.recordTimeout();
                if (AddressRules.shouldLog((byte) 2)) {
                    ConsoleLogger.log(linkString0(0, keyPartOne ^ keyPartTwo) + socketAddress + linkString1(1, alternateKey));
                }

                if (AddressChecks.SAVE_ADDRESSES.asBoolean() && addressLog.isEnabled()) {
                    String host = EncryptedStrings2.formatAddress(((InetSocketAddress) socketAddress).getAddress());
                    addressLog.addEntry(host);
                }

                return true;
            }
        } else {
            // When not already under attack, a connect count above CONNECTION_LIMIT sets the
            // shared verdict to ATTACK, so with a limit of 50, a count of 51 escalates and a count
            // of 50 does not.
            if (context.getConnectCount().get() > AddressChecks.CONNECTION_LIMIT.asInt()) {
                context.setVerdict(status = SessionInfo.ATTACK);
            }
        }

        InetAddress address = ((InetSocketAddress) socketAddress).getAddress();
        String host = EncryptedStrings2.formatAddress(address);

        // The entry is created on the first connection from a host in this path, so later cleanup
        // or remove is what frees it.
        RateLimiter2 account = entries.computeIfAbsent(host, entryFactory);

        if (status.isUnderAttack()) {
            // A flagged host takes the same true-with-timeout path as lockdown, without consulting
            // its limiter.
            if (account.flagged) {
                context.recordTimeout();
                if (AddressRules.shouldLog((byte) 2)) {
                    ConsoleLogger.log(linkString2(2, keyPartOne ^ keyPartTwo) + socketAddress + linkString3(3, alternateKey));
                }

                if (AddressChecks.SAVE_ADDRESSES.asBoolean() && addressLog.isEnabled()) {
                    addressLog.addEntry(EncryptedStrings2.formatAddress(address));
                }

                return true;
            }
            // Under attack the limiter is asked with true and a true result returns at once; the
            // normal path at the end asks with false.
            if (account.tryAcquire(true)) {
                return true;
            }
            // Only the VERIFYING verdict consults hostRegistry; a host whose session is enabled or
            // in strict mode is logged, saved, counted as a timeout and gets true.
            if (status == SessionInfo.VERIFYING) {
                AntiBotSession antiBotSession = hostRegistry.getSession(host);
                if (antiBotSession != null && (antiBotSession.isEnabled() || antiBotSession.getMode().isStrict())) {
                    if (AddressRules.shouldLog((byte) 2)) {
                        ConsoleLogger.log(linkString4(4, keyPartOne ^ keyPartTwo) + socketAddress + linkString5(5, keyPartOne ^ keyPartTwo));
                    }

                    if (AddressChecks.SAVE_ADDRESSES.asBoolean() && addressLog.isEnabled()) {
                        addressLog.addEntry(host);
                    }

                    context.recordTimeout();
                    return true;
                }
            }
            return false;
        }

        // With no attack verdict, the result is whatever the host's limiter returns.
        return account.tryAcquire(false);
    }

    public AddressLog getAddressLog() {
        return addressLog;
    }

    private static void loadEncryptedStrings() {
        try {
            cipherSeed = 7895527228135374760L;
            // The 8-byte key is taken most significant byte first: keyBytes[0] holds bits 63 to
            // 56, and for i equal to 1 a left shift by 8 then an unsigned right shift by 56 leaves
            // bits 55 to 48, and so on through keyBytes[7].
            long keySeed = cipherSeed ^ 0xd1adcf55fff8523bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory cipherFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keySeed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, cipherFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With segments set to 1 the loop runs once, taking case 0, which fills all six
            // encryptedStrings slots.
            for (int segment = 0, segments = 1; segment < segments; ++segment) {
                switch (segment) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.A("", (byte) 94, 65);
                        encryptedStrings[1] = LiteralDecoderTwo.D("", (byte) 94, 68);
                        encryptedStrings[2] = TextDecoder.A("", (byte) 94, 65);
                        encryptedStrings[3] = TokenDecoder.B("", (byte) 94, 66);
                        encryptedStrings[4] = ValueDecoder.E("", (byte) 94, 69);
                        encryptedStrings[5] = DataDecoder.F("", (byte) 94, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = SegmentDecoder.A("", (byte) 94, 65);
                        encryptedStrings[1] = MessageDecoder.E("", (byte) 94, 69);
                        encryptedStrings[2] = PayloadDecoder.E("", (byte) 94, 69);
                        encryptedStrings[3] = BlockDecoder.F("", (byte) 94, 70);
                        encryptedStrings[4] = SymbolDecoder.F("", (byte) 94, 70);
                        encryptedStrings[5] = ChunkDecoder.A("", (byte) 94, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = SymbolDecoder.F("", (byte) 94, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = ChunkDecoder.F("", (byte) 94, 70);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to the type parameter lets a checked Throwable leave without being
     * declared or wrapped, and the RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


    // Bootstrap for the string call sites: binds them to the static method named "a".
    private static Object bootstrapLink(MethodHandles.Lookup lookup,
                                        String name,
                                        MethodType type) {
        try {
            // The method descriptor is parsed with this class's loader, and asType adapts the
            // found handle to the type the call site asks for before it is wrapped in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ConnectionGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherDecoder.D("", (byte) 8, 68), ConnectionGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the requested name and type in the
            // message.
            throw new RuntimeException(LiteralDecoderTwo.A("", (byte) 8, 65) + name + MessageDecoder.A("", (byte) 8, 65) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrapLink.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived like the one in loadEncryptedStrings, but from the caller's seed with
        // an extra XOR of 0x41.
        long key = seed ^ 0x41L ^ 0xd1adcf55fff8523bL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // plaintext without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.B("", (byte) 116, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the resulting bytes are
            // read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static String linkString0(int index, long key) {
        // Slot 0 of Linkage.cells holds this method's call site; slot 1 is the shared bootstrap
        // handle, and slots 2 to 6 belong to linkString1 through linkString5.
        ConnectionGuard.Linkage linked = ConnectionGuard.Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConnectionGuard.Linkage.keep(0, ConnectionGuard.Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached as well, so every later call rethrows the same error
                // instead of retrying the link.
                linked = ConnectionGuard.Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types (int, long) returning String to match the target
            // exactly, which is why the result is cast to String here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, including the checked exceptions
            // declared by a.
            throw ConnectionGuard.Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkBootstrapHandle() {
        // Cached in slot 1 and shared by all six linkStringN methods, so the lookup runs at most
        // once per successful or failed attempt stored.
        ConnectionGuard.Linkage linked = ConnectionGuard.Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConnectionGuard.Linkage.keep(1, MethodHandles.lookup().findStatic(ConnectionGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a LinkageError through failure so they can
                // be cached and replayed like other link errors.
                linked = ConnectionGuard.Linkage.keep(1, null, ConnectionGuard.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = ConnectionGuard.Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The shape (Lookup, String, MethodType) returning Object matches bootstrapLink's
        // signature.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkStringType() {
        // The shape (int, long) returning String matches both the linkStringN methods and a, which
        // invokeExact relies on.
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int index, long key) {
        // Same steps as linkString0, using slot 2.
        ConnectionGuard.Linkage linked = ConnectionGuard.Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConnectionGuard.Linkage.keep(2, ConnectionGuard.Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                linked = ConnectionGuard.Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ConnectionGuard.Linkage.pass(thrown);
        }
    }

    private static String linkString2(int index, long key) {
        // Same steps as linkString0, using slot 3.
        ConnectionGuard.Linkage linked = ConnectionGuard.Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConnectionGuard.Linkage.keep(3, ConnectionGuard.Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                linked = ConnectionGuard.Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ConnectionGuard.Linkage.pass(thrown);
        }
    }

    private static String linkString3(int index, long key) {
        // Same steps as linkString0, using slot 4.
        ConnectionGuard.Linkage linked = ConnectionGuard.Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConnectionGuard.Linkage.keep(4, ConnectionGuard.Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                linked = ConnectionGuard.Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ConnectionGuard.Linkage.pass(thrown);
        }
    }

    private static String linkString4(int index, long key) {
        // Same steps as linkString0, using slot 5.
        ConnectionGuard.Linkage linked = ConnectionGuard.Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConnectionGuard.Linkage.keep(5, ConnectionGuard.Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                linked = ConnectionGuard.Linkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ConnectionGuard.Linkage.pass(thrown);
        }
    }

    private static String linkString5(int index, long key) {
        // Same steps as linkString0, using slot 6.
        ConnectionGuard.Linkage linked = ConnectionGuard.Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConnectionGuard.Linkage.keep(6, ConnectionGuard.Linkage.site(linkBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                linked = ConnectionGuard.Linkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw ConnectionGuard.Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, cached per slot.
    private static final class Linkage {
        /**
         * Seven slots: 0 and 2 to 6 hold call sites, and 1 holds the bootstrap handle; a null slot
         * means not yet linked.
         */
        static final AtomicReferenceArray<ConnectionGuard.Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConnectionGuard.Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins; returning cells.get means racing threads all use the stored
            // Linkage, even when their own was discarded.
            cells.compareAndSet(cell, null, new ConnectionGuard.Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is rethrown on every access rather than returning a null value.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the expected MethodType, and the call site's target must have exactly
         * that type or a WrongMethodTypeException is raised.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap handle needs at least two parameters with a Lookup first;
                // otherwise a BootstrapMethodError is raised before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // The bootstrap result is passed through an identity handle for the class in
                    // arguments[2], so invoke converts or rejects it against that type.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is; otherwise the default
            // IncompatibleClassChangeError is replaced by a more specific error for access,
            // missing method or missing field, and its cause is set to the original cause or, if
            // none, the exception itself.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Uses the same unchecked-cast rethrow as rethrow, so callers can write throw pass(thrown)
         * for any Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
