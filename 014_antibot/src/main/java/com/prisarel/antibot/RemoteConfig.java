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

public class RemoteConfig {

    private static int listValueKeyIndex;
    private static long listValueKeySeed;
    private static long listValueKeySeedMask;
    private static int TIMEOUT_KEY;
    private static int describeKeyIndex;
    private static long describeKeySeed;
    private static int describeDefaultIndex;
    private static long describeDefaultSeed;
    private static int describeSeparatorIndex;
    private static long describeSeparatorSeed;
    private static long describeSeparatorSeedMask;
    private static int activeKeyIndex;
    private static long activeKeySeed;
    private static int activeDefault;
    private static int sourceKeyIndex;
    private static long sourceKeySeed;
    private static long sourceKeySeedMask;
    private static int messageKeyIndex;
    private static long messageKeySeed;
    private static long messageKeySeedMask;
    private static int statusKeyIndex;
    private static long statusKeySeed;
    private static long statusKeySeedMask;
    private static int nameKeyIndex;
    private static int nameKeyIndexMask;
    private static long nameKeySeed;
    private static int nameDefaultIndex;
    private static int nameDefaultIndexMask;
    private static long nameDefaultSeed;
    private static int urlKeyIndex;
    private static int urlKeyIndexMask;
    private static long urlKeySeed;
    private static int urlDefaultIndex;
    private static int urlDefaultIndexMask;
    private static long urlDefaultSeed;
    private static int urlPrefixIndex;
    private static long urlPrefixSeed;
    private static int urlSeparatorIndex;
    private static long urlSeparatorSeed;
    private static long urlSeparatorSeedMask;
    private static int activeBlockFlag;
    private static int versionMismatchFlag;
    private static int versionMatchFlag;
    private static int failLimit;
    private static int overLimitFlag;
    private static int underLimitFlag;
    private static int levelKeyIndex;
    private static long levelKeySeed;
    private static long levelKeySeedMask;
    private static int defaultLevel;
    private static int disabledLevel;
    private static int serverCountKeyIndex;
    private static long serverCountKeySeed;
    private static int defaultServerCount;
    private static int delayBase;
    private static int intervalFactor;
    private static int intervalKeyIndex;
    private static long intervalKeySeed;
    private static long intervalKeySeedMask;
    private static int retryStep;
    private static int enabledAfterThrottle;
    private static int registryKeyIndex;
    private static long registryKeySeed;
    private static long registryKeySeedMask;
    private static int registryFailStep;
    private static int registryFailThreshold;
    private static int codeErrorPrefixIndex;
    private static long codeErrorPrefixSeed;
    private static long codeErrorPrefixSeedMask;
    private static int missingCode;
    private static int codeErrorSuffixIndex;
    private static long codeErrorSuffixSeed;
    private static long codeErrorSuffixSeedMask;
    private static int codeErrorArgCount;
    private static int noResponseFailStep;
    private static int noResponseFailThreshold;
    private static int noResponseMessageIndex;
    private static long noResponseMessageSeed;
    private static long noResponseMessageSeedMask;
    private static int noResponseArgCount;
    private static int initialThrottleState;
    private static int primaryKeyIndex;
    private static long primaryKeySeed;
    private static long primaryKeySeedMask;
    private static int primaryFieldIndex;
    private static long primaryFieldSeed;
    private static int payloadLookupKeyIndex;
    private static long payloadLookupKeySeed;
    private static int payloadStoreKeyIndex;
    private static long payloadStoreKeySeed;
    private static long payloadStoreKeySeedMask;
    private static int timestampKeyIndex;
    private static long timestampKeySeed;
    private static int featuresCheckKeyIndex;
    private static long featuresCheckKeySeed;
    private static long featuresCheckKeySeedMask;
    private static int featuresObjectKeyIndex;
    private static long featuresObjectKeySeed;
    private static int featurePrefixIndex;
    private static long featurePrefixSeed;
    private static long featurePrefixSeedMask;
    private static int entriesCheckKeyIndex;
    private static long entriesCheckKeySeed;
    private static int entriesArrayKeyIndex;
    private static long entriesArrayKeySeed;
    private static int entriesStart;
    private static int entryPrefixIndex;
    private static long entryPrefixSeed;
    private static long entryPrefixSeedMask;
    private static int entriesValueKeyIndex;
    private static int entriesValueKeyIndexMask;
    private static long entriesValueKeySeed;
    private static int dataObjectKeyIndex;
    private static long dataObjectKeySeed;
    private static long dataObjectKeySeedMask;
    private static int flagCheckKeyIndex;
    private static long flagCheckKeySeed;
    private static long flagCheckKeySeedMask;
    private static int flagValueKeyIndex;
    private static long flagValueKeySeed;
    private static int flagFieldKeyIndex;
    private static int flagFieldKeyIndexMask;
    private static long flagFieldKeySeed;
    private static int argumentObjectKeyIndex;
    private static int argumentObjectKeyIndexMask;
    private static long argumentObjectKeySeed;
    private static int argumentPrefixIndex;
    private static long argumentPrefixSeed;
    private static long argumentPrefixSeedMask;
    private static int extraCheckKeyIndex;
    private static long extraCheckKeySeed;
    private static long extraCheckKeySeedMask;
    private static int extraObjectKeyIndex;
    private static long extraObjectKeySeed;
    private static int extraPrefixIndex;
    private static int extraPrefixIndexMask;
    private static long extraPrefixSeed;
    private static int recoveredMessageIndex;
    private static int recoveredMessageIndexMask;
    private static long recoveredMessageSeed;
    private static int recoveredArgCount;
    private static int resetRetryCount;
    private static int resetFailCount;
    private static int enabledAfterSuccess;
    private static int successThrottleState;
    private static int updatedThrottleState;
    private static int unavailableFailStep;
    private static int unavailableFailThreshold;
    private static int unavailablePrefixIndex;
    private static long unavailablePrefixSeed;
    private static long unavailablePrefixSeedMask;
    private static int unavailableSuffixIndex;
    private static int unavailableSuffixIndexMask;
    private static long unavailableSuffixSeed;
    private static int unavailableArgCount;
    private static int unexpectedFailStep;
    private static int unexpectedFailThreshold;
    private static int unexpectedPrefixIndex;
    private static long unexpectedPrefixSeed;
    private static int unexpectedSuffixIndex;
    private static long unexpectedSuffixSeed;
    private static int unexpectedArgCount;
    private static int parseErrorPrefixIndex;
    private static long parseErrorPrefixSeed;
    private static int parseErrorMiddleIndex;
    private static long parseErrorMiddleSeed;
    private static int parseErrorSuffixIndex;
    private static long parseErrorSuffixSeed;
    private static long parseErrorSuffixSeedMask;
    private static int parseErrorArgCount;
    private static int ignoredMessageIndex;
    private static long ignoredMessageSeed;
    private static int failureMessageIndex;
    private static long failureMessageSeed;
    private static int failureArgCount;
    private static int toStringPrefixIndex;
    private static long toStringPrefixSeed;
    private static int toStringSessionIndex;
    private static long toStringSessionSeed;
    private static int toStringEnabledIndex;
    private static int toStringEnabledIndexMask;
    private static long toStringEnabledSeed;
    private static int toStringFailCountIndex;
    private static long toStringFailCountSeed;
    private static long toStringFailCountSeedMask;
    private static int toStringRetryCountIndex;
    private static long toStringRetryCountSeed;
    private static int toStringSuffixIndex;
    private static long toStringSuffixSeed;
    private static int decodedStringCount;
    private static int encodedStringCount;
    private static int settingPrefixIndex = (0 >>> 250 | 0 << -250) & ~0;
    private static long settingPrefixSeed = Long.reverse(5605645213113066643L);
    private static long settingPrefixSeedMask = Long.reverse(-6629298651489370112L);
    private static long tableSeed;

