/*
 * Holds a configuration fetched from a remote service and turns a probe response into state.
 * handleResponse parses a successful JSON body into the decodedStrings map, checks it through the
 * ClientProfile from reportSource, caches the raw payload in storage, and resets the failure and
 * retry counters. Failed or missing responses raise failureCount instead and log once. Every
 * finished response then goes through updateState, which moves retryCount toward a period and may
 * change ready. Accessors read the map under keys that come from the string call sites. Each call
 * site links lazily into one CallSiteCache cell and resolves through method a against the
 * encrypted table that the static initializer fills.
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok makes a public constructor that takes the two final fields, context and then
 * reportSource, in declaration order. Every other instance field starts at its Java default: ready
 * false, an empty map and both counters zero.
 */
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class CloudConfig {

    /**
     * Supplies the endpoint, the identifier compared in needsRefresh, the interval setting and the
     * storage that handleResponse writes its cache into.
     */
    private final AntiBotContext2<?> context;
    /**
     * Source of the ClientProfile and payload used to verify a 200 response. It also gets reset,
     * resetReply and refreshNow calls, and provides the handler whose integer setting sets the
     * timeout in updateState.
     */
    private final ReportSource reportSource;

    /**
     * Becomes true or false only at the end of a 200 response or in updateState. getCount reads
     * it, so a count taken while a response is still being handled sees the value left by the
     * previous response.
     */
    @Getter private boolean ready;
    /**
     * Flat store of everything parsed from the last 200 response, cleared at the start of each
     * one. Nested JSON objects are flattened by adding a prefix from a call site to each key.
     * Values keep their JSON types, so the casts in the getters fail with ClassCastException when
     * the stored type differs.
     */
    private final HashMap<String, Object> decodedStrings = new HashMap<>();
    /**
     * Counts failed responses as a byte. Each failure branch adds a step to it, so it wraps past
     * 127. needsRefresh compares it to failureThreshold, and a 200 response resets it.
     */
    private byte failureCount;
    /**
     * Counts calls to updateState as a byte, growing by retryStep until it reaches the period. A
     * 200 response resets it. A nonzero value at that point makes the recovery message get logged
     * first.
     */
    private byte retryCount;

    // Index and key arguments passed to the string call sites, plus the state constants
    private static int siteIndex39;
    private static long siteKey39;
    private static int intervalArgument;
    private static int siteIndex53;
    private static int siteIndexMask53;
    private static long siteKey53;
    private static int siteIndex54;
    private static long siteKey54;
    private static long siteKeyMask54;
    private static int siteIndex55;
    private static long siteKey55;
    private static long siteKeyMask55;
    private static int siteIndex50;
    private static long siteKey50;
    private static long siteKeyMask50;
    private static int enabledDefault;
    private static int siteIndex52;
    private static long siteKey52;
    private static long siteKeyMask52;
    private static int siteIndex51;
    private static int siteIndexMask51;
    private static long siteKey51;
    private static int siteIndex47;
    private static long siteKey47;
    private static long siteKeyMask47;
    private static int siteIndex57;
    private static long siteKey57;
    private static long siteKeyMask57;
    private static int siteIndex58;
    private static int siteIndexMask58;
    private static long siteKey58;
    private static int siteIndex0;
    private static long siteKey0;
    private static long siteKeyMask0;
    private static int siteIndex1;
    private static long siteKey1;
    private static int siteIndex2;
    private static int siteIndexMask2;
    private static long siteKey2;
    private static int siteIndex3;
    private static int siteIndexMask3;
    private static long siteKey3;
    private static int refreshWhenEnabled;
    private static int refreshOnNameMismatch;
    private static int refreshOnNameMatch;
    private static int failureThreshold;
    private static int refreshAboveThreshold;
    private static int refreshBelowThreshold;
    private static int siteIndex46;
    private static long siteKey46;
    private static long siteKeyMask46;
    private static int countDefault;
    private static int countWhenNotReady;
    private static int siteIndex48;
    private static int siteIndexMask48;
    private static long siteKey48;
    private static int defaultTimeout;
    private static int periodBudget;
    private static int periodFactor;
    private static int siteIndex49;
    private static long siteKey49;
    private static long siteKeyMask49;
    private static int retryStep;
    private static int readyAfterLimit;
    private static int siteIndex35;
    private static long siteKey35;
    private static long siteKeyMask35;
    private static int offlineFailureStep;
    private static int offlineLogSlot;
    private static int siteIndex36;
    private static long siteKey36;
    private static long siteKeyMask36;
    private static int missingStatusCode;
    private static int siteIndex37;
    private static long siteKey37;
    private static long siteKeyMask37;
    private static int offlineLogArgCount;
    private static int noConnectionFailureStep;
    private static int noConnectionLogSlot;
    private static int siteIndex38;
    private static long siteKey38;
    private static int noConnectionLogArgCount;
    private static int updateSkipDefault;
    private static int siteIndex4;
    private static long siteKey4;
    private static int siteIndex5;
    private static long siteKey5;
    private static int siteIndex6;
    private static int siteIndexMask6;
    private static long siteKey6;
    private static int siteIndex8;
    private static long siteKey8;
    private static long siteKeyMask8;
    private static int siteIndex7;
    private static long siteKey7;
    private static int siteIndex9;
    private static long siteKey9;
    private static long siteKeyMask9;
    private static int siteIndex10;
    private static long siteKey10;
    private static long siteKeyMask10;
    private static int siteIndex11;
    private static long siteKey11;
    private static int siteIndex12;
    private static long siteKey12;
    private static long siteKeyMask12;
    private static int siteIndex13;
    private static long siteKey13;
    private static long siteKeyMask13;
    private static int scriptStartIndex;
    private static int siteIndex14;
    private static int siteIndexMask14;
    private static long siteKey14;
    private static int siteIndex15;
    private static long siteKey15;
    private static long siteKeyMask15;
    private static int siteIndex16;
    private static long siteKey16;
    private static long siteKeyMask16;
    private static int siteIndex17;
    private static long siteKey17;
    private static long siteKeyMask17;
    private static int siteIndex18;
    private static long siteKey18;
    private static long siteKeyMask18;
    private static int siteIndex19;
    private static long siteKey19;
    private static int siteIndex20;
    private static long siteKey20;
    private static long siteKeyMask20;
    private static int siteIndex21;
    private static long siteKey21;
    private static long siteKeyMask21;
    private static int siteIndex22;
    private static int siteIndexMask22;
    private static long siteKey22;
    private static int siteIndex23;
    private static long siteKey23;
    private static long siteKeyMask23;
    private static int siteIndex24;
    private static long siteKey24;
    private static int siteIndex25;
    private static int siteIndexMask25;
    private static long siteKey25;
    private static int recoveredLogArgCount;
    private static int retryReset;
    private static int failureReset;
    private static int readyAfterUpdate;
    private static int updateSkipAfterUpdate;
    private static int updateSkipAfterRefresh;
    private static int unavailableFailureStep;
    private static int unavailableLogSlot;
    private static int siteIndex26;
    private static int siteIndexMask26;
    private static long siteKey26;
    private static int siteIndex27;
    private static int siteIndexMask27;
    private static long siteKey27;
    private static int unavailableLogArgCount;
    private static int statusFailureStep;
    private static int statusLogSlot;
    private static int siteIndex28;
    private static long siteKey28;
    private static long siteKeyMask28;
    private static int siteIndex29;
    private static long siteKey29;
    private static int statusLogArgCount;
    private static int siteIndex30;
    private static long siteKey30;
    private static long siteKeyMask30;
    private static int siteIndex31;
    private static long siteKey31;
    private static long siteKeyMask31;
    private static int siteIndex32;
    private static long siteKey32;
    private static long siteKeyMask32;
    private static int jsonErrorLogArgCount;
    private static int siteIndex33;
    private static long siteKey33;
    private static long siteKeyMask33;
    private static int siteIndex34;
    private static int siteIndexMask34;
    private static long siteKey34;
    private static int errorLogArgCount;
    private static int siteIndex40;
    private static long siteKey40;
    private static long siteKeyMask40;
    private static int siteIndex41;
    private static long siteKey41;
    private static long siteKeyMask41;
    private static int siteIndex42;
    private static long siteKey42;
    private static long siteKeyMask42;
    private static int siteIndex43;
    private static long siteKey43;
    private static long siteKeyMask43;
    private static int siteIndex44;
    private static long siteKey44;
    private static long siteKeyMask44;
    private static int siteIndex45;
    private static long siteKey45;
    private static long siteKeyMask45;
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * Set by its own initializer rather than in the static block. Initializers and static blocks
     * run in textual order, so this value is in place before the static block calls
     * initEncodedStrings. getOr passes it on every lookup.
     */
    private static int siteIndex56 = (0 >>> 62 | 0 << -62) & ~0;
    /**
     * Passed unchanged as the key seed for the prefix site used by getOr, without the mask that
     * many other sites add by XOR.
     */
    private static long siteKey56 = Long.reverse(-1214709613454223249L);
    /**
     * Set at the start of initEncodedStrings and XORed with a fixed mask to give the seed for that
     * method's key bytes.
     */
    private static long cipherSeed;
    /**
     * Cache of decrypted strings, one slot per index. Method a fills a slot on first use and
     * returns the cached string afterwards.
     */
    private static String[] HIDDEN_STRINGS;
    /**
     * Base64 ciphertexts that method a decrypts, filled by initEncodedStrings during class
     * initialization.
     */
    private static String[] HIDDEN_STRINGS_C;

    static {
        // The rest of this block only sets constants, in an order that matters at the end: both
        // arrays must exist before initEncodedStrings writes into HIDDEN_STRINGS_C. Nothing here
        // calls a string site, so linking waits until the first getter or handler runs.
        siteIndex39 = (8192 >>> 141 | 8192 << ~141 + 1) & ~0;
        siteKey39 = Long.reverse(-1214709613454223249L);
        // Argument handed to context.getSetting by getInterval. The result must be an Integer, or
        // the cast there throws.
        intervalArgument = Integer.reverse(Integer.MIN_VALUE);
        siteIndex53 = 268435456 >>> 59 | 268435456 << -59;
        siteIndexMask53 = (-1 >>> 42 | -1 << ~42 + 1) & ~0;
        siteKey53 = Long.reverse(-1214709613454223249L);
        siteIndex54 = (384 >>> 135 | 384 << -135) & ~0;
        siteKey54 = Long.reverse(-8852814581474584465L);
        siteKeyMask54 = Long.reverse(7638104968020361216L);
        siteIndex55 = Integer.reverse(536870912);
        siteKey55 = Long.reverse(-8852814581474584465L);
        siteKeyMask55 = Long.reverse(7638104968020361216L);
        siteIndex50 = Integer.reverse(-1610612736);
        siteKey50 = Long.reverse(-8852814581474584465L);
        siteKeyMask50 = Long.reverse(7638104968020361216L);
        // Read as a flag through "!= 0" when isEnabled finds no stored value.
        enabledDefault = Integer.reverse(0);
        siteIndex52 = Integer.reverse(1610612736);
        siteKey52 = Long.reverse(-8852814581474584465L);
        siteKeyMask52 = Long.reverse(7638104968020361216L);
        siteIndex51 = (917504 >>> 145 | 917504 << -145) & ~0;
        siteIndexMask51 = -1 >>> 132 | -1 << ~132 + 1;
        siteKey51 = Long.reverse(-1214709613454223249L);
        siteIndex47 = (1024 >>> 135 | 1024 << -135) & ~0;
        siteKey47 = Long.reverse(-8852814581474584465L);
        siteKeyMask47 = Long.reverse(7638104968020361216L);
        siteIndex57 = Integer.reverse(-1879048192);
        siteKey57 = Long.reverse(-8852814581474584465L);
        siteKeyMask57 = Long.reverse(7638104968020361216L);
        siteIndex58 = 1280 >>> 71 | 1280 << -71;
        siteIndexMask58 = -1 >>> 51 | -1 << -51;
        siteKey58 = Long.reverse(-1214709613454223249L);
        siteIndex0 = Integer.reverse(-805306368);
        siteKey0 = Long.reverse(-8852814581474584465L);
        siteKeyMask0 = Long.reverse(7638104968020361216L);
        siteIndex1 = Integer.reverse(805306368);
        siteKey1 = Long.reverse(-1214709613454223249L);
        siteIndex2 = (6656 >>> 73 | 6656 << -73) & ~0;
        siteIndexMask2 = (-1 >>> 127 | -1 << ~127 + 1) & ~0;
        siteKey2 = Long.reverse(-1214709613454223249L);
        siteIndex3 = (14336 >>> 138 | 14336 << -138) & ~0;
        siteIndexMask3 = Integer.reverse(-1);
        siteKey3 = Long.reverse(-1214709613454223249L);
        // This and the next five values are read as flags in needsRefresh. The second and third
        // pass through "& 1", so only their lowest bit counts.
        refreshWhenEnabled = (8192 >>> 141 | 8192 << ~141 + 1) & ~0;
        refreshOnNameMismatch = Integer.reverse(Integer.MIN_VALUE);
        refreshOnNameMatch = Integer.reverse(0);
        // failureCount is compared against this with ">=". Because failureCount is a byte, a
        // threshold above 127 could never be reached.
        failureThreshold = Integer.reverse(-1073741824);
        refreshAboveThreshold = 67108864 >>> 26 | 67108864 << ~26 + 1;
        refreshBelowThreshold = 0 >>> 145 | 0 << -145;
        siteIndex46 = (503316480 >>> 153 | 503316480 << -153) & ~0;
        siteKey46 = Long.reverse(-8852814581474584465L);
        siteKeyMask46 = Long.reverse(7638104968020361216L);
        // Fallback for getCount when ready is true but the map has no count entry. It is boxed as
        // an Integer, so the (int) cast there unboxes it.
        countDefault = Integer.reverse(Integer.MIN_VALUE);
        // What getCount returns whenever ready is false, without looking at the map.
        countWhenNotReady = (8192 >>> 45 | 8192 << ~45 + 1) & ~0;
        siteIndex48 = (32 >>> 97 | 32 << ~97 + 1) & ~0;
        siteIndexMask48 = Integer.reverse(-1);
        siteKey48 = Long.reverse(-1214709613454223249L);
        // Timeout used when the handler has no integer for the name from site 48. It is the
        // divisor in updateState, so it has to be nonzero.
        defaultTimeout = (15 >>> 157 | 15 << ~157 + 1) & ~0;
        // Dividend in updateState: periodBudget / connectTimeout gives the default period, and
        // periodFactor times that gives the largest period accepted from config.
        periodBudget = 62914560 >>> 144 | 62914560 << -144;
        periodFactor = Integer.reverse(536870912);
        siteIndex49 = (35651584 >>> 117 | 35651584 << -117) & ~0;
        siteKey49 = Long.reverse(-8852814581474584465L);
        siteKeyMask49 = Long.reverse(7638104968020361216L);
        // Amount added to retryCount on each qualifying call to updateState.
        retryStep = 64 >>> 6 | 64 << -6;
        readyAfterLimit = 0 >>> 211 | 0 << ~211 + 1;
        siteIndex35 = 18874368 >>> 180 | 18874368 << ~180 + 1;
        siteKey35 = Long.reverse(-8852814581474584465L);
        siteKeyMask35 = Long.reverse(7638104968020361216L);
        // This group sets the failure step, the log slot and the length of the log argument array
        // for the branch where the second request succeeds. The other groups further on follow the
        // same pattern.
        offlineFailureStep = Integer.reverse(Integer.MIN_VALUE);
        offlineLogSlot = 536870912 >>> 189 | 536870912 << ~189 + 1;
        siteIndex36 = 1216 >>> 198 | 1216 << -198;
        siteKey36 = Long.reverse(-8852814581474584465L);
        siteKeyMask36 = Long.reverse(7638104968020361216L);
        // Status code written in the offline message when response is null, because getStatusCode
        // cannot be called then.
        missingStatusCode = Integer.reverse(0);
        siteIndex37 = 10 >>> 191 | 10 << ~191 + 1;
        siteKey37 = Long.reverse(-8852814581474584465L);
        siteKeyMask37 = Long.reverse(7638104968020361216L);
        offlineLogArgCount = Integer.reverse(0);
        noConnectionFailureStep = Integer.reverse(Integer.MIN_VALUE);
        noConnectionLogSlot = Integer.reverse(Integer.MIN_VALUE);
        siteIndex38 = Integer.reverse(-1476395008);
        siteKey38 = Long.reverse(-1214709613454223249L);
        noConnectionLogArgCount = 0 >>> 37 | 0 << -37;
        // Starting value of skipUpdate. The finally block calls updateState only when skipUpdate
        // is zero.
        updateSkipDefault = Integer.reverse(0);
        siteIndex4 = -2147483643 >>> 222 | -2147483643 << ~222 + 1;
        siteKey4 = Long.reverse(-1214709613454223249L);
        siteIndex5 = (376832 >>> 174 | 376832 << ~174 + 1) & ~0;
        siteKey5 = Long.reverse(-1214709613454223249L);
        siteIndex6 = 48 >>> 65 | 48 << -65;
        siteIndexMask6 = Integer.reverse(-1);
        siteKey6 = Long.reverse(-1214709613454223249L);
        siteIndex8 = (536870915 >>> 253 | 536870915 << -253) & ~0;
        siteKey8 = Long.reverse(-8852814581474584465L);
        siteKeyMask8 = Long.reverse(7638104968020361216L);
        siteIndex7 = Integer.reverse(1476395008);
        siteKey7 = Long.reverse(-1214709613454223249L);
        siteIndex9 = 221184 >>> 77 | 221184 << -77;
        siteKey9 = Long.reverse(-8852814581474584465L);
        siteKeyMask9 = Long.reverse(7638104968020361216L);
        siteIndex10 = (939524096 >>> 249 | 939524096 << ~249 + 1) & ~0;
        siteKey10 = Long.reverse(-8852814581474584465L);
        siteKeyMask10 = Long.reverse(7638104968020361216L);
        siteIndex11 = 29 >>> 128 | 29 << ~128 + 1;
        siteKey11 = Long.reverse(-1214709613454223249L);
        siteIndex12 = Integer.reverse(2013265920);
        siteKey12 = Long.reverse(-8852814581474584465L);
        siteKeyMask12 = Long.reverse(7638104968020361216L);
        siteIndex13 = (4063232 >>> 81 | 4063232 << ~81 + 1) & ~0;
        siteKey13 = Long.reverse(-8852814581474584465L);
        siteKeyMask13 = Long.reverse(7638104968020361216L);
        // First index the script loop fills. Slots below it in the array stay null.
        scriptStartIndex = 0 >>> 251 | 0 << ~251 + 1;
        siteIndex14 = Integer.reverse(67108864);
        siteIndexMask14 = (-1 >>> 44 | -1 << ~44 + 1) & ~0;
        siteKey14 = Long.reverse(-1214709613454223249L);
        siteIndex15 = Integer.reverse(-2080374784);
        siteKey15 = Long.reverse(-8852814581474584465L);
        siteKeyMask15 = Long.reverse(7638104968020361216L);
        siteIndex16 = -2147483640 >>> 222 | -2147483640 << -222;
        siteKey16 = Long.reverse(-8852814581474584465L);
        siteKeyMask16 = Long.reverse(7638104968020361216L);
        siteIndex17 = Integer.reverse(-1006632960);
        siteKey17 = Long.reverse(-8852814581474584465L);
        siteKeyMask17 = Long.reverse(7638104968020361216L);
        siteIndex18 = Integer.reverse(603979776);
        siteKey18 = Long.reverse(-8852814581474584465L);
        siteKeyMask18 = Long.reverse(7638104968020361216L);
        siteIndex19 = (77594624 >>> 53 | 77594624 << -53) & ~0;
        siteKey19 = Long.reverse(-1214709613454223249L);
        siteIndex20 = 38 >>> 96 | 38 << ~96 + 1;
        siteKey20 = Long.reverse(-8852814581474584465L);
        siteKeyMask20 = Long.reverse(7638104968020361216L);
        siteIndex21 = Integer.reverse(-469762048);
        siteKey21 = Long.reverse(-8852814581474584465L);
        siteKeyMask21 = Long.reverse(7638104968020361216L);
        siteIndex22 = (1342177280 >>> 217 | 1342177280 << ~217 + 1) & ~0;
        siteIndexMask22 = Integer.reverse(-1);
        siteKey22 = Long.reverse(-1214709613454223249L);
        siteIndex23 = Integer.reverse(-1811939328);
        siteKey23 = Long.reverse(-8852814581474584465L);
        siteKeyMask23 = Long.reverse(7638104968020361216L);
        siteIndex24 = (-1610612734 >>> 188 | -1610612734 << -188) & ~0;
        siteKey24 = Long.reverse(-1214709613454223249L);
        siteIndex25 = 11008 >>> 72 | 11008 << ~72 + 1;
        siteIndexMask25 = Integer.reverse(-1);
        siteKey25 = Long.reverse(-1214709613454223249L);
        // Values applied after a 200 response that passes verification: the recovery log argument
        // count, the counter resets, the ready flag and the skipUpdate value.
        recoveredLogArgCount = Integer.reverse(0);
        retryReset = Integer.reverse(0);
        failureReset = (0 >>> 208 | 0 << -208) & ~0;
        readyAfterUpdate = Integer.reverse(Integer.MIN_VALUE);
        updateSkipAfterUpdate = Integer.reverse(Integer.MIN_VALUE);
        // skipUpdate value after reportSource.refreshNow. When it is nonzero, the finally block
        // does not call updateState.
        updateSkipAfterRefresh = 4096 >>> 140 | 4096 << -140;
        unavailableFailureStep = (16384 >>> 142 | 16384 << ~142 + 1) & ~0;
        unavailableLogSlot = (4096 >>> 108 | 4096 << -108) & ~0;
        siteIndex26 = Integer.reverse(872415232);
        siteIndexMask26 = Integer.reverse(-1);
        siteKey26 = Long.reverse(-1214709613454223249L);
        siteIndex27 = Integer.reverse(-1275068416);
        siteIndexMask27 = Integer.reverse(-1);
        siteKey27 = Long.reverse(-1214709613454223249L);
        unavailableLogArgCount = (0 >>> 87 | 0 << ~87 + 1) & ~0;
        statusFailureStep = Integer.reverse(Integer.MIN_VALUE);
        statusLogSlot = Integer.reverse(Integer.MIN_VALUE);
        siteIndex28 = 47104 >>> 202 | 47104 << ~202 + 1;
        siteKey28 = Long.reverse(-8852814581474584465L);
        siteKeyMask28 = Long.reverse(7638104968020361216L);
        siteIndex29 = (24064 >>> 73 | 24064 << ~73 + 1) & ~0;
        siteKey29 = Long.reverse(-1214709613454223249L);
        statusLogArgCount = (0 >>> 49 | 0 << -49) & ~0;
        siteIndex30 = (12 >>> 62 | 12 << ~62 + 1) & ~0;
        siteKey30 = Long.reverse(-8852814581474584465L);
        siteKeyMask30 = Long.reverse(7638104968020361216L);
        siteIndex31 = Integer.reverse(-1946157056);
        siteKey31 = Long.reverse(-8852814581474584465L);
        siteKeyMask31 = Long.reverse(7638104968020361216L);
        siteIndex32 = Integer.reverse(1275068416);
        siteKey32 = Long.reverse(-8852814581474584465L);
        siteKeyMask32 = Long.reverse(7638104968020361216L);
        jsonErrorLogArgCount = 0 >>> 66 | 0 << -66;
        siteIndex33 = (-1073741812 >>> 190 | -1073741812 << ~190 + 1) & ~0;
        siteKey33 = Long.reverse(-8852814581474584465L);
        siteKeyMask33 = Long.reverse(7638104968020361216L);
        siteIndex34 = (436207616 >>> 151 | 436207616 << -151) & ~0;
        siteIndexMask34 = -1 >>> 237 | -1 << -237;
        siteKey34 = Long.reverse(-1214709613454223249L);
        errorLogArgCount = Integer.reverse(0);
        siteIndex40 = 1736704 >>> 143 | 1736704 << -143;
        siteKey40 = Long.reverse(-8852814581474584465L);
        siteKeyMask40 = Long.reverse(7638104968020361216L);
        siteIndex41 = 864 >>> 164 | 864 << ~164 + 1;
        siteKey41 = Long.reverse(-8852814581474584465L);
        siteKeyMask41 = Long.reverse(7638104968020361216L);
        siteIndex42 = 56320 >>> 170 | 56320 << -170;
        siteKey42 = Long.reverse(-8852814581474584465L);
        siteKeyMask42 = Long.reverse(7638104968020361216L);
        siteIndex43 = Integer.reverse(469762048);
        siteKey43 = Long.reverse(-8852814581474584465L);
        siteKeyMask43 = Long.reverse(7638104968020361216L);
        siteIndex44 = 59768832 >>> 52 | 59768832 << -52;
        siteKey44 = Long.reverse(-8852814581474584465L);
        siteKeyMask44 = Long.reverse(7638104968020361216L);
        siteIndex45 = (58 >>> 0 | 58 << ~0 + 1) & ~0;
        siteKey45 = Long.reverse(-8852814581474584465L);
        siteKeyMask45 = Long.reverse(7638104968020361216L);
        // Sizes the decrypted cache, so every index a call site passes to method a must be below
        // it.
        decryptedCount = (3776 >>> 166 | 3776 << ~166 + 1) & ~0;
        // Sizes the ciphertext table. initEncodedStrings writes up to slot 58, so this must be at
        // least 59 or class initialization fails.
        encryptedCount = Integer.reverse(-603979776);
        HIDDEN_STRINGS = new String[decryptedCount];
        HIDDEN_STRINGS_C = new String[encryptedCount];
        // Runs last, after both arrays exist. Any exception it throws escapes the static
        // initializer, and the class then fails to initialize.
        initEncodedStrings();
    }

    /**
     * Returns null for an absent key, because it defers to getOr with a null default.
     */
    @Nullable
    public <T> T getValue(String key) {
        // The generic T is unchecked. A caller who picks the wrong type gets a ClassCastException
        // at its own assignment, not here.
        return getOr(key, null);
    }

    /**
     * Returns the stored base URL when it is present and non-empty. Otherwise it builds one from
     * two site strings, the context endpoint and the current stage suffix.
     */
    public String getBaseUrl() {
        // getOrDefault covers a missing key, but a key stored with a null value still returns
        // null. The check below handles that, and the empty string too.
        String baseUrl = (String) decodedStrings.getOrDefault(stringSite0(siteIndex0, siteKey0 ^ siteKeyMask0), stringSite1(siteIndex1, siteKey1));
        if (baseUrl == null || baseUrl.isEmpty()) {
            // getStage falls back to Stage.DEFAULT when the map holds no stage, so the built URL
            // always has a suffix.
            Stage stage = getStage();
            return stringSite2(siteIndex2 & siteIndexMask2, siteKey2) + context.getEndpoint() + stringSite3(siteIndex3 & siteIndexMask3, siteKey3) + stage.getSuffix();
        }
        return baseUrl;
    }

    /**
     * The double cast is unchecked. Elements are only checked when a caller reads them as String.
     */
    @SuppressWarnings("unchecked")
    public List<String> getList(List<String> def) {
        // Returns def when the key is missing. Whatever was stored under the key is returned as it
        // is, whatever its real type.
        return (List<String>) (List<?>) decodedStrings.getOrDefault(stringSite39(siteIndex39, siteKey39), def);
    }

    /**
     * The stored value must be a Boolean, or the cast throws. Because enabledDefault is boxed, an
     * absent key gives its flag value instead.
     */
    public boolean isEnabled() {
        return (Boolean) decodedStrings.getOrDefault(stringSite50(siteIndex50, siteKey50 ^ siteKeyMask50), enabledDefault != 0);
    }

    public String getDescription() {
        // The map value is joined with a plain + that calls toString, so any stored type works
        // here. The interval comes last, after a separator from site 55.
        return decodedStrings.getOrDefault(stringSite53(siteIndex53 & siteIndexMask53, siteKey53), stringSite54(siteIndex54, siteKey54 ^ siteKeyMask54)) + stringSite55(siteIndex55, siteKey55 ^ siteKeyMask55) + getInterval();
    }

    /**
     * Reads the value from the context each call, not from the fetched configuration.
     */
    public int getInterval() {
        return (Integer) context.getSetting(intervalArgument);
    }

    /**
     * The same value drives the name check in needsRefresh. It is null until a 200 response stores
     * it, and again after the map is cleared.
     */
    @Nullable
    public String getName() {
        return (String) decodedStrings.get(stringSite52(siteIndex52, siteKey52 ^ siteKeyMask52));
    }

    public String getMode() {
        // Falls back to the string from site 58 when no mode has been stored.
        return (String) decodedStrings.getOrDefault(stringSite57(siteIndex57, siteKey57 ^ siteKeyMask57), stringSite58(siteIndex58 & siteIndexMask58, siteKey58));
    }

    /**
     * Returns null when nothing was stored, because it uses get and not getOrDefault.
     */
    @Nullable
    public String getSignature() {
        return (String) decodedStrings.get(stringSite51(siteIndex51 & siteIndexMask51, siteKey51));
    }

    /**
     * Every lookup adds the prefix from site 56 to the key, so callers pass bare names. For
     * example, key "x" looks up that prefix followed by "x".
     */
    public <T> T getOr(String key, T def) {
        Object value = decodedStrings.get(stringSite56(siteIndex56, siteKey56) + key);
        // The unchecked cast passes the value on without checking its type. A stored null and a
        // missing key both give def.
        return value != null ? (T) value : def;
    }

    public Stage getStage() {
        // The stored ordinal must be an Integer, because the (int) cast unboxes it.
        // Stage.DEFAULT's ordinal is the fallback when no stage is stored.
        return Stage.fromOrdinal((int) decodedStrings.getOrDefault(stringSite47(siteIndex47, siteKey47 ^ siteKeyMask47), Stage.DEFAULT.ordinal()));
    }

    /**
     * Checks three conditions in order and lets the first match decide. An enabled config decides
     * by one flag. A stored name decides by whether it equals the context identifier. Only then
     * does the failure count against the threshold decide.
     */
    public boolean needsRefresh() {
        if (isEnabled()) {
            return refreshWhenEnabled != 0;
        }

        String mode = getName();
        if (mode != null) {
            // Compares with the context identifier on the left, so a stored name cannot cause a
            // NullPointerException here.
            return !context.getIdentifier().equals(mode) ? (refreshOnNameMismatch & 1) != 0 : (refreshOnNameMatch & 1) != 0;
        }

        // Reached only when the config is not enabled and no name is stored, for example before
        // any successful response or after verification fails.
        return failureCount >= failureThreshold ? (refreshAboveThreshold & 1) != 0 : (refreshBelowThreshold & 1) != 0;
    }

    /**
     * Takes one probe result and updates the map, the counters and ready. A usable response (not
     * null, successful, with a body) goes through the status switch. Anything else causes a second
     * request that tells an unreachable service apart from no connection at all. Every path ends
     * in a finally block. In the usable branch, it calls updateState unless skipUpdate was set
     * nonzero.
     */
    public void handleResponse(ProbeResponse response) {
        if (response != null && response.isSuccessful() && response.getBody() != null) {
            // zero means the state is updated once handling ends
            int skipUpdate = updateSkipDefault;
            // Read once so the JSON error handler can also put the code in its message.
            int code = response.getStatusCode();
            try {
                switch (code) {
                    case 200: {
                        String responseText = response.getBody();
                        // Parsing comes first, so a malformed body reaches the JSONException
                        // handler before the map is cleared, and the old configuration stays.
                        JSONObject json = new JSONObject(responseText);

                        // Clear old data
                        decodedStrings.clear();
                        decodedStrings.put(stringSite4(siteIndex4, siteKey4), json.getString(stringSite5(siteIndex5, siteKey5)));

                        // Verification
                        ClientProfile clientProfile = reportSource.getReply();
                        if (clientProfile == null) {
                            // Thrown without a message, so the check in the general handler never
                            // matches it. It is logged as a warning there.
                            throw new IllegalStateException();
                        }
                        byte[] remoteData = reportSource.getPayload();
                        // Verification sees the parsed object, the raw text and the payload
                        // together. When it returns false, the method returns at once, skipUpdate
                        // keeps its default and the finally block still runs updateState.
                        if (!clientProfile.verify(json, responseText, remoteData)) {
                            return;
                        }

                        // Cache response
                        Connection2 connection = context.getStorage().getConnection();
                        byte[] cache = connection.getBytes(stringSite6(siteIndex6 & siteIndexMask6, siteKey6));
                        // Writes the payload and a millisecond timestamp only when nothing is
                        // stored yet or the stored bytes differ. An unchanged payload keeps its
                        // old timestamp.
                        if (cache == null || !Arrays.equals(remoteData, cache)) {
                            // Both the put and the timestamp edit go to the same connection, then
                            // save writes them together.
                            connection.put(stringSite8(siteIndex8, siteKey8 ^ siteKeyMask8), remoteData).edit(stringSite7(siteIndex7, siteKey7), StreamCodec.writeWith(output -> output.writeLong(System.currentTimeMillis()))).save();
                        }

                        if (json.has(stringSite9(siteIndex9, siteKey9 ^ siteKeyMask9))) {
                            JSONObject configurations = json.getJSONObject(stringSite10(siteIndex10, siteKey10 ^ siteKeyMask10));

                            // Extracting variables
                            Set<String> variables = configurations.keySet();
                            for (String key : variables) {
                                decodedStrings.put(stringSite11(siteIndex11, siteKey11) + key, configurations.get(key));
                            }

                            // getCount reads ready as it was before this response, because ready
                            // is set only later in this case.
                            if (getCount() == 0) {
                                reportSource.reset();
                            }
                        }

                        if (json.has(stringSite12(siteIndex12, siteKey12 ^ siteKeyMask12))) {
                            JSONArray scripts = json.getJSONArray(stringSite13(siteIndex13, siteKey13 ^ siteKeyMask13));

                            // Sized to the whole array even when the loop starts above zero, so
                            // the leading slots stay null when passed to CaptchaLoader.of.
                            String[] array = new String[scripts.length()];
                            for (int i = scriptStartIndex; i < scripts.length(); i++) {
                                // Each entry gets a fixed prefix from site 14. getString raises a
                                // JSONException for an element that is not a string, which aborts
                                // the rest of the update.
                                array[i] = stringSite14(siteIndex14 & siteIndexMask14, siteKey14) + scripts.getString(i);
                            }
                            decodedStrings.put(stringSite15(siteIndex15, siteKey15 ^ siteKeyMask15), CaptchaLoader.of(array));
                        }

                        // Unlike configurations and scripts, this object is read without a has
                        // check. Whatever getJSONObject raises when it is missing goes to the
                        // matching handler below, after the earlier entries are already stored.
                        JSONObject settings = json.getJSONObject(stringSite16(siteIndex16, siteKey16 ^ siteKeyMask16));
                        if (settings.has(stringSite17(siteIndex17, siteKey17 ^ siteKeyMask17))) {
                            // The has check uses the name from site 17, but the value is read
                            // under the name from site 19 and stored under the key from site 18.
                            decodedStrings.put(stringSite18(siteIndex18, siteKey18 ^ siteKeyMask18), settings.getBoolean(stringSite19(siteIndex19, siteKey19)));
                        }
                        // Also read without a guard, so this nested object must be present for the
                        // update to finish.
                        JSONObject settingValues = settings.getJSONObject(stringSite20(siteIndex20, siteKey20 ^ siteKeyMask20));
                        Set<String> settingKeys = settingValues.keySet();
                        for (String key : settingKeys) {
                            decodedStrings.put(stringSite21(siteIndex21, siteKey21 ^ siteKeyMask21) + key, settingValues.get(key));
                        }

                        // This optional block is the last data step. Its keys get the prefix from
                        // site 24, kept apart from the other nested objects by prefix.
                        if (settings.has(stringSite22(siteIndex22 & siteIndexMask22, siteKey22))) {
                            JSONObject extraSettings = settings.getJSONObject(stringSite23(siteIndex23, siteKey23 ^ siteKeyMask23));
                            Set<String> extraKeys = extraSettings.keySet();
                            for (String key : extraKeys) {
                                decodedStrings.put(stringSite24(siteIndex24, siteKey24) + key, extraSettings.get(key));
                            }
                        }

                        // Log successful update if there have been previous failures
                        if (retryCount > 0) {
                            ErrorLogger.info(stringSite25(siteIndex25 & siteIndexMask25, siteKey25), new Object[recoveredLogArgCount]);
                        }

                        // Reset error counters and mark as ready
                        retryCount = (byte) retryReset;
                        failureCount = (byte) failureReset;
                        ready = readyAfterUpdate != 0;
                        // Set just before the return. The finally block still runs and reads this
                        // value to decide whether updateState runs.
                        skipUpdate = updateSkipAfterUpdate;
                        return;
                    }
                    // Clears the stored reply and then breaks to the bot status check below.
                    case 401:
                        reportSource.resetReply();
                        break;
                    // Does nothing of its own but still reaches the bot status check.
                    case 403:
                        break;
                    case 503:
                        // Outside debug mode, a failure adds a step to the counter and logs only
                        // when the value before it equals the log slot. Repeated 503s therefore
                        // log once per trip past that value. In debug mode every 503 is logged.
                        if (!DebugFlags.isDebug()) {
                            byte previousFailures = this.failureCount;
                            this.failureCount = (byte) (previousFailures + unavailableFailureStep);
                            if (previousFailures != unavailableLogSlot) {
                                return;
                            }
                        }
                        // The code sits between two site strings. No exception is attached, only
                        // an empty argument array of the configured length.
                        ErrorLogger.warning(stringSite26(siteIndex26 & siteIndexMask26, siteKey26) + code + stringSite27(siteIndex27 & siteIndexMask27, siteKey27), new Object[unavailableLogArgCount]);
                        return;
                    default:
                        // Any status not handled above uses the same counting as 503, with its own
                        // step and slot, and logs at severe level.
                        if (!DebugFlags.isDebug()) {
                            byte previousFailures = this.failureCount;
                            this.failureCount = (byte) (previousFailures + statusFailureStep);
                            if (previousFailures != statusLogSlot) {
                                return;
                            }
                        }
                        ErrorLogger.severe(stringSite28(siteIndex28, siteKey28 ^ siteKeyMask28) + code + stringSite29(siteIndex29, siteKey29), new Object[statusLogArgCount]);
                        return;
                }
                // Reached only after 401 or 403. A positive bot check triggers an immediate
                // refresh and sets skipUpdate, so this call does not also run updateState.
                if (reportSource.checkBotStatus()) {
                    reportSource.refreshNow();
                    skipUpdate = updateSkipAfterRefresh;
                }
            } catch (JSONException e) {
                // Builds its message from the status code and the exception's localized message.
                // The map may be cleared already or partly filled, depending on where parsing
                // stopped.
                ErrorLogger.severe(stringSite30(siteIndex30, siteKey30 ^ siteKeyMask30) + code + stringSite31(siteIndex31, siteKey31 ^ siteKeyMask31) + e.getLocalizedMessage() + stringSite32(siteIndex32, siteKey32 ^ siteKeyMask32), new Object[jsonErrorLogArgCount]);
            } catch (Exception t) {
                // An IllegalStateException whose message equals the string from site 33 returns
                // quietly. Every other exception, including the unnamed one thrown for a missing
                // profile, is logged with its stack trace.
                if (t instanceof IllegalStateException && stringSite33(siteIndex33, siteKey33 ^ siteKeyMask33).equals(t.getMessage())) {
                    return;
                }
                ErrorLogger.warning(stringSite34(siteIndex34 & siteIndexMask34, siteKey34), t, new Object[errorLogArgCount]);
            } finally {
                // Runs on every exit from the try block, including the early returns above. The
                // only calls that skip updateState are those that set skipUpdate nonzero.
                if (skipUpdate == 0) {
                    updateState();
                }
            }
        } else {
            // The second request decides which message applies. If it succeeds, the network works
            // and the probe's target failed. If it fails, there is no connection.
            try {
                // check whether a second request gets through
                if (ConnectionFactory.getInstance().request(stringSite35(siteIndex35, siteKey35 ^ siteKeyMask35)).isSuccessful()) {
                    if (!DebugFlags.isDebug()) {
                        byte previousFailures = this.failureCount;
                        this.failureCount = (byte) (previousFailures + offlineFailureStep);
                        if (previousFailures != offlineLogSlot) {
                            return;
                        }
                    }
                    // response may be null here, so the code falls back to missingStatusCode
                    // rather than calling getStatusCode.
                    ErrorLogger.severe(stringSite36(siteIndex36, siteKey36 ^ siteKeyMask36) + (response != null ? response.getStatusCode() : missingStatusCode) + stringSite37(siteIndex37, siteKey37 ^ siteKeyMask37), new Object[offlineLogArgCount]);
                } else {
                    if (!DebugFlags.isDebug()) {
                        byte previousFailures = this.failureCount;
                        this.failureCount = (byte) (previousFailures + noConnectionFailureStep);
                        if (previousFailures != noConnectionLogSlot) {
                            return;
                        }
                    }
                    // Logged without a status code, since neither request produced a usable reply.
                    ErrorLogger.severe(stringSite38(siteIndex38, siteKey38), new Object[noConnectionLogArgCount]);
                }
            } finally {
                // Runs unconditionally in this branch, unlike the usable branch, which can set
                // skipUpdate.
                updateState();
            }
        }
    }

    /**
     * When ready is true, the stored count is unboxed by the (int) cast, so it must be an Integer.
     * When ready is false, it returns countWhenNotReady without reading the map.
     */
    int getCount() {
        return ready ? (int) decodedStrings.getOrDefault(stringSite46(siteIndex46, siteKey46 ^ siteKeyMask46), countDefault) : countWhenNotReady;
    }

    /**
     * Derives a period from the handler's timeout and the config, then moves retryCount one step
     * toward it. With a budget of 60 and a timeout of 15, say, max is 4. A configured period of 10
     * would be kept only if maxPeriod is at least 10. Otherwise it falls back to 4.
     */
    private void updateState() {
        // The handler is asked again on each call, so a changed timeout affects the next period. A
        // zero timeout makes the division below throw ArithmeticException.
        int connectTimeout = reportSource.getHandler().getInteger(stringSite48(siteIndex48 & siteIndexMask48, siteKey48), Integer.valueOf(defaultTimeout)).intValue();
        int max = periodBudget / connectTimeout;
        int maxPeriod = max * periodFactor;
        // The stored value must be an Integer, or intValue on the unchecked result throws
        // ClassCastException.
        int period = getOr(stringSite49(siteIndex49, siteKey49 ^ siteKeyMask49), Integer.valueOf(max)).intValue();
        // A negative period or one above maxPeriod is replaced by max, so the retry limit always
        // falls between zero and maxPeriod.
        if (period < 0 || period > maxPeriod) {
            period = max;
        }
        // Counting stops once retryCount passes the period. Say period 4 and step 1: a count of 3
        // becomes 4 and sets ready, 4 becomes 5 and sets it again, and 5 no longer changes. The
        // compound addition narrows back to byte.
        if (retryCount <= period && ((retryCount += retryStep) >= period)) {
            ready = readyAfterLimit != 0;
        }
    }

    /**
     * Shows the whole map, the report source, ready and both counters between fixed pieces from
     * sites 40 to 45. The map's own toString lists every stored value.
     */
    @Override
    public String toString() {
        return stringSite40(siteIndex40, siteKey40 ^ siteKeyMask40) + decodedStrings + stringSite41(siteIndex41, siteKey41 ^ siteKeyMask41) + reportSource + stringSite42(siteIndex42, siteKey42 ^ siteKeyMask42) + isReady() + stringSite43(siteIndex43, siteKey43 ^ siteKeyMask43) + failureCount + stringSite44(siteIndex44, siteKey44 ^ siteKeyMask44) + retryCount + stringSite45(siteIndex45, siteKey45 ^ siteKeyMask45);
    }

    /**
     * Bootstrap for the string call sites. It looks up a static method of this class by a name
     * built from a byte array and a descriptor from EncodedStringTable10. It adapts the handle to
     * the requested type and wraps it in a MutableCallSite, which CallSiteCache.site then checks.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // asType makes the handle's type match methodType exactly. CallSiteCache.site compares
            // the target type against that, and the callers' invokeExact needs it.
            return new MutableCallSite(lookup.findStatic(CloudConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringTable10.expand("", (byte) 59, 66), CloudConfig.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that names the requested
            // site and type. CallSiteCache.site rewraps it as BootstrapMethodError.
            throw new RuntimeException(EncodedStringTable2.decode("", (byte) 59, 65) + name + EncodedStringTable13.reveal("", (byte) 59, 70) + methodType.toString(), e);
        }
    }

    // Looked up by name from the call-site bootstrap
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key seed is mixed with two fixed constants, so each call site's seed gives
        // its own key bytes. The index picks the slot in both tables.
        long seed = keySeed ^ 0x56L ^ 0x9a09bd536ad1fc34L;
        // Decryption happens only once per index. Later calls return the cached string without
        // building a cipher. The check and write are not synchronized.
        if (HIDDEN_STRINGS[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                // Both engines are created again for each new index, because none is kept between
                // calls.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(PoolTexts.reveal("", (byte) 15, 70));
            }
            byte[] key = new byte[8];
            // The 8 key bytes are the bytes of seed, most significant first. For example, seed
            // 0x0102030405060708 gives key {1,2,3,4,5,6,7,8}: shifting left by i*8 and then right
            // by 56 keeps byte i.
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(key));
            // The IV is eight zero bytes, the same for every index.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the ciphertext, decrypts it and reads the plaintext as UTF-8. A null
            // ciphertext slot would make decode throw NullPointerException.
            HIDDEN_STRINGS[index] = new String(cipher.doFinal(Base64.getDecoder().decode(HIDDEN_STRINGS_C[index])), StandardCharsets.UTF_8);
        }
        return HIDDEN_STRINGS[index];
    }

    /**
     * Fills the ciphertext table during class initialization. It also builds a key from cipherSeed
     * the same way method a does, and initializes a cipher with it. Any failure is rethrown
     * unchecked through rethrow, so it makes class initialization fail.
     */
    private static void initEncodedStrings() {
        try {
            cipherSeed = -713553242302307167L;
            // Same mixing mask as in method a, applied to cipherSeed alone.
            long seed = cipherSeed ^ 0x9a09bd536ad1fc34L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(key));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The loop and the switch pick which list of helper calls fills the table. Each entry
            // comes from a helper method with the same three arguments except the last number.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Entry i here is the ciphertext that method a decrypts for index i.
                        // Reordering these lines would make a call site read the wrong string.
                        HIDDEN_STRINGS_C[0] = DescriptorDecoder.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[1] = EncodedStringTable7.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[2] = EncodedStringsC.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[3] = DescriptorStrings.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[4] = StringCipherG.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[5] = EncodedStringsE.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[6] = StringDecoderA.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[7] = EncodedStringTable3.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[8] = StringCipherB.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[9] = CredentialTexts.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[10] = StringDecoderA.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[11] = CipherErrors.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[12] = DescriptorDecoder.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[13] = EncodedStringsE.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[14] = EncodedStringTable3.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[15] = StringDecoderI.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[16] = EncodedStringsE.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[17] = EncodedStringsL.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[18] = StringCipherI.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[19] = EncodedStringTable1.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[20] = StringDecoderA.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[21] = EncodedStringsE.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[22] = ChannelIdentifierFactory.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[23] = ChannelIdentifierFactory.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[24] = PoolTexts.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[25] = StringCipherG.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[26] = EncodedStringTable13.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[27] = CredentialTexts.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[28] = StringCipherB.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[29] = EncodedStringsA.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[30] = EncodedStringsK.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[31] = EncodedStringsK.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[32] = CredentialTexts.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[33] = CipherErrors.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[34] = EncodedStringTable13.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[35] = DescriptorDecoder3.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[36] = EncodedStringsA.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[37] = EncodedStringsC.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[38] = ChannelIdentifierFactory.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[39] = EncodedStringTable13.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[40] = StringDecoderI.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[41] = DescriptorStrings.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[42] = DescriptorDecoder3.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[43] = EncodedStringsC.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[44] = EncodedStringsK.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[45] = EncodedStringTable1.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[46] = ConnectionTexts.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[47] = EncodedStringsE.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[48] = EncodedStringTable1.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[49] = EncodedStringTable4.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[50] = EncodedStringTable7.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[51] = EncodedStringTable2.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[52] = StringCipherB.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[53] = PoolTexts.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[54] = EncodedStringTable1.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[55] = EncodedStringTable3.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[56] = EncodedStringTable3.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[57] = EncodedStringsL.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[58] = EncodedStringsL.expand("", (byte) 121, 66);
                        break;
                    case 1:
                        HIDDEN_STRINGS_C[0] = EncodedStringsK.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[1] = EncodedStringsD.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[2] = EncodedStringsC.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[3] = ConnectionTexts.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[4] = StringCipherI.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[5] = StringDecoderI.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[6] = StringCipherI.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[7] = PoolTexts.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[8] = StringDecoderI.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[9] = DescriptorStrings.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[10] = StringCipherI.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[11] = EncodedStringTable4.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[12] = EncodedStringTable11.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[13] = EncodedStringsE.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[14] = EncodedStringsK.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[15] = CredentialTexts.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[16] = EncodedStringTable11.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[17] = StringDecoderA.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[18] = EncodedStringsA.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[19] = EncodedStringTable7.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[20] = EncodedStringsM.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[21] = DescriptorDecoder2.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[22] = EncodedStringTable13.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[23] = CredentialTexts.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[24] = EncodedStringTable7.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[25] = StringCipherI.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[26] = EncodedStringsE.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[27] = StringCipherB.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[28] = DescriptorDecoder2.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[29] = EncodedStringTable2.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[30] = StringCipherI.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[31] = EncodedStringsE.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[32] = StringCipherI.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[33] = EncodedStringTable3.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[34] = EncodedStringTable11.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[35] = EncodedStringTable4.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[36] = EncodedStringTable3.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[37] = DescriptorStrings.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[38] = CredentialTexts.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[39] = EncodedStringTable7.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[40] = EncodedStringsM.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[41] = EncodedStringsA.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[42] = EncodedStringsA.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[43] = PoolTexts.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[44] = EncodedStringTable10.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[45] = EncodedStringTable1.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[46] = StringDecoderI.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[47] = DescriptorDecoder.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[48] = EncodedStringsL.resolve("", (byte) 121, 67);
                        HIDDEN_STRINGS_C[49] = EncodedStringTable1.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[50] = PoolTexts.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[51] = ConnectionTexts.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[52] = StringDecoderA.decode("", (byte) 121, 65);
                        HIDDEN_STRINGS_C[53] = PoolTexts.expand("", (byte) 121, 66);
                        HIDDEN_STRINGS_C[54] = EncodedStringsE.restore("", (byte) 121, 69);
                        HIDDEN_STRINGS_C[55] = ConnectionTexts.reveal("", (byte) 121, 70);
                        HIDDEN_STRINGS_C[56] = EncodedStringsL.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[57] = EncodedStringsA.unpack("", (byte) 121, 68);
                        HIDDEN_STRINGS_C[58] = StringCipherG.decode("", (byte) 121, 65);
                        break;
                    case 2:
                        HIDDEN_STRINGS_C[0] = EncodedStringsK.decode("", (byte) 121, 65);
                        break;
                    case 4:
                        HIDDEN_STRINGS_C[0] = ConnectionTexts.unpack("", (byte) 121, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // The throw is only for the compiler's flow analysis. rethrow throws itself and never
            // returns.
            throw rethrow(throwable);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. The cast to the type variable T
     * is erased at runtime, so the original exception escapes unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Resolves the map key read by getBaseUrl. Like every string site, it links on first call and
     * then calls its target with the index and seed. Site 0 uses cell 0. Cell 1 belongs to
     * bootstrapHandle, so each later site N uses cell N+1.
     */
    private static String stringSite0(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // Linking invokes the bootstrap with a fresh lookup, an empty name and the type
                // (int,long)String. A LinkageError is cached, so later calls throw the same error
                // instead of linking again.
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int,long)String, which the String
            // cast and the argument types give. Any exception from the target passes out unchanged
            // through pass.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves once the handle used as the bootstrap and keeps it in cell 1. Reflective failures
     * become LinkageErrors through failure, so each later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // The lookup comes from this class, so it can reach private static methods
                // declared here.
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CloudConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * The type a bootstrap method must have: Lookup, String and MethodType, returning Object. The
     * bootstrap method above matches it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string site target must have: (int, long) returning String.
     * CallSiteCache.site compares against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Resolves the default for getBaseUrl when nothing is stored, using cell 2.
     */
    private static String stringSite1(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the part placed before the endpoint in the built URL, using cell 3. The caller
     * masks the index with & before passing it.
     */
    private static String stringSite2(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the part placed between the endpoint and the stage suffix, using cell 4.
     */
    private static String stringSite3(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the key stored right after the map is cleared in a 200 response, using cell 5.
     */
    private static String stringSite4(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the name of the JSON field whose string is stored under the key from site 4, using
     * cell 6. A missing field raises a JSONException before verification.
     */
    private static String stringSite5(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the storage key whose bytes are compared with the payload, using cell 7.
     */
    private static String stringSite6(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the storage key for the millisecond timestamp written with a new payload, using
     * cell 8.
     */
    private static String stringSite7(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the storage key the payload bytes are written under, using cell 9. It is a separate
     * site from the key read for the comparison.
     */
    private static String stringSite8(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the field name tested with has before the nested configurations object is read,
     * using cell 10.
     */
    private static String stringSite9(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the field name used to read the configurations object, using cell 11.
     */
    private static String stringSite10(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the prefix added to each configurations key before it is stored, using cell 12.
     */
    private static String stringSite11(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the field name tested before the script array is read, using cell 13.
     */
    private static String stringSite12(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the field name of the script array, using cell 14.
     */
    private static String stringSite13(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the prefix joined to each script string before CaptchaLoader.of gets the array,
     * using cell 15.
     */
    private static String stringSite14(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key the CaptchaLoader is stored under, using cell 16.
     */
    private static String stringSite15(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the name of the settings object, which is read without a has check, using cell 17.
     */
    private static String stringSite16(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the settings field name whose presence decides whether the boolean is stored, using
     * cell 18.
     */
    private static String stringSite17(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key the settings boolean is stored under, using cell 19.
     */
    private static String stringSite18(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the settings field name that the boolean is actually read from, using cell 20.
     */
    private static String stringSite19(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the name of the nested values object, which is also read without a has check, using
     * cell 21.
     */
    private static String stringSite20(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(21);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the prefix added to each key of that values object, using cell 22.
     */
    private static String stringSite21(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(22);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the settings field name tested for the optional extra object, using cell 23.
     */
    private static String stringSite22(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(23);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the name used to read the extra object once its presence is confirmed, using cell
     * 24.
     */
    private static String stringSite23(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(24);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the prefix added to each key of the extra object, using cell 25.
     */
    private static String stringSite24(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(25);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(25, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the info message logged when a 200 response follows earlier retries, using cell 26.
     */
    private static String stringSite25(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(26);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(26, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the text placed before the status code in the 503 warning, using cell 27.
     */
    private static String stringSite26(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(27);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(27, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the text placed after the status code in the 503 warning, using cell 28.
     */
    private static String stringSite27(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(28);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(28, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the text placed before the code in the severe log for other statuses, using cell
     * 29.
     */
    private static String stringSite28(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(29);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(29, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the text placed after the code in that severe log, using cell 30.
     */
    private static String stringSite29(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(30);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(30, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the opening of the JSON error message, placed before the status code, using cell
     * 31.
     */
    private static String stringSite30(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(31);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(31, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the text between the status code and the exception message in the JSON error log,
     * using cell 32.
     */
    private static String stringSite31(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(32);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(32, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the closing text of the JSON error log, using cell 33.
     */
    private static String stringSite32(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(33);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(33, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the message that, on an IllegalStateException, makes the handler return without
     * logging, using cell 34.
     */
    private static String stringSite33(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(34);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(34, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the warning text logged with the stack trace for any other exception, using cell
     * 35.
     */
    private static String stringSite34(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(35);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(35, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the argument of the second request that checks whether the network is reachable,
     * using cell 36.
     */
    private static String stringSite35(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(36);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(36, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the text before the status code in the severe log when the second request succeeds,
     * using cell 37.
     */
    private static String stringSite36(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(37);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(37, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the text after the status code in that log, using cell 38.
     */
    private static String stringSite37(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(38);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(38, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the severe message logged when the second request also fails, using cell 39.
     */
    private static String stringSite38(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(39);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(39, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key read by getList, using cell 40.
     */
    private static String stringSite39(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(40);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(40, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the opening text of toString, placed before the map, using cell 41.
     */
    private static String stringSite40(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(41);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(41, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the toString text between the map and the report source, using cell 42.
     */
    private static String stringSite41(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(42);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(42, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the toString text before the ready flag, using cell 43.
     */
    private static String stringSite42(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(43);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(43, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the toString text before failureCount, using cell 44.
     */
    private static String stringSite43(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(44);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(44, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the toString text before retryCount, using cell 45.
     */
    private static String stringSite44(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(45);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(45, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the closing text of toString, using cell 46.
     */
    private static String stringSite45(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(46);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(46, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key getCount reads when ready is true, using cell 47.
     */
    private static String stringSite46(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(47);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(47, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key holding the stage ordinal that getStage reads, using cell 48.
     */
    private static String stringSite47(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(48);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(48, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the handler setting name that gives the timeout dividing periodBudget, using cell
     * 49.
     */
    private static String stringSite48(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(49);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(49, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the bare name that getOr prefixes to find the configured period, using cell 50.
     */
    private static String stringSite49(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(50);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(50, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key read by isEnabled, which is also the first check in needsRefresh, using
     * cell 51.
     */
    private static String stringSite50(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(51);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(51, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key read by getSignature, using cell 52.
     */
    private static String stringSite51(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(52);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(52, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key read by getName and compared with the context identifier, using cell
     * 53.
     */
    private static String stringSite52(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(53);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(53, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key of the text that getDescription starts with, using cell 54.
     */
    private static String stringSite53(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(54);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(54, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the fallback text getDescription uses when that key is absent, using cell 55.
     */
    private static String stringSite54(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(55);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(55, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the separator placed before the interval in getDescription, using cell 56.
     */
    private static String stringSite55(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(56);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(56, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the prefix getOr puts before every key, using cell 57. Its index and seed come from
     * fields set by their own initializers.
     */
    private static String stringSite56(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(57);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(57, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the map key read by getMode, using cell 58.
     */
    private static String stringSite57(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(58);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(58, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the fallback getMode returns when no mode is stored, using the last cell, 59.
     */
    private static String stringSite58(int index, long bootstrapSeed) {
        CallSiteCache cache = CallSiteCache.cells.get(59);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(59, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, bootstrapSeed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Holds, per cell, a linked result or the LinkageError met while linking. The first result
     * written to a cell wins, so threads that race see one shared value.
     */
    private static final class CallSiteCache {
        /**
         * 60 cells: cell 1 for the bootstrap handle, and cells 0 and 2 to 59 for the 59 string
         * sites.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(60);

        /**
         * A CallSite for string sites or a MethodHandle for the bootstrap cell. It is null
         * whenever error is set.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, and the method then returns whatever the
         * cell holds. A thread that loses the race uses the winner's value or error and drops its
         * own.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error so that every call after a failed link fails in the same way.
         * Otherwise it returns the value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and checks the result before caching. It must be a CallSite whose
         * target type equals args[2], the requested MethodType. Errors pass through unchanged and
         * any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the third argument after the lookup and the name, which is the
                // MethodType each string site passes.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters, the first a Lookup. It then
         * invokes it and passes the result through an identity handle for the class in args[2],
         * which checks the result against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error forms, and anything else becomes an
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error was created with a message only, so its cause is still unset and
            // initCause can attach the original cause, or the exception itself when it has none.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Throws any Throwable unchecked through the erased type variable. Callers write throw
         * pass(t) so the compiler treats the call as the end of the path.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
