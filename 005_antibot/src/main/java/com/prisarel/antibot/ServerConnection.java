/*
 * Keeps the client-side state of a server connection and turns each server reply into that state.
 * handleResponse takes a reply with a status code and a JSON body. On status 200 it clears the
 * shared cache map and refills it from the body, stores the input hash to file storage when it
 * changed, and resets the ready flag and both counters. The getters then read values back from
 * that cache under keys produced at run time, or fall back to defaults when a key is absent. Every
 * key and message string comes from a numbered callSite method, which links a call site once,
 * caches it in a cell, and passes an index and a seed to it. Failures bump failCount, which
 * throttles log output and feeds needsRefresh, and updateDelay advances retryCount until the ready
 * flag is cleared.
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
 * Lombok generates a constructor that takes config and handler, the two final fields with no
 * initializer. cache is created inline, and ready, failCount and retryCount start at false, 0 and
 * 0, so until handleResponse first succeeds every getter returns its fallback.
 */
@RequiredArgsConstructor
public class ServerConnection {

    /**
     * Supplies the version and mode text for the fallback name and message, the session id that
     * needsRefresh compares against, the timeout setting and the file storage that holds the
     * stored hash.
     */
    private final PluginWrapper<?> config;
    /**
     * Gives access to the responder used by updateDelay, the credentials and input hash checked on
     * a 200 reply, and the reload, resetSession, processResponse and updateState actions that
     * handleResponse triggers.
     */
    private final AntiBotController handler;
    /**
     * Set to true at the end of a successful 200 reply and to false by updateDelay once retryCount
     * reaches the request delay. getCount reads it to pick between the cached count and a fixed
     * fallback.
     */
    @Getter
    private boolean ready;
    /**
     * Counts failed replies while SettingsRegistry is not enabled and goes back to 0 after a
     * successful 200 reply. It is a byte, so after 127 it wraps to -128. needsRefresh compares it
     * with failThreshold when no session id is cached.
     */
    private byte failCount;
    /**
     * Raised by updateDelay in steps of retryStep until it passes the request delay, and reset to
     * 0 on success. A nonzero value at success time triggers the reconnect log line.
     */
    private byte retryCount;
    /**
     * Flat map of everything taken from the last 200 reply. Entries from nested JSON objects go in
     * under a decrypted prefix plus their own key, and getOrDefault adds its own prefix before
     * each lookup. The map is cleared before the signature check, so a reply that fails
     * verification leaves only the response id entry.
     */
    private final HashMap<String, Object> cache = new HashMap<>();

    // Arguments of the encrypted string lookups and the numeric constants used below.
    private static int valuePrefixIndex = 0 >>> 104 | 0 << ~104 + 1;
    /**
     * Each ...Seed that has a matching ...SeedMask reaches the string lookup as seed ^ mask, and
     * each ...Index that has an ...IndexMask reaches it as index & mask. The unpaired ones are
     * passed unchanged, so changing one half of a pair changes the string that is fetched.
     */
    private static long valuePrefixSeed;
    private static long valuePrefixSeedMask;
    private static int listKeyIndex;
    private static int listKeyIndexMask;
    private static long listKeySeed;
    private static int timeoutSettingIndex;
    private static int descriptionKeyIndex;
    private static long descriptionKeySeed;
    private static long descriptionKeySeedMask;
    private static int descriptionDefaultIndex;
    private static int descriptionDefaultIndexMask;
    private static long descriptionDefaultSeed;
    private static int descriptionSeparatorIndex;
    private static int descriptionSeparatorIndexMask;
    private static long descriptionSeparatorSeed;
    private static int flagKeyIndex;
    private static int flagKeyIndexMask;
    private static long flagKeySeed;
    /**
     * Evaluates to 0 in the static block, so getBooleanValue returns false when the cache holds no
     * flag.
     */
    private static int flagDefault;
    private static int sessionIdKeyIndex;
    private static long sessionIdKeySeed;
    private static int serverMessageKeyIndex;
    private static int serverMessageKeyIndexMask;
    private static long serverMessageKeySeed;
    private static int modeKeyIndex;
    private static long modeKeySeed;
    private static int serverNameKeyIndex;
    private static long serverNameKeySeed;
    private static long serverNameKeySeedMask;
    private static int serverNameDefaultIndex;
    private static int serverNameDefaultIndexMask;
    private static long serverNameDefaultSeed;
    private static int nameKeyIndex;
    private static long nameKeySeed;
    private static int nameDefaultIndex;
    private static long nameDefaultSeed;
    private static long nameDefaultSeedMask;
    private static int namePrefixIndex;
    private static long namePrefixSeed;
    private static int nameSeparatorIndex;
    private static int nameSeparatorIndexMask;
    private static long nameSeparatorSeed;
    private static int messageKeyIndex;
    private static long messageKeySeed;
    private static int messageDefaultIndex;
    private static long messageDefaultSeed;
    private static long messageDefaultSeedMask;
    private static int messagePrefixIndex;
    private static long messagePrefixSeed;
    private static long messagePrefixSeedMask;
    private static int messageSeparatorIndex;
    private static long messageSeparatorSeed;
    private static long messageSeparatorSeedMask;
    /**
     * In the static block refreshWhenFlagged and refreshOnMismatch evaluate to 1 and
     * refreshOnMatch to 0. needsRefresh therefore asks for a refresh on a flagged reply or a
     * session mismatch, and not on a match.
     */
    private static int refreshWhenFlagged;
    private static int refreshOnMismatch;
    private static int refreshOnMatch;
    /**
     * In the static block failThreshold evaluates to 3, refreshAboveThreshold to 1 and
     * refreshBelowThreshold to 0. Without a cached session id, needsRefresh returns true only once
     * failCount has reached 3.
     */
    private static int failThreshold;
    private static int refreshAboveThreshold;
    private static int refreshBelowThreshold;
    private static int countKeyIndex;
    private static long countKeySeed;
    private static long countKeySeedMask;
    /**
     * Both evaluate to 1 in the static block. getCount therefore returns 1 whenever ready is false
     * or the cache holds no count, which keeps the reload in handleResponse from firing.
     */
    private static int countDefault;
    private static int countWhenNotReady;
    private static int syncDelayKeyIndex;
    private static long syncDelayKeySeed;
    private static long syncDelayKeySeedMask;
    /**
     * In the static block syncDelayDefault evaluates to 120, delayWindow to 960 and
     * delayMultiplier to 4. With the default, updateDelay computes a base delay of 960 / 120 = 8
     * and a ceiling of 32.
     */
    private static int syncDelayDefault;
    private static int delayWindow;
    private static int delayMultiplier;
    private static int requestDelayKeyIndex;
    private static long requestDelayKeySeed;
    /**
     * retryStep evaluates to 1 and readyAfterDelay to 0, so each updateDelay call adds one to
     * retryCount, and reaching the request delay sets ready to false.
     */
    private static int retryStep;
    private static int readyAfterDelay;
    private static int checkTargetIndex;
    private static long checkTargetSeed;
    /**
     * Both evaluate to 1. The probe-failure branch of handleResponse adds one to failCount and
     * logs only when the count was 1 before the increment.
     */
    private static int checkFailStep;
    private static int checkFailLogAt;
    private static int connectionFailedPrefixIndex;
    private static long connectionFailedPrefixSeed;
    private static long connectionFailedPrefixSeedMask;
    private static int missingStatusCode;
    private static int connectionFailedSuffixIndex;
    private static long connectionFailedSuffixSeed;
    private static long connectionFailedSuffixSeedMask;
    /**
     * This argument count and the other ...ArgCount values all evaluate to 0, so each log call
     * receives an empty Object array.
     */
    private static int connectionFailedArgCount;
    private static int offlineFailStep;
    private static int offlineLogAt;
    private static int offlineMessageIndex;
    private static long offlineMessageSeed;
    private static int offlineArgCount;
    /**
     * handledInitial evaluates to 0. handleResponse starts with that value, and its finally block
     * calls updateDelay while handled is still 0.
     */
    private static int handledInitial;
    private static int responseIdKeyIndex;
    private static long responseIdKeySeed;
    private static long responseIdKeySeedMask;
    private static int responseIdFieldIndex;
    private static long responseIdFieldSeed;
    private static long responseIdFieldSeedMask;
    private static int storedHashKeyIndex;
    private static int storedHashKeyIndexMask;
    private static long storedHashKeySeed;
    private static int hashStoreKeyIndex;
    private static long hashStoreKeySeed;
    private static long hashStoreKeySeedMask;
    private static int timeStoreKeyIndex;
    private static long timeStoreKeySeed;
    private static long timeStoreKeySeedMask;
    private static int variablesFieldIndex;
    private static long variablesFieldSeed;
    private static long variablesFieldSeedMask;
    private static int variablesObjectIndex;
    private static int variablesObjectIndexMask;
    private static long variablesObjectSeed;
    private static int variablesPrefixIndex;
    private static long variablesPrefixSeed;
    private static long variablesPrefixSeedMask;
    private static int listFieldIndex;
    private static long listFieldSeed;
    private static int listArrayIndex;
    private static long listArraySeed;
    private static long listArraySeedMask;
    private static int listStartIndex;
    private static int listEntryPrefixIndex;
    private static int listEntryPrefixIndexMask;
    private static long listEntryPrefixSeed;
    private static int listStoreKeyIndex;
    private static long listStoreKeySeed;
    private static long listStoreKeySeedMask;
    private static int settingsObjectIndex;
    private static int settingsObjectIndexMask;
    private static long settingsObjectSeed;
    private static int flagFieldIndex;
    private static long flagFieldSeed;
    private static long flagFieldSeedMask;
    private static int flagStoreKeyIndex;
    private static long flagStoreKeySeed;
    private static int flagValueIndex;
    private static int flagValueIndexMask;
    private static long flagValueSeed;
    private static int messagesObjectIndex;
    private static int messagesObjectIndexMask;
    private static long messagesObjectSeed;
    private static int messagesPrefixIndex;
    private static int messagesPrefixIndexMask;
    private static long messagesPrefixSeed;
    private static int statsFieldIndex;
    private static int statsFieldIndexMask;
    private static long statsFieldSeed;
    private static int statsObjectIndex;
    private static int statsObjectIndexMask;
    private static long statsObjectSeed;
    private static int statsPrefixIndex;
    private static long statsPrefixSeed;
    private static long statsPrefixSeedMask;
    private static int reconnectedMessageIndex;
    private static long reconnectedMessageSeed;
    private static int reconnectedArgCount;
    /**
     * On success handleResponse uses retryCountReset and failCountReset, both 0, and
     * readyAfterSuccess and handledAfterSuccess, both 1. ready becomes true and updateDelay is
     * skipped.
     */
    private static int retryCountReset;
    private static int failCountReset;
    private static int readyAfterSuccess;
    private static int handledAfterSuccess;
    private static int handledAfterRetry;
    private static int unavailableFailStep;
    private static int unavailableLogAt;
    private static int unavailablePrefixIndex;
    private static int unavailablePrefixIndexMask;
    private static long unavailablePrefixSeed;
    private static int unavailableSuffixIndex;
    private static int unavailableSuffixIndexMask;
    private static long unavailableSuffixSeed;
    private static int unavailableArgCount;
    private static int unexpectedFailStep;
    private static int unexpectedLogAt;
    private static int unexpectedPrefixIndex;
    private static long unexpectedPrefixSeed;
    private static int unexpectedSuffixIndex;
    private static int unexpectedSuffixIndexMask;
    private static long unexpectedSuffixSeed;
    private static int unexpectedArgCount;
    private static int jsonErrorPrefixIndex;
    private static int jsonErrorPrefixIndexMask;
    private static long jsonErrorPrefixSeed;
    private static int jsonErrorSeparatorIndex;
    private static long jsonErrorSeparatorSeed;
    private static long jsonErrorSeparatorSeedMask;
    private static int jsonErrorSuffixIndex;
    private static long jsonErrorSuffixSeed;
    private static long jsonErrorSuffixSeedMask;
    private static int jsonErrorArgCount;
    private static int ignoredErrorIndex;
    private static int ignoredErrorIndexMask;
    private static long ignoredErrorSeed;
    private static int requestErrorIndex;
    private static long requestErrorSeed;
    private static int requestErrorArgCount;
    private static int toStringPrefixIndex;
    private static long toStringPrefixSeed;
    private static long toStringPrefixSeedMask;
    private static int toStringHandlerIndex;
    private static long toStringHandlerSeed;
    private static long toStringHandlerSeedMask;
    private static int toStringReadyIndex;
    private static int toStringReadyIndexMask;
    private static long toStringReadySeed;
    private static int toStringFailCountIndex;
    private static long toStringFailCountSeed;
    private static int toStringRetryCountIndex;
    private static long toStringRetryCountSeed;
    private static long toStringRetryCountSeedMask;
    private static int toStringSuffixIndex;
    private static long toStringSuffixSeed;
    /**
     * Both evaluate to 63 and size the two static string arrays. Index arguments must stay within
     * 0 to 62.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * Assigned inside initDecryptedStrings instead of here, so it holds its value only after the
     * static block has run.
     */
    private static long stringKeySeed;