    private static String[] encodedStrings;
    private static String[] decodedStrings;

    private final PluginDelegate<?> host;
    private final HashMap<String, Object> values = new HashMap<>();
    private final AntiBotUpdater session;
    private boolean enabled;
    private byte failCount;
    private byte retryCount;

    static {
        listValueKeyIndex = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        listValueKeySeed = Long.reverse(5605645213113066643L);
        listValueKeySeedMask = Long.reverse(-6629298651489370112L);
        TIMEOUT_KEY = (Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63) & ~0;
        describeKeyIndex = Integer.reverse(1073741824);
        describeKeySeed = Long.reverse(-1600114190679726957L);
        describeDefaultIndex = 384 >>> 199 | 384 << ~199 + 1;
        describeDefaultSeed = Long.reverse(-1600114190679726957L);
        describeSeparatorIndex = 524288 >>> 113 | 524288 << ~113 + 1;
        describeSeparatorSeed = Long.reverse(5605645213113066643L);
        describeSeparatorSeedMask = Long.reverse(-6629298651489370112L);
        activeKeyIndex = Integer.reverse(-1610612736);
        activeKeySeed = Long.reverse(-1600114190679726957L);
        activeDefault = (0 >>> 29 | 0 << ~29 + 1) & ~0;
        sourceKeyIndex = Integer.reverse(1610612736);
        sourceKeySeed = Long.reverse(5605645213113066643L);
        sourceKeySeedMask = Long.reverse(-6629298651489370112L);
        messageKeyIndex = (14 >>> 33 | 14 << -33) & ~0;
        messageKeySeed = Long.reverse(5605645213113066643L);
        messageKeySeedMask = Long.reverse(-6629298651489370112L);
        statusKeyIndex = Integer.reverse(268435456);
        statusKeySeed = Long.reverse(5605645213113066643L);
        statusKeySeedMask = Long.reverse(-6629298651489370112L);
        nameKeyIndex = 75497472 >>> 55 | 75497472 << ~55 + 1;
        nameKeyIndexMask = Integer.reverse(-1);
        nameKeySeed = Long.reverse(-1600114190679726957L);
        nameDefaultIndex = Integer.reverse(1342177280);
        nameDefaultIndexMask = -1 >>> 208 | -1 << -208;
        nameDefaultSeed = Long.reverse(-1600114190679726957L);
        urlKeyIndex = (44 >>> 194 | 44 << ~194 + 1) & ~0;
        urlKeyIndexMask = -1 >>> 235 | -1 << ~235 + 1;
        urlKeySeed = Long.reverse(-1600114190679726957L);
        urlDefaultIndex = Integer.reverse(805306368);
        urlDefaultIndexMask = -1 >>> 63 | -1 << -63;
        urlDefaultSeed = Long.reverse(-1600114190679726957L);
        urlPrefixIndex = Integer.reverse(-1342177280);
        urlPrefixSeed = Long.reverse(-1600114190679726957L);
        urlSeparatorIndex = (57344 >>> 204 | 57344 << ~204 + 1) & ~0;
        urlSeparatorSeed = Long.reverse(5605645213113066643L);
        urlSeparatorSeedMask = Long.reverse(-6629298651489370112L);
        activeBlockFlag = Integer.reverse(Integer.MIN_VALUE);
        versionMismatchFlag = Integer.reverse(Integer.MIN_VALUE);
        versionMatchFlag = Integer.reverse(0);
        failLimit = Integer.reverse(-1073741824);
        overLimitFlag = Integer.reverse(Integer.MIN_VALUE);
        underLimitFlag = 0 >>> 226 | 0 << ~226 + 1;
        levelKeyIndex = Integer.reverse(-268435456);
        levelKeySeed = Long.reverse(5605645213113066643L);
        levelKeySeedMask = Long.reverse(-6629298651489370112L);
        defaultLevel = Integer.reverse(Integer.MIN_VALUE);
        disabledLevel = Integer.reverse(Integer.MIN_VALUE);
        serverCountKeyIndex = 134217728 >>> 23 | 134217728 << -23;
        serverCountKeySeed = Long.reverse(-1600114190679726957L);
        defaultServerCount = (3840 >>> 133 | 3840 << -133) & ~0;
        delayBase = (31457280 >>> 15 | 31457280 << ~15 + 1) & ~0;
        intervalFactor = (8192 >>> 171 | 8192 << ~171 + 1) & ~0;
        intervalKeyIndex = 17825792 >>> 116 | 17825792 << -116;
        intervalKeySeed = Long.reverse(5605645213113066643L);
        intervalKeySeedMask = Long.reverse(-6629298651489370112L);
        retryStep = Integer.reverse(Integer.MIN_VALUE);
        enabledAfterThrottle = Integer.reverse(0);
        registryKeyIndex = Integer.reverse(1207959552);
        registryKeySeed = Long.reverse(5605645213113066643L);
        registryKeySeedMask = Long.reverse(-6629298651489370112L);
        registryFailStep = Integer.reverse(Integer.MIN_VALUE);
        registryFailThreshold = 134217728 >>> 251 | 134217728 << ~251 + 1;
        codeErrorPrefixIndex = (318767104 >>> 88 | 318767104 << ~88 + 1) & ~0;
        codeErrorPrefixSeed = Long.reverse(5605645213113066643L);
        codeErrorPrefixSeedMask = Long.reverse(-6629298651489370112L);
        missingCode = Integer.reverse(0);
        codeErrorSuffixIndex = (41943040 >>> 245 | 41943040 << -245) & ~0;
        codeErrorSuffixSeed = Long.reverse(5605645213113066643L);
        codeErrorSuffixSeedMask = Long.reverse(-6629298651489370112L);
        codeErrorArgCount = Integer.reverse(0);
        noResponseFailStep = Integer.reverse(Integer.MIN_VALUE);
        noResponseFailThreshold = Integer.reverse(Integer.MIN_VALUE);
        noResponseMessageIndex = (176160768 >>> 87 | 176160768 << -87) & ~0;
        noResponseMessageSeed = Long.reverse(5605645213113066643L);
        noResponseMessageSeedMask = Long.reverse(-6629298651489370112L);
        noResponseArgCount = Integer.reverse(0);
        initialThrottleState = 0 >>> 102 | 0 << -102;
        primaryKeyIndex = Integer.reverse(1744830464);
        primaryKeySeed = Long.reverse(5605645213113066643L);
        primaryKeySeedMask = Long.reverse(-6629298651489370112L);
        primaryFieldIndex = Integer.reverse(-402653184);
        primaryFieldSeed = Long.reverse(-1600114190679726957L);
        payloadLookupKeyIndex = Integer.reverse(402653184);
        payloadLookupKeySeed = Long.reverse(-1600114190679726957L);
        payloadStoreKeyIndex = (25 >>> 32 | 25 << ~32 + 1) & ~0;
        payloadStoreKeySeed = Long.reverse(5605645213113066643L);
        payloadStoreKeySeedMask = Long.reverse(-6629298651489370112L);
        timestampKeyIndex = Integer.reverse(1476395008);
        timestampKeySeed = Long.reverse(-1600114190679726957L);
        featuresCheckKeyIndex = Integer.reverse(-671088640);
        featuresCheckKeySeed = Long.reverse(5605645213113066643L);
        featuresCheckKeySeedMask = Long.reverse(-6629298651489370112L);
        featuresObjectKeyIndex = 3670016 >>> 49 | 3670016 << ~49 + 1;
        featuresObjectKeySeed = Long.reverse(-1600114190679726957L);
        featurePrefixIndex = (116 >>> 66 | 116 << ~66 + 1) & ~0;
        featurePrefixSeed = Long.reverse(5605645213113066643L);
        featurePrefixSeedMask = Long.reverse(-6629298651489370112L);
        entriesCheckKeyIndex = 15360 >>> 41 | 15360 << -41;
        entriesCheckKeySeed = Long.reverse(-1600114190679726957L);
        entriesArrayKeyIndex = (63488 >>> 75 | 63488 << -75) & ~0;
        entriesArrayKeySeed = Long.reverse(-1600114190679726957L);
        entriesStart = Integer.reverse(0);
        entryPrefixIndex = Integer.reverse(67108864);
        entryPrefixSeed = Long.reverse(5605645213113066643L);
        entryPrefixSeedMask = Long.reverse(-6629298651489370112L);
        entriesValueKeyIndex = 66 >>> 225 | 66 << -225;
        entriesValueKeyIndexMask = -1 >>> 231 | -1 << ~231 + 1;
        entriesValueKeySeed = Long.reverse(-1600114190679726957L);
        dataObjectKeyIndex = (142606336 >>> 86 | 142606336 << ~86 + 1) & ~0;
        dataObjectKeySeed = Long.reverse(5605645213113066643L);
        dataObjectKeySeedMask = Long.reverse(-6629298651489370112L);
        flagCheckKeyIndex = Integer.reverse(-1006632960);
        flagCheckKeySeed = Long.reverse(5605645213113066643L);
        flagCheckKeySeedMask = Long.reverse(-6629298651489370112L);
        flagValueKeyIndex = 75497472 >>> 213 | 75497472 << ~213 + 1;
        flagValueKeySeed = Long.reverse(-1600114190679726957L);
        flagFieldKeyIndex = (296 >>> 163 | 296 << ~163 + 1) & ~0;
        flagFieldKeyIndexMask = -1 >>> 191 | -1 << ~191 + 1;
        flagFieldKeySeed = Long.reverse(-1600114190679726957L);
        argumentObjectKeyIndex = Integer.reverse(1677721600);
        argumentObjectKeyIndexMask = (-1 >>> 242 | -1 << -242) & ~0;
        argumentObjectKeySeed = Long.reverse(-1600114190679726957L);
        argumentPrefixIndex = Integer.reverse(-469762048);
        argumentPrefixSeed = Long.reverse(5605645213113066643L);
        argumentPrefixSeedMask = Long.reverse(-6629298651489370112L);
        extraCheckKeyIndex = Integer.reverse(335544320);
        extraCheckKeySeed = Long.reverse(5605645213113066643L);
        extraCheckKeySeedMask = Long.reverse(-6629298651489370112L);
        extraObjectKeyIndex = (20992 >>> 73 | 20992 << ~73 + 1) & ~0;
        extraObjectKeySeed = Long.reverse(-1600114190679726957L);
        extraPrefixIndex = (-1610612734 >>> 28 | -1610612734 << ~28 + 1) & ~0;
        extraPrefixIndexMask = Integer.reverse(-1);
        extraPrefixSeed = Long.reverse(-1600114190679726957L);
        recoveredMessageIndex = Integer.reverse(-738197504);
        recoveredMessageIndexMask = Integer.reverse(-1);
        recoveredMessageSeed = Long.reverse(-1600114190679726957L);
        recoveredArgCount = (0 >>> 78 | 0 << -78) & ~0;
        resetRetryCount = Integer.reverse(0);
        resetFailCount = Integer.reverse(0);
        enabledAfterSuccess = Integer.reverse(Integer.MIN_VALUE);
        successThrottleState = (256 >>> 200 | 256 << -200) & ~0;
        updatedThrottleState = (16384 >>> 46 | 16384 << -46) & ~0;
        unavailableFailStep = (2097152 >>> 117 | 2097152 << ~117 + 1) & ~0;
        unavailableFailThreshold = 32768 >>> 111 | 32768 << ~111 + 1;
        unavailablePrefixIndex = Integer.reverse(872415232);
        unavailablePrefixSeed = Long.reverse(5605645213113066643L);
        unavailablePrefixSeedMask = Long.reverse(-6629298651489370112L);
        unavailableSuffixIndex = (-2147483626 >>> 159 | -2147483626 << ~159 + 1) & ~0;
        unavailableSuffixIndexMask = -1 >>> 151 | -1 << -151;
        unavailableSuffixSeed = Long.reverse(-1600114190679726957L);
        unavailableArgCount = Integer.reverse(0);
        unexpectedFailStep = Integer.reverse(Integer.MIN_VALUE);
        unexpectedFailThreshold = Integer.reverse(Integer.MIN_VALUE);
        unexpectedPrefixIndex = (1879048193 >>> 59 | 1879048193 << ~59 + 1) & ~0;
        unexpectedPrefixSeed = Long.reverse(-1600114190679726957L);
        unexpectedSuffixIndex = 12320768 >>> 82 | 12320768 << -82;
        unexpectedSuffixSeed = Long.reverse(-1600114190679726957L);
        unexpectedArgCount = (0 >>> 6 | 0 << -6) & ~0;
        parseErrorPrefixIndex = Integer.reverse(201326592);
        parseErrorPrefixSeed = Long.reverse(-1600114190679726957L);
        parseErrorMiddleIndex = Integer.reverse(-1946157056);
        parseErrorMiddleSeed = Long.reverse(-1600114190679726957L);
        parseErrorSuffixIndex = Integer.reverse(1275068416);
        parseErrorSuffixSeed = Long.reverse(5605645213113066643L);
        parseErrorSuffixSeedMask = Long.reverse(-6629298651489370112L);
        parseErrorArgCount = Integer.reverse(0);
        ignoredMessageIndex = Integer.reverse(-872415232);
        ignoredMessageSeed = Long.reverse(-1600114190679726957L);
        failureMessageIndex = Integer.reverse(738197504);
        failureMessageSeed = Long.reverse(-1600114190679726957L);
        failureArgCount = (0 >>> 155 | 0 << ~155 + 1) & ~0;
        toStringPrefixIndex = 27787264 >>> 243 | 27787264 << -243;
        toStringPrefixSeed = Long.reverse(-1600114190679726957L);
        toStringSessionIndex = (-2147483635 >>> 94 | -2147483635 << ~94 + 1) & ~0;
        toStringSessionSeed = Long.reverse(-1600114190679726957L);
        toStringEnabledIndex = (-603979776 >>> 58 | -603979776 << ~58 + 1) & ~0;
        toStringEnabledIndexMask = (-1 >>> 26 | -1 << -26) & ~0;
        toStringEnabledSeed = Long.reverse(-1600114190679726957L);
        toStringFailCountIndex = Integer.reverse(469762048);
        toStringFailCountSeed = Long.reverse(5605645213113066643L);
        toStringFailCountSeedMask = Long.reverse(-6629298651489370112L);
        toStringRetryCountIndex = Integer.reverse(-1677721600);
        toStringRetryCountSeed = Long.reverse(-1600114190679726957L);
        toStringSuffixIndex = Integer.reverse(1543503872);
        toStringSuffixSeed = Long.reverse(-1600114190679726957L);
        decodedStringCount = (-1073741810 >>> 190 | -1073741810 << ~190 + 1) & ~0;
        encodedStringCount = (-671088639 >>> 251 | -671088639 << -251) & ~0;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initStrings();
    }

