/*
 * Keeps blocked-address groups in a concurrent map keyed by label and answers whether an
 * InetAddress falls in any of them. reload sorts raw lines into address entries, which form one
 * inline group, and URL entries, which a scheduled task fetches repeatedly and turns into one
 * group per URL. The split pattern, log text and inline group label come from the decodeSite
 * methods. Each links a MutableCallSite once through a bootstrap handle cached in CallSiteCache,
 * ending at the static method a, which decrypts and caches entries of encodedStrings. The static
 * initializer must set every key field and fill encodedStrings before any of these calls.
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
 * reload and shutdown lock the instance, but isBlocked and the refresh task use the concurrent
 * groups map without that lock, so lookups can see a group while a refresh is loading it.
 */
public class AddressMatcher {
    private static long prefixKeyHigh;
    private static int firstIndex;
    private static int maxSingleLength;
    private static long messageKeyHigh;
    private static long splitKeyHigh;
    /**
     * Value isBlocked turns into its result when some group matches; blockResult plays the same
     * part when none does.
     */
    private static int allowResult = (1073741824 >>> 30 | 1073741824 << ~30 + 1) & ~0;
    /**
     * Lazy cache of decrypted text, filled by a at the same index as encodedStrings and sized by
     * poolLimit in the static initializer.
     */
    private static String[] decodedStrings;
    private static long prefixKeyLow;
    private static long cipherKeySeed;
    private static int messageMask;
    private static int stringPoolSize;
    /**
     * Supplies the scheduler that runs the periodic list fetch.
     */
    private final AntibotServices context;
    /**
     * Handle returned by the scheduler for the fetch task; it stays null while the latest reload
     * found no URL entries.
     */
    @Nullable private GuardedSession refreshTask;
    private static long groupKeyB;
    private static int blockResult = Integer.reverse(0);
    private static int messageKeyMask;
    private static long messageKeyLow;
    private static long splitKeyLow;
    private static String[] encodedStrings;
    private static long groupKeyA;
    /**
     * Keys are either a fetched URL id, for downloaded lists, or the label of the single inline
     * group built by reload.
     */
    private final Map<String, BlockedAddressGroup> groups = new ConcurrentHashMap<>();
    /**
     * Period in minutes between fetch runs; the first run has no delay.
     */
    private static long refreshMinutes;
    private static int splitPatternKey;
    private static int listCapacity;
    private static int groupTypeKey = 0 >>> 7 | 0 << -7;
    private static int logMask;
    private static int startIndex;
    private static int sizeThreshold;
    private static int asyncFlag;
    private static int poolLimit;
    private static int sizeFlag;
    private static int logKey;

    public AddressMatcher(AntibotServices context) {
        this.context = context;
    }

    /**
     * Does nothing when no fetch task is stored; otherwise calls start on the stored handle under
     * the instance lock.
     */
    public synchronized void shutdown() {
        if (refreshTask != null) {
            refreshTask.start();
        }
    }

