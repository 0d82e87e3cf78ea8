/*
 * Keeps one verification session's state: a map of values taken from a signed JSON reply, byte
 * counters for retries and attempts, and a verified flag. handleResponse is the entry point. A 200
 * reply that passes host.getSessionData().verify replaces the map, zeroes both counters and sets
 * verified. Other outcomes either reset the host session or log a warning and run updateState,
 * which may count an attempt and clear verified. Map keys, JSON field names and log text come from
 * siteN helpers; each links a method-handle call site on first use through CallSiteLinkage and
 * invokes it with an (int, long) pair from the static fields, which the static initializer must
 * set, along with the 56-entry string tables, before any helper runs.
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

/**
 * The host supplies the signing secret, session data, session reset and transport settings, while
 * dataStore supplies the version, name and count used in derived strings; nothing in this class
 * synchronizes access to the map or the counters.
 */
public class VerificationSession {

    /**
     * Holds every value from the last accepted reply; it is cleared at the start of each 200
     * reply, so entries from earlier replies never mix with new ones.
     */
    final HashMap<String, Object> values = new HashMap<>();
    final AntiBotContext host;
    final BotPlugin<?> dataStore;
    /**
     * Counts null or unflagged responses; handleResponse adds 1 per such call and checks the value
     * from before the increment to decide whether to log, and needsCheck treats 3 or more as
     * needing a check.
     */
    byte retries;
    /**
     * Advanced by updateState toward the limit it computes; reaching that limit clears verified,
     * and a successful 200 reply sets it back to 0.
     */
    byte attempts;
    /**
     * Set true only at the end of a verified 200 reply and set false by updateState; getAttempts
     * reads the map only while it is true.
     */
    boolean verified;

    /**
     * Only stores the collaborators; the map stays empty and both counters stay at 0 until
     * handleResponse runs, so every getter returns its default before then.
     */
    public VerificationSession(BotPlugin<?> dataStore, AntiBotContext host) {
        this.dataStore = dataStore;
        this.host = host;
    }

    @Nullable
    public <T> T getValue(String key) {
        // Uses the same prefixed lookup as getOr, so an absent entry yields null.
        return getOr(key, null);
    }

    public <T> T getOr(String key, T orElse) {
        // The key actually looked up is the site54 text followed by key, so every read through
        // this method shares that prefix. The cast to T is unchecked: a stored value of another
        // type comes back as is and fails with ClassCastException only where the caller uses it as
        // T, as updateState does when it calls intValue().
        Object stored = values.get(site54(zeroBits & site54IndexMask, site54Key) + key);
        return stored != null ? (T) stored : orElse;
    }

    public String getToken() {
        // Returns the entry under the site6 key, or the site7 text when there is no entry; because
        // each 200 reply clears and refills the map, the token follows the last accepted reply.
        return (String) values.getOrDefault(site6(site6Index, site6Key), site7(site7Index, site7Key));
    }

    @Nullable
    public String getNickname() {
        // The stored nickname is what needsCheck compares with dataStore.getName(); it is read
        // without the getOr prefix.
        return (String) values.get(site45(site45Index, site45Key ^ site45KeyMask));
    }

    @Nullable
    public String getUuid() {
        // Read directly from the map without the getOr prefix, so it is null until a reply stores
        // an entry under the site49 key.
        return (String) values.get(site49(site49Index, site49Key));
    }

    public String getLoginUrl() {
        // A stored non-empty URL wins; a missing entry uses the site9 default, and a null or empty
        // result falls through to the built URL below.
        String customUrl = (String) values.getOrDefault(site8(site8Index & site8IndexMask, site8Key), site9(site9Index, site9Key));
        if (customUrl != null && !customUrl.isEmpty()) {
            return customUrl;
        }

        ConnectionType2 mode = getMode();
        // The built URL joins the site10 text, the dataStore version, the site11 text and the
        // current mode's name, so changing the stored mode ordinal changes the URL.
        return site10(site10Index & site10IndexMask, site10Key) +
                dataStore.getVersion() +
                site11(site11Index, site11Key ^ site11KeyMask) +
                mode.getName();
    }

    public String getFullName() {
        // The stored name, or the site47 text when absent, is joined to the site48 text and to
        // getCount(); getOrDefault returns Object, so string concatenation uses whatever toString
        // the stored value has.
        String name = values.getOrDefault(site46(site46Index, site46Key), site47(site47Index & site47IndexMask, site47Key)) + site48(site48Index, site48Key ^ site48KeyMask) + getCount();
        return name;
    }

    public int getCount() {
        // countIndex is 1, so this reads slot 1 of dataStore and casts it to Integer before
        // unboxing.
        return (Integer) dataStore.get(countIndex);
    }

    public boolean isEnabled() {
        // enabledDefault is 0, so an absent entry means false; a present entry must be a Boolean
        // or the cast throws.
        return (Boolean) values.getOrDefault(site55(site55Index, site55Key ^ site55KeyMask), enabledDefault != 0);
    }

    public boolean isVerified() {
        return verified;
    }

    public ConnectionType2 getMode() {
        // An absent entry falls back to the ordinal of ConnectionType2.DEFAULT; a present entry
        // must be an Integer, and fromOrdinal turns it back into a mode.
        return ConnectionType2.fromOrdinal(((Integer) values.getOrDefault(site53(site53Index, site53Key ^ site53KeyMask), Integer.valueOf(ConnectionType2.DEFAULT.ordinal()))).intValue());
    }

    /**
     * With enabledResult 1, nameMismatchResult 1, nameMatchResult 0, retryLimit 3, overLimitResult
     * 1 and underLimitResult 0, this returns true when enabled. Otherwise it returns true with a
     * stored nickname only if the nickname differs from dataStore.getName(), and with no nickname
     * only once retries is 3 or more. Example: not enabled, no nickname, retries 2 gives false,
     * while retries 3 gives true.
     */
    public boolean needsCheck() {
        if (isEnabled()) {
            return enabledResult != 0;
        } else {
            String stored = getNickname();
            // The & 1 keeps only the low bit of each 0-or-1 constant, turning the int results into
            // booleans inside the nested ternary.
            return stored != null ? !dataStore.getName().equals(stored) ? (nameMismatchResult & 1) != 0 : (nameMatchResult & 1) != 0 : retries >= retryLimit ? (overLimitResult & 1) != 0 : (underLimitResult & 1) != 0;
        }
    }

    public List<String> getList(List<String> orElse) {
        // Unlike getOr, this key carries no prefix; the cast is unchecked, so a non-list entry
        // fails only when the caller reads it as a list of strings.
        return (List<String>) values.getOrDefault(site12(site12Index, site12Key ^ site12KeyMask), orElse);
    }