    /**
     * Same lookup as getOrDefault with a null fallback, so a missing key gives null. The caller's
     * target type decides the unchecked cast, and a stored value of another type fails with
     * ClassCastException where the caller uses it.
     */
    @Nullable
    public <T> T getValue(String value) {
        return getOrDefault(value, null);
    }

    /**
     * Returns the list that handleResponse stored from the reply's JSON array, each entry already
     * carrying the entry prefix. The caller's blankList comes back when the last reply had no list
     * or no 200 reply has arrived.
     */
    public List<String> getList(List<String> blankList) {
        return (List<String>) cache.getOrDefault(callSite0(listKeyIndex & listKeyIndexMask, listKeySeed), blankList);
    }

    /**
     * Reads the cached message, using a decrypted default when the key is absent, and falls back
     * to a string built from the plugin version and the current mode path.
     */
    public String getMessage() {
        String msg = (String) cache.getOrDefault(callSite1(messageKeyIndex, messageKeySeed),
                callSite2(messageDefaultIndex, messageDefaultSeed ^ messageDefaultSeedMask));
        // A cached value that is null or empty is treated as missing, so an empty message from the
        // server also leads to the generated text below.
        if (msg != null && !msg.isEmpty()) return msg;
        // The mode is read at call time, so the generated text follows the status cached by the
        // latest successful reply.
        Mode mode = getStatus();
        return callSite3(messagePrefixIndex, messagePrefixSeed ^ messagePrefixSeedMask) + config.getVersion()
                + callSite4(messageSeparatorIndex, messageSeparatorSeed ^ messageSeparatorSeedMask) + mode.getPath();
    }

    /**
     * Looks up the cached mode number and maps it through Mode.byOrdinal. Without a cached value,
     * Mode.DEFAULT's own ordinal round-trips to the default mode, and a cached value that is not
     * an Integer fails the int cast.
     */
    public Mode getStatus() {
        return Mode.byOrdinal((int) cache.getOrDefault(callSite5(modeKeyIndex, modeKeySeed), Mode.DEFAULT.ordinal()));
    }

