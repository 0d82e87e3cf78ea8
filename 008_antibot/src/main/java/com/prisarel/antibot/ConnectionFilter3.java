/*
 * Decides for each incoming connection whether it should be refused, and keeps one RequestLimiter
 * record per formatted address for that decision. checkConnection follows JoinGuard's rules while
 * it is active. Otherwise it follows the channel mode held by BungeeContext: normal mode defers to
 * the limiter, lockdown refuses everything, and attack mode refuses throttled addresses, addresses
 * for which tryAcquire(true) is true, and, in VERIFY, flagged or failed sessions. blockAddress and
 * clearAddress edit the same map, and a repeating task registered in the constructor drops expired
 * records. Refused addresses can be queued to a ShellCommandCleaner, and log text is fetched
 * through lazily linked call sites.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionFilter3 {
    private static final boolean startTasks = true;
    /**
     * The result constants are what checkConnection and isBlocked return: true means refuse or
     * throttled, false means accept. For example, allowTokenFlag is true, so in attack mode a
     * tryAcquire(true) that returns true refuses the connection.
     */
    private static final boolean throttledResult = true;
    private static final boolean unthrottledResult = false;
    private static final boolean unresolvedResult = false;
    private static final boolean lockdownResult = true;
    private static final boolean deniedResult = true;
    private static final boolean allowedResult = false;
    private static final boolean unfilteredResult = false;
    private static final boolean blockAllResult = true;
    private static final boolean enforceTokenIfAvailable = true;
    private static final boolean prefetchLimitAccess = true;
    private static final boolean allowTokenFlag = true;
    private static final boolean flaggedResult = true;
    private static final boolean throttleFallback = false;
    private static final boolean normalAcquire = false;
    private static final boolean staleResult = true;
    private static final boolean freshResult = false;

    /**
     * One limiter per address string as produced by AddressHasher.formatAddress. The map is
     * concurrent because the repeating purge task and callers of the public methods can touch it
     * at the same time.
     */
    private final Map<String, RequestLimiter> entries = new ConcurrentHashMap<>();
    /**
     * A single Function shared by every computeIfAbsent call, so a missing address always gets a
     * new record built by newRecord.
     */
    private final Function<String, RequestLimiter> loader = ConnectionFilter3::newRecord;
    private final BungeeContext context;
    private final ConnectionCache registry;
    private final ShellCommandCleaner store;

    /**
     * The scheduler must be ready, because the purge task is registered here and keeps running for
     * as long as the scheduler runs it.
     */
    public ConnectionFilter3(File file, TaskScheduler5 scheduler, BungeeContext context, ConnectionCache cache) {
        this.context = context;
        this.registry = cache;
        this.store = new ShellCommandCleaner(file);
        // Registers purgeStale as a repeating task with both time arguments at 15 seconds, so
        // stale records linger for up to one extra period.
        scheduler.runRepeating(startTasks, this::purgeStale, 15L, 15L, TimeUnit.SECONDS);
    }

    /**
     * The key must match the formatAddress form used by checkConnection. The next check then
     * creates a fresh limiter, so throttling and counters for that address start over.
     */
    public void clearAddress(String address) {
        // forget the record of this address
        entries.remove(address);
    }

    // removes old limiter for the IP addresses
    final void purgeStale() {
        long now = System.currentTimeMillis();
        // The config value is in seconds and becomes milliseconds. Multiplying by a long keeps a
        // large setting from overflowing int; for example, 60 gives 60000.
        long windowSize = BotPunisher.blockTime.getInt() * 1000L;
        // This value is compared directly with the milliseconds elapsed since windowStart in
        // isStale.
        int requestLimit = BotPunisher.expireTime.getInt();
        // removeIf on the live values view drops the matching entries from the map itself, without
        // copying it.
        entries.values().removeIf((record) -> isStale(now, windowSize, requestLimit, record));
    }

    // Returns true if the address is currently throttled
    public boolean isBlocked(final String address) {
        // get, not computeIfAbsent, so querying an unknown address creates no record and reports
        // unthrottled.
        RequestLimiter limiter = entries.get(address);
        return limiter != null && limiter.throttled ? throttledResult : unthrottledResult;
    }

    // throttles the address from now on
    public void blockAddress(String address) {
        // Creates the record if the address has none yet, so blocking works for an address that
        // has never connected.
        entries.computeIfAbsent(address, loader).startBlock(System.currentTimeMillis());
        // The address is queued only when the storeBlocked setting is on and the store reports
        // itself enabled. The same two conditions guard every other addPendingLine call in this
        // class.
        if (BotPunisher.storeBlocked.asBoolean() && this.store.isEnabled()) {
            store.addPendingLine(address);
        }
    }

    /**
     * Gives callers the same store instance that refused addresses are queued to.
     */
    public ShellCommandCleaner getStore() {
        return this.store;
    }

    // Returns true if the connection from this address should be refused
    public boolean checkConnection(final SocketAddress socketAddress) {
        // Counted before any check, so connections that are accepted or that lack an
        // InetSocketAddress still raise the counter used for attack detection.
        context.countConnection();
        // Addresses that are not InetSocketAddress are accepted at once, with no limiter record
        // and no counting as blocked.
        if (!(socketAddress instanceof InetSocketAddress)) {
            return unresolvedResult;
        }
        // While JoinGuard is active the limiter map is bypassed entirely, and refusals on this
        // path are neither counted as blocked nor stored.
        if (JoinGuard.isActive()) {
            if (context.getChannelType() == ChannelType.LOCKDOWN) {
                return lockdownResult;
            }

            // When filtering, only addresses JoinGuard.isAllowed accepts get through. Without
            // filtering, every connection is accepted.
            if (JoinGuard.isFiltering()) {
                return !JoinGuard.isAllowed(((InetSocketAddress) socketAddress).getAddress()) ? deniedResult : allowedResult;
            }
            return unfilteredResult;
        }

        ChannelType type = context.getChannelType();
        if (!type.isAttackMode()) {
            // attack detection
            if (context.getConnectionCounter().get() > BotPunisher.attackThreshold.getInt()) {
                context.setChannelType(type = ChannelType.ATTACK);
            }
        } else if (type == ChannelType.LOCKDOWN) {
            // lockdown: every connection is refused
            context.countBlocked();
            // Logging is gated by JoinGuard.allowRequest((byte) 2), while counting and storing
            // happen for every refused connection.
            if (JoinGuard.allowRequest((byte) 2)) {
                ConsoleLogger.log(textSite0(0, messageKeyA) + socketAddress + textSite1(1, messageKeyB));
            }
            if (BotPunisher.storeBlocked.asBoolean() && this.store.isEnabled()) {
                // store the refused address
                String address = AddressHasher.formatAddress((((InetSocketAddress) socketAddress).getAddress()));
                this.store.addPendingLine(address);
            }
            return blockAllResult;
        }
        // Reached in normal mode and in attack modes other than LOCKDOWN, which has already
        // returned.
        InetAddress inetAddress = (((InetSocketAddress) socketAddress).getAddress());
        String address = AddressHasher.formatAddress(inetAddress);
        // Every address that reaches this point gets a record, even if it is then accepted.
        // Records stay until purgeStale or clearAddress removes them.
        RequestLimiter limiter = entries.computeIfAbsent(address, loader);
        if (type.isAttackMode()) {
            // throttled address, refused
            if (limiter.throttled) {
                // Throttled addresses are refused without touching their limiter, so a refusal
                // does not change their counters.
                context.countBlocked();
                if (JoinGuard.allowRequest((byte) 2)) {
                    ConsoleLogger.log(textSite2(2, messageKeyC) + socketAddress + textSite3(3, messageKeyD));
                }
                if (BotPunisher.storeBlocked.asBoolean() && this.store.isEnabled()) {
                    // store the refused address
                    this.store.addPendingLine(AddressHasher.formatAddress(inetAddress));
                }
                return enforceTokenIfAvailable;
            }

            // update the attempts
            if (limiter.tryAcquire(prefetchLimitAccess)) {
                return allowTokenFlag;
            }

            // Only the VERIFY mode consults the session cache. Other attack modes fall through to
            // acceptance.
            if (type == ChannelType.VERIFY) {
                ClientSession2 session = registry.getSession(address);
                // Refuses when a session exists and is either flagged or in a failed state. With
                // no session, the connection is accepted.
                if (session != null && (session.isFlagged() || session.getState().isFailed())) {
                    if (JoinGuard.allowRequest((byte) 2)) {
                        ConsoleLogger.log(textSite4(4, hashA ^ hashB) + socketAddress + textSite5(5, hashC ^ hashD));
                    }
                    if (BotPunisher.storeBlocked.asBoolean() && this.store.isEnabled()) {
                        this.store.addPendingLine(address);
                    }
                    // refuse addresses whose session was flagged
                    context.countBlocked();
                    return flaggedResult;
                }
            }
            // In attack mode, a connection that passes all three checks is accepted.
            return throttleFallback;
        }
        // Outside attack mode the limiter alone decides. Its tryAcquire(false) result is returned
        // as is.
        return limiter.tryAcquire(normalAcquire);
    }

    // checks if the IP cooldown is passed
    static boolean isStale(long now, long windowSize, int requestLimit, RequestLimiter limiter) {
        // A record is stale only when both conditions hold. For example, with windowSize 60000 and
        // requestLimit 30000, a record whose window has ended but whose windowStart was 20000 ms
        // ago is kept until 30000 ms have passed.
        return !limiter.isWithinWindow(now, windowSize) && now - limiter.windowStart >= requestLimit
                ? staleResult : freshResult;
    }

    /**
     * The address argument is ignored; it is only there to fit the Function shape that
     * computeIfAbsent needs.
     */
    private static RequestLimiter newRecord(String address) {
        return new RequestLimiter();
    }

    // links the text call sites to the static method looked up by name
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose name is built from a one-byte array and
        // whose descriptor comes from DescriptorStrings. It adapts the method to the requested
        // type and wraps it in a MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionFilter3.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.load("", (byte) 111, 68),
                            ConnectionFilter3.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(ErrorStrings.read("", (byte) 111, 65) + name
                    + DetailStrings.fetch("", (byte) 111, 69) + type.toString(), exception);
        }
    }

    /**
     * Eight long keys, passed as the second argument to the textSite methods. The C and D keys are
     * combined by XOR before the call.
     */
    private static final long messageKeyA = Long.reverse(-1557120976234509632L);
    private static final long messageKeyB = Long.reverse(-1557120976234509632L);
    private static final long messageKeyC = Long.reverse(-1557120976234509632L);
    private static final long messageKeyD = Long.reverse(-1557120976234509632L);
    private static final long hashA = Long.reverse(6513329556013419200L);
    private static final long hashB = Long.reverse(-5764607523034234880L);
    private static final long hashC = Long.reverse(6513329556013419200L);
    private static final long hashD = Long.reverse(-5764607523034234880L);

    /**
     * Seed for the DES key built in initTexts.
     */
    private static final long cipherKey = 239215088878208602L;

    /**
     * Set to 6 in the static block: reversing the bits of 0x60000000 gives 6, which is the number
     * of cipher text slots.
     */
    private static final int plainCount;
    private static final int cipherCount;

    private static final String[] plainTexts;
    private static final String[] cipherTexts;

    // decrypts and caches the text at the given index (DES, key derived from the nonce)
    private static String a(int index, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XOR steps turn the caller's value into the key material. The same value always
        // yields the same key, so cached text stays consistent.
        nonce ^= 0xdL;
        nonce ^= 0x68f746d7e0bf16e7L;
        // The first call for an index decrypts the text, and later calls return the cached string.
        // An index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        if (plainTexts[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ConfigStrings.resolve("", (byte) 28, 66));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (nonce >>> 56);
            // Splits the long into big-endian bytes. For i = 1, the left shift drops the top byte
            // and >>> 56 keeps the next one, so key[1] holds bits 55 to 48.
            for (int i = 1; i < 8; i++) key[i] = (byte) (nonce << i * 8 >>> 56);
            SecretKey iKey = keyFactory.generateSecret(new DESKeySpec(key));
            // Byte.SIZE is 8, so the IV is eight zero bytes, matching the DES block length.
            cipher.init(Cipher.DECRYPT_MODE, iKey, new IvParameterSpec(new byte[Byte.SIZE]));

            // Each slot holds Base64 text that is decoded before decryption. A wrong key usually
            // surfaces as BadPaddingException from doFinal.
            byte[] cipherData = Base64.getDecoder().decode(cipherTexts[index]);
            byte[] plainData = cipher.doFinal(cipherData);
            plainTexts[index] = new String(plainData, StandardCharsets.UTF_8);
        }
        return plainTexts[index];
    }

    static {
        // Static initializers run in text order, so cipherKey and the message keys are already set
        // when this block calls initTexts.
        plainTexts = new String[plainCount = Integer.reverse(1610612736)];
        cipherTexts = new String[cipherCount = Integer.reverse(1610612736)];

        initTexts();
    }

    /**
     * Fills the cipherTexts slots from the string helper classes, which must happen before the
     * first decryption in a.
     */
    static void initTexts() {
        try {
            long nonce = cipherKey;
            nonce = nonce ^ 0X68F746D7E0BF16E7L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (nonce >>> 56);
            for (int i = 1; i < 8; i++) key[i] = (byte) (nonce << i * 8 >>> 56);
            SecretKey iKey = keyFactory.generateSecret(new DESKeySpec(key));
            cipher.init(Cipher.DECRYPT_MODE, iKey, new IvParameterSpec(new byte[Byte.SIZE]));

            // With rounds at 1, the switch runs once with i = 0, so the six assignments under case
            // 0 fill every slot.
            int rounds = 1;
            for (int i = 0; i < rounds; i++)
                switch (i) {
                    case 0:
                        cipherTexts[0] = KeyStrings.decode("", (byte) 63, 67);
                        cipherTexts[1] = LabelStrings.fetch("", (byte) 63, 69);
                        cipherTexts[2] = MessageStrings.decode("", (byte) 63, 67);
                        cipherTexts[3] = NoticeStrings.resolve("", (byte) 63, 66);
                        cipherTexts[4] = PromptStrings.decode("", (byte) 63, 67);
                        cipherTexts[5] = StatusStrings.load("", (byte) 63, 68);
                        break;
                    case 1:
                        cipherTexts[0] = LabelStrings.decode("", (byte) 63, 67);
                        cipherTexts[1] = ReasonStrings.restore("", (byte) 63, 70);
                        cipherTexts[2] = ReasonStrings.decode("", (byte) 63, 67);
                        cipherTexts[3] = DescriptorStrings.fetch("", (byte) 63, 69);
                        cipherTexts[4] = ErrorStrings.read("", (byte) 63, 65);
                        cipherTexts[5] = FormatStrings.read("", (byte) 63, 65);
                        break;
                    case 2:
                        cipherTexts[0] = TitleStrings.resolve("", (byte) 63, 66);
                        break;
                    case 4:
                        cipherTexts[0] = TitleStrings.decode("", (byte) 63, 67);
                        break;
                    default:
                        break;
                }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged. During class initialization, a non-Error failure
            // surfaces as ExceptionInInitializerError and the class cannot be used afterwards.
            throw rethrow(thrown);
        }
    }

    /**
     * Because of erasure, the cast to T does nothing at run time, so checked exceptions pass
     * through without being declared. The RuntimeException return type only lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site once through the bootstrap method and stores it in cell 0, then calls
     * its target with the index and key. If linking fails, the stored error is rethrown on every
     * later call instead of retrying.
     */
    private static String textSite0(int cipher, long time) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // linkSite returns only a CallSite whose target type equals textSiteType, so the
                // invokeExact below cannot fail on a type mismatch.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, time);
        } catch (Throwable origin) {
            // Throwables from the target pass through linkPass, which hands them on unchanged,
            // checked ones included.
            throw CallSiteLinkage.linkPass(origin);
        }
    }

    /**
     * Caches the bootstrap method handle in cell 1. Reflective failures are stored as the matching
     * LinkageError, so each caller sees the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                ConnectionFilter3.class,
                                "",
                                bootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException origin) {
                linked = CallSiteLinkage.keep(
                        1,
                        null,
                        CallSiteLinkage.linkFailure(origin)
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(
                        1,
                        null,
                        error
                );
            }
        }

        // Either returns the stored handle or throws the stored error through get.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every textSite target must have exactly this type, (int, long) returning String, because
     * invokeExact needs an exact match.
     */
    private static MethodType textSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same flow as textSite0, with its call site stored in cell 2.
     */
    private static String textSite1(int cipher, long time) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, time);
        } catch (Throwable origin) {
            throw CallSiteLinkage.linkPass(origin);
        }
    }

    /**
     * Same flow as textSite0, with its call site stored in cell 3.
     */
    private static String textSite2(int cipher, long time) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, time);
        } catch (Throwable origin) {
            throw CallSiteLinkage.linkPass(origin);
        }
    }

    /**
     * Same flow as textSite0, with its call site stored in cell 4.
     */
    private static String textSite3(int cipher, long time) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, time);
        } catch (Throwable origin) {
            throw CallSiteLinkage.linkPass(origin);
        }
    }

    /**
     * Same flow as textSite0, with its call site stored in cell 5.
     */
    private static String textSite4(int cipher, long time) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, time);
        } catch (Throwable origin) {
            throw CallSiteLinkage.linkPass(origin);
        }
    }

    /**
     * Same flow as textSite0, with its call site stored in cell 6.
     */
    private static String textSite5(int cipher, long time) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, time);
        } catch (Throwable origin) {
            throw CallSiteLinkage.linkPass(origin);
        }
    }

    /**
     * Holds either a linked value or the error from linking it, so that linking is tried at most
     * once for each cell.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 6 hold the six text
         * call sites.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        private final Object value;
        private final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store a value. Threads that race to link
            // the same cell all get back the stored one, whatever they built themselves.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again each time, so a failed link never returns null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // Checks that the bootstrap returned a CallSite and that its target has the type
                // passed as the third argument. Any mismatch is turned into BootstrapMethodError
                // below.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error linkageError) {
                throw linkageError;
            } catch (Throwable origin) {
                throw new BootstrapMethodError(origin);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup.
                // Otherwise it fails with BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] casts the bootstrap result to
                // that type, or throws if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error linkageError) {
                throw linkageError;
            } catch (Throwable origin) {
                throw new BootstrapMethodError(origin);
            }
        }

        /**
         * Converts a reflective lookup failure into the LinkageError that matches it, which keep
         * can store.
         */
        static LinkageError linkFailure(ReflectiveOperationException origin) {
            // A LinkageError cause is returned unchanged. Otherwise IncompatibleClassChangeError
            // is used unless a more specific error matches the exception type.
            if (origin.getCause() instanceof LinkageError) {
                return (LinkageError) origin.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(origin.getMessage());
            if (origin instanceof IllegalAccessException) {
                error = new IllegalAccessError(origin.getMessage());
            }
            if (origin instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(origin.getMessage());
            }
            if (origin instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(origin.getMessage());
            }
            // The cause chain points at the underlying cause when there is one, and otherwise at
            // the reflective exception itself.
            error.initCause(origin.getCause() == null ? origin : origin.getCause());
            return error;
        }

        /**
         * Works the same way as rethrow: the throwable is thrown unchanged without being declared.
         */
        static <T extends Throwable> RuntimeException linkPass(Throwable origin) throws T {
            throw (T) origin;
        }
    }
}
