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

public class RemoteSettings {

    private final Platform<?> platformFactory;
    private final BotCheckScheduler2 host;
    private final HashMap<String, Object> values = new HashMap<>();
    private byte errorCount;
    private byte throttleCount;
    private boolean active;

    // encrypted string table and its decrypted cache
    private static String[] encrypted;
    private static String[] decrypted;
    private static long stringKey;

    // string ids and key parts passed to the string call sites, plus numeric constants
    private static int valuePrefixId = 0 >>> 103 | 0 << ~103 + 1;
    private static long valuePrefixKey = Long.reverse(-4224819822540087802L);
    private static long valuePrefixKeyMask;
    private static int listLookupId;
    private static long listLookupKey;
    private static long listLookupKeyMask;
    private static int timeoutOption;
    private static int urlId;
    private static long urlKey;
    private static long urlKeyMask;
    private static int defaultUrlId;
    private static long defaultUrlKey;
    private static int urlMiddleId;
    private static long urlMiddleKey;
    private static int enabledId;
    private static long enabledKey;
    private static long enabledKeyMask;
    private static int defaultEnabledFlag;
    private static int modeId;
    private static long modeKey;
    private static long modeKeyMask;
    private static int tokenId;
    private static long tokenKey;
    private static long tokenKeyMask;
    private static int platformId;
    private static long platformKey;
    private static long platformKeyMask;
    private static int hostId;
    private static long hostKey;
    private static long hostKeyMask;
    private static int defaultHostId;
    private static long defaultHostKey;
    private static long defaultHostKeyMask;
    private static int baseUrlId;
    private static long baseUrlKey;
    private static long baseUrlKeyMask;
    private static int defaultBaseUrlId;
    private static long defaultBaseUrlKey;
    private static int baseUrlStartId;
    private static long baseUrlStartKey;
    private static int baseUrlMiddleId;
    private static long baseUrlMiddleKey;
    private static long baseUrlMiddleKeyMask;
    private static int displayNameId;
    private static long displayNameKey;
    private static long displayNameKeyMask;
    private static int defaultDisplayNameId;
    private static long defaultDisplayNameKey;
    private static int displayNameStartId;
    private static long displayNameStartKey;
    private static long displayNameStartKeyMask;
    private static int displayNameMiddleId;
    private static int displayNameMiddleIdMask;
    private static long displayNameMiddleKey;
    private static int enabledRetryFlag;
    private static int modeMismatchRetryFlag;
    private static int modeMatchRetryFlag;
    private static int errorThreshold;
    private static int thresholdRetryFlag;
    private static int belowThresholdRetryFlag;
    private static int retryCountId;
    private static long retryCountKey;
    private static long retryCountKeyMask;
    private static int defaultRetryCount;
    private static int inactiveRetryCount;
    private static int intervalId;
    private static long intervalKey;
    private static long intervalKeyMask;
    private static int defaultInterval;
    private static int intervalDividend;
    private static int intervalMultiplier;
    private static int throttleLimitId;
    private static int throttleLimitIdMask;
    private static long throttleLimitKey;
    private static int throttleStep;
    private static int throttleActiveFlag;
    private static int requestCheckId;
    private static long requestCheckKey;
    private static long requestCheckKeyMask;
    private static int flaggedErrorStep;
    private static int flaggedErrorLimit;
    private static int flaggedMessageId;
    private static long flaggedMessageKey;
    private static long flaggedMessageKeyMask;
    private static int missingStatus;
    private static int flaggedSuffixId;
    private static long flaggedSuffixKey;
    private static int flaggedArgCount;
    private static int unflaggedErrorStep;
    private static int unflaggedErrorLimit;
    private static int unflaggedMessageId;
    private static int unflaggedMessageIdMask;
    private static long unflaggedMessageKey;
    private static int unflaggedArgCount;
    private static int initialUpdated;
    private static int rootValueId;
    private static long rootValueKey;
    private static long rootValueKeyMask;
    private static int rootFieldId;
    private static int rootFieldIdMask;
    private static long rootFieldKey;
    private static int storedKeyLookupId;
    private static int storedKeyLookupIdMask;
    private static long storedKeyLookupKey;
    private static int storedKeyEntryId;
    private static long storedKeyEntryKey;
    private static long storedKeyEntryKeyMask;
    private static int keyTimestampId;
    private static int keyTimestampIdMask;
    private static long keyTimestampKey;
    private static int nestedCheckId;
    private static long nestedCheckKey;
    private static int nestedId;
    private static int nestedIdMask;
    private static long nestedKey;
    private static int nestedPrefixId;
    private static long nestedPrefixKey;
    private static long nestedPrefixKeyMask;
    private static int arrayCheckId;
    private static long arrayCheckKey;
    private static int arrayId;
    private static long arrayKey;
    private static long arrayKeyMask;
    private static int arrayStartIndex;
    private static int arrayItemPrefixId;
    private static int arrayItemPrefixIdMask;
    private static long arrayItemPrefixKey;
    private static int arrayValueId;
    private static int arrayValueIdMask;
    private static long arrayValueKey;
    private static int sectionId;
    private static long sectionKey;
    private static long sectionKeyMask;
    private static int sectionFlagCheckId;
    private static int sectionFlagCheckIdMask;
    private static long sectionFlagCheckKey;
    private static int sectionFlagValueId;
    private static int sectionFlagValueIdMask;
    private static long sectionFlagValueKey;
    private static int sectionFlagId;
    private static long sectionFlagKey;
    private static long sectionFlagKeyMask;
    private static int sectionValuesId;
    private static long sectionValuesKey;
    private static long sectionValuesKeyMask;
    private static int sectionValuesPrefixId;
    private static long sectionValuesPrefixKey;
    private static int sectionExtraCheckId;
    private static long sectionExtraCheckKey;
    private static long sectionExtraCheckKeyMask;
    private static int sectionExtraId;
    private static long sectionExtraKey;
    private static int sectionExtraPrefixId;
    private static int sectionExtraPrefixIdMask;
    private static long sectionExtraPrefixKey;
    private static int recoveredMessageId;
    private static long recoveredMessageKey;
    private static long recoveredMessageKeyMask;
    private static int recoveredArgCount;
    private static int resetThrottleCount;
    private static int resetErrorCount;
    private static int resetActiveFlag;
    private static int updatedFlag;
    private static int refreshedFlag;
    private static int unavailableErrorStep;
    private static int unavailableErrorLimit;
    private static int unavailableMessageId;
    private static int unavailableMessageIdMask;
    private static long unavailableMessageKey;
    private static int unavailableSuffixId;
    private static long unavailableSuffixKey;
    private static long unavailableSuffixKeyMask;
    private static int unavailableArgCount;
    private static int unexpectedErrorStep;
    private static int unexpectedErrorLimit;
    private static int unexpectedMessageId;
    private static int unexpectedMessageIdMask;
    private static long unexpectedMessageKey;
    private static int unexpectedSuffixId;
    private static long unexpectedSuffixKey;
    private static int unexpectedArgCount;
    private static int parseErrorMessageId;
    private static long parseErrorMessageKey;
    private static long parseErrorMessageKeyMask;
    private static int parseErrorMiddleId;
    private static long parseErrorMiddleKey;
    private static int parseErrorSuffixId;
    private static long parseErrorSuffixKey;
    private static int parseErrorArgCount;
    private static int ignoredErrorId;
    private static long ignoredErrorKey;
    private static long ignoredErrorKeyMask;
    private static int failureMessageId;
    private static long failureMessageKey;
    private static long failureMessageKeyMask;
    private static int failureArgCount;
    private static int toStringStartId;
    private static int toStringStartIdMask;
    private static long toStringStartKey;
    private static int toStringHostId;
    private static long toStringHostKey;
    private static long toStringHostKeyMask;
    private static int toStringActiveId;
    private static long toStringActiveKey;
    private static long toStringActiveKeyMask;
    private static int toStringErrorCountId;
    private static long toStringErrorCountKey;
    private static long toStringErrorCountKeyMask;
    private static int toStringThrottleCountId;
    private static int toStringThrottleCountIdMask;
    private static long toStringThrottleCountKey;
    private static int toStringEndId;
    private static long toStringEndKey;
    private static int decryptedLength;
    private static int encryptedLength;

