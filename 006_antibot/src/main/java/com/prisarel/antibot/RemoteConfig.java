/*
 * Keeps a per-instance settings map that applyResponse rebuilds from a signed JSON reply and that
 * the getters, isBlocked and getLevel read back. Every map key, default text and log message comes
 * from a callSiteN helper. Each helper lazily links a MutableCallSite through bootstrap and caches
 * it in Linkage, and the strings end up in decodedCache. The static initializer sets every int and
 * long constant, sizes both string caches and then runs loadEncrypted to fill labelCache, so all
 * of this is done before any instance exists. Failed replies bump retryCount and may log, and
 * scheduleCheck advances phaseFlag toward a limit that flips ready.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONArray;
import com.prisarel.antibot.lib.json.JSONException;
import com.prisarel.antibot.lib.json.JSONObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok builds a constructor only for final fields that have no initializer, so it takes source
 * and then listener, in declaration order; settings is excluded because it is created inline.
 */
@RequiredArgsConstructor
public class RemoteConfig {

    /**
     * Holds values keyed by strings produced at runtime. applyResponse clears it on a well-formed
     * 200 reply before refilling it, so readers see only the newest reply's entries, or a partial
     * set if parsing stopped midway. Values may be Boolean, Integer, String, wrapped lists or raw
     * JSON values, and every getter casts them without checking.
     */
    private final HashMap<String, Object> settings = new HashMap<>();
    /**
     * Supplies the version compared in isBlocked, the name used in getHeaderText, the revision
     * entry and the persistent store that remembers the last accepted signature.
     */
    private final PluginAccess<?> source;
    /**
     * Provides the profile read by scheduleCheck and the challenge credentials and expected token
     * bytes used to verify a reply. It also receives the reset, onUnauthorized and refresh calls
     * made by applyResponse.
     */
    private final CallSiteStrings listener;

    /**
     * Advanced by scheduleCheck and set back to stateA after a successful reply; a positive value
     * at that point triggers an info log. Being a byte, compound addition past 127 wraps to -128.
     */
    private byte phaseFlag;
    /**
     * Counts failed replies in non-strict mode; compared with fixed constants to decide when to
     * log and with bufferSize in isBlocked. Reset to codeC on success, and wraps like any byte
     * past 127.
     */
    private byte retryCount;

    /**
     * Lombok generates isReady() for this field, which toString uses. scheduleCheck and the
     * success path of applyResponse set it, and getLevel only consults settings while it is true.
     */
    @Getter private boolean ready;

    /**
     * Plaintext per index, null until that index is first requested from a, then reused for every
     * later request with the same index.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertext per index, written once by loadEncrypted; since slots 0 to 57 are assigned
     * there, both arrays must hold at least 58 entries.
     */
    private static String[] labelCache;
    /**
     * Assigned inside loadEncrypted during class initialization and used there to derive the DES
     * key.
     */
    private static long keySeed;

    /**
     * Static field initializers and static blocks run in textual order, so this and seedB are set
     * before the static block; callSite2 in lookup receives them as its index and key.
     */
    private static int reversedZero = Integer.reverse(0);
    private static long seedB = Long.reverse(-5622043668570913065L);

    /**
     * These ints are zero until the static block assigns them. Each is passed as the index
     * argument of a callSiteN helper, either alone or masked with a second int, and a few also
     * serve as thresholds, defaults or increments in the instance methods.
     */
    private static int ticksLeft;
    private static int resultMask;
    private static int maxAttempts;
    private static int backoffStep;
    private static int batchSize;
    private static int queueLimit;
    private static int divisor;
    private static int counter;
    private static int flagSlot;
    private static int maskBits;
    private static int scaleFactor;
    private static int thresholdA;
    private static int fallbackValue;
    private static int boundFactor;
    private static int levelIndex;
    private static int parseCode;
    private static int enabledFlag;
    private static int shiftBits;
    private static int rangeStart;
    private static int labelCode;
    private static int keyIndex;
    private static int resultBits;
    private static int regionCode;
    private static int probeCode;
    private static int stateCode;
    private static int limitCount;
    private static int signatureCode;
    private static int detailCode;
    private static int codeA;
    private static int baseCode;
    private static int modeCode;
    private static int phaseCode;
    private static int slotB;
    private static int codeC;
    private static int bufferSize;
    private static int constantsCode;
    private static int gateCode;
    private static int flagC;
    private static int defaultLevel;
    private static int headerBits;
    private static int sentinel;
    private static int limitFlag;
    private static int shiftMask;
    private static int headerSize;
    private static int enabledCode;
    private static int disableCode;
    private static int codeD;
    private static int minCode;
    private static int altCode;
    private static int toggleCode;
    private static int payloadOffset;
    private static int jumpStep;
    private static int maskCode;
    private static int bitsMask;
    private static int maxCount;
    private static int altMask;
    private static int authCode;
    private static int retryStep;
    private static int idCode;
    private static int fallbackCode;
    private static int firstIndex;
    private static int stateA;
    private static int maxLength;
    private static int stepCode;
    private static int stepMask;
    private static int visibleCode;
    private static int hiddenCode;
    private static int alertCode;
    private static int kindCode;
    private static int markCode;
    private static int signCode;
    private static int decodedCount;
    private static int pageSize;
    private static int skipCode;
    private static int sizeCode;
    private static int altBits;
    private static int extraCode;
    private static int mapCode;
    private static int stepSize;
    private static int nullCode;
    private static int countCode;
    private static int disabledFlag;
    private static int fullCode;
    private static int lastCode;
    private static int waitCode;
    private static int hintCode;
    private static int fixCode;
    private static int encodedCount;
    private static int refCode;
    private static int endCode;
    private static int startCode;
    private static int readyCode;
    private static int tokenA;
    private static int allBits;
    private static int minValue;
    private static int maxValue;
    private static int tagCode;
    private static int checkCode;
    private static int alignCode;
    private static int authMask;
    private static int spanCode;
    private static int bitsCode;
    private static int fixMask;
    private static int bufferCap;

