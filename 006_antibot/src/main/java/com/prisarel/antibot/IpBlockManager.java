/*
 * Keeps a set of named address filters and reports an InetAddress as blocked when any filter
 * matches it. update() rebuilds the set: each input line is classified by HandshakeState.parse.
 * HOSTNAME lines go straight into one local filter. IP lines are handed to a scheduled job that
 * looks each one up through TraceLog, splits the response into HOSTNAME entries and loads them
 * into a filter keyed by that line. Log texts and the local filter name come from the decodeSite
 * methods. Those link once, through bootstrap, to the static method a, which decrypts and caches
 * entries of encodedStrings that the static initializer fills.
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
 * Instances share the static string tables; only filters, config and serverTask are per instance.
 */
public class IpBlockManager {

    /**
     * Keyed by the looked-up line for scheduled filters and by getName() for the local one. A
     * concurrent map lets the scheduled job change entries while isBlocked reads them.
     */
    private final Map<String, AddressFilter> filters = new ConcurrentHashMap<>();
    private final AntiBotConfig config;
    /**
     * Handle of the job started by scheduleHosts; null when update found no IP lines.
     */
    private @Nullable ActionSource serverTask;

    /**
     * Returns true on the first matching filter and false when there are no filters. Iteration
     * over the concurrent map is weakly consistent, so a filter added or removed mid-call may or
     * may not be seen.
     */
    public boolean isBlocked(InetAddress address) {
        // Only a shortcut: the loop alone would also return false on an empty map.
        if (!filters.isEmpty()) {
            for (AddressFilter filter : filters.values()) {
                if (filter.isBlocked(address)) return true;
            }
        }
        return false;
    }

    /**
     * Schedules a single job that walks every given line on each run, with a 0 initial time
     * argument and rejectFlag as the further time argument, in minutes.
     */
    private void scheduleHosts(Set<String> urls) {
        TraceLog traceLog = TraceLog.getInstance();
        serverTask = config.getScheduler().schedule(true, () ->
                urls.forEach(url -> {
                    try {
                        // The return statements below leave only the lambda for this line, so
                        // forEach goes on to the next one.
                        ObfuscatedString response = traceLog.lookup(url);
                        int status = response.getFlags();
                        // A status other than blockedFlag logs a warning and keeps whatever filter
                        // this line already had.
                        if (status != blockedFlag) {
                            ErrorLogger.warn(decodeSite0(stageCode, allowedFlag) + url
                                    + decodeSite1(loopbackFlag & logFlag, logCode) + status);
                            return;
                        }
                        String responseString = response.asString();
                        // An empty or null body drops this line's filter, so its hosts stop being
                        // blocked.
                        if (responseString == null || responseString.isEmpty()) {
                            filters.remove(url);
                            return;
                        }
                        // When the split gives no more than fileFlag parts, the whole response is
                        // treated as a single entry.
                        String[] split = responseString.split(decodeSite2(logSeed, seedHigh ^ entries2));
                        if (split.length <= fileFlag) {
                            split = new String[]{responseString};
                        }
                        Set<String> hosts = new HashSet<>();
                        // Entries that parse as anything but HOSTNAME are dropped without a log.
                        for (String s : split) {
                            HandshakeState handshakeState = HandshakeState.parse(s);
                            if (handshakeState == HandshakeState.HOSTNAME) {
                                hosts.add(s);
                            }
                        }
                        // If no entry survives, the existing filter is left as it was, unlike the
                        // empty-body case that removes it.
                        if (!hosts.isEmpty()) {
                            filters.computeIfAbsent(url, AddressFilter::new).loadHosts(hosts);
                        }
                    } catch (Exception e) {
                        // Any failure is logged with the line, and the other lines in this run are
                        // still processed.
                        ErrorLogger.error(decodeSite3(emptySize, delayFlag ^ baseCount) + url, e);
                    }
                }), 0L, rejectFlag, TimeUnit.MINUTES);
    }