    static {
        valuePrefixKeyMask = Long.reverse(4179340454199820288L);
        listLookupId = 32 >>> 133 | 32 << -133;
        listLookupKey = Long.reverse(-4224819822540087802L);
        listLookupKeyMask = Long.reverse(4179340454199820288L);
        timeoutOption = (16 >>> 68 | 16 << -68) & ~0;
        urlId = Integer.reverse(1073741824);
        urlKey = Long.reverse(-4224819822540087802L);
        urlKeyMask = Long.reverse(4179340454199820288L);
        defaultUrlId = 1610612736 >>> 93 | 1610612736 << -93;
        defaultUrlKey = Long.reverse(-45479368340267514L);
        urlMiddleId = Integer.reverse(536870912);
        urlMiddleKey = Long.reverse(-45479368340267514L);
        enabledId = Integer.reverse(-1610612736);
        enabledKey = Long.reverse(-4224819822540087802L);
        enabledKeyMask = Long.reverse(4179340454199820288L);
        defaultEnabledFlag = Integer.reverse(0);
        modeId = Integer.reverse(1610612736);
        modeKey = Long.reverse(-4224819822540087802L);
        modeKeyMask = Long.reverse(4179340454199820288L);
        tokenId = Integer.reverse(-536870912);
        tokenKey = Long.reverse(-4224819822540087802L);
        tokenKeyMask = Long.reverse(4179340454199820288L);
        platformId = (256 >>> 101 | 256 << -101) & ~0;
        platformKey = Long.reverse(-4224819822540087802L);
        platformKeyMask = Long.reverse(4179340454199820288L);
        hostId = Integer.reverse(-1879048192);
        hostKey = Long.reverse(-4224819822540087802L);
        hostKeyMask = Long.reverse(4179340454199820288L);
        defaultHostId = Integer.reverse(1342177280);
        defaultHostKey = Long.reverse(-4224819822540087802L);
        defaultHostKeyMask = Long.reverse(4179340454199820288L);
        baseUrlId = (92274688 >>> 87 | 92274688 << -87) & ~0;
        baseUrlKey = Long.reverse(-4224819822540087802L);
        baseUrlKeyMask = Long.reverse(4179340454199820288L);
        defaultBaseUrlId = (6144 >>> 233 | 6144 << ~233 + 1) & ~0;
        defaultBaseUrlKey = Long.reverse(-45479368340267514L);
        baseUrlStartId = (26624 >>> 139 | 26624 << -139) & ~0;
        baseUrlStartKey = Long.reverse(-45479368340267514L);
        baseUrlMiddleId = 234881024 >>> 88 | 234881024 << ~88 + 1;
        baseUrlMiddleKey = Long.reverse(-4224819822540087802L);
        baseUrlMiddleKeyMask = Long.reverse(4179340454199820288L);
        displayNameId = 125829120 >>> 215 | 125829120 << ~215 + 1;
        displayNameKey = Long.reverse(-4224819822540087802L);
        displayNameKeyMask = Long.reverse(4179340454199820288L);
        defaultDisplayNameId = (128 >>> 195 | 128 << ~195 + 1) & ~0;
        defaultDisplayNameKey = Long.reverse(-45479368340267514L);
        displayNameStartId = Integer.reverse(-2013265920);
        displayNameStartKey = Long.reverse(-4224819822540087802L);
        displayNameStartKeyMask = Long.reverse(4179340454199820288L);
        displayNameMiddleId = Integer.reverse(1207959552);
        displayNameMiddleIdMask = -1 >>> 111 | -1 << -111;
        displayNameMiddleKey = Long.reverse(-45479368340267514L);
        enabledRetryFlag = 4 >>> 66 | 4 << -66;
        modeMismatchRetryFlag = 1 >>> 32 | 1 << ~32 + 1;
        modeMatchRetryFlag = (0 >>> 176 | 0 << -176) & ~0;
        errorThreshold = 1610612736 >>> 221 | 1610612736 << -221;
        thresholdRetryFlag = 64 >>> 166 | 64 << -166;
        belowThresholdRetryFlag = Integer.reverse(0);
        retryCountId = Integer.reverse(-939524096);
        retryCountKey = Long.reverse(-4224819822540087802L);
        retryCountKeyMask = Long.reverse(4179340454199820288L);
        defaultRetryCount = Integer.reverse(Integer.MIN_VALUE);
        inactiveRetryCount = Integer.reverse(Integer.MIN_VALUE);
        intervalId = Integer.reverse(671088640);
        intervalKey = Long.reverse(-4224819822540087802L);
        intervalKeyMask = Long.reverse(4179340454199820288L);
        defaultInterval = (30 >>> 126 | 30 << -126) & ~0;
        intervalDividend = Integer.reverse(62914560);
        intervalMultiplier = 512 >>> 103 | 512 << -103;
        throttleLimitId = Integer.reverse(-1476395008);
        throttleLimitIdMask = (-1 >>> 16 | -1 << -16) & ~0;
        throttleLimitKey = Long.reverse(-45479368340267514L);
        throttleStep = Integer.reverse(Integer.MIN_VALUE);
        throttleActiveFlag = Integer.reverse(0);
        requestCheckId = (1441792 >>> 80 | 1441792 << ~80 + 1) & ~0;
        requestCheckKey = Long.reverse(-4224819822540087802L);
        requestCheckKeyMask = Long.reverse(4179340454199820288L);
        flaggedErrorStep = Integer.reverse(Integer.MIN_VALUE);
        flaggedErrorLimit = Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << -191;
        flaggedMessageId = 5888 >>> 40 | 5888 << -40;
        flaggedMessageKey = Long.reverse(-4224819822540087802L);
        flaggedMessageKeyMask = Long.reverse(4179340454199820288L);
        missingStatus = (0 >>> 81 | 0 << -81) & ~0;
        flaggedSuffixId = (402653184 >>> 120 | 402653184 << -120) & ~0;
        flaggedSuffixKey = Long.reverse(-45479368340267514L);
        flaggedArgCount = Integer.reverse(0);
        unflaggedErrorStep = Integer.reverse(Integer.MIN_VALUE);
        unflaggedErrorLimit = (33554432 >>> 217 | 33554432 << -217) & ~0;
        unflaggedMessageId = (3200 >>> 71 | 3200 << ~71 + 1) & ~0;
        unflaggedMessageIdMask = Integer.reverse(-1);
        unflaggedMessageKey = Long.reverse(-45479368340267514L);
        unflaggedArgCount = Integer.reverse(0);
        initialUpdated = Integer.reverse(0);
        rootValueId = (-805306368 >>> 187 | -805306368 << ~187 + 1) & ~0;
        rootValueKey = Long.reverse(-4224819822540087802L);
        rootValueKeyMask = Long.reverse(4179340454199820288L);
        rootFieldId = (3456 >>> 199 | 3456 << -199) & ~0;
        rootFieldIdMask = Integer.reverse(-1);
        rootFieldKey = Long.reverse(-45479368340267514L);
        storedKeyLookupId = 458752 >>> 46 | 458752 << ~46 + 1;
        storedKeyLookupIdMask = Integer.reverse(-1);
        storedKeyLookupKey = Long.reverse(-45479368340267514L);
        storedKeyEntryId = 1946157056 >>> 186 | 1946157056 << ~186 + 1;
        storedKeyEntryKey = Long.reverse(-4224819822540087802L);
        storedKeyEntryKeyMask = Long.reverse(4179340454199820288L);
        keyTimestampId = Integer.reverse(2013265920);
        keyTimestampIdMask = Integer.reverse(-1);
        keyTimestampKey = Long.reverse(-45479368340267514L);
        nestedCheckId = 126976 >>> 76 | 126976 << ~76 + 1;
        nestedCheckKey = Long.reverse(-45479368340267514L);
        nestedId = Integer.reverse(67108864);
        nestedIdMask = (-1 >>> 214 | -1 << ~214 + 1) & ~0;
        nestedKey = Long.reverse(-45479368340267514L);
        nestedPrefixId = Integer.reverse(-2080374784);
        nestedPrefixKey = Long.reverse(-4224819822540087802L);
        nestedPrefixKeyMask = Long.reverse(4179340454199820288L);
        arrayCheckId = (1140850688 >>> 217 | 1140850688 << ~217 + 1) & ~0;
        arrayCheckKey = Long.reverse(-45479368340267514L);
        arrayId = Integer.reverse(-1006632960);
        arrayKey = Long.reverse(-4224819822540087802L);
        arrayKeyMask = Long.reverse(4179340454199820288L);
        arrayStartIndex = Integer.reverse(0);
        arrayItemPrefixId = Integer.reverse(603979776);
        arrayItemPrefixIdMask = Integer.reverse(-1);
        arrayItemPrefixKey = Long.reverse(-45479368340267514L);
        arrayValueId = Integer.reverse(-1543503872);
        arrayValueIdMask = Integer.reverse(-1);
        arrayValueKey = Long.reverse(-45479368340267514L);
        sectionId = (38 >>> 0 | 38 << -0) & ~0;
        sectionKey = Long.reverse(-4224819822540087802L);
        sectionKeyMask = Long.reverse(4179340454199820288L);
        sectionFlagCheckId = Integer.reverse(-469762048);
        sectionFlagCheckIdMask = (-1 >>> 55 | -1 << -55) & ~0;
        sectionFlagCheckKey = Long.reverse(-45479368340267514L);
        sectionFlagValueId = Integer.reverse(335544320);
        sectionFlagValueIdMask = (-1 >>> 122 | -1 << -122) & ~0;
        sectionFlagValueKey = Long.reverse(-45479368340267514L);
        sectionFlagId = Integer.reverse(-1811939328);
        sectionFlagKey = Long.reverse(-4224819822540087802L);
        sectionFlagKeyMask = Long.reverse(4179340454199820288L);
        sectionValuesId = Integer.reverse(1409286144);
        sectionValuesKey = Long.reverse(-4224819822540087802L);
        sectionValuesKeyMask = Long.reverse(4179340454199820288L);
        sectionValuesPrefixId = (1610612741 >>> 125 | 1610612741 << ~125 + 1) & ~0;
        sectionValuesPrefixKey = Long.reverse(-45479368340267514L);
        sectionExtraCheckId = Integer.reverse(872415232);
        sectionExtraCheckKey = Long.reverse(-4224819822540087802L);
        sectionExtraCheckKeyMask = Long.reverse(4179340454199820288L);
        sectionExtraId = Integer.reverse(-1275068416);
        sectionExtraKey = Long.reverse(-45479368340267514L);
        sectionExtraPrefixId = Integer.reverse(1946157056);
        sectionExtraPrefixIdMask = -1 >>> 12 | -1 << ~12 + 1;
        sectionExtraPrefixKey = Long.reverse(-45479368340267514L);
        recoveredMessageId = (-2147483625 >>> 255 | -2147483625 << -255) & ~0;
        recoveredMessageKey = Long.reverse(-4224819822540087802L);
        recoveredMessageKeyMask = Long.reverse(4179340454199820288L);
        recoveredArgCount = Integer.reverse(0);
        resetThrottleCount = (0 >>> 126 | 0 << -126) & ~0;
        resetErrorCount = Integer.reverse(0);
        resetActiveFlag = (65536 >>> 112 | 65536 << ~112 + 1) & ~0;
        updatedFlag = 4194304 >>> 22 | 4194304 << -22;
        refreshedFlag = Integer.reverse(Integer.MIN_VALUE);
        unavailableErrorStep = 33554432 >>> 57 | 33554432 << -57;
        unavailableErrorLimit = Integer.reverse(Integer.MIN_VALUE);
        unavailableMessageId = (3145728 >>> 16 | 3145728 << ~16 + 1) & ~0;
        unavailableMessageIdMask = Integer.reverse(-1);
        unavailableMessageKey = Long.reverse(-45479368340267514L);
        unavailableSuffixId = Integer.reverse(-1946157056);
        unavailableSuffixKey = Long.reverse(-4224819822540087802L);
        unavailableSuffixKeyMask = Long.reverse(4179340454199820288L);
        unavailableArgCount = Integer.reverse(0);
        unexpectedErrorStep = Integer.reverse(Integer.MIN_VALUE);
        unexpectedErrorLimit = 536870912 >>> 29 | 536870912 << ~29 + 1;
        unexpectedMessageId = Integer.reverse(1275068416);
        unexpectedMessageIdMask = Integer.reverse(-1);
        unexpectedMessageKey = Long.reverse(-45479368340267514L);
        unexpectedSuffixId = Integer.reverse(-872415232);
        unexpectedSuffixKey = Long.reverse(-45479368340267514L);
        unexpectedArgCount = (0 >>> 202 | 0 << ~202 + 1) & ~0;
        parseErrorMessageId = 53248 >>> 234 | 53248 << -234;
        parseErrorMessageKey = Long.reverse(-4224819822540087802L);
        parseErrorMessageKeyMask = Long.reverse(4179340454199820288L);
        parseErrorMiddleId = (1073741837 >>> 222 | 1073741837 << ~222 + 1) & ~0;
        parseErrorMiddleKey = Long.reverse(-45479368340267514L);
        parseErrorSuffixId = Integer.reverse(1811939328);
        parseErrorSuffixKey = Long.reverse(-45479368340267514L);
        parseErrorArgCount = (0 >>> 176 | 0 << -176) & ~0;
        ignoredErrorId = Integer.reverse(-335544320);
        ignoredErrorKey = Long.reverse(-4224819822540087802L);
        ignoredErrorKeyMask = Long.reverse(4179340454199820288L);
        failureMessageId = Integer.reverse(469762048);
        failureMessageKey = Long.reverse(-4224819822540087802L);
        failureMessageKeyMask = Long.reverse(4179340454199820288L);
        failureArgCount = 0 >>> 105 | 0 << -105;
        toStringStartId = (119537664 >>> 21 | 119537664 << ~21 + 1) & ~0;
        toStringStartIdMask = (-1 >>> 61 | -1 << -61) & ~0;
        toStringStartKey = Long.reverse(-45479368340267514L);
        toStringHostId = (7424 >>> 167 | 7424 << -167) & ~0;
        toStringHostKey = Long.reverse(-4224819822540087802L);
        toStringHostKeyMask = Long.reverse(4179340454199820288L);
        toStringActiveId = 472 >>> 163 | 472 << ~163 + 1;
        toStringActiveKey = Long.reverse(-4224819822540087802L);
        toStringActiveKeyMask = Long.reverse(4179340454199820288L);
        toStringErrorCountId = Integer.reverse(1006632960);
        toStringErrorCountKey = Long.reverse(-4224819822540087802L);
        toStringErrorCountKeyMask = Long.reverse(4179340454199820288L);
        toStringThrottleCountId = Integer.reverse(-1140850688);
        toStringThrottleCountIdMask = -1 >>> 50 | -1 << ~50 + 1;
        toStringThrottleCountKey = Long.reverse(-45479368340267514L);
        toStringEndId = Integer.reverse(2080374784);
        toStringEndKey = Long.reverse(-45479368340267514L);
        decryptedLength = 504 >>> 67 | 504 << -67;
        encryptedLength = (2113929216 >>> 121 | 2113929216 << -121) & ~0;
        decrypted = new String[decryptedLength];
        encrypted = new String[encryptedLength];
        initEncryptedStrings();
    }