    /**
     * Advances the retry counter towards a request delay and clears ready once the delay is
     * reached. It runs after each failed or unverified reply, from the finally blocks of
     * handleResponse.
     */
    private void updateDelay() {
        // The base delay is delayWindow divided by the responder's value, 120 by default. 960 /
        // 120 gives 8, 960 / 60 gives 16, and a responder value of 0 would throw
        // ArithmeticException here.
        int synchDelay = delayWindow / handler.getResponder()
                .getOrDefault(callSite6(syncDelayKeyIndex, syncDelayKeySeed ^ syncDelayKeySeedMask), syncDelayDefault);
        // The ceiling is four times the base delay, for example 8 * 4 = 32.
        int maximumExpectedReceiveDelay = synchDelay * delayMultiplier;
        // getOrDefault adds its prefix to the decrypted key, so the server can override the delay
        // through the reply's variables or message entries. Without one, the base delay is used.
        int requestDelay = (int) this.getOrDefault(callSite7(requestDelayKeyIndex, requestDelayKeySeed), synchDelay);
        // Negative values and values above the ceiling are replaced by the base delay. With a base
        // of 8, a server value of 40 becomes 8, while 20 is kept.
        if (requestDelay < 0 || requestDelay > maximumExpectedReceiveDelay) requestDelay = synchDelay;
        // Once retryCount is above requestDelay nothing changes, so the byte counter stops growing
        // and cannot overflow. With requestDelay 8, retryCount goes 7 to 8 and clears ready, goes
        // 8 to 9 on the next call and clears it again, and stays at 9 after that.
        if (retryCount <= requestDelay) {
            retryCount += retryStep;
            // readyAfterDelay is 0, so reaching the delay sets ready to false, and getCount then
            // returns its fixed fallback.
            if (retryCount >= requestDelay) {
                this.ready = readyAfterDelay != 0;
            }
        }
    }
    /**
     * Parallel tables indexed by the int argument of each string lookup. encryptedStrings holds
     * Base64 text filled in by initDecryptedStrings, and decryptedStrings caches the plaintext
     * that a produces on first use of each index.
     */
    private static final String[] decryptedStrings, encryptedStrings;
    static {
        // Expressions of the form x >>> n | x << -n, and the same with ~n + 1, which equals -n,
        // rotate x right by n mod 32 bits. Integer.reverse and Long.reverse flip the bit order.
        valuePrefixSeed = Long.reverse(7818168160397802430L);
        valuePrefixSeedMask = Long.reverse(-8791026472627208192L);
        // Worked rotation: 138 mod 32 = 10, 1024 >>> 10 = 1, and 1024 << 22 overflows to 0, so
        // listKeyIndex is 1. Its mask, Integer.reverse(-1), is -1, so getList passes index 1.
        listKeyIndex = 1024 >>> 138 | 1024 << ~138 + 1;
        listKeyIndexMask = Integer.reverse(-1);
        listKeySeed = Long.reverse(-1549319064532829250L);
        // Integer.reverse(Integer.MIN_VALUE) moves the single top bit to bit 0, so getTimeout asks
        // config for setting 1.
        timeoutSettingIndex = Integer.reverse(Integer.MIN_VALUE);
        descriptionKeyIndex = 16 >>> 131 | 16 << -131;
        descriptionKeySeed = Long.reverse(7818168160397802430L);
        descriptionKeySeedMask = Long.reverse(-8791026472627208192L);
        descriptionDefaultIndex = 24 >>> 99 | 24 << ~99 + 1;
        descriptionDefaultIndexMask = -1 >>> 95 | -1 << ~95 + 1;
        descriptionDefaultSeed = Long.reverse(-1549319064532829250L);
        descriptionSeparatorIndex = Integer.reverse(536870912);
        descriptionSeparatorIndexMask = Integer.reverse(-1);
        descriptionSeparatorSeed = Long.reverse(-1549319064532829250L);
        flagKeyIndex = Integer.reverse(-1610612736);
        // Rotating -1 by any distance gives -1, and & ~0 keeps every bit, so this mask is -1 and
        // ANDing flagKeyIndex with it changes nothing.
        flagKeyIndexMask = (-1 >>> 164 | -1 << ~164 + 1) & ~0;
        flagKeySeed = Long.reverse(-1549319064532829250L);
        flagDefault = 0 >>> 7 | 0 << -7;
        sessionIdKeyIndex = Integer.reverse(1610612736);
        sessionIdKeySeed = Long.reverse(-1549319064532829250L);
        serverMessageKeyIndex = Integer.reverse(-536870912);
        serverMessageKeyIndexMask = Integer.reverse(-1);
        serverMessageKeySeed = Long.reverse(-1549319064532829250L);
        modeKeyIndex = (67108864 >>> 23 | 67108864 << -23) & ~0;
        modeKeySeed = Long.reverse(-1549319064532829250L);
        serverNameKeyIndex = Integer.reverse(-1879048192);
        serverNameKeySeed = Long.reverse(7818168160397802430L);
        serverNameKeySeedMask = Long.reverse(-8791026472627208192L);
        serverNameDefaultIndex = (10240 >>> 234 | 10240 << -234) & ~0;
        serverNameDefaultIndexMask = (-1 >>> 218 | -1 << -218) & ~0;
        serverNameDefaultSeed = Long.reverse(-1549319064532829250L);
        nameKeyIndex = 352 >>> 197 | 352 << ~197 + 1;
        nameKeySeed = Long.reverse(-1549319064532829250L);
        nameDefaultIndex = 25165824 >>> 181 | 25165824 << ~181 + 1;
        nameDefaultSeed = Long.reverse(7818168160397802430L);
        nameDefaultSeedMask = Long.reverse(-8791026472627208192L);
        namePrefixIndex = (53248 >>> 108 | 53248 << -108) & ~0;
        namePrefixSeed = Long.reverse(-1549319064532829250L);
        nameSeparatorIndex = (448 >>> 69 | 448 << ~69 + 1) & ~0;
        nameSeparatorIndexMask = (-1 >>> 15 | -1 << ~15 + 1) & ~0;
        nameSeparatorSeed = Long.reverse(-1549319064532829250L);
        messageKeyIndex = Integer.reverse(-268435456);
        messageKeySeed = Long.reverse(-1549319064532829250L);
        messageDefaultIndex = 131072 >>> 109 | 131072 << -109;
        messageDefaultSeed = Long.reverse(7818168160397802430L);
        messageDefaultSeedMask = Long.reverse(-8791026472627208192L);
        messagePrefixIndex = 142606336 >>> 23 | 142606336 << -23;
        messagePrefixSeed = Long.reverse(7818168160397802430L);
        messagePrefixSeedMask = Long.reverse(-8791026472627208192L);
        messageSeparatorIndex = (36864 >>> 11 | 36864 << ~11 + 1) & ~0;
        messageSeparatorSeed = Long.reverse(7818168160397802430L);
        messageSeparatorSeedMask = Long.reverse(-8791026472627208192L);
        refreshWhenFlagged = Integer.reverse(Integer.MIN_VALUE);
        refreshOnMismatch = Integer.reverse(Integer.MIN_VALUE);
        refreshOnMatch = 0 >>> 163 | 0 << -163;
        failThreshold = Integer.reverse(-1073741824);
        refreshAboveThreshold = 8 >>> 163 | 8 << -163;
        refreshBelowThreshold = Integer.reverse(0);
        countKeyIndex = 19922944 >>> 148 | 19922944 << ~148 + 1;
        countKeySeed = Long.reverse(7818168160397802430L);
        countKeySeedMask = Long.reverse(-8791026472627208192L);
        countDefault = Integer.reverse(Integer.MIN_VALUE);
        countWhenNotReady = Integer.reverse(Integer.MIN_VALUE);
        syncDelayKeyIndex = (1342177280 >>> 186 | 1342177280 << -186) & ~0;
        syncDelayKeySeed = Long.reverse(7818168160397802430L);
        syncDelayKeySeedMask = Long.reverse(-8791026472627208192L);
        // 125829120 is 120 * 2^20, and 52 mod 32 = 20, so the rotation gives exactly 120 with no
        // bits wrapping around.
        syncDelayDefault = 125829120 >>> 52 | 125829120 << ~52 + 1;
        // 124 mod 32 = 28. A right rotation by 28 equals a left rotation by 4, so 60 becomes 960.
        delayWindow = (60 >>> 124 | 60 << -124) & ~0;
        // 134217728 is 2^27 and 57 mod 32 = 25, so the rotation leaves 2^2 = 4.
        delayMultiplier = (134217728 >>> 57 | 134217728 << -57) & ~0;
        requestDelayKeyIndex = 344064 >>> 14 | 344064 << ~14 + 1;
        requestDelayKeySeed = Long.reverse(-1549319064532829250L);
        // 524288 is 2^19 and 147 mod 32 = 19, so retryStep is 1.
        retryStep = 524288 >>> 147 | 524288 << -147;
        readyAfterDelay = Integer.reverse(0);
        checkTargetIndex = 22528 >>> 10 | 22528 << ~10 + 1;
        checkTargetSeed = Long.reverse(-1549319064532829250L);
        // 63 mod 32 = 31, so the top bit of Integer.MIN_VALUE rotates down to bit 0 and
        // checkFailStep is 1.
        checkFailStep = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << ~63 + 1;
        checkFailLogAt = Integer.reverse(Integer.MIN_VALUE);
        connectionFailedPrefixIndex = -1207959552 >>> 59 | -1207959552 << ~59 + 1;
        connectionFailedPrefixSeed = Long.reverse(7818168160397802430L);
        connectionFailedPrefixSeedMask = Long.reverse(-8791026472627208192L);
        missingStatusCode = Integer.reverse(0);
        connectionFailedSuffixIndex = (25165824 >>> 84 | 25165824 << ~84 + 1) & ~0;
        connectionFailedSuffixSeed = Long.reverse(7818168160397802430L);
        connectionFailedSuffixSeedMask = Long.reverse(-8791026472627208192L);
        connectionFailedArgCount = Integer.reverse(0);
        offlineFailStep = Integer.reverse(Integer.MIN_VALUE);
        offlineLogAt = (Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << -255) & ~0;
        offlineMessageIndex = (25600 >>> 234 | 25600 << ~234 + 1) & ~0;
        offlineMessageSeed = Long.reverse(-1549319064532829250L);
        offlineArgCount = (0 >>> 126 | 0 << ~126 + 1) & ~0;
        handledInitial = Integer.reverse(0);
        responseIdKeyIndex = (1744830464 >>> 186 | 1744830464 << -186) & ~0;
        responseIdKeySeed = Long.reverse(7818168160397802430L);
        responseIdKeySeedMask = Long.reverse(-8791026472627208192L);
        responseIdFieldIndex = Integer.reverse(-671088640);
        responseIdFieldSeed = Long.reverse(7818168160397802430L);
        responseIdFieldSeedMask = Long.reverse(-8791026472627208192L);
        storedHashKeyIndex = 939524096 >>> 153 | 939524096 << ~153 + 1;
        storedHashKeyIndexMask = (-1 >>> 153 | -1 << -153) & ~0;
        storedHashKeySeed = Long.reverse(-1549319064532829250L);
        hashStoreKeyIndex = Integer.reverse(-1207959552);
        hashStoreKeySeed = Long.reverse(7818168160397802430L);
        hashStoreKeySeedMask = Long.reverse(-8791026472627208192L);
        timeStoreKeyIndex = -1073741821 >>> 125 | -1073741821 << -125;
        timeStoreKeySeed = Long.reverse(7818168160397802430L);
        timeStoreKeySeedMask = Long.reverse(-8791026472627208192L);
        variablesFieldIndex = (2031616 >>> 208 | 2031616 << ~208 + 1) & ~0;
        variablesFieldSeed = Long.reverse(7818168160397802430L);
        variablesFieldSeedMask = Long.reverse(-8791026472627208192L);
        variablesObjectIndex = Integer.reverse(67108864);
        variablesObjectIndexMask = (-1 >>> 109 | -1 << ~109 + 1) & ~0;
        variablesObjectSeed = Long.reverse(-1549319064532829250L);
        variablesPrefixIndex = 1107296256 >>> 153 | 1107296256 << -153;
        variablesPrefixSeed = Long.reverse(7818168160397802430L);
        variablesPrefixSeedMask = Long.reverse(-8791026472627208192L);
        listFieldIndex = Integer.reverse(1140850688);
        listFieldSeed = Long.reverse(-1549319064532829250L);
        listArrayIndex = Integer.reverse(-1006632960);
        listArraySeed = Long.reverse(7818168160397802430L);
        listArraySeedMask = Long.reverse(-8791026472627208192L);
        listStartIndex = Integer.reverse(0);
        listEntryPrefixIndex = Integer.reverse(603979776);
        listEntryPrefixIndexMask = -1 >>> 223 | -1 << -223;
        listEntryPrefixSeed = Long.reverse(-1549319064532829250L);
        listStoreKeyIndex = Integer.reverse(-1543503872);
        listStoreKeySeed = Long.reverse(7818168160397802430L);
        listStoreKeySeedMask = Long.reverse(-8791026472627208192L);
        settingsObjectIndex = Integer.reverse(1677721600);
        settingsObjectIndexMask = Integer.reverse(-1);
        settingsObjectSeed = Long.reverse(-1549319064532829250L);
        flagFieldIndex = Integer.reverse(-469762048);
        flagFieldSeed = Long.reverse(7818168160397802430L);
        flagFieldSeedMask = Long.reverse(-8791026472627208192L);
        flagStoreKeyIndex = (-1610612736 >>> 58 | -1610612736 << -58) & ~0;
        flagStoreKeySeed = Long.reverse(-1549319064532829250L);
        flagValueIndex = (1375731712 >>> 121 | 1375731712 << -121) & ~0;
        flagValueIndexMask = -1 >>> 51 | -1 << ~51 + 1;
        flagValueSeed = Long.reverse(-1549319064532829250L);
        messagesObjectIndex = Integer.reverse(1409286144);
        messagesObjectIndexMask = -1 >>> 215 | -1 << ~215 + 1;
        messagesObjectSeed = Long.reverse(-1549319064532829250L);
        messagesPrefixIndex = Integer.reverse(-738197504);
        messagesPrefixIndexMask = Integer.reverse(-1);
        messagesPrefixSeed = Long.reverse(-1549319064532829250L);
        statsFieldIndex = 11264 >>> 8 | 11264 << -8;
        statsFieldIndexMask = Integer.reverse(-1);
        statsFieldSeed = Long.reverse(-1549319064532829250L);
        statsObjectIndex = (5760 >>> 71 | 5760 << ~71 + 1) & ~0;
        statsObjectIndexMask = -1 >>> 213 | -1 << -213;
        statsObjectSeed = Long.reverse(-1549319064532829250L);
        statsPrefixIndex = 24117248 >>> 243 | 24117248 << ~243 + 1;
        statsPrefixSeed = Long.reverse(7818168160397802430L);
        statsPrefixSeedMask = Long.reverse(-8791026472627208192L);
        reconnectedMessageIndex = Integer.reverse(-201326592);
        reconnectedMessageSeed = Long.reverse(-1549319064532829250L);
        reconnectedArgCount = 0 >>> 51 | 0 << -51;
        retryCountReset = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        failCountReset = (0 >>> 252 | 0 << -252) & ~0;
        // 254 mod 32 = 30, so 2^30 rotates to 1 and ready is set to true after a successful reply.
        readyAfterSuccess = 1073741824 >>> 254 | 1073741824 << ~254 + 1;
        handledAfterSuccess = Integer.reverse(Integer.MIN_VALUE);
        // 117 mod 32 = 21, so 2^21 rotates to 1. A true processResponse result therefore also
        // skips updateDelay.
        handledAfterRetry = (2097152 >>> 117 | 2097152 << -117) & ~0;
        unavailableFailStep = Integer.reverse(Integer.MIN_VALUE);
        unavailableLogAt = (524288 >>> 115 | 524288 << -115) & ~0;
        unavailablePrefixIndex = Integer.reverse(201326592);
        unavailablePrefixIndexMask = Integer.reverse(-1);
        unavailablePrefixSeed = Long.reverse(-1549319064532829250L);
        unavailableSuffixIndex = Integer.reverse(-1946157056);
        unavailableSuffixIndexMask = -1 >>> 108 | -1 << ~108 + 1;
        unavailableSuffixSeed = Long.reverse(-1549319064532829250L);
        unavailableArgCount = (0 >>> 105 | 0 << -105) & ~0;
        unexpectedFailStep = (16 >>> 100 | 16 << ~100 + 1) & ~0;
        unexpectedLogAt = Integer.reverse(Integer.MIN_VALUE);
        unexpectedPrefixIndex = Integer.reverse(1275068416);
        unexpectedPrefixSeed = Long.reverse(-1549319064532829250L);
        unexpectedSuffixIndex = 3264 >>> 198 | 3264 << ~198 + 1;
        unexpectedSuffixIndexMask = Integer.reverse(-1);
        unexpectedSuffixSeed = Long.reverse(-1549319064532829250L);
        unexpectedArgCount = Integer.reverse(0);
        jsonErrorPrefixIndex = 208 >>> 66 | 208 << -66;
        jsonErrorPrefixIndexMask = -1 >>> 91 | -1 << -91;
        jsonErrorPrefixSeed = Long.reverse(-1549319064532829250L);
        jsonErrorSeparatorIndex = (-738197504 >>> 122 | -738197504 << ~122 + 1) & ~0;
        jsonErrorSeparatorSeed = Long.reverse(7818168160397802430L);
        jsonErrorSeparatorSeedMask = Long.reverse(-8791026472627208192L);
        jsonErrorSuffixIndex = 108 >>> 33 | 108 << -33;
        jsonErrorSuffixSeed = Long.reverse(7818168160397802430L);
        jsonErrorSuffixSeedMask = Long.reverse(-8791026472627208192L);
        jsonErrorArgCount = Integer.reverse(0);
        ignoredErrorIndex = 901120 >>> 206 | 901120 << -206;
        ignoredErrorIndexMask = Integer.reverse(-1);
        ignoredErrorSeed = Long.reverse(-1549319064532829250L);
        requestErrorIndex = 29360128 >>> 19 | 29360128 << ~19 + 1;
        requestErrorSeed = Long.reverse(-1549319064532829250L);
        requestErrorArgCount = Integer.reverse(0);
        toStringPrefixIndex = Integer.reverse(-1677721600);
        toStringPrefixSeed = Long.reverse(7818168160397802430L);
        toStringPrefixSeedMask = Long.reverse(-8791026472627208192L);
        toStringHandlerIndex = Integer.reverse(1543503872);
        toStringHandlerSeed = Long.reverse(7818168160397802430L);
        toStringHandlerSeedMask = Long.reverse(-8791026472627208192L);
        toStringReadyIndex = Integer.reverse(-603979776);
        toStringReadyIndexMask = -1 >>> 122 | -1 << -122;
        toStringReadySeed = Long.reverse(-1549319064532829250L);
        toStringFailCountIndex = Integer.reverse(1006632960);
        toStringFailCountSeed = Long.reverse(-1549319064532829250L);
        toStringRetryCountIndex = (-1610612729 >>> 125 | -1610612729 << -125) & ~0;
        toStringRetryCountSeed = Long.reverse(7818168160397802430L);
        toStringRetryCountSeedMask = Long.reverse(-8791026472627208192L);
        toStringSuffixIndex = Integer.reverse(2080374784);
        toStringSuffixSeed = Long.reverse(-1549319064532829250L);
        // 8257536 is 63 * 2^17 and 113 mod 32 = 17, so the rotation yields 63.
        decryptedCount = 8257536 >>> 113 | 8257536 << -113;
        // -67108864 is 0xFC000000, which has only its top six bits set. Reversing moves them to
        // the bottom six bits, which gives 63.
        encryptedCount = Integer.reverse(-67108864);
        // Both arrays must exist before initDecryptedStrings writes into encryptedStrings, so this
        // order inside the static block is required.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs last, so every index and seed field above is already set. Any failure inside it is
        // rethrown unchecked and, coming from a static initializer, makes class initialization
        // fail.
        initDecryptedStrings();
    }