    /**
     * One task walks every id on each run, and all runs share the single BootstrapFactory created
     * here.
     */
    private void scheduleRefresh(Set<String> refreshIds) {
        BootstrapFactory requestContext = BootstrapFactory.create();
        refreshTask = context.getScheduler().schedule(asyncFlag != 0, () -> refreshIds.forEach(id -> {
            try {
                HttpResponse response = requestContext.parse(id);
                int status = response.getMode();
                // Only a status equal to sizeThreshold is parsed; any other status is logged with
                // the id and leaves that id's group unchanged.
                if (status == sizeThreshold) {
                    String list = response.asString();
                    // A null or empty body drops the group for this id, so lookups stop using a
                    // list that was fetched before.
                    if (list != null && !list.isEmpty()) {
                        String[] rawLines = list.split(decodeSite2(splitPatternKey, splitKeyHigh ^ splitKeyLow));
                        // When splitting yields at most maxSingleLength pieces, the whole body is
                        // placed at firstIndex of a fresh array of listCapacity slots and the
                        // other slots stay null.
                        if (rawLines.length <= maxSingleLength) {
                            rawLines = new String[listCapacity];
                            rawLines[firstIndex] = list;
                        }
                        Set<String> refreshedGroup = new HashSet<>();
                        // Scanning starts at startIndex, so entries before it are skipped.
                        for (int index = startIndex; index < rawLines.length; index++) {
                            String raw = rawLines[index];
                            // Only address entries are kept; URL entries inside a fetched list are
                            // not fetched in turn.
                            if (EntryType.classify(raw) == EntryType.ADDRESS) {
                                refreshedGroup.add(raw);
                            }
                        }
                        // A body with no address entries leaves any earlier group for this id in
                        // place rather than removing it.
                        if (!refreshedGroup.isEmpty()) {
                            // The group is created under the id on the first useful fetch, and
                            // later runs reload hosts into that same object.
                            BlockedAddressGroup safeGroup = groups.computeIfAbsent(id, BlockedAddressGroup::new);
                            safeGroup.loadHosts(refreshedGroup);
                        }
                    } else {
                        groups.remove(id);
                    }
                } else {
                    ConsoleLogger.log(decodeSite0(sizeFlag, prefixKeyHigh ^ prefixKeyLow) + id + decodeSite1(messageKeyMask & messageMask, messageKeyHigh) + status);
                }
            } catch (Exception e) {
                ConsoleLogger.log(decodeSite3(logKey & logMask, messageKeyLow) + id, e);
            }
        }), 0L, refreshMinutes, TimeUnit.MINUTES);
    }

    /**
     * Clears all groups and handles the old fetch task before classifying, so groups from the
     * previous configuration are gone before the new ones load.
     */
    public synchronized void reload(List<String> rawLines) {
        groups.clear();

        if (refreshTask != null) {
            refreshTask.start();
            refreshTask = null;
        }

        Set<String> refreshIds = new HashSet<>();
        Set<String> group = new HashSet<>();
        // Each line is classified once; types other than URL and ADDRESS are ignored, and
        // duplicate lines collapse in the two sets.
        rawLines.forEach(line -> {
            EntryType type = EntryType.classify(line);
            switch (type) {
                case URL: {
                    refreshIds.add(line);
                    break;
                }
                case ADDRESS: {
                    group.add(line);
                    break;
                }
                default:
                    break;
            }
        });

        // No fetch task is scheduled when the lines hold no URL entries, so refreshTask stays
        // null.
        if (!refreshIds.isEmpty()) {
            scheduleRefresh(refreshIds);
        }

        // All inline addresses share one group whose label comes from decodeSite4; when there are
        // none, no inline group is added.
        if (!group.isEmpty()) {
            BlockedAddressGroup newGroup = new BlockedAddressGroup(decodeSite4(groupTypeKey, groupKeyA ^ groupKeyB));
            newGroup.loadHosts(group);
            groups.put(newGroup.getLabel(), newGroup);
        }
    }

    /**
     * Returns on the first matching group without checking the rest; iteration over the concurrent
     * map's values may or may not see groups added during the scan.
     */
    public boolean isBlocked(InetAddress address) {
        if (!groups.isEmpty()) {
            for (BlockedAddressGroup blockedAddressGroup : groups.values()) {
                if (blockedAddressGroup.isBlocked(address)) {
                    return allowResult != 0;
                }
            }
        }
        return blockResult != 0;
    }

    // Looked up by the name "a" in createCallSite.
    private static String a(int index, long seed) throws
            InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The seed from the call site is mixed with two fixed constants, so one index decrypts
        // differently when the seed differs.
        long decodeKey = seed ^ 0x67L ^ 0x99a7da652a3f21acL;