    @Generated
    public RemoteSettings(Platform<?> platformFactory, BotCheckScheduler2 host) {
        this.platformFactory = platformFactory;
        this.host = host;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getTyped(String key) {
        return (T) getValue(key, null);
    }

    public <T> T getValue(String key, T defaultValue) {
        Object result = values.get(site$49(valuePrefixId, valuePrefixKey ^ valuePrefixKeyMask) + key);
        return result != null ? (T) result : defaultValue;
    }

    public List<String> getListOrDefault(List<String> defaultValue) {
        return (List<String>) values.getOrDefault(site$0(listLookupId, listLookupKey ^ listLookupKeyMask), defaultValue);
    }

    @Nullable
    public String getMode() {
        return (String) values.get(site$55(modeId, modeKey ^ modeKeyMask));
    }

    public @Nullable String getToken() {
        return (String) values.get(site$54(tokenId, tokenKey ^ tokenKeyMask));
    }

    int getRetryCount() {
        return this.active
                ? (int) values.getOrDefault(
                        site$1(retryCountId, retryCountKey ^ retryCountKeyMask),
                        defaultRetryCount)
                : inactiveRetryCount;
    }

    public boolean isEnabled() {
        return (boolean) values.getOrDefault(site$48(enabledId, enabledKey ^ enabledKeyMask), defaultEnabledFlag != 0);
    }

    public String getHost() {
        return (String) values.getOrDefault(site$2(hostId, hostKey ^ hostKeyMask), site$3(defaultHostId, defaultHostKey ^ defaultHostKeyMask));
    }

    public String getBaseUrl() {
        String customUrl = (String) values.getOrDefault(site$9(baseUrlId, baseUrlKey ^ baseUrlKeyMask), site$10(defaultBaseUrlId, defaultBaseUrlKey));
        if (customUrl == null || customUrl.isEmpty()) {
            BotState state = getPlatform();
            return site$11(baseUrlStartId, baseUrlStartKey) + platformFactory.getName() + site$12(baseUrlMiddleId, baseUrlMiddleKey ^ baseUrlMiddleKeyMask) + state.getName();
        } else {
            return customUrl;
        }
    }

    public String getUrl() {
        return values.getOrDefault(site$6(urlId, urlKey ^ urlKeyMask), site$7(defaultUrlId, defaultUrlKey))
                + site$8(urlMiddleId, urlMiddleKey)
                + this.getTimeout();
    }

    public BotState getPlatform() {
        return BotState.fromIndex((int) values.getOrDefault(site$62(platformId, platformKey ^ platformKeyMask), BotState.DEFAULT.ordinal()));
    }

    public String getDisplayName() {
        String displayName = (String) values.getOrDefault(site$50(displayNameId, displayNameKey ^ displayNameKeyMask), site$51(defaultDisplayNameId, defaultDisplayNameKey));
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        } else {
            BotState state = getPlatform();
            return site$52(displayNameStartId, displayNameStartKey ^ displayNameStartKeyMask) + platformFactory.getName() + site$53(displayNameMiddleId & displayNameMiddleIdMask, displayNameMiddleKey) + state.getName();
        }
    }

