/*
 * Gates incoming connections: refresh reads settings into static flags, checks that a required
 * class exists, and builds or tears down two IpListManager instances from the IP and proxy
 * whitelist lists, which the getters and the two address checks then read. allowAttempt keeps, per
 * type byte, a window start, an attempt counter and a limit in parallel four-slot arrays filled by
 * the static initializer. Strings used in log messages and the probed class name are held as
 * Base64 ciphertext in encryptedStrings and decrypted per index by a, which decodeSite0 to
 * decodeSite5 reach through method-handle call sites linked once and cached in CallSiteCell slots.
 * refresh must run before the getters report configured values, since the flags and the timeout
 * stay false or zero until it does.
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
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionGuard {

    /**
     * sFlag, tFlag, uFlag and resetByte come from sFlagValue, tFlagValue, uFlagValue and
     * rFlagValue, which work out to 1, 2, 3 and 0, so each names one of the four slots of the
     * tables that allowAttempt indexes by its byte argument.
     */
    public static final byte sFlag;
    public static final byte tFlag;
    public static final byte uFlag;
    public static final byte resetByte;
    /**
     * Three parallel tables indexed by the same byte: the start of the current blocking window,
     * the attempts counted so far and the attempt limit; all three have four slots.
     */
    private static final long[] lastRefillTime;
    private static final AtomicInteger[] attemptCounters;
    private static final int[] refillRates;
    private static int stringIdA;
    private static long stringKeyA;
    private static int stringCount;
    private static int stringIdB;
    private static long keyMaterialC;
    private static int stringIdC;
    private static long keyMaterialBase;
    private static long keyMaterialF;
    private static int resultFlag;
    private static int listCount;
    private static int cacheLimit;
    private static long stringSeedC;
    private static int deniedFlag;
    private static long keyMaterialD;
    private static long keyMaterialE;
    private static int sampleCount;
    private static int maskA;
    private static int maskB;
    private static long stringSeedD;
    private static int ipAllowedResult;
    private static int unknownIpResult;
    private static int whitelistedResult;
    private static int unknownResult;
    private static long rateWindowMillis;
    private static int resetValue;
    private static int limitedResult;
    private static int blockedResult;
    private static int cacheSize;
    private static int decoderSize;
    private static int sFlagValue;
    private static int tFlagValue;
    private static int uFlagValue;
    private static int rFlagValue;
    private static int countA;
    private static int indexZeroB;
    private static int indexOne;
    private static int retryCount;
    private static int counterIndexD;
    private static int bitsArraySize;
    private static int indexZero;
    private static int tableValue;
    private static int indexSeven;
    private static int tableValueSecond;
    private static int retryLimit;
    private static int tableValueB;
    private static int primaryFlag;
    private static int maxSessions;
    private static int tableSize;
    private static int indexZeroA;
    private static int indexThree;
    private static int indexTwo;
    private static int indexFour;
    /**
     * Six-slot cache of decrypted strings filled on first use by a; encryptedStrings holds the
     * Base64 ciphertext for the same index.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static boolean rateLimitEnabled;
    /**
     * Built from the IP whitelist while the anti-bot check is on; when null, isBlockedAddress
     * treats it as matching every address.
     */
    private static IpListManager joinMonitor;
    /**
     * Built from the proxy whitelist; when null, isAllowedAddress returns false for every address.
     */
    private static IpListManager proxyMonitor;
    private static int timeoutMillis;
    /**
     * Rotating 128 right by 82 rotates by 18 bits, since int shifts use only the low five bits,
     * giving 2097152; refresh falls back to this when the configured timeout is negative.
     */
    private static int defaultTimeout = 128 >>> 82 | 128 << ~82 + 1;

    static {
        // Each value is a bit rotation or Integer.reverse of a literal; rotations use the shift
        // modulo 32, so for example 2 rotated right by 33 equals 2 rotated right by 1, which is 1.
        stringIdA = (0 >>> 128 | 0 << ~128 + 1) & ~0;
        stringKeyA = Long.reverse(-856554378331188508L);
        stringCount = (0 >>> 114 | 0 << ~114 + 1) & ~0;
        stringIdB = 256 >>> 136 | 256 << -136;
        keyMaterialC = Long.reverse(-856554378331188508L);
        stringIdC = Integer.reverse(1073741824);
        keyMaterialBase = Long.reverse(-1721245506786323740L);
        keyMaterialF = Long.reverse(2017612633061982208L);
        // resultFlag resolves to 0, so refresh turns antiBotEnabled off when the probed class is
        // missing.
        resultFlag = Integer.reverse(0);
        listCount = Integer.reverse(0);
        cacheLimit = Integer.reverse(-1073741824);
        stringSeedC = Long.reverse(-856554378331188508L);
        deniedFlag = Integer.reverse(536870912);
        keyMaterialD = Long.reverse(-1721245506786323740L);
        keyMaterialE = Long.reverse(2017612633061982208L);
        sampleCount = Integer.reverse(0);
        maskA = Integer.reverse(-1610612736);
        maskB = Integer.reverse(-1);
        stringSeedD = Long.reverse(-856554378331188508L);
        // ipAllowedResult, whitelistedResult and limitedResult each resolve to 1 and
        // unknownIpResult, unknownResult and blockedResult to 0, so the address checks and
        // allowAttempt return true on their matched path and false otherwise.
        ipAllowedResult = Integer.reverse(Integer.MIN_VALUE);
        unknownIpResult = Integer.reverse(0);
        whitelistedResult = (2 >>> 33 | 2 << -33) & ~0;
        unknownResult = (0 >>> 144 | 0 << -144) & ~0;
        rateWindowMillis = Long.reverse(684547143360315392L);
        resetValue = Integer.reverse(0);
        limitedResult = Integer.reverse(Integer.MIN_VALUE);
        blockedResult = Integer.reverse(0);
        cacheSize = Integer.reverse(1610612736);
        decoderSize = Integer.reverse(1610612736);
        sFlagValue = 512 >>> 169 | 512 << -169;
        tFlagValue = 16384 >>> 45 | 16384 << -45;
        uFlagValue = Integer.reverse(-1073741824);
        rFlagValue = (0 >>> 31 | 0 << -31) & ~0;
        countA = (268435456 >>> 186 | 268435456 << ~186 + 1) & ~0;
        indexZeroB = (0 >>> 154 | 0 << ~154 + 1) & ~0;
        indexOne = (67108864 >>> 26 | 67108864 << -26) & ~0;
        retryCount = (128 >>> 230 | 128 << -230) & ~0;
        counterIndexD = Integer.reverse(-1073741824);
        bitsArraySize = Integer.MIN_VALUE >>> 157 | Integer.MIN_VALUE << ~157 + 1;
        indexZero = (0 >>> 14 | 0 << ~14 + 1) & ~0;
        tableValue = Integer.reverse(536870912);
        indexSeven = 131072 >>> 113 | 131072 << -113;
        tableValueSecond = Integer.reverse(1073741824);
        retryLimit = Integer.reverse(1073741824);
        tableValueB = (Integer.MIN_VALUE >>> 190 | Integer.MIN_VALUE << ~190 + 1) & ~0;
        primaryFlag = Integer.reverse(-1073741824);
        maxSessions = Integer.reverse(Integer.MIN_VALUE);
        tableSize = Integer.reverse(536870912);
        indexZeroA = 0 >>> 209 | 0 << -209;
        indexThree = (131072 >>> 49 | 131072 << -49) & ~0;
        indexTwo = 131072 >>> 48 | 131072 << -48;
        indexFour = Integer.reverse(-1073741824);
        // Both arrays get six slots, the value of cacheSize and decoderSize; decryptStrings writes
        // indices 0 to 5, and the int arguments of the six decodeSite calls in refresh also work
        // out to 0 through 5.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[decoderSize];
        // Must run after encryptedStrings is allocated, since it writes the ciphertext that a
        // later reads from that array.
        decryptStrings();
        sFlag = (byte) sFlagValue;
        tFlag = (byte) tFlagValue;
        uFlag = (byte) uFlagValue;
        resetByte = (byte) rFlagValue;
        // countA, bitsArraySize and tableSize each work out to 4 and the index fields to 0, 1, 2
        // and 3, so every slot of each table is filled.
        AtomicInteger[] counters = new AtomicInteger[countA];
        counters[indexZeroB] = new AtomicInteger();
        counters[indexOne] = new AtomicInteger();
        counters[retryCount] = new AtomicInteger();
        counters[counterIndexD] = new AtomicInteger();
        attemptCounters = counters;
        // The limits resolve to 4, 2, 2 and 1 for slots 0 to 3.
        int[] rates = new int[bitsArraySize];
        rates[indexZero] = tableValue;
        rates[indexSeven] = tableValueSecond;
        rates[retryLimit] = tableValueB;
        rates[primaryFlag] = maxSessions;
        refillRates = rates;
        // Window starts begin at 0, so the first calls for each slot are at least rateWindowMillis
        // past it and are let through.
        long[] refillTimes = new long[tableSize];
        refillTimes[indexZeroA] = 0L;
        refillTimes[indexThree] = 0L;
        refillTimes[indexTwo] = 0L;
        refillTimes[indexFour] = 0L;
        lastRefillTime = refillTimes;
    }

    private static boolean antiBotEnabled;
    private static boolean proxyEnabled;
    private static boolean proxyCheckEnabled;
    private static boolean strictMode;
    private static long seedA;

    // Resolved by name ("a") from bootstrap, so the name must stay as is.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from seed and a fixed constant; once an index is cached, later calls skip
        // the cipher setup and return the stored string.
        final long key = seed ^ 0x38L ^ 0xc529cbfaedf44832L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB.decodeFragment(
                        "",
                        (byte) 63, 70));
            }
            // Splits the key into eight bytes, most significant first: byte i is the key shifted
            // left by 8·i bits then right by 56, so for key 0x0102030405060708 position[1] is
            // 0x02.
            final byte[] position = new byte[8];
            position[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) position[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(position)),
                    new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted, read as UTF-8 and stored so the same index is
            // not decrypted again.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Fills encryptedStrings during class initialization; any Throwable is rethrown unchanged
     * through rethrow, so a failure here surfaces as a failure of the static initializer.
     */
    private static void decryptStrings() {
        try {
            seedA = 2831008396576503831L;
            long key = seedA ^ 0xc529cbfaedf44832L;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) keyBytes[j] = (byte)(key << j * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With limit at 1 the loop runs once with i = 0, and case 0 fills slots 0 to 5.
            int limit = 1;
            for (int i = 0; i < limit; i++) switch (i) {
                case 0:
                    encryptedStrings[0] =
                    CipherStrings.decodeChunk(
                        "",
                    (byte)35, 66);
                    encryptedStrings[1] =
                    StringCipher2.decodeSegment(
                        "",
                    (byte)35, 68);
                    encryptedStrings[2] =
                    StringCipher2.decodeFragment(
                        "",
                    (byte)35, 70);
                    encryptedStrings[3] =
                    CipherErrors.decodeChunk(
                        "",
                    (byte)35, 66);
                    encryptedStrings[4] =
                    StringDecoderA4.decodeChunk(
                        "",
                    (byte)35, 66);
                    encryptedStrings[5] =
                    StringDecoder11.decodePart(
                        "",
                    (byte)35, 67);
                    break;

                case 2:
                    encryptedStrings[0] =
                    DescriptorDecoder.decodeSegment(
                        "",
                    (byte)35, 68);
                    break;

                case 4:
                    encryptedStrings[0] =
                    DescriptorDecoder.decodeFragment(
                        "",
                    (byte)35, 70);
                    break;

                case 1:
                    encryptedStrings[0] =
                    CipherStrings.decodeFragment(
                        "",
                    (byte)35, 70);
                    encryptedStrings[1] =
                    StringDecoderE2.decodeFragment(
                        "",
                    (byte)35, 70);
                    encryptedStrings[2] =
                    StringDecoderG.decodePart(
                        "",
                    (byte)35, 67);
                    encryptedStrings[3] =
                    StringDecoderA3.decodeChunk(
                        "",
                    (byte)35, 66);
                    encryptedStrings[4] =
                    StringDecoderG.decodePart(
                        "",
                    (byte)35, 67);
                    encryptedStrings[5] =
                    StringDecoderE.decodeChunk(
                        "",
                    (byte)35, 66);
                    break;

                default:
                    break;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    /**
     * Rereads all settings into the static flags and rebuilds the two IP list managers; startup
     * only affects whether the missing-class warning is logged.
     */
    public static void refresh(AntiBotPlugin plugin, boolean startup) {
        rateLimitEnabled = Logger2.isRateLimitEnabled();
        strictMode = Settings.STRICT_MODE.getBoolean();
        timeoutMillis = Settings.TIMEOUT.getInt();
        // A negative configured timeout falls back to defaultTimeout; zero and positive values are
        // kept.
        if (timeoutMillis < 0) {
            timeoutMillis = defaultTimeout;
        }

        // fqn is both the class name probed below and part of the warning logged when it is
        // missing.
        String fqn = decodeSite0(stringIdA, stringKeyA);
        antiBotEnabled = Settings.ANTIBOT_ENABLED.getBoolean();
        proxyEnabled = Settings.PROXY_ENABLED.getBoolean();
        // Checked only while the anti-bot setting is on: if ReflectionProbe reports the class
        // absent, a warning is logged and the feature is forced off for this refresh.
        if (antiBotEnabled && !ReflectionProbe.classExists(fqn, new String[stringCount])) {
            // The warning is skipped only for a startup call while the context's action type is
            // QUIET; any other call logs it.
            if (plugin.getContext().getType() != ActionType.QUIET || !startup) {
                Logger2.log(
                        decodeSite1(stringIdB, keyMaterialC)
                                + fqn + decodeSite2(stringIdC,
                                keyMaterialBase ^ keyMaterialF));
            }
            antiBotEnabled = resultFlag != 0;
        }

        if (antiBotEnabled) {
            // Null entries are dropped before the emptiness check, so a list holding only nulls
            // counts as empty.
            List ipWhitelist = Settings.IP_WHITELIST.getList(new Object[listCount])
                    .stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // An empty whitelist logs two messages and stops and discards any existing manager, so
            // isBlockedAddress then treats every address not whitelisted in Settings as matching.
            if (ipWhitelist.isEmpty()) {
                Logger2.log(decodeSite3(cacheLimit,
                        stringSeedC));
                Logger2.log(decodeSite4(deniedFlag,
                        keyMaterialD ^ keyMaterialE));
                if (joinMonitor != null) {
                    joinMonitor.stop();
                }
                joinMonitor = null;
            } else {
                // An existing manager is reused and only given the new list, so update is called
                // again on every refresh.
                if (joinMonitor == null) {
                    joinMonitor = new IpListManager(plugin);
                }
                joinMonitor.update(ipWhitelist);
            }
        } else {
            // The manager is stopped before its reference is cleared.
            if (joinMonitor != null) {
                joinMonitor.stop();
            }
            joinMonitor = null;
        }

        proxyCheckEnabled = Settings.PROXY_CHECK.getBoolean();
        // Same lifecycle for the proxy whitelist, with one log message when the filtered list is
        // empty; proxyEnabled, read earlier, does not depend on this check.
        if (proxyCheckEnabled) {
            List proxyWhitelist = Settings.PROXY_WHITELIST.getList(new Object[sampleCount]).stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (proxyWhitelist.isEmpty()) {
                Logger2.log(decodeSite5(maskA & maskB,
                        stringSeedD));
                if (proxyMonitor != null) proxyMonitor.stop();
                proxyMonitor = null;
            } else {
                if (proxyMonitor == null) {
                    proxyMonitor = new IpListManager(plugin);
                }

                proxyMonitor.update(proxyWhitelist);
            }
        } else {
            if (proxyMonitor != null) proxyMonitor.stop();
            proxyMonitor = null;
        }
    }


    public static int getTimeoutMillis() {
        return timeoutMillis;
    }


    public static boolean isAntiBotEnabled() {
        return antiBotEnabled;
    }


    public static boolean isRateLimitEnabled() {
        return rateLimitEnabled;
    }


    /**
     * True only when a proxy list manager exists and matches the address; with no manager every
     * address is reported as not allowed.
     */
    public static boolean isAllowedAddress(InetAddress address) {
        return (proxyMonitor != null && proxyMonitor.matches(address)) ? (whitelistedResult & 1) != 0 : (unknownResult & 1) != 0;
    }

    public static boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * firewallType must be 0 to 3. With rate limiting on and a limit of 2, the first two calls see
     * counter values 0 and 1 and return true; the third sees 2, records now as the window start,
     * resets the counter to resetValue (0) and still returns true; later calls return false until
     * rateWindowMillis has passed. With rate limiting off it returns false.
     */
    public static boolean allowAttempt(byte firewallType) {
        if (ConnectionGuard.rateLimitEnabled) {
            long now = System.currentTimeMillis();
            if (now - lastRefillTime[firewallType] >= rateWindowMillis) {
                if (attemptCounters[firewallType].getAndIncrement() >= refillRates[firewallType]) {
                    lastRefillTime[firewallType] = now;
                    attemptCounters[firewallType].set(resetValue);
                }
                return limitedResult != 0;
            }
        }
        return blockedResult != 0;
    }

    /**
     * Looks up the static decoder method using a descriptor decoded at run time, adapts it with
     * asType to the type the caller expects and wraps it in a MutableCallSite; any failure becomes
     * a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String expectedName, MethodType expectedType) {
        try {
            return new MutableCallSite((MethodHandle)caller.findStatic(ConnectionGuard.class, (String)new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString((String)CipherErrors.decode("", (byte)121, 65), (ClassLoader)ConnectionGuard.class.getClassLoader())).asType(expectedType));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decode("", (byte)121, 65) + expectedName + StringDecoder11.decode("", (byte)121, 65) + expectedType.toString(), e);
        }
    }

    /**
     * The ternary covers the whole && expression, so the result is true only when the address is
     * not whitelisted in Settings and either no join manager exists or it matches the address.
     */
    public static boolean isBlockedAddress(InetAddress address) {
        return !(Settings.isWhitelisted(address, address.getHostAddress()))
                && (joinMonitor == null || joinMonitor.matches(address)) ? (ipAllowedResult & 1) != 0 : (unknownIpResult & 1) != 0;
    }

    public static boolean isProxyCheckEnabled() {
        return proxyCheckEnabled;
    }

    public static boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Throws the given Throwable unchecked through an erased type variable; the RuntimeException
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links this call site once into CallSiteCell slot 0, then invokes its target with the int and
     * long arguments; a linkage failure is cached and rethrown on every later call instead of
     * being retried.
     */
    private static String decodeSite0(int arg1, long arg2) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(ConnectionGuard.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuard.stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the String cast and the exact int, long argument types to match
            // the target type, which site checked against stringSiteType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Looks up, once, a static method of this class with the shape from bootstrapType; reflective
     * failures become the matching LinkageError through failure, and either outcome is cached in
     * slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Object handle = CallSiteCell.cells.get(1);
        if (handle == null) {
            try {
                handle = CallSiteCell.keep(1, (Object)MethodHandles.lookup().findStatic(ConnectionGuard.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                handle = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            }
            catch (LinkageError e) {
                handle = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle)((CallSiteCell)handle).get();
    }

    /**
     * Shape of the bootstrap method: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Type every decodeSite call site must have: an int then a long, returning String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decodeSite1(int arg1, long arg2) {
        // Same linking scheme as decodeSite0, using slot 2.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(ConnectionGuard.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuard.stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeSite2(int arg1, long arg2) {
        // Same linking scheme as decodeSite0, using slot 3.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(ConnectionGuard.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuard.stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeSite3(int arg1, long arg2) {
        // Same linking scheme as decodeSite0, using slot 4.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(ConnectionGuard.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuard.stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeSite4(int arg1, long arg2) {
        // Same linking scheme as decodeSite0, using slot 5.
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(ConnectionGuard.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuard.stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeSite5(int arg1, long arg2) {
        // Same linking scheme as decodeSite0, using slot 6.
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(ConnectionGuard.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuard.stringSiteType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so a failed link is
     * remembered and rethrown rather than retried.
     */
    private static final class CallSiteCell {
        /**
         * Seven slots: 0 and 2 to 6 for the decodeSite call sites, 1 for the bootstrap handle.
         */
        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored for a slot; a racing thread's cell is dropped
         * and it gets the stored one back, so all callers see the same outcome.
         */
        static CallSiteCell keep(int index, Object object, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(object, error));
            return (CallSiteCell)cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on each access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle, then requires a CallSite whose target type equals
         * arguments[2], the requested MethodType; Errors pass through unchanged and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object ... arguments) {
            try {
                Object object = factory.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a factory with at least two parameters whose first is a Lookup, invokes it, and
         * passes the result through an identity handle for the Class in arguments[2], so a result
         * of the wrong type fails with a wrapped conversion error.
         */
        static Object constant(MethodHandle factory, Object ... arguments) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = factory.invokeWithArguments(arguments);
                MethodHandle id = MethodHandles.identity((Class<?>)arguments[2]);
                return id.invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the error type follows the exception,
         * the later instanceof tests replacing the IncompatibleClassChangeError default, and the
         * cause is set to the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException throwable) {
            LinkageError error;
            block6: {
                block5: {
                    if (!(throwable.getCause() instanceof LinkageError)) break block5;
                    return (LinkageError)throwable.getCause();
                }
                error = new IncompatibleClassChangeError(throwable.getMessage());
                if (throwable instanceof IllegalAccessException) {
                    error = new IllegalAccessError(throwable.getMessage());
                }
                if (throwable instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(throwable.getMessage());
                }
                if (!(throwable instanceof NoSuchFieldException)) break block6;
                error = new NoSuchFieldError(throwable.getMessage());
            }
            error.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the decodeSite methods to pass on
         * whatever invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