    /**
     * These longs are only used as key arguments to the callSiteN helpers. Every key passed is
     * either one field holding Long.reverse of the first seed value, or the XOR of a field holding
     * the second seed value with one holding the third.
     */
    private static long lastSeenTime;
    private static long sessionTimeout;
    private static long createdAt;
    private static long expiresAt;
    private static long refreshTime;
    private static long updatedAt;
    private static long hashB;
    private static long quietUntil;
    private static long storeKey;
    private static long pollInterval;
    private static long idleTime;
    private static long startTime;
    private static long byteTotal;
    private static long deadline;
    private static long sentAt;
    private static long hitCount;
    private static long missCount;
    private static long windowStart;
    private static long offlineKey;
    private static long presetKey;
    private static long fetchedAt;
    private static long lastError;
    private static long keyI;
    private static long cooldownUntil;
    private static long throttleUntil;
    private static long seedA;
    private static long stampA;
    private static long stampB;
    private static long marker;
    private static long spanMs;
    private static long versionA;
    private static long defaultsKey;
    private static long tokenB;
    private static long listKey;
    private static long slotA;
    private static long sizeLimit;
    private static long sizeBase;
    private static long valueA;
    private static long valueB;
    private static long valueC;
    private static long probeMask;
    private static long epoch;
    private static long valueF;
    private static long valueG;
    private static long tokenKey;
    private static long probeKey;
    private static long keyB;
    private static long keyC;
    private static long keyD;
    private static long keyE;
    private static long profileKey;
    private static long tokenC;
    private static long keyH;
    private static long failureKey;
    private static long keyJ;
    private static long keyK;
    private static long keyL;
    private static long valueD;
    private static long keyN;
    private static long keyO;
    private static long keyAA;
    private static long keyQ;
    private static long keyR;
    private static long keyS;
    private static long keyT;
    private static long keyU;
    private static long keyV;
    private static long keyW;
    private static long keyX;
    private static long keyY;
    private static long keyZ;
    private static long labelKey;
    private static long recoveryKey;
    private static long keyAC;
    private static long keyAD;
    private static long keyAE;
    private static long keyAF;
    private static long hashA;
    private static long hashC;
    private static long valueE;
    private static long regionKey;
    private static long idKey;
    private static long hashF;
    private static long keyAB;
    private static long slotC;