    public int getTimeout() {
        return (Integer) platformFactory.lookup(timeoutOption);
    }

    public boolean shouldRetry() {
        if (this.isEnabled()) {
            return enabledRetryFlag != 0;
        }
        String mode = this.getMode();
        return mode != null
                ? !platformFactory.getCurrentMode().equals(mode)
                        ? (modeMismatchRetryFlag & 1) != 0
                        : (modeMatchRetryFlag & 1) != 0
                : this.errorCount >= errorThreshold
                        ? (thresholdRetryFlag & 1) != 0
                        : (belowThresholdRetryFlag & 1) != 0;
    }

    public void handleResponse(StringDecoder response) {
        if (response == null || !response.isFlagged() || response.asString() == null) {
            try {
                if (RequestData.getInstance().get(site$44(requestCheckId, requestCheckKey ^ requestCheckKeyMask)).isFlagged()) {
                    if (!EntryStore.isEnabled()) {
                        byte previous = this.errorCount;
                        this.errorCount = (byte) (previous + flaggedErrorStep);
                        if (previous != flaggedErrorLimit) {
                            return;
                        }
                    }

                    int mode = response != null ? response.getMode() : missingStatus;
                    Logger2.info(site$45(flaggedMessageId, flaggedMessageKey ^ flaggedMessageKeyMask) + mode
                            + site$46(flaggedSuffixId, flaggedSuffixKey),
                            new Object[flaggedArgCount]);
                } else {
                    if (!EntryStore.isEnabled()) {
                        byte previous = this.errorCount;
                        this.errorCount = (byte) (previous + unflaggedErrorStep);
                        if (previous != unflaggedErrorLimit) {
                            return;
                        }
                    }
                    Logger2.info(site$47(unflaggedMessageId & unflaggedMessageIdMask, unflaggedMessageKey), new Object[unflaggedArgCount]);
                }
                return;
            } finally {
                this.updateThrottle();
            }
        }
        int updated = initialUpdated;
        int mode = response.getMode();
        try {
            switch (mode) {
                case 200:
                    break;
                case 401:
                    host.clearLastResponse();
                    break;
                case 403:
                    // forbidden
                    break;
                case 503:
                    if (!EntryStore.isEnabled()) {
                        byte previous = this.errorCount;
                        this.errorCount = (byte) (previous + unavailableErrorStep);
                        if (previous != unavailableErrorLimit) {
                            return;
                        }
                    }
                    Logger2.error(site$35(unavailableMessageId & unavailableMessageIdMask, unavailableMessageKey) + mode
                            + site$36(unavailableSuffixId, unavailableSuffixKey ^ unavailableSuffixKeyMask),
                            new Object[unavailableArgCount]);
                    return;
                default:
                    if (!EntryStore.isEnabled()) {
                        byte previous = this.errorCount;
                        this.errorCount = (byte) (previous + unexpectedErrorStep);
                        if (previous != unexpectedErrorLimit) {
                            return;
                        }
                    }
                    Logger2.info(site$37(unexpectedMessageId & unexpectedMessageIdMask, unexpectedMessageKey) + mode
                            + site$38(unexpectedSuffixId, unexpectedSuffixKey),
                            new Object[unexpectedArgCount]);
                    return;
            }

            // 401 and 403 only refresh the session if needed
            if (mode != 200) {
                if (host.needsRefresh()) {
                    host.refresh();
                    updated = refreshedFlag;
                }
                return;
            }

            String asString = response.asString();
            JSONObject rootJsonObj = new JSONObject(asString);
            this.values.clear();

            // signature check
            this.values.put(
                    site$13(rootValueId, rootValueKey ^ rootValueKeyMask),
                    rootJsonObj.getString(site$14(rootFieldId & rootFieldIdMask, rootFieldKey)));
            SignatureVerifier verifier = host.getLastResponse();
            if (verifier == null) {
                throw new IllegalStateException();
            }
            byte[] lastKey = host.getKey();
            if (!verifier.verifySignature(rootJsonObj, asString, lastKey)) {
                return;
            }

            // update stored key
            ConfigEditor editor = platformFactory.getCore().getConfigEditor();
            byte[] localKey0 = editor.getBytes(site$15(storedKeyLookupId & storedKeyLookupIdMask, storedKeyLookupKey));
            if (localKey0 == null || !Arrays.equals(lastKey, localKey0)) {
                editor
                        .put(
                                site$17(storedKeyEntryId, storedKeyEntryKey ^ storedKeyEntryKeyMask), lastKey)
                        .put(
                                site$16(keyTimestampId & keyTimestampIdMask, keyTimestampKey),
                                ResourceStreams.writeWith(fout -> fout.writeLong(System.currentTimeMillis())))
                        .save();
            }

            // update values
            if (rootJsonObj.has(site$18(nestedCheckId, nestedCheckKey))) {
                JSONObject nested = rootJsonObj.getJSONObject(site$19(nestedId & nestedIdMask, nestedKey));
                for (String key3 : nested.keySet()) {
                    this.values.put(site$20(nestedPrefixId, nestedPrefixKey ^ nestedPrefixKeyMask) + key3, nested.get(key3));
                }
                if (getRetryCount() == 0) {
                    this.host.resetSession();
                }
            }

            if (rootJsonObj.has(site$21(arrayCheckId, arrayCheckKey))) {
                JSONArray jsonArray = rootJsonObj.getJSONArray(site$22(arrayId, arrayKey ^ arrayKeyMask));
                String[] items = new String[jsonArray.length()];
                for (int i = arrayStartIndex; i < jsonArray.length(); i++) {
                    items[i] = site$23(arrayItemPrefixId & arrayItemPrefixIdMask, arrayItemPrefixKey) + jsonArray.getString(i);
                }

                this.values.put(site$24(arrayValueId & arrayValueIdMask, arrayValueKey), ReadOnlyList.of(items));
            }

            JSONObject section = rootJsonObj.getJSONObject(site$25(sectionId, sectionKey ^ sectionKeyMask));
            if (section.has(site$26(sectionFlagCheckId & sectionFlagCheckIdMask, sectionFlagCheckKey))) {
                this.values.put(site$27(sectionFlagValueId & sectionFlagValueIdMask, sectionFlagValueKey), section.getBoolean(site$28(sectionFlagId, sectionFlagKey ^ sectionFlagKeyMask)));
            }

            JSONObject sectionValues = section.getJSONObject(site$29(sectionValuesId, sectionValuesKey ^ sectionValuesKeyMask));
            for (String key3 : sectionValues.keySet()) {
                this.values.put(site$30(sectionValuesPrefixId, sectionValuesPrefixKey) + key3, sectionValues.get(key3));
            }

            if (section.has(site$31(sectionExtraCheckId, sectionExtraCheckKey ^ sectionExtraCheckKeyMask))) {
                JSONObject sectionExtra = section.getJSONObject(site$32(sectionExtraId, sectionExtraKey));
                for (String key3 : sectionExtra.keySet()) {
                    this.values.put(site$33(sectionExtraPrefixId & sectionExtraPrefixIdMask, sectionExtraPrefixKey) + key3, sectionExtra.get(key3));
                }
            }

            if (throttleCount > 0) {
                Logger2.warn(site$34(recoveredMessageId, recoveredMessageKey ^ recoveredMessageKeyMask), new Object[recoveredArgCount]);
            }

            throttleCount = (byte) resetThrottleCount;
            this.errorCount = (byte) resetErrorCount;
            this.active = resetActiveFlag != 0;
            updated = updatedFlag;
        } catch (JSONException e) {
            Logger2.info(
                    site$39(parseErrorMessageId, parseErrorMessageKey ^ parseErrorMessageKeyMask)
                            + mode
                            + site$40(parseErrorMiddleId, parseErrorMiddleKey)
                            + e.getLocalizedMessage()
                            + site$41(parseErrorSuffixId, parseErrorSuffixKey),
                    new Object[parseErrorArgCount]);
        } catch (Exception e) {
            if (e instanceof IllegalStateException && site$42(ignoredErrorId, ignoredErrorKey ^ ignoredErrorKeyMask).equals(e.getMessage())) {
                return;
            }
            Logger2.error(site$43(failureMessageId, failureMessageKey ^ failureMessageKeyMask), e, new Object[failureArgCount]);
        } finally {
            if (updated == 0) {
                this.updateThrottle();
            }
        }
    }

