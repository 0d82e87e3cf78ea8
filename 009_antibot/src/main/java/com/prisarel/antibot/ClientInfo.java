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

import lombok.Generated;

public class ClientInfo {

    private static long string34Salt;
    private static int string19Mask;
    private static long string20Key;
    private static long string45Key;
    private static long string57Salt;
    private static String[] encodedTable;
    private static long string23Key;
    private static long string51Key;
    private static long string21Key;
    private static long string56Key;
    private static int activeRetryStep;
    private static int inactiveRetryStep;
    private static int string10Mask;
    private static int string18Index;
    private static long string0Key;
    private static int string42Index;
    private static long string37Key;
    private static long string34Key;
    private static int string13Index;
    private static int string18Mask;
    private static int string39Index;
    private static int handledOnSuccess;
    private static int string48Index;
    private static long string12Key;
    private static long string29Key;
    private final ClientState state;
    private static int skipIncrement;
    private static long string53Key;
    private static int string27Index;
    private static int string12Index;
    private static int string41Index;
    private static int decodedTableSize;
    private static int versionMismatchResult;
    private static int string0Index;
    private static long string19Key;
    private static long string33Salt;
    private static int string20Index;
    private static int string43Index = 0 >>> 29 | 0 << -29;
    private static int string2Index;
    private static int encodedTableSize;
    private static long string24Key;
    private static int string25Mask;
    private static long string50Key;
    private static int string47Index;
    private static long string11Salt;
    private static long string4Key;
    private static long string17Salt;
    private static long string25Key;
    private static int string33Index;
    private static int string34Index;
    private static int skipCountReset;
    private static int string37Index;
    private static long string2Key;
    private static int string50Index;
    private static long string28Key;
    private static int unavailableRetryStep;
    private static int string24Index;
    private static int string40Index;
    private static int string11Index;
    private static int string21Mask;
    private static long string6Key;
    private static long string48Salt;
    private static int activeRetryLimit;
    private static int flaggedResult;
    private static long string40Key;
    private static long string36Key;
    private static long string16Key;
    private static int string56Index;
    private static int string37Mask;
    private static int string23Index;
    private static long string52Key;
    private static int string3Index;
    private static long string54Salt;
    private static long string7Key;
    private static long string24Salt;
    private static long string1Salt;
    private static long string18Key;
    private static long string3Key;
    private static int string22Index;
    private static long string10Key;
    private final HashMap<String, Object> values = new HashMap<>();
    private static long string39Key;
    private static long string54Key;
    private static int string17Index;
    private static long string1Key;
    private static int retriedResult;
    private static long string35Key;
    private static int string30Mask;
    private static long string46Key;
    private static int string38Index;
    private static long string22Key;
    private boolean ready;
    private static int string51Mask;
    private static long string52Salt;
    private static int string54Index;
    private static long string14Salt;
    private static int string15Mask;
    private static int string26Index;
    private static int unknownRetryLimit;
    private static int string2Mask;
    private static long string26Salt;
    private static int handledInitial;
    private static long string13Salt;
    private static int retryCountReset;
    private static long string14Key;
    private static long string27Key;
    private static int string21Index;
    private static int string28Mask;
    private static int string36Index;
    private static long string49Key;
    private static int string52Index;
    private static int string29Index;
    private static long string47Key;
    private static long string12Salt;
    private static int string44Index;
    private static int versionMatchResult;
    private static long string48Key;
    private static long string39Salt;
    private static int handledOnVerification;
    private static int readyOnSuccess;
    private static long string32Salt;
    private static long string8Key;
    private static long string26Key;
    private static int limitOption;
    private static int string4Index;
    private static int missingStatus;
    private static long string32Key;
    private static long string5Salt;
    private static int retryLimitWhenNotReady;
    private static int string9Index;
    private static int string19Index;
    private static long string11Key;
    private static long string7Salt;
    private static int string45Index;
    private static int string10Index;
    private static int string53Mask;
    private static int string1Index;
    private static long string50Salt;
    private static int string46Mask;
    private static int string30Index;
    private static int flagDefault;
    private static long string30Key;
    private static int string53Index;
    private static int string35Index;
    private static int readyAfterSkips;
    private static long string9Salt;
    private static int string55Index;
    private byte retryCount;
    private static int string41Mask;
    private static long string42Key;
    private static int string51Index;
    private static long string9Key;
    private static int inactiveRetryLimit;
    private static long string57Key;
    private static int string20Mask;
    private static int string31Mask;
    private static int string15Index;
    private static long string22Salt;
    private static int skipWindow;
    private static long string31Key;
    private static int string28Index;
    private static int unknownRetryStep;
    private static int skipFactor;
    private static int string46Index;
    private static long string5Key;
    private static long string33Key;
    private static int string40Mask;
    private static String[] decodedTable;
    private static int retryThreshold;
    private static int string32Index;
    private static int arrayStart;
    private static long string43Key = Long.reverse(2748906218501721949L);
    private static long string44Salt;
    private static long stringKey;
    private static long string41Key;
    private static int string57Index;
    private static int string7Index;
    private static long string55Key;
    private static int string16Index;
    private static int freshResult;
    private final PluginWrapper<?> plugin;
    private static long string44Key;
    private static int string25Index;
    private static int string8Index;
    private static long string43Salt = Long.reverse(-5332261958806667264L);
    private static int string5Index;
    private static long string17Key;
    private static long string38Key;
    private static long string4Salt;
    private static long string15Key;
    private static long string13Key;
    private static int string6Index;
    private static long string0Salt;
    private static int string14Index;
    private static int string31Index;
    private static int defaultDurationSeconds;
    private static int unavailableRetryLimit;
    private byte skipCount;
    private static long string3Salt;
    private static long string8Salt;
    private static long string47Salt;
    private static int string49Index;
    private static long string35Salt;
    private static int retryLimitDefault;