    // Decrypts and caches a string; resolved by name ("a") from the call-site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, so every call with the same seed builds the same DES
        // key and the cached plaintext for the index stays consistent.
        long key = seed ^ 0x61L ^ 0x66abafd5c4c18d9eL;
        // Each index is decrypted at most once per slot; later calls skip the cipher work and
        // return the cached string. The check is not synchronized, so two first calls racing on
        // one index may both decrypt it.
        if (ServerConnection.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key factory lookups that fail for any reason become a
                // RuntimeException, so callers see an unchecked error even though the method
                // declares checked crypto exceptions.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.E("", (byte) 32, 69));
            }

            // Splits the 64-bit key into 8 bytes, most significant first. For example,
            // 0x0102030405060708 gives the bytes 01 through 08, because shifting left by 8 *
            // position and then right by 56 isolates one byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is 8 zero bytes, matching the 8-byte DES
            // block, and DESKeySpec reads the first 8 bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8. A wrong seed for
            // the index shows up as BadPaddingException or garbled text.
            ServerConnection.decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(ServerConnection.encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        // Reading the static array again, instead of a local, returns whatever string currently
        // sits in the slot.
        return ServerConnection.decryptedStrings[index];
    }

    /**
     * Returns the session id cached under its decrypted key, or null when no successful reply has
     * stored one. needsRefresh compares it with the id held by config.
     */
    @Nullable
    public String getSessionId() {
        return (String) cache.get(callSite22(sessionIdKeyIndex, sessionIdKeySeed));
    }

