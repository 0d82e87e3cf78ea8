/*
 * Keeps a map of address filters, keyed by name or URL, and answers whether an InetAddress falls
 * into any of them. load sorts each configured entry with EntryKind.classify. Entries of one kind
 * are treated as URLs: a repeating scheduled task fetches each one, splits the body, and installs
 * or replaces that URL's filter. Entries of the other kind are gathered into one filter that is
 * added directly. Filters live in a ConcurrentHashMap, so the refresh task can update them while
 * isBlocked reads from other threads. Text such as log messages, the split pattern and a filter
 * name comes from static methods that link and cache a call site on first use, then return the
 * string it produces from an int index and a long key.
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

import lombok.RequiredArgsConstructor;

/**
 * Lombok builds a constructor only for the final field that has no initializer, so it takes just
 * the scheduler; filters is already set.
 */
@RequiredArgsConstructor
public class ProxyCheckTask {

    /**
     * matched and notMatched are the ints isBlocked turns into its answer by comparing them with
     * zero.
     */
    private static int matched = (1048576 >>> 20 | 1048576 << ~20 + 1) & ~0;
    private static int notMatched;
    /**
     * Index and key passed to decodeCipherKey; the result names the filter load builds directly,
     * and its getHostName() then keys it in filters.
     */
    private static int filterNameIndex;
    private static long filterNameKey;
    /**
     * Turned into a boolean by comparing with zero, then passed to scheduler.newTask.
     */
    private static int asyncFlag;
    /**
     * Interval, in minutes, between refresh runs.
     */
    private static long refreshPeriod;
    /**
     * The only response status accepted; any other status logs a warning and skips that URL for
     * the run.
     */
    private static int httpOk;
    /**
     * In each index/key/mask triple, the key is XORed with the mask before the call, so neither
     * field alone is the argument the decoder sees.
     */
    private static int statusPrefixIndex;
    private static long statusPrefixKey;
    private static long statusPrefixMask;
    private static int statusSuffixIndex;
    private static long statusSuffixKey;
    private static long statusSuffixMask;
    /**
     * Size of the Object[] passed as format arguments to Log.warn; Integer.reverse(0) is 0, so the
     * array is empty.
     */
    private static int noArgs;
    /**
     * Index and key for the regex that splits a downloaded body into candidate entries.
     */
    private static int separatorIndex;
    private static long separatorKey;
    /**
     * When a split yields at most this many parts, the body is instead placed whole into a new
     * array of length wrappedLength, at wrappedIndex.
     */
    private static int maxUnsplitParts;
    private static int wrappedLength;
    private static int wrappedIndex;
    /**
     * First index scanned in the split parts; the shift expression on 0 leaves it 0.
     */
    private static int loopStart;
    private static int errorPrefixIndex;
    private static long errorPrefixKey;
    private static long errorPrefixMask;
    /**
     * Size of the Object[] given to Log.error; shifting 0 leaves it 0, so the array is empty.
     */
    private static int noErrorArgs;
    /**
     * Both table sizes come from the same expression, so the decrypted cache and the encrypted
     * table line up index by index.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * Key material for initStrings: XORed with a fixed constant to form the 64-bit value whose
     * bytes make the DES key.
     */
    private static long seed;
    /**
     * Cache for method a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per index, filled by initStrings and read by a.
     */
    private static String[] encryptedStrings;

    private final Map<String, AddressFilter> filters = new ConcurrentHashMap<>();
    @Nullable
    private ScheduledTask refreshTask;
    private final TaskScheduler scheduler;

