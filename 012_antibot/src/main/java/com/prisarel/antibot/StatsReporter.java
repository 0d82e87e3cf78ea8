package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONArray;
import com.prisarel.antibot.lib.json.JSONObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class StatsReporter {

    private static long keyC;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private final BotBootstrap plugin;
    private final AntiBotPlatform<?> server;
    private long lastReportMillis;
    private final JSONObject payload = new JSONObject();

    // Operands for the encrypted string lookups, set up in the static initializer.
    private static int sectionCheckIndex = 0 >>> 82 | 0 << -82;
    private static int sectionCheckIndexMask;
    private static long sectionCheckKey;
    private static int sectionCreateIndex;
    private static int sectionCreateIndexMask;
    private static long sectionCreateKey;
    private static int sectionReadIndex;
    private static long sectionReadKey;
    private static long sectionReadKeyMask;
    private static int scheduleFlag;
    private static int flagNameIndex;
    private static long flagNameKey;
    private static long flagNameKeyMask;
    private static int flagValue;
    private static int jsonIndent;
    private static int sessionFieldIndex;
    private static long sessionFieldKey;
    private static long sessionFieldKeyMask;
    private static int noSessionIndex;
    private static long noSessionKey;
    private static long noSessionKeyMask;
    private static int profileFieldIndex;
    private static long profileFieldKey;
    private static int noProfileIndex;
    private static long noProfileKey;
    private static int configFieldIndex;
    private static long configFieldKey;
    private static int platformFieldIndex;
    private static long platformFieldKey;
    private static long platformFieldKeyMask;
    private static int pluginNameFieldIndex;
    private static long pluginNameFieldKey;
    private static int modeFieldIndex;
    private static long modeFieldKey;
    private static int cacheFieldIndex;
    private static long cacheFieldKey;
    private static int cacheOnIndex;
    private static int cacheOnIndexMask;
    private static long cacheOnKey;
    private static int cacheOffIndex;
    private static long cacheOffKey;
    private static long cacheOffKeyMask;
    private static int templateFieldIndex;
    private static long templateFieldKey;
    private static long templateFieldKeyMask;
    private static int folderFieldIndex;
    private static long folderFieldKey;
    private static long folderFieldKeyMask;
    private static int folderSeparatorIndex;
    private static long folderSeparatorKey;
    private static long folderSeparatorKeyMask;
    private static int uptimeFieldIndex;
    private static long uptimeFieldKey;
    private static long uptimeFieldKeyMask;
    private static int tokenFieldIndex;
    private static int tokenFieldIndexMask;
    private static long tokenFieldKey;
    private static int defaultCount;
    private static int countFieldIndex;
    private static long countFieldKey;
    private static long countFieldKeyMask;
    private static int firstPropertyFieldIndex;
    private static long firstPropertyFieldKey;
    private static long firstPropertyFieldKeyMask;
    private static int firstPropertyNameIndex;
    private static long firstPropertyNameKey;
    private static long firstPropertyNameKeyMask;
    private static int firstPropertyDefaultIndex;
    private static long firstPropertyDefaultKey;
    private static long firstPropertyDefaultKeyMask;
    private static int secondPropertyFieldIndex;
    private static long secondPropertyFieldKey;
    private static int secondPropertyNameIndex;
    private static int secondPropertyNameIndexMask;
    private static long secondPropertyNameKey;
    private static int secondPropertyDefaultIndex;
    private static int secondPropertyDefaultIndexMask;
    private static long secondPropertyDefaultKey;
    private static int thirdPropertyFieldIndex;
    private static long thirdPropertyFieldKey;
    private static long thirdPropertyFieldKeyMask;
    private static int thirdPropertyNameIndex;
    private static int thirdPropertyNameIndexMask;
    private static long thirdPropertyNameKey;
    private static int thirdPropertyDefaultIndex;
    private static long thirdPropertyDefaultKey;
    private static int fourthPropertyFieldIndex;
    private static int fourthPropertyFieldIndexMask;
    private static long fourthPropertyFieldKey;
    private static int fourthPropertyNameIndex;
    private static long fourthPropertyNameKey;
    private static long fourthPropertyNameKeyMask;
    private static int fourthPropertyDefaultIndex;
    private static long fourthPropertyDefaultKey;
    private static long fourthPropertyDefaultKeyMask;
    private static int processorsFieldIndex;
    private static int processorsFieldIndexMask;
    private static long processorsFieldKey;
    private static int configValueFieldIndex;
    private static long configValueFieldKey;
    private static long configValueFieldKeyMask;
    private static int maxMemoryFieldIndex;
    private static long maxMemoryFieldKey;
    private static long maxMemoryFieldKeyMask;
    private static long unlimitedMemory;
    private static int unlimitedMemoryValue;
    private static int usedMemoryFieldIndex;
    private static long usedMemoryFieldKey;
    private static int defaultsFieldIndex;
    private static long defaultsFieldKey;
    private static int connectionCountFieldIndex;
    private static long connectionCountFieldKey;
    private static long connectionCountFieldKeyMask;
    private static int firstConnection;
    private static int connectionNameFieldIndex;
    private static long connectionNameFieldKey;
    private static long connectionNameFieldKeyMask;
    private static int connectionLabelFieldIndex;
    private static long connectionLabelFieldKey;
    private static long connectionLabelFieldKeyMask;
    private static int connectionTagsFieldIndex;
    private static long connectionTagsFieldKey;
    private static int connectionPathFieldIndex;
    private static long connectionPathFieldKey;
    private static long connectionPathFieldKeyMask;
    private static int connectionListFieldIndex;
    private static long connectionListFieldKey;
    private static long connectionListFieldKeyMask;
    private static int infoSectionIndex;
    private static long infoSectionKey;
    private static long infoSectionKeyMask;
    private static int systemSectionIndex;
    private static long systemSectionKey;
    private static long systemSectionKeyMask;
    private static int channelSectionIndex;
    private static long channelSectionKey;
    private static int pathIndex;
    private static long pathKey;
    private static int pathPartCount;
    private static int missingFileIndex;
    private static long missingFileKey;
    private static long missingFileKeyMask;
    private static int noMatchIndex;
    private static int noMatchIndexMask;
    private static long noMatchKey;
    private static int readErrorIndex;
    private static long readErrorKey;
    private static long readErrorKeyMask;
    private static int maxValueLength;
    private static int valueStart;
    private static int valueEnd;
    private static int lookupErrorIndex;
    private static long lookupErrorKey;
    private static long lookupErrorKeyMask;
    private static int linePatternIndex;
    private static long linePatternKey;
    private static long linePatternKeyMask;
    private static int lineReplacementIndex;
    private static long lineReplacementKey;
    private static int linePrefixIndex;
    private static long linePrefixKey;
    private static long linePrefixKeyMask;
    private static int intervalOptionIndex;
    private static long intervalOptionKey;
    private static long intervalOptionKeyMask;
    private static int intervalDefault;
    private static int intervalMin;
    private static int intervalMax;
    private static int intervalFallback;
    private static long millisPerSecond;
    private static int firstParamNameIndex;
    private static long firstParamNameKey;
    private static long firstParamNameKeyMask;
    private static int firstParamValueIndex;
    private static int firstParamValueIndexMask;
    private static long firstParamValueKey;
    private static int secondParamNameIndex;
    private static long secondParamNameKey;
    private static long secondParamNameKeyMask;
    private static int secondParamValueIndex;
    private static long secondParamValueKey;
    private static int requestOptionIndex;
    private static long requestOptionKey;
    private static long requestOptionKeyMask;
    private static int requestFlag;
    private static int okStatus;
    private static int statusMessageIndex;
    private static long statusMessageKey;
    private static int statusSuffixIndex;
    private static long statusSuffixKey;
    private static long statusSuffixKeyMask;
    private static int statusArgCount;
    private static int ignoredErrorIndex;
    private static long ignoredErrorKey;
    private static int reportErrorIndex;
    private static long reportErrorKey;
    private static long reportErrorKeyMask;
    private static int reportErrorArgCount;
    private static int decodedStringCount;
    private static int encodedStringCount;

    static {
        sectionCheckIndexMask = Integer.reverse(-1);
        sectionCheckKey = Long.reverse(9162206514137080216L);
        sectionCreateIndex = 8 >>> 67 | 8 << ~67 + 1;
        sectionCreateIndexMask = (-1 >>> 82 | -1 << ~82 + 1) & ~0;
        sectionCreateKey = Long.reverse(9162206514137080216L);
        sectionReadIndex = Integer.reverse(1073741824);
        sectionReadKey = Long.reverse(6424017940695818648L);
        sectionReadKeyMask = Long.reverse(2738188573441261568L);
        scheduleFlag = 128 >>> 7 | 128 << -7;
        flagNameIndex = 6144 >>> 107 | 6144 << ~107 + 1;
        flagNameKey = Long.reverse(6424017940695818648L);
        flagNameKeyMask = Long.reverse(2738188573441261568L);
        flagValue = (16 >>> 132 | 16 << ~132 + 1) & ~0;
        jsonIndent = Integer.reverse(0);
        sessionFieldIndex = Integer.reverse(536870912);
        sessionFieldKey = Long.reverse(6424017940695818648L);
        sessionFieldKeyMask = Long.reverse(2738188573441261568L);
        noSessionIndex = 10 >>> 65 | 10 << -65;
        noSessionKey = Long.reverse(6424017940695818648L);
        noSessionKeyMask = Long.reverse(2738188573441261568L);
        profileFieldIndex = 1610612736 >>> 220 | 1610612736 << -220;
        profileFieldKey = Long.reverse(9162206514137080216L);
        noProfileIndex = Integer.reverse(-536870912);
        noProfileKey = Long.reverse(9162206514137080216L);
        configFieldIndex = (16777216 >>> 181 | 16777216 << -181) & ~0;
        configFieldKey = Long.reverse(9162206514137080216L);
        platformFieldIndex = 73728 >>> 109 | 73728 << -109;
        platformFieldKey = Long.reverse(6424017940695818648L);
        platformFieldKeyMask = Long.reverse(2738188573441261568L);
        pluginNameFieldIndex = Integer.reverse(1342177280);
        pluginNameFieldKey = Long.reverse(9162206514137080216L);
        modeFieldIndex = Integer.reverse(-805306368);
        modeFieldKey = Long.reverse(9162206514137080216L);
        cacheFieldIndex = 49152 >>> 12 | 49152 << -12;
        cacheFieldKey = Long.reverse(9162206514137080216L);
        cacheOnIndex = Integer.reverse(-1342177280);
        cacheOnIndexMask = -1 >>> 26 | -1 << ~26 + 1;
        cacheOnKey = Long.reverse(9162206514137080216L);
        cacheOffIndex = Integer.reverse(1879048192);
        cacheOffKey = Long.reverse(6424017940695818648L);
        cacheOffKeyMask = Long.reverse(2738188573441261568L);
        templateFieldIndex = Integer.reverse(-268435456);
        templateFieldKey = Long.reverse(6424017940695818648L);
        templateFieldKeyMask = Long.reverse(2738188573441261568L);
        folderFieldIndex = (4 >>> 94 | 4 << ~94 + 1) & ~0;
        folderFieldKey = Long.reverse(6424017940695818648L);
        folderFieldKeyMask = Long.reverse(2738188573441261568L);
        folderSeparatorIndex = (536870914 >>> 157 | 536870914 << ~157 + 1) & ~0;
        folderSeparatorKey = Long.reverse(6424017940695818648L);
        folderSeparatorKeyMask = Long.reverse(2738188573441261568L);
        uptimeFieldIndex = (72 >>> 162 | 72 << -162) & ~0;
        uptimeFieldKey = Long.reverse(6424017940695818648L);
        uptimeFieldKeyMask = Long.reverse(2738188573441261568L);
        tokenFieldIndex = Integer.reverse(-939524096);
        tokenFieldIndexMask = -1 >>> 89 | -1 << -89;
        tokenFieldKey = Long.reverse(9162206514137080216L);
        defaultCount = 1048576 >>> 212 | 1048576 << -212;
        countFieldIndex = Integer.reverse(671088640);
        countFieldKey = Long.reverse(6424017940695818648L);
        countFieldKeyMask = Long.reverse(2738188573441261568L);
        firstPropertyFieldIndex = Integer.reverse(-1476395008);
        firstPropertyFieldKey = Long.reverse(6424017940695818648L);
        firstPropertyFieldKeyMask = Long.reverse(2738188573441261568L);
        firstPropertyNameIndex = Integer.reverse(1744830464);
        firstPropertyNameKey = Long.reverse(6424017940695818648L);
        firstPropertyNameKeyMask = Long.reverse(2738188573441261568L);
        firstPropertyDefaultIndex = 6029312 >>> 50 | 6029312 << -50;
        firstPropertyDefaultKey = Long.reverse(6424017940695818648L);
        firstPropertyDefaultKeyMask = Long.reverse(2738188573441261568L);
        secondPropertyFieldIndex = (3 >>> 157 | 3 << -157) & ~0;
        secondPropertyFieldKey = Long.reverse(9162206514137080216L);
        secondPropertyNameIndex = 400 >>> 228 | 400 << -228;
        secondPropertyNameIndexMask = Integer.reverse(-1);
        secondPropertyNameKey = Long.reverse(9162206514137080216L);
        secondPropertyDefaultIndex = Integer.reverse(1476395008);
        secondPropertyDefaultIndexMask = -1 >>> 184 | -1 << -184;
        secondPropertyDefaultKey = Long.reverse(9162206514137080216L);
        thirdPropertyFieldIndex = 1610612739 >>> 157 | 1610612739 << ~157 + 1;
        thirdPropertyFieldKey = Long.reverse(6424017940695818648L);
        thirdPropertyFieldKeyMask = Long.reverse(2738188573441261568L);
        thirdPropertyNameIndex = Integer.reverse(939524096);
        thirdPropertyNameIndexMask = (-1 >>> 25 | -1 << ~25 + 1) & ~0;
        thirdPropertyNameKey = Long.reverse(9162206514137080216L);
        thirdPropertyDefaultIndex = 486539264 >>> 216 | 486539264 << ~216 + 1;
        thirdPropertyDefaultKey = Long.reverse(9162206514137080216L);
        fourthPropertyFieldIndex = Integer.reverse(2013265920);
        fourthPropertyFieldIndexMask = -1 >>> 196 | -1 << -196;
        fourthPropertyFieldKey = Long.reverse(9162206514137080216L);
        fourthPropertyNameIndex = Integer.reverse(-134217728);
        fourthPropertyNameKey = Long.reverse(6424017940695818648L);
        fourthPropertyNameKeyMask = Long.reverse(2738188573441261568L);
        fourthPropertyDefaultIndex = (268435456 >>> 23 | 268435456 << -23) & ~0;
        fourthPropertyDefaultKey = Long.reverse(6424017940695818648L);
        fourthPropertyDefaultKeyMask = Long.reverse(2738188573441261568L);
        processorsFieldIndex = (8448 >>> 136 | 8448 << ~136 + 1) & ~0;
        processorsFieldIndexMask = Integer.reverse(-1);
        processorsFieldKey = Long.reverse(9162206514137080216L);
        configValueFieldIndex = (4352 >>> 231 | 4352 << -231) & ~0;
        configValueFieldKey = Long.reverse(6424017940695818648L);
        configValueFieldKeyMask = Long.reverse(2738188573441261568L);
        maxMemoryFieldIndex = 4587520 >>> 209 | 4587520 << ~209 + 1;
        maxMemoryFieldKey = Long.reverse(6424017940695818648L);
        maxMemoryFieldKeyMask = Long.reverse(2738188573441261568L);
        unlimitedMemory = Long.reverse(-2L);
        unlimitedMemoryValue = -1 >>> 48 | -1 << ~48 + 1;
        usedMemoryFieldIndex = Integer.reverse(603979776);
        usedMemoryFieldKey = Long.reverse(9162206514137080216L);
        defaultsFieldIndex = 75776 >>> 139 | 75776 << ~139 + 1;
        defaultsFieldKey = Long.reverse(9162206514137080216L);
        connectionCountFieldIndex = (19456 >>> 41 | 19456 << -41) & ~0;
        connectionCountFieldKey = Long.reverse(6424017940695818648L);
        connectionCountFieldKeyMask = Long.reverse(2738188573441261568L);
        firstConnection = Integer.reverse(0);
        connectionNameFieldIndex = (-1677721600 >>> 58 | -1677721600 << ~58 + 1) & ~0;
        connectionNameFieldKey = Long.reverse(6424017940695818648L);
        connectionNameFieldKeyMask = Long.reverse(2738188573441261568L);
        connectionLabelFieldIndex = 1342177280 >>> 185 | 1342177280 << ~185 + 1;
        connectionLabelFieldKey = Long.reverse(6424017940695818648L);
        connectionLabelFieldKeyMask = Long.reverse(2738188573441261568L);
        connectionTagsFieldIndex = Integer.reverse(-1811939328);
        connectionTagsFieldKey = Long.reverse(9162206514137080216L);
        connectionPathFieldIndex = Integer.reverse(1409286144);
        connectionPathFieldKey = Long.reverse(6424017940695818648L);
        connectionPathFieldKeyMask = Long.reverse(2738188573441261568L);
        connectionListFieldIndex = 5504 >>> 167 | 5504 << -167;
        connectionListFieldKey = Long.reverse(6424017940695818648L);
        connectionListFieldKeyMask = Long.reverse(2738188573441261568L);
        infoSectionIndex = (45056 >>> 42 | 45056 << -42) & ~0;
        infoSectionKey = Long.reverse(6424017940695818648L);
        infoSectionKeyMask = Long.reverse(2738188573441261568L);
        systemSectionIndex = (1073741835 >>> 126 | 1073741835 << ~126 + 1) & ~0;
        systemSectionKey = Long.reverse(6424017940695818648L);
        systemSectionKeyMask = Long.reverse(2738188573441261568L);
        channelSectionIndex = 2944 >>> 198 | 2944 << ~198 + 1;
        channelSectionKey = Long.reverse(9162206514137080216L);
        pathIndex = 752 >>> 100 | 752 << -100;
        pathKey = Long.reverse(9162206514137080216L);
        pathPartCount = Integer.reverse(0);
        missingFileIndex = Integer.reverse(201326592);
        missingFileKey = Long.reverse(6424017940695818648L);
        missingFileKeyMask = Long.reverse(2738188573441261568L);
        noMatchIndex = (102760448 >>> 213 | 102760448 << -213) & ~0;
        noMatchIndexMask = Integer.reverse(-1);
        noMatchKey = Long.reverse(9162206514137080216L);
        readErrorIndex = 25 >>> 127 | 25 << ~127 + 1;
        readErrorKey = Long.reverse(6424017940695818648L);
        readErrorKeyMask = Long.reverse(2738188573441261568L);
        maxValueLength = Integer.reverse(1048576);
        valueStart = 0 >>> 66 | 0 << -66;
        valueEnd = 128 >>> 156 | 128 << ~156 + 1;
        lookupErrorIndex = 408 >>> 195 | 408 << ~195 + 1;
        lookupErrorKey = Long.reverse(6424017940695818648L);
        lookupErrorKeyMask = Long.reverse(2738188573441261568L);
        linePatternIndex = (106496 >>> 43 | 106496 << ~43 + 1) & ~0;
        linePatternKey = Long.reverse(6424017940695818648L);
        linePatternKeyMask = Long.reverse(2738188573441261568L);
        lineReplacementIndex = Integer.reverse(-1409286144);
        lineReplacementKey = Long.reverse(9162206514137080216L);
        linePrefixIndex = Integer.reverse(1811939328);
        linePrefixKey = Long.reverse(6424017940695818648L);
        linePrefixKeyMask = Long.reverse(2738188573441261568L);
        intervalOptionIndex = Integer.reverse(-335544320);
        intervalOptionKey = Long.reverse(6424017940695818648L);
        intervalOptionKeyMask = Long.reverse(2738188573441261568L);
        intervalDefault = Integer.reverse(880803840);
        intervalMin = (1342177280 >>> 28 | 1342177280 << -28) & ~0;
        intervalMax = (900 >>> 62 | 900 << -62) & ~0;
        intervalFallback = Integer.reverse(880803840);
        millisPerSecond = Long.reverse(1711367858400788480L);
        firstParamNameIndex = Integer.reverse(469762048);
        firstParamNameKey = Long.reverse(6424017940695818648L);
        firstParamNameKeyMask = Long.reverse(2738188573441261568L);
        firstParamValueIndex = Integer.reverse(-1677721600);
        firstParamValueIndexMask = Integer.reverse(-1);
        firstParamValueKey = Long.reverse(9162206514137080216L);
        secondParamNameIndex = Integer.reverse(1543503872);
        secondParamNameKey = Long.reverse(6424017940695818648L);
        secondParamNameKeyMask = Long.reverse(2738188573441261568L);
        secondParamValueIndex = (494927872 >>> 119 | 494927872 << -119) & ~0;
        secondParamValueKey = Long.reverse(9162206514137080216L);
        requestOptionIndex = Integer.reverse(1006632960);
        requestOptionKey = Long.reverse(6424017940695818648L);
        requestOptionKeyMask = Long.reverse(2738188573441261568L);
        requestFlag = Integer.reverse(Integer.MIN_VALUE);
        okStatus = Integer.reverse(318767104);
        statusMessageIndex = 249856 >>> 140 | 249856 << ~140 + 1;
        statusMessageKey = Long.reverse(9162206514137080216L);
        statusSuffixIndex = (32505856 >>> 179 | 32505856 << -179) & ~0;
        statusSuffixKey = Long.reverse(6424017940695818648L);
        statusSuffixKeyMask = Long.reverse(2738188573441261568L);
        statusArgCount = 0 >>> 135 | 0 << ~135 + 1;
        ignoredErrorIndex = (-67108864 >>> 90 | -67108864 << -90) & ~0;
        ignoredErrorKey = Long.reverse(9162206514137080216L);
        reportErrorIndex = Integer.reverse(33554432);
        reportErrorKey = Long.reverse(6424017940695818648L);
        reportErrorKeyMask = Long.reverse(2738188573441261568L);
        reportErrorArgCount = (0 >>> 50 | 0 << ~50 + 1) & ~0;
        decodedStringCount = (266240 >>> 44 | 266240 << ~44 + 1) & ~0;
        encodedStringCount = Integer.reverse(-2113929216);
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initStrings();
    }

    public void scheduleReport() {
        server.setDebug(scheduleFlag != 0).schedule(() -> {
            try {
                if (plugin.getSession() == null) return;
                int defaultInterval = plugin.getBotManager().lookup(resolveString8(intervalOptionIndex, intervalOptionKey ^ intervalOptionKeyMask), Integer.valueOf(intervalDefault)).intValue();
                if (defaultInterval < intervalMin || defaultInterval > intervalMax) {
                    defaultInterval = intervalFallback;
                }
                long now = System.currentTimeMillis();
                if (now - lastReportMillis < defaultInterval * millisPerSecond) return;
                lastReportMillis = now;

                URLBuilder url = URLBuilder.create();
                url.append(resolveString9(firstParamNameIndex, firstParamNameKey ^ firstParamNameKeyMask), resolveString10(firstParamValueIndex & firstParamValueIndexMask, firstParamValueKey));
                url.append(resolveString11(secondParamNameIndex, secondParamNameKey ^ secondParamNameKeyMask), resolveString12(secondParamValueIndex, secondParamValueKey));

                byte[] request = PayloadCodec.gzipCompress(url, buildPayload());
                int code = plugin.resolveTarget(
                        url,
                        resolveString13(requestOptionIndex, requestOptionKey ^ requestOptionKeyMask),
                        requestFlag != 0,
                        request
                ).getCode();
                if (code != okStatus && StringCache.getEnabled()) {
                    ErrorLogger.log(resolveString14(statusMessageIndex, statusMessageKey) + code + resolveString15(statusSuffixIndex, statusSuffixKey ^ statusSuffixKeyMask), new Object[statusArgCount]);
                }
            } catch (Throwable e) {
                boolean ignored = e instanceof IllegalStateException
                                     && resolveString16(ignoredErrorIndex, ignoredErrorKey).equals(e.getMessage());
                if (!ignored) {
                    ErrorLogger.logError(resolveString17(reportErrorIndex, reportErrorKey ^ reportErrorKeyMask), e, new Object[reportErrorArgCount]);
                }
            }
        }, 0L, 1L, TimeUnit.SECONDS);
    }

    @Generated
    public StatsReporter(AntiBotPlatform<?> server, BotBootstrap plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    private byte[] buildPayload() {
        fillPayload(payload);
        put(resolveString18(flagNameIndex, flagNameKey ^ flagNameKeyMask), StringCache.toJson(flagValue != 0));
        return payload.toString(jsonIndent).getBytes(StandardCharsets.UTF_8);
    }

    public StatsReporter put(String key, String value) {
        return put(key, (Object) value);
    }

    public StatsReporter put(String key, Object value) {
        JSONObject cell;
        if (!payload.has(resolveString19(sectionCheckIndex & sectionCheckIndexMask, sectionCheckKey))) {
            payload.put(resolveString20(sectionCreateIndex & sectionCreateIndexMask, sectionCreateKey), cell = new JSONObject());
        } else {
            cell = payload.getJSONObject(resolveString21(sectionReadIndex, sectionReadKey ^ sectionReadKeyMask));
        }
        cell.put(key, value);
        return this;
    }

    public void fillPayload(JSONObject root) {
        RemoteConfig config = plugin.getBotManager();
        HashVerifier verifier = plugin.getProfile();
        TimedName session = plugin.getSession();

        JSONObject cache = new JSONObject();
        Object cached;
        if (session != null) {
            cached = session.getTimestamp();
        } else {
            cached = resolveString23(noSessionIndex, noSessionKey ^ noSessionKeyMask);
        }
        cache.put(resolveString22(sessionFieldIndex, sessionFieldKey ^ sessionFieldKeyMask), cached);
        cache.put(resolveString24(profileFieldIndex, profileFieldKey), verifier != null ? verifier.getPrefix() : resolveString25(noProfileIndex, noProfileKey));
        cache.put(resolveString26(configFieldIndex, configFieldKey), config.getSummary());
        cache.put(resolveString27(platformFieldIndex, platformFieldKey ^ platformFieldKeyMask), server.toString());

        cache.put(resolveString28(pluginNameFieldIndex, pluginNameFieldKey), server.getPluginName());
        cache.put(resolveString29(modeFieldIndex, modeFieldKey), plugin.getMode().getName());
        cache.put(resolveString30(cacheFieldIndex, cacheFieldKey), server.getCache().isEnabled()
                ? resolveString31(cacheOnIndex & cacheOnIndexMask, cacheOnKey) + server.getCache().getSize() : resolveString32(cacheOffIndex, cacheOffKey ^ cacheOffKeyMask));

        cache.put(resolveString33(templateFieldIndex, templateFieldKey ^ templateFieldKeyMask), plugin.getTemplate());
        cache.put(resolveString34(folderFieldIndex, folderFieldKey ^ folderFieldKeyMask), plugin.getHash() + resolveString35(folderSeparatorIndex, folderSeparatorKey ^ folderSeparatorKeyMask)
                + server.getEventBus().getFolder().getAbsolutePath());
        cache.put(resolveString36(uptimeFieldIndex, uptimeFieldKey ^ uptimeFieldKeyMask), DurationText.formatBetween(System.currentTimeMillis(), PluginClock.startTime));

        int count = plugin.currentCount();
        String accountType = plugin.getToken();
        if (accountType != null) {
            cache.put(resolveString37(tokenFieldIndex & tokenFieldIndexMask, tokenFieldKey), accountType);
        }

        if (count != defaultCount) {
            cache.put(resolveString38(countFieldIndex, countFieldKey ^ countFieldKeyMask), plugin.currentCount());
        }

        long maxRam = Runtime.getRuntime().maxMemory();
        JSONObject system = new JSONObject();
        system.put(resolveString39(firstPropertyFieldIndex, firstPropertyFieldKey ^ firstPropertyFieldKeyMask), System.getProperty(resolveString40(firstPropertyNameIndex, firstPropertyNameKey ^ firstPropertyNameKeyMask), resolveString41(firstPropertyDefaultIndex, firstPropertyDefaultKey ^ firstPropertyDefaultKeyMask)));
        system.put(resolveString42(secondPropertyFieldIndex, secondPropertyFieldKey), System.getProperty(resolveString43(secondPropertyNameIndex & secondPropertyNameIndexMask, secondPropertyNameKey), resolveString44(secondPropertyDefaultIndex & secondPropertyDefaultIndexMask, secondPropertyDefaultKey)));
        system.put(resolveString45(thirdPropertyFieldIndex, thirdPropertyFieldKey ^ thirdPropertyFieldKeyMask), System.getProperty(resolveString46(thirdPropertyNameIndex & thirdPropertyNameIndexMask, thirdPropertyNameKey), resolveString47(thirdPropertyDefaultIndex, thirdPropertyDefaultKey)));
        system.put(resolveString48(fourthPropertyFieldIndex & fourthPropertyFieldIndexMask, fourthPropertyFieldKey), System.getProperty(resolveString49(fourthPropertyNameIndex, fourthPropertyNameKey ^ fourthPropertyNameKeyMask), resolveString50(fourthPropertyDefaultIndex, fourthPropertyDefaultKey ^ fourthPropertyDefaultKeyMask)));
        system.put(resolveString51(processorsFieldIndex & processorsFieldIndexMask, processorsFieldKey), Runtime.getRuntime().availableProcessors());
        system.put(resolveString52(configValueFieldIndex, configValueFieldKey ^ configValueFieldKeyMask), readConfigValue());
        system.put(resolveString53(maxMemoryFieldIndex, maxMemoryFieldKey ^ maxMemoryFieldKeyMask), maxRam == unlimitedMemory
                                              ? (Object) Integer.valueOf(unlimitedMemoryValue)
                                              : (Object) StringDecryptor5.formatSize(maxRam));
        system.put(resolveString54(usedMemoryFieldIndex, usedMemoryFieldKey), StringDecryptor5.formatSize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));


        JSONObject channel = new JSONObject();
        channel.put(resolveString55(defaultsFieldIndex, defaultsFieldKey), server.getDefaults().toString());
        ConnectionInfo[] endpoints = server.getStorage().getConnections();
        channel.put(resolveString56(connectionCountFieldIndex, connectionCountFieldKey ^ connectionCountFieldKeyMask), endpoints.length);
        JSONArray list = new JSONArray(endpoints.length);
        for (int i = firstConnection; i < endpoints.length; i++) {
            ConnectionInfo endpoint = endpoints[i];
            JSONObject entry = new JSONObject();
            entry.put(resolveString57(connectionNameFieldIndex, connectionNameFieldKey ^ connectionNameFieldKeyMask), endpoint.getName());
            entry.put(resolveString58(connectionLabelFieldIndex, connectionLabelFieldKey ^ connectionLabelFieldKeyMask), endpoint.getLabel());
            entry.put(resolveString59(connectionTagsFieldIndex, connectionTagsFieldKey), endpoint.getTags());
            Path folder = endpoint.getBasePath();
            if (folder != null) {
                entry.put(resolveString60(connectionPathFieldIndex, connectionPathFieldKey ^ connectionPathFieldKeyMask), folder.toString());
            }
            list.put(i, entry);
        }
        channel.put(resolveString61(connectionListFieldIndex, connectionListFieldKey ^ connectionListFieldKeyMask), list);

        root.put(resolveString62(infoSectionIndex, infoSectionKey ^ infoSectionKeyMask), cache);
        root.put(resolveString63(systemSectionIndex, systemSectionKey ^ systemSectionKeyMask), system);
        root.put(resolveString64(channelSectionIndex, channelSectionKey), channel);
    }

    private String readConfigValue() {
        try {
            Path current = Paths.get(resolveString0(pathIndex, pathKey), new String[pathPartCount]);
            if (!current.toFile().exists()) {
                return resolveString1(missingFileIndex, missingFileKey ^ missingFileKeyMask);
            }
            String result;
            try (Stream<String> rows = Files.lines(current)) {
                result = rows.filter(row -> row.startsWith(resolveString5(linePrefixIndex, linePrefixKey ^ linePrefixKeyMask)))
                        .map((row) -> row.replaceAll(resolveString3(linePatternIndex, linePatternKey ^ linePatternKeyMask), resolveString4(lineReplacementIndex, lineReplacementKey)))
                        .findFirst().orElse(resolveString2(noMatchIndex & noMatchIndexMask, noMatchKey));
            } catch (Throwable e) {
                result = resolveString6(readErrorIndex, readErrorKey ^ readErrorKeyMask) + e.getMessage();
            }
            if (result.length() > maxValueLength) {
                return result.substring(valueStart, valueEnd);
            }
            return result;
        } catch (Throwable e) {
            return resolveString7(lookupErrorIndex, lookupErrorKey ^ lookupErrorKeyMask) + e.getMessage();
        }
    }

    // Decrypts the encoded string at the given index and caches it; the call-site bootstrap finds this method by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x64L ^ 0xb134e1209f0943f6L;
        if (decodedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decodeF("", (byte) 0x28, 0x46));
            }
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) ((key << 8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            keyC = 1838761260826322074L;
            long key = keyC ^ 0xb134e1209f0943f6L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) ((key << 8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            int i =  1;
            int length = 0;
            while (length < i) {
                switch (length) {
                    case 0:
                        encodedStrings[0] =
                        StringDecoder42.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[1] =
                        StringDecoder2.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[2] =
                        StringDecoderJ.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[3] =
                        StringDecoderD.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[4] =
                        StringDecoderA3.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[5] =
                        StringDecoderC2.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[6] =
                        StringDecoder42.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[7] =
                        DescriptorDecryptor.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[8] =
                        MenuTextDecoder.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[9] =
                        StringDecryptorL.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[10] =
                        StringDecoder11.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[11] =
                        ChatStringsB.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[12] =
                        StringDecoderB2.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[13] =
                        StringDecoder11.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[14] =
                        StringDecoderB.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[15] =
                        StringDecoderB2.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[16] =
                        StringDecoderA4.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[17] =
                        StringDecoder11.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[18] =
                        StringDecoderF.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[19] =
                        StringDecryptorL.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[20] =
                        DescriptorDecoder2.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[21] =
                        StringDecoderF.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[22] =
                        StringDecoderA4.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[23] =
                        DescriptorDecryptor.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[24] =
                        StringDecoderD.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[25] =
                        ErrorTextDecoder.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[26] =
                        ErrorMessageDecoder.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[27] =
                        StringDecoder2.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[28] =
                        DescriptorDecoder2.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[29] =
                        StringDecoderB3.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[30] =
                        StringDecoderC2.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[31] =
                        StringDecoderB.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[32] =
                        StringDecoder42.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[33] =
                        StringDecoderB2.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[34] =
                        StringDecoderD.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[35] =
                        StringDecoderA3.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[36] =
                        StringDecoderE.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[37] =
                        StringDecoderA2.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[38] =
                        ByteStringDecoder.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[39] =
                        StringDecoderB.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[40] =
                        ByteStringDecoder.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[41] =
                        StringDecoderB2.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[42] =
                        DescriptorDecoder.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[43] =
                        StringDecoderA2.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[44] =
                        ByteStringDecoder.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[45] =
                        StringDecoder11.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[46] =
                        DescriptorDecryptor.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[47] =
                        StringDecoder.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[48] =
                        StringDecoderC.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[49] =
                        ErrorTextDecoder.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[50] =
                        ChatStringsB.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[51] =
                        CipherErrorDecoder.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[52] =
                        StringDecoderC.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[53] =
                        StringDecoder11.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[54] =
                        StringDecoderB2.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[55] =
                        StringDecoderA3.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[56] =
                        ErrorMessageDecoder.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[57] =
                        ErrorTextDecoder.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[58] =
                        StringDecoderB2.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[59] =
                        StringDecoderB.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[60] =
                        ErrorMessageDecoder.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[61] =
                        ByteStringDecoder.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[62] =
                        ByteStringDecoder.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[63] =
                        StringDecryptorF.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[64] =
                        StringDecoderC2.decodeE("", (byte) 0x77, 0x45);
                    break;
                    case 1:
                        encodedStrings[0] =
                        StringDecoder.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[1] =
                        StringDecoder11.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[2] =
                        StringDecoder11.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[3] =
                        MenuTextDecoder.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[4] =
                        StringDecoderJ.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[5] =
                        StringDecoderE.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[6] =
                        StringDecoderC2.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[7] =
                        StringDecoderF.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[8] =
                        StringDecoderC2.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[9] =
                        ChatStringsB.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[10] =
                        StringDecoder.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[11] =
                        StringDecoderE.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[12] =
                        ByteStringDecoder.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[13] =
                        StringDecoder.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[14] =
                        StringDecoderF.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[15] =
                        StringDecoderB3.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[16] =
                        StringDecoderC2.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[17] =
                        MenuTextDecoder.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[18] =
                        DescriptorDecoder.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[19] =
                        ByteStringDecoder2.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[20] =
                        DescriptorDecryptor.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[21] =
                        StringDecoderB2.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[22] =
                        StringDecoder42.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[23] =
                        StringDecryptorF.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[24] =
                        DescriptorDecoder2.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[25] =
                        StringDecoder2.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[26] =
                        DescriptorDecoder2.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[27] =
                        StringDecoder11.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[28] =
                        ErrorTextDecoder.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[29] =
                        StringDecoderB.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[30] =
                        StringDecoder06.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[31] =
                        ChatStringsB.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[32] =
                        ChatStringsB.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[33] =
                        StringDecoderA2.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[34] =
                        ErrorTextDecoder.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[35] =
                        StringDecoderD.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[36] =
                        StringDecoderB2.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[37] =
                        ChatStringsB.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[38] =
                        ErrorMessageDecoder.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[39] =
                        StringDecoderA4.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[40] =
                        StringDecoder.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[41] =
                        StringDecoderC.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[42] =
                        StringDecoderC.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[43] =
                        StringDecoderB2.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[44] =
                        StringDecoderG.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[45] =
                        StringDecoderA2.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[46] =
                        ErrorTextDecoder.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[47] =
                        StringDecoder06.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[48] =
                        StringDecoderE.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[49] =
                        ByteStringDecoder2.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[50] =
                        DescriptorDecoder2.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[51] =
                        DescriptorDecryptor.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[52] =
                        StringDecoder11.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[53] =
                        ErrorTextDecoder.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[54] =
                        StringDecoderB3.decodeF("", (byte) 0x77, 0x46);
                        encodedStrings[55] =
                        StringDecoderA4.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[56] =
                        StringDecoder06.decodeC("", (byte) 0x77, 0x43);
                        encodedStrings[57] =
                        StringDecryptorL.decodeA("", (byte) 0x77, 0x41);
                        encodedStrings[58] =
                        ChatStringsB.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[59] =
                        CipherErrorDecoder.decodeB("", (byte) 0x77, 0x42);
                        encodedStrings[60] =
                        MenuTextDecoder.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[61] =
                        DescriptorDecoder.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[62] =
                        ErrorTextDecoder.decodeD("", (byte) 0x77, 0x44);
                        encodedStrings[63] =
                        DescriptorDecoder2.decodeE("", (byte) 0x77, 0x45);
                        encodedStrings[64] =
                        StringDecoderB3.decodeD("", (byte) 0x77, 0x44);
                        break;
                    case 2:
                        encodedStrings[0] =
                        StringDecryptorL.decodeA("", (byte) 0x77, 0x41);
                        break;
                    case 4:
                        encodedStrings[0] =
                        StringDecoderB.decodeA("", (byte) 0x77, 0x41);
                        break;
                    default:
                        break;
                }
                length++;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String resolveString0(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(0);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(1);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StatsReporter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                entry = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String resolveString1(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(2);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(66);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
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
            } catch (Error first) {
                throw first;
            } catch (Throwable last) {
                throw new BootstrapMethodError(last);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error first) {
                throw first;
            } catch (Throwable last) {
                throw new BootstrapMethodError(last);
            }
        }

        static LinkageError failure(ReflectiveOperationException fault) {
            if (fault.getCause() instanceof LinkageError) {
                return (LinkageError) fault.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(fault.getMessage());
            if (fault instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(fault.getMessage());
            }
            if (fault instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(fault.getMessage());
            }
            if (fault instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(fault.getMessage());
            }
            mapped.initCause(fault.getCause() == null ? fault : fault.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            throw (T) fault;
        }
    }

    private static String resolveString2(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(3);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString3(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(4);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString4(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(5);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString5(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(6);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString6(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(7);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString7(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(8);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString8(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(9);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString9(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(10);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString10(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(11);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString11(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(12);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString12(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(13);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString13(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(14);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString14(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(15);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString15(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(16);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString16(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(17);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString17(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(18);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString18(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(19);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString19(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(20);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString20(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(21);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString21(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(22);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString22(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(23);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString23(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(24);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString24(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(25);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString25(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(26);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString26(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(27);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString27(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(28);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString28(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(29);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString29(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(30);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString30(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(31);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString31(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(32);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString32(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(33);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString33(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(34);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString34(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(35);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString35(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(36);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString36(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(37);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString37(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(38);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString38(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(39);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString39(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(40);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString40(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(41);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString41(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(42);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString42(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(43);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString43(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(44);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString44(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(45);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString45(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(46);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString46(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(47);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString47(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(48);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(48, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString48(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(49);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString49(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(50);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString50(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(51);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString51(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(52);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString52(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(53);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(53, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString53(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(54);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(54, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString54(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(55);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(55, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString55(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(56);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString56(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(57);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(57, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString57(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(58);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString58(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(59);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString59(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(60);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString60(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(61);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString61(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(62);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString62(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(63);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString63(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(64);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static String resolveString64(int set, long mask) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(65);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(set, mask);
        } catch (Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    // Links a string call site to the decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup hub, String token, MethodType signature) {
        try {
            return new MutableCallSite(
                    hub.findStatic(StatsReporter.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(MenuTextDecoder.decodeB("", (byte) 115, 66),
                            StatsReporter.class.getClassLoader())).asType(signature));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF.decodeA("", (byte) 115, 65) + token
                    + StringDecoderE.decodeF("", (byte) 115, 70) + signature.toString(), e);
        }
    }
}
