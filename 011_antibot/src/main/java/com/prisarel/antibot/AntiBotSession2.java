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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class AntiBotSession2 {
    private static long labelDefaultMask;
    private static int listStartIndex;
    private static long modeKeyMask;
    private static int offlineAttemptStep;
    private static int overrideResult;
    private static int addressKeyIndex;
    private static int offlineAttemptLimit;
    private static int backoffConfigDefault;
    private static int unavailableStartIndex;
    private static long addressKeyMask;
    private static int flagFieldIndex;
    private static int statusAttemptLimit;
    private static long valuesPrefixMask;
    private static int toStringStartIndex;
    private static long limitKeySeed;
    private static int offlineMessageIndex;
    private static int listFieldIndex;
    private static long requestErrorMessageMask;
    private static long newKeyEntryMask;
    private static int labelDefaultIndex;
    private static long listValueKeySeed;
    private static long valuePrefixSeed;
    private static long cipherKeySeed;
    private static int limitDefault;
    private static long optionalPrefixSeed;
    private static int recoveredMessageIndex;
    private static int probeAttemptLimit;
    private static int descriptionKeyIndex;
    private static long offlineMessageSeed;
    private static long addressDefaultSeed;
    private static int storedKeyEntryIndex;
    private static int descriptionDefaultIndex;
    private static int remoteIdKeyIndex;
    private static int listValueKeyIndex;
    private static long failedStatusEndMask;
    private static long optionalPrefixMask;
    private static long storedKeyEntryMask;
    private static int normalLimit;
    private byte attempts;
    private static long toStringServiceSeed;
    private static long labelKeySeed;
    private static int noticeKeyIndex;
    private static int valuePrefixIndex = (0 >>> 55 | 0 << ~55 + 1) & ~0;
    private static int toStringAttemptsIndex;
    private static int failedStatusStartIndex;
    private static int mismatchResult;
    private static int jsonErrorMiddleIndex;
    private static int responseIdFieldIndex;
    private static long modeKeySeed;
    private static int addressSeparatorIndex;
    private static int descriptionStartIndex;
    private static long labelKeyMask;
    private static int modeKeyIndex;
    private static int skipBackoffOnShutdown;
    private static long failedStatusStartSeed;
    private static long listKeyMask;
    private static long addressDefaultMask;
    private static long probeUrlSeed;
    private static int statusAttemptStep;
    private static int overrideDefault;
    private static long requestErrorMessageSeed;
    private static int backoffMultiplier;
    private static int listItemPrefixIndex;
    private static long flagKeySeed;
    private static long toStringStartMask;
    private static long jsonErrorMiddleSeed;
    private static long noticeKeySeed;
    private static long flagValueFieldSeed;
    private static long timestampEntrySeed;
    private static long statusErrorEndMask;
    private static long remoteIdKeySeed;
    private static int responseIdKeyIndex;
    private static int descriptionSeparatorIndex;
    private static long toStringServiceMask;
    private static long toStringEndSeed;
    private static int decryptedCount;
    private static long settingsFieldSeed;
    private static int flagFieldIndexMask;
    private static long addressKeySeed;
    private static long flagFieldSeed;
    private static int toStringEndIndex;
    private static int unavailableAttemptLimit;
    private static int statusErrorEndIndex;
    private static int extraFieldIndexMask;
    private static long storedKeyEntrySeed;
    private static long optionalObjectFieldSeed;
    private static long toStringThrottledSeed;
    private static long jsonErrorMiddleMask;
    private static long listKeySeed;
    private static int throttledReset;
    private static int toStringServiceIndex;
    private static long statusErrorStartSeed;
    private static int throttledValue;
    private static long responseIdFieldSeed;
    private static long newKeyEntrySeed;
    private static int flagValueFieldIndexMask;
    private static int timestampEntryIndex;
    private static long descriptionStartMask;
    private static int encryptedCount;
    private static int missingStatus;
    private static int overrideKeyIndexMask;
    private static long recoveredMessageSeed;
    private static int addressDefaultIndex;
    private static int skipBackoffOnSuccess;
    private static int extraObjectFieldIndex;
    private static int extraFieldIndex;
    private boolean throttled;
    private static int probeUrlIndex;
    private static long descriptionKeySeed;
    private static int probeAttemptStep;
    private static long listArrayFieldSeed;
    private static int valuesFieldIndex;
    private static long extraPrefixSeed;
    private static long descriptionDefaultSeed;
    private static long remoteIdKeyMask;
    private static long backoffConfigKeySeed;
    private static long descriptionSeparatorSeed;
    private static int matchResult;
    private static int listKeyIndex;
    private static int optionalPrefixIndex;
    private static long valuesFieldSeed;
    private static String[] encryptedStrings;
    private static int fewAttemptsResult;
    private static long descriptionDefaultMask;
    private static long valuesPrefixSeed;
    private static int listArrayFieldIndex;
    private static int manyAttemptsResult;
    private static long labelDefaultSeed;
    private static int settingsFieldIndexMask;
    private static long toStringAttemptsSeed;
    private static long statusErrorEndSeed;
    private static long extraObjectFieldSeed;
    private static int toStringFailuresIndex;
    private static int flagKeyIndex;
    private static int toStringThrottledIndex;
    private static long listFieldSeed;
    private static long toStringAttemptsMask;
    private static int statusErrorStartIndex;
    private static int backoffSettingKeyIndex;
    private static long limitKeyMask;
    private static int newKeyEntryIndex;
    private static long failedStatusEndSeed;
    private static long descriptionStartSeed;
    private static int unavailableAttemptStep;
    private static int limitKeyIndex;
    private static int backoffConfigKeyIndex;
    private static long descriptionSeparatorMask;
    private static long backoffSettingKeySeed;
    private static int skipBackoffDefault;
    private static long valuePrefixMask;
    private static long addressSeparatorSeed;
    private static long responseIdKeySeed;
    private static int optionalFieldIndex;
    private static int failuresReset;
    private static int listValueKeyIndexMask;
    private static long optionalFieldSeed;
    private static long responseIdKeyMask;
    private static int flagValueFieldIndex;
    private static long overrideKeySeed;
    private static int attemptThreshold;
    private static long jsonErrorEndSeed;
    private static int listItemPrefixIndexMask;
    private static int labelKeyIndex;
    private static long jsonErrorStartSeed;
    private static long toStringFailuresSeed;
    private static int toStringEndIndexMask;
    private static long unavailableStartSeed;
    private static String[] decryptedStringCache;
    private static int flagKeyIndexMask;
    private static long unavailableEndSeed;
    private static int backoffDividend;
    private static long extraFieldSeed;
    private static int jsonErrorEndIndex;
    private final Platform<?> platform;
    private static int unavailableEndIndex;
    private static int overrideKeyIndex;
    private final CloudService service;
    private static int valuesPrefixIndex;
    private static int jsonErrorStartIndex;
    private final HashMap<String, Object> settings = new HashMap<>();
    private static int portIndex;
    private static int listArrayFieldIndexMask;
    private static int attemptsReset;
    private static long toStringStartSeed;
    private static int optionalFieldIndexMask;
    private static int extraPrefixIndex;
    private static int settingsFieldIndex;
    private static long listItemPrefixSeed;
    private static int optionalObjectFieldIndex;
    private static int failedStatusEndIndex;
    private static long backoffSettingKeyMask;
    private static long extraObjectFieldMask;
    private byte failures;
    private static int requestErrorMessageIndex;
    private static int failureStep;

    static {
        valuePrefixSeed = Long.reverse(7068169393947894951L);
        valuePrefixMask = Long.reverse(-3891110078048108544L);
        listKeyIndex = Integer.reverse(Integer.MIN_VALUE);
        listKeySeed = Long.reverse(7068169393947894951L);
        listKeyMask = Long.reverse(-3891110078048108544L);
        portIndex = Integer.reverse(Integer.MIN_VALUE);
        addressKeyIndex = Integer.reverse(1073741824);
        addressKeySeed = Long.reverse(7068169393947894951L);
        addressKeyMask = Long.reverse(-3891110078048108544L);
        addressDefaultIndex = Integer.reverse(-1073741824);
        addressDefaultSeed = Long.reverse(7068169393947894951L);
        addressDefaultMask = Long.reverse(-3891110078048108544L);
        addressSeparatorIndex = 16777216 >>> 246 | 16777216 << ~246 + 1;
        addressSeparatorSeed = Long.reverse(-6334543097106701145L);
        overrideKeyIndex = Integer.reverse(-1610612736);
        overrideKeyIndexMask = Integer.reverse(-1);
        overrideKeySeed = Long.reverse(-6334543097106701145L);
        overrideDefault = 0 >>> 19 | 0 << -19;
        remoteIdKeyIndex = (-2147483647 >>> 30 | -2147483647 << -30) & ~0;
        remoteIdKeySeed = Long.reverse(7068169393947894951L);
        remoteIdKeyMask = Long.reverse(-3891110078048108544L);
        noticeKeyIndex = 7 >>> 64 | 7 << ~64 + 1;
        noticeKeySeed = Long.reverse(-6334543097106701145L);
        modeKeyIndex = Integer.reverse(268435456);
        modeKeySeed = Long.reverse(7068169393947894951L);
        modeKeyMask = Long.reverse(-3891110078048108544L);
        labelKeyIndex = Integer.reverse(-1879048192);
        labelKeySeed = Long.reverse(7068169393947894951L);
        labelKeyMask = Long.reverse(-3891110078048108544L);
        labelDefaultIndex = (5 >>> 63 | 5 << ~63 + 1) & ~0;
        labelDefaultSeed = Long.reverse(7068169393947894951L);
        labelDefaultMask = Long.reverse(-3891110078048108544L);
        descriptionKeyIndex = (369098752 >>> 153 | 369098752 << ~153 + 1) & ~0;
        descriptionKeySeed = Long.reverse(-6334543097106701145L);
        descriptionDefaultIndex = Integer.reverse(805306368);
        descriptionDefaultSeed = Long.reverse(7068169393947894951L);
        descriptionDefaultMask = Long.reverse(-3891110078048108544L);
        descriptionStartIndex = Integer.reverse(-1342177280);
        descriptionStartSeed = Long.reverse(7068169393947894951L);
        descriptionStartMask = Long.reverse(-3891110078048108544L);
        descriptionSeparatorIndex = (1835008 >>> 113 | 1835008 << -113) & ~0;
        descriptionSeparatorSeed = Long.reverse(7068169393947894951L);
        descriptionSeparatorMask = Long.reverse(-3891110078048108544L);
        overrideResult = 128 >>> 103 | 128 << ~103 + 1;
        mismatchResult = (134217728 >>> 59 | 134217728 << ~59 + 1) & ~0;
        matchResult = Integer.reverse(0);
        attemptThreshold = 50331648 >>> 56 | 50331648 << -56;
        manyAttemptsResult = (134217728 >>> 155 | 134217728 << -155) & ~0;
        fewAttemptsResult = (0 >>> 20 | 0 << ~20 + 1) & ~0;
        limitKeyIndex = (60 >>> 2 | 60 << -2) & ~0;
        limitKeySeed = Long.reverse(7068169393947894951L);
        limitKeyMask = Long.reverse(-3891110078048108544L);
        limitDefault = Integer.reverse(Integer.MIN_VALUE);
        normalLimit = 4194304 >>> 150 | 4194304 << ~150 + 1;
        backoffConfigKeyIndex = Integer.reverse(134217728);
        backoffConfigKeySeed = Long.reverse(-6334543097106701145L);
        backoffConfigDefault = Integer.reverse(503316480);
        backoffDividend = (120 >>> 221 | 120 << -221) & ~0;
        backoffMultiplier = Integer.reverse(536870912);
        backoffSettingKeyIndex = 34 >>> 129 | 34 << ~129 + 1;
        backoffSettingKeySeed = Long.reverse(7068169393947894951L);
        backoffSettingKeyMask = Long.reverse(-3891110078048108544L);
        failureStep = Integer.reverse(Integer.MIN_VALUE);
        throttledValue = Integer.reverse(0);
        probeUrlIndex = Integer.reverse(1207959552);
        probeUrlSeed = Long.reverse(-6334543097106701145L);
        probeAttemptStep = Integer.reverse(Integer.MIN_VALUE);
        probeAttemptLimit = (8 >>> 195 | 8 << ~195 + 1) & ~0;
        failedStatusStartIndex = 159383552 >>> 247 | 159383552 << -247;
        failedStatusStartSeed = Long.reverse(-6334543097106701145L);
        missingStatus = Integer.reverse(0);
        failedStatusEndIndex = Integer.reverse(671088640);
        failedStatusEndSeed = Long.reverse(7068169393947894951L);
        failedStatusEndMask = Long.reverse(-3891110078048108544L);
        offlineAttemptStep = Integer.reverse(Integer.MIN_VALUE);
        offlineAttemptLimit = Integer.reverse(Integer.MIN_VALUE);
        offlineMessageIndex = (-1610612734 >>> 157 | -1610612734 << -157) & ~0;
        offlineMessageSeed = Long.reverse(-6334543097106701145L);
        skipBackoffDefault = 0 >>> 112 | 0 << ~112 + 1;
        responseIdKeyIndex = (-1342177280 >>> 251 | -1342177280 << ~251 + 1) & ~0;
        responseIdKeySeed = Long.reverse(7068169393947894951L);
        responseIdKeyMask = Long.reverse(-3891110078048108544L);
        responseIdFieldIndex = Integer.reverse(-402653184);
        responseIdFieldSeed = Long.reverse(-6334543097106701145L);
        storedKeyEntryIndex = Integer.reverse(402653184);
        storedKeyEntrySeed = Long.reverse(7068169393947894951L);
        storedKeyEntryMask = Long.reverse(-3891110078048108544L);
        newKeyEntryIndex = Integer.reverse(-1744830464);
        newKeyEntrySeed = Long.reverse(7068169393947894951L);
        newKeyEntryMask = Long.reverse(-3891110078048108544L);
        timestampEntryIndex = (1744830464 >>> 250 | 1744830464 << ~250 + 1) & ~0;
        timestampEntrySeed = Long.reverse(-6334543097106701145L);
        extraFieldIndex = 110592 >>> 108 | 110592 << -108;
        extraFieldIndexMask = Integer.reverse(-1);
        extraFieldSeed = Long.reverse(-6334543097106701145L);
        extraObjectFieldIndex = Integer.reverse(939524096);
        extraObjectFieldSeed = Long.reverse(7068169393947894951L);
        extraObjectFieldMask = Long.reverse(-3891110078048108544L);
        extraPrefixIndex = Integer.reverse(-1207959552);
        extraPrefixSeed = Long.reverse(-6334543097106701145L);
        listFieldIndex = (61440 >>> 43 | 61440 << -43) & ~0;
        listFieldSeed = Long.reverse(-6334543097106701145L);
        listArrayFieldIndex = 32505856 >>> 180 | 32505856 << -180;
        listArrayFieldIndexMask = -1 >>> 175 | -1 << ~175 + 1;
        listArrayFieldSeed = Long.reverse(-6334543097106701145L);
        listStartIndex = (0 >>> 220 | 0 << -220) & ~0;
        listItemPrefixIndex = 16384 >>> 233 | 16384 << ~233 + 1;
        listItemPrefixIndexMask = -1 >>> 70 | -1 << -70;
        listItemPrefixSeed = Long.reverse(-6334543097106701145L);
        listValueKeyIndex = Integer.reverse(-2080374784);
        listValueKeyIndexMask = -1 >>> 239 | -1 << ~239 + 1;
        listValueKeySeed = Long.reverse(-6334543097106701145L);
        settingsFieldIndex = Integer.reverse(1140850688);
        settingsFieldIndexMask = Integer.reverse(-1);
        settingsFieldSeed = Long.reverse(-6334543097106701145L);
        flagFieldIndex = Integer.reverse(-1006632960);
        flagFieldIndexMask = Integer.reverse(-1);
        flagFieldSeed = Long.reverse(-6334543097106701145L);
        flagKeyIndex = 36864 >>> 106 | 36864 << ~106 + 1;
        flagKeyIndexMask = (-1 >>> 132 | -1 << ~132 + 1) & ~0;
        flagKeySeed = Long.reverse(-6334543097106701145L);
        flagValueFieldIndex = Integer.reverse(-1543503872);
        flagValueFieldIndexMask = -1 >>> 94 | -1 << ~94 + 1;
        flagValueFieldSeed = Long.reverse(-6334543097106701145L);
        valuesFieldIndex = Integer.reverse(1677721600);
        valuesFieldSeed = Long.reverse(-6334543097106701145L);
        valuesPrefixIndex = Integer.reverse(-469762048);
        valuesPrefixSeed = Long.reverse(7068169393947894951L);
        valuesPrefixMask = Long.reverse(-3891110078048108544L);
        optionalFieldIndex = (5 >>> 61 | 5 << ~61 + 1) & ~0;
        optionalFieldIndexMask = Integer.reverse(-1);
        optionalFieldSeed = Long.reverse(-6334543097106701145L);
        optionalObjectFieldIndex = Integer.reverse(-1811939328);
        optionalObjectFieldSeed = Long.reverse(-6334543097106701145L);
        optionalPrefixIndex = Integer.reverse(1409286144);
        optionalPrefixSeed = Long.reverse(7068169393947894951L);
        optionalPrefixMask = Long.reverse(-3891110078048108544L);
        recoveredMessageIndex = Integer.reverse(-738197504);
        recoveredMessageSeed = Long.reverse(-6334543097106701145L);
        failuresReset = Integer.reverse(0);
        attemptsReset = Integer.reverse(0);
        throttledReset = Integer.reverse(Integer.MIN_VALUE);
        skipBackoffOnSuccess = Integer.reverse(Integer.MIN_VALUE);
        skipBackoffOnShutdown = (1 >>> 128 | 1 << ~128 + 1) & ~0;
        unavailableAttemptStep = Integer.reverse(Integer.MIN_VALUE);
        unavailableAttemptLimit = Integer.reverse(Integer.MIN_VALUE);
        unavailableStartIndex = Integer.reverse(872415232);
        unavailableStartSeed = Long.reverse(-6334543097106701145L);
        unavailableEndIndex = Integer.reverse(-1275068416);
        unavailableEndSeed = Long.reverse(-6334543097106701145L);
        statusAttemptStep = Integer.reverse(Integer.MIN_VALUE);
        statusAttemptLimit = (8192 >>> 77 | 8192 << -77) & ~0;
        statusErrorStartIndex = Integer.reverse(1946157056);
        statusErrorStartSeed = Long.reverse(-6334543097106701145L);
        statusErrorEndIndex = (12032 >>> 104 | 12032 << ~104 + 1) & ~0;
        statusErrorEndSeed = Long.reverse(7068169393947894951L);
        statusErrorEndMask = Long.reverse(-3891110078048108544L);
        jsonErrorStartIndex = 1610612736 >>> 217 | 1610612736 << ~217 + 1;
        jsonErrorStartSeed = Long.reverse(-6334543097106701145L);
        jsonErrorMiddleIndex = 268435459 >>> 60 | 268435459 << -60;
        jsonErrorMiddleSeed = Long.reverse(7068169393947894951L);
        jsonErrorMiddleMask = Long.reverse(-3891110078048108544L);
        jsonErrorEndIndex = Integer.reverse(1275068416);
        jsonErrorEndSeed = Long.reverse(-6334543097106701145L);
        requestErrorMessageIndex = Integer.reverse(-872415232);
        requestErrorMessageSeed = Long.reverse(7068169393947894951L);
        requestErrorMessageMask = Long.reverse(-3891110078048108544L);
        toStringStartIndex = Integer.reverse(738197504);
        toStringStartSeed = Long.reverse(7068169393947894951L);
        toStringStartMask = Long.reverse(-3891110078048108544L);
        toStringServiceIndex = 1736704 >>> 111 | 1736704 << ~111 + 1;
        toStringServiceSeed = Long.reverse(7068169393947894951L);
        toStringServiceMask = Long.reverse(-3891110078048108544L);
        toStringThrottledIndex = Integer.reverse(1811939328);
        toStringThrottledSeed = Long.reverse(-6334543097106701145L);
        toStringAttemptsIndex = Integer.reverse(-335544320);
        toStringAttemptsSeed = Long.reverse(7068169393947894951L);
        toStringAttemptsMask = Long.reverse(-3891110078048108544L);
        toStringFailuresIndex = (1792 >>> 69 | 1792 << -69) & ~0;
        toStringFailuresSeed = Long.reverse(-6334543097106701145L);
        toStringEndIndex = Integer.reverse(-1677721600);
        toStringEndIndexMask = Integer.reverse(-1);
        toStringEndSeed = Long.reverse(-6334543097106701145L);
        decryptedCount = 243269632 >>> 54 | 243269632 << ~54 + 1;
        encryptedCount = (30408704 >>> 83 | 30408704 << -83) & ~0;
        decryptedStringCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Nullable
    public String getRemoteId() {
        return (String) settings.get(remoteIdKey(remoteIdKeyIndex, remoteIdKeySeed ^ remoteIdKeyMask));
    }

    // Bootstrap for the string call sites: links them to the static method "a" below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotSession2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(AlphaStrings.bravo("",
                    (byte) 68, 66), AntiBotSession2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BetaStrings.bravo("",
                    (byte) 68, 66) + name + GammaStrings.charlie("", (byte) 68, 67)
                    + type.toString(), e);
        }
    }

    private void updateBackoff() {
        int interval = service.getConfig().getInt(backoffConfigKey(backoffConfigKeyIndex, backoffConfigKeySeed),
                Integer.valueOf(backoffConfigDefault)).intValue();
        int threshold = backoffDividend / interval;
        int maximum = threshold * backoffMultiplier;
        int limit = getOrDefault(backoffSettingKey(backoffSettingKeyIndex, backoffSettingKeySeed ^ backoffSettingKeyMask),
                Integer.valueOf(threshold)).intValue();
        if (limit < 0 || limit > maximum) {
            limit = threshold;
        }
        if (failures <= limit && (failures += failureStep) >= limit) {
            throttled = throttledValue != 0;
        }
    }

    @Override
    @Generated
    public String toString() {
        return toStringStart(toStringStartIndex, toStringStartSeed ^ toStringStartMask) + settings
                + toStringService(toStringServiceIndex, toStringServiceSeed ^ toStringServiceMask) + service
                + toStringThrottled(toStringThrottledIndex, toStringThrottledSeed) + isThrottled()
                + toStringAttempts(toStringAttemptsIndex, toStringAttemptsSeed ^ toStringAttemptsMask) + attempts
                + toStringFailures(toStringFailuresIndex, toStringFailuresSeed) + failures
                + toStringEnd(toStringEndIndex & toStringEndIndexMask, toStringEndSeed);
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x53L ^ 0x15fbe81e4cda0115L;
        if (decryptedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DeltaStrings.echo("",
                        (byte) 88, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStringCache[index];
    }

    public List<String> getList(List<String> fallback) {
        return (List) settings.getOrDefault(listKey(listKeyIndex, listKeySeed ^ listKeyMask), fallback);
    }

    public int getPort() {
        return (Integer) platform.getOption(portIndex);
    }

    public String getLabel() {
        return (String) settings.getOrDefault(labelKey(labelKeyIndex, labelKeySeed ^ labelKeyMask),
                labelDefault(labelDefaultIndex, labelDefaultSeed ^ labelDefaultMask));
    }

    @Nullable
    public String getNotice() {
        return (String) settings.get(noticeKey(noticeKeyIndex, noticeKeySeed));
    }

    public <T> T getOrDefault(String key, T fallback) {
        Object value = settings.get(valuePrefix(valuePrefixIndex, valuePrefixSeed ^ valuePrefixMask) + key);
        return value != null ? (T) value : fallback;
    }

    public boolean isOverridden() {
        return (Boolean) settings.getOrDefault(overrideKey(overrideKeyIndex & overrideKeyIndexMask, overrideKeySeed),
                overrideDefault != 0);
    }

    int getLimit() {
        return throttled ? ((Integer) settings.getOrDefault(limitKey(limitKeyIndex, limitKeySeed ^ limitKeyMask),
                Integer.valueOf(limitDefault))).intValue() : normalLimit;
    }

    public Mode getMode() {
        return Mode.byOrdinal(((Integer) settings.getOrDefault(modeKey(modeKeyIndex, modeKeySeed ^ modeKeyMask),
                Integer.valueOf(Mode.DEFAULT.ordinal()))).intValue());
    }

    public String getDescription() {
        String description = (String) settings.getOrDefault(descriptionKey(descriptionKeyIndex, descriptionKeySeed),
                descriptionDefault(descriptionDefaultIndex, descriptionDefaultSeed ^ descriptionDefaultMask));
        if (description != null && !description.isEmpty()) {
            return description;
        }
        Mode mode = getMode();
        return descriptionStart(descriptionStartIndex, descriptionStartSeed ^ descriptionStartMask) + platform.getName()
                + descriptionSeparator(descriptionSeparatorIndex, descriptionSeparatorSeed ^ descriptionSeparatorMask)
                + mode.getDisplayName();
    }

    @Generated
    public AntiBotSession2(Platform<?> platform, CloudService service) {
        this.platform = platform;
        this.service = service;
    }

    @Nullable
    public <T> T get(String key) {
        return (T) getOrDefault(key, null);
    }

    @Generated
    public boolean isThrottled() {
        return throttled;
    }

    public boolean isAllowed() {
        if (isOverridden()) {
            return overrideResult != 0;
        }
        String remoteId = getRemoteId();
        return remoteId != null ? !platform.getId().equals(remoteId) ? (mismatchResult & 1) != 0 : (matchResult & 1) != 0
                : attempts >= attemptThreshold ? (manyAttemptsResult & 1) != 0 : (fewAttemptsResult & 1) != 0;
    }

    private static void initStrings() {
        try {
            cipherKeySeed = -1934664038232037306L;
            long key = cipherKeySeed ^ 0x15fbe81e4cda0115L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = EpsilonStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[1] = ZetaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[2] = EpsilonStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[3] = EtaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[4] = ThetaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[5] = IotaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[6] = KappaStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[7] = LambdaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[8] = MuStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[9] = NuStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[10] = XiStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[11] = OmicronStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[12] = ZetaStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[13] = DeltaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[14] = BetaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[15] = PiStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[16] = ZetaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[17] = KappaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[18] = RhoStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[19] = SigmaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[20] = DeltaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[21] = TauStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[22] = BetaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[23] = PiStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[24] = MuStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[25] = AlphaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[26] = MuStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[27] = IotaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[28] = LambdaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[29] = UpsilonStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[30] = PiStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[31] = PhiStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[32] = MuStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[33] = SigmaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[34] = ChiStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[35] = PsiStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[36] = ThetaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[37] = OmegaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[38] = ZetaStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[39] = RhoStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[40] = DigammaStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[41] = PsiStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[42] = SigmaStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[43] = DeltaStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[44] = StigmaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[45] = SigmaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[46] = IotaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[47] = PhiStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[48] = DeltaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[49] = RhoStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[50] = StigmaStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[51] = MuStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[52] = KappaStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[53] = PhiStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[54] = UpsilonStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[55] = RhoStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[56] = HetaStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[57] = MuStrings.alfa("",
                                (byte) 36, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = BetaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[1] = OmegaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[2] = SigmaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[3] = PhiStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[4] = EtaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[5] = MuStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[6] = EtaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[7] = LambdaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[8] = SampiStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[9] = XiStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[10] = SampiStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[11] = KoppaStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[12] = SigmaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[13] = SampiStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[14] = EtaStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[15] = EpsilonStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[16] = ChiStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[17] = ChiStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[18] = PsiStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[19] = PsiStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[20] = HetaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[21] = OmicronStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[22] = UpsilonStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[23] = ChiStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[24] = GammaStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[25] = ChiStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[26] = PiStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[27] = LambdaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[28] = KoppaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[29] = IotaStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[30] = KoppaStrings.delta("",
                                (byte) 36, 68);
                        encryptedStrings[31] = EtaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[32] = KoppaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[33] = SigmaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[34] = EpsilonStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[35] = ThetaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[36] = BetaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[37] = NuStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[38] = KoppaStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[39] = PiStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[40] = AlphaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[41] = OmicronStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[42] = TauStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[43] = PhiStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[44] = OmegaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[45] = SigmaStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[46] = ChiStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[47] = MuStrings.alfa("",
                                (byte) 36, 65);
                        encryptedStrings[48] = DigammaStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[49] = LambdaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[50] = UpsilonStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[51] = StigmaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[52] = EtaStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[53] = MuStrings.echo("",
                                (byte) 36, 69);
                        encryptedStrings[54] = OmicronStrings.foxtrot("",
                                (byte) 36, 70);
                        encryptedStrings[55] = DigammaStrings.charlie("",
                                (byte) 36, 67);
                        encryptedStrings[56] = KoppaStrings.bravo("",
                                (byte) 36, 66);
                        encryptedStrings[57] = SigmaStrings.foxtrot("",
                                (byte) 36, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = LambdaStrings.bravo("",
                                (byte) 36, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = SampiStrings.charlie("",
                                (byte) 36, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void handleResponse(Response response) {
        if (response != null
                && response.isSuccessful()
                && response.getBody() != null) {
            int skipBackoff = skipBackoffDefault;
            int status = response.getStatus();
            try {
                switch (status) {
                    case 200:
                        {
                            String body = response.getBody();
                            JSONObject object = new JSONObject(body);
                            settings.clear();
                            settings.put(responseIdKey(responseIdKeyIndex, responseIdKeySeed ^ responseIdKeyMask),
                                    object.getString(responseIdField(responseIdFieldIndex, responseIdFieldSeed)));
                            ResponseVerifier verifier = service.getVerifier();
                            if (verifier == null) {
                                throw new IllegalStateException();
                            }
                            byte[] keyBytes = service.getKeyBytes();
                            if (!verifier.verify(object, body, keyBytes)) {
                                return;
                            }
                            DataStorage storage = platform.getContext()
                                    .getStorage();
                            byte[] storedKeyBytes = storage.read(storedKeyEntry(storedKeyEntryIndex,
                                    storedKeyEntrySeed ^ storedKeyEntryMask));
                            if (storedKeyBytes == null || !Arrays.equals(keyBytes, storedKeyBytes)) {
                                storage.write(newKeyEntry(newKeyEntryIndex, newKeyEntrySeed ^ newKeyEntryMask), keyBytes);
                                storage.write(timestampEntry(timestampEntryIndex, timestampEntrySeed),
                                        ByteWriter.toBytes(out -> out.writeLong(System.currentTimeMillis())));
                                storage.save();
                            }
                            if (object.has(extraField(extraFieldIndex & extraFieldIndexMask, extraFieldSeed))) {
                                JSONObject extra = object.getJSONObject(extraObjectField(extraObjectFieldIndex,
                                        extraObjectFieldSeed ^ extraObjectFieldMask));
                                for (String key : (Set<String>) (Set) extra.keySet()) {
                                    settings.put(extraPrefix(extraPrefixIndex, extraPrefixSeed) + key, extra.get(key));
                                }
                                if (getLimit() == 0) {
                                    service.pause();
                                }
                            }
                            if (object.has(listField(listFieldIndex, listFieldSeed))) {
                                JSONArray array = object.getJSONArray(listArrayField(listArrayFieldIndex
                                        & listArrayFieldIndexMask, listArrayFieldSeed));
                                String[] entries = new String[array.length()];
                                for (int index = listStartIndex; index < array.length(); index++) {
                                    entries[index] = listItemPrefix(listItemPrefixIndex & listItemPrefixIndexMask,
                                            listItemPrefixSeed) + array.getString(index);
                                }
                                settings.put(listValueKey(listValueKeyIndex & listValueKeyIndexMask, listValueKeySeed),
                                        StringLists.of(entries));
                            }
                            JSONObject section = object.getJSONObject(settingsField(settingsFieldIndex
                                    & settingsFieldIndexMask, settingsFieldSeed));
                            if (section.has(flagField(flagFieldIndex & flagFieldIndexMask, flagFieldSeed))) {
                                settings.put(flagKey(flagKeyIndex & flagKeyIndexMask, flagKeySeed),
                                        section.getBoolean(flagValueField(flagValueFieldIndex & flagValueFieldIndexMask,
                                                flagValueFieldSeed)));
                            }
                            JSONObject values = section.getJSONObject(valuesField(valuesFieldIndex, valuesFieldSeed));
                            for (String key : (Set<String>) (Set) values.keySet()) {
                                settings.put(valuesPrefix(valuesPrefixIndex, valuesPrefixSeed ^ valuesPrefixMask) + key,
                                        values.get(key));
                            }
                            if (section.has(optionalField(optionalFieldIndex & optionalFieldIndexMask, optionalFieldSeed))) {
                                JSONObject optional = section.getJSONObject(optionalObjectField(optionalObjectFieldIndex,
                                        optionalObjectFieldSeed));
                                for (String key : (Set<String>) (Set) optional.keySet()) {
                                    settings.put(optionalPrefix(optionalPrefixIndex, optionalPrefixSeed ^ optionalPrefixMask)
                                            + key, optional.get(key));
                                }
                            }
                            if (failures > 0) {
                                Log.info(recoveredMessage(recoveredMessageIndex, recoveredMessageSeed));
                            }
                            failures = (byte) failuresReset;
                            this.attempts = (byte) attemptsReset;
                            throttled = throttledReset != 0;
                            skipBackoff = skipBackoffOnSuccess;
                            return;
                        }
                    case 401:
                        service.resetCredentials();
                        break;
                    case 403:
                        break;
                    case 503:
                        if (!Debug.isEnabled()) {
                            byte previous = this.attempts;
                            this.attempts = (byte) (previous + unavailableAttemptStep);
                            if (previous != unavailableAttemptLimit) {
                                return;
                            }
                        }
                        Log.warn(unavailableStart(unavailableStartIndex, unavailableStartSeed) + status
                                + unavailableEnd(unavailableEndIndex, unavailableEndSeed));
                        return;
                    default:
                        if (!Debug.isEnabled()) {
                            byte previous = this.attempts;
                            this.attempts = (byte) (previous + statusAttemptStep);
                            if (previous != statusAttemptLimit) {
                                return;
                            }
                        }
                        Log.error(statusErrorStart(statusErrorStartIndex, statusErrorStartSeed) + status
                                + statusErrorEnd(statusErrorEndIndex, statusErrorEndSeed ^ statusErrorEndMask));
                        return;
                }
                if (service.isActive()) {
                    service.deactivate();
                    skipBackoff = skipBackoffOnShutdown;
                }
            } catch (JSONException e) {
                Log.error(jsonErrorStart(jsonErrorStartIndex, jsonErrorStartSeed) + status
                        + jsonErrorMiddle(jsonErrorMiddleIndex, jsonErrorMiddleSeed ^ jsonErrorMiddleMask)
                        + e.getLocalizedMessage() + jsonErrorEnd(jsonErrorEndIndex, jsonErrorEndSeed));
                return;
            } catch (Exception e) {
                Log.report(requestErrorMessage(requestErrorMessageIndex, requestErrorMessageSeed ^ requestErrorMessageMask), e);
                return;
            } finally {
                if (skipBackoff == 0) {
                    updateBackoff();
                }
            }
            return;
        }
        try {
            if (WebClient.getInstance().get(probeUrl(probeUrlIndex, probeUrlSeed)).isSuccessful()) {
                if (!Debug.isEnabled()) {
                    byte previous = this.attempts;
                    this.attempts = (byte) (previous + probeAttemptStep);
                    if (previous != probeAttemptLimit) {
                        return;
                    }
                }
                Log.error(failedStatusStart(failedStatusStartIndex, failedStatusStartSeed)
                        + (response != null ? response.getStatus() : missingStatus)
                        + failedStatusEnd(failedStatusEndIndex, failedStatusEndSeed ^ failedStatusEndMask));
            } else {
                if (!Debug.isEnabled()) {
                    byte previous = this.attempts;
                    this.attempts = (byte) (previous + offlineAttemptStep);
                    if (previous != offlineAttemptLimit) {
                        return;
                    }
                }
                Log.error(offlineMessage(offlineMessageIndex, offlineMessageSeed));
            }
        } finally {
            updateBackoff();
        }
    }

    public String getAddress() {
        return settings.getOrDefault(addressKey(addressKeyIndex, addressKeySeed ^ addressKeyMask),
                addressDefault(addressDefaultIndex, addressDefaultSeed ^ addressDefaultMask))
                + addressSeparator(addressSeparatorIndex, addressSeparatorSeed) + getPort();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string site links once through the bootstrap and then resolves its string by index and seed.
    private static String remoteIdKey(int index, long seed) {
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
                        MethodHandles.lookup().findStatic(AntiBotSession2.class, "", bootstrapType()),
                        null);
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

    private static String backoffConfigKey(int index, long seed) {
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

    private static String backoffSettingKey(int index, long seed) {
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

    private static String toStringStart(int index, long seed) {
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

    private static String toStringService(int index, long seed) {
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

    private static String toStringThrottled(int index, long seed) {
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

    private static String toStringAttempts(int index, long seed) {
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

    private static String toStringFailures(int index, long seed) {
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

    private static String toStringEnd(int index, long seed) {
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

    private static String listKey(int index, long seed) {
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

    private static String labelKey(int index, long seed) {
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

    private static String labelDefault(int index, long seed) {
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

    private static String noticeKey(int index, long seed) {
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

    private static String valuePrefix(int index, long seed) {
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

    private static String overrideKey(int index, long seed) {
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

    private static String limitKey(int index, long seed) {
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

    private static String modeKey(int index, long seed) {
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

    private static String descriptionKey(int index, long seed) {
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

    private static String descriptionDefault(int index, long seed) {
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

    private static String descriptionStart(int index, long seed) {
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

    private static String descriptionSeparator(int index, long seed) {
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

    private static String responseIdKey(int index, long seed) {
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

    private static String responseIdField(int index, long seed) {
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

    private static String storedKeyEntry(int index, long seed) {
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

    private static String newKeyEntry(int index, long seed) {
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

    private static String timestampEntry(int index, long seed) {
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

    private static String extraField(int index, long seed) {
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

    private static String extraObjectField(int index, long seed) {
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

    private static String extraPrefix(int index, long seed) {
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

    private static String listField(int index, long seed) {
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

    private static String listArrayField(int index, long seed) {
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

    private static String listItemPrefix(int index, long seed) {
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

    private static String listValueKey(int index, long seed) {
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

    private static String settingsField(int index, long seed) {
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

    private static String flagField(int index, long seed) {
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

    private static String flagKey(int index, long seed) {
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

    private static String flagValueField(int index, long seed) {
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

    private static String valuesField(int index, long seed) {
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

    private static String valuesPrefix(int index, long seed) {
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

    private static String optionalField(int index, long seed) {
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

    private static String optionalObjectField(int index, long seed) {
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

    private static String optionalPrefix(int index, long seed) {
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

    private static String recoveredMessage(int index, long seed) {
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

    private static String unavailableStart(int index, long seed) {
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

    private static String unavailableEnd(int index, long seed) {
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

    private static String statusErrorStart(int index, long seed) {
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

    private static String statusErrorEnd(int index, long seed) {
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

    private static String jsonErrorStart(int index, long seed) {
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

    private static String jsonErrorMiddle(int index, long seed) {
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

    private static String jsonErrorEnd(int index, long seed) {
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

    private static String requestErrorMessage(int index, long seed) {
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

    private static String probeUrl(int index, long seed) {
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

    private static String failedStatusStart(int index, long seed) {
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

    private static String failedStatusEnd(int index, long seed) {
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

    private static String offlineMessage(int index, long seed) {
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

    private static String addressKey(int index, long seed) {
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

    private static String addressDefault(int index, long seed) {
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

    private static String addressSeparator(int index, long seed) {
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

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(59);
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
