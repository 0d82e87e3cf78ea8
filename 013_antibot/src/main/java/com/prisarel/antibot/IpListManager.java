/*
 * Keeps the address filters of the anti-bot plugin and answers whether an InetAddress falls in any
 * of them. load sorts configured entries by ModeType: ADDRESS entries go straight into one filter,
 * and URL entries are fetched by a repeating scheduler task that parses each response body into a
 * filter keyed by its URL. contains checks every filter in rangesByKey, which both load and the
 * task update. The filter name, the log texts and the body separator come from Base64 strings
 * decrypted on first use through call sites that are linked lazily and kept in BootstrapLinkage
 * cells. The static initializer must fill encodedStrings before any of those strings is asked for.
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

public class IpListManager {

    /**
     * Handle of the repeating download task; null until load finds a URL entry, and reset to null
     * by load before a new list is applied.
     */
    @Nullable
    private Task refreshTask;
    /**
     * Filter name to filter. The inline addresses live under one name and each downloaded list
     * under its URL. contains reads this map without a lock while the scheduler task writes it,
     * and ConcurrentHashMap lets iteration run alongside those updates.
     */
    private final Map<String, AddressFilter> rangesByKey = new ConcurrentHashMap<>();
    /**
     * Source of the scheduler used by scheduleRefresh.
     */
    private final AntiBotPlugin owner;

    public IpListManager(AntiBotPlugin owner) {
        this.owner = owner;
    }

    /**
     * Shares the lock with load, so a stop cannot cancel a task while load is replacing it.
     */
    public synchronized void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
    }

    /**
     * Rebuilds all state from a configured list. The HashSets drop duplicate entries, and an empty
     * list leaves no filters and no task.
     */
    public synchronized void load(List<String> list) {
        // Cleared first so filters from the previous list, including per-URL ones, do not stay in
        // effect.
        rangesByKey.clear();

        // Cancels the old task so URLs that are no longer listed stop being fetched before the new
        // task is scheduled.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        Set<String> networks = new HashSet<>();
        Set<String> remotes = new HashSet<>();

        list.forEach(value -> {
            ModeType type = ModeType.of(value);
            switch (type) {
                case URL:
                    networks.add(value);
                    break;
                case ADDRESS:
                    remotes.add(value);
                    break;
                // Entries of any other ModeType are ignored.
                default:
                    break;
            }
        });

        // The task is created only when there is at least one URL, so refreshTask stays null for a
        // list that has only addresses.
        if (!networks.isEmpty()) {
            scheduleRefresh(networks);
        }

        if (!remotes.isEmpty()) {
            // All inline addresses share one filter. Its name is the string from call site 0, and
            // put stores it under that filter's own getName().
            AddressFilter addressFilter = new AddressFilter(filterKeyString(0,
                    Long.reverse(-7812252351162343366L) ^ Long.reverse(-7926335344172072960L)));
            addressFilter.addAll(remotes);
            rangesByKey.put(addressFilter.getName(), addressFilter);
        }
    }

    /**
     * Returns true at the first filter that matches. With no filters it returns false.
     */
    public boolean contains(InetAddress address) {
        if (!rangesByKey.isEmpty()) {
            for (AddressFilter addressFilter : rangesByKey.values()) {
                if (addressFilter.contains(address)) return true;
            }
        }
        return false;
    }

    // Periodically downloads each list and replaces the matching filter's entries
    private void scheduleRefresh(Set<String> networks) {
        ArchiveWriter archiveWriter = ArchiveWriter.getInstance();
        // The lambda captures the networks set built by load, so the task keeps fetching exactly
        // those URLs until it is cancelled.
        refreshTask = owner.getScheduler().scheduleRepeating(true, () -> networks.forEach(url -> {
            try {
                ResponseData response = archiveWriter.fetch(url);
                int status = response.getStatusCode();

                // On a non-200 reply the attempt is logged and skipped, and any filter already
                // stored for this URL stays in place.
                if (status != 200) {
                    Logger2.warn(statusLogPrefix(1, Long.reverse(114082993009729594L)) + url
                            + statusLogSeparator(2, Long.reverse(114082993009729594L)) + status);
                    return;
                }

                String body = response.getBody();
                // An empty or missing body removes this URL's filter, so its addresses stop
                // matching.
                if (body == null || body.isEmpty()) {
                    rangesByKey.remove(url);
                    return;
                }

                // Splits the body on the separator taken from call site 3.
                String[] entries = body.split(entrySeparator(3,
                        Long.reverse(-7812252351162343366L) ^ Long.reverse(-7926335344172072960L)));
                // If the body holds only separators, split returns an empty array. In that case
                // the whole body is tried as a single entry. A body with no separator at all gives
                // one piece, which is the body itself.
                if (entries.length <= 1) entries = new String[]{body};

                // Only entries that ModeType classifies as ADDRESS are kept. A nested URL or an
                // unknown line in a downloaded list is dropped.
                Set<String> modules = new HashSet<>();
                for (String entry : entries) {
                    ModeType type = ModeType.of(entry);
                    if (type == ModeType.ADDRESS) {
                        modules.add(entry);
                    }
                }
                // When nothing valid was found, the map is left untouched, so an earlier filter
                // for this URL keeps its entries. Otherwise a filter named after the URL is
                // created if absent and receives the new set.
                if (!modules.isEmpty()) {
                    rangesByKey.computeIfAbsent(url, AddressFilter::new).addAll(modules);
                }
            } catch (Exception e) {
                // The try sits inside the per-URL lambda, so a failing URL is logged and the
                // remaining URLs in the same run are still fetched.
                Logger2.error(errorLogPrefix(4, Long.reverse(114082993009729594L)) + url, e);
            }
        }), 0L, 5L, TimeUnit.MINUTES);
    }

    /**
     * Result of linking one call site or method handle: either the value or the LinkageError the
     * linking raised. It is kept in a shared cell so that later calls reuse it instead of linking
     * again.
     */
    private static final class BootstrapLinkage {
        /**
         * One cell per lazily linked item. Cell 1 holds the bootstrap handle, and cells 0 and 2 to
         * 5 hold the call sites of the five string wrappers.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell, so when threads race the first result wins
         * and every caller gets that same stored instance back.
         */
        static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every use, so a site that failed to link fails the
         * same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type). The result must be a CallSite whose target
         * type equals the requested type in arguments[2], else linking fails. Errors pass through
         * unchanged and any other throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result is
         * passed through an identity handle for the class in arguments[2], so a value of the wrong
         * type fails with a cast error.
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
         * Turns a reflective exception into the matching LinkageError: IllegalAccessException
         * gives IllegalAccessError, NoSuchMethodException gives NoSuchMethodError,
         * NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError. A LinkageError cause is returned as it is.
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
            // The cause is the exception's own cause when there is one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked throwable be rethrown without being wrapped or
         * declared. It never returns, and the return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Decrypted strings, filled slot by slot on first request and reused after that.
     */
    private static String[] stringCache = new String[5];
    /**
     * Base64 ciphertexts, set once by initStrings.
     */
    private static String[] encodedStrings = new String[5];
    private static long stringKey;

    static {
        // Runs when the class is initialized, before any string wrapper can be called.
        initStrings();
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches one string
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // Each slot's key is the caller's key XORed with two constants.
        long derivedKey = key ^ 0x49L ^ 0xaf22bedf43ead237L;
        // The cipher work runs only on a cache miss.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalogR.reveal(
                        "", (byte) 123, 69));
            }

            // Splits the 64-bit key into eight bytes, most significant first. For example
            // 0x0102030405060708 gives bytes 01, 02 up to 08, because (k << 8i) >>> 56 isolates
            // byte i.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(
                    new DESKeySpec(byArray)),
                    new IvParameterSpec(new byte[8]));
            // The result is decoded as UTF-8 and stored, so later calls with the same index return
            // the cached string without checking the key again.
            stringCache[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(
                            encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Fills encodedStrings. Any failure is rethrown unwrapped, which makes class initialization
     * fail.
     */
    private static void initStrings() {
        try {
            stringKey = 6630497724883184073L;
            long decryptionKey = stringKey ^ 0xaf22bedf43ead237L;
            Cipher decryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory decryptionSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            decryptionCipher.init(2, decryptionSecretKeyFactory.generateSecret(
                    new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count at 1 the loop body runs once, for i = 0, and that case fills all five
            // slots.
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = MessageCatalogG.unscramble("", (byte) 80, 68);
                        encodedStrings[1] = MessageCatalogP.decode("", (byte) 80, 65);
                        encodedStrings[2] = MessageCatalogR.unpack("", (byte) 80, 66);
                        encodedStrings[3] = MessageCatalogG.unpack("", (byte) 80, 66);
                        encodedStrings[4] = MessageCatalogU.restore("", (byte) 80, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE.reveal("", (byte) 80, 69);
                        encodedStrings[1] = StringDecoder08.unpack("", (byte) 80, 66);
                        encodedStrings[2] = MessageCatalogR.unscramble("", (byte) 80, 68);
                        encodedStrings[3] = MessageCatalogV.restore("", (byte) 80, 70);
                        encodedStrings[4] = MessageCatalogB.reveal("", (byte) 80, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderA.unscramble("", (byte) 80, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderD.unmask("", (byte) 80, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, which is the shape of a call-site
     * bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class[3];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * Resolves a static method of this class with that bootstrap signature. It is cached in cell
     * 1, and that includes a failure.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(1);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(IpListManager.class,
                        "",
                        IpListManager.bootstrapType()), null);
            } catch (ReflectiveOperationException bootstrapMethod) {
                bootstrapLinkage = BootstrapLinkage.keep(1, null,
                        BootstrapLinkage.failure(bootstrapMethod));
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) bootstrapLinkage.get();
    }

    /**
     * Call-site type (int, long) returning String, which every string wrapper invokes exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] clsArray = new Class[2];
        clsArray[0] = Integer.TYPE;
        clsArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Links call site 0 on first use through the bootstrap handle, then invokes its current target
     * with the index and key. A linking error is cached, and any throwable from the call is
     * rethrown as it is.
     */
    private static String filterKeyString(int n, long l) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(0);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        IpListManager.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(0, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) bootstrapLinkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    /**
     * Same linking pattern as filterKeyString, using cell 2. It gives the text logged before the
     * URL when a download returns a non-200 status.
     */
    private static String statusLogPrefix(int n, long l) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(2);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(2, BootstrapLinkage.site(IpListManager.bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        IpListManager.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(2, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) bootstrapLinkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3 holds its call site. It gives the text logged between the URL and the status code.
     */
    private static String statusLogSeparator(int n, long l) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(3);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(3, BootstrapLinkage.site(IpListManager.bootstrapHandle(),
                        MethodHandles.lookup(), "",
                        IpListManager.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(3, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) bootstrapLinkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    /**
     * Cell 4 holds its call site. It gives the pattern that scheduleRefresh splits downloaded
     * bodies on.
     */
    private static String entrySeparator(int n, long l) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(4);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(4,
                        BootstrapLinkage.site(IpListManager.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                IpListManager.stringSiteType()),
                        null);
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(4, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) bootstrapLinkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5 holds its call site. It gives the prefix of the error logged when fetching a URL
     * throws.
     */
    private static String errorLogPrefix(int n, long l) {
        BootstrapLinkage bootstrapLinkage = BootstrapLinkage.cells.get(5);
        if (bootstrapLinkage == null) {
            try {
                bootstrapLinkage = BootstrapLinkage.keep(5,
                        BootstrapLinkage.site(IpListManager.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                IpListManager.stringSiteType()),
                        null);
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(5, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) bootstrapLinkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    /**
     * Rethrows any throwable without wrapping it. Callers write throw rethrow(...) so the compiler
     * sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable r) throws T {
        throw (T) r;
    }

    // Links each string call site to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Finds a static method of this class by a one-byte name and a descriptor read from
            // MessageCatalogP. asType adapts it to the requested call-site type, which site then
            // checks. Any lookup failure becomes a RuntimeException whose message includes the
            // name and the type.
            return new MutableCallSite(lookup.findStatic(IpListManager.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            MessageCatalogP.restore("",
                                    (byte) 123, 70),
                            IpListManager.class.getClassLoader())
            ).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderD.reveal("",
                            (byte) 123, 69)
                            + string
                            + StringDecoderG.decode("", (byte) 123, 65) + methodType.toString(),
                    e);
        }
    }
}