    /**
     * A null or unflagged response takes the first branch, which always ends in updateState.
     * Otherwise the response code selects a case, and the local handled flag decides in the
     * finally block whether updateState runs. Only a verified 200 reply, or a 401 or 403 while the
     * host still has a session, sets handled to 1 and skips it.
     */
    public void handleResponse(StringVault response) {
        if (response == null || !response.isFlagged()) {
            try {
                // The flag of the value decoded from the site41 text picks which logging rule
                // applies; RequestContext.create().decode runs again on every such call.
                if (RequestContext.create().decode(site41(site41Index, site41Key ^ site41KeyMask)).isFlagged()) {
                    // Outside verbose mode the warning is rate-limited: the old retries value is
                    // kept, retries grows by retryStep (1), and the method returns unless the old
                    // value equals retryThreshold (1). Example: retries 0 to 1 is silent, 1 to 2
                    // logs, and 2 to 3 is silent; the finally block still runs updateState on each
                    // return.
                    if (!DebugSettings.isVerbose()) {
                        byte retries = this.retries;
                        this.retries = (byte) (retries + retryStep);
                        if (retries != retryThreshold) {
                            return;
                        }
                    }
                    // When response is null the logged code is missingCode, which is 0.
                    ConsoleLogger.warn(site42(site42Index, site42Key ^ site42KeyMask) + (response != null ? response.getCode() : missingCode) + site43(site43Index, site43Key ^ site43KeyMask));
                } else {
                    // Here the old value is compared with 0, so only the first failure after a
                    // reset logs: retries 0 to 1 logs, and 1 to 2 stays silent unless verbose mode
                    // is on.
                    if (!DebugSettings.isVerbose()) {
                        byte retries = this.retries;
                        this.retries = (byte) (retries + failureStep);
                        if (retries != 0) {
                            return;
                        }
                    }
                    ConsoleLogger.warn(site44(site44Index, site44Key));
                }
            } finally {
                // Runs on every path of this branch, including the early returns and any exception
                // from decode, so updateState sees each null or unflagged response.
                updateState();
            }
            return;
        }

        // handledDefault is 0; a path sets handled only once it has fully dealt with the reply,
        // and the finally block runs updateState while it is still 0.
        int handled = handledDefault;
        int code = response.getCode();
        try {
            // Only 200, 401 and 403 can get past the switch body; 503 and any unlisted code log
            // and return with handled still 0.
            switch (code) {
                case 200: {
                    String body = response.getMessage();
                    JSONObject object = new JSONObject(body);
                    // The map is cleared before the signature check, so a reply that later fails
                    // verification still replaces all earlier values with the single site13 entry.
                    values.clear();
                    values.put(site13(site13Index, site13Key ^ site13KeyMask), object.getString(site14(site14Index & site14IndexMask, site14Key)));
                    // A missing verifier throws IllegalStateException, which the generic catch
                    // below logs; handled stays 0, so updateState still runs.
                    SignedStringVerifier verifier = host.getSessionData();
                    if (verifier == null) {
                        throw new IllegalStateException();
                    }
                    // Verification receives the parsed object, the raw body text and the host
                    // secret. On failure the method logs the code and returns with handled 0,
                    // leaving verified and both counters as they were, apart from what updateState
                    // then changes.
                    if (!verifier.verify(object, body, host.getSecret())) {
                        ConsoleLogger.warn(site15(site15Index, site15Key ^ site15KeyMask) + code + site16(site16Index, site16Key ^ site16KeyMask));
                        return;
                    }
                    // Settings are optional; each settings field is copied under the site19 prefix
                    // with its JSON value type kept, so later typed reads cast these objects
                    // directly.
                    if (object.has(site17(site17Index, site17Key ^ site17KeyMask))) {
                        JSONObject settings = object.getJSONObject(site18(site18Index, site18Key ^ site18KeyMask));
                        for (String key : settings.keySet()) {
                            values.put(site19(site19Index, site19Key ^ site19KeyMask) + key, settings.get(key));
                        }
                        // verified still holds its value from before this reply, because it is set
                        // only at the end of this case. getAttempts returns 1 while unverified, so
                        // clearSessionId runs only for a session that was verified and whose
                        // freshly loaded entry under the site50 key is 0.
                        if (getAttempts() == 0) {
                            host.clearSessionId();
                        }
                    }
                    // Messages are optional as well; when present they replace any earlier list,
                    // which was already removed by the clear above.
                    if (object.has(site20(site20Index & site20IndexMask, site20Key))) {
                        JSONArray messages = object.getJSONArray(site21(site21Index, site21Key ^ site21KeyMask));
                        String[] array = new String[messages.length()];
                        // firstIndex is 0, so every array slot is filled; each line gets the
                        // site22 text in front of it before ReadOnlyList.of wraps the array.
                        for (int i = firstIndex; i < messages.length(); ++i) {
                            array[i] = site22(site22Index, site22Key ^ site22KeyMask) + messages.getString(i);
                        }
                        values.put(site23(site23Index, site23Key ^ site23KeyMask), ReadOnlyList.of(array));
                    }
                    // Unlike the optional parts, the player body and its inner player object are
                    // read without a has check. If reading them fails with JSONException, the
                    // catch logs it after earlier entries have been stored, and verified is left
                    // as it was.
                    JSONObject playerBody = object.getJSONObject(site24(site24Index, site24Key ^ site24KeyMask));
                    if (playerBody.has(site25(site25Index & site25IndexMask, site25Key))) {
                        values.put(site26(site26Index, site26Key ^ site26KeyMask), playerBody.getBoolean(site27(site27Index & site27IndexMask, site27Key)));
                    }
                    JSONObject player = playerBody.getJSONObject(site28(site28Index & site28IndexMask, site28Key));
                    // Player fields are copied under the site29 prefix; the user fields that
                    // follow use the site32 prefix, so the two sets cannot overwrite each other
                    // unless those prefixes match.
                    for (String key : player.keySet()) {
                        values.put(site29(site29Index, site29Key ^ site29KeyMask) + key, player.get(key));
                    }
                    if (playerBody.has(site30(site30Index, site30Key))) {
                        JSONObject user = playerBody.getJSONObject(site31(site31Index, site31Key));
                        for (String key : user.keySet()) {
                            values.put(site32(site32Index, site32Key ^ site32KeyMask) + key, user.get(key));
                        }
                    }
                    // Success zeroes attempts and retries, sets verified because verifiedFlag is
                    // 1, and sets handled to handledFlag (1) so the finally block skips
                    // updateState.
                    this.attempts = (byte) resetAttempts;
                    this.retries = (byte) resetRetries;
                    this.verified = verifiedFlag != 0;
                    handled = handledFlag;
                    return;
                }
                case 401:
                    // 401 first clears the host's session data, then falls to the session check
                    // below the switch, as 403 does.
                    host.clearSessionData();
                    break;
                case 403:
                    break;
                case 503:
                    // A 503 reply is only logged; with handled still 0, updateState runs in the
                    // finally block.
                    ConsoleLogger.warn(site33(site33Index, site33Key ^ site33KeyMask) + code + site34(site34Index, site34Key ^ site34KeyMask));
                    return;
                default:
                    // Any code not listed is logged between the site35 and site36 texts and then
                    // counted by updateState.
                    ConsoleLogger.warn(site35(site35Index, site35Key) + code + site36(site36Index, site36Key ^ site36KeyMask));
                    return;
            }
            // After 401 or 403, a host that still has a session is reset, and handled becomes
            // sessionHandledFlag (1). Without a session, handled stays 0, so the finally block
            // runs updateState.
            if (host.hasSession()) {
                host.resetSession();
                handled = sessionHandledFlag;
            }
        } catch (JSONException e) {
            // JSON errors are logged with the code and the exception's message between three text
            // pieces; the session keeps whatever the map held when the error occurred.
            ConsoleLogger.warn(site37(site37Index & site37IndexMask, site37Key) + code + site38(site38Index, site38Key ^ site38KeyMask) + e.getLocalizedMessage() + site39(site39Index & site39IndexMask, site39Key));
        } catch (Exception e) {
            // Any other exception, including the IllegalStateException for a missing verifier, is
            // logged together with the exception itself through ConsoleLogger.error.
            ConsoleLogger.error(site40(site40Index, site40Key), e);
        } finally {
            // Runs updateState for every path that left handled at 0, including the returns and
            // both catches.
            if (handled == 0) {
                updateState();
            }
        }
    }