        // Only the first call for an index decrypts; later calls return the cached string, and an
        // index outside the array throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            // Initialize decryption cipher
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown unchecked, so callers
                // see a RuntimeException instead of a checked exception.
                throw new RuntimeException(DeobfuscationUtil.unmask("", (byte) 92, 70));
            }

            // Create key bytes from long
            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order, for example 0x0102030405060708L gives
            // the bytes 01, 02 and so on up to 08.
            keyBytes[0] = (byte) (decodeKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (decodeKey << (i * 8) >>> 56);

            // DESKeySpec reads the eight key bytes, and the IV is a fresh eight-byte array.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Decrypt string
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Runs once from the static initializer after both string arrays exist; any Throwable is
     * rethrown unchecked, which makes class initialization fail.
     */
    private static void initStrings() {
        try {
            cipherKeySeed = -2729168548618452637L;
            // This key uses the fixed cipherKeySeed only, while a also mixes in the seed passed by
            // each call site.
            long decodeKey = cipherKeySeed ^ 0x99a7da652a3f21acL;

            // Initialize decryption cipher
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Create key bytes from long
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decodeKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (decodeKey << (i * 8) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int rounds = 1;
            for (int iteration = 0; iteration < rounds; ++iteration) {
                switch (iteration) {
                    case 0: {
                        encodedStrings[0] = MessageStringDC.decode("", (byte) 20, 68);
                        encodedStrings[1] = MessageStringQ.decode("", (byte) 20, 68);
                        encodedStrings[2] = MessageStringDe.unpack("", (byte) 20, 67);
                        encodedStrings[3] = CallSiteCacheC.unmask("", (byte) 20, 70);
                        encodedStrings[4] = MessageStringC.decode("", (byte) 20, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DeobfuscationUtil.restore("", (byte) 20, 66);
                        encodedStrings[1] = CallSiteDC.unmask("", (byte) 20, 70);
                        encodedStrings[2] = MessageStringSource.decipher("", (byte) 20, 69);
                        encodedStrings[3] = MessageStringStore.unpack("", (byte) 20, 67);
                        encodedStrings[4] = MessageStringTable.unmask("", (byte) 20, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MessageStringPool.decipher("", (byte) 20, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = DeobfuscationUtil.reveal("", (byte) 20, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static {
        groupKeyA = Long.reverse(-4142266071722752933L);
        groupKeyB = Long.reverse(-1873497444986126336L);
        asyncFlag = Integer.reverse(Integer.MIN_VALUE);
        refreshMinutes = Long.reverse(-6917529027641081856L);
        sizeThreshold = 1638400 >>> 173 | 1638400 << -173;
        sizeFlag = (4194304 >>> 118 | 4194304 << ~118 + 1) & ~0;
        prefixKeyHigh = Long.reverse(-4142266071722752933L);
        prefixKeyLow = Long.reverse(-1873497444986126336L);
        messageKeyMask = (64 >>> 165 | 64 << -165) & ~0;
        messageMask = Integer.reverse(-1);
        messageKeyHigh = Long.reverse(2342917391690761307L);
        splitPatternKey = Integer.reverse(-1073741824);
        splitKeyHigh = Long.reverse(-4142266071722752933L);
        splitKeyLow = Long.reverse(-1873497444986126336L);
        maxSingleLength = (2 >>> 97 | 2 << -97) & ~0;
        listCapacity = (1024 >>> 74 | 1024 << -74) & ~0;
        firstIndex = Integer.reverse(0);
        startIndex = (0 >>> 103 | 0 << ~103 + 1) & ~0;
        logKey = Integer.reverse(536870912);
        logMask = (-1 >>> 213 | -1 << ~213 + 1) & ~0;
        messageKeyLow = Long.reverse(2342917391690761307L);
        poolLimit = Integer.reverse(-1610612736);
        stringPoolSize = 167772160 >>> 217 | 167772160 << ~217 + 1;
        // Both arrays are sized from the constants set just above, so they must be assigned before
        // these lines.
        decodedStrings = new String[poolLimit];
        encodedStrings = new String[stringPoolSize];
        initStrings();
    }

    /**
     * Binds static method a, found by name, with the descriptor built here, adapts it to the
     * requested type with asType and wraps it in a MutableCallSite; a failed lookup becomes a
     * RuntimeException whose message includes the name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AddressMatcher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageC.decipher("", (byte) 125, 69), AddressMatcher.class.getClassLoader
            ())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(ByteStringReader.unmask("", (byte) 125, 70) + name + SecurityManagerC.decode(
                    "", (byte) 125, 68) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable leave without being declared; it never returns
     * normally, and the return type lets callers write throw in front of it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0; the first caller links the site and later calls reuse it, while a LinkageError
     * from linking is cached and rethrown by every later get.
     */
    private static String decodeSite0(int i, long j) {
        CallSiteCache linked = CallSiteCache.cells.get(0);

        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkError) {
                linked = CallSiteCache.keep(0, null, linkError);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which
            // decodeSiteType supplies and CallSiteCache.site checks.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            CallSiteCache.<RuntimeException>pass(t);
            // Never reached, since pass always throws.
            return null;
        }
    }

    /**
     * Uses slot 1, shared by all five decodeSite methods; a reflective failure is turned into a
     * LinkageError by failure and cached, so the lookup is never retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);

        if (linked == null) {
            try {
                MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(
                        AddressMatcher.class, "", bootstrapType());
                linked = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError le) {
                linked = CallSiteCache.keep(1, null, le);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the usual bootstrap shape of Lookup, name and MethodType returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] paramTypes = new Class[3];
        paramTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Matches the (int, long) parameters that the decodeSite methods pass on and that a takes.
     */
    private static MethodType decodeSiteType() {
        Class[] paramTypes = new Class[2];
        paramTypes[0] = int.class;
        paramTypes[1] = long.class;
        return java.lang.invoke.MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Same linking pattern as decodeSite0, using slot 2.
     */
    private static String decodeSite1(int i, long j) {
        CallSiteCache linked = CallSiteCache.cells.get(2);

        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkError) {
                linked = CallSiteCache.keep(2, null, linkError);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            CallSiteCache.<RuntimeException>pass(t);
            return null;
        }
    }

    /**
     * Same linking pattern, using slot 3; its result is the split pattern used by the fetch task.
     */
    private static String decodeSite2(int i, long j) {
        CallSiteCache linked = CallSiteCache.cells.get(3);

        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkError) {
                linked = CallSiteCache.keep(3, null, linkError);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            CallSiteCache.<RuntimeException>pass(t);
            return null;
        }
    }

    /**
     * Same linking pattern, using slot 4; its result prefixes the log line for a failed fetch.
     */
    private static String decodeSite3(int i, long j) {
        CallSiteCache linked = CallSiteCache.cells.get(4);

        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkError) {
                linked = CallSiteCache.keep(4, null, linkError);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            CallSiteCache.<RuntimeException>pass(t);
            return null;
        }
    }

    /**
     * Same linking pattern, using slot 5; its result is the label of the inline address group.
     */
    private static String decodeSite4(int i, long j) {
        CallSiteCache linked = CallSiteCache.cells.get(5);

        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError linkError) {
                linked = CallSiteCache.keep(5, null, linkError);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            CallSiteCache.<RuntimeException>pass(t);
            return null;
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError that linking raised; slot 0
     * and slots 2 to 5 hold call sites and slot 1 holds the bootstrap handle.
     */
    private static final class CallSiteCache {
        // One slot per linked call site, plus one for the bootstrap handle.
        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win, so the returned entry can be another thread's
         * and the argument is then discarded.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A stored error takes precedence over the value and is thrown on every call.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts only a CallSite whose
         * target type equals the requested type; Errors pass through unchanged and anything else
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle linkHandle, Object... args) {
            try {
                Object result = linkHandle.invokeWithArguments(args);

                if (result instanceof CallSite callSite) {
                    if (callSite.getTarget().type().equals(args[2]))
                        return result;
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters; it then converts the bootstrap result to the Class passed as the third
         * argument through an identity handle.
         */
        static Object constant(MethodHandle linkHandle, Object... args) {
            try {
                Class<?> constantType;

                if (linkHandle.type().parameterCount() < 2 || linkHandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                constantType = (Class) args[2];
                Object result = linkHandle.invokeWithArguments(args);
                return java.lang.invoke.MethodHandles.identity(constantType).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the reflective exception maps to
         * the matching error, for example NoSuchMethodException to NoSuchMethodError, and any
         * other kind maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError linkError;

            if (thrown.getCause() instanceof LinkageError) {
                return ((LinkageError) thrown.getCause());
            }
            linkError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkError = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause when present, else the reflective exception itself,
            // so the stack trace still shows the lookup failure.
            linkError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkError;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the decodeSite methods after a failed
         * invoke.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
