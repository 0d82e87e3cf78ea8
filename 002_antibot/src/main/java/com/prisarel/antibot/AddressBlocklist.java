/*
 * Decides whether an address is blocked by checking it against a map of IpFilter rule sets, filled
 * both from configured entries and from lists fetched on a schedule. loadEntries sorts entries
 * with EntryKind: direct addresses go into one filter at once, while URL entries go to
 * scheduleFetch, whose repeating task downloads each host's list and loads it into a filter keyed
 * by that host. isBlocked then walks every filter. Text such as log messages, the split separator
 * and the address filter's name comes from decode helpers that resolve a CallSite once, cache it
 * in CallSiteCache and call its (int, long) target. The static initializer must size
 * decryptedCache and encryptedStrings and run initStrings before any of that text is requested.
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

public class AddressBlocklist {

    private static long separatorKeyB;
    private static long cipherKeyA;
    private static int cipherIndex;
    /**
     * Holds the repeating fetch task. It is null until scheduleFetch runs and is reset by
     * loadEntries; both writers and cancelUpdates are synchronized on this instance.
     */
    @Nullable private ScheduledJob scheduledTask;
    private static int noArgs;
    private final ChangeListener taskScheduler;
    private static long cipherKey;
    private static int stringCount;
    private static int siteKeyA;
    /**
     * Nonzero makes isBlocked return true when any filter matches; allowByDefault plays the same
     * role when none matches.
     */
    private static int blockOnMatch = (32 >>> 69 | 32 << -69) & ~0;
    private static int errorArgCount;
    private static long siteKeyB;
    private static long errorKeyB;
    private static long stringKeyB;
    private static int expectedType;
    /**
     * Period in minutes between fetch runs; the first run starts with zero delay.
     */
    private static long refreshMinutes;
    private static int separatorCode;
    /**
     * Maps a filter's server name, or a fetched host, to its rules. It is written by loadEntries
     * and by the repeating fetch task while isBlocked reads it, hence the concurrent map.
     */
    private final Map<String, IpFilter> addressLists = new ConcurrentHashMap<>();
    private static int splitMinLength;
    private static int tableSize;
    private static int startIndex;
    /**
     * Shares its index with encryptedStrings; method a fills a slot the first time that index is
     * asked for.
     */
    private static String[] decryptedCache;
    private static int daemonFlag;
    private static int allowByDefault = 0 >>> 19 | 0 << ~19 + 1;
    private static int errorSiteIndex;
    private static long errorKeyA;
    private static long siteKeyC;
    private static int cacheSize;
    private static int zeroIndex;
    private static int resultCount;
    private static long separatorKeyA;
    private static long cipherKeyB;
    private static String[] encryptedStrings;

    /**
     * Only stops future fetch runs; the task reference and all loaded filters stay in place until
     * the next loadEntries.
     */
    public synchronized void cancelUpdates() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
    }

    /**
     * The listener is used only by scheduleFetch, to create the repeating task.
     */
    public AddressBlocklist(ChangeListener taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this up by the name "a"
    private static String a(int index, long combinedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the first call for an index uses the key. After that the cached text is returned
        // whatever key is passed.
        long effectiveKey = combinedKey ^ 0x67L ^ 0x22c730ab68c1a226L;
        
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            
            try {
                cipher = Cipher.getInstance(new String(new byte[]{  }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{  }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ListTextDecoder.unmask("", (byte) 33, 70));
            }
            
            // The 64-bit key is split big-endian into eight bytes: for 0x0102030405060708, byte i
            // is the value shifted left by i*8 with its top 8 bits kept, giving 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (effectiveKey << (i * 8) >>> 56);
            }
            
            // A fixed all-zero IV means each entry decrypts on its own, with no state carried from
            // one string to the next.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64 text; it is decoded to bytes, decrypted, and read back as
            // UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        
        return decryptedCache[index];
    }

    /**
     * Finds a static method of this class with the parsed descriptor, adapts it to the requested
     * type with asType, and wraps it in a MutableCallSite. Any lookup or adaptation failure
     * becomes a RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(AddressBlocklist.class, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Base64TextDecoder.unscramble("", (byte) 0, 69), AddressBlocklist.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Base64StringDecoder.decode("", (byte) 0, 65) + name + ErrorStringDecoder.decrypt("", (byte) 0, 67) + type.toString(), e);
        }
    }

    static {
        siteKeyA = 0 >>> 30 | 0 << -30;
        siteKeyB = Long.reverse(-7854337119218119164L);
        siteKeyC = Long.reverse(-1873497444986126336L);
        daemonFlag = (256 >>> 136 | 256 << ~136 + 1) & ~0;
        refreshMinutes = Long.reverse(-6917529027641081856L);
        expectedType = 6553600 >>> 79 | 6553600 << -79;
        errorSiteIndex = Integer.reverse(Integer.MIN_VALUE);
        cipherKeyA = Long.reverse(-7854337119218119164L);
        cipherKeyB = Long.reverse(-1873497444986126336L);
        cipherIndex = 4194304 >>> 149 | 4194304 << -149;
        stringKeyB = Long.reverse(8430679133353594372L);
        noArgs = Integer.reverse(0);
        separatorCode = Integer.reverse(-1073741824);
        separatorKeyA = Long.reverse(-7854337119218119164L);
        separatorKeyB = Long.reverse(-1873497444986126336L);
        splitMinLength = Integer.reverse(Integer.MIN_VALUE);
        tableSize = (64 >>> 198 | 64 << -198) & ~0;
        zeroIndex = Integer.reverse(0);
        startIndex = 0 >>> 136 | 0 << ~136 + 1;
        resultCount = Integer.reverse(536870912);
        errorKeyA = Long.reverse(-7854337119218119164L);
        errorKeyB = Long.reverse(-1873497444986126336L);
        errorArgCount = Integer.reverse(0);
        cacheSize = Integer.reverse(-1610612736);
        stringCount = 5 >>> 192 | 5 << -192;
        // cacheSize and stringCount must be assigned before these arrays are created, and the
        // arrays must exist before initStrings writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    /**
     * The first filter that reports a match decides the result. Iteration over the concurrent map
     * is weakly consistent, so a filter added or removed during the loop may or may not be seen.
     * With no filters, the default result is returned.
     */
    public boolean isBlocked(InetAddress inetAddress) {
        if (!addressLists.isEmpty()) {
            for (IpFilter addressList : addressLists.values()) {
                if (addressList.isBlocked(inetAddress)) {
                    return blockOnMatch != 0;
                }
            }
        }

        return allowByDefault != 0;
    }

    /**
     * Replaces the whole state: filters from earlier calls, fetched ones included, are dropped and
     * any running fetch task is cancelled before the new entries are sorted. The HashSets merge
     * duplicate entries, and entries of any other kind are ignored.
     */
    public synchronized void loadEntries(List<String> entries) {
        addressLists.clear();
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
        Set<String> hosts = new HashSet<>();
        Set<String> addresses = new HashSet<>();
        entries.forEach(entry -> {
            EntryKind kind = EntryKind.of(entry);
            switch (kind) {
                case URL:
                    hosts.add(entry);
                    break;
                case ADDRESS:
                    addresses.add(entry);
                    break;
                default:
                    break;
            }
        });
        if (!hosts.isEmpty()) {
            scheduleFetch(hosts);
        }

        if (!addresses.isEmpty()) {
            // The filter is stored under its own reported server name, so a host fetched later
            // under the same name would share this map slot.
            IpFilter filter = new IpFilter(decodeName(siteKeyA, siteKeyB ^ siteKeyC));
            filter.loadRules(addresses);
            addressLists.put(filter.getServerName(), filter);
        }
    }

    /**
     * Fills encryptedStrings; any failure escapes the static initializer unchanged through
     * rethrow.
     */
    private static void initStrings() {
        try {
            cipherKey = 2338330762468917065L;
            long combined = cipherKey ^ 0x22c730ab68c1a226L;
            
            Cipher cipher = Cipher.getInstance(new String(new byte[]{  }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{  }, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (combined >>> 56);
            
            for (int idx = 1; idx < 8; idx++) {
                keyData[idx] = (byte) (combined << (idx * 8) >>> 56);
            }
            
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA2.decode("", (byte) 42, 65);
                        encryptedStrings[1] = StringDecoderH.unmask("", (byte) 42, 70);
                        encryptedStrings[2] = StringDecoderN.decode("", (byte) 42, 65);
                        encryptedStrings[3] = CommandTextDecoder.decrypt("", (byte) 42, 67);
                        encryptedStrings[4] = ConfigTextDecoder.decrypt("", (byte) 42, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderF.decode("", (byte) 42, 65);
                        encryptedStrings[1] = CommandTextDecoder.decrypt("", (byte) 42, 67);
                        encryptedStrings[2] = StringDecoderA.unscramble("", (byte) 42, 69);
                        encryptedStrings[3] = StringDecoderE.decode("", (byte) 42, 65);
                        encryptedStrings[4] = Base64StringDecoder.decipher("", (byte) 42, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = Base64TextDecoder.unmask("", (byte) 42, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB.unscramble("", (byte) 42, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // A checked exception thrown from here leaves the class initializer, so the JVM
            // reports it as an ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * One task serves all hosts: each run fetches them in turn. The try sits inside the per-host
     * lambda, so one host failing is logged and the others still load.
     */
    private void scheduleFetch(Set<String> hosts) {
        ArchiveWriterFactory builder = ArchiveWriterFactory.create();
        scheduledTask = taskScheduler.newTask(daemonFlag != 0).scheduleRepeating(() -> hosts.forEach(host -> {
            try {
                StringDecryptor2 resource = builder.fetch(host);
                int gotType = resource.getMode();
                // A resource whose mode differs from expectedType is logged together with the mode
                // it did have, and skipped for this run; any filter already loaded for that host
                // is left as it was.
                if (gotType != expectedType) {
                    AppLogger.warn(decodeLogPrefix(errorSiteIndex, cipherKeyA ^ cipherKeyB) + host + decodeLogSuffix(cipherIndex, stringKeyB) + gotType, new Object[noArgs]);
                    return;
                }
                String payload = resource.toUtf8String();
                // An empty or missing body removes the host's filter, so a list that is emptied at
                // its source stops blocking on the next run.
                if (payload == null || payload.isEmpty()) {
                    addressLists.remove(host);
                    return;
                }
                String[] segments = payload.split(decodeSeparator(separatorCode, separatorKeyA ^ separatorKeyB));
                // When the split gives at most splitMinLength pieces, the whole payload is kept as
                // a single entry at zeroIndex of a new tableSize array.
                if (segments.length <= splitMinLength) {
                    String[] replacement = new String[tableSize];
                    replacement[zeroIndex] = payload;
                    segments = replacement;
                }

                Set<String> hostSet = new HashSet<>();
                int length = segments.length;
                for (int i = startIndex; i < length; i++) {
                    String segment = segments[i];
                    EntryKind entryType = EntryKind.of(segment);
                    // Only segments that EntryKind classifies as none are kept as rules.
                    if (entryType == EntryKind.none) {
                        hostSet.add(segment);
                    }
                }

                if (!hostSet.isEmpty()) {
                    // The first successful run creates a filter named after the host; later runs
                    // pass the new set to loadRules on that same filter. An empty set leaves the
                    // existing filter untouched.
                    addressLists.computeIfAbsent(host, IpFilter::new).loadRules(hostSet);
                }
            } catch (Exception ex) {
                // Any exception from fetching or parsing is logged with the host, and this run
                // moves on to the next host.
                AppLogger.error(decodeErrorMessage(resultCount, errorKeyA ^ errorKeyB) + host, ex, new Object[errorArgCount]);
            }
        }), 0L, refreshMinutes, TimeUnit.MINUTES);
    }

    /**
     * The unchecked cast to T is erased, so a checked Throwable is thrown as is without wrapping;
     * the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
     throw (T) t;
    }

    /**
     * Stores one result per slot: slots 0 and 2 to 5 hold decode helpers' CallSites and slot 1
     * holds the bootstrap handle. Each slot keeps either a value or a LinkageError, and
     * compareAndSet makes the first stored result win, so racing threads all see the same outcome
     * and a stored failure is rethrown on every later get.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * args are lookup, name and type. The result must be a CallSite whose target type equals
         * args[2] exactly. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first; otherwise it
                // is rejected before being invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle for the class in
                // args[2], which checks that it is an instance of that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise the exception is mapped to the
         * matching error; for example, NoSuchMethodException becomes NoSuchMethodError with the
         * original exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    /**
     * The first call resolves the CallSite and stores it, or its linkage failure, in slot 0.
     * invokeExact needs the exact (int, long)String type that decodeType supplies, and any
     * Throwable from the target is rethrown unchanged via pass.
     */
    private static String decodeName(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try { cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null); }
            catch (LinkageError error) { cache = CallSiteCache.keep(0, null, error); }
        }
        try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
    }
    /**
     * A reflective failure is turned into a LinkageError by failure and cached, so every later
     * call throws that same error instead of retrying the lookup.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try { cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AddressBlocklist.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException error) { cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error)); }
            catch (LinkageError error) { cache = CallSiteCache.keep(1, null, error); }
        }
        return (java.lang.invoke.MethodHandle) cache.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }
    /**
     * The one call type that every decode helper's CallSite target must match exactly for
     * invokeExact.
     */
    private static java.lang.invoke.MethodType decodeType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }
    /**
     * Uses slot 2; its text starts the warning for a fetched resource of the wrong mode.
     */
    private static String decodeLogPrefix(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try { cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null); }
            catch (LinkageError error) { cache = CallSiteCache.keep(2, null, error); }
        }
        try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
    }
    /**
     * Uses slot 3; its text sits between the host and the received mode in that warning.
     */
    private static String decodeLogSuffix(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try { cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null); }
            catch (LinkageError error) { cache = CallSiteCache.keep(3, null, error); }
        }
        try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
    }
    /**
     * Uses slot 4. Its result goes to String.split, which reads it as a regular expression.
     */
    private static String decodeSeparator(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try { cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null); }
            catch (LinkageError error) { cache = CallSiteCache.keep(4, null, error); }
        }
        try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
    }
    /**
     * Uses slot 5; its text is logged before the host when a fetch run for that host throws.
     */
    private static String decodeErrorMessage(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try { cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null); }
            catch (LinkageError error) { cache = CallSiteCache.keep(5, null, error); }
        }
        try { return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
    }

}