    // constants are stored in encoded form and computed at class load
    static {
        notMatched = (0 >>> 161 | 0 << -161) & ~0;
        filterNameIndex = (0 >>> 46 | 0 << -46) & ~0;
        filterNameKey = Long.reverse(-8232662885283949448L);
        asyncFlag = Integer.reverse(Integer.MIN_VALUE);
        refreshPeriod = Long.reverse(-6917529027641081856L);
        httpOk = (204800 >>> 42 | 204800 << -42) & ~0;
        statusPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        statusPrefixKey = Long.reverse(-7367971756828814216L);
        statusPrefixMask = Long.reverse(1441151880758558720L);
        statusSuffixIndex = Integer.reverse(1073741824);
        statusSuffixKey = Long.reverse(-7367971756828814216L);
        statusSuffixMask = Long.reverse(1441151880758558720L);
        noArgs = Integer.reverse(0);
        separatorIndex = (393216 >>> 145 | 393216 << ~145 + 1) & ~0;
        separatorKey = Long.reverse(-8232662885283949448L);
        maxUnsplitParts = Integer.reverse(Integer.MIN_VALUE);
        wrappedLength = (67108864 >>> 218 | 67108864 << -218) & ~0;
        wrappedIndex = Integer.reverse(0);
        loopStart = (0 >>> 179 | 0 << -179) & ~0;
        errorPrefixIndex = 8192 >>> 171 | 8192 << -171;
        errorPrefixKey = Long.reverse(-7367971756828814216L);
        errorPrefixMask = Long.reverse(1441151880758558720L);
        noErrorArgs = 0 >>> 100 | 0 << ~100 + 1;
        decryptedCount = Integer.reverse(-1610612736);
        encryptedCount = Integer.reverse(-1610612736);
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings
        // and a later reads both.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Returns on the first filter that matches; an empty map or no match falls through to
     * notMatched. Iterating ConcurrentHashMap values is weakly consistent, so a filter replaced
     * during the scan may be seen in either state.
     */
    public boolean isBlocked(InetAddress address) {
        if (!filters.isEmpty()) {
            for (AddressFilter filter : filters.values()) {
                if (filter.matches(address)) {
                    return matched != 0;
                }
            }
        }
        return notMatched != 0;
    }

    /**
     * Shares the lock with load, so cancelling cannot interleave with load replacing the task.
     * refreshTask is left set after cancel.
     */
    public synchronized void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
    }

    /**
     * Clears all filters and cancels any previous refresh first, so only one task feeds the map.
     * Ordinal 0 entries go to the refreshed set, ordinal 1 to the fixed set, and other kinds are
     * ignored. The HashSets collapse duplicates. For example, one entry of each kind yields one
     * scheduled task and one fixed filter.
     */
    public synchronized void load(List<String> list) {
        filters.clear();
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        Set<String> set = new HashSet<>();
        Set<String> set2 = new HashSet<>();
        list.forEach(name -> {
            switch (EntryKind.classify(name).ordinal()) {
                case 0: {
                    set.add(name);
                    break;
                }
                case 1: {
                    set2.add(name);
                    break;
                }
                default:
                    break;
            }
        });
        // With no URL-kind entries no task is scheduled, and refreshTask stays null from the
        // cancel step above.
        if (!set.isEmpty()) {
            this.scheduleRefresh(set);
        }
        if (!set2.isEmpty()) {
            // The fixed filter sits in the same map as the downloaded ones, so the next load
            // clears it with them.
            AddressFilter filter = new AddressFilter(ProxyCheckTask.decodeCipherKey(filterNameIndex, filterNameKey));
            filter.setHosts(set2);
            this.filters.put(filter.getHostName(), filter);
        }
    }

    // periodically downloads each list and replaces its filter with the entries found
    private void scheduleRefresh(Set<String> set) {
        // One client is created per load and reused by every run and every URL.
        WebClient client = WebClient.create();
        // The first run starts with zero delay, then repeats every refreshPeriod minutes; each run
        // walks all URLs in order.
        refreshTask = scheduler.newTask(asyncFlag != 0).repeat(() -> set.forEach(url -> {
            try {
                WebResponse response = client.get(url);
                int status = response.getStatusCode();
                // The return ends only this URL's lambda call; forEach goes on to the next URL,
                // and the filter from the last good fetch stays in place.
                if (status != httpOk) {
                    Log.warn(ProxyCheckTask.decodeLogPrefix(statusPrefixIndex, statusPrefixKey ^ statusPrefixMask) + url
                            + ProxyCheckTask.decodeLogSuffix(statusSuffixIndex, statusSuffixKey ^ statusSuffixMask) + status, new Object[noArgs]);
                    return;
                }
                String body = response.getBody();
                // A null or empty body removes this URL's filter. A non-empty body with no ADDRESS
                // entries leaves the old filter untouched, because of the isEmpty check below.
                if (body != null && !body.isEmpty()) {
                    String[] parts = body.split(ProxyCheckTask.decodeSplitRegex(separatorIndex, separatorKey));
                    // Any slots of the new array other than wrappedIndex stay null.
                    if (parts.length <= maxUnsplitParts) {
                        String[] wrapped = new String[wrappedLength];
                        wrapped[wrappedIndex] = body;
                        parts = wrapped;
                    }
                    Set<String> entries = new HashSet<>();
                    for (int index = loopStart; index < parts.length; index++) {
                        String part = parts[index];
                        // Only parts classified as ADDRESS are kept; anything else in the body is
                        // dropped without a log.
                        if (EntryKind.classify(part) == EntryKind.ADDRESS) {
                            entries.add(part);
                        }
                    }
                    if (!entries.isEmpty()) {
                        // computeIfAbsent creates the filter for this URL once; later runs call
                        // setHosts on the same object, so readers never see the key vanish during
                        // a refresh.
                        filters.computeIfAbsent(url, AddressFilter::new).setHosts(entries);
                    }
                } else {
                    filters.remove(url);
                }
            } catch (Exception e) {
                Log.error(ProxyCheckTask.decodeLogMessage(errorPrefixIndex, errorPrefixKey ^ errorPrefixMask) + url, e, new Object[noErrorArgs]);
            }
        }), 0L, refreshPeriod, TimeUnit.MINUTES);
    }