    int getAttempts() {
        // defaultAttempts and unverifiedAttempts are both 1, so the result is 0 only for a
        // verified session whose stored entry under the site50 key is the Integer 0.
        return verified ? ((Integer) values.getOrDefault(site50(site50Index & site50IndexMask, site50Key), Integer.valueOf(defaultAttempts))).intValue() : unverifiedAttempts;
    }

    /**
     * Works out a limit from a divisor in the host transport: base is 960 / divisor, and
     * defaultDivisor 120 gives base 8. The session may override the limit through getOr, but a
     * value below 0 or above base * 4 falls back to base. Example with defaults: a limit of 8 and
     * attempts 7 becomes 8 and clears verified; attempts 8 becomes 9 and clears it again; attempts
     * 9 is left alone because 9 > 8.
     */
    final void updateState() {
        int intValue = host.getTransport().getOr(site51(site51Index, site51Key ^ site51KeyMask), Integer.valueOf(defaultDivisor)).intValue();
        int base = attemptDividend / intValue;
        int maximum = base * limitFactor;
        // getOr puts the site54 prefix before the site52 text, so the override lives among the
        // prefixed entries loaded from a reply.
        int value = getOr(site52(site52Index & site52IndexMask, site52Key), Integer.valueOf(base)).intValue();
        if (value < 0 || value > maximum) {
            value = base;
        }
        // The increment runs only when the first test passes, because && short-circuits, and the
        // compound assignment narrows the sum back to byte. unverifiedFlag is 0, so this sets
        // verified to false.
        if (attempts <= value && (this.attempts += attemptStep) >= value) {
            this.verified = unverifiedFlag != 0;
        }
    }

    @Override
    public String toString() {
        // Places six text pieces from site0 to site5 around the map, host, verified flag and both
        // counters, so the output contains the map's full contents.
        return site0(site0Index, site0Key) + values + site1(site1Index, site1Key ^ site1KeyMask) + host + site2(site2Index & site2IndexMask, site2Key) + isVerified() + site3(site3Index, site3Key ^ site3KeyMask) + retries + site4(site4Index, site4Key ^ site4KeyMask) + attempts + site5(site5Index, site5Key ^ site5KeyMask);
    }

    // Obfuscated index and key parts passed to the string call sites, plus the session's state constants.
    static int site54IndexMask;
    /**
     * Each siteN helper gets an index field and a key field, some also a mask; an IndexMask is
     * ANDed with the index, and a KeyMask is XORed with the key at the call.
     */
    static long site54Key;
    static int site12Index;
    static long site12Key;
    static long site12KeyMask;
    /**
     * 1 after the static initializer; getCount reads this dataStore slot.
     */
    static int countIndex;
    static int site46Index;
    static long site46Key;
    static int site47Index;
    static int site47IndexMask;
    static long site47Key;
    static int site48Index;
    static long site48Key;
    static long site48KeyMask;
    static int site55Index;
    static long site55Key;
    static long site55KeyMask;
    /**
     * 0, so isEnabled treats a missing entry as false.
     */
    static int enabledDefault;
    static int site45Index;
    static long site45Key;
    static long site45KeyMask;
    static int site49Index;
    static long site49Key;
    static int site53Index;
    static long site53Key;
    static long site53KeyMask;
    static int site6Index;
    static long site6Key;
    static int site7Index;
    static long site7Key;
    static int site8Index;
    static int site8IndexMask;
    static long site8Key;
    static int site9Index;
    static long site9Key;
    static int site10Index;
    static int site10IndexMask;
    static long site10Key;
    static int site11Index;
    static long site11Key;
    static long site11KeyMask;
    /**
     * The 0-or-1 results that needsCheck picks between: enabledResult 1, nameMismatchResult 1,
     * nameMatchResult 0, overLimitResult 1 and underLimitResult 0.
     */
    static int enabledResult;
    static int nameMismatchResult;
    static int nameMatchResult;
    /**
     * 3; needsCheck compares retries against it when no nickname is stored.
     */
    static int retryLimit;
    static int overLimitResult;
    static int underLimitResult;
    static int site50Index;
    static int site50IndexMask;
    static long site50Key;
    /**
     * defaultAttempts and unverifiedAttempts are both 1, used by getAttempts.
     */
    static int defaultAttempts;
    static int unverifiedAttempts;
    static int site51Index;
    static long site51Key;
    static long site51KeyMask;
    /**
     * 120, the divisor updateState uses when the transport has no entry.
     */
    static int defaultDivisor;
    /**
     * 960; divided by the divisor it gives the base attempt limit.
     */
    static int attemptDividend;
    /**
     * 4; updateState accepts an override up to base times this factor.
     */
    static int limitFactor;
    static int site52Index;
    static int site52IndexMask;
    static long site52Key;
    /**
     * 1; each qualifying updateState call adds this to attempts.
     */
    static int attemptStep;
    static int unverifiedFlag;
    static int site41Index;
    static long site41Key;
    static long site41KeyMask;
    /**
     * retryStep and retryThreshold are both 1, so the flagged branch logs only when retries was
     * exactly 1 before the increment.
     */
    static int retryStep;
    static int retryThreshold;
    static int site42Index;
    static long site42Key;
    static long site42KeyMask;
    static int missingCode;
    static int site43Index;
    static long site43Key;
    static long site43KeyMask;
    /**
     * 1; the unflagged branch also adds 1 to retries per call.
     */
    static int failureStep;
    static int site44Index;
    static long site44Key;
    /**
     * 0, the starting value of handleResponse's handled flag.
     */
    static int handledDefault;
    static int site13Index;
    static long site13Key;
    static long site13KeyMask;
    static int site14Index;
    static int site14IndexMask;
    static long site14Key;
    static int site15Index;
    static long site15Key;
    static long site15KeyMask;
    static int site16Index;
    static long site16Key;
    static long site16KeyMask;
    static int site17Index;
    static long site17Key;
    static long site17KeyMask;
    static int site18Index;
    static long site18Key;
    static long site18KeyMask;
    static int site19Index;
    static long site19Key;
    static long site19KeyMask;
    static int site20Index;
    static int site20IndexMask;
    static long site20Key;
    static int site21Index;
    static long site21Key;
    static long site21KeyMask;
    static int firstIndex;
    static int site22Index;
    static long site22Key;
    static long site22KeyMask;
    static int site23Index;
    static long site23Key;
    static long site23KeyMask;
    static int site24Index;
    static long site24Key;
    static long site24KeyMask;
    static int site25Index;
    static int site25IndexMask;
    static long site25Key;
    static int site26Index;
    static long site26Key;
    static long site26KeyMask;
    static int site27Index;
    static int site27IndexMask;
    static long site27Key;
    static int site28Index;
    static int site28IndexMask;
    static long site28Key;
    static int site29Index;
    static long site29Key;
    static long site29KeyMask;
    static int site30Index;
    static long site30Key;
    static int site31Index;
    static long site31Key;
    static int site32Index;
    static long site32Key;
    static long site32KeyMask;
    /**
     * resetAttempts and resetRetries are 0; a verified reply writes them into both counters.
     */
    static int resetAttempts;
    static int resetRetries;
    /**
     * verifiedFlag, handledFlag and sessionHandledFlag all work out to 1.
     */
    static int verifiedFlag;
    static int handledFlag;
    static int sessionHandledFlag;
    static int site33Index;
    static long site33Key;
    static long site33KeyMask;
    static int site34Index;
    static long site34Key;
    static long site34KeyMask;
    static int site35Index;
    static long site35Key;
    static int site36Index;
    static long site36Key;
    static long site36KeyMask;
    static int site37Index;
    static int site37IndexMask;
    static long site37Key;
    static int site38Index;
    static long site38Key;
    static long site38KeyMask;
    static int site39Index;
    static int site39IndexMask;
    static long site39Key;
    static int site40Index;
    static long site40Key;
    static int site0Index;
    static long site0Key;
    static int site1Index;
    static long site1Key;
    static long site1KeyMask;
    static int site2Index;
    static int site2IndexMask;
    static long site2Key;
    static int site3Index;
    static long site3Key;
    static long site3KeyMask;
    static int site4Index;
    static long site4Key;
    static long site4KeyMask;
    static int site5Index;
    static long site5Key;
    static long site5KeyMask;
    /**
     * cacheSize and tableSize both work out to 56, one slot per string index.
     */
    private static int cacheSize;
    private static int tableSize;
    static long stringKeySeed;
    /**
     * Integer.reverse(0) is 0; it is set at declaration, and static initializers run in text
     * order, so it is ready before the static block below runs.
     */
    static int zeroBits = Integer.reverse(0);
    /**
     * Holds each string once decrypted; a null slot means that index has not been requested yet.
     */
    static String[] decryptedCache;
    /**
     * Base64 text of each encrypted string, filled by loadStrings and read by a(int, long).
     */
    static String[] encryptedStrings;