    @Generated
    public RemoteConfig(PluginDelegate<?> api, AntiBotUpdater session) {
        this.host = api;
        this.session = session;
    }

    public String getName() {
        return (String) values.getOrDefault(nameKeyText(nameKeyIndex & nameKeyIndexMask, nameKeySeed),
                nameDefaultText(nameDefaultIndex & nameDefaultIndexMask, nameDefaultSeed));
    }

    @Nullable
    public String getSource() {
        return (String) values.get(sourceKeyText(sourceKeyIndex, sourceKeySeed ^ sourceKeySeedMask));
    }

    @Nullable
    public <T> T getSetting(String key) {
        //noinspection unchecked
        return (T) getSetting(key, null);
    }

    @Nullable
    public String getMessage() {
        return (String) values.get(messageKeyText(messageKeyIndex, messageKeySeed ^ messageKeySeedMask));
    }

    public BotState getStatus() {
        return BotState.lookup((Integer) values.getOrDefault(statusKeyText(statusKeyIndex, statusKeySeed ^ statusKeySeedMask),
                BotState.ACTIVE.ordinal()));
    }

    public int getTimeout() {
        return (int) host.lookup(TIMEOUT_KEY);
    }

    public boolean isActive() {
        return (Boolean) values.getOrDefault(activeKeyText(activeKeyIndex, activeKeySeed), activeDefault != 0);
    }

