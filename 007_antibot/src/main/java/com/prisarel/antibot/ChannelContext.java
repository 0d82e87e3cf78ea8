/*
 * Tracks connection attempts per remote address and decides whether each new connection may
 * proceed, passing addresses to an IpBlocker when blacklist sync is on. allowConnection is the
 * main path: it records the hit on the shared SessionClock, branches on lockdown and the current
 * ThreatState, then consults or creates a RateLimiter in the entries map. touch and forget add and
 * drop entries from outside, and a sweep scheduled in the constructor removes entries from the
 * same map. Log texts come from a table of Base64 ciphertexts that the static initializer fills
 * and that decodeSite0 to decodeSite5 read through lazily linked call sites cached in
 * CallSiteLink.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelContext {

    /**
     * Receives addresses through addIp, but only when both Settings.blacklistSync and the store
     * itself are enabled; the same double check guards every addIp call in this class.
     */
    private final IpBlocker store;
    private final AddressCache blockList;
    private final SessionClock connection;
    /**
     * Per-address limiter state keyed by the address string; a ConcurrentHashMap lets the
     * scheduled sweep remove entries while touch and allowConnection add them. Keys from touch
     * come from the caller and keys in allowConnection come from AddressFormatter.format, so both
     * must use the same format to reach the same entry.
     */
    private final Map<String, RateLimiter> entries = new ConcurrentHashMap<>();
    /**
     * Shared by touch and allowConnection as the computeIfAbsent factory; it ignores the key and
     * returns a fresh RateLimiter.
     */
    private final Function<String, RateLimiter> entryFactory = key -> new RateLimiter();
    /**
     * The IpBlocker is built here from baseFolder, so each ChannelContext owns its own store,
     * while the SessionClock and AddressCache are supplied by the caller.
     */
    public ChannelContext(File baseFolder, Scheduler scheduler, SessionClock connection, AddressCache blockList) {
        this.connection = connection;
        this.blockList = blockList;
        this.store = new IpBlocker(baseFolder);

        // Sweep task handed to scheduler with initialDelay and zeroB as its timing arguments in
        // seconds; it reads the settings on each run, so changes to limitWindow or idleTimeout
        // take effect at the next sweep.
        scheduler.schedule(() -> {
            long time = System.currentTimeMillis();
            // The configured window is multiplied by timeScale before it is passed to isThrottled
            // together with a millisecond timestamp.
            long windowMillis = Settings.limitWindow.value() * timeScale;
            int fallbackSeconds = Settings.idleTimeout.value();

            // Drops entries that are not throttled and have been idle long enough
            entries.values().removeIf(entry -> !entry.isThrottled(time, windowMillis)
                    && time - entry.lastWindowStart >= fallbackSeconds ? (sweepMask & 1) != 0 : (idleFlag & 1) != 0);
        }, initialDelay, zeroB, TimeUnit.SECONDS);
    }
    /**
     * Registers activity for an address from outside the connection path: the entry is created if
     * absent, and its window restarts at the current time even when one was already running.
     */
    public void touch(String addressStr) {
        RateLimiter entry = entries.computeIfAbsent(addressStr, entryFactory);
        entry.startWindow(System.currentTimeMillis());

        // Same guard as in allowConnection, so a touched address reaches the store only while
        // blacklist sync is enabled.
        if (Settings.blacklistSync.isEnabled() && store.isEnabled()) {
            store.addIp(addressStr);
        }
    }
    /**
     * The ternary binds more loosely than &&, so the test is (entry exists and is limited), and
     * that choice selects the low bit of decodedCache or of encodedStrings2. An address with no
     * entry, for example one removed by forget or by the sweep, always takes the encodedStrings2
     * branch.
     */
    public boolean isFlagged(String addressStr) {
        RateLimiter entry = entries.get(addressStr);
        return entry != null && entry.limited ? (decodedCache & 1) != 0 : (encodedStrings2 & 1) != 0;
    }
    /**
     * Counts the attempt first, so every call, including rejected or non-IP addresses, reaches
     * recordFullHit before any decision is made.
     */
    public boolean allowConnection(SocketAddress addr) {
        connection.recordFullHit();

        // Addresses that are not InetSocketAddress instances, such as other SocketAddress kinds,
        // are decided by driverNameIndex alone and never touch the per-address map.
        if (!(addr instanceof InetSocketAddress)) {
            return driverNameIndex != 0;
        }
        // While BotGuard reports lockdown, the decision depends only on the clock state, captcha
        // mode and BotGuard's block check; the rate-limiter map is skipped entirely.
        if (BotGuard.isLockdown()) {
            if (connection.getState() == ThreatState.ATTACK) {
                return cachedLinks != 0;
            }
            if (BotGuard.isCaptchaRequired()) {
                // With captcha required, BotGuard.isBlockedAddress picks between the low bits of
                // keyLowPart and maskH for this address.
                return !BotGuard.isBlockedAddress(((InetSocketAddress) addr).getAddress()) ? (keyLowPart & 1) != 0 : (maskH & 1) != 0;
            }
            return keyMidPart != 0;
        }

        // State is read once into a local; the escalation below assigns through it (state = ALERT)
        // so the remaining checks in this call see the new state without reading the clock again.
        ThreatState state = connection.getState();
        if (!state.isFinal()) {
            // Escalation happens only from a non-final state and only once the clock's total
            // counter passes Settings.connectionLimit; for example, with a limit of 50 the 51st
            // counted hit sets ALERT.
            if (connection.getTotalCounter().get() > Settings.connectionLimit.value()) {
                connection.setState(state = ThreatState.ALERT);
            }
        } else if (state == ThreatState.ATTACK) {
            connection.countExtra();
            // BotGuard.allowConnection with a byte key gates whether this message is logged; the
            // message parts come from decodeSite0 and decodeSite1 around the raw SocketAddress.
            if (BotGuard.allowConnection((byte) nullCountJ)) {
                ErrorLogger.log(decodeSite0(seedLowA, seedL ^ seedM) + addr + decodeSite1(flagN & maskO, keyTail), new Object[seedQ]);
            }
            if (Settings.blacklistSync.isEnabled() && store.isEnabled()) {
                // The string form is built here because addressStr below is not yet computed on
                // this branch.
                String addressStr = AddressFormatter.format(((InetSocketAddress) addr).getAddress());
                store.addIp(addressStr);
            }
            return countR != 0;
        }

        InetAddress address = ((InetSocketAddress) addr).getAddress();
        String addressStr = AddressFormatter.format(address);
        // An entry is created even for first-time addresses, so every IP that gets this far
        // occupies a map slot until the sweep or forget removes it.
        RateLimiter entry = entries.computeIfAbsent(addressStr, entryFactory);

        if (state.isFinal()) {
            // A limited entry is treated like an attack hit: counted as extra, logged under the
            // gate, pushed to the store, and answered by seedAa.
            if (entry.limited) {
                connection.countExtra();
                if (BotGuard.allowConnection((byte) seedHighA)) {
                    ErrorLogger.log(decodeSite2(keyHighPart, cacheSize ^ flagV) + addr + decodeSite3(countW & encodedSize, flagY), new Object[indexZ]);
                }
                if (Settings.blacklistSync.isEnabled() && store.isEnabled()) {
                    String formatted = AddressFormatter.format(address);
                    store.addIp(formatted);
                }
                return seedAa != 0;
            }
            // tryAcquire receives the seedAb flag here and unknownFlag on the non-final path
            // below; its result decides the early return in this branch.
            if (entry.tryAcquire(seedAb != 0)) {
                return flagAc != 0;
            }
            // Only STRICT goes on to consult the AddressCache; any other final state that fails
            // tryAcquire goes straight to rejectFlag.
            if (state == ThreatState.STRICT) {
                // A null result means the cache has no record of this address, and the check then
                // falls through to rejectFlag.
                ClientSession3 clientState = blockList.findEntry(addressStr);
                if (clientState != null && (clientState.isFlagged() || clientState.listeners().getListenerCount())) {
                    if (BotGuard.allowConnection((byte) flagAd)) {
                        ErrorLogger.log(decodeSite4(seedAe, zeroCodeA ^ flagsB) + addr + decodeSite5(seedAh, zeroFlagA ^ stringCacheSize), new Object[encodedCount]);
                    }
                    if (Settings.blacklistSync.isEnabled() && store.isEnabled()) {
                        store.addIp(addressStr);
                    }
                    connection.countExtra();
                    return ruleAl != 0;
                }
            }
            return rejectFlag != 0;
        }
        // In non-final states the per-address limiter alone decides the result.
        return entry.tryAcquire(unknownFlag != 0);
    }
    public IpBlocker getStore() {
        return store;
    }
    /**
     * Dropping the entry resets the address: the next touch or allowConnection creates a new
     * RateLimiter with no history.
     */
    public void forget(String addressStr) {
        entries.remove(addressStr);
    }
    /**
     * These static fields are assigned once in the static initializer and read by the methods
     * above as scheduling values, branch results and arguments to the decodeSite calls.
     */
    private static int seedAh;
    private static long flagsB;
    private static long zeroCodeA;
    private static int seedAe;
    private static long flagY;
    private static int unknownFlag;
    private static long keyTail;
    private static long seedL;
    private static long seedM;
    private static long timeScale;
    private static long zeroB;
    private static int sweepMask;
    private static long zeroFlagA;
    private static long flagV;
    private static int encodedCount;
    private static long cacheSize;
    private static int encodedStrings2;
    private static int seedAb;
    private static int seedAa;
    private static int nullCountJ;
    private static long initialDelay = Long.reverse(-1152921504606846976L);
    private static int decodedCache;
    private static int seedHighA;
    private static int keyMidPart;
    private static int maskO;
    private static int rejectFlag;
    private static int keyLowPart;
    private static int seedLowA;
    private static int seedQ;
    /**
     * Plaintext cache filled lazily by a(); a null slot means that index has not been decrypted
     * yet.
     */
    private static String[] decodedStrings;
    private static int indexZ;
    private static int cachedLinks;
    private static int flagAc;
    /**
     * Assigned in initStrings and XORed there with a fixed constant to give the 64-bit value that
     * becomes the DES key bytes.
     */
    private static long cipherKey;
    private static int flagAd;
    private static int maskH;
    private static int encodedTableSize;
    private static int keyHighPart;
    private static long stringCacheSize;
    private static int countW;
    private static int idleFlag;
    /**
     * Base64 ciphertexts written by initStrings; a() reads a slot only when its decodedStrings
     * slot is still null.
     */
    private static String[] encodedStrings;
    private static int driverNameIndex;
    private static int keyValues;
    private static int encodedSize;
    private static int countR;
    private static int flagN;
    private static int ruleAl;

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is folded with two constants into the 64-bit key value; a different
        // seed yields a different key and so different plaintext.
        long key = seed ^ 0x78L ^ 0xccf5f6e83bfa35aeL;
        // Decryption and key setup run only on a cache miss; later calls with the same index
        // return the stored string whatever seed they pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (2 + 67), (byte) (65 + 18), (byte) (27 + 20), (byte) (28 + 39), (byte) (18 + 48), (byte) (49 + 18), (byte) (40 + 7), (byte) (27 + 53), (byte) (45 + 30), (byte) (23 + 44), 83, (byte) (29 + 24), (byte) (33 + 47), (byte) (66 + 31), (byte) (94 + 6), (byte) (37 + 63), (byte) (23 + 82), (byte) (50 + 60), 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (26 + 43), (byte) (36 + 47)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A lookup failure for the cipher or key factory is rethrown as an unchecked
                // RuntimeException, so callers see no checked exception from this step.
                throw new RuntimeException(PoolTexts.decode("\u0164\u0171\u0170\u0133\u0173\u016f\u016a\u0173\u017e\u016d\u013a\u016d\u017b\u0182\u0178\u0172\u0180\u0186\u0142\u04d7\u04d2\u04dc\u04dd\u04c0\u04d9\u04dc\u04cd", (byte) 65, 66));
            }

            byte[] keyBytes = new byte[8];
            // The key is split big-endian: byte 0 is the top eight bits, and the loop shifts the
            // wanted byte to the top before taking it, so 0x0102030405060708 gives bytes 01
            // through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over the eight bytes
            // and the IV is a new eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8 before being cached under
            // the same index.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * The unchecked cast to E is erased, so any Throwable, checked or not, is thrown without being
     * declared; the RuntimeException return type only lets callers write throw
     * rethrowUnchecked(...).
     */
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws E {
        throw (E) thrown;
    }

    // Lazily linked call site or the error raised while linking it
    private static final class CallSiteLink {
        /**
         * Seven slots: 1 holds the bootstrap handle and 0 and 2 to 6 hold the call sites for
         * decodeSite0 to decodeSite5.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first link stored for a slot win; every caller then reads
         * back that same stored link, so racing threads agree on one call site or one error.
         */
        static CallSiteLink keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        /**
         * A stored LinkageError is rethrown on every use, so a failed link keeps failing instead
         * of retrying.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args is (lookup, name, type); the result must be a CallSite whose target type equals
         * args[2], otherwise a ClassCastException or WrongMethodTypeException is raised and
         * wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            Object original;
            // A cause that is already a LinkageError is returned as it is, with no new wrapper.
            if ((original = exception.getCause()) instanceof LinkageError) return (LinkageError) original;
            Object result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) result = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) result = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) result = new NoSuchFieldError(exception.getMessage());
            ((LinkageError) result).initCause(exception.getCause() == null ? exception : exception.getCause());
            return (LinkageError) result;
        }

        /**
         * Same erased-cast throw as rethrowUnchecked, used so decodeSite methods can rethrow
         * whatever invokeExact raised.
         */
        static <E extends Throwable> RuntimeException pass(Throwable error) throws E {
            throw (E) error;
        }
    }

    static {
        // The field initializer of initialDelay runs before this block because it appears earlier
        // in the class; all other constants are set here in textual order.
        zeroB = Long.reverse(-1152921504606846976L);
        decodedCache = Integer.reverse(Integer.MIN_VALUE);
        encodedStrings2 = (0 >>> 217 | 0 << -217) & ~0;
        driverNameIndex = Integer.reverse(0);
        cachedLinks = (1048576 >>> 148 | 1048576 << -148) & ~0;
        keyLowPart = (131072 >>> 17 | 131072 << -17) & ~0;
        maskH = (0 >>> 109 | 0 << ~109 + 1) & ~0;
        keyMidPart = Integer.reverse(0);
        nullCountJ = (1048576 >>> 51 | 1048576 << ~51 + 1) & ~0;
        seedLowA = Integer.reverse(0);
        seedL = Long.reverse(-1996522226606083532L);
        seedM = Long.reverse(2161727821137838080L);
        flagN = Integer.reverse(Integer.MIN_VALUE);
        maskO = Integer.reverse(-1);
        keyTail = Long.reverse(-411255157771668940L);
        seedQ = (0 >>> 223 | 0 << ~223 + 1) & ~0;
        countR = Integer.reverse(Integer.MIN_VALUE);
        seedHighA = Integer.reverse(1073741824);
        keyHighPart = Integer.reverse(1073741824);
        cacheSize = Long.reverse(-1996522226606083532L);
        flagV = Long.reverse(2161727821137838080L);
        countW = (49152 >>> 78 | 49152 << ~78 + 1) & ~0;
        encodedSize = (-1 >>> 210 | -1 << ~210 + 1) & ~0;
        flagY = Long.reverse(-411255157771668940L);
        indexZ = (0 >>> 57 | 0 << -57) & ~0;
        seedAa = (32768 >>> 47 | 32768 << -47) & ~0;
        seedAb = Integer.reverse(Integer.MIN_VALUE);
        flagAc = (16777216 >>> 152 | 16777216 << ~152 + 1) & ~0;
        flagAd = (32768 >>> 110 | 32768 << ~110 + 1) & ~0;
        seedAe = Integer.reverse(536870912);
        zeroCodeA = Long.reverse(-1996522226606083532L);
        flagsB = Long.reverse(2161727821137838080L);
        seedAh = Integer.reverse(-1610612736);
        zeroFlagA = Long.reverse(-1996522226606083532L);
        stringCacheSize = Long.reverse(2161727821137838080L);
        encodedCount = (0 >>> 182 | 0 << ~182 + 1) & ~0;
        ruleAl = (8 >>> 195 | 8 << ~195 + 1) & ~0;
        rejectFlag = Integer.reverse(0);
        unknownFlag = Integer.reverse(0);
        timeScale = Long.reverse(1711367858400788480L);
        sweepMask = (524288 >>> 19 | 524288 << -19) & ~0;
        idleFlag = Integer.reverse(0);
        keyValues = (12 >>> 65 | 12 << -65) & ~0;
        encodedTableSize = Integer.reverse(1610612736);
        // Both arrays must exist before initStrings runs, since it writes encodedStrings slots
        // directly and a() later indexes decodedStrings.
        decodedStrings = new String[keyValues];
        encodedStrings = new String[encodedTableSize];
        initStrings();
    }

    /**
     * Any failure here is rethrown unchecked out of the static initializer, so the JVM raises it
     * as class initialization failure and the class cannot be used.
     */
    private static void initStrings() {
        try {
            cipherKey = 3192804845441995303L;
            long key = cipherKey ^ 0xccf5f6e83bfa35aeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (8 + 61),
                    (byte) (55 + 28), (byte) (14 + 33), (byte) (10 + 57), (byte) (65 + 1), 67, (byte) (18 + 29),
                    (byte) (58 + 22), (byte) (3 + 72), (byte) (28 + 39), (byte) (48 + 35), (byte) (20 + 33),
                    (byte) (24 + 56), (byte) (49 + 48), 100, (byte) (74 + 26), (byte) (93 + 12), (byte) (67 + 43),
                    (byte) (96 + 7)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (18 + 50), 69,
                    (byte) (46 + 37)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            // Key derivation and cipher setup match a(), using cipherKey in place of a
            // caller-supplied seed.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds fixed at 1 the loop runs once, so only case 0 fills the table, writing
            // slots 0 to 5.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringMask.decode("\u010a\u00fc\u00ff\u0101\u00f6\u010e\u011a\u0122\u00da\u0112\u0107\u0103\u0123\u0122\u0108\u0123\u00ff\u0106\u00f1\u00fe\u0131\u010d\u00fa\u00fb",
                                (byte) 20, 65);
                        encodedStrings[1] = TextCodec.decode("\u0547\u0543\u050b\u04fe\u054c\u051d\u053c\u0538\u0508\u0548\u052a\u0506\u0555\u0543\u0527\u050f\u0546\u052e\u0550\u052a\u053a\u0551\u0551\u054a\u0551\u0530\u0534\u0544\u053a\u0540\u0542\u0558\u0523\u054a\u0549\u055b\u0546\u054a\u052e\u056f\u0548\u0573\u0553\u0538",
                                (byte) 20, 70);
                        encodedStrings[2] = SymbolCodec.decode("\u010a\u00fc\u00ff\u0101\u00f6\u010e\u011a\u0122\u00da\u0112\u0107\u0103\u0123\u0122\u0108\u0123\u00ff\u0106\u00f1\u00fe\u0131\u010d\u00fa\u00fb",
                                (byte) 20, 65);
                        encodedStrings[3] = GlyphCodec.decode("\u0468\u0464\u042c\u041f\u046d\u043e\u045d\u0459\u0429\u0469\u044b\u0427\u0476\u0464\u0448\u0430\u0467\u044f\u0471\u044b\u045b\u0472\u0472\u046b\u0472\u0451\u0455\u0465\u045b\u0461\u0463\u0479\u0444\u046b\u046a\u047c\u0467\u046b\u044f\u0490\u0469\u0494\u0474\u0459",
                                (byte) 20, 67);
                        encodedStrings[4] = LetterCodec.decode("\u0533\u0525\u0528\u052a\u051f\u0537\u0543\u054b\u0503\u053b\u0530\u052c\u054c\u054b\u0531\u054c\u0528\u052f\u051a\u0527\u055a\u0536\u0523\u0524",
                                (byte) 20, 70);
                        encodedStrings[5] = CharCodec.decode("\u011e\u011a\u00e2\u00d5\u0123\u00f4\u0113\u010f\u00df\u011f\u0101\u00dd\u012c\u011a\u00fe\u00e6\u011d\u0105\u0127\u0101\u0111\u0128\u0128\u0121\u0128\u0107\u010b\u011b\u0111\u0117\u0119\u012f\u00fa\u0121\u0120\u0132\u011d\u0121\u0105\u0146\u011f\u014a\u012a\u010f",
                                (byte) 20, 66);
                        break;
                    case 1:
                        encodedStrings[0] = WordCodec.decode("\u010a\u00fc\u00ff\u0101\u00f6\u010e\u011a\u0122\u00da\u0112\u0106\u010b\u0120\u0119\u00f9\u0128\u0124\u00f9\u011c\u00f2\u0131\u012a\u010f\u00f5\u00f6\u0118\u0103\u0128\u0137\u0108\u0109\u010e",
                                (byte) 20, 66);
                        encodedStrings[1] = PhraseCodec.decode("\u0547\u0543\u050b\u04fe\u054c\u051d\u053c\u0538\u0508\u0548\u052a\u0506\u0555\u0543\u0527\u050f\u0546\u052e\u0550\u052a\u053a\u0551\u0551\u054a\u0551\u0530\u0534\u0544\u053a\u0540\u0542\u0558\u0569\u051c\u0543\u0537\u054b\u053b\u054e\u0561\u055a\u056d\u0571\u0538",
                                (byte) 20, 70);
                        encodedStrings[2] = TokenCodec.decode("\u0533\u0525\u0528\u052a\u051f\u0537\u0543\u054b\u0503\u053b\u052f\u054f\u0507\u052c\u0545\u0525\u0525\u0549\u055a\u0527\u0529\u054d\u052d\u051e\u0550\u0534\u055f\u0516\u0534\u0562\u0520\u0538",
                                (byte) 20, 69);
                        encodedStrings[3] = RuneCodec.decode("\u0468\u0464\u042c\u041f\u046d\u043e\u045d\u0459\u0429\u0469\u044b\u0427\u0476\u0464\u0448\u0430\u0467\u044f\u0471\u044b\u045b\u0472\u0472\u046b\u0472\u0451\u0455\u0465\u045b\u0461\u0463\u0479\u0453\u047b\u045b\u045c\u0482\u047a\u0482\u0451\u0460\u0491\u045c\u0459",
                                (byte) 20, 68);
                        encodedStrings[4] = ScriptCodec.decode("\u0533\u0525\u0528\u052a\u051f\u0537\u0543\u054b\u0503\u053b\u0530\u050f\u0529\u0524\u0552\u050a\u054f\u052c\u055c\u0532\u0527\u0546\u054e\u055e\u052b\u0551\u054f\u0523\u0556\u0557\u053f\u055b",
                                (byte) 20, 70);
                        encodedStrings[5] = LineCodec.decode("\u0468\u0464\u042c\u041f\u046d\u043e\u045d\u0459\u0429\u0469\u044b\u0427\u0476\u0464\u0448\u0430\u0467\u044f\u0471\u044b\u045b\u0472\u0472\u046b\u0472\u0451\u0455\u0465\u045b\u0461\u0463\u0479\u0479\u0453\u0489\u045f\u0447\u0479\u0471\u0447\u045a\u044e\u0460\u0459",
                                (byte) 20, 68);
                        break;
                    case 2:
                        encodedStrings[0] = SymbolCodec.unmask("\u0519\u0532\u0525\u0536\u053f\u050b\u0527\u0510\u052a\u0520\u0513\u0550\u0513\u050e\u0515\u0554\u0511\u0549\u0536\u0558\u054c\u055c\u0531\u0530\u055a\u0555\u0552\u0540\u0538\u0520\u0521\u0531",
                                (byte) 20, 70);
                        break;
                    case 4:
                        encodedStrings[0] = TextCodec.unmask("\u011d\u00e1\u00f4\u00fe\u0117\u011a\u0121\u011c\u0104\u00df\u0122\u0102\u00fb\u00ed\u00e0\u012f\u011a\u0131\u010c\u0102\u0110\u010d\u00fa\u00fb",
                                (byte) 20, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Links call-site slot 0 on first use through bootstrapHandle and c, then invokes its target;
     * the name string passed in is used by c only in its error message.
     */
    private static String decodeSite0(int id, long seed) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact static types int, long and String, matching decodeType,
            // so the arguments and the cast must not change.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Caches a handle to the static method c in slot 1; a reflective failure is turned into a
     * LinkageError by failure and stored, so later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ChannelContext.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Call-site type (int, long) to String; site() checks each linked target against it and
     * invokeExact relies on it.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Must match the signature of c, since findStatic looks c up by this type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Looks up a static method of this class by a name and descriptor built at run time, adapts it
     * to the requested type, and wraps it in a MutableCallSite.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelContext.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTexts.decode("\u0137\u0159\u015b\u013b\u015f\u017e\u0176\u018c\u0178\u0147\u0185\u017b\u0189\u0183\u014c\u0171\u0193\u0192\u018a\u0190\u018a\u015f",
                    (byte) 72, 65), ChannelContext.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message appends
            // the call-site name and type.
            throw new RuntimeException(BootstrapTexts.decode("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u04e5\u04e0\u04ea\u04eb\u04ce\u04e7\u04ea\u04db\u0164",
                    (byte) 72, 65) + name + SeparatorTexts.decode("\u053e", (byte) 72, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Same lazy link and invoke as decodeSite0, using slot 2.
     */
    private static String decodeSite1(int id, long seed) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy link and invoke as decodeSite0, using slot 3.
     */
    private static String decodeSite2(int id, long seed) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy link and invoke as decodeSite0, using slot 4.
     */
    private static String decodeSite3(int id, long seed) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy link and invoke as decodeSite0, using slot 5.
     */
    private static String decodeSite4(int id, long seed) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same lazy link and invoke as decodeSite0, using slot 6, the last slot in cells.
     */
    private static String decodeSite5(int id, long seed) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

}