    static {
        // The int constants use two forms: Integer.reverse, which mirrors all 32 bits, and (v >>>
        // n | v << ~n + 1), a right rotation by n, because ~n + 1 equals -n and Java uses only the
        // low five bits of an int shift distance. The trailing & ~0 keeps every bit. For example
        // 16 rotated right by 36 is a rotation by 4, and 16 >>> 4 | 16 << 28 gives 1 | 0, which is
        // 1.
        baseCode = (1 >>> 64 | 1 << -64) & ~0;
        codeD = (-1 >>> 229 | -1 << ~229 + 1) & ~0;
        // Long.reverse mirrors all 64 bits, so each long is a fixed value at class load. Only
        // three distinct arguments appear in this block, and each is repeated across many fields.
        seedA = Long.reverse(-5622043668570913065L);
        kindCode = Integer.reverse(Integer.MIN_VALUE);
        gateCode = (67108864 >>> 217 | 67108864 << ~217 + 1) & ~0;
        pollInterval = Long.reverse(-5622043668570913065L);
        counter = Integer.reverse(-1073741824);
        idleTime = Long.reverse(-5622043668570913065L);
        modeCode = 2 >>> 255 | 2 << ~255 + 1;
        sessionTimeout = Long.reverse(-8936692994315598121L);
        keyC = Long.reverse(3602879701896396800L);
        headerSize = (327680 >>> 16 | 327680 << ~16 + 1) & ~0;
        keyAE = Long.reverse(-8936692994315598121L);
        sizeLimit = Long.reverse(3602879701896396800L);
        disabledFlag = (0 >>> 57 | 0 << ~57 + 1) & ~0;
        minCode = (48 >>> 131 | 48 << ~131 + 1) & ~0;
        shiftBits = (-1 >>> 56 | -1 << ~56 + 1) & ~0;
        versionA = Long.reverse(-5622043668570913065L);
        tokenA = Integer.reverse(-536870912);
        tokenKey = Long.reverse(-8936692994315598121L);
        tokenC = Long.reverse(3602879701896396800L);
        hiddenCode = (65536 >>> 13 | 65536 << ~13 + 1) & ~0;
        valueA = Long.reverse(-8936692994315598121L);
        keyY = Long.reverse(3602879701896396800L);
        startCode = Integer.reverse(-1879048192);
        keyW = Long.reverse(-8936692994315598121L);
        keyAA = Long.reverse(3602879701896396800L);
        labelCode = Integer.reverse(1342177280);
        labelKey = Long.reverse(-5622043668570913065L);
        // Writing << -216 instead of << ~216 + 1 gives the same rotation, since both distances
        // reduce to the same low five bits.
        alignCode = (184549376 >>> 216 | 184549376 << -216) & ~0;
        hashF = Long.reverse(-8936692994315598121L);
        valueG = Long.reverse(3602879701896396800L);
        alertCode = (24 >>> 193 | 24 << -193) & ~0;
        valueF = Long.reverse(-8936692994315598121L);
        hitCount = Long.reverse(3602879701896396800L);
        visibleCode = (54525952 >>> 150 | 54525952 << -150) & ~0;
        hashA = Long.reverse(-8936692994315598121L);
        tokenB = Long.reverse(3602879701896396800L);
        maxCount = Integer.reverse(1879048192);
        keyR = Long.reverse(-5622043668570913065L);
        stateCode = (Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << ~191 + 1) & ~0;
        fixCode = (2 >>> 65 | 2 << ~65 + 1) & ~0;
        minValue = (0 >>> 55 | 0 << -55) & ~0;
        bufferSize = 384 >>> 199 | 384 << ~199 + 1;
        enabledFlag = 64 >>> 6 | 64 << ~6 + 1;
        skipCode = 0 >>> 171 | 0 << ~171 + 1;
        shiftMask = 480 >>> 229 | 480 << -229;
        keyIndex = -1 >>> 207 | -1 << ~207 + 1;
        keyU = Long.reverse(-5622043668570913065L);
        defaultLevel = 1048576 >>> 244 | 1048576 << -244;
        levelIndex = (16384 >>> 14 | 16384 << -14) & ~0;
        bufferCap = Integer.reverse(134217728);
        maskBits = Integer.reverse(-1);
        profileKey = Long.reverse(-5622043668570913065L);
        altBits = 7864320 >>> 240 | 7864320 << -240;
        divisor = Integer.reverse(62914560);
        boundFactor = (64 >>> 196 | 64 << ~196 + 1) & ~0;
        spanCode = (557056 >>> 239 | 557056 << -239) & ~0;
        maskCode = Integer.reverse(-1);
        keyK = Long.reverse(-5622043668570913065L);
        stepSize = Integer.reverse(Integer.MIN_VALUE);
        readyCode = 0 >>> 185 | 0 << ~185 + 1;
        probeCode = Integer.reverse(1207959552);
        probeKey = Long.reverse(-8936692994315598121L);
        probeMask = Long.reverse(3602879701896396800L);
        jumpStep = Integer.reverse(Integer.MIN_VALUE);
        refCode = Integer.reverse(Integer.MIN_VALUE);
        bitsCode = Integer.reverse(-939524096);
        bitsMask = -1 >>> 112 | -1 << ~112 + 1;
        lastSeenTime = Long.reverse(-5622043668570913065L);
        fallbackValue = 0 >>> 71 | 0 << ~71 + 1;
        sentinel = 20480 >>> 234 | 20480 << ~234 + 1;
        createdAt = Long.reverse(-5622043668570913065L);
        scaleFactor = 8192 >>> 205 | 8192 << -205;
        altMask = Integer.reverse(Integer.MIN_VALUE);
        mapCode = Integer.reverse(-1476395008);
        cooldownUntil = Long.reverse(-8936692994315598121L);
        offlineKey = Long.reverse(3602879701896396800L);
        phaseCode = (0 >>> 28 | 0 << -28) & ~0;
        authCode = Integer.reverse(1744830464);
        authMask = (-1 >>> 121 | -1 << -121) & ~0;
        startTime = Long.reverse(-5622043668570913065L);
        idCode = Integer.reverse(-402653184);
        idKey = Long.reverse(-8936692994315598121L);
        keyI = Long.reverse(3602879701896396800L);
        sizeCode = (3072 >>> 167 | 3072 << ~167 + 1) & ~0;
        keyAB = Long.reverse(-8936692994315598121L);
        storeKey = Long.reverse(3602879701896396800L);
        signatureCode = Integer.reverse(-1744830464);
        keyB = Long.reverse(-8936692994315598121L);
        byteTotal = Long.reverse(3602879701896396800L);
        resultMask = 106496 >>> 108 | 106496 << -108;
        resultBits = Integer.reverse(-1);
        keyZ = Long.reverse(-5622043668570913065L);
        constantsCode = 6912 >>> 200 | 6912 << -200;
        missCount = Long.reverse(-8936692994315598121L);
        updatedAt = Long.reverse(3602879701896396800L);
        regionCode = Integer.reverse(939524096);
        regionKey = Long.reverse(-8936692994315598121L);
        keyE = Long.reverse(3602879701896396800L);
        ticksLeft = Integer.reverse(-1207959552);
        valueC = Long.reverse(-5622043668570913065L);
        maxValue = Integer.reverse(2013265920);
        windowStart = Long.reverse(-5622043668570913065L);
        thresholdA = (32505856 >>> 52 | 32505856 << -52) & ~0;
        epoch = Long.reverse(-5622043668570913065L);
        firstIndex = (0 >>> 28 | 0 << ~28 + 1) & ~0;
        toggleCode = Integer.reverse(67108864);
        keyJ = Long.reverse(-5622043668570913065L);
        headerBits = 1073741832 >>> 222 | 1073741832 << ~222 + 1;
        stampB = Long.reverse(-8936692994315598121L);
        listKey = Long.reverse(3602879701896396800L);
        pageSize = (136 >>> 2 | 136 << ~2 + 1) & ~0;
        throttleUntil = Long.reverse(-5622043668570913065L);
        maxAttempts = Integer.reverse(-1006632960);
        presetKey = Long.reverse(-5622043668570913065L);
        disableCode = 150994944 >>> 118 | 150994944 << ~118 + 1;
        altCode = Integer.reverse(-1);
        marker = Long.reverse(-5622043668570913065L);
        rangeStart = 303104 >>> 13 | 303104 << -13;
        keyO = Long.reverse(-8936692994315598121L);
        slotC = Long.reverse(3602879701896396800L);
        flagSlot = (2490368 >>> 208 | 2490368 << -208) & ~0;
        defaultsKey = Long.reverse(-5622043668570913065L);
        fixMask = Integer.reverse(-469762048);
        keyS = Long.reverse(-8936692994315598121L);
        keyAD = Long.reverse(3602879701896396800L);
        tagCode = Integer.reverse(335544320);
        lastError = Long.reverse(-8936692994315598121L);
        quietUntil = Long.reverse(3602879701896396800L);
        countCode = Integer.reverse(-1811939328);
        stampA = Long.reverse(-5622043668570913065L);
        extraCode = (88080384 >>> 21 | 88080384 << ~21 + 1) & ~0;
        fullCode = Integer.reverse(-1);
        expiresAt = Long.reverse(-5622043668570913065L);
        waitCode = (721420288 >>> 120 | 721420288 << -120) & ~0;
        recoveryKey = Long.reverse(-8936692994315598121L);
        spanMs = Long.reverse(3602879701896396800L);
        stateA = Integer.reverse(0);
        codeC = 0 >>> 197 | 0 << ~197 + 1;
        enabledCode = (2048 >>> 107 | 2048 << ~107 + 1) & ~0;
        fallbackCode = 4194304 >>> 150 | 4194304 << ~150 + 1;
        endCode = (128 >>> 103 | 128 << ~103 + 1) & ~0;
        retryStep = Integer.reverse(Integer.MIN_VALUE);
        nullCode = Integer.reverse(Integer.MIN_VALUE);
        backoffStep = (46137344 >>> 244 | 46137344 << ~244 + 1) & ~0;
        stepMask = Integer.reverse(-1);
        deadline = Long.reverse(-5622043668570913065L);
        lastCode = (90 >>> 97 | 90 << ~97 + 1) & ~0;
        keyD = Long.reverse(-8936692994315598121L);
        keyX = Long.reverse(3602879701896396800L);
        flagC = 8192 >>> 109 | 8192 << ~109 + 1;
        stepCode = (1024 >>> 170 | 1024 << ~170 + 1) & ~0;
        signCode = Integer.reverse(1946157056);
        slotA = Long.reverse(-5622043668570913065L);
        limitCount = Integer.reverse(-201326592);
        batchSize = Integer.reverse(-1);
        valueB = Long.reverse(-5622043668570913065L);
        parseCode = (384 >>> 131 | 384 << -131) & ~0;
        valueD = Long.reverse(-8936692994315598121L);
        valueE = Long.reverse(3602879701896396800L);
        detailCode = Integer.reverse(-1946157056);
        hashB = Long.reverse(-8936692994315598121L);
        hashC = Long.reverse(3602879701896396800L);
        checkCode = Integer.reverse(1275068416);
        fetchedAt = Long.reverse(-8936692994315598121L);
        keyV = Long.reverse(3602879701896396800L);
        limitFlag = (104448 >>> 11 | 104448 << ~11 + 1) & ~0;
        refreshTime = Long.reverse(-8936692994315598121L);
        failureKey = Long.reverse(3602879701896396800L);
        markCode = (52 >>> 192 | 52 << ~192 + 1) & ~0;
        keyAC = Long.reverse(-8936692994315598121L);
        sizeBase = Long.reverse(3602879701896396800L);
        payloadOffset = 108544 >>> 203 | 108544 << ~203 + 1;
        keyH = Long.reverse(-8936692994315598121L);
        keyT = Long.reverse(3602879701896396800L);
        hintCode = (3538944 >>> 144 | 3538944 << -144) & ~0;
        keyN = Long.reverse(-8936692994315598121L);
        keyL = Long.reverse(3602879701896396800L);
        queueLimit = 1802240 >>> 143 | 1802240 << ~143 + 1;
        allBits = Integer.reverse(-1);
        keyQ = Long.reverse(-5622043668570913065L);
        codeA = Integer.reverse(469762048);
        slotB = (-1 >>> 103 | -1 << ~103 + 1) & ~0;
        keyAF = Long.reverse(-5622043668570913065L);
        maxLength = Integer.reverse(-1677721600);
        sentAt = Long.reverse(-5622043668570913065L);
        decodedCount = Integer.reverse(1543503872);
        encodedCount = Integer.reverse(1543503872);
        // The arrays must exist before loadEncrypted runs; if the allocation moved below the call,
        // the writes to labelCache would throw NullPointerException and class initialization would
        // fail.
        decodedCache = new String[decodedCount];
        labelCache = new String[encodedCount];
        // Runs last so every constant is already set. Any exception it rethrows escapes the static
        // initializer, which fails class initialization, and later uses of the class then fail as
        // well.
        loadEncrypted();
    }

