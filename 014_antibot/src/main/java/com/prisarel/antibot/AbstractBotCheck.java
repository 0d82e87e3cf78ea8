/*
 * Runs a named check against a player name for a sender, either on the caller's thread or as a
 * task handed to the attached server's executor. The three public entry points build a lowercased
 * key, skip the call if the same key was seen within cooldownMillis in a shared five-second cache,
 * and, when deduplicate is on, skip it while the key sits in a shared in-flight set. They then
 * call executeCheck or filterAndCheck, which call the subclass hooks performCheck or handleCheck
 * and log any exception. attachTo has to run before async execution or sender lookup, since it
 * sets server and resolver. Message text and key prefixes come from a static string table that is
 * decrypted by index on first use, through call sites linked once and cached.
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

/**
 * With chain set, the Lombok setters return this, so they chain with enableAsync and
 * setPermission.
 */
@Accessors(chain = true)
public abstract class AbstractBotCheck<T extends PluginDelegate<?>> {

    /**
     * Shared by every instance and subclass; an entry is dropped five seconds after it is written,
     * so a stored timestamp can block repeat calls for at most that long, whatever cooldownMillis
     * holds.
     */
    private final static Cache<String, Long> recentCallCache;
    /**
     * Copied into timeout by the constructor; defaultCooldown below is copied into cooldownMillis
     * the same way.
     */
    private final static double defaultTimeout;
    private final static double defaultCooldown;
    /**
     * Keys of runs in progress, shared by all instances; add returns false for a key already
     * present, which is how a duplicate run is refused.
     */
    private static final Set<String> inFlight;
    /**
     * Both arrays are sized from these capacities, and each index means the same string in both.
     */
    private static final int encryptedCapacity;
    private static final int decodedCapacity;
    /**
     * Filled once by initDecodedStrings; decryptedStrings caches the plain text per index, and
     * null means not yet decrypted.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;

    static {
        defaultTimeout = Double.longBitsToDouble(Long.reverse(6456360425798341628L));
        defaultCooldown = Double.longBitsToDouble(Long.reverse(2044L));
        inFlight = ConcurrentHashMap.newKeySet();
        encryptedCapacity = 9;
        decodedCapacity = 9;
        // The cache has to exist before any check method runs, because each entry point reads and
        // writes it.
        recentCallCache = Caffeine.newBuilder().expireAfterWrite(5L, TimeUnit.SECONDS).build();
        encryptedStrings = new String[encryptedCapacity];
        decryptedStrings = new String[decodedCapacity];
        // Must come after both arrays are allocated, because it writes into encryptedStrings.
        initDecodedStrings();
    }

    @Getter
    @Setter
    private String name;
    /**
     * Only enableAsync sets this; no setter is generated and nothing here clears it.
     */
    @Getter
    private boolean async;
    @Getter
    @Setter
    private double timeout;
    @Getter
    @Setter
    private boolean deduplicate;
    /**
     * Set by attachTo through an unchecked cast; erasure means a wrong delegate type is not caught
     * there.
     */
    @Getter
    protected T server;
    /**
     * Taken from server.getSettings() in attachTo; checkWithCooldown and checkWithResult use it to
     * find the sender.
     */
    @Getter
    private ProfileRegistry resolver;
    /**
     * Compared with milliseconds elapsed since the last recorded call for the same key; a gap less
     * than or equal to this value drops the call.
     */
    @Getter
    @Setter
    private double cooldownMillis;
    @Getter
    private String permission;
    /**
     * addAllowedNames lowercases each entry, but the setter stores the given list as it is.
     */
    @Getter
    @Setter
    private List<String> allowedNames;
    /**
     * Read by filterAndCheck: a non-empty list only lets a sender through if the sender is enabled
     * for at least one entry.
     */
    @Getter
    @Setter
    private List<String> ignoredNames;

    /**
     * Both name lists start empty and mutable, so the add methods work without a setter call
     * first.
     */
    public AbstractBotCheck(String name) {
        this.cooldownMillis = defaultCooldown;
        this.timeout = defaultTimeout;
        this.deduplicate = true;
        this.name = name;
        this.allowedNames = new ArrayList<>();
        this.ignoredNames = new ArrayList<>();
    }

    public AbstractBotCheck<T> enableAsync() {
        this.async = true;
        return this;
    }

    public AbstractBotCheck<T> setPermission(String permission) {
        this.permission = permission;
        return this;
    }