    public boolean shouldBlock() {
        if (isActive()) {
            return activeBlockFlag != 0;
        } else {
            String buildError = getSource();
            return buildError != null
                ? !host.getVersion().equals(buildError)
                    ? (versionMismatchFlag & 1) != 0
                    : (versionMatchFlag & 1) != 0
                : failCount >= failLimit
                    ? (overLimitFlag & 1) != 0
                    : (underLimitFlag & 1) != 0;
        }
    }

    int getLevel() {
        return enabled ? (Integer) values.getOrDefault(levelKeyText(levelKeyIndex, levelKeySeed ^ levelKeySeedMask),
                defaultLevel) : disabledLevel;
    }

    public List<String> getList(List<String> def) {
        return (List<String>) values.getOrDefault(listValueKeyText(listValueKeyIndex, listValueKeySeed ^ listValueKeySeedMask), def);
    }

    public String getBaseUrl() {
        String url = (String) values.getOrDefault(urlKeyText(urlKeyIndex & urlKeyIndexMask, urlKeySeed),
                urlDefaultText(urlDefaultIndex & urlDefaultIndexMask, urlDefaultSeed));
        if (url == null || url.isEmpty()) {
            var status = getStatus();
            url = urlPrefixText(urlPrefixIndex, urlPrefixSeed) + host.getName2()
                    + urlSeparatorText(urlSeparatorIndex, urlSeparatorSeed ^ urlSeparatorSeedMask) + status.getLabel();
            return url;
        } else {
            return url;
        }
    }