    private void updateThrottle() {
        int interval = this.host.getStatsCollector().getValue(site$4(intervalId, intervalKey ^ intervalKeyMask), Integer.valueOf(defaultInterval)).intValue();
        interval = (intervalDividend / interval);
        int max = interval * intervalMultiplier;
        int value = getValue(site$5(throttleLimitId & throttleLimitIdMask, throttleLimitKey), Integer.valueOf(interval)).intValue();

        // fix value
        if (value < 0 || value > max) {
            value = interval;
        }

        if (this.throttleCount <= value) {
            if ((this.throttleCount += throttleStep) >= value) {
                this.active = throttleActiveFlag != 0;
            }
        }
    }

    @Generated
    public boolean isActive() {
        return active;
    }

    @Override
    @Generated
    public String toString() {
        return site$56(toStringStartId & toStringStartIdMask, toStringStartKey) + values
                + site$57(toStringHostId, toStringHostKey ^ toStringHostKeyMask) + host
                + site$58(toStringActiveId, toStringActiveKey ^ toStringActiveKeyMask) + isActive()
                + site$59(toStringErrorCountId, toStringErrorCountKey ^ toStringErrorCountKeyMask) + errorCount
                + site$60(toStringThrottleCountId & toStringThrottleCountIdMask, toStringThrottleCountKey) + throttleCount
                + site$61(toStringEndId, toStringEndKey);
    }

