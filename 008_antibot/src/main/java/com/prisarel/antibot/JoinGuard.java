/*
 * Rate-limits join requests per slot and keeps a set of protection settings and address filters
 * that the rest of the plugin reads through static getters. refreshState copies settings from
 * BotPunisher into static fields, then creates, updates or stops two AddressFilter instances
 * depending on those settings and their lists. allowRequest counts requests per slot, using three
 * arrays that the static block builds and that share the same index. Log and class-name text comes
 * from linkSite methods, which link a MutableCallSite through bootstrap and cache it in
 * CallSiteCache cells. Method a decrypts Base64 entries that initStrings fills in, and the static
 * block calls initStrings before any of this is used.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JoinGuard {

    /**
     * Set in the static block by narrowing int fields to byte, which is the parameter type
     * allowRequest takes.
     */
    public static final byte COUNTER_FIRST;
    public static final byte COUNTER_SECOND;
    public static final byte COUNTER_THIRD;
    public static final byte COUNTER_FOURTH;
    /**
     * Per-slot limit; allowRequest compares the counter's previous value against it.
     */
    static final int[] joinLimits;
    /**
     * Per-slot time in milliseconds of the last counter reset. It starts at zero, so the window
     * check passes on the first call whenever the clock reads at least windowMs.
     */
    static final long[] lastAllowed;
    /**
     * Per-slot request counts. They are AtomicInteger so that concurrent getAndIncrement calls
     * each see a distinct previous value.
     */
    static final AtomicInteger[] joinCounters;
    /**
     * Decrypted strings by index, filled on demand by a; a null entry means it has not been
     * decrypted yet.
     */
    static String[] stringCache;
    /**
     * Base64 ciphertexts by index, written by initStrings and read by a.
     */
    static String[] encodedStrings;
    static int resetValue = Integer.reverse(0);
    /**
     * Refreshed by refreshState; a negative configured value is replaced by defaultThreshold.
     */
    static int threshold;
    static int defaultThreshold = Integer.reverse(1024);
    static boolean strictMode;
    static boolean strictFlag;
    static boolean rateLimited;
    static boolean guardEnabled;
    static boolean notifyFlag;
    /**
     * Filters for the listed-address and attack-address checks. Each is null whenever its feature
     * is off or its configured list is empty, and the query methods treat null as not matched.
     */
    static AddressFilter listTracker;
    static AddressFilter addressTracker;
    /**
     * Minimum number of milliseconds after lastAllowed before allowRequest counts a request for a
     * slot again.
     */
    static long windowMs = Long.reverse(684547143360315392L) + 0L + 0L;
    static int byteMaskJ = 0 >>> 89 | 0 << -89;
    static int opCodeAg = Integer.reverse(1073741824);
    static int denyFlag = (0 >>> 175 | 0 << ~175 + 1) & ~0;
    static int flagSize = (196608 >>> 208 | 196608 << ~208 + 1) & ~0;
    static boolean attackActive;
    static int lengthAh = (524288 >>> 51 | 524288 << -51) & ~0;
    static int blockBitX = Integer.reverse(0);
    static long seedN = Long.reverse(4520685479231636131L) + 0L + 0L;
    static int allowFlag = (67108864 >>> 90 | 67108864 << -90) & ~0;
    static int arraySizeAk = Integer.reverse(536870912);
    static int zeroSlot = (0 >>> 7 | 0 << ~7 + 1) & ~0;
    static int slotAn = Integer.reverse(1073741824);
    static int threeSlot = 201326592 >>> 90 | 201326592 << ~90 + 1;
    static int joinLimitAe = Integer.reverse(1610612736);
    static long seedV = Long.reverse(-2882303761517117440L) + 0L + 0L;
    static int allowBitW = Integer.reverse(Integer.MIN_VALUE);
    static int informIndex = Integer.reverse(1610612736);
    static long seedI = Long.reverse(4520685479231636131L) + 0L + 0L;
    static int maskP = Integer.reverse(536870912);
    static long seedJ = Long.reverse(-2882303761517117440L) + 0L + 0L;
    static int slotBa = (8388608 >>> 23 | 8388608 << ~23 + 1) & ~0;
    static int arraySizeAp = Integer.reverse(536870912);
    static int slotAz = (0 >>> 121 | 0 << -121) & ~0;
    static int arraySizeAy = Integer.reverse(536870912);
    static int blockBitZ = Integer.reverse(0);
    static long seedU = Long.reverse(4520685479231636131L) + 0L + 0L;
    static int twoSlot = Integer.reverse(Integer.MIN_VALUE);
    static long seedO = Long.reverse(-2882303761517117440L) + 0L + 0L;
    static long stringKey;
    static int blockBitY = 67108864 >>> 154 | 67108864 << -154;
    static int valueAr = Integer.reverse(536870912);
    static int denyResult = 32 >>> 165 | 32 << ~165 + 1;
    static int slotAt = Integer.reverse(1073741824);
    static int thirdLimitIndex = Integer.reverse(1073741824);
    static int thirdLimit = Integer.reverse(1073741824);
    static int thirdTimeIndex = Integer.reverse(1073741824);
    static int slotAq = Integer.reverse(0);
    static int maskE = 0 >>> 139 | 0 << -139;
    static int maskS = (0 >>> 126 | 0 << -126) & ~0;
    static int maskT = (2621440 >>> 147 | 2621440 << -147) & ~0;
    static int opCodeR = Integer.reverse(-1073741824);
    static int maskH = 128 >>> 230 | 128 << -230;
    static int maskL = 0 >>> 96 | 0 << -96;
    static long seedD = Long.reverse(-1820382796106022237L) + 0L + 0L;
    static int maskK = Integer.reverse(0);
    static int slotBc = (6291456 >>> 213 | 6291456 << ~213 + 1) & ~0;
    static long seedLow = Long.reverse(-1820382796106022237L) + 0L + 0L;
    static int maskC = Integer.reverse(-1);
    static int maskQ = Integer.reverse(-1);
    static long seedHigh = Long.reverse(-1820382796106022237L) + 0L + 0L;
    static int zeroMask = Integer.reverse(0);
    static int maskF = Integer.reverse(Integer.MIN_VALUE);
    static int maskM = 25165824 >>> 23 | 25165824 << -23;
    static int slotAm = (128 >>> 167 | 128 << -167) & ~0;

    static {
        // Both string arrays must exist before initStrings runs, because initStrings writes
        // encodedStrings. The int fields used here are declared above this block, so they are
        // already set when it executes.
        stringCache = new String[joinLimitAe];
        encodedStrings = new String[informIndex];
        initStrings();
        COUNTER_THIRD = (byte) opCodeAg;
        COUNTER_SECOND = (byte) lengthAh;
        COUNTER_FOURTH = (byte) flagSize;
        COUNTER_FIRST = (byte) byteMaskJ;
        // allowRequest reads joinCounters, joinLimits and lastAllowed at the same index. An opCode
        // is only usable if it names a filled slot in all three arrays; an unfilled counter slot
        // is null, and an out-of-range index throws ArrayIndexOutOfBoundsException.
        AtomicInteger[] counters = new AtomicInteger[arraySizeAk];
        counters[zeroSlot] = new AtomicInteger();
        counters[slotAm] = new AtomicInteger();
        counters[slotAn] = new AtomicInteger();
        counters[threeSlot] = new AtomicInteger();
        joinCounters = counters;
        int[] limits = new int[arraySizeAp];
        limits[slotAq] = valueAr;
        limits[twoSlot] = slotAt;
        limits[thirdLimitIndex] = thirdLimit;
        limits[opCodeR] = allowFlag;
        joinLimits = limits;
        long[] times = new long[arraySizeAy];
        times[slotAz] = 0L;
        times[slotBa] = 0L;
        times[thirdTimeIndex] = 0L;
        times[slotBc] = 0L;
        lastAllowed = times;
    }

    /**
     * Atualiza o estado interno do JoinGuard com base no estado atual do BotPunisher.
     */
    public static void refreshState(AntiBotPlugin provider, boolean asyncUpdate) {
        // Every flag is reread on each call, so calling this again after a settings change brings
        // the getters up to date.
        guardEnabled = Logger2.isProtectionEnabled();
        rateLimited = BotPunisher.RATE_LIMITED.asBoolean();
        strictMode = BotPunisher.STRICT_MODE.asBoolean();
        threshold = BotPunisher.THRESHOLD.asInt();
        // Only negative values fall back to the default; zero is kept as configured.
        if (threshold < 0) {
            threshold = defaultThreshold;
        }

        // Decrypted at run time through call site cell 0, then checked as a class name below.
        String className = linkSite0(zeroMask & maskC, seedD);
        attackActive = BotPunisher.ATTACK_ACTIVE.asBoolean();
        notifyFlag = BotPunisher.NOTIFY.asBoolean();
        // When the attack feature is on but the named class cannot be found, the message is logged
        // and attackActive is replaced by the result of maskK != 0 before the tracker logic below
        // reads it.
        if (attackActive && !ReflectionUtils2.isClassPresent(className, new String[maskE])) {
            // The message is skipped only when the command manager option is DEFAULT and the
            // update is asynchronous.
            if (provider.getCommandManager().getOption() != BuildOptions.DEFAULT || !asyncUpdate) {
                Logger2.log(linkSite1(maskF, seedHigh) + className + linkSite2(maskH, seedI ^ seedJ));
            }
            attackActive = maskK != 0;
        }

        if (attackActive) {
            // With no addresses, two messages are logged and any existing filter is stopped and
            // dropped. Otherwise the existing filter is reused and given the new list, so a new
            // AddressFilter is created only when none exists.
            List list = BotPunisher.ADDRESS_LIST.asList(new Object[maskL]);
            if (list.isEmpty()) {
                Logger2.log(linkSite3(maskM, seedN ^ seedO));
                Logger2.log(linkSite4(maskP & maskQ, seedLow));
                // stopRefresh is called before the reference is cleared, so the old filter is told
                // to stop before this class loses its handle on it.
                if (addressTracker != null) addressTracker.stopRefresh();
                addressTracker = null;

            } else {
                if (addressTracker == null) {
                    addressTracker = new AddressFilter(provider);
                }
                addressTracker.update(list);
            }
        } else {
            // Turning the feature off also stops and drops the filter, so isAddressBlocked then
            // takes its no-filter branch.
            if (addressTracker != null) addressTracker.stopRefresh();
            addressTracker = null;
        }

        strictFlag = BotPunisher.STRICT_FLAG.asBoolean();
        if (strictFlag) {
            // Mirrors the attack-list handling above, but for listTracker, with one log message
            // when the list is empty.
            List list = BotPunisher.LISTED_ADDRESSES.asList(new Object[maskS]);
            if (list.isEmpty()) {
                Logger2.log(linkSite5(maskT, seedU ^ seedV));
                if (listTracker != null) listTracker.stopRefresh();
                listTracker = null;
            } else {
                if (listTracker == null) {
                    listTracker = new AddressFilter(provider);
                }
                listTracker.update(list);
            }
        } else {
            // Disabling the flag stops and clears listTracker, so isListedAddress then behaves as
            // not listed.
            if (listTracker != null) listTracker.stopRefresh();
            listTracker = null;
        }
    }

    /**
     * Retorna {@code true} se a proteção estiver habilitada; {@code false} caso contrário.
     */
    public static boolean isGuardEnabled() {
        return guardEnabled;
    }

    /**
     * Retorna {@code true} se a limitação de requisições estiver habilitada.
     */
    public static boolean isRateLimited() {
        return rateLimited;
    }

    /**
     * Retorna {@code true} se o modo estrito estiver ativo; {@code false} caso
     * contrário.
     */
    public static boolean isStrictMode() {
        return strictMode;
    }

    /**
     * Retorna o limiar configurado.
     */
    public static int getThreshold() {
        return threshold;
    }

    /**
     * Retorna {@code false} quando o filtro de endereços existe e não reconhece o
     * endereço informado; {@code true} caso contrário.
     */
    public static boolean isAddressBlocked(InetAddress address) {
        boolean unmatched;
        if (addressTracker != null) {
            // A null filter counts as matched, not unmatched, so with no filter the allowBitW
            // branch is used.
            unmatched = !addressTracker.isBlocked(address);
        } else {
            unmatched = false;
        }

        // The result is the lowest bit of blockBitX for an unmatched address and of allowBitW
        // otherwise. Which case yields true is decided by those two fields.
        return unmatched ? (blockBitX & 1) != 0 : (allowBitW & 1) != 0;
    }

    /**
     * Returns the lowest bit of blockBitY when listTracker recognises the address, and of
     * blockBitZ when it does not or when no tracker exists.
     */
    public static boolean isListedAddress(InetAddress address) {
        boolean listed;
        if (listTracker != null) {
            listed = listTracker.isBlocked(address);
        } else {
            listed = false;
        }

        return listed ? (blockBitY & 1) != 0 : (blockBitZ & 1) != 0;
    }

    public static boolean isAttackActive() {
        return attackActive;
    }

    public static boolean isNotifyEnabled() {
        return notifyFlag;
    }

    public static boolean isStrictFlag() {
        return strictFlag;
    }

    /**
     * When protection is off, or the slot is still inside its window, the result is denyFlag != 0.
     * A counted request returns denyResult != 0 whether or not it hit the limit.
     */
    public static boolean allowRequest(byte opCode) {
        if (guardEnabled) {
            long now = System.currentTimeMillis();
            // Conta a requisição; ao atingir o limite, reinicia o intervalo e o contador
            if (now - lastAllowed[opCode] >= windowMs) {
                // The previous count is compared, so with a hypothetical limit of 3, counts 0 to 2
                // pass unchanged. The call that reads 3 records now and resets the counter, and
                // later calls skip counting until windowMs has elapsed.
                if (joinCounters[opCode].getAndIncrement() >= joinLimits[opCode]) {
                    lastAllowed[opCode] = now;
                    joinCounters[opCode].set(resetValue);
                }

                return denyResult != 0;
            }
        }

        return denyFlag != 0;
    }

    // Decifra e guarda em cache a string da posição informada
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The extra XOR with 0x1b means the key passed in differs from the one initStrings derives
        // from stringKey.
        long derivedKey = key ^ 0x1bL ^ 0xa2c0c6cb390adaadL;
        // Decryption runs only the first time an index is asked for; every later call returns the
        // cached string.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException, so callers only see the declared crypto exceptions from init
                // and doFinal.
                throw new RuntimeException(ErrorMessageSource.resolve("", (byte) 111, 69));
            }
            // A chave DES é formada pelos 8 bytes do valor derivado
            byte[] keyBytes = new byte[8];
            // The key bytes are taken from the most significant byte down. For example,
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}, because each shift moves byte i
            // to the top before >>> 56 isolates it.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so the same
            // ciphertext always decrypts to the same text.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    static void initStrings() {
        try {
            stringKey = -4232685151700828804L;
            // The key is derived the same way as in a, but without the extra 0x1b XOR.
            long derivedKey = stringKey ^ 0xa2c0c6cb390adaadL;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int phase = 1;
            for (int i = 0; i < phase; i++) {
                switch (i) {
                    case 0:
                        // Fills the six ciphertext slots that a later reads; each slot comes from
                        // a different source class, called with the same kind of arguments.
                        encodedStrings[0] = FirstEntrySource.unmask("", (byte) 64, 66);
                        encodedStrings[1] = SecondEntrySource.unmask("", (byte) 64, 66);
                        encodedStrings[2] = ThirdEntrySource.decode("", (byte) 64, 65);
                        encodedStrings[3] = FourthEntrySource.translate("", (byte) 64, 70);
                        encodedStrings[4] = FifthEntrySource.translate("", (byte) 64, 70);
                        encodedStrings[5] = SixthEntrySource.restore("", (byte) 64, 67);
                        break;
                    case 1:
                        encodedStrings[0] = FifthEntrySource.unmask("", (byte) 64, 66);
                        encodedStrings[1] = AlternateSecondSource.expand("", (byte) 64, 68);
                        encodedStrings[2] = AlternateThirdSource.restore("", (byte) 64, 67);
                        encodedStrings[3] = AlternateFourthSource.translate("", (byte) 64, 70);
                        encodedStrings[4] = AlternateFifthSource.expand("", (byte) 64, 68);
                        encodedStrings[5] = AlternateSixthSource.unmask("", (byte) 64, 66);
                        break;
                    case 2:
                        encodedStrings[0] = FallbackEntrySource.restore("", (byte) 64, 67);
                        break;
                    case 4:
                        encodedStrings[0] = LateEntrySource.restore("", (byte) 64, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The thrown value passes through unchanged in type. Because this runs from the static
            // initializer, a failure here stops JoinGuard from initialising.
            throw unwrap(thrown);
        }
    }

    /**
     * The cast to T is erased, so checked exceptions are thrown without being declared. The
     * RuntimeException return type lets callers write throw unwrap(t), but the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException unwrap(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds either the linked call site or the LinkageError from linking it. A failed link
     * is therefore not retried, and every later call rethrows that same error.
     */
    private static String linkSite0(int index, long opCode) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0,
                        CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String. site has already
            // checked that against linkSiteType, so a mismatch surfaces at link time instead of
            // here.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, opCode);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that every linkSite method shares. A
     * ReflectiveOperationException is converted by failure into the matching LinkageError before
     * being stored.
     */
    private static MethodHandle linkHandle() {
        CallSiteCache linkHandleCache = CallSiteCache.cells.get(1);
        if (linkHandleCache == null) {
            try {
                linkHandleCache = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(JoinGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkHandleCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linkHandleCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linkHandleCache.get();
    }

    /**
     * Must match bootstrap's parameters and return type, or findStatic in linkHandle cannot find
     * it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The shape every linkSite method invokes: an int index and a long key, returning a String.
     */
    private static MethodType linkSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkSite0, with its own cell 2. Cells 2 to 6 belong to linkSite1 to
     * linkSite5, which is why cells has seven entries.
     */
    private static String linkSite1(int index, long opCode) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2,
                        CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, opCode);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same linking and caching as linkSite0, using cell 3.
     */
    private static String linkSite2(int index, long opCode) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3,
                        CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, opCode);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same linking and caching as linkSite0, using cell 4.
     */
    private static String linkSite3(int index, long opCode) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4,
                        CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, opCode);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same linking and caching as linkSite0, using cell 5.
     */
    private static String linkSite4(int index, long opCode) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5,
                        CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, opCode);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same linking and caching as linkSite0, using cell 6, the last entry of cells.
     */
    private static String linkSite5(int index, long opCode) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6,
                        CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, opCode);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Looks up a static method of this class by a name built from a byte array and a type parsed
     * from a descriptor. It adapts that method with asType to the requested type and wraps it in a
     * MutableCallSite. Any Exception becomes a RuntimeException naming the requested name and
     * type, while Errors propagate unchanged.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JoinGuard.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.translate("", (byte) 94, 70),
                            JoinGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageSource.decode("", (byte) 94, 65) + name
                    + FourthEntrySource.decode("", (byte) 94, 65) + type.toString(), e);
        }
    }

    /**
     * One immutable cell holds either a linked value or the LinkageError that linking produced;
     * cells is shared by all linkSite methods and linkHandle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a result only into an empty cell and the stored entry is then
            // returned. When threads race, the first stored result wins and every caller uses it.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrowing the stored error on every access makes one failed link fail all later
            // uses the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, the name and the requested MethodType, in that order, so
         * arguments[2] is the type the target must equal. Errors pass through; any other Throwable
         * becomes a BootstrapMethodError.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap of at least two parameters whose first is a Lookup. The result is
         * passed through an identity handle for the class in arguments[2], which converts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the default
            // IncompatibleClassChangeError is replaced by a more specific error for access, method
            // or field failures, and the original cause, or the exception itself, is attached.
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
         * The same unchecked rethrow as unwrap, so linkSite methods can rethrow whatever the call
         * site target throws without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