    public String describe() {
        Object unrecognized = values.getOrDefault(describeKeyText(describeKeyIndex, describeKeySeed),
                describeDefaultText(describeDefaultIndex, describeDefaultSeed));
        return unrecognized + describeSeparatorText(describeSeparatorIndex, describeSeparatorSeed ^ describeSeparatorSeedMask)
                + getTimeout();
    }

    public <T> T getSetting(String id, T def) {
        Object value = values.get(settingPrefixText(settingPrefixIndex, settingPrefixSeed ^ settingPrefixSeedMask) + id);
        //noinspection unchecked
        return value != null ? (T) value : def;
    }

    public void applyResponse(ConfigPacket result) {
        if (result == null || !result.hasFlag() || result.asText() == null) {
            try {
                var rewriteType = Registry.current().get(registryKeyText(registryKeyIndex, registryKeySeed ^ registryKeySeedMask));
                if (rewriteType.hasFlag()) {
                    // outside verbose mode only every n-th failure is logged
                    if (!LogSettings.isVerbose()) {
                        byte previous = failCount;
                        failCount = (byte) (previous + registryFailStep);
                        if (previous != registryFailThreshold)
                            return;
                    }
                    Logger2.error(codeErrorPrefixText(codeErrorPrefixIndex, codeErrorPrefixSeed ^ codeErrorPrefixSeedMask)
                            + (result != null ? result.getCode() : missingCode)
                            + codeErrorSuffixText(codeErrorSuffixIndex, codeErrorSuffixSeed ^ codeErrorSuffixSeedMask),
                        new Object[codeErrorArgCount]);
                } else {
                    if (!LogSettings.isVerbose()) {
                        byte previous = failCount;
                        failCount = (byte) (previous + noResponseFailStep);
                        if (previous != noResponseFailThreshold)
                            return;
                    }
                    Logger2.error(noResponseMessageText(noResponseMessageIndex, noResponseMessageSeed ^ noResponseMessageSeedMask),
                        new Object[noResponseArgCount]);
                }
                return;
            } finally {
                refreshThrottle();
            }
        }
        var unrecognized = initialThrottleState;
        var code = result.getCode();
        try {
            switch (code) {
                case 403 -> {
                }
                case 401 -> session.resetSession();
                case 503 -> {
                    if (!LogSettings.isVerbose()) {
                        byte previous = failCount;
                        failCount = (byte) (previous + unavailableFailStep);
                        if (previous != unavailableFailThreshold)
                            return;
                    }
                    Logger2.warn(unavailablePrefixText(unavailablePrefixIndex, unavailablePrefixSeed ^ unavailablePrefixSeedMask)
                        + code
                        + unavailableSuffixText(unavailableSuffixIndex & unavailableSuffixIndexMask, unavailableSuffixSeed),
                        new Object[unavailableArgCount]);
                    return;
                }
                case 200 -> {
                    var content = result.asText();
                    var format = new JSONObject(content);
                    values.clear();
                    values.put(primaryKeyText(primaryKeyIndex, primaryKeySeed ^ primaryKeySeedMask),
                            format.getString(primaryFieldText(primaryFieldIndex, primaryFieldSeed)));
                    var localChannel = session.getPendingCredentials();
                    if (localChannel == null) {
                        throw new IllegalStateException();
                    }
                    var manifestBytes = session.getPayloadBytes();
                    if (!localChannel.verify(format, content, manifestBytes))
                        return;

                    DataStore2 store = host.getConfig2().getDataStore();
                    byte[] existing = store.getBytes(payloadLookupKeyText(payloadLookupKeyIndex, payloadLookupKeySeed));
                    if (existing == null || !Arrays.equals(manifestBytes, existing)) {
                        store.put(payloadStoreKeyText(payloadStoreKeyIndex, payloadStoreKeySeed ^ payloadStoreKeySeedMask), manifestBytes)
                            .edit(timestampKeyText(timestampKeyIndex, timestampKeySeed),
                                EmbeddedResources.toByteArray(time -> time.record(System.currentTimeMillis())))
                            .save();
                    }

                    if (format.has(featuresCheckKeyText(featuresCheckKeyIndex, featuresCheckKeySeed ^ featuresCheckKeySeedMask))) {
                        JSONObject features = format.getJSONObject(featuresObjectKeyText(featuresObjectKeyIndex, featuresObjectKeySeed));
                        for (String key : features.keySet()) {
                            values.put(featurePrefixText(featurePrefixIndex, featurePrefixSeed ^ featurePrefixSeedMask) + key,
                                    features.get(key));
                        }
                        if (getLevel() == 0)
                            session.reset();
                    }

                    if (format.has(entriesCheckKeyText(entriesCheckKeyIndex, entriesCheckKeySeed))) {
                        JSONArray array = format.getJSONArray(entriesArrayKeyText(entriesArrayKeyIndex, entriesArrayKeySeed));
                        String[] list = new String[array.length()];
                        for (int i = entriesStart; i < array.length(); i++) {
                            list[i] = entryPrefixText(entryPrefixIndex, entryPrefixSeed ^ entryPrefixSeedMask) + array.getString(i);
                        }

                        values.put(entriesValueKeyText(entriesValueKeyIndex & entriesValueKeyIndexMask, entriesValueKeySeed),
                                WrappedList.of(list));
                    }

                    JSONObject data = format.getJSONObject(dataObjectKeyText(dataObjectKeyIndex, dataObjectKeySeed ^ dataObjectKeySeedMask));
                    if (data.has(flagCheckKeyText(flagCheckKeyIndex, flagCheckKeySeed ^ flagCheckKeySeedMask)))
                        values.put(flagValueKeyText(flagValueKeyIndex, flagValueKeySeed),
                                data.getBoolean(flagFieldKeyText(flagFieldKeyIndex & flagFieldKeyIndexMask, flagFieldKeySeed)));
                    JSONObject argument = data.getJSONObject(argumentObjectKeyText(argumentObjectKeyIndex & argumentObjectKeyIndexMask,
                            argumentObjectKeySeed));
                    for (String key : argument.keySet()) {
                        values.put(argumentPrefixText(argumentPrefixIndex, argumentPrefixSeed ^ argumentPrefixSeedMask) + key,
                                argument.get(key));
                    }

                    if (data.has(extraCheckKeyText(extraCheckKeyIndex, extraCheckKeySeed ^ extraCheckKeySeedMask))) {
                        JSONObject extra = data.getJSONObject(extraObjectKeyText(extraObjectKeyIndex, extraObjectKeySeed));
                        for (String key : extra.keySet()) {
                            values.put(extraPrefixText(extraPrefixIndex & extraPrefixIndexMask, extraPrefixSeed) + key,
                                    extra.get(key));
                        }
                    }

                    if (retryCount > 0) {
                        Logger2.debug(recoveredMessageText(recoveredMessageIndex & recoveredMessageIndexMask, recoveredMessageSeed),
                                new Object[recoveredArgCount]);
                    }

                    retryCount = (byte) resetRetryCount;
                    failCount = (byte) resetFailCount;
                    enabled = enabledAfterSuccess != 0;
                    unrecognized = successThrottleState;
                    return;
                }
                default -> {
                    if (!LogSettings.isVerbose()) {
                        byte previous = failCount;
                        failCount = (byte) (previous + unexpectedFailStep);
                        if (previous != unexpectedFailThreshold)
                            return;
                    }
                    Logger2.error(unexpectedPrefixText(unexpectedPrefixIndex, unexpectedPrefixSeed) + code
                            + unexpectedSuffixText(unexpectedSuffixIndex, unexpectedSuffixSeed), new Object[unexpectedArgCount]);
                    return;
                }
            }
            if (session.verify()) {
                session.update();
                unrecognized = updatedThrottleState;
            }
        } catch (JSONException ex) {
            Logger2.error(parseErrorPrefixText(parseErrorPrefixIndex, parseErrorPrefixSeed) + code
                    + parseErrorMiddleText(parseErrorMiddleIndex, parseErrorMiddleSeed) + ex.getLocalizedMessage()
                    + parseErrorSuffixText(parseErrorSuffixIndex, parseErrorSuffixSeed ^ parseErrorSuffixSeedMask),
                new Object[parseErrorArgCount]);
            return;
        } catch (Exception e) {
            if (e instanceof IllegalStateException && ignoredMessageText(ignoredMessageIndex, ignoredMessageSeed).equals(e.getMessage())) {
                return;
            }
            Logger2.warn(failureMessageText(failureMessageIndex, failureMessageSeed), e,
                new Object[failureArgCount]);
            return;
        } finally {
            // the throttle is only advanced when the response did not reset or update the state
            if (unrecognized == 0) {
                refreshThrottle();
            }
        }
    }