    static {
        string57Index = (64 >>> 166 | 64 << -166) & ~0;
        string57Key = Long.reverse(2748906218501721949L);
        string57Salt = Long.reverse(-5332261958806667264L);
        limitOption = (1073741824 >>> 62 | 1073741824 << ~62 + 1) & ~0;
        string50Index = (1 >>> 63 | 1 << -63) & ~0;
        string50Key = Long.reverse(2748906218501721949L);
        string50Salt = Long.reverse(-5332261958806667264L);
        string51Index = Integer.reverse(-1073741824);
        string51Mask = -1 >>> 8 | -1 << -8;
        string51Key = Long.reverse(-8059732887187468451L);
        string52Index = Integer.reverse(536870912);
        string52Key = Long.reverse(2748906218501721949L);
        string52Salt = Long.reverse(-5332261958806667264L);
        string49Index = Integer.reverse(-1610612736);
        string49Key = Long.reverse(-8059732887187468451L);
        flagDefault = Integer.reverse(0);
        string35Index = 48 >>> 3 | 48 << ~3 + 1;
        string35Key = Long.reverse(2748906218501721949L);
        string35Salt = Long.reverse(-5332261958806667264L);
        string36Index = (112 >>> 100 | 112 << ~100 + 1) & ~0;
        string36Key = Long.reverse(-8059732887187468451L);
        string46Index = Integer.reverse(268435456);
        string46Mask = (-1 >>> 225 | -1 << ~225 + 1) & ~0;
        string46Key = Long.reverse(-8059732887187468451L);
        string44Index = (-1879048192 >>> 252 | -1879048192 << ~252 + 1) & ~0;
        string44Key = Long.reverse(2748906218501721949L);
        string44Salt = Long.reverse(-5332261958806667264L);
        string45Index = (640 >>> 70 | 640 << -70) & ~0;
        string45Key = Long.reverse(-8059732887187468451L);
        string53Index = Integer.reverse(-805306368);
        string53Mask = Integer.reverse(-1);
        string53Key = Long.reverse(-8059732887187468451L);
        string54Index = 12 >>> 128 | 12 << -128;
        string54Key = Long.reverse(2748906218501721949L);
        string54Salt = Long.reverse(-5332261958806667264L);
        string55Index = Integer.reverse(-1342177280);
        string55Key = Long.reverse(-8059732887187468451L);
        string56Index = Integer.reverse(1879048192);
        string56Key = Long.reverse(-8059732887187468451L);
        flaggedResult = (16777216 >>> 216 | 16777216 << ~216 + 1) & ~0;
        versionMismatchResult = (4 >>> 2 | 4 << ~2 + 1) & ~0;
        versionMatchResult = Integer.reverse(0);
        retryThreshold = Integer.reverse(-1073741824);
        retriedResult = (16384 >>> 174 | 16384 << ~174 + 1) & ~0;
        freshResult = Integer.reverse(0);
        string34Index = Integer.reverse(-268435456);
        string34Key = Long.reverse(2748906218501721949L);
        string34Salt = Long.reverse(-5332261958806667264L);
        retryLimitDefault = 1024 >>> 42 | 1024 << -42;
        retryLimitWhenNotReady = Integer.reverse(Integer.MIN_VALUE);
        string47Index = 2048 >>> 39 | 2048 << ~39 + 1;
        string47Key = Long.reverse(2748906218501721949L);
        string47Salt = Long.reverse(-5332261958806667264L);
        defaultDurationSeconds = Integer.reverse(503316480);
        skipWindow = Integer.reverse(62914560);
        skipFactor = Integer.reverse(536870912);
        string48Index = 17825792 >>> 180 | 17825792 << -180;
        string48Key = Long.reverse(2748906218501721949L);
        string48Salt = Long.reverse(-5332261958806667264L);
        skipIncrement = 134217728 >>> 123 | 134217728 << ~123 + 1;
        readyAfterSkips = Integer.reverse(0);
        string30Index = (4608 >>> 232 | 4608 << -232) & ~0;
        string30Mask = Integer.reverse(-1);
        string30Key = Long.reverse(-8059732887187468451L);
        activeRetryStep = 65536 >>> 112 | 65536 << -112;
        activeRetryLimit = Integer.reverse(Integer.MIN_VALUE);
        string31Index = (77824 >>> 108 | 77824 << -108) & ~0;
        string31Mask = -1 >>> 50 | -1 << ~50 + 1;
        string31Key = Long.reverse(-8059732887187468451L);
        missingStatus = Integer.reverse(0);
        string32Index = (320 >>> 68 | 320 << -68) & ~0;
        string32Key = Long.reverse(2748906218501721949L);
        string32Salt = Long.reverse(-5332261958806667264L);
        inactiveRetryStep = Integer.reverse(Integer.MIN_VALUE);
        inactiveRetryLimit = Integer.reverse(Integer.MIN_VALUE);
        string33Index = Integer.reverse(-1476395008);
        string33Key = Long.reverse(2748906218501721949L);
        string33Salt = Long.reverse(-5332261958806667264L);
        handledInitial = Integer.reverse(0);
        string0Index = Integer.reverse(1744830464);
        string0Key = Long.reverse(2748906218501721949L);
        string0Salt = Long.reverse(-5332261958806667264L);
        string1Index = Integer.reverse(-402653184);
        string1Key = Long.reverse(2748906218501721949L);
        string1Salt = Long.reverse(-5332261958806667264L);
        string2Index = Integer.reverse(402653184);
        string2Mask = -1 >>> 187 | -1 << ~187 + 1;
        string2Key = Long.reverse(-8059732887187468451L);
        string3Index = Integer.reverse(-1744830464);
        string3Key = Long.reverse(2748906218501721949L);
        string3Salt = Long.reverse(-5332261958806667264L);
        string4Index = (6656 >>> 72 | 6656 << ~72 + 1) & ~0;
        string4Key = Long.reverse(2748906218501721949L);
        string4Salt = Long.reverse(-5332261958806667264L);
        string5Index = Integer.reverse(-671088640);
        string5Key = Long.reverse(2748906218501721949L);
        string5Salt = Long.reverse(-5332261958806667264L);
        string6Index = Integer.reverse(939524096);
        string6Key = Long.reverse(-8059732887187468451L);
        string7Index = Integer.reverse(-1207959552);
        string7Key = Long.reverse(2748906218501721949L);
        string7Salt = Long.reverse(-5332261958806667264L);
        string8Index = Integer.reverse(2013265920);
        string8Key = Long.reverse(2748906218501721949L);
        string8Salt = Long.reverse(-5332261958806667264L);
        string9Index = Integer.reverse(-134217728);
        string9Key = Long.reverse(2748906218501721949L);
        string9Salt = Long.reverse(-5332261958806667264L);
        arrayStart = Integer.reverse(0);
        string10Index = 1024 >>> 165 | 1024 << ~165 + 1;
        string10Mask = -1 >>> 153 | -1 << ~153 + 1;
        string10Key = Long.reverse(-8059732887187468451L);
        string11Index = Integer.reverse(-2080374784);
        string11Key = Long.reverse(2748906218501721949L);
        string11Salt = Long.reverse(-5332261958806667264L);
        string12Index = Integer.reverse(1140850688);
        string12Key = Long.reverse(2748906218501721949L);
        string12Salt = Long.reverse(-5332261958806667264L);
        string13Index = (-1946157056 >>> 26 | -1946157056 << ~26 + 1) & ~0;
        string13Key = Long.reverse(2748906218501721949L);
        string13Salt = Long.reverse(-5332261958806667264L);
        string14Index = Integer.reverse(603979776);
        string14Key = Long.reverse(2748906218501721949L);
        string14Salt = Long.reverse(-5332261958806667264L);
        string15Index = Integer.reverse(-1543503872);
        string15Mask = Integer.reverse(-1);
        string15Key = Long.reverse(-8059732887187468451L);
        string16Index = Integer.reverse(1677721600);
        string16Key = Long.reverse(-8059732887187468451L);
        string17Index = 939524097 >>> 59 | 939524097 << ~59 + 1;
        string17Key = Long.reverse(2748906218501721949L);
        string17Salt = Long.reverse(-5332261958806667264L);
        string18Index = (640 >>> 132 | 640 << -132) & ~0;
        string18Mask = -1 >>> 129 | -1 << -129;
        string18Key = Long.reverse(-8059732887187468451L);
        string19Index = 21495808 >>> 147 | 21495808 << -147;
        string19Mask = -1 >>> 244 | -1 << -244;
        string19Key = Long.reverse(-8059732887187468451L);
        string20Index = 672 >>> 196 | 672 << ~196 + 1;
        string20Mask = (-1 >>> 45 | -1 << -45) & ~0;
        string20Key = Long.reverse(-8059732887187468451L);
        string21Index = Integer.reverse(-738197504);
        string21Mask = -1 >>> 59 | -1 << ~59 + 1;
        string21Key = Long.reverse(-8059732887187468451L);
        skipCountReset = Integer.reverse(0);
        retryCountReset = Integer.reverse(0);
        readyOnSuccess = Integer.reverse(Integer.MIN_VALUE);
        handledOnSuccess = Integer.reverse(Integer.MIN_VALUE);
        handledOnVerification = 256 >>> 200 | 256 << ~200 + 1;
        unavailableRetryStep = Integer.reverse(Integer.MIN_VALUE);
        unavailableRetryLimit = Integer.reverse(Integer.MIN_VALUE);
        string22Index = 46137344 >>> 84 | 46137344 << ~84 + 1;
        string22Key = Long.reverse(2748906218501721949L);
        string22Salt = Long.reverse(-5332261958806667264L);
        string23Index = 92160 >>> 203 | 92160 << ~203 + 1;
        string23Key = Long.reverse(-8059732887187468451L);
        unknownRetryStep = (16777216 >>> 56 | 16777216 << -56) & ~0;
        unknownRetryLimit = (1073741824 >>> 190 | 1073741824 << ~190 + 1) & ~0;
        string24Index = Integer.reverse(1946157056);
        string24Key = Long.reverse(2748906218501721949L);
        string24Salt = Long.reverse(-5332261958806667264L);
        string25Index = Integer.reverse(-201326592);
        string25Mask = (-1 >>> 243 | -1 << -243) & ~0;
        string25Key = Long.reverse(-8059732887187468451L);
        string26Index = 201326592 >>> 182 | 201326592 << -182;
        string26Key = Long.reverse(2748906218501721949L);
        string26Salt = Long.reverse(-5332261958806667264L);
        string27Index = Integer.reverse(-1946157056);
        string27Key = Long.reverse(-8059732887187468451L);
        string28Index = (50 >>> 32 | 50 << -32) & ~0;
        string28Mask = -1 >>> 31 | -1 << ~31 + 1;
        string28Key = Long.reverse(-8059732887187468451L);
        string29Index = 26112 >>> 137 | 26112 << ~137 + 1;
        string29Key = Long.reverse(-8059732887187468451L);
        string37Index = Integer.reverse(738197504);
        string37Mask = -1 >>> 92 | -1 << ~92 + 1;
        string37Key = Long.reverse(-8059732887187468451L);
        string38Index = Integer.reverse(-1409286144);
        string38Key = Long.reverse(-8059732887187468451L);
        string39Index = 1728 >>> 101 | 1728 << -101;
        string39Key = Long.reverse(2748906218501721949L);
        string39Salt = Long.reverse(-5332261958806667264L);
        string40Index = 3520 >>> 230 | 3520 << ~230 + 1;
        string40Mask = Integer.reverse(-1);
        string40Key = Long.reverse(-8059732887187468451L);
        string41Index = Integer.reverse(469762048);
        string41Mask = -1 >>> 141 | -1 << -141;
        string41Key = Long.reverse(-8059732887187468451L);
        string42Index = (536870919 >>> 125 | 536870919 << ~125 + 1) & ~0;
        string42Key = Long.reverse(-8059732887187468451L);
        decodedTableSize = 1073741831 >>> 61 | 1073741831 << ~61 + 1;
        encodedTableSize = Integer.reverse(1543503872);
        decodedTable = new String[decodedTableSize];
        encodedTable = new String[encodedTableSize];
        initEncodedStrings();
    }

