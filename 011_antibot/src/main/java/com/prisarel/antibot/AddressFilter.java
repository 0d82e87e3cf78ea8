/*
 * Decides whether an incoming address is blocked by checking it against a map of host filters,
 * which update rebuilds from a list of patterns. Address patterns go into one filter at once. URL
 * patterns start a repeating task that fetches each URL, splits the reply into entries and
 * installs one filter per URL. The map is a concurrent map shared by isBlocked callers and that
 * task, while update and reset are synchronized so only one of them touches the task at a time.
 * Message texts and the address filter's host name come from a table of Base64 strings, each
 * decoded once through a lazily linked call site.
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

public class AddressFilter {
    private static String[] encodedStrings;
    private static int codeLabelId;
    private static int firstIndex;
    private static long seed;
    /**
     * Filters keyed by the host name of the address filter or by the URL of a fetched one. The
     * refresh task and update write it and isBlocked reads it without a lock, so it must stay a
     * concurrent map.
     */
    private final Map<String, HostFilter> checkers = new ConcurrentHashMap<>();
    private static String[] decodedStrings;
    private final ConnectionGate context;
    private static long hostNameKey;
    private static int failureMessageId;
    private static int separatorId;
    /**
     * Handle of the running refresh task, or null when the last update had no URL patterns; update
     * and reset read and replace it under the object lock.
     */
    @Nullable
    private TaskCallbackTarget task;
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so isBlocked returns true on a match; allowedResult
     * below works out to 0, giving false otherwise.
     */
    private static int blockedResult = Integer.reverse(Integer.MIN_VALUE);
    private static int idMask;
    private static long failureMessageMask;
    private static long failureMessageKey;
    private static int decodedCount;
    private static int allowedResult = 0 >>> 65 | 0 << ~65 + 1;
    private static long codeLabelMask;
    private static int hostNameId = Integer.reverse(0);
    private static int statusMessageId;
    private static int startIndex;
    private static int okStatus;
    private static long refreshPeriod;
    private static int scheduleFlag;
    private static int encodedCount;
    private static int minParts;
    private static long codeLabelKey;
    private static long separatorKey;
    private static int singlePartLength;
    private static long statusMessageKey;

    static {
        // Integer.reverse(-1) is -1, so hostNameId & idMask leaves the id unchanged.
        idMask = Integer.reverse(-1);
        hostNameKey = Long.reverse(3998787901982454270L);
        // Each shift pair is a rotation with distances taken mod 32. Worked example: 4 rotated
        // right by 194 mod 32 = 2 gives 1, and the left shift by 30 drops every bit, so
        // scheduleFlag is 1 and schedule receives true.
        scheduleFlag = (4 >>> 194 | 4 << ~194 + 1) & ~0;
        // Long.reverse of this value is 5, the period in minutes between refresh rounds.
        refreshPeriod = Long.reverse(-6917529027641081856L);
        // 51200 >>> (136 mod 32 = 8) is 200, and the left shift by 24 drops every bit, so only
        // replies whose flags equal 200 are parsed.
        okStatus = 51200 >>> 136 | 51200 << -136;
        // The string ids work out to 1 here, 2 for codeLabelId, 3 for separatorId and 4 for
        // failureMessageId; with hostNameId 0 they index the five table slots.
        statusMessageId = (4 >>> 162 | 4 << -162) & ~0;
        statusMessageKey = Long.reverse(3998787901982454270L);
        codeLabelId = (4 >>> 65 | 4 << -65) & ~0;
        codeLabelKey = Long.reverse(7025206851575427582L);
        codeLabelMask = Long.reverse(6196953087261802496L);
        separatorId = (-1073741824 >>> 222 | -1073741824 << ~222 + 1) & ~0;
        separatorKey = Long.reverse(3998787901982454270L);
        // minParts and singlePartLength are both 1, and firstIndex and startIndex are both 0.
        minParts = Integer.reverse(Integer.MIN_VALUE);
        singlePartLength = Integer.reverse(Integer.MIN_VALUE);
        firstIndex = 0 >>> 167 | 0 << -167;
        startIndex = 0 >>> 19 | 0 << ~19 + 1;
        failureMessageId = Integer.reverse(536870912);
        failureMessageKey = Long.reverse(7025206851575427582L);
        failureMessageMask = Long.reverse(6196953087261802496L);
        // decodedCount and encodedCount are both 5. Both arrays must exist before initStrings
        // runs, because it writes into encodedStrings.
        decodedCount = 2621440 >>> 147 | 2621440 << -147;
        encodedCount = Integer.reverse(-1610612736);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    // Bootstrap for the string call sites: binds them to the static decoder a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the decoder handle to the type the call site asks for, and
            // LinkString.site then checks that the target type matches it exactly. Any failure is
            // wrapped in a RuntimeException whose message includes the call-site name and type.
            return new MutableCallSite(lookup.findStatic(AddressFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextDecoder.restore("",
                    (byte) 87, 70), AddressFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.unmask("",
                    (byte) 87, 67) + name
                    + TextDecoder.decode("", (byte) 87, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Returns true as soon as any filter matches, and false when the map is empty or none match.
     * Iterating the concurrent map's values while the refresh task adds or removes filters does
     * not throw, and may or may not see those changes.
     */
    public boolean isBlocked(InetAddress inetAddress) {
        if (!checkers.isEmpty()) {
            for (HostFilter checker : checkers.values()) {
                if (checker.isBlocked(inetAddress)) {
                    return blockedResult != 0;
                }
            }
        }
        return allowedResult != 0;
    }

    /**
     * Resets the current refresh task if there is one but keeps the reference, unlike update,
     * which also sets it to null.
     */
    public synchronized void reset() {
        if (task != null) {
            task.reset();
        }
    }

    public synchronized void update(List<String> patterns) {
        // Clearing the filters and resetting the old task before scheduling a new one ensures no
        // filter from an earlier pattern list survives the call.
        checkers.clear();
        if (task != null) {
            task.reset();
            task = null;
        }
        Set<String> keysToSchedule = new HashSet<>();
        Set<String> simpleHostsMap = new HashSet<>();
        // Patterns that ActionType classifies as neither URL nor ADDRESS are dropped, and the sets
        // collapse duplicates.
        patterns.forEach(s -> {
            ActionType actionType = ActionType.fromString(s);
            switch (actionType) {
                case URL:
                    {
                        keysToSchedule.add(s);
                        break;
                    }
                case ADDRESS:
                    {
                        simpleHostsMap.add(s);
                        break;
                    }
                default:
                    break;
            }
        });
        // URL patterns are never matched directly. They become the keys the repeating task
        // fetches.
        if (!keysToSchedule.isEmpty()) {
            scheduleRefresh(keysToSchedule);
        }
        if (!simpleHostsMap.isEmpty()) {
            // All plain address patterns share a single filter built with decoded string 0, stored
            // under the name getHost() reports.
            HostFilter hostChecker = new HostFilter(linkHostName(hostNameId
                    & idMask, hostNameKey));
            hostChecker.setHostSet(simpleHostsMap);
            checkers.put(hostChecker.getHost(), hostChecker);
        }
    }

    public AddressFilter(ConnectionGate context) {
        this.context = context;
    }

    // Decodes the string with the given id; looked up by its name "a" from the bootstrap.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is mixed with two constants, then its eight bytes are taken most
        // significant first to form the DES key.
        long uniqueKey = key ^ 0x6aL ^ 0xa4a8a8853d71230eL;
        // Each slot is decoded only while its cache entry is null, so later calls return the
        // stored text without touching the cipher.
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.unscramble("",
                        (byte) 75, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (uniqueKey >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (uniqueKey << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The slot's Base64 text is turned into bytes,
            // decrypted, and read as UTF-8.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    /**
     * Schedules one repeating task that starts at once, repeats every refreshPeriod minutes and
     * walks every key each round. The returned handle is kept in task so update and reset can
     * reach it.
     */
    private void scheduleRefresh(Set<String> keys) {
        SessionRegistry floodgateType = SessionRegistry.getInstance();
        task = context.getSettings().schedule(scheduleFlag != 0, () -> keys.forEach(key -> {
            try {
                CipherText responseObject = floodgateType.fetch(key);
                int responseCode = responseObject.getFlags();
                // A status other than 200 logs a warning with the key and code. The return leaves
                // only this key's lambda, not the whole round, and any filter already built for
                // the key stays.
                if (responseCode != okStatus) {
                    ErrorLogger.warn(linkString1(statusMessageId,
                            statusMessageKey) + key + linkString2(codeLabelId, codeLabelKey ^ codeLabelMask) + responseCode);
                    return;
                }
                String responseData = responseObject.payloadText();
                if (responseData != null && !responseData.isEmpty()) {
                    // Worked example: a payload with no separator splits into one part, which at
                    // minParts 1 is replaced by a one-element array of the raw payload. A payload
                    // made only of separators splits into zero parts and is handled the same way.
                    String[] keyValues = responseData.split(linkString3(separatorId, separatorKey));
                    if (keyValues.length <= minParts) {
                        String[] single = new String[singlePartLength];
                        single[firstIndex] = responseData;
                        keyValues = single;
                    }
                    Set<String> hosts = new HashSet<>();
                    String[] values = keyValues;
                    int length = values.length;
                    // With startIndex 0 every part is checked, and only those ActionType
                    // classifies as ADDRESS are kept.
                    for (int index = startIndex; index < length; index++) {
                        String value = values[index];
                        if (ActionType.fromString(value)
                                == ActionType.ADDRESS) {
                            hosts.add(value);
                        }
                    }
                    // When no entry qualifies, the key's previous filter, if any, stays in place.
                    // Otherwise a filter is created on first use with the key as its constructor
                    // argument, and its host set is replaced.
                    if (!hosts.isEmpty()) {
                        checkers.computeIfAbsent(key, HostFilter::new).setHostSet(hosts);
                    }
                } else {
                    // A null or empty payload removes the key's filter, so its addresses stop
                    // being blocked.
                    checkers.remove(key);
                }
            } catch (Exception e) {
                // An exception for one key is logged with that key, and the loop carries on with
                // the next key.
                ErrorLogger.error(linkString4(failureMessageId, failureMessageKey ^ failureMessageMask) + key, e);
            }
        }), 0L, refreshPeriod, TimeUnit.MINUTES);
    }

    /**
     * Fills encodedStrings for the decoder a. With rounds at 1, the switch runs case 0 once, which
     * sets all five slots.
     */
    private static void initStrings() {
        try {
            seed = 9190953694943870598L;
            long uniqueKey = seed ^ 0xa4a8a8853d71230eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (uniqueKey >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (uniqueKey << index * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = TextDecoder.restore("",
                                (byte) 15, 70);
                        encodedStrings[1] = LabelDecoder.decode("",
                                (byte) 15, 65);
                        encodedStrings[2] = TokenDecoder.decode("",
                                (byte) 15, 65);
                        encodedStrings[3] = PhraseDecoder.unscramble("",
                                (byte) 15, 68);
                        encodedStrings[4] = WordDecoder.decrypt("",
                                (byte) 15, 66);
                        break;
                    case 1:
                        encodedStrings[0] = SymbolDecoder.unmask("",
                                (byte) 15, 67);
                        encodedStrings[1] = NameDecoder.decrypt("",
                                (byte) 15, 66);
                        encodedStrings[2] = LineDecoder.decrypt("",
                                (byte) 15, 66);
                        encodedStrings[3] = NoteDecoder.reveal("",
                                (byte) 15, 69);
                        encodedStrings[4] = PhraseDecoder.restore("",
                                (byte) 15, 70);
                        break;
                    case 2:
                        encodedStrings[0] = EntryDecoder.reveal("",
                                (byte) 15, 69);
                        break;
                    case 4:
                        encodedStrings[0] = LabelDecoder.unscramble("",
                                (byte) 15, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because T is inferred as an
     * unchecked type and the cast is erased. The RuntimeException return type only lets callers
     * write throw rethrow(...) so flow analysis treats the path as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call-site cell 0 on first use and invokes its target, which the bootstrap binds to a,
     * so this returns the decoded string for id. If two threads link at once, keep stores only the
     * first result and both use it. A linkage failure is stored too, so every later call rethrows
     * the same error.
     */
    private static String linkHostName(int id, long key) {
        LinkString linked = LinkString.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkString.keep(0, LinkString.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkString.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which decoderType
            // supplies and LinkString.site verifies.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkString.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle for this class's static bootstrap method with the bootstrapType
     * signature. A reflective failure is turned into the matching LinkageError and cached, so
     * later calls fail the same way.
     */
    private static MethodHandle bootstrapHandle() {
        LinkString linked = LinkString.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkString.keep(1,
                        MethodHandles.lookup().findStatic(AddressFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = LinkString.keep(1, null, LinkString.failure(error));
            } catch (LinkageError error) {
                linked = LinkString.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's (Lookup, String, MethodType) parameters and Object return, which
     * findStatic requires exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same shape as a: an int id and a long key, returning the decoded String.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links the same way as linkHostName but uses cell 2. The four linkString methods differ only
     * in their cell, 2 to 5, so each one links its own call site once.
     */
    private static String linkString1(int id, long key) {
        LinkString linked = LinkString.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkString.keep(2, LinkString.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkString.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkString.pass(thrown);
        }
    }

    /**
     * Cell 3; otherwise identical to linkString1.
     */
    private static String linkString2(int id, long key) {
        LinkString linked = LinkString.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkString.keep(3, LinkString.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkString.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkString.pass(thrown);
        }
    }

    /**
     * Cell 4; otherwise identical to linkString1.
     */
    private static String linkString3(int id, long key) {
        LinkString linked = LinkString.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkString.keep(4, LinkString.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkString.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkString.pass(thrown);
        }
    }

    /**
     * Cell 5; otherwise identical to linkString1.
     */
    private static String linkString4(int id, long key) {
        LinkString linked = LinkString.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkString.keep(5, LinkString.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkString.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkString.pass(thrown);
        }
    }

    // Lazily linked call site or handle, or the linkage error raised while linking it.
    private static final class LinkString {
        /**
         * Six slots: 0 and 2 to 5 hold string call sites, and 1 holds the bootstrap handle. Each
         * starts null and is set once.
         */
        static final AtomicReferenceArray<LinkString> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkString(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkString keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only while the cell is null, so the first stored result wins
            // and later ones, failures included, are discarded. The stored result is what gets
            // returned.
            cells.compareAndSet(cell, null, new LinkString(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linkage failure is rethrown on every use rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError, as the JVM does
         * for a failing bootstrap.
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
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
         * passed through an identity handle for the class in arguments[2], which casts it to that
         * type.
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts, anything
         * else becomes IncompatibleClassChangeError, and the cause, or the exception itself when
         * there is none, is attached.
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
         * Same unchecked rethrow as rethrow, so exceptions from the invoked target reach callers
         * unchanged and undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