    /**
     * The stored value must be a Boolean or the cast throws ClassCastException; when the key is
     * absent the answer is whether disabledFlag is non-zero.
     */
    public boolean isEnabled() {
        return (boolean) settings.getOrDefault(callSite0(headerSize, keyAE ^ sizeLimit), disabledFlag != 0);
    }

    /**
     * The stored value is unboxed to an int ordinal and mapped back through CacheState.byOrdinal;
     * when absent, DEFAULT's own ordinal round-trips to the default state.
     */
    public CacheState getMode() {
        return CacheState.byOrdinal((int) settings.getOrDefault(callSite1(hiddenCode, valueA ^ keyY), CacheState.DEFAULT.ordinal()));
    }

    /**
     * The actual map key is the callSite2 string followed by the caller's key. The cast is
     * unchecked, so a stored value of the wrong type fails only where the caller uses it, for
     * example while unboxing an int. A missing entry and a stored null both return def.
     */
    public <T> T lookup(String key, T def) {
        T result = (T) settings.get(callSite2(reversedZero, seedB) + key);
        return result != null ? result : def;
    }

    /**
     * Joins the stored value, or the callSite4 text when absent, with a fixed text and the
     * revision. getRevision unboxes an Integer, so a null entry from source throws
     * NullPointerException here.
     */
    public String getStatusText() {
        return settings.getOrDefault(callSite3(gateCode, pollInterval), callSite4(counter, idleTime)) + callSite5(modeCode, sessionTimeout ^ keyC) + getRevision();
    }

    /**
     * When isEnabled is true the result depends only on stateCode. Otherwise each outcome is the
     * low bit of a constant chosen by the case: with an address, a mismatch against
     * source.getVersion() picks fixCode and a match picks minValue.
     */
    public boolean isBlocked() {
        if (isEnabled()) {
            return stateCode != 0;
        }

        String address = getAddress();
        if (address != null) {
            return !source.getVersion().equals(address) ? (fixCode & 1) != 0 : (minValue & 1) != 0;
        } else {
            // Without an address, the retry counter decides. For example, if bufferSize were 5,
            // retryCount 3 would take skipCode's low bit and retryCount 5 would take enabledFlag's
            // low bit.
            return retryCount >= bufferSize ? (enabledFlag & 1) != 0 : (skipCode & 1) != 0;
        }
    }

    @Override
    public String toString() {
        // Each field is preceded by its own label string from a separate call site, in the order
        // settings, listener, ready, retryCount, phaseFlag, followed by a closing text; listener
        // and settings use their own toString.
        return callSite6(markCode, keyAC ^ sizeBase) + settings + callSite7(payloadOffset, keyH ^ keyT) + listener + callSite8(hintCode, keyN ^ keyL) + isReady() + callSite9(queueLimit & allBits, keyQ) + retryCount + callSite10(codeA & slotB, keyAF) + phaseFlag + callSite11(maxLength, sentAt);
    }

    public String getHeaderText() {
        // Cast to String without checking; both a null and an empty stored value fall back to the
        // text built below.
        String headerText = (String) settings.getOrDefault(callSite12(alignCode, hashF ^ valueG), callSite13(alertCode, valueF ^ hitCount));
        if (headerText != null && !headerText.isEmpty()) {
            return headerText;
        } else {
            CacheState mode = getMode();
            // The fallback joins three fixed texts with the source's name and the current mode's
            // display name, so it changes when getMode changes.
            return callSite14(visibleCode, hashA ^ tokenB) + source.getName2() + callSite15(maxCount, keyR) + mode.getDisplayName();
        }
    }

    /**
     * Reads a rate from the listener's profile, derives an interval and an upper bound, and
     * accepts a stored limit only inside zero to that bound. It then advances phaseFlag by
     * stepSize and sets ready once phaseFlag reaches the limit. Called from the finally blocks of
     * applyResponse.
     */
    private void scheduleCheck() {
        // The profile's lookup returns the Integer default when the entry is absent, so intValue
        // only fails if a stored value of another type makes the cast fail.
        int multiplier = listener.getProfile().lookup(callSite16(bufferCap & maskBits, profileKey), Integer.valueOf(altBits)).intValue();
        // Integer division truncates, and a multiplier of zero throws ArithmeticException. For
        // example 100 divided by 30 yields 3.
        int interval = divisor / multiplier;
        int bound = interval * boundFactor;
        int result = lookup(callSite17(spanCode & maskCode, keyK), interval);
        // An out-of-range stored limit is replaced by the interval itself, not clamped to the
        // bound. If interval were 60 and boundFactor 3, bound is 180: a stored 500 or -1 becomes
        // 60, while 180 is kept.
        if (result < 0 || result > bound) {
            result = interval;
        }

        // The increment happens only when the first test passes, thanks to short-circuit
        // evaluation. With limit 60 and step 2, phaseFlag 58 becomes 60 and ready is set; 60
        // becomes 62 and ready is set again; from 62 on nothing changes. A limit above 127 lets
        // the byte wrap negative and keep advancing.
        if (phaseFlag <= result && (phaseFlag += stepSize) >= result) {
            ready = readyCode != 0;
        }
    }

    public String getLabel() {
        // Cast to String without checking; the callSite19 text is returned when no entry exists,
        // while a stored null is returned as null.
        return (String) settings.getOrDefault(callSite18(startCode, keyW ^ keyAA), callSite19(labelCode, labelKey));
    }