    private void refreshThrottle() {
        var serverSize = session.getTracker().getValue(serverCountKeyText(serverCountKeyIndex, serverCountKeySeed), defaultServerCount).intValue();
        var delay = delayBase / serverSize;
        var interval = delay * intervalFactor;
        var interval2 = getSetting(intervalKeyText(intervalKeyIndex, intervalKeySeed ^ intervalKeySeedMask), delay).intValue();
        if (interval2 < 0 || interval2 > interval)
            interval2 = delay;
        if (retryCount > interval2 || (retryCount += retryStep) < interval2)
            return;
        enabled = enabledAfterThrottle != 0;
    }

    @Override
    @Generated
    public String toString() {
        return toStringPrefixText(toStringPrefixIndex, toStringPrefixSeed) + values
                + toStringSessionText(toStringSessionIndex, toStringSessionSeed) + session
                + toStringEnabledText(toStringEnabledIndex & toStringEnabledIndexMask, toStringEnabledSeed) + isEnabled()
                + toStringFailCountText(toStringFailCountIndex, toStringFailCountSeed ^ toStringFailCountSeedMask) + failCount
                + toStringRetryCountText(toStringRetryCountIndex, toStringRetryCountSeed) + retryCount
                + toStringSuffixText(toStringSuffixIndex, toStringSuffixSeed);
    }

    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            tableSeed = -3952860811549813838L;
            long key = tableSeed ^ 0x1c770cc965e46d94L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = AlphaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[1] = BetaCodec.unmask("", (byte) 40, 67);
                        encodedStrings[2] = GammaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[3] = DeltaCodec.restore("", (byte) 40, 70);
                        encodedStrings[4] = EpsilonCodec.decode("", (byte) 40, 65);
                        encodedStrings[5] = ZetaCodec.restore("", (byte) 40, 70);
                        encodedStrings[6] = EtaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[7] = ThetaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[8] = IotaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[9] = KappaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[10] = BetaCodec.decode("", (byte) 40, 65);
                        encodedStrings[11] = LambdaCodec.restore("", (byte) 40, 70);
                        encodedStrings[12] = MuCodec.unmask("", (byte) 40, 67);
                        encodedStrings[13] = BetaCodec.restore("", (byte) 40, 70);
                        encodedStrings[14] = EpsilonCodec.decode("", (byte) 40, 65);
                        encodedStrings[15] = NuCodec.unmask("", (byte) 40, 67);
                        encodedStrings[16] = IotaCodec.decode("", (byte) 40, 65);
                        encodedStrings[17] = XiCodec.unmask("", (byte) 40, 67);
                        encodedStrings[18] = XiCodec.restore("", (byte) 40, 70);
                        encodedStrings[19] = ThetaCodec.unmask("", (byte) 40, 67);
                        encodedStrings[20] = OmicronCodec.decode("", (byte) 40, 65);
                        encodedStrings[21] = PiCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[22] = ThetaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[23] = RhoCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[24] = SigmaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[25] = TauCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[26] = AlphaCodec.unmask("", (byte) 40, 67);
                        encodedStrings[27] = DeltaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[28] = UpsilonCodec.decode("", (byte) 40, 65);
                        encodedStrings[29] = PhiCodec.restore("", (byte) 40, 70);
                        encodedStrings[30] = ChiCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[31] = SigmaCodec.restore("", (byte) 40, 70);
                        encodedStrings[32] = ChiCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[33] = PsiCodec.decode("", (byte) 40, 65);
                        encodedStrings[34] = OmegaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[35] = PhiCodec.reveal("", (byte) 40, 69);
                        encodedStrings[36] = TauCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[37] = ChiCodec.decode("", (byte) 40, 65);
                        encodedStrings[38] = PhiCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[39] = DigammaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[40] = EtaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[41] = RhoCodec.decode("", (byte) 40, 65);
                        encodedStrings[42] = ChiCodec.restore("", (byte) 40, 70);
                        encodedStrings[43] = DigammaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[44] = OmegaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[45] = TauCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[46] = HetaCodec.unmask("", (byte) 40, 67);
                        encodedStrings[47] = EtaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[48] = PiCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[49] = EpsilonCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[50] = MuCodec.unmask("", (byte) 40, 67);
                        encodedStrings[51] = PsiCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[52] = SampiCodec.reveal("", (byte) 40, 69);
                        encodedStrings[53] = DeltaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[54] = EpsilonCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[55] = DigammaCodec.decode("", (byte) 40, 65);
                        encodedStrings[56] = DeltaCodec.decode("", (byte) 40, 65);
                        encodedStrings[57] = DigammaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[58] = BetaCodec.unmask("", (byte) 40, 67);
                        break;
                    case 1:
                        encodedStrings[0] = PhiCodec.unmask("", (byte) 40, 67);
                        encodedStrings[1] = KappaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[2] = SampiCodec.unmask("", (byte) 40, 67);
                        encodedStrings[3] = EtaCodec.unmask("", (byte) 40, 67);
                        encodedStrings[4] = XiCodec.decode("", (byte) 40, 65);
                        encodedStrings[5] = RhoCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[6] = KoppaCodec.decode("", (byte) 40, 65);
                        encodedStrings[7] = DigammaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[8] = PhiCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[9] = TauCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[10] = KappaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[11] = EpsilonCodec.reveal("", (byte) 40, 69);
                        encodedStrings[12] = SanCodec.decode("", (byte) 40, 65);
                        encodedStrings[13] = TauCodec.reveal("", (byte) 40, 69);
                        encodedStrings[14] = OmicronCodec.decode("", (byte) 40, 65);
                        encodedStrings[15] = DigammaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[16] = ThetaCodec.restore("", (byte) 40, 70);
                        encodedStrings[17] = PhiCodec.restore("", (byte) 40, 70);
                        encodedStrings[18] = DeltaCodec.decode("", (byte) 40, 65);
                        encodedStrings[19] = PsiCodec.unmask("", (byte) 40, 67);
                        encodedStrings[20] = XiCodec.restore("", (byte) 40, 70);
                        encodedStrings[21] = StigmaCodec.decode("", (byte) 40, 65);
                        encodedStrings[22] = IotaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[23] = AlphaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[24] = DigammaCodec.restore("", (byte) 40, 70);
                        encodedStrings[25] = DeltaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[26] = EpsilonCodec.restore("", (byte) 40, 70);
                        encodedStrings[27] = DeltaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[28] = UpsilonCodec.restore("", (byte) 40, 70);
                        encodedStrings[29] = IotaCodec.unmask("", (byte) 40, 67);
                        encodedStrings[30] = KappaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[31] = MuCodec.unmask("", (byte) 40, 67);
                        encodedStrings[32] = NuCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[33] = KappaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[34] = KappaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[35] = ThetaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[36] = ThetaCodec.restore("", (byte) 40, 70);
                        encodedStrings[37] = LambdaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[38] = PsiCodec.decode("", (byte) 40, 65);
                        encodedStrings[39] = PsiCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[40] = OmegaCodec.restore("", (byte) 40, 70);
                        encodedStrings[41] = RhoCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[42] = AlphaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[43] = IotaCodec.restore("", (byte) 40, 70);
                        encodedStrings[44] = DigammaCodec.decode("", (byte) 40, 65);
                        encodedStrings[45] = OmegaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[46] = DeltaCodec.restore("", (byte) 40, 70);
                        encodedStrings[47] = NuCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[48] = EtaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[49] = DigammaCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[50] = TauCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[51] = BetaCodec.unmask("", (byte) 40, 67);
                        encodedStrings[52] = RhoCodec.restore("", (byte) 40, 70);
                        encodedStrings[53] = UpsilonCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[54] = PsiCodec.decrypt("", (byte) 40, 66);
                        encodedStrings[55] = StigmaCodec.decode("", (byte) 40, 65);
                        encodedStrings[56] = OmegaCodec.unscramble("", (byte) 40, 68);
                        encodedStrings[57] = DeltaCodec.reveal("", (byte) 40, 69);
                        encodedStrings[58] = PiCodec.decrypt("", (byte) 40, 66);
                        break;
                    case 2:
                        encodedStrings[0] = LambdaCodec.unmask("", (byte) 40, 67);
                        break;
                    case 4:
                        encodedStrings[0] = BetaCodec.reveal("", (byte) 40, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap method: links each call site to the static decoder a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RemoteConfig.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(RhoCodec.unscramble("", (byte) 90, 68),
                    RemoteConfig.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EtaCodec.unscramble("", (byte) 90, 68) + name
                    + ChiCodec.reveal("", (byte) 90, 69) + type.toString(), e);
        }
    }

    // Decrypts the string table entry at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x25L ^ 0x1c770cc965e46d94L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(PiCodec.restore("", (byte) 77, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string site is bootstrapped once through c(...) and cached in its own cell.
    private static String serverCountKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(RemoteConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String intervalKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String describeKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String describeDefaultText(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String describeSeparatorText(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String messageKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String statusKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String levelKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String settingPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String primaryFieldText(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String payloadLookupKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String timestampKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String payloadStoreKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String featuresCheckKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String featuresObjectKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String featurePrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String entriesCheckKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String entriesArrayKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String entryPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String entriesValueKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String dataObjectKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String flagCheckKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String flagValueKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String flagFieldKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String argumentObjectKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String argumentPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String extraCheckKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String extraObjectKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String extraPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String recoveredMessageText(int index, long seed) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unavailablePrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unavailableSuffixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unexpectedPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unexpectedSuffixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String parseErrorPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String parseErrorMiddleText(int index, long seed) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String parseErrorSuffixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String ignoredMessageText(int index, long seed) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String failureMessageText(int index, long seed) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String registryKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String codeErrorPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String codeErrorSuffixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String noResponseMessageText(int index, long seed) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String listValueKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nameKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nameDefaultText(int index, long seed) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringSessionText(int index, long seed) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringEnabledText(int index, long seed) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringFailCountText(int index, long seed) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringRetryCountText(int index, long seed) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringSuffixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String sourceKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String urlKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String urlDefaultText(int index, long seed) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String urlPrefixText(int index, long seed) {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String urlSeparatorText(int index, long seed) {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage.keep(58, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String activeKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage.keep(59, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(60);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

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