    /**
     * Final so subclasses can't skip the offline test or the error handling. The offline test sits
     * inside the runnable, so for an async run it is made when the task starts, not when it is
     * queued.
     */
    public final void executeCheck(Logger3 sender, String playerName, String[] args) {
        Runnable runnable = () -> {
            if (sender instanceof ClientConnection2 && !((ClientConnection2) sender).isOnline()) {
                return;
            }

            try {
                performCheck(sender, playerName, args);
            } catch (Exception ex) {
                // The sender gets a short notice, while the longer message, with player, sender
                // and async flag, goes to Logger2 together with the exception.
                sender.log(decodeSite0(5, Long.reverse(6458865893194255072L) ^ Long.reverse(-2882303761517117440L)));
                String message = decodeSite1(6, Long.reverse(-9105574418998179104L)) + playerName.toLowerCase(Locale.ENGLISH)
                        + decodeSite2(7, Long.reverse(6458865893194255072L) ^ Long.reverse(-2882303761517117440L))
                        + sender.getName()
                        + decodeSite3(8, Long.reverse(6458865893194255072L) ^ Long.reverse(-2882303761517117440L))
                        + this.async;
                Logger2.error(message, ex, new Object[0]);
            }
        };
        // Throws NullPointerException if attachTo has not set server yet; the executor is whatever
        // setActive(true) returns.
        if (this.async) {
            this.server.setActive(true).execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Lowercasing with Locale.ENGLISH keeps the stored form independent of the default locale.
     */
    public void addAllowedNames(String... allowedNames) {
        for (String name : allowedNames) {
            this.allowedNames.add(name.toLowerCase(Locale.ENGLISH));
        }
    }

    public void addIgnoredName(String ignoredName) {
        this.ignoredNames.add(ignoredName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Called by attachTo after registration, so by then server and resolver are already set.
     */
    public void onAttached() {
    }

    /**
     * Called only through executeCheck, which catches any Exception it throws.
     */
    protected abstract void performCheck(Logger3 sender, String playerName, String[] args);

    /**
     * The default returns null, which filterAndCheck and checkWithResult pass back unchanged.
     */
    protected List<String> handleCheck(Logger3 sender, String playerName, String[] args) {
        return null;
    }

    /**
     * Order matters: server first, then resolver from its settings, then query and register, then
     * the hook. For example, an onAttached that reads getServer() sees the new delegate.
     */
    public CheckHandle attachTo(PluginDelegate<?> server) {
        this.server = (T) server;
        this.resolver = this.server.getSettings();
        CheckHandle boundCheck = resolver.query(this);
        boundCheck.register();
        this.onAttached();
        return boundCheck;
    }

    /**
     * Returns null when the sender is filtered out, when handleCheck throws, or when handleCheck
     * itself returns null.
     */
    private List<String> filterAndCheck(Logger3 sender, String playerName, String[] args) {
        // An empty list means no filter. With ["a","b"], a sender enabled for "b" goes on to
        // handleCheck, and one enabled for neither gets null.
        if (!this.ignoredNames.isEmpty()) {
            boolean permitted = false;
            for (String ignoredName : this.ignoredNames) {
                if (sender.isEnabled(ignoredName)) {
                    permitted = true;
                    break;
                }
            }
            if (!permitted) return null;
        }

        try {
            return handleCheck(sender, playerName, args);
        } catch (Exception ex) {
            // Same reporting as executeCheck, but the log message carries only the lowercased
            // player name.
            sender.log(decodeSite4(3, Long.reverse(6458865893194255072L) ^ Long.reverse(-2882303761517117440L)));
            String message = decodeSite5(4, Long.reverse(-9105574418998179104L)) + playerName.toLowerCase(Locale.ENGLISH);
            Logger2.error(message, ex, new Object[0]);
        }
        return null;
    }

    /**
     * The key is a fixed prefix plus the lowercased sender name. The cooldown applies only to
     * ClientConnection2 senders; any other sender goes straight to the in-flight test.
     */
    public final void checkOnlinePlayer(Logger3 sender, String playerName, String[] args) {
        String identifier = decodeSite7(1, Long.reverse(6458865893194255072L) ^ Long.reverse(-2882303761517117440L))
                + sender.getName().toLowerCase(Locale.ENGLISH);
        if (sender instanceof ClientConnection2) {
            Long cached = recentCallCache.getIfPresent(identifier);
            long now = System.currentTimeMillis();
            // With cooldownMillis 1000 and the last call at 10000, a call at 10800 (gap 800) is
            // dropped, and one at 11001 (gap 1001) runs and stores 11001.
            if (cached != null && now - cached <= this.cooldownMillis) {
                return;
            }
            // The timestamp is stored before the in-flight test, so a call later refused as a
            // duplicate still starts a new cooldown window.
            recentCallCache.put(identifier, now);
        }
        // The finally block removes the key even if executeCheck throws. For an async run the key
        // covers only the hand-off, since executeCheck returns once the task is submitted.
        if (deduplicate && !inFlight.add(identifier)) return;
        try {
            executeCheck(sender, playerName, args);
        } finally {
            inFlight.remove(identifier);
        }
    }

    /**
     * The key comes from memberId, which must not be null. The cooldown applies only when
     * resolveSender is true; otherwise the resolver's getIndex() result is used as the sender.
     */
    public final void checkWithCooldown(Object id, String memberId, boolean resolveSender, String playerName, String[] args) {
        String dedupKey = decodeSite6(0, Long.reverse(-9105574418998179104L)) + memberId.toLowerCase(Locale.ENGLISH);
        if (resolveSender) {
            Long cached = recentCallCache.getIfPresent(dedupKey);
            long now = System.currentTimeMillis();
            if (cached != null && now - cached <= this.cooldownMillis) {
                return;
            }
            recentCallCache.put(dedupKey, now);
        }
        if (deduplicate && !inFlight.add(dedupKey)) return;
        try {
            // Sender lookup happens inside the try, so the in-flight key is removed even when the
            // lookup throws.
            Logger3 sender = resolveSender ? resolver.findByKey(id) : resolver.getIndex();
            executeCheck(sender, playerName, args);
        } finally {
            inFlight.remove(dedupKey);
        }
    }

    /**
     * Follows checkWithCooldown step for step but goes through filterAndCheck and returns its
     * list. The result is null on cooldown, on a duplicate, when filtered out, on failure, or when
     * handleCheck returns null.
     */
    @Nullable
    public final List<String> checkWithResult(Object id, String memberId, boolean resolveSender, String playerName, String[] args) {
        String dedupKey = decodeSite8(2, Long.reverse(-9105574418998179104L)) + memberId.toLowerCase(Locale.ENGLISH);
        if (resolveSender) {
            Long cached = recentCallCache.getIfPresent(dedupKey);
            long now = System.currentTimeMillis();
            if (cached != null && now - cached <= this.cooldownMillis) {
                return null;
            }

            recentCallCache.put(dedupKey, now);
        }
        if (deduplicate && !inFlight.add(dedupKey)) return null;
        try {
            Logger3 sender = resolveSender ? resolver.findByKey(id) : resolver.getIndex();
            return filterAndCheck(sender, playerName, args);
        } finally {
            inFlight.remove(dedupKey);
        }
    }

    /**
     * Turns a long key into eight bytes, prepares a cipher for decryption, and then fills the nine
     * encryptedStrings slots. Any failure is rethrown unchanged out of the static initializer.
     */
    private static void initDecodedStrings() {
        try {
            long signedKey = 527868887946053018L;
            long decodeKey = signedKey ^ 0xf976c09cecbbb0a9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (decodeKey >>> 56);
            // Byte i is the i-th byte from the top: shifting left by 8*i and then unsigned right
            // by 56 keeps one byte. For 0x0102030405060708, i=1 gives 0x02.
            for (int i = 1; i < 8; i++) keyData[i] = (byte) (decodeKey << (i << 3) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            // With rounds at 1, the loop runs once with round 0, and that case sets all nine
            // slots.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        encryptedStrings[0] = StringTableEpsilon.unmask("", (byte) 21, 69);
                        encryptedStrings[1] = StringTableZeta.unwrap("", (byte) 21, 67);
                        encryptedStrings[2] = StringTableEta.expand("", (byte) 21, 70);
                        encryptedStrings[3] = StringTableTheta.decode("", (byte) 21, 66);
                        encryptedStrings[4] = StringTableIota.restore("", (byte) 21, 65);
                        encryptedStrings[5] = StringTableTheta.reveal("", (byte) 21, 68);
                        encryptedStrings[6] = StringTableKappa.decode("", (byte) 21, 66);
                        encryptedStrings[7] = StringTableLambda.reveal("", (byte) 21, 68);
                        encryptedStrings[8] = StringTableLambda.unwrap("", (byte) 21, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringTableEpsilon.decode("", (byte) 21, 66);
                        encryptedStrings[1] = StringTableZeta.decode("", (byte) 21, 66);
                        encryptedStrings[2] = StringTableMu.reveal("", (byte) 21, 68);
                        encryptedStrings[3] = StringTableNu.unmask("", (byte) 21, 69);
                        encryptedStrings[4] = StringTableXi.unmask("", (byte) 21, 69);
                        encryptedStrings[5] = StringTableNu.reveal("", (byte) 21, 68);
                        encryptedStrings[6] = StringTableIota.restore("", (byte) 21, 65);
                        encryptedStrings[7] = StringTableOmicron.expand("", (byte) 21, 70);
                        encryptedStrings[8] = StringTablePi.reveal("", (byte) 21, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringTableRho.expand("", (byte) 21, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringTableSigma.expand("", (byte) 21, 70);
                        break;
                    }
                    default:
                        break;
                }
            }

        } catch (Throwable ex) {
            // rethrow lets a checked exception leave the initializer unwrapped here; the JVM still
            // wraps a non-Error in ExceptionInInitializerError.
            throw rethrow(ex);
        }
    }

    // Decrypts and caches the string at the given index; call sites are bound to this method by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The result is cached by index alone, so the key argument only matters on the first call
        // for each index.
        long mixedKey = key ^ 0x1bL ^ 0xf976c09cecbbb0a9L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // exception.
                throw new RuntimeException(StringTableAlpha.decode("", (byte) 29, 66));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (mixedKey >>> 56);
            // Same split as in initDecodedStrings: the top byte first, and the low byte last.
            for (int i = 1; i < 8; i++) keyData[i] = (byte) (mixedKey << (i << 3) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8; the result is kept
            // so later calls skip the cipher.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Resolves the static method named by the byte array and adapts it with asType to the
     * requested type, so invokeExact callers get an exact match. A lookup failure becomes a
     * RuntimeException naming the site and the type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractBotCheck.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringTableBeta.unmask("", (byte) 87, 69),
                            AbstractBotCheck.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringTableGamma.reveal("", (byte) 87, 68) + name
                    + StringTableDelta.decode("", (byte) 87, 66) + type.toString(), ex);
        }
    }

    /**
     * Because of erasure the cast to T is unchecked, so x is thrown unchanged. The
     * RuntimeException return type only lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Uses cell 0. The first call links a call site through bootstrapHandle and caches it; a
     * LinkageError is cached instead and thrown again by every later get. The int and long are
     * passed unchanged to the linked target, and the cast keeps the exact (int,long)String type
     * that invokeExact needs.
     */
    private static String decodeSite0(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 1 holds the shared linking handle. Reflective lookup failures are converted by failure,
     * so the cell only ever stores a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractBotCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameters of bootstrap: a lookup, a name and a method type, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The type every decodeSite target must have; site compares the linked target against it.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Cell 2; gives executeCheck the opening part of its log message.
     */
    private static String decodeSite1(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 3; the next part of the executeCheck log message, placed before the sender name.
     */
    private static String decodeSite2(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 4; the part placed before the async flag.
     */
    private static String decodeSite3(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 5; the notice that filterAndCheck sends to the sender when handleCheck throws.
     */
    private static String decodeSite4(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 6; the opening of the filterAndCheck log message.
     */
    private static String decodeSite5(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 7; the key prefix used by checkWithCooldown.
     */
    private static String decodeSite6(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 8; the key prefix used by checkOnlinePlayer.
     */
    private static String decodeSite7(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(8, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 9; the key prefix used by checkWithResult.
     */
    private static String decodeSite8(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(9, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * A write-once slot holding either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Ten cells: cell 1 holds the linking handle, and cells 0 and 2 to 9 each belong to one
         * decodeSite method.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored result wins; a thread that lost the race
         * returns the winner's entry, not its own.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on every call, so a failed link fails the same way each
         * time instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected method type. The result must be a CallSite whose target has
         * exactly that type. Errors pass through, and anything else becomes a
         * BootstrapMethodError, which is a LinkageError, so the decodeSite catch blocks can cache
         * it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * The bootstrap needs at least two parameters with Lookup first. Its result is passed
         * through an identity handle for the class in arguments[2], which casts or converts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise each reflective
         * exception maps to its matching error, with IncompatibleClassChangeError as the fallback.
         * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Works like rethrow above: the throwable leaves unchanged, even if it is checked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

}