    // Links the string call sites to the decryption method a(int, long).
    static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up a static method of this class by the name built from the one-byte array and
            // the descriptor returned by MessageDecoderF.D, adapts it with asType to the requested
            // type, and wraps it in a MutableCallSite, whose target can be swapped later.
            return new MutableCallSite(caller.findStatic(VerificationSession.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoderF.D("", (byte) 18, 68), VerificationSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message contains
            // the requested name and type, with the original exception as its cause.
            throw new RuntimeException(Decryptor.F("", (byte) 18, 70) + name + Decoder15.A("", (byte) 18, 65) + type.toString(), e);
        }
    }

    // Fills the encrypted string table read by a(int, long).
    private static void loadStrings() {
        try {
            stringKeySeed = 4153420942424305506L;
            // The working key is stringKeySeed XORed with a fixed 64-bit mask; the same mask
            // appears in a(int, long).
            long key = stringKeySeed ^ 0xb89daf231c618261L;
            // The cipher and key factory are looked up by the names given in these byte arrays; a
            // failed lookup ends in the catch at the bottom.
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first: shifting left by 8 *
            // position and then right by 56 isolates the byte at that position.
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, and the DES key spec
            // takes the 8 bytes above.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes at 1 the loop runs once, for case 0, which fills slots 0 to 55, every
            // slot of the 56-entry table.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.D("", (byte) 62, 68);
                        encryptedStrings[1] = CharMapper.A("", (byte) 62, 65);
                        encryptedStrings[2] = Decoder15.E("", (byte) 62, 69);
                        encryptedStrings[3] = SymbolTable.F("", (byte) 62, 70);
                        encryptedStrings[4] = ByteShuffler.D("", (byte) 62, 68);
                        encryptedStrings[5] = KeyScrambler.C("", (byte) 62, 67);
                        encryptedStrings[6] = TokenDecoder.B("", (byte) 62, 66);
                        encryptedStrings[7] = SegmentDecoder.E("", (byte) 62, 69);
                        encryptedStrings[8] = ChunkDecoder.F("", (byte) 62, 70);
                        encryptedStrings[9] = CharMapper.B("", (byte) 62, 66);
                        encryptedStrings[10] = SymbolTable.A("", (byte) 62, 65);
                        encryptedStrings[11] = TokenDecoder.B("", (byte) 62, 66);
                        encryptedStrings[12] = MessageDecoderF.B("", (byte) 62, 66);
                        encryptedStrings[13] = BlockDecoder.B("", (byte) 62, 66);
                        encryptedStrings[14] = StreamDecoder.C("", (byte) 62, 67);
                        encryptedStrings[15] = ByteShuffler.C("", (byte) 62, 67);
                        encryptedStrings[16] = FrameDecoder.E("", (byte) 62, 69);
                        encryptedStrings[17] = ChunkDecoder.B("", (byte) 62, 66);
                        encryptedStrings[18] = ValueDecoder.C("", (byte) 62, 67);
                        encryptedStrings[19] = PayloadDecoder.B("", (byte) 62, 66);
                        encryptedStrings[20] = ByteShuffler.F("", (byte) 62, 70);
                        encryptedStrings[21] = Decryptor.F("", (byte) 62, 70);
                        encryptedStrings[22] = TextDecoder.C("", (byte) 62, 67);
                        encryptedStrings[23] = MessageDecoderF.C("", (byte) 62, 67);
                        encryptedStrings[24] = EntryDecoder.E("", (byte) 62, 69);
                        encryptedStrings[25] = FieldDecoder.F("", (byte) 62, 70);
                        encryptedStrings[26] = StreamDecoder.C("", (byte) 62, 67);
                        encryptedStrings[27] = Decoder10.C("", (byte) 62, 67);
                        encryptedStrings[28] = LabelDecoder.A("", (byte) 62, 65);
                        encryptedStrings[29] = StreamDecoder.A("", (byte) 62, 65);
                        encryptedStrings[30] = EntryDecoder.D("", (byte) 62, 68);
                        encryptedStrings[31] = Decoder15.D("", (byte) 62, 68);
                        encryptedStrings[32] = PhraseDecoder.E("", (byte) 62, 69);
                        encryptedStrings[33] = WordDecoder.B("", (byte) 62, 66);
                        encryptedStrings[34] = ByteShuffler.D("", (byte) 62, 68);
                        encryptedStrings[35] = FieldDecoder.C("", (byte) 62, 67);
                        encryptedStrings[36] = LineDecoder.C("", (byte) 62, 67);
                        encryptedStrings[37] = CharMapper.C("", (byte) 62, 67);
                        encryptedStrings[38] = PhraseDecoder.D("", (byte) 62, 68);
                        encryptedStrings[39] = EntryDecoder.D("", (byte) 62, 68);
                        encryptedStrings[40] = WordDecoder.A("", (byte) 62, 65);
                        encryptedStrings[41] = PayloadDecoder.F("", (byte) 62, 70);
                        encryptedStrings[42] = ByteShuffler.B("", (byte) 62, 66);
                        encryptedStrings[43] = BlockDecoder.A("", (byte) 62, 65);
                        encryptedStrings[44] = ChunkDecoder.B("", (byte) 62, 66);
                        encryptedStrings[45] = FrameDecoder.F("", (byte) 62, 70);
                        encryptedStrings[46] = PayloadDecoder.B("", (byte) 62, 66);
                        encryptedStrings[47] = MessageDecoderF.E("", (byte) 62, 69);
                        encryptedStrings[48] = SymbolTable.A("", (byte) 62, 65);
                        encryptedStrings[49] = FieldDecoder.C("", (byte) 62, 67);
                        encryptedStrings[50] = CharMapper.D("", (byte) 62, 68);
                        encryptedStrings[51] = RecordDecoder.C("", (byte) 62, 67);
                        encryptedStrings[52] = ChunkDecoder.B("", (byte) 62, 66);
                        encryptedStrings[53] = RecordDecoder.D("", (byte) 62, 68);
                        encryptedStrings[54] = StreamDecoder.F("", (byte) 62, 70);
                        encryptedStrings[55] = ItemDecoder.E("", (byte) 62, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StreamDecoder.A("", (byte) 62, 65);
                        encryptedStrings[1] = BlockDecoder.C("", (byte) 62, 67);
                        encryptedStrings[2] = PieceDecoder.C("", (byte) 62, 67);
                        encryptedStrings[3] = FragmentDecoder.C("", (byte) 62, 67);
                        encryptedStrings[4] = TextDecoder.E("", (byte) 62, 69);
                        encryptedStrings[5] = ValueDecoder.A("", (byte) 62, 65);
                        encryptedStrings[6] = ValueDecoder.B("", (byte) 62, 66);
                        encryptedStrings[7] = PhraseDecoder.F("", (byte) 62, 70);
                        encryptedStrings[8] = PayloadDecoder.A("", (byte) 62, 65);
                        encryptedStrings[9] = SymbolTable.E("", (byte) 62, 69);
                        encryptedStrings[10] = Decoder15.A("", (byte) 62, 65);
                        encryptedStrings[11] = PhraseDecoder.F("", (byte) 62, 70);
                        encryptedStrings[12] = Decoder15.E("", (byte) 62, 69);
                        encryptedStrings[13] = SymbolTable.F("", (byte) 62, 70);
                        encryptedStrings[14] = LineDecoder.A("", (byte) 62, 65);
                        encryptedStrings[15] = MessageDecoderF.A("", (byte) 62, 65);
                        encryptedStrings[16] = EntryDecoder.A("", (byte) 62, 65);
                        encryptedStrings[17] = SymbolTable.A("", (byte) 62, 65);
                        encryptedStrings[18] = SliceDecoder.B("", (byte) 62, 66);
                        encryptedStrings[19] = BlockDecoder.D("", (byte) 62, 68);
                        encryptedStrings[20] = TextDecoder.D("", (byte) 62, 68);
                        encryptedStrings[21] = SegmentDecoder.F("", (byte) 62, 70);
                        encryptedStrings[22] = SliceDecoder.F("", (byte) 62, 70);
                        encryptedStrings[23] = FragmentDecoder.E("", (byte) 62, 69);
                        encryptedStrings[24] = PhraseDecoder.F("", (byte) 62, 70);
                        encryptedStrings[25] = SliceDecoder.A("", (byte) 62, 65);
                        encryptedStrings[26] = CharMapper.B("", (byte) 62, 66);
                        encryptedStrings[27] = CharMapper.B("", (byte) 62, 66);
                        encryptedStrings[28] = ItemDecoder.B("", (byte) 62, 66);
                        encryptedStrings[29] = ByteShuffler.B("", (byte) 62, 66);
                        encryptedStrings[30] = ValueDecoder.F("", (byte) 62, 70);
                        encryptedStrings[31] = FragmentDecoder.E("", (byte) 62, 69);
                        encryptedStrings[32] = Decoder15.B("", (byte) 62, 66);
                        encryptedStrings[33] = BlockDecoder.F("", (byte) 62, 70);
                        encryptedStrings[34] = SymbolTable.F("", (byte) 62, 70);
                        encryptedStrings[35] = TokenDecoder.D("", (byte) 62, 68);
                        encryptedStrings[36] = Decryptor.F("", (byte) 62, 70);
                        encryptedStrings[37] = PieceDecoder.B("", (byte) 62, 66);
                        encryptedStrings[38] = KeyScrambler.C("", (byte) 62, 67);
                        encryptedStrings[39] = TextDecoder.A("", (byte) 62, 65);
                        encryptedStrings[40] = WordDecoder.C("", (byte) 62, 67);
                        encryptedStrings[41] = PayloadDecoder.F("", (byte) 62, 70);
                        encryptedStrings[42] = SliceDecoder.B("", (byte) 62, 66);
                        encryptedStrings[43] = FragmentDecoder.F("", (byte) 62, 70);
                        encryptedStrings[44] = WordDecoder.B("", (byte) 62, 66);
                        encryptedStrings[45] = SymbolTable.D("", (byte) 62, 68);
                        encryptedStrings[46] = SegmentDecoder.C("", (byte) 62, 67);
                        encryptedStrings[47] = LabelDecoder.B("", (byte) 62, 66);
                        encryptedStrings[48] = PieceDecoder.C("", (byte) 62, 67);
                        encryptedStrings[49] = ChunkDecoder.B("", (byte) 62, 66);
                        encryptedStrings[50] = ChunkDecoder.F("", (byte) 62, 70);
                        encryptedStrings[51] = SliceDecoder.E("", (byte) 62, 69);
                        encryptedStrings[52] = GlyphDecoder.B("", (byte) 62, 66);
                        encryptedStrings[53] = Decoder10.E("", (byte) 62, 69);
                        encryptedStrings[54] = SliceDecoder.F("", (byte) 62, 70);
                        encryptedStrings[55] = StreamDecoder.A("", (byte) 62, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = WordDecoder.B("", (byte) 62, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = LabelDecoder.E("", (byte) 62, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves through rethrow without being wrapped or
            // declared, and so escapes the static initializer that calls this method.
            throw rethrow(t);
        }
    }

    // Decrypts and caches the string at the given index; bootstrap finds this method by its name.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 83 and the same fixed mask loadStrings uses before its
        // bytes are taken.
        key ^= 83L ^ 0xB89DAF231C618261L;
        // Decryption happens only while the cache slot is empty; after that the cached text is
        // returned for that index, whatever key is passed.
        if (decryptedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key factory lookup becomes a RuntimeException with a message
                // from Decoder10.F, and the original exception is not kept as a cause.
                throw new RuntimeException(Decoder10.F("", (byte) 111, 70));
            }
            // Builds the 8 key bytes most significant first, exactly as loadStrings does.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; ++position)
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8 before being cached;
            // a wrong key or padding fails here with one of the declared checked exceptions.
            decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    /**
     * T is inferred as RuntimeException at each call site, and erasure lets the original throwable
     * leave unchanged; the RuntimeException return type exists only so that callers can write
     * throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Gives toString's opening text. It uses cell 0; handle0 owns cell 1, and each siteN with N of
     * 1 or more owns cell N + 1, which is why cells has 57 slots.
     */
    private static String site0(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        // On first use CallSiteLinkage.site runs the handle from handle0 with a fresh lookup, an
        // empty name and type1. A LinkageError from that is stored in the cell instead, so every
        // later call rethrows the same error without trying to link again.
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's type to match the target's type exactly; site() has
            // already checked that the target type equals type1, (int, long) to String.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            // pass rethrows any throwable unchanged, so checked exceptions from the target reach
            // callers without being declared.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves, once, a static method of this class with the given name and type0's signature. A
     * ReflectiveOperationException is turned into a LinkageError by failure, and either kind of
     * failure is kept in cell 1, so get() rethrows it on every later call.
     */
    private static MethodHandle handle0() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(VerificationSession.class, "", type0());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type0() {
        // (Lookup, String, MethodType) returning Object, the same parameter list that bootstrap
        // declares.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType type1() {
        // (int, long) returning String, the shape of every siteN helper and of a(int, long).
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Cell 2; supplies the text placed between the map and the host in toString.
     */
    private static String site1(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3; supplies the text before the verified flag in toString, and its index passes through
     * site2IndexMask, which is -1 and so changes nothing.
     */
    private static String site2(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4; supplies the text before the retries counter in toString.
     */
    private static String site3(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5; supplies the text before the attempts counter in toString.
     */
    private static String site4(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6; supplies the closing text of toString.
     */
    private static String site5(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 7; supplies the map key that getToken reads.
     */
    private static String site6(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 8; supplies the value getToken returns when no token entry exists.
     */
    private static String site7(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 9; supplies the map key of the custom login URL, called with its index masked by -1.
     */
    private static String site8(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 10; supplies the default used when no custom URL is stored; a null or empty result here
     * sends getLoginUrl to the built URL.
     */
    private static String site9(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 11; supplies the first part of the built login URL, which comes before the dataStore
     * version.
     */
    private static String site10(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 12; supplies the text between the version and the mode name in the built login URL.
     */
    private static String site11(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(12, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 13; supplies the key getList reads, with no getOr prefix added.
     */
    private static String site12(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(13, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 14; supplies the key under which a 200 reply stores its string field, the first entry
     * written after the clear.
     */
    private static String site13(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(14, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 15; supplies the JSON field name read with getString and copied under the site13 key.
     */
    private static String site14(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(15, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16; supplies the text before the code in the signature-failure warning.
     */
    private static String site15(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(16, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 17; supplies the text after the code in the signature-failure warning.
     */
    private static String site16(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(17);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(17, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 18; supplies the field name tested with has before the settings object is read.
     */
    private static String site17(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(18);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(18, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 19; supplies the field name read as the settings object.
     */
    private static String site18(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(19);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(19, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 20; supplies the prefix put before each copied settings key, so getOr sees them only if
     * its own prefix matches this one.
     */
    private static String site19(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(20);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(20, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 21; supplies the field name tested with has before the message array is read.
     */
    private static String site20(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(21);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(21, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 22; supplies the field name read as the JSONArray of messages.
     */
    private static String site21(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(22);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(22, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 23; supplies the text placed before every message line.
     */
    private static String site22(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(23);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(23, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 24; supplies the map key for the read-only message list.
     */
    private static String site23(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(24);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(24, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 25; supplies the field name of playerBody, which every 200 reply must contain.
     */
    private static String site24(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(25);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(25, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 26; supplies the field tested on playerBody before its boolean is read.
     */
    private static String site25(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(26);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(26, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 27; supplies the map key for that boolean.
     */
    private static String site26(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(27);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(27, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 28; supplies the field name passed to getBoolean on playerBody.
     */
    private static String site27(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(28);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(28, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 29; supplies the name of the player object inside playerBody, which is read without a
     * has check.
     */
    private static String site28(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(29);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(29, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 30; supplies the prefix put before each player key.
     */
    private static String site29(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(30);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(30, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 31; supplies the field tested on playerBody before the optional user object is read.
     */
    private static String site30(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(31);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(31, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 32; supplies the field name read as the user object.
     */
    private static String site31(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(32);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(32, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 33; supplies the prefix put before each user key.
     */
    private static String site32(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(33);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(33, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 34; supplies the text before the code in the 503 warning.
     */
    private static String site33(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(34);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(34, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 35; supplies the text after the code in the 503 warning.
     */
    private static String site34(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(35);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(35, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 36; supplies the text before the code in the warning for unlisted codes.
     */
    private static String site35(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(36);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(36, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 37; supplies the text after the code in the warning for unlisted codes.
     */
    private static String site36(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(37);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(37, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 38; supplies the opening text of the JSON error warning.
     */
    private static String site37(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(38);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(38, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 39; supplies the text between the code and the exception message in the JSON error
     * warning.
     */
    private static String site38(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(39);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(39, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 40; supplies the text after the exception message in the JSON error warning.
     */
    private static String site39(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(40);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(40, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 41; supplies the message passed to ConsoleLogger.error for exceptions other than
     * JSONException.
     */
    private static String site40(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(41);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(41, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 42; supplies the value handed to RequestContext decode when the response is null or
     * unflagged.
     */
    private static String site41(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(42);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(42, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 43; supplies the text before the code in the flagged-branch warning.
     */
    private static String site42(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(43);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(43, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 44; supplies the text after the code in the flagged-branch warning.
     */
    private static String site43(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(44);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(44, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 45; supplies the whole warning for the unflagged branch, which includes no code.
     */
    private static String site44(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(45);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(45, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 46; supplies the map key of the nickname used by needsCheck.
     */
    private static String site45(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(46);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(46, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 47; supplies the map key of the name used by getFullName.
     */
    private static String site46(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(47);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(47, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 48; supplies the name getFullName uses when none is stored.
     */
    private static String site47(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(48);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(48, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 49; supplies the text between the name and the count in getFullName.
     */
    private static String site48(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(49);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(49, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 50; supplies the map key read by getUuid.
     */
    private static String site49(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(50);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(50, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 51; supplies the map key getAttempts reads while verified.
     */
    private static String site50(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(51);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(51, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 52; supplies the key looked up in the host transport for updateState's divisor.
     */
    private static String site51(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(52);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(52, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 53; supplies the key of the attempt-limit override, read after the site54 prefix.
     */
    private static String site52(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(53);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(53, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 54; supplies the map key of the stored mode ordinal.
     */
    private static String site53(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(54);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(54, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 55; supplies the prefix getOr puts before every key; its index is zeroBits &
     * site54IndexMask, which is 0 & -1 = 0.
     */
    private static String site54(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(55);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(55, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 56, the last slot; supplies the map key of the enabled flag.
     */
    private static String site55(int i0, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(56);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(56, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i0, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * A memo cell that holds either a linked value or the LinkageError from linking, so a failed
     * link fails the same way on every use.
     */
    private static final class CallSiteLinkage {

        /**
         * 57 slots: cell 0 for site0, cell 1 for handle0's method handle, and cells 2 to 56 for
         * site1 to site55.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(57);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a value only into an empty slot, and the slot is then read back,
         * so when two threads link at once both use whichever cell won, and the other value is
         * dropped.
         */
        static CallSiteLinkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new CallSiteLinkage(value, error));
            return cells.get(key);
        }

        /**
         * Throws the stored error when linking failed, otherwise returns the value; the helpers
         * cast it to CallSite or MethodHandle according to the slot.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with the given arguments; the result must be a CallSite
         * whose target type equals args[2], the requested MethodType. Errors pass through as they
         * are, and any other throwable is wrapped in BootstrapMethodError, a LinkageError the
         * siteN helpers store.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object owner = bootstrap.invokeWithArguments(args);
                if (!(owner instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) owner).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return owner;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first being a Lookup, invokes it,
         * then passes the result through an identity handle for the class in args[2], which checks
         * or converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object owner = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(owner);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, each keeping the
         * original message.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the reflective exception's own cause when there is one,
            // else the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow above, kept inside the nested class for the siteN
         * helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    static {
        // x >>> n | x << -n rotates x right by n mod 32, ~n + 1 equals -n, and & ~0 changes
        // nothing. Every IndexMask here works out to -1, since rotating or reversing all one bits
        // gives all one bits, so masking an index leaves it unchanged.
        site54IndexMask = -1 >>> 3 | -1 << -3;
        // The Key and KeyMask longs are bit-reversed constants; the call sites XOR a key with its
        // mask where a mask exists before passing it on.
        site54Key = Long.reverse(-8289301969863457380L);
        site12Index = (262144 >>> 114 | 262144 << -114) & ~0;
        site12Key = Long.reverse(5113410521191138716L);
        site12KeyMask = Long.reverse(-3891110078048108544L);
        // 16777216 is 2^24 and 216 mod 32 is 24, so the right rotation gives 1.
        countIndex = 16777216 >>> 216 | 16777216 << -216;
        site46Index = (268435456 >>> 187 | 268435456 << ~187 + 1) & ~0;
        site46Key = Long.reverse(-8289301969863457380L);
        site47Index = (50331648 >>> 216 | 50331648 << ~216 + 1) & ~0;
        site47IndexMask = -1 >>> 220 | -1 << ~220 + 1;
        site47Key = Long.reverse(-8289301969863457380L);
        site48Index = Integer.reverse(536870912);
        site48Key = Long.reverse(5113410521191138716L);
        site48KeyMask = Long.reverse(-3891110078048108544L);
        site55Index = 655360 >>> 209 | 655360 << -209;
        site55Key = Long.reverse(5113410521191138716L);
        site55KeyMask = Long.reverse(-3891110078048108544L);
        enabledDefault = Integer.reverse(0);
        site45Index = 786432 >>> 113 | 786432 << -113;
        site45Key = Long.reverse(5113410521191138716L);
        site45KeyMask = Long.reverse(-3891110078048108544L);
        site49Index = 7168 >>> 170 | 7168 << ~170 + 1;
        site49Key = Long.reverse(-8289301969863457380L);
        site53Index = (1024 >>> 71 | 1024 << ~71 + 1) & ~0;
        site53Key = Long.reverse(5113410521191138716L);
        site53KeyMask = Long.reverse(-3891110078048108544L);
        site6Index = 2359296 >>> 82 | 2359296 << ~82 + 1;
        site6Key = Long.reverse(-8289301969863457380L);
        site7Index = Integer.reverse(1342177280);
        site7Key = Long.reverse(-8289301969863457380L);
        site8Index = Integer.reverse(-805306368);
        site8IndexMask = -1 >>> 108 | -1 << -108;
        site8Key = Long.reverse(-8289301969863457380L);
        site9Index = Integer.reverse(805306368);
        site9Key = Long.reverse(-8289301969863457380L);
        site10Index = (872415232 >>> 218 | 872415232 << ~218 + 1) & ~0;
        site10IndexMask = Integer.reverse(-1);
        site10Key = Long.reverse(-8289301969863457380L);
        site11Index = (14336 >>> 10 | 14336 << ~10 + 1) & ~0;
        site11Key = Long.reverse(5113410521191138716L);
        site11KeyMask = Long.reverse(-3891110078048108544L);
        // Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0 and gives 1, while
        // Integer.reverse(0) gives 0; most of needsCheck's 0-or-1 results are built this way.
        enabledResult = Integer.reverse(Integer.MIN_VALUE);
        nameMismatchResult = Integer.reverse(Integer.MIN_VALUE);
        nameMatchResult = (0 >>> 175 | 0 << ~175 + 1) & ~0;
        // -1073741824 sets only bits 30 and 31; reversed they land on bits 1 and 0, giving 3.
        retryLimit = Integer.reverse(-1073741824);
        overLimitResult = Integer.reverse(Integer.MIN_VALUE);
        underLimitResult = 0 >>> 0 | 0 << -0;
        site50Index = Integer.reverse(-268435456);
        site50IndexMask = Integer.reverse(-1);
        site50Key = Long.reverse(-8289301969863457380L);
        // 103 mod 32 is 7, and 128 rotated right by 7 is 1.
        defaultAttempts = 128 >>> 103 | 128 << -103;
        unverifiedAttempts = Integer.reverse(Integer.MIN_VALUE);
        site51Index = Integer.reverse(134217728);
        site51Key = Long.reverse(5113410521191138716L);
        site51KeyMask = Long.reverse(-3891110078048108544L);
        // 159 mod 32 is 31, and a right rotation by 31 is a left rotation by 1, so 60 becomes 120.
        defaultDivisor = (60 >>> 159 | 60 << ~159 + 1) & ~0;
        // 1966080 is 960 * 2^11 and 235 mod 32 is 11, so the rotation gives 960, since the
        // left-shifted part overflows to 0.
        attemptDividend = (1966080 >>> 235 | 1966080 << ~235 + 1) & ~0;
        // 234 mod 32 is 10, and 4096 >>> 10 is 4.
        limitFactor = 4096 >>> 234 | 4096 << -234;
        site52Index = Integer.reverse(-2013265920);
        site52IndexMask = Integer.reverse(-1);
        site52Key = Long.reverse(-8289301969863457380L);
        attemptStep = Integer.reverse(Integer.MIN_VALUE);
        unverifiedFlag = Integer.reverse(0);
        site41Index = Integer.reverse(1207959552);
        site41Key = Long.reverse(5113410521191138716L);
        site41KeyMask = Long.reverse(-3891110078048108544L);
        retryStep = Integer.reverse(Integer.MIN_VALUE);
        retryThreshold = Integer.reverse(Integer.MIN_VALUE);
        site42Index = Integer.reverse(-939524096);
        site42Key = Long.reverse(5113410521191138716L);
        site42KeyMask = Long.reverse(-3891110078048108544L);
        missingCode = 0 >>> 15 | 0 << -15;
        site43Index = Integer.reverse(671088640);
        site43Key = Long.reverse(5113410521191138716L);
        site43KeyMask = Long.reverse(-3891110078048108544L);
        failureStep = Integer.reverse(Integer.MIN_VALUE);
        site44Index = Integer.reverse(-1476395008);
        site44Key = Long.reverse(-8289301969863457380L);
        handledDefault = Integer.reverse(0);
        site13Index = 1610612737 >>> 252 | 1610612737 << -252;
        site13Key = Long.reverse(5113410521191138716L);
        site13KeyMask = Long.reverse(-3891110078048108544L);
        site14Index = (753664 >>> 143 | 753664 << -143) & ~0;
        site14IndexMask = -1 >>> 234 | -1 << -234;
        site14Key = Long.reverse(-8289301969863457380L);
        site15Index = Integer.reverse(402653184);
        site15Key = Long.reverse(5113410521191138716L);
        site15KeyMask = Long.reverse(-3891110078048108544L);
        site16Index = (536870915 >>> 189 | 536870915 << ~189 + 1) & ~0;
        site16Key = Long.reverse(5113410521191138716L);
        site16KeyMask = Long.reverse(-3891110078048108544L);
        site17Index = (53248 >>> 11 | 53248 << ~11 + 1) & ~0;
        site17Key = Long.reverse(5113410521191138716L);
        site17KeyMask = Long.reverse(-3891110078048108544L);
        site18Index = Integer.reverse(-671088640);
        site18Key = Long.reverse(5113410521191138716L);
        site18KeyMask = Long.reverse(-3891110078048108544L);
        site19Index = 58720256 >>> 245 | 58720256 << ~245 + 1;
        site19Key = Long.reverse(5113410521191138716L);
        site19KeyMask = Long.reverse(-3891110078048108544L);
        site20Index = Integer.reverse(-1207959552);
        site20IndexMask = -1 >>> 94 | -1 << ~94 + 1;
        site20Key = Long.reverse(-8289301969863457380L);
        site21Index = 491520 >>> 78 | 491520 << -78;
        site21Key = Long.reverse(5113410521191138716L);
        site21KeyMask = Long.reverse(-3891110078048108544L);
        firstIndex = Integer.reverse(0);
        site22Index = Integer.reverse(-134217728);
        site22Key = Long.reverse(5113410521191138716L);
        site22KeyMask = Long.reverse(-3891110078048108544L);
        site23Index = (16 >>> 191 | 16 << -191) & ~0;
        site23Key = Long.reverse(5113410521191138716L);
        site23KeyMask = Long.reverse(-3891110078048108544L);
        site24Index = 134217729 >>> 251 | 134217729 << ~251 + 1;
        site24Key = Long.reverse(5113410521191138716L);
        site24KeyMask = Long.reverse(-3891110078048108544L);
        site25Index = 17825792 >>> 243 | 17825792 << ~243 + 1;
        site25IndexMask = Integer.reverse(-1);
        site25Key = Long.reverse(-8289301969863457380L);
        site26Index = Integer.reverse(-1006632960);
        site26Key = Long.reverse(5113410521191138716L);
        site26KeyMask = Long.reverse(-3891110078048108544L);
        site27Index = 603979776 >>> 24 | 603979776 << -24;
        site27IndexMask = (-1 >>> 68 | -1 << ~68 + 1) & ~0;
        site27Key = Long.reverse(-8289301969863457380L);
        site28Index = (19398656 >>> 83 | 19398656 << -83) & ~0;
        site28IndexMask = -1 >>> 230 | -1 << ~230 + 1;
        site28Key = Long.reverse(-8289301969863457380L);
        site29Index = 304 >>> 131 | 304 << ~131 + 1;
        site29Key = Long.reverse(5113410521191138716L);
        site29KeyMask = Long.reverse(-3891110078048108544L);
        site30Index = Integer.reverse(-469762048);
        site30Key = Long.reverse(-8289301969863457380L);
        site31Index = Integer.reverse(335544320);
        site31Key = Long.reverse(-8289301969863457380L);
        site32Index = Integer.reverse(-1811939328);
        site32Key = Long.reverse(5113410521191138716L);
        site32KeyMask = Long.reverse(-3891110078048108544L);
        resetAttempts = Integer.reverse(0);
        resetRetries = Integer.reverse(0);
        verifiedFlag = Integer.reverse(Integer.MIN_VALUE);
        // 65536 is 2^16 and 144 mod 32 is 16, so handledFlag is 1; the next line rotates 2^23 by
        // 183 mod 32 = 23, which also gives 1.
        handledFlag = 65536 >>> 144 | 65536 << ~144 + 1;
        sessionHandledFlag = (8388608 >>> 183 | 8388608 << ~183 + 1) & ~0;
        site33Index = Integer.reverse(1409286144);
        site33Key = Long.reverse(5113410521191138716L);
        site33KeyMask = Long.reverse(-3891110078048108544L);
        site34Index = (344 >>> 67 | 344 << -67) & ~0;
        site34Key = Long.reverse(5113410521191138716L);
        site34KeyMask = Long.reverse(-3891110078048108544L);
        site35Index = (1441792 >>> 47 | 1441792 << ~47 + 1) & ~0;
        site35Key = Long.reverse(-8289301969863457380L);
        site36Index = Integer.reverse(-1275068416);
        site36Key = Long.reverse(5113410521191138716L);
        site36KeyMask = Long.reverse(-3891110078048108544L);
        site37Index = 12058624 >>> 146 | 12058624 << ~146 + 1;
        site37IndexMask = (-1 >>> 159 | -1 << -159) & ~0;
        site37Key = Long.reverse(-8289301969863457380L);
        site38Index = Integer.reverse(-201326592);
        site38Key = Long.reverse(5113410521191138716L);
        site38KeyMask = Long.reverse(-3891110078048108544L);
        site39Index = (393216 >>> 77 | 393216 << -77) & ~0;
        site39IndexMask = Integer.reverse(-1);
        site39Key = Long.reverse(-8289301969863457380L);
        site40Index = (12544 >>> 8 | 12544 << ~8 + 1) & ~0;
        site40Key = Long.reverse(-8289301969863457380L);
        site0Index = (3276800 >>> 240 | 3276800 << ~240 + 1) & ~0;
        site0Key = Long.reverse(-8289301969863457380L);
        site1Index = (835584 >>> 238 | 835584 << -238) & ~0;
        site1Key = Long.reverse(5113410521191138716L);
        site1KeyMask = Long.reverse(-3891110078048108544L);
        site2Index = (13312 >>> 8 | 13312 << -8) & ~0;
        site2IndexMask = -1 >>> 70 | -1 << ~70 + 1;
        site2Key = Long.reverse(-8289301969863457380L);
        site3Index = (27787264 >>> 83 | 27787264 << -83) & ~0;
        site3Key = Long.reverse(5113410521191138716L);
        site3KeyMask = Long.reverse(-3891110078048108544L);
        site4Index = Integer.reverse(1811939328);
        site4Key = Long.reverse(5113410521191138716L);
        site4KeyMask = Long.reverse(-3891110078048108544L);
        site5Index = (450560 >>> 141 | 450560 << -141) & ~0;
        site5Key = Long.reverse(5113410521191138716L);
        site5KeyMask = Long.reverse(-3891110078048108544L);
        // 101 mod 32 is 5, and 1792 >>> 5 is 56.
        cacheSize = (1792 >>> 101 | 1792 << ~101 + 1) & ~0;
        // 469762048 sets bits 26 to 28; reversed they land on bits 3 to 5, giving 56, the number
        // of slots loadStrings fills.
        tableSize = Integer.reverse(469762048);
        // Both arrays must exist before loadStrings runs, because it writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        // Runs last, so every field above is set before any string can be requested.
        loadStrings();
    }
}