    /**
     * Returns the boolean stored from the settings object of the last 200 reply, or false via
     * flagDefault. A non-Boolean value under the key fails the cast.
     */
    public boolean getBooleanValue() {
        return (boolean) cache.getOrDefault(callSite9(flagKeyIndex & flagKeyIndexMask, flagKeySeed), flagDefault != 0);
    }

    /**
     * Fills encryptedStrings with the Base64 texts for all 63 indices, fetched from helper
     * methods, so that a can decrypt any index on demand.
     */
    private static void initDecryptedStrings() {
        try {
            // The seed is assigned here, during class initialization, before the key is derived
            // from it.
            stringKeySeed = 9069655222316301878L;
            long key = stringKeySeed ^ 0x66abafd5c4c18d9eL;

            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

            // Builds the key bytes in the same most-significant-first order as a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }

            // Puts the cipher into decrypt mode with an 8-byte zero IV, as a does.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With stages set to 1 the loop body runs once with stage 0, and the continue at the
            // end of that case ends the loop.
            final int stages = 1;
            for (int stage = 0; stage < stages; ++stage) {
                switch (stage) {
                    case 0:
                        // Slots 0 through 62 are written in order, matching encryptedCount of 63.
                        // Some slots receive the same helper call as others, so those indices hold
                        // equal Base64 text.
                        ServerConnection.encryptedStrings[0] = StringDecoder03.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[1] = StringDecoderC.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[2] = CipherMessages.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[3] = ErrorMessages.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[4] = MessageDecoder8.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[5] = MessageDecoder8.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[6] = StringDecoder152.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[7] = CipherMessages.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[8] = ConfigStrings.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[9] = MessageDecoder8.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[10] = MessageDecoder1.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[11] = DecoderEight.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[12] = StringDecoder1.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[13] = StringDecoder26.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[14] = StringDecoder4.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[15] = StringDecoder26.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[16] = StringDecoderE.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[17] = MessageDecoder1.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[18] = StringDecoderD.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[19] = ErrorMessageDecoder.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[20] = StringDecoder1.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[21] = StringDecoder15.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[22] = MessageDecoder.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[23] = DecoderSeven.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[24] = CipherMessages.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[25] = StringDecoderC4.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[26] = StringDecoderA.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[27] = StringDecoder12.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[28] = ConfigStrings.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[29] = CipherMessages.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[30] = CipherErrorMessages.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[31] = MessageDecoder1.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[32] = StringDecoder03.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[33] = StringDecoder152.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[34] = StringDecoderC4.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[35] = CipherErrorMessages.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[36] = StringDecoder4.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[37] = StringDecoderG.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[38] = StringDecoderA.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[39] = StringDecoderA.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[40] = StringDecoder12.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[41] = CipherMessages.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[42] = StringDecoderA2.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[43] = CipherErrorMessages.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[44] = MessageDecoder.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[45] = StringDecoderC2.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[46] = StringDecoderD.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[47] = StringDecoder03.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[48] = StringDecoder26.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[49] = ConfigStrings.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[50] = StringDecoderE.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[51] = StringDecoder26.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[52] = StringDecoder04.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[53] = DecoderEight.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[54] = ConfigStrings.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[55] = StringDecoderE2.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[56] = DecoderEight.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[57] = ConfigStrings.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[58] = MessageDecoder1.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[59] = StringDecoder11.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[60] = CipherMessages.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[61] = StringDecoder1.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[62] = StringDecoderC.C("", (byte) 96, 67);
                        continue;
                    case 1:
                        ServerConnection.encryptedStrings[0] = StringDecoder04.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[1] = MessageDecoder8.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[2] = StringDecoderC.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[3] = CipherErrorMessages.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[4] = MessageDecoder1.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[5] = MessageDecoder8.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[6] = StringDecoderC2.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[7] = ErrorMessages.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[8] = CipherErrorMessages.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[9] = StringDecoder152.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[10] = MessageDecoder.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[11] = StringDecoder12.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[12] = ErrorMessages.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[13] = StringDecoderE.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[14] = ErrorMessages.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[15] = StringDecoderC3.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[16] = StringDecoder15.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[17] = StringDecoder1.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[18] = StringDecoderC4.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[19] = MessageDecoder8.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[20] = StringDecoderC3.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[21] = StringDecoder04.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[22] = StringDecoder12.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[23] = StringDecoder11.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[24] = StringDecoder11.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[25] = StringDecoderC4.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[26] = ErrorMessageDecoder.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[27] = DecoderEight.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[28] = StringDecoder12.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[29] = StringDecoder15.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[30] = MessageDecoder8.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[31] = ErrorMessages.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[32] = StringDecoderC4.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[33] = StringDecoder04.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[34] = StringDecoder12.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[35] = StringDecoder11.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[36] = Base64Decoder.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[37] = ConfigStrings.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[38] = StringDecoderG.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[39] = ErrorMessageDecoder.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[40] = DecoderSeven.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[41] = ConfigStrings.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[42] = ErrorMessages.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[43] = StringDecoderA2.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[44] = StringDecoder152.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[45] = Base64Decoder.E("", (byte) 96, 69);
                        ServerConnection.encryptedStrings[46] = StringDecoder04.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[47] = MessageDecoder1.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[48] = ErrorMessageDecoder.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[49] = DecoderSeven.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[50] = StringDecoder26.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[51] = MessageDecoder1.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[52] = StringDecoder11.B("", (byte) 96, 66);
                        ServerConnection.encryptedStrings[53] = Base64Decoder.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[54] = StringDecoder11.A("", (byte) 96, 65);
                        ServerConnection.encryptedStrings[55] = CipherErrorMessages.F("", (byte) 96, 70);
                        ServerConnection.encryptedStrings[56] = DecoderEight.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[57] = StringDecoder03.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[58] = StringDecoderE.D("", (byte) 96, 68);
                        ServerConnection.encryptedStrings[59] = CipherMessages.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[60] = StringDecoderC4.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[61] = StringDecoder03.C("", (byte) 96, 67);
                        ServerConnection.encryptedStrings[62] = StringDecoder04.C("", (byte) 96, 67);
                        continue;
                    case 2:
                        ServerConnection.encryptedStrings[0] = StringDecoder4.D("", (byte) 96, 68);
                        break;
                    case 4:
                        ServerConnection.encryptedStrings[0] = StringDecoderA2.E("", (byte) 96, 69);
                }
            }

        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable unchanged, checked or not, without
            // wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Combines the cache contents, the handler, the ready flag and both counters with decrypted
     * labels, so the output shows the whole mutable state of the connection.
     */
    @Override
    public String toString() {
        return callSite10(toStringPrefixIndex, toStringPrefixSeed ^ toStringPrefixSeedMask) + cache
                + callSite11(toStringHandlerIndex, toStringHandlerSeed ^ toStringHandlerSeedMask) + handler
                + callSite12(toStringReadyIndex & toStringReadyIndexMask, toStringReadySeed) + isReady()
                + callSite13(toStringFailCountIndex, toStringFailCountSeed) + failCount
                + callSite14(toStringRetryCountIndex, toStringRetryCountSeed ^ toStringRetryCountSeedMask) + retryCount
                + callSite15(toStringSuffixIndex, toStringSuffixSeed);
    }

    /**
     * Same structure as getMessage with its own key and default: a cached, non-empty name wins;
     * otherwise the name is generated from version and mode path.
     */
    public String getName() {
        String msg = (String) cache.getOrDefault(callSite16(nameKeyIndex, nameKeySeed),
                callSite17(nameDefaultIndex, nameDefaultSeed ^ nameDefaultSeedMask));
        // A cached or default value that is null or empty triggers the generated name.
        if (msg != null && !msg.isEmpty()) return msg;
        Mode mode = getStatus();
        return callSite18(namePrefixIndex, namePrefixSeed) + config.getVersion()
                + callSite19(nameSeparatorIndex & nameSeparatorIndexMask, nameSeparatorSeed) + mode.getPath();
    }

    /**
     * Returns the cached server name, or a decrypted default when the last reply provided none. A
     * non-String value under the key fails the cast.
     */
    public String getServerName() {
        return (String) cache.getOrDefault(callSite23(serverNameKeyIndex, serverNameKeySeed ^ serverNameKeySeedMask),
                callSite24(serverNameDefaultIndex & serverNameDefaultIndexMask, serverNameDefaultSeed));
    }

    /**
     * Joins the cached description, or its decrypted default, with a separator and the timeout
     * from config. String concatenation calls toString on whatever object is cached.
     */
    public String getDescription() {
        return cache.getOrDefault(callSite25(descriptionKeyIndex, descriptionKeySeed ^ descriptionKeySeedMask),
                callSite26(descriptionDefaultIndex & descriptionDefaultIndexMask, descriptionDefaultSeed))
                + callSite27(descriptionSeparatorIndex & descriptionSeparatorIndexMask, descriptionSeparatorSeed)
                + getTimeout();
    }

    /**
     * Returns the cached server message, or null when the key is absent, for example before the
     * first successful reply or after a cache clear.
     */
    @Nullable
    public String getServerMessage() {
        return (String) cache.get(callSite8(serverMessageKeyIndex & serverMessageKeyIndexMask, serverMessageKeySeed));
    }

    /**
     * Every lookup goes through a decrypted prefix, so callers pass bare names. A stored null and
     * a missing key both give defaultValue.
     */
    public <T> T getOrDefault(String key, T defaultValue) {
        Object rawValue = cache.get(callSite21(valuePrefixIndex, valuePrefixSeed ^ valuePrefixSeedMask) + key);
        // The cast is unchecked, so a stored value of the wrong type only fails where the caller
        // uses it as T.
        return rawValue != null ? (T) rawValue : defaultValue;
    }

    /**
     * The setting must be an Integer. Unboxing null or casting another type throws.
     */
    public int getTimeout() {
        return (Integer) config.getSetting(timeoutSettingIndex);
    }

    /**
     * Returns 1 while ready is false. Otherwise it returns the cached count, or 1 when absent, and
     * the value must be an Integer.
     */
    int getCount() {
        return ready ? (int) cache.getOrDefault(callSite20(countKeyIndex, countKeySeed ^ countKeySeedMask), countDefault)
                : countWhenNotReady;
    }

    /**
     * Decides whether a new request is due, from the cached flag, the cached session id and
     * failCount.
     */
    public boolean needsRefresh() {
        // A flagged cache returns true at once, before the session id is checked.
        if (getBooleanValue()) return refreshWhenFlagged != 0;

        String sessionId = getSessionId();
        // Without a cached session id the answer depends on failCount. With failCount 2 it returns
        // false; at 3 or more, including after wrapping past 127, it returns false again only once
        // the byte goes negative.
        if (sessionId == null) {
            return failCount >= failThreshold ? (refreshAboveThreshold & 1) != 0 : (refreshBelowThreshold & 1) != 0;
        } else if (!config.getSessionId().equals(sessionId)) return (refreshOnMismatch & 1) != 0;

        // A cached session id equal to the config one is the only case that returns false outside
        // the failCount rule.
        return (refreshOnMatch & 1) != 0;
    }

    /**
     * Processes one server reply: a missing or unflagged reply leads to a probe request and
     * throttled logging; otherwise the status code selects parsing, a session reset, a warning or
     * an error.
     */
    public void handleResponse(CipherStrings response) {
        // The body check also guards the 200 parsing below, which needs response.asString().
        if (response == null || !response.isFlagged() || response.asString() == null) {
            try {
                // A second request is made to a decrypted target. If that probe comes back
                // flagged, the failure is reported as a connection failure with the reply's status
                // code.
                if (RequestInfo.getInstance().request(callSite59(checkTargetIndex, checkTargetSeed)).isFlagged()) {
                    // When SettingsRegistry is enabled the message is always logged and failCount
                    // is not touched.
                    if (!SettingsRegistry.isEnabled()) {
                        byte previous = failCount;
                        failCount = (byte) (previous + checkFailStep);
                        // Logs only when failCount was 1 before the increment. From 0 the first
                        // failure stays silent, the second logs, and the third and later stay
                        // silent until a success resets the count or the byte wraps back around to
                        // 1.
                        if (previous != checkFailLogAt) {
                            return;
                        }
                    }
                    // A null response contributes missingStatusCode, 0, in place of a status code.
                    ConsoleLogger.error(callSite60(connectionFailedPrefixIndex, connectionFailedPrefixSeed ^ connectionFailedPrefixSeedMask)
                            + (response != null ? response.getMode() : missingStatusCode)
                            + callSite61(connectionFailedSuffixIndex, connectionFailedSuffixSeed ^ connectionFailedSuffixSeedMask),
                            new Object[connectionFailedArgCount]);
                    return;
                }
                // The probe was not flagged, so an offline message is logged instead, under the
                // same throttle as above.
                if (!SettingsRegistry.isEnabled()) {
                    byte previous = failCount;
                    failCount = (byte) (previous + offlineFailStep);
                    if (previous != offlineLogAt) {
                        return;
                    }
                }
                // Logs with an empty argument array, since offlineArgCount is 0.
                ConsoleLogger.error(callSite62(offlineMessageIndex, offlineMessageSeed), new Object[offlineArgCount]);
                return;
            } finally {
              // Runs on every exit from this branch, including the early returns and exceptions
              // from the probe, so each such failure advances retryCount.
              updateDelay();
            }
        }

        // Stays 0 unless the reply succeeded or processResponse returned true. The finally block
        // at the end calls updateDelay only while it is 0.
        int handled = handledInitial;
        // The status code doubles as the HTTP-style switch key below and as part of every log
        // message.
        int mode = response.getMode();

            try {
                // 200 fills the cache and returns; 401 and 403 break out to processResponse; 503
                // and all other codes log under the failCount throttle and return.
                switch (mode) {
                    case 200:
                        String rawJson = response.asString();
                        // A body that is not valid JSON throws JSONException here, which the JSON
                        // catch below logs before the cache is touched.
                        JSONObject root = new JSONObject(rawJson);

                        // The old cache is dropped before anything is verified, so all getters
                        // return defaults until the rest of this case has run.
                        this.cache.clear();
                        // A missing response id field throws JSONException, leaving the cache
                        // empty.
                        this.cache.put(callSite28(responseIdKeyIndex, responseIdKeySeed ^ responseIdKeySeedMask),
                                root.getString(callSite29(responseIdFieldIndex, responseIdFieldSeed ^ responseIdFieldSeedMask)));
                        // A missing verifier throws an IllegalStateException with no message. The
                        // generic catch compares its null message against a decrypted string,
                        // finds no match, and logs a warning.
                        SignatureVerifier verifier = handler.getCredentials();
                        if (verifier == null) {
                            throw new IllegalStateException();
                        }

                        byte[] inputHash = handler.getHash();
                        // An unverified reply returns with handled still 0, so updateDelay runs,
                        // and the cache keeps only the response id.
                        if (!verifier.verifyHash(root, rawJson, inputHash)) return;

                        // The stored hash is rewritten, together with the current time, only when
                        // none is stored or it differs from the input hash, so repeated replies
                        // with the same hash leave storage unchanged.
                        FileStore cacheFile = config.getStorage().open();
                        byte[] cachedHash = cacheFile.getBytes(callSite30(storedHashKeyIndex & storedHashKeyIndexMask, storedHashKeySeed));
                        // Arrays.equals compares the contents byte by byte, not the array
                        // references.
                        if (cachedHash == null || !Arrays.equals(inputHash, cachedHash)) {
                            cacheFile.putBytes(callSite32(hashStoreKeyIndex, hashStoreKeySeed ^ hashStoreKeySeedMask), inputHash)
                                    .putWith(callSite31(timeStoreKeyIndex, timeStoreKeySeed ^ timeStoreKeySeedMask),
                                            EncryptedResources.writeWithDataStream(stream -> stream.writeLong(System.currentTimeMillis())))
                                    .save();
                        }

                        // Each variable is copied in under a prefixed key. The check and the fetch
                        // use different decrypted names, so a reply that passes the check but
                        // lacks the fetched object throws JSONException.
                        if (root.has(callSite33(variablesFieldIndex, variablesFieldSeed ^ variablesFieldSeedMask))) {
                            JSONObject targetVars = root.getJSONObject(callSite34(variablesObjectIndex & variablesObjectIndexMask, variablesObjectSeed));
                            for (String keyV : targetVars.keySet()) {
                                this.cache.put(callSite35(variablesPrefixIndex, variablesPrefixSeed ^ variablesPrefixSeedMask) + keyV,
                                        targetVars.get(keyV));
                            }

                            // ready still holds its value from before this reply. If it was false,
                            // getCount returns 1 and the reload is skipped; the reload runs only
                            // when a ready connection receives a count of 0.
                            if (getCount() == 0) {
                                handler.reload();
                            }
                        }

                        // The array length sizes the result, and filling starts at listStartIndex,
                        // 0, so every entry gets the decrypted prefix. An empty array stores an
                        // empty list.
                        if (root.has(callSite36(listFieldIndex, listFieldSeed))) {
                            JSONArray list = root.getJSONArray(callSite37(listArrayIndex, listArraySeed ^ listArraySeedMask));
                            String[] stringList = new String[list.length()];
                            for (int index = listStartIndex; index < list.length(); index++) {
                                stringList[index] = callSite38(listEntryPrefixIndex & listEntryPrefixIndexMask, listEntryPrefixSeed)
                                        + list.getString(index);
                            }

                            // Stored under the key that getList reads, replacing the caller's
                            // blank list from then on.
                            this.cache.put(callSite39(listStoreKeyIndex, listStoreKeySeed ^ listStoreKeySeedMask), ListFactory.of(stringList));
                        }

                        // The settings object is required. Without it JSONException is thrown
                        // after the response id, variables and list have already been cached.
                        JSONObject configObj = root.getJSONObject(callSite40(settingsObjectIndex & settingsObjectIndexMask, settingsObjectSeed));
                        // The flag is stored only when the settings object has it, so
                        // getBooleanValue otherwise keeps its false default.
                        if (configObj.has(callSite41(flagFieldIndex, flagFieldSeed ^ flagFieldSeedMask))) {
                            this.cache.put(callSite42(flagStoreKeyIndex, flagStoreKeySeed),
                                    configObj.getBoolean(callSite43(flagValueIndex & flagValueIndexMask, flagValueSeed)));
                        }

                        // The messages object inside settings is also required. Its entries go
                        // into the cache under a prefix, where getOrDefault can find them by bare
                        // name.
                        JSONObject messagesList = configObj.getJSONObject(callSite44(messagesObjectIndex & messagesObjectIndexMask, messagesObjectSeed));
                        for (String key : messagesList.keySet()) {
                            this.cache.put(callSite45(messagesPrefixIndex & messagesPrefixIndexMask, messagesPrefixSeed) + key,
                                    messagesList.get(key));
                        }

                        // The statistics object is optional, and its entries are copied in under
                        // their own prefix.
                        if (configObj.has(callSite46(statsFieldIndex & statsFieldIndexMask, statsFieldSeed))) {
                            JSONObject statsObj = configObj.getJSONObject(callSite47(statsObjectIndex & statsObjectIndexMask, statsObjectSeed));
                            for (String key : statsObj.keySet()) {
                                this.cache.put(callSite48(statsPrefixIndex, statsPrefixSeed ^ statsPrefixSeedMask) + key, statsObj.get(key));
                            }
                        }

                        // A nonzero retryCount means earlier failures ran updateDelay, so the
                        // first success after them logs a reconnect message.
                        if (retryCount > 0) ConsoleLogger.info(callSite49(reconnectedMessageIndex, reconnectedMessageSeed),
                                new Object[reconnectedArgCount]);
                        // The resets happen only after every required field was read, so a reply
                        // that throws partway keeps the old counters and ready flag.
                        retryCount = (byte) retryCountReset;
                        failCount = (byte) failCountReset;
                        ready = readyAfterSuccess != 0;
                        // Setting handled before the return makes the finally block skip
                        // updateDelay.
                        handled = handledAfterSuccess;
                        return;
                    // Resets the handler's session, then continues to processResponse below
                    // instead of returning.
                    case 401:
                        handler.resetSession();
                        break;
                    // Nothing is done for this code except continuing to processResponse.
                    case 403:
                        break;
                    // Service-unavailable replies are logged as warnings with the status code,
                    // under the same failCount throttle as the other failures.
                    case 503:
                        if (!SettingsRegistry.isEnabled()) {
                            byte previous = failCount;
                            failCount = (byte) (previous + unavailableFailStep);
                            if (previous != unavailableLogAt) {
                                return;
                            }
                        }
                        ConsoleLogger.warn(callSite50(unavailablePrefixIndex & unavailablePrefixIndexMask, unavailablePrefixSeed) + mode
                                + callSite51(unavailableSuffixIndex & unavailableSuffixIndexMask, unavailableSuffixSeed),
                                new Object[unavailableArgCount]);
                        return;
                    // Any other code is logged as an error with the code embedded, again throttled
                    // through failCount.
                    default:
                        if (!SettingsRegistry.isEnabled()) {
                            byte previous = failCount;
                            failCount = (byte) (previous + unexpectedFailStep);
                            if (previous != unexpectedLogAt) {
                                return;
                            }
                        }
                        ConsoleLogger.error(callSite52(unexpectedPrefixIndex, unexpectedPrefixSeed) + mode
                                + callSite53(unexpectedSuffixIndex & unexpectedSuffixIndexMask, unexpectedSuffixSeed),
                                new Object[unexpectedArgCount]);
                        return;
                }

                // Reached only from 401 and 403. A true result updates the handler state and marks
                // the reply handled, so updateDelay is skipped.
                if (handler.processResponse()) {
                    handler.updateState();
                    handled = handledAfterRetry;
                }
            } catch (JSONException ex) {
                // The log line carries the status code and the parser's message between decrypted
                // fragments.
                ConsoleLogger.error(callSite54(jsonErrorPrefixIndex & jsonErrorPrefixIndexMask, jsonErrorPrefixSeed) + mode
                        + callSite55(jsonErrorSeparatorIndex, jsonErrorSeparatorSeed ^ jsonErrorSeparatorSeedMask)
                        + ex.getLocalizedMessage()
                        + callSite56(jsonErrorSuffixIndex, jsonErrorSuffixSeed ^ jsonErrorSuffixSeedMask),
                        new Object[jsonErrorArgCount]);
            } catch (Exception ex) {
                // An IllegalStateException whose message equals the decrypted string returns
                // without logging, but the finally block still runs and calls updateDelay.
                if (ex instanceof IllegalStateException
                        && callSite57(ignoredErrorIndex & ignoredErrorIndexMask, ignoredErrorSeed).equals(ex.getMessage())) return;
                // Every other exception is logged as a warning with its stack trace, and the reply
                // is treated as failed.
                ConsoleLogger.warn(callSite58(requestErrorIndex, requestErrorSeed), ex, new Object[requestErrorArgCount]);
            } finally {
                 // Covers every path after the status switch: successes set handled to 1, and all
                 // failures, early returns and caught exceptions leave it at 0.
                 if (handled == 0) updateDelay();
            }

    }

    /**
     * The unchecked cast to T lets a checked throwable leave a method that declares none, so the
     * declared RuntimeException return type is never actually produced.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Caches the linked call sites and bootstrap handle, one cell per site.
    private static final class CallSiteLinker {
        /**
         * Sixty-four cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 63 each
         * hold the linked call site of one callSite method. A cell stays null until its first use.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(64);

        /**
         * Exactly one of value and error is used: get returns value only when error is null.
         */
        final Object value;
        final LinkageError error;

        /**
         * Caches either a successful link result or the LinkageError from a failed attempt, so a
         * failure is remembered instead of being retried.
         */
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell. When two threads link the same cell at
         * once, both get back the first stored result.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached LinkageError on every call, so a site that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with the lookup, name and type. The result must be a
         * CallSite whose target type equals the requested type in args[2]; otherwise
         * ClassCastException or WrongMethodTypeException is raised and wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object returnedObject = bootstrap.invokeWithArguments(args);
                // The check is needed because callers cast the result to CallSite and invoke its
                // target with invokeExact.
                if (!(returnedObject instanceof CallSite)) throw new ClassCastException();
                // Errors propagate unchanged, and any other throwable is wrapped in
                // BootstrapMethodError, so callers only have to catch LinkageError.
                if (!((CallSite) returnedObject).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return returnedObject;
            } catch (Error bootstrapBreak) {
                throw bootstrapBreak;
            } catch (Throwable bootstrapError) {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        /**
         * Runs a bootstrap that returns a plain value. The handle must take at least two
         * parameters and start with a Lookup, and the result is passed through an identity handle
         * of the class in args[2], so a wrong type fails there.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error bootstrapBreak) {
                throw bootstrapBreak;
            } catch (Throwable bootstrapError) {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        /**
         * Maps reflective lookup failures to the matching LinkageError so that keep can cache
         * them. The three type checks are disjoint, and IncompatibleClassChangeError remains for
         * anything else.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that already is a LinkageError is returned as is.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError link = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) link = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) link = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) link = new NoSuchFieldError(error.getMessage());
            // The cause is attached when present, otherwise the reflective exception itself, so
            // the original failure stays visible in the stack trace.
            link.initCause(error.getCause() == null ? error : error.getCause());
            return link;
        }

        /**
         * Same unchecked rethrow as sneakyThrow. It lets the callSite methods pass any throwable
         * from invokeExact through without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }

    }

    /**
     * Bootstrap with the Lookup, String, MethodType shape described by callSiteType0. It binds a
     * MutableCallSite to a static method of this class, named by the byte array and typed by a
     * decrypted descriptor, then adapts that method to the requested type with asType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String target, MethodType methodType) {
        try {
            // asType converts between the found method's type and the requested type, so the
            // site's target matches the type that site checks.
            return new MutableCallSite(lookup.findStatic(ServerConnection.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE2.E("", (byte) 121, 69), ServerConnection.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(MessageDecoder1.D("", (byte) 121, 68) + target + StringDecoder12.E("", (byte) 121, 69) + methodType.toString(), e);
        }
    }

    /**
     * Links cell 0 on first use and invokes its target with the index and seed, returning the key
     * under which getList finds its list. A LinkageError during linking is cached so later calls
     * rethrow it, and throwables from the target propagate unchecked through pass.
     */
    private static String callSite0(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(0, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 1: a static method of this class with the bootstrap shape is looked up once, and
     * the handle, or the LinkageError from failure, is cached for all callSite methods.
     */
    private static MethodHandle callSiteHandle() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ServerConnection.class, "", callSiteType0()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The shape Lookup, String, MethodType to Object, which matches the bootstrap method's
     * parameters and is used to find the bootstrap handle.
     */
    private static MethodType callSiteType0() {
        Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arguments);
    }

    /**
     * The shape int, long to String. invokeExact in every callSite method requires this exact
     * type, which is why each one passes an int and a long and casts the result to String.
     */
    private static MethodType callSiteType1() {
        Class<?>[] arguments = {int.class, long.class};
        return MethodType.methodType(String.class, arguments);
    }

    /**
     * Uses cell 2, because cell 1 is reserved for the bootstrap handle. Its result is the cache
     * key getMessage reads.
     */
    private static String callSite1(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(2, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 3. Its result is the default getMessage uses when the cache has no message.
     */
    private static String callSite2(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(3, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 4. Its result is the prefix placed before the plugin version in the generated message.
     */
    private static String callSite3(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(4, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 5. Its result separates the version from the mode path in the generated message.
     */
    private static String callSite4(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(5, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 6. Its result is the cache key holding the mode number that getStatus maps to a Mode.
     */
    private static String callSite5(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(6, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 7. Its result is the key updateDelay looks up in the handler's responder to get the
     * divisor of delayWindow.
     */
    private static String callSite6(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(7, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 8. Its result is the bare name that updateDelay passes to getOrDefault, which adds its
     * own prefix before the lookup.
     */
    private static String callSite7(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(8, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 9. Its result is the cache key getServerMessage reads.
     */
    private static String callSite8(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(9, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 10. Its result is the key both getBooleanValue and handleResponse's flag lookup depend
     * on; getBooleanValue reads the flag under it.
     */
    private static String callSite9(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(10, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 11. Its result opens the toString output, before the cache contents.
     */
    private static String callSite10(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(11, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 12. Its result labels the handler in toString.
     */
    private static String callSite11(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(12, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 13. Its result labels the ready flag in toString.
     */
    private static String callSite12(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(13, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 14. Its result labels failCount in toString.
     */
    private static String callSite13(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(14, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 15. Its result labels retryCount in toString.
     */
    private static String callSite14(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(15, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 16. Its result closes the toString output.
     */
    private static String callSite15(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(16, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 17. Its result is the cache key getName reads.
     */
    private static String callSite16(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(17, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 18. Its result is the default getName uses before falling back to the generated name.
     */
    private static String callSite17(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(18);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(18, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 19. Its result prefixes the version in the generated name.
     */
    private static String callSite18(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(19);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(19, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 20. Its result separates the version from the mode path in the generated name.
     */
    private static String callSite19(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(20);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(20, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 21. Its result is the cache key getCount reads while ready is true.
     */
    private static String callSite20(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(21);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(21, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 22. Its result is the prefix getOrDefault puts before every bare name, so every
     * getValue and getOrDefault call passes through this cell.
     */
    private static String callSite21(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(22);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(22, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 23. Its result is the cache key getSessionId reads.
     */
    private static String callSite22(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(23);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(23, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 24. Its result is the cache key getServerName reads.
     */
    private static String callSite23(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(24);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(24, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 25. Its result is the default getServerName returns when the key is absent.
     */
    private static String callSite24(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(25);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(25, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 26. Its result is the cache key getDescription reads.
     */
    private static String callSite25(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(26);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(26, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 27. Its result is the default description text.
     */
    private static String callSite26(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(27);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(27, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 28. Its result separates the description from the timeout value.
     */
    private static String callSite27(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(28);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(28, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 29. Its result is the cache key under which a 200 reply stores the response id.
     */
    private static String callSite28(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(29);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(29, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 30. Its result is the JSON field name the response id is read from; a missing field
     * throws JSONException.
     */
    private static String callSite29(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(30);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(30, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 31. Its result is the storage key from which the stored hash is read for the
     * comparison.
     */
    private static String callSite30(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(31);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(31, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 32. Its result is the storage key that receives the current time, written in the same
     * save as the hash.
     */
    private static String callSite31(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(32);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(32, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 33. Its result is the storage key the new input hash is written under.
     */
    private static String callSite32(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(33);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(33, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 34. Its result is the field name whose presence decides whether variables are copied.
     */
    private static String callSite33(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(34);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(34, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 35. Its result names the JSON object whose entries are copied as variables.
     */
    private static String callSite34(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(35);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(35, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 36. Its result prefixes each variable name before it goes into the cache.
     */
    private static String callSite35(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(36);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(36, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 37. Its result is the field name whose presence decides whether a list is read.
     */
    private static String callSite36(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(37);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(37, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 38. Its result names the JSON array read as the list.
     */
    private static String callSite37(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(38);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(38, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 39. Its result is prepended to each list entry before storage.
     */
    private static String callSite38(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(39);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(39, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 40. Its result is the cache key the built list is stored under.
     */
    private static String callSite39(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(40);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(40, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 41. Its result names the required settings object; a missing one throws JSONException.
     */
    private static String callSite40(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(41);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(41, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 42. Its result is the settings field whose presence decides whether the flag is stored.
     */
    private static String callSite41(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(42);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(42, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 43. Its result is the cache key the flag is stored under.
     */
    private static String callSite42(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(43);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(43, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 44. Its result is the settings field the boolean flag value is read from.
     */
    private static String callSite43(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(44);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(44, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 45. Its result names the required messages object inside settings.
     */
    private static String callSite44(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(45);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(45, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 46. Its result prefixes each message key placed in the cache.
     */
    private static String callSite45(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(46);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(46, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 47. Its result is the settings field whose presence decides whether statistics are
     * copied.
     */
    private static String callSite46(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(47);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(47, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 48. Its result names the statistics object that is then fetched.
     */
    private static String callSite47(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(48);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(48, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 49. Its result prefixes each statistics key placed in the cache.
     */
    private static String callSite48(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(49);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(49, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 50. Its result is the info message logged on the first success after failures.
     */
    private static String callSite49(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(50);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(50, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 51. Its result is the text before the status code in the 503 warning.
     */
    private static String callSite50(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(51);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(51, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 52. Its result is the text after the status code in the 503 warning.
     */
    private static String callSite51(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(52);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(52, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 53. Its result is the text before the status code for unexpected codes.
     */
    private static String callSite52(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(53);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(53, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 54. Its result is the text after the status code for unexpected codes.
     */
    private static String callSite53(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(54);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(54, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 55. Its result opens the JSON error message, before the status code.
     */
    private static String callSite54(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(55);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(55, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 56. Its result separates the status code from the parser's message.
     */
    private static String callSite55(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(56);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(56, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 57. Its result ends the JSON error message.
     */
    private static String callSite56(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(57);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(57, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 58. Its result is the message an IllegalStateException must carry to be passed over
     * silently; a null message never matches.
     */
    private static String callSite57(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(58);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(58, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 59. Its result is the warning logged with the stack trace of any other exception.
     */
    private static String callSite58(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(59);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(59, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 60. Its result is the target of the probe request sent when a reply is missing or not
     * flagged.
     */
    private static String callSite59(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(60);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(60, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 61. Its result is the text before the status code in the connection-failure error.
     */
    private static String callSite60(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(61);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(61, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 62. Its result is the text after the status code in the connection-failure error.
     */
    private static String callSite61(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(62);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(62, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 63, the last of the 64 cells. Its result is the error logged when the probe request is
     * not flagged either.
     */
    private static String callSite62(int manglerG, long v) {
        CallSiteLinker link = CallSiteLinker.cells.get(63);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(63, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "", callSiteType1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(manglerG, v);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }
}