    // Decrypts and caches the string at the given index; resolved by name from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The XOR constant is the same one loadEncrypted applies to keySeed, so a key equal to
        // keySeed ^ 0x4c produces the same DES key material as in loadEncrypted.
        long seed = key ^ 0x4cL ^ 0x3e72809c913d5fc0L;
        // Only the first request for an index decrypts; later ones return the cached string. An
        // index outside the arrays throws ArrayIndexOutOfBoundsException.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and SecretKeyFactory are created for each first-time decode rather
                // than shared, so no cipher state carries over between indexes.
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or factory is replaced by a RuntimeException
                // whose message comes from BlacklistTexts, dropping the original cause.
                throw new RuntimeException(BlacklistTexts.unpack("", (byte) 28, 68));
            }
            // Splits the 64-bit seed big-endian into eight bytes: a seed of 0x0102030405060708
            // yields bytes 01 through 08. Shifting left by i * 8 and then right by 56 isolates
            // byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, and DESKeySpec uses the
            // first eight bytes of the array as the key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the result as UTF-8. Bad
            // padding or block size surfaces as the checked exceptions this method declares, and a
            // null slot makes the decoder throw.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(labelCache[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public int getRevision() {
        // The entry is cast to Integer and auto-unboxed, so a null or non-Integer entry throws
        // here and in getStatusText, which calls this.
        return (Integer) source.getEntry(kindCode);
    }

    public @Nullable <T> T getValue(String key) {
        // Same prefixed key as lookup, with null as the fallback, so absence and a stored null are
        // indistinguishable.
        return lookup(key, null);
    }

    public @Nullable String getToken() {
        // Returns null when no entry exists; a stored non-String value throws ClassCastException.
        return (String) settings.get(callSite20(tokenA, tokenKey ^ tokenC));
    }

    public List<String> filterList(List<String> def) {
        // The cast is unchecked, so the element type is not verified; applyResponse stores a
        // ReadOnlyList of strings under a key of its own.
        return (List<String>) settings.getOrDefault(callSite21(baseCode & codeD, seedA), def);
    }

    /**
     * Has the shape bootstrapType describes: lookup, name and requested type in, call site out.
     * The name appears only in the error message. The found static method is adapted with asType
     * to the requested type, which Linkage.site then checks against siteType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RemoteConfig.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderI.decode("", (byte) 99, 65),
                            RemoteConfig.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any failure in finding or adapting the method, including a bad descriptor, becomes a
            // RuntimeException naming the requested name and type, with the original kept as its
            // cause.
            throw new RuntimeException(CipherStringsSix.unscramble("", (byte) 99, 66) + name
                    + ConfigStringDecoder.decode("", (byte) 99, 65) + type.toString(), e);
        }
    }

    int getLevel() {
        // While ready is false the result is levelIndex whatever the map holds; once ready, the
        // stored Integer or defaultLevel is used.
        return ready ? (int) settings.getOrDefault(callSite22(shiftMask & keyIndex, keyU), defaultLevel) : levelIndex;
    }

    /**
     * Processes one reply. A missing, unflagged or bodiless reply counts as a failure; otherwise
     * the flags act as a status code, and a 200 reply rebuilds settings from verified JSON. Each
     * exit path may call scheduleCheck, which is the only caller of that method shown here.
     */
    public void applyResponse(ObfuscatedString obfuscated) {
        // The null test comes first, so isFlagged and asString are never called on a null
        // argument.
        if (obfuscated == null || !obfuscated.isFlagged() || obfuscated.asString() == null) {
            try {
                // The flag on this TraceLog entry only chooses which of the two failure messages
                // and increments apply.
                if (TraceLog.getInstance().get(callSite53(probeCode, probeKey ^ probeMask)).isFlagged()) {
                    // In non-strict mode every failure bumps retryCount and returns early, logging
                    // only when the value before the increment equals refCode; strict mode skips
                    // counting and logs every time.
                    if (!ConfigRegistry.getStrict()) {
                        byte current = this.retryCount;
                        this.retryCount = (byte) (current + jumpStep);
                        if (current != refCode) {
                            // This return still runs the finally block below, so scheduleCheck
                            // happens on the early exit too.
                            return;
                        }
                    }

                    // Falls back to fallbackValue for the flags when the reply object itself was
                    // null.
                    ErrorLogger.severe(callSite54(bitsCode & bitsMask, lastSeenTime) + (obfuscated != null ? obfuscated.getFlags() : fallbackValue) + callSite55(sentinel, createdAt));
                } else {
                    if (!ConfigRegistry.getStrict()) {
                        byte current = this.retryCount;
                        this.retryCount = (byte) (current + scaleFactor);
                        if (current != altMask) {
                            return;
                        }
                    }

                    ErrorLogger.severe(callSite56(mapCode, cooldownUntil ^ offlineKey));
                }
            } finally {
                // Placed in finally so scheduleCheck runs whether the method returns early, logs
                // or throws from ErrorLogger.
                scheduleCheck();
            }
        } else {
            // state starts at phaseCode; the success and 403 paths overwrite it, and the finally
            // block only calls scheduleCheck while it is zero.
            int state = phaseCode;
            int code = obfuscated.getFlags();

            try {
                switch (code) {
                    // A 503 follows the same counting rule as other failures but logs at warning
                    // level with the status code in the message.
                    case 503:
                        if (!ConfigRegistry.getStrict()) {
                            byte current = this.retryCount;
                            this.retryCount = (byte) (current + retryStep);
                            if (current != nullCode) {
                                break;
                            }
                        }

                        ErrorLogger.warning(callSite45(backoffStep & stepMask, deadline) + code + callSite46(lastCode, keyD ^ keyX));
                        break;
                    case 200:
                        String body = obfuscated.asString();

                        // Parsing happens before settings is cleared, so a malformed body throws
                        // JSONException into the catch below and leaves the previous settings
                        // intact.
                        JSONObject root = new JSONObject(body);
                        // From here on, any exception leaves settings holding only the entries
                        // written so far, and ready keeps its earlier value.
                        settings.clear();
                        // getString throws JSONException if the field is missing or not a string,
                        // which is logged together with the status code.
                        settings.put(callSite23(authCode & authMask, startTime), root.getString(callSite24(idCode, idKey ^ keyI)));
                        LoginCredentials credentials = listener.getChallenge();
                        if (credentials == null) {
                            // The IllegalStateException is caught by the generic Exception handler
                            // below and logged through logException.
                            throw new IllegalStateException();
                        }

                        byte[] expectedSignature = listener.getToken();
                        // A failed verification exits the switch with only the id entry stored;
                        // counters, ready and state stay unchanged, so scheduleCheck may still run
                        // in finally.
                        if (!credentials.verify(root, body, expectedSignature)) {
                            break;
                        }

                        PersistentByteStore store = source.getServerInfo().getStore();
                        byte[] savedSignature = store.getBytes(callSite25(sizeCode, keyAB ^ storeKey));
                        // The store is written only when no signature was saved or the saved one
                        // differs, so repeated replies with the same token do not rewrite it.
                        if (savedSignature == null || !Arrays.equals(expectedSignature, savedSignature)) {
                            store.put(callSite26(signatureCode, keyB ^ byteTotal), expectedSignature);
                            // Records the current time in milliseconds as an eight-byte long
                            // alongside the new signature.
                            store.put(callSite27(resultMask & resultBits, keyZ), CryptoUtils.buildBytes((writer) -> writer.writeLong(System.currentTimeMillis())));
                            // save follows both puts so the signature and its time are persisted
                            // together.
                            store.save();
                        }

                        // The constants section is optional; each of its keys is stored under a
                        // prefix, so they cannot collide with the fixed keys.
                        if (root.has(callSite28(constantsCode, missCount ^ updatedAt))) {
                            JSONObject consts = root.getJSONObject(callSite29(regionCode, regionKey ^ keyE));
                            for (String key : consts.keySet()) {
                                settings.put(callSite30(ticksLeft, valueC) + key, consts.get(key));
                            }

                            // getLevel reads ready, which at this point still holds its value from
                            // before this reply, because ready is only set near the end of this
                            // case.
                            if (getLevel() == 0) {
                                listener.reset();
                            }
                        }

                        // The list section is optional too; getString on a non-string element
                        // throws JSONException.
                        if (root.has(callSite31(maxValue, windowStart))) {
                            JSONArray csd = root.getJSONArray(callSite32(thresholdA, epoch));
                            String[] array = new String[csd.length()];
                            // Slots below firstIndex are left null if firstIndex is above zero.
                            for (int i = firstIndex; i < csd.length(); ++i) {
                                array[i] = callSite33(toggleCode, keyJ) + csd.getString(i);
                            }

                            // Stored wrapped in ReadOnlyList, so callers of the stored list get
                            // the wrapper rather than the raw array.
                            settings.put(callSite34(headerBits, stampB ^ listKey), ReadOnlyList.wrap(array));
                        }

                        // Unlike the sections above, this object is required: a missing key throws
                        // JSONException after settings has already been partly refilled.
                        JSONObject presetData = root.getJSONObject(callSite35(pageSize, throttleUntil));
                        if (presetData.has(callSite36(maxAttempts, presetKey))) {
                            // getBoolean throws JSONException if the value is not a boolean.
                            settings.put(callSite37(disableCode & altCode, marker), presetData.getBoolean(callSite38(rangeStart, keyO ^ slotC)));
                        }

                        // Also required. Its keys are stored under a prefix, and a key already
                        // present from the constants loop is overwritten only if the two prefixes
                        // produce the same string.
                        JSONObject aaDefaults = presetData.getJSONObject(callSite39(flagSlot, defaultsKey));
                        for (String key : aaDefaults.keySet()) {
                            settings.put(callSite40(fixMask, keyS ^ keyAD) + key, aaDefaults.get(key));
                        }

                        // Optional second defaults object, stored the same way under its own
                        // prefix.
                        if (presetData.has(callSite41(tagCode, lastError ^ quietUntil))) {
                            JSONObject otherDefaults = presetData.getJSONObject(callSite42(countCode, stampA));
                            for (String key : otherDefaults.keySet()) {
                                settings.put(callSite43(extraCode & fullCode, expiresAt) + key, otherDefaults.get(key));
                            }
                        }

                        // A positive phaseFlag means scheduleCheck had advanced it since the last
                        // success, and only that case logs this info message.
                        if (phaseFlag > 0) {
                            ErrorLogger.info(callSite44(waitCode, recoveryKey ^ spanMs));
                        }

                        // Success resets both byte counters to the constants' low bytes, sets
                        // ready from enabledCode and moves state off its starting value.
                        phaseFlag = (byte) stateA;
                        this.retryCount = (byte) codeC;
                        ready = enabledCode != 0;
                        state = fallbackCode;
                        break;
                    case 401:
                        // There is no break, so a 401 notifies the listener and then runs the 403
                        // handling as well.
                        listener.onUnauthorized();
                    case 403:
                        // Refresh happens only when the listener accepts the response, and only
                        // then does state change, possibly skipping scheduleCheck.
                        if (listener.verifyResponse()) {
                            listener.refresh();
                            state = endCode;
                        }
                        break;
                    default:
                        // Any other status code uses the same counting rule, with flagC as the
                        // increment and stepCode as the logging threshold.
                        if (!ConfigRegistry.getStrict()) {
                            byte current = this.retryCount;
                            this.retryCount = (byte) (current + flagC);
                            if (current != stepCode) {
                                break;
                            }
                        }

                        ErrorLogger.severe(callSite47(signCode, slotA) + code + callSite48(limitCount & batchSize, valueB));
                }
            } catch (JSONException e) {
                // Logs the status code and the parser's message between three fixed texts; the
                // partially refilled settings are not restored.
                ErrorLogger.severe(callSite49(parseCode, valueD ^ valueE) + code + callSite50(detailCode, hashB ^ hashC) + e.getLocalizedMessage() + callSite51(checkCode, fetchedAt ^ keyV));
            } catch (Exception e) {
                // Catches every other exception from the switch, including ClassCastException and
                // the IllegalStateException above; Errors are not caught but still run the finally
                // block.
                ErrorLogger.logException(callSite52(limitFlag, refreshTime ^ failureKey), e);
            } finally {
                if (state == 0) {
                    scheduleCheck();
                }
            }
        }
    }

    public @Nullable String getAddress() {
        // Cast to String without checking; null when no entry exists, which makes isBlocked fall
        // back to the retry threshold.
        return (String) settings.get(callSite57(minCode & shiftBits, versionA));
    }

    /**
     * Runs once from the static initializer. It sets keySeed, builds a DES key from it the same
     * way a does, initializes a cipher, and fills labelCache with strings produced by the helper
     * classes.
     */
    private static void loadEncrypted() {
        try {
            keySeed = -1485315966312226879L;

            // This local shadows the static field labelKey, so nothing written here changes the
            // value getLabel passes to callSite19.
            long labelKey = keySeed ^ 0x3e72809c913d5fc0L;
            // Both lookups sit inside the try, so a failure here is rethrown unwrapped by the
            // Throwable handler below and fails class initialization.
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (labelKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (labelKey << i * 8 >>> 56);
            }

            c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With a loop bound of 1 the switch runs once with section 0, and case 0 assigns slots
            // 0 through 57.
            for (int section = 0; section < 1; section++) {
                switch (section) {
                case 0:
                    // Each slot gets the result of a helper call with the same empty-string and
                    // byte arguments but a different variant number. a reads labelCache at its
                    // index argument, so moving an assignment to another slot changes which string
                    // that index decrypts.
                    labelCache[0] = StringDecoderI.decode("", (byte) 84, 65);
                    labelCache[1] = ErrorMessages2.restore("", (byte) 84, 70);
                    labelCache[2] = StringDecoderD.decode("", (byte) 84, 65);
                    labelCache[3] = StringDecoder27.reveal("", (byte) 84, 69);
                    labelCache[4] = StringCipherE.unpack("", (byte) 84, 68);
                    labelCache[5] = StringDecoderSeven.unscramble("", (byte) 84, 66);
                    labelCache[6] = StringDecoderC2.decode("", (byte) 84, 65);
                    labelCache[7] = StringDecoderJ.restore("", (byte) 84, 70);
                    labelCache[8] = MessageStrings.unpack("", (byte) 84, 68);
                    labelCache[9] = CaptchaStringDecoder.unmask("", (byte) 84, 67);
                    labelCache[10] = StringCipherG.unpack("", (byte) 84, 68);
                    labelCache[11] = StringDecryptorH.reveal("", (byte) 84, 69);
                    labelCache[12] = StringDecoderC4.reveal("", (byte) 84, 69);
                    labelCache[13] = StringCipherE.restore("", (byte) 84, 70);
                    labelCache[14] = StringDecoderE2.reveal("", (byte) 84, 69);
                    labelCache[15] = StringCipherE.reveal("", (byte) 84, 69);
                    labelCache[16] = StringDecoder2.unmask("", (byte) 84, 67);
                    labelCache[17] = StringDecoderI.reveal("", (byte) 84, 69);
                    labelCache[18] = XorStringDecoder.unpack("", (byte) 84, 68);
                    labelCache[19] = StringCipherE.decode("", (byte) 84, 65);
                    labelCache[20] = StringDecoderC2.unmask("", (byte) 84, 67);
                    labelCache[21] = XorStringDecoder.reveal("", (byte) 84, 69);
                    labelCache[22] = StringDecoderC3.decode("", (byte) 84, 65);
                    labelCache[23] = XorStringDecoder.restore("", (byte) 84, 70);
                    labelCache[24] = StringDecoderSeven.restore("", (byte) 84, 70);
                    labelCache[25] = StringCipherG.unpack("", (byte) 84, 68);
                    labelCache[26] = StringDecoderA.decode("", (byte) 84, 65);
                    labelCache[27] = ConfigStringDecoder.unscramble("", (byte) 84, 66);
                    labelCache[28] = StringDecryptorH.unmask("", (byte) 84, 67);
                    labelCache[29] = StringCipherE.unmask("", (byte) 84, 67);
                    labelCache[30] = StringCipherM.decode("", (byte) 84, 65);
                    labelCache[31] = ConfigStringDecoder.unpack("", (byte) 84, 68);
                    labelCache[32] = StringDecoderC2.unscramble("", (byte) 84, 66);
                    labelCache[33] = CipherStringsSix.decode("", (byte) 84, 65);
                    labelCache[34] = MessageStrings.decode("", (byte) 84, 65);
                    labelCache[35] = StringDecoder27.decode("", (byte) 84, 65);
                    labelCache[36] = StringDecoderE2.unpack("", (byte) 84, 68);
                    labelCache[37] = StringDecoder2.reveal("", (byte) 84, 69);
                    labelCache[38] = AddressStrings.restore("", (byte) 84, 70);
                    labelCache[39] = StringDecoderC.unpack("", (byte) 84, 68);
                    labelCache[40] = StringDecoder27.reveal("", (byte) 84, 69);
                    labelCache[41] = StringDecoderN.unscramble("", (byte) 84, 66);
                    labelCache[42] = StringDecoderBeta.decode("", (byte) 84, 65);
                    labelCache[43] = StringDecoderC3.reveal("", (byte) 84, 69);
                    labelCache[44] = StringDecoderJ.reveal("", (byte) 84, 69);
                    labelCache[45] = StringDecryptorH.decode("", (byte) 84, 65);
                    labelCache[46] = StringDecoderA.decode("", (byte) 84, 65);
                    labelCache[47] = StringDecoder2.unscramble("", (byte) 84, 66);
                    labelCache[48] = StringCipherG.unmask("", (byte) 84, 67);
                    labelCache[49] = StringDecoderD.reveal("", (byte) 84, 69);
                    labelCache[50] = BlacklistTexts.decode("", (byte) 84, 65);
                    labelCache[51] = StringDecoderC.decode("", (byte) 84, 65);
                    labelCache[52] = ConfigStringDecoder.unmask("", (byte) 84, 67);
                    labelCache[53] = StringDecoderC3.unmask("", (byte) 84, 67);
                    labelCache[54] = StringDecoderN.unmask("", (byte) 84, 67);
                    labelCache[55] = StringDecoderC3.unscramble("", (byte) 84, 66);
                    labelCache[56] = StringDecoderJ.unmask("", (byte) 84, 67);
                    labelCache[57] = StringDecoderC.unmask("", (byte) 84, 67);
                    break;
                case 1:
                    labelCache[0] = StringDecoder3.reveal("", (byte) 84, 69);
                    labelCache[1] = StringDecoderJ.unscramble("", (byte) 84, 66);
                    labelCache[2] = ErrorMessages.decode("", (byte) 84, 65);
                    labelCache[3] = StringDecoderC3.restore("", (byte) 84, 70);
                    labelCache[4] = StringDecoderC4.unpack("", (byte) 84, 68);
                    labelCache[5] = StringDecoder2.unmask("", (byte) 84, 67);
                    labelCache[6] = StringDecoder27.decode("", (byte) 84, 65);
                    labelCache[7] = StringDecoderE2.restore("", (byte) 84, 70);
                    labelCache[8] = DescriptorDecoder.unscramble("", (byte) 84, 66);
                    labelCache[9] = StringDecoderBeta.restore("", (byte) 84, 70);
                    labelCache[10] = StringDecoderD.unpack("", (byte) 84, 68);
                    labelCache[11] = StringDecoderC3.reveal("", (byte) 84, 69);
                    labelCache[12] = StringDecoderJ.unpack("", (byte) 84, 68);
                    labelCache[13] = ErrorMessages.unscramble("", (byte) 84, 66);
                    labelCache[14] = StringCipherG.unscramble("", (byte) 84, 66);
                    labelCache[15] = StringDecoderC.restore("", (byte) 84, 70);
                    labelCache[16] = StringDecoderE.unscramble("", (byte) 84, 66);
                    labelCache[17] = StringDecoderC3.decode("", (byte) 84, 65);
                    labelCache[18] = StringDecoderC.unmask("", (byte) 84, 67);
                    labelCache[19] = StringDecoder3.reveal("", (byte) 84, 69);
                    labelCache[20] = StringCipherE.reveal("", (byte) 84, 69);
                    labelCache[21] = StringDecoderC2.unpack("", (byte) 84, 68);
                    labelCache[22] = CaptchaStringDecoder.restore("", (byte) 84, 70);
                    labelCache[23] = ConfigStringDecoder.unmask("", (byte) 84, 67);
                    labelCache[24] = StringDecoder3.unscramble("", (byte) 84, 66);
                    labelCache[25] = CaptchaStringDecoder.restore("", (byte) 84, 70);
                    labelCache[26] = StringDecoderC.unmask("", (byte) 84, 67);
                    labelCache[27] = StringDecoderN.unscramble("", (byte) 84, 66);
                    labelCache[28] = StringDecoderSeven.restore("", (byte) 84, 70);
                    labelCache[29] = ConfigStringDecoder.unscramble("", (byte) 84, 66);
                    labelCache[30] = StringDecoderC3.restore("", (byte) 84, 70);
                    labelCache[31] = ErrorMessages.unmask("", (byte) 84, 67);
                    labelCache[32] = StringDecoderC4.decode("", (byte) 84, 65);
                    labelCache[33] = DescriptorDecoder.reveal("", (byte) 84, 69);
                    labelCache[34] = StringDecoder3.unscramble("", (byte) 84, 66);
                    labelCache[35] = StringDecoderE.unpack("", (byte) 84, 68);
                    labelCache[36] = StringDecoderE.unpack("", (byte) 84, 68);
                    labelCache[37] = StringDecoderC2.decode("", (byte) 84, 65);
                    labelCache[38] = StringDecoderE2.restore("", (byte) 84, 70);
                    labelCache[39] = StringDecoderJ.decode("", (byte) 84, 65);
                    labelCache[40] = StringDecoder3.restore("", (byte) 84, 70);
                    labelCache[41] = StringDecoderC3.unmask("", (byte) 84, 67);
                    labelCache[42] = StringDecoderSeven.decode("", (byte) 84, 65);
                    labelCache[43] = CipherStringsSix.reveal("", (byte) 84, 69);
                    labelCache[44] = StringCipherG.unpack("", (byte) 84, 68);
                    labelCache[45] = StringDecoderE2.restore("", (byte) 84, 70);
                    labelCache[46] = StringDecoderC4.restore("", (byte) 84, 70);
                    labelCache[47] = StringDecoderI.reveal("", (byte) 84, 69);
                    labelCache[48] = StringDecoder3.unpack("", (byte) 84, 68);
                    labelCache[49] = StringDecoderC.unpack("", (byte) 84, 68);
                    labelCache[50] = MessageStrings.decode("", (byte) 84, 65);
                    labelCache[51] = StringDecoderC3.unscramble("", (byte) 84, 66);
                    labelCache[52] = StringDecoderD.unpack("", (byte) 84, 68);
                    labelCache[53] = StringCipherE.decode("", (byte) 84, 65);
                    labelCache[54] = StringDecoderE.unmask("", (byte) 84, 67);
                    labelCache[55] = StringDecoderC3.unscramble("", (byte) 84, 66);
                    labelCache[56] = StringDecoderI.unpack("", (byte) 84, 68);
                    labelCache[57] = StringDecoderN.reveal("", (byte) 84, 69);
                    break;
                case 2:
                    labelCache[0] = StringDecoderN.unmask("", (byte) 84, 67);
                    break;
                case 4:
                    labelCache[0] = StringDecoder2.unscramble("", (byte) 84, 66);
                    break;
                default:
                    break;
                }
            }

        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping, so checked crypto exceptions
            // escape the static initializer as they are.
            throw rethrow(t);
        }
    }

    /**
     * The type parameter T is inferred as RuntimeException at the call site, so the compiler
     * accepts throwing a checked exception; the cast is erased at runtime and the original object
     * is thrown. Writing throw rethrow(t) lets the caller's flow analysis see that control never
     * continues.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 caches this helper's call site. The first call links it through bootstrapHandle and
     * Linkage.site; a LinkageError is cached instead, so every later call rethrows the same error.
     */
    private static String callSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes this class's lookup, a name and siteType as the three bootstrap
                // arguments, matching the parameter list bootstrapType describes.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which is why bootstrap
            // adapts its target with asType and Linkage.site checks the result against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target, such as the decrypt failures a declares, are rethrown
            // unchanged rather than wrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the single bootstrap handle shared by every callSiteN helper, so the lookup
     * runs once and all helpers see the same result or the same failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RemoteConfig.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Checked reflective exceptions are converted to the matching LinkageError and
                // cached, so later calls fail the same way without repeating the lookup.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes a static method taking a Lookup, a String and a MethodType and returning Object,
     * the same shape as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the (int index, long key) parameters and String result of every callSiteN helper and
     * the invokeExact call each makes.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as callSite0; each later helper uses the cell one above its own number, so
     * callSite1 uses cell 2 and callSite57 uses cell 58.
     */
    private static String callSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String callSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String callSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String callSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String callSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String callSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite14(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite15(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite16(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite17(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite18(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite19(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite20(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite21(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite22(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite23(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite24(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite25(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite26(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite27(int index, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite28(int index, long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite29(int index, long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite30(int index, long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite31(int index, long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite32(int index, long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite33(int index, long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite34(int index, long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite35(int index, long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite36(int index, long key) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite37(int index, long key) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite38(int index, long key) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite39(int index, long key) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite40(int index, long key) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite41(int index, long key) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite42(int index, long key) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite43(int index, long key) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite44(int index, long key) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite45(int index, long key) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite46(int index, long key) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite47(int index, long key) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite48(int index, long key) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite49(int index, long key) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite50(int index, long key) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite51(int index, long key) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite52(int index, long key) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite53(int index, long key) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite54(int index, long key) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite55(int index, long key) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite56(int index, long key) {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 58, the last of the 59 cells Linkage allocates: cell 0 for callSite0, cell 1 for
     * the bootstrap handle, and cells 2 to 58 for callSite1 to callSite57.
     */
    private static String callSite57(int index, long key) {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage.keep(58, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell per site.
    private static final class Linkage {
        /**
         * Sized to the 59 cells the helpers index; an index of 59 or more would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(59);
        /**
         * Either a linked CallSite or the bootstrap MethodHandle, depending on which cell holds
         * it; null when linking failed.
         */
        final Object value;
        /**
         * The cached linking failure, rethrown on every get, so a site that failed once is never
         * retried.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the re-read returns whichever entry
         * won. Two threads linking at once therefore end up using the same site or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * invokeWithArguments spreads the lookup, name and type into the bootstrap call, and the
         * result is rejected unless it is a CallSite whose target type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType each helper passes as its third argument, so this
                // compares the linked target with siteType.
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
         * Accepts only a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result is passed through an identity handle for the class in
         * arguments[2], so a result of another type fails the invoke's cast.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke, unlike invokeExact, adapts the argument to the identity handle's type,
                // which casts the bootstrap result to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError subtype the JVM would raise:
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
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
            // Each error here is freshly built with only a message, so initCause can still be
            // called once; the chain points at the underlying cause when one exists, or else at
            // the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any throwable without wrapping or declaring it, by the same erased-cast trick as
         * rethrow, so exceptions from a linked target keep their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