    @Nullable
    public <T> T get(String key) {
        return getOrDefault(key, null);
    }

    public void handleReply(EncryptedStrings response) {
        if (response != null && response.isActive() && response.asString() != null) {
            // counters are updated in the finally block unless this is set to a non-zero value
            int handled = handledInitial;
            int responseCode = response.getStatus();
            try {
                switch (responseCode) {
                    case 200: {
                        String strBody = response.asString();
                        JSONObject body = new JSONObject(strBody);
                        values.clear();

                        values.put(decodeString0(string0Index, string0Key ^ string0Salt),
                                body.getString(decodeString1(string1Index, string1Key ^ string1Salt)));

                        ResponseValidator local = state.getToken();
                        if (local == null) {
                            throw new IllegalStateException();
                        }

                        byte[] payload = state.getPayload();
                        if (!local.verify(body, strBody, payload)) {
                            return;
                        }

                        ConfigStore store = plugin.getStorage().getStore();
                        byte[] read = store.read(decodeString2(string2Index & string2Mask, string2Key));
                        if (read == null || !Arrays.equals(payload, read)) {
                            store.write(decodeString3(string3Index, string3Key ^ string3Salt), payload);
                            store.write(decodeString4(string4Index, string4Key ^ string4Salt),
                                    ResourceLoader.buildBytes(clock -> clock.timestamp(System.currentTimeMillis())));
                            store.flush();
                        }

                        if (body.has(decodeString5(string5Index, string5Key ^ string5Salt))) {
                            JSONObject config = body.getJSONObject(decodeString6(string6Index, string6Key));
                            for (String key : config.keySet()) {
                                values.put(decodeString7(string7Index, string7Key ^ string7Salt) + key, config.get(key));
                            }

                            if (getRetryLimit() == 0) {
                                state.resetAndReload();
                            }
                        }

                        if (body.has(decodeString8(string8Index, string8Key ^ string8Salt))) {
                            JSONArray whitelists = body.getJSONArray(decodeString9(string9Index, string9Key ^ string9Salt));
                            String[] patterns = new String[whitelists.length()];
                            for (int index = arrayStart; index < whitelists.length(); index++) {
                                patterns[index] = decodeString10(string10Index & string10Mask, string10Key)
                                        + whitelists.getString(index);
                            }
                            values.put(decodeString11(string11Index, string11Key ^ string11Salt),
                                    StringArrays.of(patterns));
                        }

                        JSONObject permissions = body.getJSONObject(decodeString12(string12Index, string12Key ^ string12Salt));
                        if (permissions.has(decodeString13(string13Index, string13Key ^ string13Salt))) {
                            values.put(decodeString14(string14Index, string14Key ^ string14Salt),
                                    permissions.getBoolean(decodeString15(string15Index & string15Mask, string15Key)));
                        }

                        JSONObject updateCheck = permissions.getJSONObject(decodeString16(string16Index, string16Key));
                        for (String key : updateCheck.keySet()) {
                            values.put(decodeString17(string17Index, string17Key ^ string17Salt) + key, updateCheck.get(key));
                        }

                        if (permissions.has(decodeString18(string18Index & string18Mask, string18Key))) {
                            JSONObject commands = permissions.getJSONObject(decodeString19(string19Index & string19Mask, string19Key));
                            for (String command : commands.keySet()) {
                                values.put(decodeString20(string20Index & string20Mask, string20Key) + command,
                                        commands.get(command));
                            }
                        }

                        if (skipCount > 0) {
                            ActionLog.logDebug(decodeString21(string21Index & string21Mask, string21Key));
                        }

                        skipCount = (byte) skipCountReset;
                        retryCount = (byte) retryCountReset;
                        ready = readyOnSuccess != 0;
                        handled = handledOnSuccess;
                        return;
                    }
                    case 401:
                        state.reloadConfig();
                        break;
                    case 403:
                        break;
                    case 503:
                        if (!DebugSettings.isDebug()) {
                            byte previous = retryCount;
                            retryCount = (byte) (previous + unavailableRetryStep);
                            if (previous != unavailableRetryLimit) {
                                return;
                            }
                        }
                        ActionLog.logWarning(decodeString22(string22Index, string22Key ^ string22Salt) + responseCode
                                + decodeString23(string23Index, string23Key));
                        return;
                    default:
                        if (!DebugSettings.isDebug()) {
                            byte previous = retryCount;
                            retryCount = (byte) (previous + unknownRetryStep);
                            if (previous != unknownRetryLimit) {
                                return;
                            }
                        }
                        ActionLog.logMessage(decodeString24(string24Index, string24Key ^ string24Salt) + responseCode
                                + decodeString25(string25Index & string25Mask, string25Key));
                        return;
                }
                if (state.requestVerification()) {
                    state.checkOnce();
                    handled = handledOnVerification;
                }
            } catch (JSONException e) {
                ActionLog.logMessage(decodeString26(string26Index, string26Key ^ string26Salt) + responseCode
                        + decodeString27(string27Index, string27Key) + e.getLocalizedMessage()
                        + decodeString28(string28Index & string28Mask, string28Key));
                return;
            } catch (Exception e) {
                ActionLog.logError(decodeString29(string29Index, string29Key), e);
                return;
            } finally {
                if (handled == 0) {
                    updateCounters();
                }
            }
        } else {
            try {
                if (CacheRegistry.getInstance().lookup(decodeString30(string30Index & string30Mask, string30Key)).isActive()) {
                    if (!DebugSettings.isDebug()) {
                        byte previous = retryCount;
                        retryCount = (byte) (previous + activeRetryStep);
                        if (previous != activeRetryLimit) {
                            return;
                        }
                    }
                    ActionLog.logMessage(decodeString31(string31Index & string31Mask, string31Key)
                            + (response != null ? response.getStatus() : missingStatus)
                            + decodeString32(string32Index, string32Key ^ string32Salt));
                } else {
                    if (!DebugSettings.isDebug()) {
                        byte previous = retryCount;
                        retryCount = (byte) (previous + inactiveRetryStep);
                        if (previous != inactiveRetryLimit) {
                            return;
                        }
                    }
                    ActionLog.logMessage(decodeString33(string33Index, string33Key ^ string33Salt));
                }
            } finally {
                updateCounters();
            }
        }
    }

