/*
 * Keeps per-name LoginTimer entries, one BotSession per LoginSession, and a pool of address
 * records that is handed out in batches. The constructor schedules a repeating task that drops
 * entries whose timestamps have gone stale, while getEntry and getOrCreateEntry refresh timestamps
 * on access. Records move from addressRecords into drainedRecords through drainPending, and
 * drainFlag keeps a batch from being handed out again until reset or setActive changes the flag.
 * Exception messages come from strings decrypted on demand through method-handle call sites, which
 * are cached in CallSiteLinkage cells. The static block must fill the encoded table before any of
 * those strings is read.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClientCache {
    /**
     * One shared factory for computeIfAbsent, so each absent key gets a new LoginTimer with no
     * per-call lambda.
     */
    private static final Function<String, LoginTimer> entryFactory = $ -> new LoginTimer();
    private final Map<String, LoginTimer> entries = new ConcurrentHashMap<>();
    /**
     * At most one BotSession per LoginSession: createGroup throws on a duplicate, and removeGroup
     * detaches the session it removes.
     */
    private final Map<LoginSession, BotSession> groups = new ConcurrentHashMap<>();
    /**
     * Pending records added by addAddress; drainPending moves them from here into drainedRecords.
     */
    private final Set<FieldEntry> addressRecords = ConcurrentHashMap.newKeySet();
    /**
     * The batch currently handed out; it is refilled only once reset has emptied it.
     */
    private final Set<FieldEntry> drainedRecords = ConcurrentHashMap.newKeySet();
    private final ScheduledJob scheduledJob;
    /**
     * Set by drainPending through getAndSet, and overwritten by reset and setActive; its previous
     * value decides whether a batch may be taken.
     */
    private final AtomicBoolean drainFlag = new AtomicBoolean();

    @Nullable
    public LoginTimer getEntry(String name) {
        LoginTimer entry = entries.get(name);
        // An entry whose timestamp equals unsetMarkA is returned without being touched, so it
        // keeps that marker value.
        if (entry != null && entry.getTimestamp() != ClientCache.unsetMarkA) {
            entry.touch();
        }
        return entry;
    }

    public void removeEntry(String caller) {
        entries.remove(caller);
    }

    public int pendingCount() {
        return addressRecords.size();
    }

    @Nullable
    public BotSession getGroup(LoginSession loginSession) {
        return groups.get(loginSession);
    }

    public void stopCleanup() {
        scheduledJob.cancel();
    }

    public void clearEntries() {
        entries.clear();
    }

    public int entryCount() {
        return entries.size();
    }

    public void addAddress(InetAddress nick, String inetAddress) {
        // The address is reduced to a long by ElementReader; the record pairs that long with the
        // given string.
        long san = ElementReader.fromInetAddress(nick);
        addressRecords.add(new FieldEntry(san, inetAddress));
    }

    public BotSession requireGroup(LoginSession loginSession) {
        BotSession group = getGroup(loginSession);
        if (group == null) {
            // The message prefix is decrypted through message0, so the first failure here also
            // links call-site cell 0.
            throw new IllegalStateException(message0(siteOffsetA, siteSeedA) + loginSession.getDisplayName());
        }
        return group;
    }

    public LoginTimer getOrCreateEntry(String command) {
        // computeIfAbsent on the ConcurrentHashMap creates the entry atomically, so concurrent
        // callers with the same key share one LoginTimer.
        LoginTimer entry = entries.computeIfAbsent(command, ClientCache.entryFactory);
        // Mirrors getEntry but compares against unsetMarkB, so a newly created entry is touched
        // unless its initial timestamp equals that marker.
        if (entry.getTimestamp() != ClientCache.unsetMarkB) {
            entry.touch();
        }
        return entry;
    }

    public void reset() {
        // Emptying the batch first means the next drainPending that gets past the flag check pulls
        // a fresh batch from addressRecords.
        drainedRecords.clear();
        drainFlag.set(ClientCache.resetValue != 0);
    }

    /**
     * The sizes of the two string tables; a() indexes both arrays with the same index, so that
     * index must be below both sizes.
     */
    private static int decodedSize = Integer.reverse(536870912);
    private static int encodedSize = (1073741824 >>> 188 | 1073741824 << ~188 + 1) & ~0;
    private static String[] decodedStrings = new String[decodedSize];
    private static String[] encodedStrings = new String[encodedSize];
    /**
     * The siteSeed, siteOffset and siteMask values are passed as the (index, seed) pair to the
     * message methods, which forward them to a().
     */
    private static long siteSeedA = Long.reverse(-7264905118626256960L);
    private static int siteMaskA = ~-1;
    private static long siteSeedB = Long.reverse(-7264905118626256960L);
    private static int siteOffsetA = (6144 >>> 43 | 6144 << -43) & ~0;
    private static long keySeed = 0;
    private static int siteMaskB = ~0;
    private static long siteSeedC = Long.reverse(-5103177297488418880L);
    private static long siteSeedD = Long.reverse(2449958197289549824L);
    private static long siteSeedE = Long.reverse(-7264905118626256960L);
    private static int siteOffsetB = 64 >>> 6 | 64 << -6;
    private static int siteOffsetC = 65536 >>> 47 | 65536 << -47;

    // Fills the encoded string table; the DES key is derived from keySeed.
    static {
        // Static initializers run in textual order, so the arrays above already exist when this
        // block stores into encodedStrings.
        ClientCache.keySeed = 281117242760606877L;

        try {
            Cipher cipher = Cipher.getInstance(new String());
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String());

            byte[] keyBytes = new byte[8];
            // The key is keySeed XOR a fixed constant. a() folds in the same constant together
            // with its own seed, so both places must change together.
            long mod = keySeed ^ 0x28ad03cb34df59a1L;
            // The key bytes are the long's bytes in big-endian order: for mod = 0x0102030405060708
            // the loop yields {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) (mod >>> 56);
            for (int i = 1; i < 8; i++) {
                long n = mod << (i * 8);
                long shifted = n >>> 56;
                keyBytes[i] = (byte) shifted;
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            // An all-zero 8-byte IV; a() builds the same IV, so decryption there has to match this
            // setup.
            byte[] iv = new byte[8];
            IvParameterSpec params = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, params);

            // With len set to 1 only case 0 runs, and it fills table slots 0 to 3.
            int len = 1;
            for (int i = 0; i < len; i++) {
                switch (i) {
                    case 4: {
                        ClientCache.encodedStrings[0] = ArrayStringDecoder.decodeFifth("", (byte) 94, 69);
                        continue;
                    }
                    case 0: {
                        ClientCache.encodedStrings[0] = HostTextDecoder.decodeFirst("", (byte) 94, 65);
                        ClientCache.encodedStrings[1] = ListTextDecoder.decodeFourth("", (byte) 94, 68);
                        ClientCache.encodedStrings[2] = HostTextDecoder.decodeFourth("", (byte) 94, 68);
                        ClientCache.encodedStrings[3] = StringDecoderN.decodeSixth("", (byte) 94, 70);
                        continue;
                    }
                    case 1: {
                        ClientCache.encodedStrings[0] = Base64StringDecoder.decodeFourth("", (byte) 94, 68);
                        ClientCache.encodedStrings[1] = StringDecoderK.decodeThird("", (byte) 94, 67);
                        ClientCache.encodedStrings[2] = ErrorTextDecoder.decodeSecond("", (byte) 94, 66);
                        ClientCache.encodedStrings[3] = StringDecoderD.decodeFifth("", (byte) 94, 69);
                        continue;
                    }
                    case 2: {
                        ClientCache.encodedStrings[0] = HostTextDecoder.decodeThird("", (byte) 94, 67);
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including checked crypto exceptions, leaves the static initializer
            // unchanged, so the class fails to initialize.
            throw ClientCache.rethrowUnchecked(e);
        }
    }

    private static MethodType stringCallType() {
        // The (int, long) -> String shape of a(); message0 to message3 call their targets with
        // invokeExact, so this type must match their argument and return types exactly.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type)  {
        try {
            // Resolves a() by name and by a decoded descriptor, then adapts it to the type
            // requested for the call site.
            MethodHandle target = caller.findStatic(
                    ClientCache.class,
                    new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB.decodeThird("", (byte)41, 67), ClientCache.class.getClassLoader())
            );
            // A MutableCallSite whose target is a() converted to the requested type, which
            // CallSiteLinkage.site then checks against that same type.
            return new MutableCallSite(target.asType(type));
        } catch (Exception ex) {
            // Any lookup failure is wrapped with the requested name and type in the message; the
            // original exception is kept as the cause.
            throw new RuntimeException(StringDecoderE.decodeSixth("", (byte)41, 70) + name + Base64TextDecoder.decodeSixth("", (byte)41, 70) + type.toString(), ex);
        }
    }

    // Decrypts and caches one table entry; the bootstrap method finds it by the name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key mixes the caller's seed with 0x44 and the same constant used in the static
        // block, so each (index, seed) pair yields one key.
        long key = seed ^ 0x44L ^ 0x28ad03cb34df59a1L;
        // Results are cached per index, so decryption runs once per slot and later calls return
        // the stored string; an index outside the table throws ArrayIndexOutOfBoundsException.
        if (ClientCache.decodedStrings[index] == null) {
            Cipher cipher; SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String());
                skf = SecretKeyFactory.getInstance(new String());
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decodeFifth("", (byte)3, 69));
            }

            byte[] keyBytes = new byte[8];
            long mod = key;
            keyBytes[0] = (byte) (mod >>> 56);
            for (int i = 1; i < 8; i++) {
                long n = mod << (i * 8);
                long shifted = n >>> 56;
                keyBytes[i] = (byte) shifted;
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            byte[] iv = new byte[8];
            IvParameterSpec params = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, params);
            // The slot is Base64-decoded, decrypted, and read as UTF-8; a wrong key or corrupted
            // text surfaces as BadPaddingException or IllegalBlockSizeException.
            ClientCache.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ClientCache.encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return ClientCache.decodedStrings[index];
    }

    private static long unsetMarkA = Long.reverse(-1);
    private static long unsetMarkB = Long.reverse(-1);
    private static long cleanupDelay = Long.reverse(0xF000000000000000L);
    private static long cleanupPeriod = Long.reverse(0xF000000000000000L);
    private static long idleMinutes = Long.reverse(0xA000000000000000L);
    private static int drainValue = Integer.reverse(-2147483648);
    private static int batchSize = 33553920 >>> 137 | 33553920 << -137;
    private static int resetValue = Integer.reverse(0);
    private static int setValue = 0 >> -83 << 180 ^ 0;

    @Nullable
    public List<LoginTimer> findEntries(String address, int maxConnections) {
        List<LoginTimer> list = null;
        for (LoginTimer entry : entries.values()) {
            // Only ACTIVE entries whose name equals the address are counted; other entries are
            // skipped.
            if (entry.getState() == ConnectionState.ACTIVE && address.equals(entry.getName())) {
                // No match leaves list null, so callers see null rather than an empty list when
                // nothing matches.
                if (list == null) {
                    list = new ArrayList<>();
                } else if (list.size() >= maxConnections) {
                    list = Collections.emptyList();
                    break;
                }
                list.add(entry);
            }
        }
        return list;
    }

    public BotSession createGroup(LoginSession loginSession, LoginTimer entry) {
        BotSession session = new BotSession(loginSession, loginSession.getDisplayName(),
                IpAddressFormatter.format(loginSession.getRequiredAddress().getAddress()));
        session.setHandler(entry);

        // put replaces any earlier session, so when the exception below is thrown the map already
        // holds the new session.
        BotSession existing = groups.put(loginSession, session);
        if (existing != null) {
            throw new IllegalStateException(message1(siteMaskB & siteMaskA, siteSeedB) + loginSession.getDisplayName()
                    + message2(siteOffsetB, siteSeedC ^ siteSeedD) + session + message3(siteOffsetC, siteSeedE)
                    + existing);
        }

        return session;
    }

    // Hands out up to batchSize pending records; returns null while a batch is still taken.
    @Nullable
    public Set<FieldEntry> drainPending() {
        // getAndSet returns the old flag, so a call made while the flag is already true returns
        // null. An empty pool also returns null and leaves the flag unchanged.
        if (addressRecords.isEmpty() || drainFlag.getAndSet(ClientCache.drainValue != 0)) {
            return null;
        }

        // A batch that is still present is returned again as it is; only an empty batch is
        // refilled.
        if (drainedRecords.isEmpty()) {
            int max = ClientCache.batchSize;

            Iterator<FieldEntry> drainedIterator = addressRecords.iterator();
            // Moves at most batchSize records. The iterator's remove takes each record out of the
            // pending set, so it is never handed out twice.
            while (drainedIterator.hasNext() && (drainedRecords.size() < max)) {
                FieldEntry record = drainedIterator.next();
                drainedRecords.add(record);
                drainedIterator.remove();
            }
        }

        // The live set is returned, not a copy; changes the caller makes to it show up in the next
        // batch check.
        return drainedRecords;
    }

    public void setActive() {
        // Sets the flag from setValue without clearing drainedRecords, unlike reset.
        drainFlag.set(ClientCache.setValue != 0);
    }

    public ClientCache(TaskScheduler2 scheduler) {
        // The task runs at a fixed rate, and cleanupDelay and cleanupPeriod are measured in
        // seconds.
        scheduledJob = scheduler.scheduleRunnableAtRate(() -> {
            if (entries.isEmpty()) return;

            long now = System.currentTimeMillis();
            Iterator<LoginTimer> iterator = entries.values().iterator();
            while (iterator.hasNext()) {
                LoginTimer entry = iterator.next();
                long timestamp = entry.getTimestamp();

                // Entries with a timestamp of zero or less are never expired by this task.
                if (timestamp <= 0L) continue;
                // Expired once the age reaches idleMinutes. With a value of 10 the limit is 600000
                // ms, so timestamp 1000000 at now 1700000 gives an age of 700000, and the entry is
                // removed through the iterator.
                if (now - timestamp >= TimeUnit.MINUTES.toMillis(ClientCache.idleMinutes)) iterator.remove();
            }
        }, ClientCache.cleanupDelay, ClientCache.cleanupPeriod, TimeUnit.SECONDS);
    }

    public boolean containsEntry(String name) {
        return entries.containsKey(name);
    }

    @Nullable
    public BotSession removeGroup(LoginSession loginSession) {
        BotSession session = groups.remove(loginSession);
        if (session != null) {
            // The session is detached only if it was actually in the map; a missing key returns
            // null and does nothing.
            session.detach();
        }

        return session;
    }


    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // Generic erasure drops the cast, so a checked throwable propagates as it is. The return
        // type lets callers write throw rethrowUnchecked(e).
        throw (T) t;
    }

    private static final class CallSiteLinkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold the call sites for message0 to message3, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first value stored, so racing callers all read back the same
            // linkage, whether it holds a success or an error.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored LinkageError is thrown again on every later call, so a failed link stays
            // failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and the call site is rejected unless its
                // target has exactly that type.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException t) {
            // A LinkageError already wrapped as the cause is returned as it is.
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }

            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            // Each later check replaces the default IncompatibleClassChangeError with the matching
            // error type, such as NoSuchMethodException becoming NoSuchMethodError.
            if (t instanceof IllegalAccessException) {
                e = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(t.getMessage());
            }

            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    private static String message0(int arg0, long arg1) {
        CallSiteLinkage linkage = ClientCache.CallSiteLinkage.cells.get(0);
        // The call site is linked once through bootstrapHandle and stored in cell 0; later calls
        // go straight to invokeExact.
        if (linkage == null) {
            try {
                linkage = ClientCache.CallSiteLinkage.keep(0,
                        ClientCache.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = ClientCache.CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            // Exceptions from the target, including checked crypto exceptions from a(), propagate
            // without being wrapped.
            throw ClientCache.CallSiteLinkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = ClientCache.CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Resolves the bootstrap method by bootstrapType. A reflective failure is turned
                // into a LinkageError by failure() and cached in cell 1.
                MethodHandle resolved = MethodHandles.lookup().findStatic(ClientCache.class, "", bootstrapType());
                linkage = ClientCache.CallSiteLinkage.keep(1, resolved, null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = ClientCache.CallSiteLinkage.keep(1, null, ClientCache.CallSiteLinkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linkage = ClientCache.CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static String message1(int arg0, long arg1) {
        CallSiteLinkage linkage = ClientCache.CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                // Same linking as message0, but using cell 2.
                linkage = ClientCache.CallSiteLinkage.keep(2,
                        ClientCache.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = ClientCache.CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw ClientCache.CallSiteLinkage.pass(error);
        }
    }

    private static String message2(int arg0, long arg1) {
        CallSiteLinkage linkage = ClientCache.CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                // Same linking as message0, but using cell 3.
                linkage = ClientCache.CallSiteLinkage.keep(3,
                        ClientCache.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = ClientCache.CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw ClientCache.CallSiteLinkage.pass(error);
        }
    }

    private static String message3(int arg0, long arg1) {
        CallSiteLinkage linkage = ClientCache.CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                // Same linking as message0, but using cell 4.
                linkage = ClientCache.CallSiteLinkage.keep(4,
                        ClientCache.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = ClientCache.CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw ClientCache.CallSiteLinkage.pass(error);
        }
    }

}