    // Decrypts the string at the given index once and caches it; bound to the call sites by name.
    private static String a(int key, long nonce)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                    InvalidKeySpecException,
                    BadPaddingException,
                    IllegalBlockSizeException {
        // The 64-bit DES key material comes from the caller's nonce XORed with two fixed
        // constants, so each call site must pass its own matching nonce.
        long cipherKey = nonce ^ 0x6cL ^ 0xef4572e11df6ffacL;
        // Decrypts only on the first request for an index. There is no lock, so concurrent first
        // calls may each decrypt and write the slot.
        if (decodedStrings[key] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory ends the call with an unchecked
                // exception, even though other checked errors are declared.
                throw new RuntimeException(ErrorMessages2.decrypt("", (byte) 80, 69));
            }
            // Splits the key big-endian into 8 bytes. For i = 1, shifting left by 8 moves the
            // second-highest byte to the top, and >>> 56 leaves just that byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (cipherKey << 8 * i >>> 56);
            // Uses an all-zero 8-byte IV. The same key-and-IV steps appear in initEncodedStrings.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64, decoded before decryption, and the plain bytes are read
            // as UTF-8.
            decodedStrings[key] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[key])), StandardCharsets.UTF_8);
        }
        return decodedStrings[key];
    }

    /**
     * Synchronized with reload so both never touch serverTask at once.
     */
    public synchronized void update(List<String> urls) {
        // Between this clear and the rebuild below, isBlocked returns false for every address.
        filters.clear();

        // The old job is reset and dropped so scheduleHosts can install a fresh one.
        if (serverTask != null) {
            serverTask.reset();
            serverTask = null;
        }

        Set<String> localServerList = new HashSet<>();
        Set<String> remoteServerList = new HashSet<>();

        urls.forEach(line -> {
            HandshakeState handshakeState = HandshakeState.parse(line);
            // Lines whose parse gives any other state are ignored.
            switch (handshakeState) {
                case IP: {
                    remoteServerList.add(line);
                    break;
                }
                case HOSTNAME: {
                    localServerList.add(line);
                    break;
                }
            }
        });

        // A job is scheduled only when at least one IP line exists.
        if (!remoteServerList.isEmpty()) {
            scheduleHosts(remoteServerList);
        }

        if (!localServerList.isEmpty()) {
            // All HOSTNAME lines share one filter whose name comes from decodeSite4.
            AddressFilter filter = new AddressFilter(decodeSite4(cipherKey & expiryDuration, entryFlag));
            filter.loadHosts(localServerList);
            // Stored under the filter's own name rather than a line, so the scheduled job never
            // removes it.
            filters.put(filter.getName(), filter);
        }
    }

    // Bootstrap that links each string call site to the cached decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The call site targets the static method found by the decoded name and descriptor.
            // asType adapts it to the type the caller asked for, and a mismatch throws.
            return new MutableCallSite(
                    lookup.findStatic(
                            IpBlockManager.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderE2.decode("", (byte) 117, 68),
                                    IpBlockManager.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type to help find which site failed.
            throw new RuntimeException(StringDecoderE.unmask("", (byte) 117, 65)
                    + name + StringDecoderE.decipher("", (byte) 117, 67)
                    + type.toString(),
                    e);
        }
    }

    /**
     * Only stores the config; no filters or job exist until update is called.
     */
    public IpBlockManager(AntiBotConfig config) {
        this.config = config;
    }

    /**
     * Resets the current job but, unlike update, neither clears filters nor drops the handle.
     */
    public synchronized void reload() {
        if (serverTask != null) {
            serverTask.reset();
        }
    }

    /**
     * Holds Base64 ciphertext at the same indexes that decodedStrings caches plain text for.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;

    /**
     * Sets stepSize and prepares a cipher the same way a() does, then fills the encoded table.
     */
    private static void initEncodedStrings() {
        try {
            stepSize = -8605657266481183599L;
            long cipherKey = stepSize ^ 0xef4572e11df6ffacL;
            Cipher instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (cipherKey << 8 * i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(
                    2,
                    secretKeyFactory.generateSecret(new DESKeySpec(bs)),
                    new IvParameterSpec(new byte[8]));
            int n = 1;
            // With n set to 1 the loop runs once with i equal to 0, which fills slots 0 to 4.
            for (int i = 0; i < n; i++) {
                switch (i) {
                    default:
                        break;
                    case 0:
                        encodedStrings[0] = ErrorMessages.decrypt("", (byte) 69, 69);
                        encodedStrings[1] = StringDecoderSeven.decipher("", (byte) 69, 67);
                        encodedStrings[2] = StringDecoderSeven.decrypt("", (byte) 69, 69);
                        encodedStrings[3] = StringDecoderN.decipher("", (byte) 69, 67);
                        encodedStrings[4] = StringDecoder2.reveal("", (byte) 69, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE.decode("", (byte) 69, 68);
                        encodedStrings[1] = ConfigStringDecoder.unscramble("", (byte) 69, 66);
                        encodedStrings[2] = StringCipherE.decode("", (byte) 69, 68);
                        encodedStrings[3] = ResourceStrings.unscramble("", (byte) 69, 66);
                        encodedStrings[4] = StringDecoderC3.reveal("", (byte) 69, 70);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorMessages3.decipher("", (byte) 69, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderE2.reveal("", (byte) 69, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to the erased T lets a checked throwable escape without a throws clause.
     * The return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Java keeps only the low five bits of an int shift count, so each of these shift pairs works
     * as a rotation of its literal.
     */
    private static int rules = 1024 >>> 74 | 1024 << ~74 + 1;
    private static int copyStart;
    private static int encodedStrings2 = (0 >>> 164 | 0 << ~164 + 1) & ~0;
    private static int defaultBlocked;
    private static int logFlag;
    private static int deferredFlag;
    private static int loopStart;
    private static int loopbackFlag;
    private static int cipherKey;
    private static int stageCode;
    private static int fileFlag;
    private static int blockedFlag;
    private static int zeroIndex;
    private static int startIndex;
    private static int emptySize;
    private static int expiryDuration;

    static {
        // Every field the string tables need is assigned here before the arrays are made.
        cipherKey = (0 >>> 163 | 0 << ~163 + 1) & ~0;
        expiryDuration = Integer.reverse(~0);
        entryFlag = Long.reverse(-4674027048056305391L);
        defaultBlocked = Integer.reverse(Integer.MIN_VALUE);
        rejectFlag = Long.reverse(~6917529027641081855L);
        blockedFlag = Integer.reverse(318767104);
        stageCode = Integer.reverse(Integer.MIN_VALUE);
        allowedFlag = Long.reverse(-4674027048056305391L);
        loopbackFlag = Integer.reverse(1073741824);
        logFlag = Integer.reverse(-1);
        logCode = Long.reverse(-4674027048056305391L);
        logSeed = Integer.reverse(-1 ^ 1073741823);
        seedHigh = Long.reverse(-8565137126104413935L);
        entries2 = Long.reverse(3891110078048108544L);
        fileFlag = Integer.reverse(Integer.MIN_VALUE);
        deferredFlag = (8 >>> 195 | 8 << ~195 + 1) & ~0;
        zeroIndex = ~-1 << 31;
        startIndex = Integer.reverse(0 ^ 0);
        emptySize = 512 >>> 71 | 512 << (1 | 0 | 0) - 72;
        delayFlag = Long.reverse(-8565137126104413935L);
        baseCount = Long.reverse(3891110078048108544L);
        loopStart = Integer.reverse(-1610612736);
        copyStart = (10485760 >>> 149 | 10485760 << ~149 + 1) & ~0;
        // Both arrays must exist before initEncodedStrings writes into encodedStrings, so that
        // call stays last.
        decodedStrings = new String[loopStart];
        encodedStrings = new String[copyStart];
        initEncodedStrings();
    }

    /**
     * These longs are assigned in the static block above, which Java allows for a plain assignment
     * before the declaration. Giving them an initializer would overwrite those values, since
     * initializers run in textual order.
     */
    private static long logCode;
    private static int logSeed;
    private static long seedHigh;
    private static long entries2;
    private static long entryFlag;
    private static long rejectFlag;
    private static long baseCount;
    private static long delayFlag;
    private static long allowedFlag;
    private static long stepSize;

    /**
     * Caches, per slot, either a linked object or the LinkageError from linking it, so each slot
     * is resolved at most once.
     */
    private static final class CallSiteCell {
        /**
         * Slot 1 holds the bootstrap handle; slots 0, 2, 3, 4 and 5 hold the call sites of
         * decodeSite0 to decodeSite4.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(6);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins through compareAndSet. Reading back the slot makes a losing thread
         * use the winner's cell.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every use, so a failed link stays failed.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals the requested type in arguments[2].
         * Anything else becomes a ClassCastException or WrongMethodTypeException, which is wrapped
         * as BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (result instanceof CallSite
                        && ((CallSite) result).getTarget().type().equals(arguments[2]))
                    return result;
                else if (!(result instanceof CallSite))
                    throw new ClassCastException();
                else
                    throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. It passes the
         * result through an identity handle of type arguments[2], which checks the type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception maps to the
         * matching error subtype, defaulting to IncompatibleClassChangeError, with the root cause
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(
                    e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as rethrow, used so invokeExact failures reach the caller
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            throw (T) fault;
        }
    }

    /**
     * Matches the (Lookup, String, MethodType) signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Looks up the bootstrap once and caches it, or the failure, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cached = CallSiteCell.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(
                                IpBlockManager.class,
                                "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException linkageFault) {
                cached = CallSiteCell.keep(1, null,
                        CallSiteCell.failure(linkageFault));
            } catch (LinkageError linkageFault) {
                cached = CallSiteCell.keep(1, null, linkageFault);
            }
        }
        // Throws the cached LinkageError if the lookup failed.
        return (MethodHandle) cached.get();
    }

    /**
     * Matches both a's signature and the decodeSite parameters, so asType in bootstrap needs no
     * conversion.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links slot 0 on first use, then calls the site's target with the given pair.
     */
    private static String decodeSite0(int p0, long p1) {
        CallSiteCell cached = CallSiteCell.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(0,
                        CallSiteCell.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError linkageFault) {
                cached = CallSiteCell.keep(0, null, linkageFault);
            }
        }
        try {
            // invokeExact demands that the call shape, two ints-and-long arguments cast to String,
            // equals (int,long)String. Changing a parameter type here breaks with
            // WrongMethodTypeException.
            return ((String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(p0, p1));
        } catch (Throwable siteFault) {
            throw CallSiteCell.pass(siteFault);
        }
    }

    /**
     * Same pattern as decodeSite0, cached in slot 2.
     */
    private static String decodeSite1(int p0, long p1) {
        CallSiteCell cached = CallSiteCell.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(2,
                        CallSiteCell.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError linkageFault) {
                cached = CallSiteCell.keep(2, null, linkageFault);
            }
        }
        try {
            return ((String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(p0, p1));
        } catch (Throwable siteFault) {
            throw CallSiteCell.pass(siteFault);
        }
    }

    /**
     * Same pattern, cached in slot 3; its result is the separator update's job splits on.
     */
    private static String decodeSite2(int p0, long p1) {
        CallSiteCell cached = CallSiteCell.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(3,
                        CallSiteCell.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError linkageFault) {
                cached = CallSiteCell.keep(3, null, linkageFault);
            }
        }
        try {
            return ((String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(p0, p1));
        } catch (Throwable siteFault) {
            throw CallSiteCell.pass(siteFault);
        }
    }

    /**
     * Same pattern, cached in slot 4.
     */
    private static String decodeSite3(int p0, long p1) {
        CallSiteCell cached = CallSiteCell.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(4,
                        CallSiteCell.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError linkageFault) {
                cached = CallSiteCell.keep(4, null, linkageFault);
            }
        }
        try {
            return ((String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(p0, p1));
        } catch (Throwable siteFault) {
            throw CallSiteCell.pass(siteFault);
        }
    }

    /**
     * Same pattern, cached in slot 5; its result names the local filter.
     */
    private static String decodeSite4(int p0, long p1) {
        CallSiteCell cached = CallSiteCell.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCell.keep(5,
                        CallSiteCell.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError linkageFault) {
                cached = CallSiteCell.keep(5, null, linkageFault);
            }
        }
        try {
            return ((String) ((CallSite) cached.get()).getTarget()
                    .invokeExact(p0, p1));
        } catch (Throwable siteFault) {
            throw CallSiteCell.pass(siteFault);
        }
    }
}
