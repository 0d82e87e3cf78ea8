/*
 * Keeps the guard's runtime state for bot filtering: per-tag rate counters, two address filters
 * rebuilt from settings, and flags read back through static getters. refresh reads GuardSettings,
 * checks that a named class can be found, and creates, updates or drops filterA and filterB from
 * the resolved source lists; isBlockedAddress and isProxyAddress then consult those filters.
 * tryAcquire throttles by tag using counters, timestamps and intTable, which the static
 * initializer creates and fills. Message and class-name strings are kept encrypted and decrypted
 * on demand through lazily linked call sites held in Linkage cells, with each decrypted result
 * cached by index.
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
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class AntiBotGuard {

    /**
     * Tag bytes passed to tryAcquire; each doubles as an index into counters, timestamps and
     * intTable, so its value must stay within those arrays, which the static initializer sizes
     * from atomicCount, longCount and intCount.
     */
    public static final byte tag;
    public static final byte tagR;
    public static final byte tagC;
    public static final byte tagT;

    /**
     * Flags and level written by refresh and exposed through the getters; they hold only the last
     * refresh's result and keep the language defaults of false and 0 until refresh first runs.
     */
    private static boolean safeAv;
    private static int levelCode;
    private static boolean aliveAw;
    private static boolean proxyEnabled;
    private static boolean enabledAy;

    /**
     * Per-tag rate state: counters holds the calls counted in the current phase, timestamps the
     * time the last phase reached its limit, intTable the limit, and windowMillis the quiet period
     * that must pass after that time before counting resumes.
     */
    private static final AtomicInteger[] counters;
    private static final long[] timestamps;
    private static final int[] intTable;
    private static long windowMillis;

    /**
     * filterA backs isBlockedAddress and filterB backs isProxyAddress; null means the matching
     * check is off or its source list came back empty, and refresh cancels a filter's refresh
     * before dropping it.
     */
    private static BotAddressFilter filterA;
    private static BotAddressFilter filterB;

    /**
     * Parallel arrays by index: encryptedStrings holds Base64 ciphertext filled by initStrings,
     * decryptedCache the plaintext that a produces on the first use of that index.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    /**
     * Operands for the decoder calls in refresh: each call passes one int field as the index and,
     * as the key, either the XOR of two long fields or a single long, all set in the static
     * initializer.
     */
    private static long keyD;
    private static long keyE;
    private static int maskF;
    private static int maskG;
    private static long keyH;
    private static long maskI;
    private static int maskJ;
    private static long keyK;
    private static long maskL;
    private static int maskM;
    private static int seedN;
    private static int stringCount;
    private static int encodedCount;
    private static int maskQ;
    private static long maskR;
    private static int seedS;
    private static int shiftT;
    private static long keyU;
    private static long keyV;
    private static int shiftW;
    private static int maskX;
    private static int shiftY;
    private static long keyZ;
    private static long keyAa;
    private static int maskAb;
    /**
     * Only the lowest bit of active, levelDefault, flagAe and flagAf matters, since the address
     * checks return (field & 1) != 0; resetValue, denyValue and allowValue instead feed
     * tryAcquire.
     */
    private static int active;
    private static int levelDefault;
    private static int flagAe;
    private static int flagAf;
    private static int resetValue;
    private static int denyValue;
    private static int allowValue;
    /**
     * Fallback that refresh uses when the level setting is negative.
     */
    private static int maskA = Integer.reverse(1024);
    /**
     * Index passed to decodeClassName in refresh to obtain the class name that refresh probes.
     */
    private static int friendClassIndex = 0 >>> 66 | 0 << ~66 + 1;
    private static long maskC;
    private static int byteA;
    private static int byteB;
    private static int byteC;
    private static int byteD;
    private static int atomicCount;
    private static int indexAr;
    private static int indexAs;
    private static int indexAt;
    private static int indexAu;
    private static int intCount;
    private static int indexAw2;
    private static int intValAx;
    private static int indexAy2;
    private static int intValAz;
    private static int indexBa;
    private static int intValBb;
    private static int indexBc;
    private static int intValBd;
    private static int longCount;
    private static int indexBf;
    private static int indexBg;
    private static int seedBh;
    private static int maskBi;
    private static int decryptedSize;
    private static int encryptedSize;

    public static boolean isEnabledFlag() {
        return enabledAy;
    }

    public static int getLevelCode() {
        return levelCode;
    }

    public static boolean isSafeFlag() {
        return safeAv;
    }

    /**
     * The result comes from denyValue while a tag is counting and from allowValue otherwise, so
     * callers see a fixed answer per phase. Example with a limit of 3 in intTable: once the window
     * has passed, calls read counts 0, 1, 2 and 3; the fourth sees 3 >= 3, stamps now and resets
     * the counter, so following calls fall inside the window and take the allowValue result until
     * windowMillis elapses.
     */
    public static boolean tryAcquire(byte tagValue) {
        // When ErrorReporter reports disabled, counting is skipped and every call takes the
        // allowValue result.
        if (ErrorReporter.isEnabled()) {
            long now = System.currentTimeMillis();
            // timestamps start at 0, so on a tag's first call elapsed is the full current epoch
            // time and counting starts at once for any shorter window.
            long elapsed = now - timestamps[tagValue];
            if (elapsed >= windowMillis) {
                // getAndIncrement returns the count before this call, so the limit test compares
                // the calls already made in this phase.
                int current = counters[tagValue].getAndIncrement();
                if (current >= intTable[tagValue]) {
                    // Stamping now begins the window that the elapsed test above measures, and
                    // resetting to resetValue makes the next phase count from there.
                    timestamps[tagValue] = now;
                    counters[tagValue].set(resetValue);
                }
                return denyValue != 0;
            }
        }

        return allowValue != 0;
    }

    /**
     * Rebuilds guard state from GuardSettings; first marks the initial call, which suppresses the
     * missing-class report when the context's mode is CheckState.NONE. Later calls reuse existing
     * filters and hand them the new source lists, so a filter keeps its identity across refreshes
     * while its check stays on and its list stays non-empty.
     */
    public static void refresh(AntiBotContext context, boolean first) {
        safeAv = GuardSettings.primaryCheck.isEnabled();
        levelCode = GuardSettings.levelSetting.getValue();
        // A negative level setting is replaced by maskA rather than kept.
        if (levelCode < 0) {
            levelCode = maskA;
        }

        // The class name is decoded through the site in Linkage cell 0 and reused both for the
        // availability check and for the report text.
        String friendClass = decodeClassName(friendClassIndex, keyD ^ keyE);

        aliveAw = GuardSettings.checkA.isEnabled();
        proxyEnabled = GuardSettings.checkB.isEnabled();

        // The check needs both the setting and a successful class lookup; when the class is
        // missing, aliveAw is overwritten from seedN, so the filter branch below sees the
        // corrected value.
        if (aliveAw && !ClassFinder.isClassAvailable(friendClass, new String[maskF])) {
            // The report is skipped only when this is the first refresh and the mode is
            // CheckState.NONE; every later refresh reports again.
            if (context.getSettings().getMode() != CheckState.NONE
                    || !first) {
                ErrorReporter.report(
                        decodeReportPrefix(maskG, keyH ^ maskI) + friendClass
                                + decodeReportSuffix(maskJ, keyK ^ maskL),
                        new Object[maskM]);
            }
            aliveAw = seedN != 0;
        }

        if (aliveAw) {
            // Null entries are removed before the emptiness test, so a list of only nulls counts
            // as empty and drops the filter.
            List blocked = GuardSettings.sources.resolve(new Object[stringCount]).stream().filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // An empty list cancels and drops filterA; with filterA null, isBlockedAddress no
            // longer consults a filter and decides by GuardSettings.matches alone.
            if (blocked.isEmpty()) {
                ErrorReporter.report(decodeEmptyListMessage(encodedCount & maskQ, maskR), new Object[seedS]);
                ErrorReporter.report(decodeEmptyListNotice(shiftT, keyU ^ keyV), new Object[shiftW]);
                if (filterA != null) {
                    filterA.cancelRefresh();
                }
                filterA = null;
            } else {
                // The filter is created only once and then fed new sources, keeping the context
                // from the refresh that created it.
                if (filterA == null) {
                    filterA = new BotAddressFilter(context);
                }
                filterA.updateSources(blocked);
            }
        } else {
            // cancelRefresh is called before the reference is cleared, since afterwards nothing in
            // this class can reach the filter to cancel it.
            if (filterA != null) {
                filterA.cancelRefresh();
            }
            filterA = null;
        }

        enabledAy = GuardSettings.checkC.isEnabled();
        if (enabledAy) {
            // Same flow as filterA: nulls removed, an empty list reports and drops filterB,
            // otherwise the existing or a new filter receives the list.
            List proxies = GuardSettings.sourcesB.resolve(new Object[maskX]).stream().filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (proxies.isEmpty()) {
                ErrorReporter.report(decodeEmptyProxyListMessage(shiftY, keyZ ^ keyAa), new Object[maskAb]);
                if (filterB != null) {
                    filterB.cancelRefresh();
                }
                filterB = null;
            } else {
                if (filterB == null) {
                    filterB = new BotAddressFilter(context);
                }
                filterB.updateSources(proxies);
            }
        } else {
            if (filterB != null) {
                filterB.cancelRefresh();
            }
            filterB = null;
        }
    }

    /**
     * Fills encryptedStrings for a to decrypt later; the static initializer calls it after both
     * string arrays exist. Case 0 writes slots 0 to 5, so encryptedStrings needs at least six
     * slots. Any failure is rethrown unchanged through rethrow, which aborts class initialization.
     */
    private static void initStrings() {
        try {
            maskC = -1847110380336712788L;
            final long key = maskC ^ 0x74c99699cde2facL;
            final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // The 64-bit key is split big-endian into eight bytes: byte i is the key shifted left
            // by 8*i and then right by 56, so a key of 0x0102030405060708 gives the bytes 01, 02
            // and so on up to 08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            final javax.crypto.spec.DESKeySpec spec = new javax.crypto.spec.DESKeySpec(keyBytes);
            final javax.crypto.SecretKey secret = factory.generateSecret(spec);
            final javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secret, iv);
            int index = 1;
            for (int i = 0; i < index; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringCrypt
                                .decode("", (byte) 60, 69);
                        encryptedStrings[1] = StringDecoder1
                                .decodeF("", (byte) 60, 70);
                        encryptedStrings[2] = DescriptorDecoder
                                .decodeA("", (byte) 60, 65);
                        encryptedStrings[3] = StringCrypt
                                .decodeC("", (byte) 60, 67);
                        encryptedStrings[4] = StringDecoder16
                                .decodeA("", (byte) 60, 65);
                        encryptedStrings[5] = StringDecoder3
                                .decodeF("", (byte) 60, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ErrorMessages.decodeA("",
                                (byte) 60, 65);
                        encryptedStrings[1] = ExceptionMessages.decodeA("",
                                (byte) 60, 65);
                        encryptedStrings[2] = StringDecoder13.decodeA("",
                                (byte) 60, 65);
                        encryptedStrings[3] = StringDecoder4.decodeC("",
                                (byte) 60, 67);
                        encryptedStrings[4] = ArrayStringHelper.decodeA("",
                                (byte) 60, 65);
                        encryptedStrings[5] = ByteStringHelper.decodeA("",
                                (byte) 60, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecryptorB
                                .decodeB("", (byte) 60, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecryptorB
                                .decodeA("", (byte) 60, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (final Throwable error) {
            // rethrow lets checked exceptions from the cipher setup leave this method without a
            // throws clause or wrapping.
            throw rethrow(error);
        }
    }

    public static boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public static boolean isAlive() {
        return aliveAw;
    }

    // Decrypts the string stored at the given index once and caches it.
    private static String a(final int tag, final long mask)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's mask XORed with two fixed values; it is computed before the
        // cache test but used only on a miss.
        final long key = mask ^ 0x66L ^ 0x74c99699cde2facL;
        // A cached entry skips all cipher work; tag must be a valid index into both decryptedCache
        // and encryptedStrings.
        if (decryptedCache[tag] == null) {
            final javax.crypto.Cipher cipher;
            final javax.crypto.SecretKeyFactory factory;
            // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException,
            // while key and decryption errors propagate as the checked exceptions declared above.
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (final Exception error) {
                throw new RuntimeException(
                        StringDecoder4.decodeC("", (byte) 65, 67));
            }

            // Same big-endian split of the key into eight bytes as in initStrings.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            final javax.crypto.spec.DESKeySpec spec = new javax.crypto.spec.DESKeySpec(keyBytes);
            final javax.crypto.SecretKey secret = factory.generateSecret(spec);
            final javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secret, iv);

            // Decoding runs Base64 first, then decryption, then UTF-8, and the stored result makes
            // later calls with this index return the same String instance.
            decryptedCache[tag] = new String(
                    cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[tag])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[tag];
    }

    /**
     * Bootstrap for the decoder call sites: it finds a static method of this class, adapts it with
     * asType to the requested type and wraps it in a MutableCallSite. The name argument appears
     * only in the failure message, and any lookup or adaptation error is rethrown as a
     * RuntimeException carrying name, type and cause.
     */
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            final MutableCallSite site = new MutableCallSite(lookup.findStatic(AntiBotGuard.class,
                    new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                            StringDecoder19.decodeA("", (byte) 102, 65),
                            AntiBotGuard.class.getClassLoader())).asType(type));
            return site;
        } catch (final Exception error) {
            throw new RuntimeException(
                    CipherStringHelper.decodeF("", (byte) 102, 70) + name
                            + KeyStrings.decode("", (byte) 102, 69) + type.toString(),
                    error);
        }
    }

    static {
        // Every size and index field must be assigned here before the array code below reads it;
        // moving an array creation above its size field would read the default 0.
        keyD = Long.reverse(3877573976028723815L);
        keyE = Long.reverse(7349874591868649472L);
        maskF = 0 >>> 25 | 0 << -25;
        maskG = (2048 >>> 235 | 2048 << -235) & ~0;
        keyH = Long.reverse(3877573976028723815L);
        maskI = Long.reverse(7349874591868649472L);
        maskJ = 1073741824 >>> 221 | 1073741824 << ~221 + 1;
        keyK = Long.reverse(3877573976028723815L);
        maskL = Long.reverse(7349874591868649472L);
        maskM = (0 >>> 170 | 0 << ~170 + 1) & ~0;
        seedN = Integer.reverse(0);
        stringCount = 0 >>> 35 | 0 << ~35 + 1;
        encodedCount = 201326592 >>> 58 | 201326592 << ~58 + 1;
        maskQ = -1 >>> 161 | -1 << ~161 + 1;
        maskR = Long.reverse(6039301797166561895L);
        seedS = Integer.reverse(0);
        shiftT = Integer.reverse(536870912);
        keyU = Long.reverse(3877573976028723815L);
        keyV = Long.reverse(7349874591868649472L);
        shiftW = 0 >>> 150 | 0 << ~150 + 1;
        maskX = (0 >>> 84 | 0 << ~84 + 1) & ~0;
        shiftY = 163840 >>> 15 | 163840 << -15;
        keyZ = Long.reverse(3877573976028723815L);
        keyAa = Long.reverse(7349874591868649472L);
        maskAb = (0 >>> 101 | 0 << -101) & ~0;
        active = Integer.reverse(Integer.MIN_VALUE);
        levelDefault = Integer.reverse(0);
        flagAe = Integer.reverse(Integer.MIN_VALUE);
        flagAf = (0 >>> 81 | 0 << ~81 + 1) & ~0;
        windowMillis = Long.reverse(684547143360315392L);
        resetValue = Integer.reverse(0);
        denyValue = Integer.reverse(Integer.MIN_VALUE);
        allowValue = 0 >>> 213 | 0 << -213;
        decryptedSize = (196608 >>> 79 | 196608 << -79) & ~0;
        encryptedSize = 12288 >>> 11 | 12288 << -11;
        byteA = 24 >>> 99 | 24 << -99;
        byteB = (0 >>> 25 | 0 << ~25 + 1) & ~0;
        byteC = Integer.reverse(Integer.MIN_VALUE);
        byteD = Integer.reverse(1073741824);
        atomicCount = Integer.reverse(536870912);
        indexAr = (0 >>> 206 | 0 << -206) & ~0;
        indexAs = Integer.reverse(Integer.MIN_VALUE);
        indexAt = (4096 >>> 75 | 4096 << -75) & ~0;
        indexAu = (3072 >>> 170 | 3072 << -170) & ~0;
        intCount = 128 >>> 229 | 128 << ~229 + 1;
        indexAw2 = Integer.reverse(0);
        intValAx = 16384 >>> 12 | 16384 << -12;
        indexAy2 = 128 >>> 135 | 128 << -135;
        intValAz = Integer.reverse(1073741824);
        indexBa = (32 >>> 4 | 32 << -4) & ~0;
        intValBb = Integer.reverse(1073741824);
        indexBc = Integer.reverse(-1073741824);
        intValBd = 524288 >>> 147 | 524288 << ~147 + 1;
        longCount = 2 >>> 255 | 2 << ~255 + 1;
        indexBf = 0 >>> 205 | 0 << ~205 + 1;
        indexBg = 32768 >>> 79 | 32768 << ~79 + 1;
        seedBh = Integer.reverse(1073741824);
        maskBi = (12288 >>> 204 | 12288 << ~204 + 1) & ~0;

        // Both string arrays must exist before initStrings writes into encryptedStrings and before
        // any decode call reads decryptedCache.
        decryptedCache = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];

        initStrings();

        // The tags are narrowed from int to byte, so a value outside the byte range would wrap.
        tag = (byte) byteA;
        tagR = (byte) byteB;
        tagC = (byte) byteC;
        tagT = (byte) byteD;

        // Four slots receive counters; tryAcquire on a slot left without one would throw
        // NullPointerException.
        counters = new AtomicInteger[atomicCount];
        counters[indexAr] = new AtomicInteger();
        counters[indexAs] = new AtomicInteger();
        counters[indexAt] = new AtomicInteger();
        counters[indexAu] = new AtomicInteger();

        // Per-index limits, read by tryAcquire as the count at which a phase ends.
        intTable = new int[intCount];
        intTable[indexAw2] = intValAx;
        intTable[indexAy2] = intValAz;
        intTable[indexBa] = intValBb;
        intTable[indexBc] = intValBd;

        // The explicit zeros match the array default; these writes also fail at once if any index
        // field lies outside the array.
        timestamps = new long[longCount];
        timestamps[indexBf] = 0L;
        timestamps[indexBg] = 0L;
        timestamps[seedBh] = 0L;
        timestamps[maskBi] = 0L;
    }

    /**
     * Only a present filterB that flags the address selects flagAe; a null filter or a miss
     * selects flagAf, each reduced to its lowest bit.
     */
    public static boolean isProxyAddress(InetAddress address) {
        if (filterB != null && filterB.isBotAddress(address)) {
            return (flagAe & 1) != 0;
        }

        return (flagAf & 1) != 0;
    }

    /**
     * The active branch needs the address to be unmatched by GuardSettings.matches, which gets the
     * address and its textual form, and either no filterA or a filterA hit. Example: with filterA
     * null, an unmatched address takes the active branch and a matched one takes levelDefault.
     */
    public static boolean isBlockedAddress(InetAddress address) {
        if (!GuardSettings.matches(address, address.getHostAddress())
                && (filterA == null || filterA.isBotAddress(address))) {
            return (active & 1) != 0;
        }

        return (levelDefault & 1) != 0;
    }

    /**
     * Throws any Throwable unchecked: the cast to T is erased, so checked exceptions pass through
     * as they are, and the RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each of the following sites links lazily to a(int, long) through the bootstrap method c.
    private static String decodeClassName(int index, long key) {
        // Cell 0 holds this site's link; the first caller builds the CallSite through
        // bootstrapHandle and Linkage.site, and on a LinkageError the error is stored instead, so
        // every later call rethrows that same error rather than retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match the site's (int, long) to String
            // type exactly, which Linkage.site checked when linking; the String cast is part of
            // that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the decryptor, including its checked ones, are rethrown unchanged
            // through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves once a static method of this class with the shape from bootstrapType and stores it
     * in cell 1, so all decoder sites share this handle. Reflective failures are mapped to a
     * LinkageError by Linkage.failure and cached like the sites' errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotGuard.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape (Lookup, String, MethodType) returning Object, which matches c's parameters and return
     * type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape of every decoder call, an int index and a long key returning String; Linkage.site
     * compares each built site's target against it.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeReportPrefix(int index, long key) {
        // Same linking pattern as decodeClassName on its own cell 2, so each call position keeps a
        // separate CallSite.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeReportSuffix(int index, long key) {
        // Cell 3 holds the site for the report suffix, linked once like the others.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeEmptyListMessage(int index, long key) {
        // Cell 4; refresh passes encodedCount & maskQ as the index and maskR alone as the key.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeEmptyListNotice(int index, long key) {
        // Cell 5, linked and cached the same way as the other decoder sites.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeEmptyProxyListMessage(int index, long key) {
        // Cell 6, the last of the seven Linkage cells.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds, per cell, either a linked object or the LinkageError from linking, in a fixed array
     * of seven cells: indexes 0 and 2 to 6 are decoder sites and 1 is the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; a thread that loses the race discards
            // its own and returns the winner's, so all callers share one object per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every get, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, and accepts only a CallSite whose target
         * type equals the requested type in arguments[2]. Errors pass through; any other
         * throwable, including the ClassCastException and WrongMethodTypeException raised here, is
         * wrapped in BootstrapMethodError.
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
         * Maps a reflective failure to a LinkageError: an existing LinkageError cause is returned
         * as it is; otherwise the error type follows the exception class, defaulting to
         * IncompatibleClassChangeError, with the original cause attached, or the exception itself
         * when it has none.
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
         * The same unchecked rethrow as AntiBotGuard.rethrow, used by the decoder sites so the
         * decryptor's exceptions keep their own type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