    // decrypts and caches an entry of the string table; looked up by name from the call-site bootstrap
    private static String a(int id, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = k ^ 0x5cL ^ 0xDB99AC71395298B8L;
        if (decrypted[id] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringTableG.decodeAlpha("", (byte) 4, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << (i * 8) >>> 56);
            }
            byte[] iv = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(iv));
            decrypted[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[id])), StandardCharsets.UTF_8);
        }
        return decrypted[id];
    }

    private static void initEncryptedStrings() {
        try {
            stringKey = 6951339725361150627L;
            long keyBits = stringKey ^ 0xDB99AC71395298B8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << (i * 8) >>> 56);
            }

            byte[] iv = new byte[8];
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(iv));
            int passes = 1;

            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encrypted[0] = ByteStringDecoder.decodeBeta("", (byte) 101, 66);
                        encrypted[1] = StringDecoder11.decodeGamma("", (byte) 101, 67);
                        encrypted[2] = StringDecoderH.decodeBeta("", (byte) 101, 66);
                        encrypted[3] = StringDecoderB.decodeEpsilon("", (byte) 101, 69);
                        encrypted[4] = DescriptorStrings.decodeGamma("", (byte) 101, 67);
                        encrypted[5] = StringDecoderD.decodeGamma("", (byte) 101, 67);
                        encrypted[6] = StringDecoderH.decodeZeta("", (byte) 101, 70);
                        encrypted[7] = ExceptionMessages.decodeZeta("", (byte) 101, 70);
                        encrypted[8] = StringDecoder11.decodeBeta("", (byte) 101, 66);
                        encrypted[9] = ErrorMessageDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[10] = MethodDescriptorDecoder.decodeZeta("", (byte) 101, 70);
                        encrypted[11] = StringDecoder07.decodeAlpha("", (byte) 101, 65);
                        encrypted[12] = StringDecoderF.decodeZeta("", (byte) 101, 70);
                        encrypted[13] = DescriptorDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[14] = MethodDescriptorDecoder.decodeAlpha("", (byte) 101, 65);
                        encrypted[15] = StringDecoder08.decodeZeta("", (byte) 101, 70);
                        encrypted[16] = DescriptorDecoder.decodeBeta("", (byte) 101, 66);
                        encrypted[17] = StringDecoder10.decodeDelta("", (byte) 101, 68);
                        encrypted[18] = StringDecoder11.decodeDelta("", (byte) 101, 68);
                        encrypted[19] = DescriptorDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[20] = StringDecoderD.decodeAlpha("", (byte) 101, 65);
                        encrypted[21] = StringDecoder02.decodeAlpha("", (byte) 101, 65);
                        encrypted[22] = StringDecoder11.decodeEpsilon("", (byte) 101, 69);
                        encrypted[23] = StringDecoder15.decodeBeta("", (byte) 101, 66);
                        encrypted[24] = StringDecoderD.decodeDelta("", (byte) 101, 68);
                        encrypted[25] = StringDecoder15.decodeEpsilon("", (byte) 101, 69);
                        encrypted[26] = StringDecoderF2.decodeGamma("", (byte) 101, 67);
                        encrypted[27] = StringDecoder08.decodeEpsilon("", (byte) 101, 69);
                        encrypted[28] = DescriptorDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[29] = StringDecoderF2.decodeBeta("", (byte) 101, 66);
                        encrypted[30] = StringDecoder08.decodeDelta("", (byte) 101, 68);
                        encrypted[31] = StringDecoder17.decodeDelta("", (byte) 101, 68);
                        encrypted[32] = DescriptorDecoder.decodeAlpha("", (byte) 101, 65);
                        encrypted[33] = StringDecoderF.decodeDelta("", (byte) 101, 68);
                        encrypted[34] = MethodDescriptorDecoder.decodeBeta("", (byte) 101, 66);
                        encrypted[35] = StringDecoderG.decodeDelta("", (byte) 101, 68);
                        encrypted[36] = CipherErrorMessages.decodeDelta("", (byte) 101, 68);
                        encrypted[37] = CaptchaLogStringDecoder.decodeAlpha("", (byte) 101, 65);
                        encrypted[38] = ErrorMessageDecoder.decodeGamma("", (byte) 101, 67);
                        encrypted[39] = MethodDescriptorDecoder.decodeBeta("", (byte) 101, 66);
                        encrypted[40] = StringDecoderF.decodeEpsilon("", (byte) 101, 69);
                        encrypted[41] = StringDecoder1.decodeAlpha("", (byte) 101, 65);
                        encrypted[42] = StringDecoderG.decodeGamma("", (byte) 101, 67);
                        encrypted[43] = MethodDescriptorDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[44] = DescriptorStrings.decodeDelta("", (byte) 101, 68);
                        encrypted[45] = StringDecoder01.decodeBeta("", (byte) 101, 66);
                        encrypted[46] = StringDecoder10.decodeZeta("", (byte) 101, 70);
                        encrypted[47] = StringDecoderD.decodeBeta("", (byte) 101, 66);
                        encrypted[48] = StringTableG.decodeEpsilon("", (byte) 101, 69);
                        encrypted[49] = StringDecoderG.decodeAlpha("", (byte) 101, 65);
                        encrypted[50] = MessageDecoder.decodeEpsilon("", (byte) 101, 69);
                        encrypted[51] = StringDecoder1.decodeBeta("", (byte) 101, 66);
                        encrypted[52] = DescriptorStrings.decodeZeta("", (byte) 101, 70);
                        encrypted[53] = MessageDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[54] = StringDecoder17.decodeGamma("", (byte) 101, 67);
                        encrypted[55] = StringDecoder10.decodeDelta("", (byte) 101, 68);
                        encrypted[56] = StringDecoder02.decodeZeta("", (byte) 101, 70);
                        encrypted[57] = MessageStrings.decodeZeta("", (byte) 101, 70);
                        encrypted[58] = CipherErrorMessages.decodeBeta("", (byte) 101, 66);
                        encrypted[59] = MessageStrings.decodeAlpha("", (byte) 101, 65);
                        encrypted[60] = StringTableG.decodeGamma("", (byte) 101, 67);
                        encrypted[61] = StringDecoder07.decodeEpsilon("", (byte) 101, 69);
                        encrypted[62] = DescriptorStrings.decodeAlpha("", (byte) 101, 65);
                        break;
                    case 1:
                        encrypted[0] = CaptchaLogStringDecoder.decodeEpsilon("", (byte) 101, 69);
                        encrypted[1] = MessageStrings.decodeDelta("", (byte) 101, 68);
                        encrypted[2] = TextDecoder.decodeBeta("", (byte) 101, 66);
                        encrypted[3] = StringDecoderB.decodeBeta("", (byte) 101, 66);
                        encrypted[4] = StringDecoder10.decodeBeta("", (byte) 101, 66);
                        encrypted[5] = TextDecoder.decodeEpsilon("", (byte) 101, 69);
                        encrypted[6] = StringDecoder15.decodeBeta("", (byte) 101, 66);
                        encrypted[7] = ErrorMessageDecoder.decodeGamma("", (byte) 101, 67);
                        encrypted[8] = DescriptorStrings.decodeBeta("", (byte) 101, 66);
                        encrypted[9] = StringDecoder02.decodeZeta("", (byte) 101, 70);
                        encrypted[10] = StringDecoderB.decodeZeta("", (byte) 101, 70);
                        encrypted[11] = StringDecoder1.decodeZeta("", (byte) 101, 70);
                        encrypted[12] = StringDecoder08.decodeDelta("", (byte) 101, 68);
                        encrypted[13] = StringDecoderH.decodeDelta("", (byte) 101, 68);
                        encrypted[14] = StringDecoderF2.decodeZeta("", (byte) 101, 70);
                        encrypted[15] = MessageStrings.decodeAlpha("", (byte) 101, 65);
                        encrypted[16] = CipherErrorMessages.decodeGamma("", (byte) 101, 67);
                        encrypted[17] = StringDecoder02.decodeZeta("", (byte) 101, 70);
                        encrypted[18] = StringDecoder08.decodeAlpha("", (byte) 101, 65);
                        encrypted[19] = MessageDecoder.decodeAlpha("", (byte) 101, 65);
                        encrypted[20] = TextDecoder.decodeEpsilon("", (byte) 101, 69);
                        encrypted[21] = StringDecoderB.decodeEpsilon("", (byte) 101, 69);
                        encrypted[22] = LabelDecoder.decodeBeta("", (byte) 101, 66);
                        encrypted[23] = NameDecoder.decodeGamma("", (byte) 101, 67);
                        encrypted[24] = StringDecoderD.decodeDelta("", (byte) 101, 68);
                        encrypted[25] = PhraseDecoder.decodeEpsilon("", (byte) 101, 69);
                        encrypted[26] = StringDecoder17.decodeGamma("", (byte) 101, 67);
                        encrypted[27] = CaptchaLogStringDecoder.decodeBeta("", (byte) 101, 66);
                        encrypted[28] = StringDecoderD.decodeGamma("", (byte) 101, 67);
                        encrypted[29] = StringTableG.decodeBeta("", (byte) 101, 66);
                        encrypted[30] = StringDecoderF2.decodeDelta("", (byte) 101, 68);
                        encrypted[31] = StringDecoderH.decodeBeta("", (byte) 101, 66);
                        encrypted[32] = StringDecoder11.decodeGamma("", (byte) 101, 67);
                        encrypted[33] = StringDecoder08.decodeDelta("", (byte) 101, 68);
                        encrypted[34] = StringDecoderF.decodeZeta("", (byte) 101, 70);
                        encrypted[35] = StringDecoder08.decodeDelta("", (byte) 101, 68);
                        encrypted[36] = DescriptorDecoder.decodeZeta("", (byte) 101, 70);
                        encrypted[37] = ExceptionMessages.decodeDelta("", (byte) 101, 68);
                        encrypted[38] = StringDecoderH.decodeAlpha("", (byte) 101, 65);
                        encrypted[39] = DescriptorDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[40] = TextDecoder.decodeGamma("", (byte) 101, 67);
                        encrypted[41] = TextDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[42] = StringDecoder02.decodeZeta("", (byte) 101, 70);
                        encrypted[43] = MethodDescriptorDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[44] = MessageDecoder.decodeBeta("", (byte) 101, 66);
                        encrypted[45] = StringDecoder1.decodeDelta("", (byte) 101, 68);
                        encrypted[46] = StringDecoder15.decodeAlpha("", (byte) 101, 65);
                        encrypted[47] = StringDecoder17.decodeAlpha("", (byte) 101, 65);
                        encrypted[48] = MessageDecoder.decodeEpsilon("", (byte) 101, 69);
                        encrypted[49] = NameDecoder.decodeEpsilon("", (byte) 101, 69);
                        encrypted[50] = DescriptorDecoder.decodeEpsilon("", (byte) 101, 69);
                        encrypted[51] = TextDecoder.decodeZeta("", (byte) 101, 70);
                        encrypted[52] = CaptchaLogStringDecoder.decodeAlpha("", (byte) 101, 65);
                        encrypted[53] = StringDecoder01.decodeZeta("", (byte) 101, 70);
                        encrypted[54] = NameDecoder.decodeAlpha("", (byte) 101, 65);
                        encrypted[55] = StringDecoderG.decodeAlpha("", (byte) 101, 65);
                        encrypted[56] = StringDecoder02.decodeEpsilon("", (byte) 101, 69);
                        encrypted[57] = StringDecoder1.decodeDelta("", (byte) 101, 68);
                        encrypted[58] = TextDecoder.decodeGamma("", (byte) 101, 67);
                        encrypted[59] = StringDecoder02.decodeEpsilon("", (byte) 101, 69);
                        encrypted[60] = NameDecoder.decodeDelta("", (byte) 101, 68);
                        encrypted[61] = StringDecoder10.decodeEpsilon("", (byte) 101, 69);
                        encrypted[62] = StringDecoder15.decodeAlpha("", (byte) 101, 65);
                        break;
                    case 2:
                        encrypted[0] = StringDecoderB.decodeBeta("", (byte) 101, 66);
                        break;
                    case 4:
                        encrypted[0] = CipherErrorMessages.decodeZeta("", (byte) 101, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // bootstrap for the string call sites
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            RemoteSettings.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderB.decodeEpsilon("", (byte) 96, 69), RemoteSettings.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder07.decodeDelta("", (byte) 96, 68) + name + StringDecoderD.decodeEpsilon("", (byte) 96, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(RemoteSettings.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$9(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$10(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$11(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$12(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$13(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$14(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$15(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$16(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$17(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$18(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$19(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$20(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$21(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$22(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$23(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$24(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$25(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$26(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$27(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$28(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$29(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$30(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$31(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage$.keep(32, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$32(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$33(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage$.keep(34, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$34(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$35(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage$.keep(36, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$36(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$37(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage$.keep(38, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$38(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage$.keep(39, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$39(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage$.keep(40, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$40(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage$.keep(41, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$41(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage$.keep(42, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$42(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage$.keep(43, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$43(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage$.keep(44, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$44(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage$.keep(45, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$45(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage$.keep(46, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$46(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage$.keep(47, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$47(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage$.keep(48, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$48(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage$.keep(49, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$49(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage$.keep(50, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$50(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage$.keep(51, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$51(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage$.keep(52, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$52(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage$.keep(53, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$53(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage$.keep(54, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$54(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage$.keep(55, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$55(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage$.keep(56, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$56(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage$.keep(57, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$57(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage$.keep(58, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$58(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage$.keep(59, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$59(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(60);
        if (linked == null) {
            try {
                linked = Linkage$.keep(60, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$60(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(61);
        if (linked == null) {
            try {
                linked = Linkage$.keep(61, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$61(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(62);
        if (linked == null) {
            try {
                linked = Linkage$.keep(62, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$62(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(63);
        if (linked == null) {
            try {
                linked = Linkage$.keep(63, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(64);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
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
