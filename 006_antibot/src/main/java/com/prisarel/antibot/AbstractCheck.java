/*
 * Base class for checks that run a subject through a per-check action, with throttling and
 * de-duplication shared by every instance through a static cache of last-run times and a static
 * set of keys in progress. runCheck and checkCached build a key, drop calls that fall inside the
 * cooldown or that are already running, pick a subject from the data source, and then call execute
 * (which runs perform) or resolve (which runs fetchNames). User messages, log text and key
 * prefixes come from a static table of DES-encrypted Base64 strings, decrypted once per position
 * by a and reached through lazily linked call sites cached in Linkage cells. use must run before
 * either check method, because it sets server and dataSource.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;
import com.prisarel.antibot.lib.caffeine.cache.Caffeine;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public abstract class AbstractCheck<T extends PluginAccess<?>> {

    /**
     * Maps each throttle key to the time in milliseconds of its last accepted run. Entries expire
     * cacheSeconds after they are written.
     */
    private static final Cache<String, Long> lastRunCache;
    /**
     * Keys of runs in progress across all checks. It is a concurrent set, so add works as an
     * atomic claim: only one caller gets true for a key until that key is removed.
     */
    private static final Set<String> inFlight;

    // Key material passed to the encrypted string lookups
    private static final long STRING_KEY = Long.reverse(8237009527663968009L);
    /**
     * Passed to the string lookups as it is, while callers XOR STRING_KEY with 63 before passing
     * it.
     */
    private static final long ALT_STRING_KEY = Long.reverse(-8192121912983601399L);

    private static long stringKey;
    /**
     * Read only once, when the static block builds lastRunCache, so changing it afterwards does
     * not change the expiry.
     */
    private static long cacheSeconds = 5L;
    /**
     * Holds the Base64 ciphertext for positions 0 to 7, filled by loadStrings. a reads it lazily
     * and caches the plaintext in decryptedStrings at the same position.
     */
    private static String[] decodedStrings;
    private static String[] decryptedStrings;
    /**
     * Initial cooldown for each new instance.
     */
    private static double defaultCooldown = 0.5;
    private static double defaultTimeout;

    static {
        defaultTimeout = Double.longBitsToDouble(Long.reverse(6456360425798341628L));
        // Both arrays must exist before loadStrings runs, because loadStrings writes into
        // decodedStrings.
        decryptedStrings = new String[8];
        decodedStrings = new String[8];
        loadStrings();
        inFlight = ConcurrentHashMap.newKeySet();
        // Built after cacheSeconds already holds its value, so the expiry is fixed at that value.
        lastRunCache = Caffeine.newBuilder().expireAfterWrite(cacheSeconds, TimeUnit.SECONDS).build();
    }

    // Bootstrap that binds a call site to the string decryption method
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractCheck.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte) 56, 66), AbstractCheck.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(MessageTable.expand("", (byte) 56, 70) + name + StringDecoder.resolve("", (byte) 56, 68) + type.toString(), ex);
        }
    }

    /**
     * Strips two XOR masks from key. On the first request for a position, it decrypts the Base64
     * text stored there and caches the result. Later calls return the cached string and ignore the
     * key they are given, so only the first key used for a position matters.
     */
    private static String a(int position, long key) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidAlgorithmParameterException {
        key ^= 0x3fL;
        key ^= 0xec511db3c02c8143L;
        if (decryptedStrings[position] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder.read("", (byte) 21, 67));
            }
            byte[] desKey = new byte[8];
            int i = 0;
            // Splits the long into bytes, most significant first. For example, at i = 1 the shift
            // left by 8 drops the top byte, and the shift right by 56 leaves what was the
            // second-highest byte.
            desKey[i++] = (byte) (key >>> 8 * 7);
            for (; i < desKey.length; i++) {
                desKey[i] = (byte) (key << i * 8 >>> 8 * 7);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fixed eight-byte block.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            decryptedStrings[position] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[position])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[position];
    }

    /**
     * Runs from the static initializer. It derives a DES key with the same byte layout as a, then
     * fills decodedStrings from the string tables.
     */
    private static void loadStrings() {
        try {
            stringKey = -7999281513772486066L;
            long key = stringKey ^ 0xec511db3c02c8143L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // Only the first block is ever loaded
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        decodedStrings[0] = StringDecoder.unpack("", (byte) 4, 69);
                        decodedStrings[1] = ResourceStrings.read("", (byte) 4, 67);
                        decodedStrings[2] = StringCipher.decode("", (byte) 4, 66);
                        decodedStrings[3] = TextBlocks.unpack("", (byte) 4, 69);
                        decodedStrings[4] = EncodedLiterals.read("", (byte) 4, 67);
                        decodedStrings[5] = ResourceStrings.expand("", (byte) 4, 70);
                        decodedStrings[6] = LiteralStore.resolve("", (byte) 4, 68);
                        decodedStrings[7] = StringVault.unpack("", (byte) 4, 69);
                        break;
                    case 1:
                        decodedStrings[0] = CipherText.read("", (byte) 4, 67);
                        decodedStrings[1] = PackedStrings.decode("", (byte) 4, 66);
                        decodedStrings[2] = StringDecoder.read("", (byte) 4, 67);
                        decodedStrings[3] = StringChunks.resolve("", (byte) 4, 68);
                        decodedStrings[4] = HiddenStrings.read("", (byte) 4, 67);
                        decodedStrings[5] = StringFragments.read("", (byte) 4, 67);
                        decodedStrings[6] = ResourceStrings.decode("", (byte) 4, 66);
                        decodedStrings[7] = TextBlocks.read("", (byte) 4, 67);
                        break;
                    case 2:
                        decodedStrings[0] = EncodedLiterals.load("", (byte) 4, 65);
                        break;
                    case 4:
                        decodedStrings[0] = MessageTable.read("", (byte) 4, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure without wrapping it in a checked exception. Because this runs
            // during class initialization, a failure here makes the class fail to load.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased at run time, so a checked exception passes through without being
     * declared. The method never returns normally; its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use, it links a call site through the shared bootstrap handle and stores it in
     * Linkage cell 0. A LinkageError is stored as well, so later calls rethrow the same error and
     * do not retry the linking. invokeExact needs the exact (int, long) to String type that
     * siteType supplies and that Linkage.site checks.
     */
    private static String stringSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all eight site methods. Reflective lookup
     * failures are turned into the matching LinkageError by Linkage.failure before they are
     * stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringSite0. The cell index is one above the site number: sites 1 to 7 use
     * cells 2 to 8, because cell 1 is taken by the bootstrap handle.
     */
    private static String stringSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3. Used for the message that execute sends to the subject when perform fails.
     */
    private static String stringSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4. Used for the first part of the log text in execute.
     */
    private static String stringSite3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5. Called with ALT_STRING_KEY and string position 6.
     */
    private static String stringSite4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6. Used for the log text that comes before the async flag.
     */
    private static String stringSite5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7. Used for the key prefix in checkCached.
     */
    private static String stringSite6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8. Used for the key prefix in runCheck.
     */
    private static String stringSite7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Compared directly with the milliseconds elapsed since the last run, in both runCheck and
     * checkCached.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private double cooldown = defaultCooldown;
    @Getter
    @Setter
    @Accessors(chain = true)
    private List<String> allowList;
    @Getter
    @Setter
    @Accessors(chain = true)
    private List<String> denyList;
    @Getter
    @Setter
    @Accessors(chain = true)
    private double timeout = defaultTimeout;
    /**
     * When true, a call whose key is already in inFlight returns at once and does nothing.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean dedupe = true;
    /**
     * Has no setter and is assigned only in use.
     */
    @Getter
    private PlayerLookup dataSource;
    @Getter
    @Setter
    @Accessors(chain = true)
    private String label;
    @Getter
    @Setter
    @Accessors(chain = true)
    private String name;
    @Getter
    protected T server;
    /**
     * Set only by commands(), and nothing resets it.
     */
    @Getter
    private boolean async;

    public AbstractCheck(String name) {
        this.name = name;
        this.allowList = new ArrayList<>();
        this.denyList = new ArrayList<>();
    }

    /**
     * Wraps perform in a Runnable that returns early for a ConnectedPlayer who is not online. For
     * an async check this test happens when the scheduled task runs, not when it is queued.
     * Exceptions are caught: the subject gets a message, and the error is logged with the
     * lowercased label, the subject's name and the async flag. Async checks are handed to
     * server.getScheduler().runTask(true, ...); all others run on the caller's thread before
     * execute returns.
     */
    public final void execute(SubjectEntry entry, String label, String[] args) {
        Runnable instance = () -> {
            if (entry instanceof ConnectedPlayer && !((ConnectedPlayer) entry).isOnline()) {
                return;
            }

            try {
                perform(entry, label, args);
            } catch (Exception ex) {
                entry.sendMessage(stringSite2(4, STRING_KEY ^ 63L));
                ErrorLogger.error(stringSite3(5, STRING_KEY ^ 63L) + label.toLowerCase(Locale.ENGLISH)
                        + stringSite4(6, ALT_STRING_KEY) + entry.getName()
                        + stringSite5(7, STRING_KEY ^ 63L) + async, ex);
            }
        };
        if (async) {
            server.getScheduler().runTask(true, instance);
        } else {
            instance.run();
        }
    }

    /**
     * If denyList is not empty, the entry must hold at least one of its permissions or the result
     * is null. For example, with denyList ["x.y"] and an entry lacking x.y, fetchNames is never
     * called. Exceptions from fetchNames are reported to the subject, logged with the lowercased
     * label, and turned into null.
     */
    private List<String> resolve(SubjectEntry entry, String label, String[] args) {
        // When entries are listed, at least one of them has to match
        if (!denyList.isEmpty()) {
            boolean anyMatch = false;
            for (String deny : denyList) {
                if (entry.hasPermission(deny)) {
                    anyMatch = true;
                    break;
                }
            }

            if (!anyMatch) {
                return null;
            }
        }

        try {
            return fetchNames(entry, label, args);
        } catch (Exception ex) {
            entry.sendMessage(stringSite0(2, STRING_KEY ^ 63L));
            ErrorLogger.error(stringSite1(3, STRING_KEY ^ 63L) + label.toLowerCase(Locale.ENGLISH), ex);
            return null;
        }
    }

    /**
     * Holds the subclass's action. Any Exception it throws is caught and reported by execute.
     */
    protected abstract void perform(SubjectEntry entry, String label, String[] args);

    /**
     * Returns null by default, so checkCached returns null unless a subclass overrides this.
     */
    protected List<String> fetchNames(SubjectEntry entry, String label, String[] args) {
        return null;
    }

    /**
     * The key is a decrypted prefix plus the id lowercased with Locale.ENGLISH. Throttling keeps
     * the run only if more than cooldown milliseconds have passed. For example, with a cooldown of
     * 0.5 and a last run at 1000, a call at 1000 is dropped and a call at 1001 runs and records
     * 1001. The in-flight key is released in finally, so for an async check it is released as soon
     * as the task is scheduled.
     */
    public final void runCheck(Object v, String id, boolean useRequestThrottle, String name, String[] args) {
        String key = stringSite7(0, ALT_STRING_KEY) + id.toLowerCase(Locale.ENGLISH);
        if (useRequestThrottle) {
            Long last = lastRunCache.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (last != null && now - last <= cooldown) {
                return;
            }
            lastRunCache.put(key, now);
        }

        if (dedupe && !inFlight.add(key)) {
            return;
        }
        try {
            // The subject comes from dataSource: getByKey(v) when throttling is on, otherwise
            // getCache(). dataSource is null until use has run.
            execute(useRequestThrottle ? dataSource.getByKey(v) : dataSource.getCache(), name, args);
        } finally {
            inFlight.remove(key);
        }
    }

    @Nullable
    public final List<String> checkCached(Object v, String id, boolean useRequestThrottle, String name, String[] args) {
        // Same throttle and de-duplication steps as runCheck, but the prefix comes from string
        // position 1 instead of 0. Every early exit returns null.
        String key = stringSite6(1, STRING_KEY ^ 63L) + id.toLowerCase(Locale.ENGLISH);
        if (useRequestThrottle) {
            Long last = lastRunCache.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (last != null && now - last <= cooldown) {
                return null;
            }
            lastRunCache.put(key, now);
        }

        if (dedupe && !inFlight.add(key)) {
            return null;
        }
        try {
            // The in-flight key is removed in finally, whether resolve returns a list, returns
            // null or throws.
            return resolve(useRequestThrottle ? dataSource.getByKey(v) : dataSource.getCache(), name, args);
        } finally {
            inFlight.remove(key);
        }
    }

    /**
     * Order matters here. server and dataSource must be set before query(this), which receives
     * this check. The handle is then started, and onAttach runs last. The cast to T is unchecked,
     * so an access object of the wrong type fails only later, where T's own members are used.
     */
    public ServiceHandle use(PluginAccess<?> access) {
        server = (T) access;
        dataSource = server.getConfig2();
        ServiceHandle handle = dataSource.query(this);
        handle.start();
        onAttach();
        return handle;
    }

    /**
     * A hook that subclasses can override. It runs at the end of use, once the handle has started.
     */
    public void onAttach() {
    }

    // Marks this check to run through the scheduler
    public AbstractCheck<T> commands() {
        // Sets async for good; no shown method sets it back to false.
        async = true;
        return this;
    }

    /**
     * Lowercases with Locale.ENGLISH so that the stored names do not depend on the default locale.
     * Under a Turkish locale, for example, "I" would otherwise become a dotless i.
     */
    public void allow(String... names) {
        for (String name : names) {
            allowList.add(name.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Lowercased in the same way as allow. Any non-empty denyList makes resolve require one of its
     * permissions.
     */
    public void addDeny(String prefix) {
        denyList.add(prefix.toLowerCase(Locale.ENGLISH));
    }

    // Lazily linked call sites for the encrypted string lookups
    private static final class Linkage {
        /**
         * Nine cells: 0 and 2 to 8 hold the call sites for stringSite0 to stringSite7, and 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell. When two threads race, both
         * return the winner's entry, so every caller sees one result per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call; a cell that failed never yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged, and any other Throwable is wrapped
         * in a BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is MethodHandles.Lookup.
         * The result is passed through an identity handle for the class in arguments[2], which
         * casts it to that type.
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
         * Reuses the cause if it is already a LinkageError. Otherwise IllegalAccessException maps
         * to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
         * to NoSuchFieldError, and anything else to IncompatibleClassChangeError. The new error's
         * cause is the original cause, or the exception itself if it has none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same erased-cast rethrow as sneakyThrow, so call-site failures reach the caller
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