    /**
     * Uses slot 5. The first call links a call site of type (int,long)String through
     * bootstrapHandle. A LinkageError is stored in the slot, so every later call rethrows the same
     * error instead of relinking. invokeExact needs the exact int, long to String shape, which the
     * String cast and the argument types supply.
     */
    private static String decodeLogMessage(int charKey, long stringKey) {
        CallSiteCell status = CallSiteCell.cells.get(5);
        if (status == null) {
            try {
                status = CallSiteCell.keep(5, CallSiteCell.site(ProxyCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", ProxyCheckTask.decodeSiteType()), null);
            } catch (LinkageError error) {
                status = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)status.get()).getTarget().invokeExact(charKey, stringKey);
        } catch (Throwable throwable) {
            // pass throws the throwable unchanged, checked or not, without wrapping.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * (Lookup, String, MethodType)Object, the shape of bootstrapCallSite, used to look up the
     * bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Decrypts and caches the string at stringID. keyParam is XORed with two constants into a
     * 64-bit value, whose bytes, most significant first, form an 8-byte DES key. Cipher mode 2 is
     * Cipher.DECRYPT_MODE, with an all-zero IV. Without a lock, two threads may both decrypt one
     * index, but each stores the same text.
     */
    private static String a(int stringID, long keyParam) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptionKey = keyParam ^ 0x28L ^ 0x75b220f8ec9a236dL;
        if (decryptedStrings[stringID] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception, so
                // callers see no checked type for it.
                throw new RuntimeException(ArrayStringHelper.decrypt("", (byte)8, 68));
            }
            byte[] keyByte = new byte[8];
            keyByte[0] = (byte)(decryptionKey >>> 56);
            int i = 1;
            while (i < 8) {
                // Shifting left by i*8 and then unsigned right by 56 isolates the i-th byte from
                // the top. For 0x0102030405060708, i=1 gives 0x02 and i=7 gives 0x08.
                keyByte[i] = (byte)(decryptionKey << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
            ProxyCheckTask.decryptedStrings[stringID] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringID])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringID];
    }

    /**
     * Same link-once pattern as decodeLogMessage, on slot 3.
     */
    private static String decodeLogSuffix(int charKey, long stringKey) {
        CallSiteCell status = CallSiteCell.cells.get(3);
        if (status == null) {
            try {
                status = CallSiteCell.keep(3, CallSiteCell.site(ProxyCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", ProxyCheckTask.decodeSiteType()), null);
            } catch (LinkageError error) {
                status = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)status.get()).getTarget().invokeExact(charKey, stringKey);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same link-once pattern, on slot 0; load calls it to name the fixed filter.
     */
    private static String decodeCipherKey(int charKey, long stringKey) {
        CallSiteCell status = CallSiteCell.cells.get(0);
        if (status == null) {
            try {
                status = CallSiteCell.keep(0, CallSiteCell.site(ProxyCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", ProxyCheckTask.decodeSiteType()), null);
            } catch (LinkageError error) {
                status = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)status.get()).getTarget().invokeExact(charKey, stringKey);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that every decode method passes to site. A reflective
     * failure is converted by failure into the matching LinkageError, and that error is stored so
     * get() throws it on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell methodHandle = CallSiteCell.cells.get(1);
        if (methodHandle == null) {
            try {
                methodHandle = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ProxyCheckTask.class, "", ProxyCheckTask.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                methodHandle = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                methodHandle = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)methodHandle.get();
    }

    /**
     * Builds the DES key from seed the same way a does, then fills encryptedStrings. Runs once,
     * from the static initializer.
     */
    private static void initStrings() {
        try {
            seed = 2173506848893566361L;
            long secretKey = seed ^ 0x75b220f8ec9a236dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyByte = new byte[8];
            keyByte[0] = (byte)(secretKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyByte[i] = (byte)(secretKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecryptorB.decrypt("", (byte)116, 69);
                        encryptedStrings[1] = DescriptorDecoder.decrypt("", (byte)116, 65);
                        encryptedStrings[2] = KeyStrings.decrypt("", (byte)116, 67);
                        encryptedStrings[3] = StringDecoder4.decrypt("", (byte)116, 66);
                        encryptedStrings[4] = DescriptorDecoder.decrypt("", (byte)116, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = DecryptionErrors.decode("", (byte)116, 69);
                        encryptedStrings[1] = StringDecoder23.decrypt("", (byte)116, 65);
                        encryptedStrings[2] = StringDecoder11.decode("", (byte)116, 70);
                        encryptedStrings[3] = StringDecoder1.decrypt("", (byte)116, 70);
                        encryptedStrings[4] = StringDecoder3.decrypt("", (byte)116, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder2.decode("", (byte)116, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = ByteStringHelper.decrypt("", (byte)116, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure escapes unchanged through rethrow. The JVM wraps a non-Error as
            // ExceptionInInitializerError, and the class then cannot be used.
            throw ProxyCheckTask.rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable escapes without being declared. The
     * RuntimeException return type lets callers write throw rethrow(t), so the compiler sees the
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * (int,long)String; it must equal the types used at each invokeExact, or site rejects the call
     * site.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] ptypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    // binds each call site to the static string decryptor "a"
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        try {
            MethodHandle target = lookup.findStatic(ProxyCheckTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder3.decrypt("", (byte)87, 66), ProxyCheckTask.class.getClassLoader()));
            // asType adapts the target to the requested type, so site's check that the target type
            // equals info[2] passes.
            return new MutableCallSite(target.asType(invokedType));
        } catch (Exception e) {
            // The message carries the invoked name and type so a failed link can be traced to its
            // call.
            throw new RuntimeException(StringDecoder2.decrypt("", (byte)87, 66) + invokedName + ErrorMessages.decode("", (byte)87, 67) + invokedType.toString(), e);
        }
    }

    private static String decodeSplitRegex(int charKey, long stringKey) {
        CallSiteCell status = CallSiteCell.cells.get(4);
        if (status == null) {
            try {
                status = CallSiteCell.keep(4, CallSiteCell.site(ProxyCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", ProxyCheckTask.decodeSiteType()), null);
            } catch (LinkageError error) {
                status = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)status.get()).getTarget().invokeExact(charKey, stringKey);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeLogPrefix(int charKey, long stringKey) {
        CallSiteCell status = CallSiteCell.cells.get(2);
        if (status == null) {
            try {
                status = CallSiteCell.keep(2, CallSiteCell.site(ProxyCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", ProxyCheckTask.decodeSiteType()), null);
            } catch (LinkageError linkageError) {
                status = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)status.get()).getTarget().invokeExact(charKey, stringKey);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    // caches each linked call site, or the error raised while linking it
    private static final class CallSiteCell {
        /**
         * Six fixed slots, one per method: 0 decodeCipherKey, 1 bootstrapHandle, 2
         * decodeLogPrefix, 3 decodeLogSuffix, 4 decodeSplitRegex, 5 decodeLogMessage.
         */
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first writer wins; a thread that loses the race gets
         * the stored cell back, so each slot is set at most once.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            CallSiteCell created = new CallSiteCell(value, error);
            cells.compareAndSet(cell, null, created);
            return cells.get(cell);
        }

        /**
         * A cell holding an error throws it on every call, so a failed link fails the same way
         * each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals info[2]. Errors pass through unchanged; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object ... info) {
            try {
                Object callSite = factory.invokeWithArguments(info);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a factory with at least two parameters and Lookup first. The factory's result
         * passes through identity for the class in info[2], which casts it to that class; a failed
         * cast is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle factory, Object ... info) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)info[2]).invoke(factory.invokeWithArguments(info));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as-is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default. The cause is set to the original's cause,
         * or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }

        static {
            // Created when CallSiteCell is first used; all slots start null, which the decode
            // methods read as not linked yet.
            cells = new AtomicReferenceArray<>(6);
        }
    }
}