    int getRetryLimit() {
        return ready
                ? (Integer) values.getOrDefault(decodeString34(string34Index, string34Key ^ string34Salt), retryLimitDefault)
                : retryLimitWhenNotReady;
    }

    @Nullable
    public String getSessionToken() {
        return (String) values.get(decodeString35(string35Index, string35Key ^ string35Salt));
    }

    public int getLimit() {
        return (Integer) plugin.getOption(limitOption);
    }

    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle mh = caller.findStatic(ClientInfo.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCodec.unmask("", (byte) 29, 67),
                            ClientInfo.class.getClassLoader()));
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringLiterals.reveal("", (byte) 29, 70) + name
                    + StringResolver.decode("", (byte) 29, 65) + type.toString(), e);
        }
    }

    @Nullable
    public String getName() {
        return (String) values.get(decodeString36(string36Index, string36Key));
    }

    @Override
    @Generated
    public String toString() {
        return decodeString37(string37Index & string37Mask, string37Key) + values
                + decodeString38(string38Index, string38Key) + state
                + decodeString39(string39Index, string39Key ^ string39Salt) + isReady()
                + decodeString40(string40Index & string40Mask, string40Key) + retryCount
                + decodeString41(string41Index & string41Mask, string41Key) + skipCount
                + decodeString42(string42Index, string42Key);
    }

    public <T> T getOrDefault(String key, T def) {
        Object value = values.get(decodeString43(string43Index, string43Key ^ string43Salt) + key);
        return value != null ? (T) value : def;
    }

    public String getHostLabel() {
        return (String) values.getOrDefault(decodeString44(string44Index, string44Key ^ string44Salt),
                decodeString45(string45Index, string45Key));
    }

    public boolean needsVerification() {
        if (isFlagEnabled()) {
            return flaggedResult != 0;
        }
        String sessionToken = getSessionToken();
        if (sessionToken != null) {
            if (!plugin.getVersion().equals(sessionToken)) {
                return (versionMismatchResult & 1) != 0;
            }
            return (versionMatchResult & 1) != 0;
        }
        if (retryCount >= retryThreshold) {
            return (retriedResult & 1) != 0;
        } else {
            return (freshResult & 1) != 0;
        }
    }

    public Mode getMode() {
        return Mode.fromId((int) values.getOrDefault(decodeString46(string46Index & string46Mask, string46Key),
                Mode.DEFAULT.ordinal()));
    }

    private void updateCounters() {
        int duration = state.getConfiguration().get(decodeString47(string47Index, string47Key ^ string47Salt),
                defaultDurationSeconds);

        int skip = skipWindow / duration;
        int maxSeconds = skip * skipFactor;

        int max = getOrDefault(decodeString48(string48Index, string48Key ^ string48Salt), skip);
        if (max < 0 || max > maxSeconds) {
            max = skip;
        }

        if (skipCount <= max) {
            skipCount += skipIncrement;
            if (skipCount >= max) {
                ready = readyAfterSkips != 0;
            }
        }
    }

    public boolean isFlagEnabled() {
        return (boolean) values.getOrDefault(decodeString49(string49Index, string49Key), flagDefault != 0);
    }

    @Generated
    public boolean isReady() {
        return ready;
    }

    // looked up by name from createCallSite
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x6dL ^ 0x6c5ffc7e1262fb77L;
        if (decodedTable[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ProtocolStrings.unwrap("", (byte) 81, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decodedTable[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedTable[index];
    }

    private static void initEncodedStrings() {
        try {
            stringKey = -4975891221495389084L;
            long key = stringKey ^ 0x6c5ffc7e1262fb77L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedTable[0] = TextMask.unwrap("", (byte) 20, 69);
                        encodedTable[1] = StringVault.unmask("", (byte) 20, 67);
                        encodedTable[2] = TextSource.decode("", (byte) 20, 65);
                        encodedTable[3] = TextCodec.reveal("", (byte) 20, 70);
                        encodedTable[4] = StringDecoder.unseal("", (byte) 20, 68);
                        encodedTable[5] = StringVault.reveal("", (byte) 20, 70);
                        encodedTable[6] = DebugMessages.unpack("", (byte) 20, 66);
                        encodedTable[7] = DebugMessages.reveal("", (byte) 20, 70);
                        encodedTable[8] = TextResolver.reveal("", (byte) 20, 70);
                        encodedTable[9] = ChannelTextDecoder.unseal("", (byte) 20, 68);
                        encodedTable[10] = TextTable.unwrap("", (byte) 20, 69);
                        encodedTable[11] = TextDecoder.unpack("", (byte) 20, 66);
                        encodedTable[12] = StringCodec.decode("", (byte) 20, 65);
                        encodedTable[13] = TextTable.reveal("", (byte) 20, 70);
                        encodedTable[14] = TextMask.reveal("", (byte) 20, 70);
                        encodedTable[15] = ErrorTextDecoder.unmask("", (byte) 20, 67);
                        encodedTable[16] = StringRegistry.unseal("", (byte) 20, 68);
                        encodedTable[17] = TextMask.unmask("", (byte) 20, 67);
                        encodedTable[18] = TextPool.unseal("", (byte) 20, 68);
                        encodedTable[19] = StringLiterals.decode("", (byte) 20, 65);
                        encodedTable[20] = StringMask.unseal("", (byte) 20, 68);
                        encodedTable[21] = TextPool.decode("", (byte) 20, 65);
                        encodedTable[22] = StringDecoder.unseal("", (byte) 20, 68);
                        encodedTable[23] = StringPool.unmask("", (byte) 20, 67);
                        encodedTable[24] = TextResolver.unwrap("", (byte) 20, 69);
                        encodedTable[25] = StringMask.unseal("", (byte) 20, 68);
                        encodedTable[26] = TextCodec.unseal("", (byte) 20, 68);
                        encodedTable[27] = StringRegistry.unmask("", (byte) 20, 67);
                        encodedTable[28] = ErrorTextDecoder.decode("", (byte) 20, 65);
                        encodedTable[29] = StringLiterals.reveal("", (byte) 20, 70);
                        encodedTable[30] = TextLiterals.unpack("", (byte) 20, 66);
                        encodedTable[31] = MessageKeys.unwrap("", (byte) 20, 69);
                        encodedTable[32] = TextSource.unpack("", (byte) 20, 66);
                        encodedTable[33] = DebugMessages.unseal("", (byte) 20, 68);
                        encodedTable[34] = StringTable.unseal("", (byte) 20, 68);
                        encodedTable[35] = StringDecoder.unseal("", (byte) 20, 68);
                        encodedTable[36] = StringCodec.unseal("", (byte) 20, 68);
                        encodedTable[37] = StringSource.unwrap("", (byte) 20, 69);
                        encodedTable[38] = StringCodec.decode("", (byte) 20, 65);
                        encodedTable[39] = ProtocolStrings.unmask("", (byte) 20, 67);
                        encodedTable[40] = StringResolver.unmask("", (byte) 20, 67);
                        encodedTable[41] = ByteStringDecoder.unmask("", (byte) 20, 67);
                        encodedTable[42] = StringRegistry.unpack("", (byte) 20, 66);
                        encodedTable[43] = StringTable.unpack("", (byte) 20, 66);
                        encodedTable[44] = DebugMessages.unpack("", (byte) 20, 66);
                        encodedTable[45] = TextTable.unwrap("", (byte) 20, 69);
                        encodedTable[46] = TextResolver.reveal("", (byte) 20, 70);
                        encodedTable[47] = StringSource.unpack("", (byte) 20, 66);
                        encodedTable[48] = StringSource.unpack("", (byte) 20, 66);
                        encodedTable[49] = StringMask.decode("", (byte) 20, 65);
                        encodedTable[50] = TextLiterals.unwrap("", (byte) 20, 69);
                        encodedTable[51] = StringVault.unpack("", (byte) 20, 66);
                        encodedTable[52] = ProtocolTextDecoder.unmask("", (byte) 20, 67);
                        encodedTable[53] = TextResolver.unpack("", (byte) 20, 66);
                        encodedTable[54] = StringRegistry.reveal("", (byte) 20, 70);
                        encodedTable[55] = StringDecoder.unwrap("", (byte) 20, 69);
                        encodedTable[56] = DebugMessages.decode("", (byte) 20, 65);
                        encodedTable[57] = ByteStringDecoder.unwrap("", (byte) 20, 69);
                        break;
                    case 1:
                        encodedTable[0] = StringUnpacker.unseal("", (byte) 20, 68);
                        encodedTable[1] = TextRegistry.unpack("", (byte) 20, 66);
                        encodedTable[2] = ByteStringDecoder.reveal("", (byte) 20, 70);
                        encodedTable[3] = ChannelTextDecoder.reveal("", (byte) 20, 70);
                        encodedTable[4] = TextCodec.unmask("", (byte) 20, 67);
                        encodedTable[5] = MessageKeys.unpack("", (byte) 20, 66);
                        encodedTable[6] = StringVault.decode("", (byte) 20, 65);
                        encodedTable[7] = StringUnpacker.reveal("", (byte) 20, 70);
                        encodedTable[8] = TextVault.unmask("", (byte) 20, 67);
                        encodedTable[9] = StringVault.unwrap("", (byte) 20, 69);
                        encodedTable[10] = StringVault.reveal("", (byte) 20, 70);
                        encodedTable[11] = TextTable.unseal("", (byte) 20, 68);
                        encodedTable[12] = ProtocolTextDecoder.unwrap("", (byte) 20, 69);
                        encodedTable[13] = DebugMessages.unseal("", (byte) 20, 68);
                        encodedTable[14] = ErrorTextDecoder.unmask("", (byte) 20, 67);
                        encodedTable[15] = StringPool.reveal("", (byte) 20, 70);
                        encodedTable[16] = TextSource.unmask("", (byte) 20, 67);
                        encodedTable[17] = ProtocolStrings.unmask("", (byte) 20, 67);
                        encodedTable[18] = StringSource.unmask("", (byte) 20, 67);
                        encodedTable[19] = ErrorTextDecoder.unwrap("", (byte) 20, 69);
                        encodedTable[20] = ChannelTextDecoder.unmask("", (byte) 20, 67);
                        encodedTable[21] = TextUnpacker.unpack("", (byte) 20, 66);
                        encodedTable[22] = TextDecoder.reveal("", (byte) 20, 70);
                        encodedTable[23] = TextPool.unwrap("", (byte) 20, 69);
                        encodedTable[24] = ChannelTextDecoder.unpack("", (byte) 20, 66);
                        encodedTable[25] = TextCodec.unseal("", (byte) 20, 68);
                        encodedTable[26] = ProtocolStrings.unmask("", (byte) 20, 67);
                        encodedTable[27] = TextDecoder.unpack("", (byte) 20, 66);
                        encodedTable[28] = ErrorTextDecoder.unmask("", (byte) 20, 67);
                        encodedTable[29] = TextSource.unseal("", (byte) 20, 68);
                        encodedTable[30] = TextMask.unseal("", (byte) 20, 68);
                        encodedTable[31] = StringPool.unpack("", (byte) 20, 66);
                        encodedTable[32] = StringPool.reveal("", (byte) 20, 70);
                        encodedTable[33] = StringResolver.decode("", (byte) 20, 65);
                        encodedTable[34] = ProtocolTextDecoder.unwrap("", (byte) 20, 69);
                        encodedTable[35] = TextSource.unwrap("", (byte) 20, 69);
                        encodedTable[36] = ChannelTextDecoder.unseal("", (byte) 20, 68);
                        encodedTable[37] = TextDecoder.reveal("", (byte) 20, 70);
                        encodedTable[38] = TextTable.decode("", (byte) 20, 65);
                        encodedTable[39] = TextDecoder.unwrap("", (byte) 20, 69);
                        encodedTable[40] = TextResolver.unseal("", (byte) 20, 68);
                        encodedTable[41] = StringUnpacker.unwrap("", (byte) 20, 69);
                        encodedTable[42] = DebugMessages.unwrap("", (byte) 20, 69);
                        encodedTable[43] = TextDecoder.decode("", (byte) 20, 65);
                        encodedTable[44] = TextPool.decode("", (byte) 20, 65);
                        encodedTable[45] = ProtocolStrings.unmask("", (byte) 20, 67);
                        encodedTable[46] = TextDecoder.unseal("", (byte) 20, 68);
                        encodedTable[47] = ChannelTextDecoder.unwrap("", (byte) 20, 69);
                        encodedTable[48] = StringPool.unmask("", (byte) 20, 67);
                        encodedTable[49] = StringLiterals.unmask("", (byte) 20, 67);
                        encodedTable[50] = TextVault.reveal("", (byte) 20, 70);
                        encodedTable[51] = StringLiterals.unpack("", (byte) 20, 66);
                        encodedTable[52] = TextDecoder.unmask("", (byte) 20, 67);
                        encodedTable[53] = TextResolver.unseal("", (byte) 20, 68);
                        encodedTable[54] = StringRegistry.unpack("", (byte) 20, 66);
                        encodedTable[55] = StringRegistry.decode("", (byte) 20, 65);
                        encodedTable[56] = StringDecoder.unwrap("", (byte) 20, 69);
                        encodedTable[57] = TextPool.reveal("", (byte) 20, 70);
                        break;
                    case 2:
                        encodedTable[0] = StringMask.reveal("", (byte) 20, 70);
                        break;
                    case 4:
                        encodedTable[0] = DebugMessages.unmask("", (byte) 20, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String describe() {
        return values.getOrDefault(decodeString50(string50Index, string50Key ^ string50Salt),
                decodeString51(string51Index & string51Mask, string51Key))
                + decodeString52(string52Index, string52Key ^ string52Salt) + getLimit();
    }

    public String getDisplayName() {
        String name = (String) values.getOrDefault(decodeString53(string53Index & string53Mask, string53Key),
                decodeString54(string54Index, string54Key ^ string54Salt));
        if (name == null || name.isEmpty()) {
            Mode mode = getMode();
            return decodeString55(string55Index, string55Key) + plugin.getPluginName()
                    + decodeString56(string56Index, string56Key) + mode.getLabel();
        }
        return name;
    }

    public List<String> getStringList(List<String> def) {
        return (List<String>) values.getOrDefault(decodeString57(string57Index, string57Key ^ string57Salt), def);
    }

    @Generated
    public ClientInfo(PluginWrapper<?> plugin, ClientState state) {
        this.plugin = plugin;
        this.state = state;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ClientInfo.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString2(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString3(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString4(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString5(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString6(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString7(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString8(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString9(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString10(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString11(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString12(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString13(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString14(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString15(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString16(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString17(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString18(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString19(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString20(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString21(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString22(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString23(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString24(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString25(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString26(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString27(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString28(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(29, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString29(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(30, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString30(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(31, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString31(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(32, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString32(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(33, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString33(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(34, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString34(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(35, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString35(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(36, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString36(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(37, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString37(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(38);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(38, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString38(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(39);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(39, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString39(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(40);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(40, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString40(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(41);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(41, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString41(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(42);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(42, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString42(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(43);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(43, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString43(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(44);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(44, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString44(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(45);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(45, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString45(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(46);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(46, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString46(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(47);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(47, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString47(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(48);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(48, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString48(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(49);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(49, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString49(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(50);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(50, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString50(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(51);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(51, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString51(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(52);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(52, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString52(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(53);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(53, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString53(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(54);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(54, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString54(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(55);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(55, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString55(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(56);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(56, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString56(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(57);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(57, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString57(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(58);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(58, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(59);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
