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

public class SystemInfoReporter {

    private final PluginWrapper<?> plugin;
    private final AntiBotController controller;
    private final JSONObject data = new JSONObject();
    private long lastRunTime;

    private static int customSectionKeyIndex = Integer.reverse(0);
    private static long customSectionKeySeed = Long.reverse(-589868914302072399L);
    private static long customSectionKeySeedMask;
    private static int customSectionNewKeyIndex;
    private static int customSectionNewKeyIndexMask;
    private static long customSectionNewKeySeed;
    private static int customSectionExistingKeyIndex;
    private static long customSectionExistingKeySeed;
    private static long customSectionExistingKeySeedMask;
    private static int runAsync;
    private static int settingsEntryIndex;
    private static long settingsEntrySeed;
    private static int settingsFlag;
    private static int indentFactor;
    private static int timeKeyIndex;
    private static long timeKeySeed;
    private static int timeFallbackIndex;
    private static long timeFallbackSeed;
    private static long timeFallbackSeedMask;
    private static int signaturePrefixKeyIndex;
    private static long signaturePrefixKeySeed;
    private static int signaturePrefixFallbackIndex;
    private static int signaturePrefixFallbackIndexMask;
    private static long signaturePrefixFallbackSeed;
    private static int descriptionKeyIndex;
    private static long descriptionKeySeed;
    private static int pluginKeyIndex;
    private static long pluginKeySeed;
    private static int buildKeyIndex;
    private static int buildKeyIndexMask;
    private static long buildKeySeed;
    private static int modeKeyIndex;
    private static long modeKeySeed;
    private static long modeKeySeedMask;
    private static int customNameKeyIndex;
    private static int customNameKeyIndexMask;
    private static long customNameKeySeed;
    private static int customNamePrefixIndex;
    private static long customNamePrefixSeed;
    private static long customNamePrefixSeedMask;
    private static int customNameFallbackIndex;
    private static long customNameFallbackSeed;
    private static long customNameFallbackSeedMask;
    private static int payloadKeyIndex;
    private static long payloadKeySeed;
    private static long payloadKeySeedMask;
    private static int pathKeyIndex;
    private static long pathKeySeed;
    private static long pathKeySeedMask;
    private static int pathSeparatorIndex;
    private static long pathSeparatorSeed;
    private static int durationKeyIndex;
    private static long durationKeySeed;
    private static long durationKeySeedMask;
    private static int messageKeyIndex;
    private static long messageKeySeed;
    private static long messageKeySeedMask;
    private static int unsetCount;
    private static int countKeyIndex;
    private static long countKeySeed;
    private static long countKeySeedMask;
    private static int firstPropertyKeyIndex;
    private static long firstPropertyKeySeed;
    private static long firstPropertyKeySeedMask;
    private static int firstPropertyNameIndex;
    private static long firstPropertyNameSeed;
    private static long firstPropertyNameSeedMask;
    private static int firstPropertyDefaultIndex;
    private static long firstPropertyDefaultSeed;
    private static int secondPropertyKeyIndex;
    private static int secondPropertyKeyIndexMask;
    private static long secondPropertyKeySeed;
    private static int secondPropertyNameIndex;
    private static int secondPropertyNameIndexMask;
    private static long secondPropertyNameSeed;
    private static int secondPropertyDefaultIndex;
    private static int secondPropertyDefaultIndexMask;
    private static long secondPropertyDefaultSeed;
    private static int thirdPropertyKeyIndex;
    private static int thirdPropertyKeyIndexMask;
    private static long thirdPropertyKeySeed;
    private static int thirdPropertyNameIndex;
    private static int thirdPropertyNameIndexMask;
    private static long thirdPropertyNameSeed;
    private static int thirdPropertyDefaultIndex;
    private static long thirdPropertyDefaultSeed;
    private static long thirdPropertyDefaultSeedMask;
    private static int fourthPropertyKeyIndex;
    private static long fourthPropertyKeySeed;
    private static long fourthPropertyKeySeedMask;
    private static int fourthPropertyNameIndex;
    private static int fourthPropertyNameIndexMask;
    private static long fourthPropertyNameSeed;
    private static int fourthPropertyDefaultIndex;
    private static long fourthPropertyDefaultSeed;
    private static long fourthPropertyDefaultSeedMask;
    private static int processorsKeyIndex;
    private static long processorsKeySeed;
    private static long processorsKeySeedMask;
    private static int cpuModelKeyIndex;
    private static long cpuModelKeySeed;
    private static long cpuModelKeySeedMask;
    private static int maxMemoryKeyIndex;
    private static long maxMemoryKeySeed;
    private static long maxMemoryKeySeedMask;
    private static long unlimitedMarker;
    private static int unlimitedValue;
    private static int usedMemoryKeyIndex;
    private static long usedMemoryKeySeed;
    private static int identityKeyIndex;
    private static long identityKeySeed;
    private static long identityKeySeedMask;
    private static int entryCountKeyIndex;
    private static long entryCountKeySeed;
    private static long entryCountKeySeedMask;
    private static int loopStart;
    private static int entryPrefixKeyIndex;
    private static int entryPrefixKeyIndexMask;
    private static long entryPrefixKeySeed;
    private static int entrySuffixKeyIndex;
    private static long entrySuffixKeySeed;
    private static int entryTokensKeyIndex;
    private static long entryTokensKeySeed;
    private static long entryTokensKeySeedMask;
    private static int entryPathKeyIndex;
    private static long entryPathKeySeed;
    private static long entryPathKeySeedMask;
    private static int entriesKeyIndex;
    private static int entriesKeyIndexMask;
    private static long entriesKeySeed;
    private static int generalSectionKeyIndex;
    private static long generalSectionKeySeed;
    private static long generalSectionKeySeedMask;
    private static int systemSectionKeyIndex;
    private static int systemSectionKeyIndexMask;
    private static long systemSectionKeySeed;
    private static int pluginSectionKeyIndex;
    private static int pluginSectionKeyIndexMask;
    private static long pluginSectionKeySeed;
    private static int sourcePathIndex;
    private static long sourcePathSeed;
    private static int noPathArgs;
    private static int sourceMissingIndex;
    private static long sourceMissingSeed;
    private static long sourceMissingSeedMask;
    private static int noMatchResultIndex;
    private static int noMatchResultIndexMask;
    private static long noMatchResultSeed;
    private static int readErrorPrefixIndex;
    private static long readErrorPrefixSeed;
    private static int truncateLength;
    private static int truncateStart;
    private static int truncateEnd;
    private static int pathErrorPrefixIndex;
    private static long pathErrorPrefixSeed;
    private static long pathErrorPrefixSeedMask;
    private static int linePatternIndex;
    private static long linePatternSeed;
    private static long linePatternSeedMask;
    private static int lineReplacementIndex;
    private static int lineReplacementIndexMask;
    private static long lineReplacementSeed;
    private static int linePrefixIndex;
    private static int linePrefixIndexMask;
    private static long linePrefixSeed;
    private static int intervalKeyIndex;
    private static int intervalKeyIndexMask;
    private static long intervalKeySeed;
    private static int intervalDefault;
    private static int intervalMin;
    private static int intervalMax;
    private static int intervalFallback;
    private static long intervalUnit;
    private static int firstHeaderNameIndex;
    private static int firstHeaderNameIndexMask;
    private static long firstHeaderNameSeed;
    private static int firstHeaderValueIndex;
    private static long firstHeaderValueSeed;
    private static long firstHeaderValueSeedMask;
    private static int secondHeaderNameIndex;
    private static int secondHeaderNameIndexMask;
    private static long secondHeaderNameSeed;
    private static int secondHeaderValueIndex;
    private static int secondHeaderValueIndexMask;
    private static long secondHeaderValueSeed;
    private static int requestTargetIndex;
    private static long requestTargetSeed;
    private static long requestTargetSeedMask;
    private static int compressedFlag;
    private static int successCode;
    private static int failurePrefixIndex;
    private static long failurePrefixSeed;
    private static long failurePrefixSeedMask;
    private static int failureSuffixIndex;
    private static int failureSuffixIndexMask;
    private static long failureSuffixSeed;
    private static int noLogArgs;
    private static int ignoredMessageIndex;
    private static int ignoredMessageIndexMask;
    private static long ignoredMessageSeed;
    private static int errorMessageIndex;
    private static long errorMessageSeed;
    private static int noErrorArgs;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long keySeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        customSectionKeySeedMask = Long.reverse(-2161727821137838080L);
        customSectionNewKeyIndex = Integer.reverse(Integer.MIN_VALUE);
        customSectionNewKeyIndexMask = Integer.reverse(-1);
        customSectionNewKeySeed = Long.reverse(1571858906835765681L);
        customSectionExistingKeyIndex = Integer.reverse(1073741824);
        customSectionExistingKeySeed = Long.reverse(-589868914302072399L);
        customSectionExistingKeySeedMask = Long.reverse(-2161727821137838080L);
        runAsync = (1073741824 >>> 222 | 1073741824 << ~222 + 1) & ~0;
        settingsEntryIndex = 1610612736 >>> 189 | 1610612736 << ~189 + 1;
        settingsEntrySeed = Long.reverse(1571858906835765681L);
        settingsFlag = Integer.reverse(Integer.MIN_VALUE);
        indentFactor = (0 >>> 45 | 0 << ~45 + 1) & ~0;
        timeKeyIndex = Integer.reverse(536870912);
        timeKeySeed = Long.reverse(1571858906835765681L);
        timeFallbackIndex = 81920 >>> 14 | 81920 << ~14 + 1;
        timeFallbackSeed = Long.reverse(-589868914302072399L);
        timeFallbackSeedMask = Long.reverse(-2161727821137838080L);
        signaturePrefixKeyIndex = Integer.reverse(1610612736);
        signaturePrefixKeySeed = Long.reverse(1571858906835765681L);
        signaturePrefixFallbackIndex = 56 >>> 35 | 56 << -35;
        signaturePrefixFallbackIndexMask = Integer.reverse(-1);
        signaturePrefixFallbackSeed = Long.reverse(1571858906835765681L);
        descriptionKeyIndex = 256 >>> 197 | 256 << -197;
        descriptionKeySeed = Long.reverse(1571858906835765681L);
        pluginKeyIndex = (150994944 >>> 24 | 150994944 << -24) & ~0;
        pluginKeySeed = Long.reverse(1571858906835765681L);
        buildKeyIndex = Integer.reverse(1342177280);
        buildKeyIndexMask = -1 >>> 227 | -1 << -227;
        buildKeySeed = Long.reverse(1571858906835765681L);
        modeKeyIndex = Integer.reverse(-805306368);
        modeKeySeed = Long.reverse(-589868914302072399L);
        modeKeySeedMask = Long.reverse(-2161727821137838080L);
        customNameKeyIndex = Integer.reverse(805306368);
        customNameKeyIndexMask = Integer.reverse(-1);
        customNameKeySeed = Long.reverse(1571858906835765681L);
        customNamePrefixIndex = (218103808 >>> 152 | 218103808 << -152) & ~0;
        customNamePrefixSeed = Long.reverse(-589868914302072399L);
        customNamePrefixSeedMask = Long.reverse(-2161727821137838080L);
        customNameFallbackIndex = Integer.reverse(1879048192);
        customNameFallbackSeed = Long.reverse(-589868914302072399L);
        customNameFallbackSeedMask = Long.reverse(-2161727821137838080L);
        payloadKeyIndex = (-268435456 >>> 220 | -268435456 << ~220 + 1) & ~0;
        payloadKeySeed = Long.reverse(-589868914302072399L);
        payloadKeySeedMask = Long.reverse(-2161727821137838080L);
        pathKeyIndex = Integer.reverse(134217728);
        pathKeySeed = Long.reverse(-589868914302072399L);
        pathKeySeedMask = Long.reverse(-2161727821137838080L);
        pathSeparatorIndex = Integer.reverse(-2013265920);
        pathSeparatorSeed = Long.reverse(1571858906835765681L);
        durationKeyIndex = Integer.reverse(1207959552);
        durationKeySeed = Long.reverse(-589868914302072399L);
        durationKeySeedMask = Long.reverse(-2161727821137838080L);
        messageKeyIndex = 1610612738 >>> 125 | 1610612738 << ~125 + 1;
        messageKeySeed = Long.reverse(-589868914302072399L);
        messageKeySeedMask = Long.reverse(-2161727821137838080L);
        unsetCount = (1048576 >>> 116 | 1048576 << ~116 + 1) & ~0;
        countKeyIndex = Integer.reverse(671088640);
        countKeySeed = Long.reverse(-589868914302072399L);
        countKeySeedMask = Long.reverse(-2161727821137838080L);
        firstPropertyKeyIndex = 11010048 >>> 19 | 11010048 << ~19 + 1;
        firstPropertyKeySeed = Long.reverse(-589868914302072399L);
        firstPropertyKeySeedMask = Long.reverse(-2161727821137838080L);
        firstPropertyNameIndex = 2883584 >>> 17 | 2883584 << -17;
        firstPropertyNameSeed = Long.reverse(-589868914302072399L);
        firstPropertyNameSeedMask = Long.reverse(-2161727821137838080L);
        firstPropertyDefaultIndex = 23552 >>> 170 | 23552 << -170;
        firstPropertyDefaultSeed = Long.reverse(1571858906835765681L);
        secondPropertyKeyIndex = Integer.reverse(402653184);
        secondPropertyKeyIndexMask = Integer.reverse(-1);
        secondPropertyKeySeed = Long.reverse(1571858906835765681L);
        secondPropertyNameIndex = Integer.reverse(-1744830464);
        secondPropertyNameIndexMask = (-1 >>> 126 | -1 << ~126 + 1) & ~0;
        secondPropertyNameSeed = Long.reverse(1571858906835765681L);
        secondPropertyDefaultIndex = (26 >>> 160 | 26 << -160) & ~0;
        secondPropertyDefaultIndexMask = Integer.reverse(-1);
        secondPropertyDefaultSeed = Long.reverse(1571858906835765681L);
        thirdPropertyKeyIndex = Integer.reverse(-671088640);
        thirdPropertyKeyIndexMask = Integer.reverse(-1);
        thirdPropertyKeySeed = Long.reverse(1571858906835765681L);
        thirdPropertyNameIndex = Integer.reverse(939524096);
        thirdPropertyNameIndexMask = (-1 >>> 94 | -1 << -94) & ~0;
        thirdPropertyNameSeed = Long.reverse(1571858906835765681L);
        thirdPropertyDefaultIndex = (-805306367 >>> 92 | -805306367 << ~92 + 1) & ~0;
        thirdPropertyDefaultSeed = Long.reverse(-589868914302072399L);
        thirdPropertyDefaultSeedMask = Long.reverse(-2161727821137838080L);
        fourthPropertyKeyIndex = 1966080 >>> 112 | 1966080 << ~112 + 1;
        fourthPropertyKeySeed = Long.reverse(-589868914302072399L);
        fourthPropertyKeySeedMask = Long.reverse(-2161727821137838080L);
        fourthPropertyNameIndex = 1984 >>> 70 | 1984 << -70;
        fourthPropertyNameIndexMask = -1 >>> 64 | -1 << ~64 + 1;
        fourthPropertyNameSeed = Long.reverse(1571858906835765681L);
        fourthPropertyDefaultIndex = 32768 >>> 170 | 32768 << ~170 + 1;
        fourthPropertyDefaultSeed = Long.reverse(-589868914302072399L);
        fourthPropertyDefaultSeedMask = Long.reverse(-2161727821137838080L);
        processorsKeyIndex = Integer.reverse(-2080374784);
        processorsKeySeed = Long.reverse(-589868914302072399L);
        processorsKeySeedMask = Long.reverse(-2161727821137838080L);
        cpuModelKeyIndex = Integer.reverse(1140850688);
        cpuModelKeySeed = Long.reverse(-589868914302072399L);
        cpuModelKeySeedMask = Long.reverse(-2161727821137838080L);
        maxMemoryKeyIndex = (-1073741816 >>> 158 | -1073741816 << -158) & ~0;
        maxMemoryKeySeed = Long.reverse(-589868914302072399L);
        maxMemoryKeySeedMask = Long.reverse(-2161727821137838080L);
        unlimitedMarker = Long.reverse(-2L);
        unlimitedValue = Integer.reverse(-1);
        usedMemoryKeyIndex = (294912 >>> 141 | 294912 << ~141 + 1) & ~0;
        usedMemoryKeySeed = Long.reverse(1571858906835765681L);
        identityKeyIndex = (155189248 >>> 22 | 155189248 << ~22 + 1) & ~0;
        identityKeySeed = Long.reverse(-589868914302072399L);
        identityKeySeedMask = Long.reverse(-2161727821137838080L);
        entryCountKeyIndex = Integer.reverse(1677721600);
        entryCountKeySeed = Long.reverse(-589868914302072399L);
        entryCountKeySeedMask = Long.reverse(-2161727821137838080L);
        loopStart = (0 >>> 251 | 0 << ~251 + 1) & ~0;
        entryPrefixKeyIndex = Integer.reverse(-469762048);
        entryPrefixKeyIndexMask = Integer.reverse(-1);
        entryPrefixKeySeed = Long.reverse(1571858906835765681L);
        entrySuffixKeyIndex = (81920 >>> 139 | 81920 << -139) & ~0;
        entrySuffixKeySeed = Long.reverse(1571858906835765681L);
        entryTokensKeyIndex = -2147483628 >>> 63 | -2147483628 << ~63 + 1;
        entryTokensKeySeed = Long.reverse(-589868914302072399L);
        entryTokensKeySeedMask = Long.reverse(-2161727821137838080L);
        entryPathKeyIndex = -2147483638 >>> 126 | -2147483638 << ~126 + 1;
        entryPathKeySeed = Long.reverse(-589868914302072399L);
        entryPathKeySeedMask = Long.reverse(-2161727821137838080L);
        entriesKeyIndex = Integer.reverse(-738197504);
        entriesKeyIndexMask = -1 >>> 152 | -1 << ~152 + 1;
        entriesKeySeed = Long.reverse(1571858906835765681L);
        generalSectionKeyIndex = 22528 >>> 201 | 22528 << ~201 + 1;
        generalSectionKeySeed = Long.reverse(-589868914302072399L);
        generalSectionKeySeedMask = Long.reverse(-2161727821137838080L);
        systemSectionKeyIndex = (1509949440 >>> 249 | 1509949440 << -249) & ~0;
        systemSectionKeyIndexMask = Integer.reverse(-1);
        systemSectionKeySeed = Long.reverse(1571858906835765681L);
        pluginSectionKeyIndex = Integer.reverse(1946157056);
        pluginSectionKeyIndexMask = (-1 >>> 61 | -1 << -61) & ~0;
        pluginSectionKeySeed = Long.reverse(1571858906835765681L);
        sourcePathIndex = Integer.reverse(-201326592);
        sourcePathSeed = Long.reverse(1571858906835765681L);
        noPathArgs = (0 >>> 152 | 0 << -152) & ~0;
        sourceMissingIndex = Integer.reverse(201326592);
        sourceMissingSeed = Long.reverse(-589868914302072399L);
        sourceMissingSeedMask = Long.reverse(-2161727821137838080L);
        noMatchResultIndex = Integer.reverse(-1946157056);
        noMatchResultIndexMask = Integer.reverse(-1);
        noMatchResultSeed = Long.reverse(1571858906835765681L);
        readErrorPrefixIndex = 50 >>> 160 | 50 << -160;
        readErrorPrefixSeed = Long.reverse(1571858906835765681L);
        truncateLength = (524288 >>> 8 | 524288 << ~8 + 1) & ~0;
        truncateStart = Integer.reverse(0);
        truncateEnd = (262144 >>> 71 | 262144 << -71) & ~0;
        pathErrorPrefixIndex = 204 >>> 162 | 204 << -162;
        pathErrorPrefixSeed = Long.reverse(-589868914302072399L);
        pathErrorPrefixSeedMask = Long.reverse(-2161727821137838080L);
        linePatternIndex = Integer.reverse(738197504);
        linePatternSeed = Long.reverse(-589868914302072399L);
        linePatternSeedMask = Long.reverse(-2161727821137838080L);
        lineReplacementIndex = 1778384896 >>> 57 | 1778384896 << -57;
        lineReplacementIndexMask = -1 >>> 90 | -1 << ~90 + 1;
        lineReplacementSeed = Long.reverse(1571858906835765681L);
        linePrefixIndex = 6912 >>> 7 | 6912 << -7;
        linePrefixIndexMask = Integer.reverse(-1);
        linePrefixSeed = Long.reverse(1571858906835765681L);
        intervalKeyIndex = (55 >>> 192 | 55 << ~192 + 1) & ~0;
        intervalKeyIndexMask = -1 >>> 205 | -1 << ~205 + 1;
        intervalKeySeed = Long.reverse(1571858906835765681L);
        intervalDefault = Integer.reverse(880803840);
        intervalMin = Integer.reverse(-1610612736);
        intervalMax = Integer.reverse(141557760);
        intervalFallback = Integer.reverse(880803840);
        intervalUnit = Long.reverse(1711367858400788480L);
        firstHeaderNameIndex = (1835008 >>> 111 | 1835008 << -111) & ~0;
        firstHeaderNameIndexMask = Integer.reverse(-1);
        firstHeaderNameSeed = Long.reverse(1571858906835765681L);
        firstHeaderValueIndex = 536870919 >>> 29 | 536870919 << ~29 + 1;
        firstHeaderValueSeed = Long.reverse(-589868914302072399L);
        firstHeaderValueSeedMask = Long.reverse(-2161727821137838080L);
        secondHeaderNameIndex = Integer.reverse(1543503872);
        secondHeaderNameIndexMask = Integer.reverse(-1);
        secondHeaderNameSeed = Long.reverse(1571858906835765681L);
        secondHeaderValueIndex = Integer.reverse(-603979776);
        secondHeaderValueIndexMask = Integer.reverse(-1);
        secondHeaderValueSeed = Long.reverse(1571858906835765681L);
        requestTargetIndex = -268435456 >>> 154 | -268435456 << -154;
        requestTargetSeed = Long.reverse(-589868914302072399L);
        requestTargetSeedMask = Long.reverse(-2161727821137838080L);
        compressedFlag = (8388608 >>> 55 | 8388608 << -55) & ~0;
        successCode = Integer.reverse(318767104);
        failurePrefixIndex = Integer.reverse(-1140850688);
        failurePrefixSeed = Long.reverse(-589868914302072399L);
        failurePrefixSeedMask = Long.reverse(-2161727821137838080L);
        failureSuffixIndex = (-1073741817 >>> 253 | -1073741817 << -253) & ~0;
        failureSuffixIndexMask = -1 >>> 98 | -1 << ~98 + 1;
        failureSuffixSeed = Long.reverse(1571858906835765681L);
        noLogArgs = Integer.reverse(0);
        ignoredMessageIndex = Integer.reverse(-67108864);
        ignoredMessageIndexMask = -1 >>> 177 | -1 << ~177 + 1;
        ignoredMessageSeed = Long.reverse(1571858906835765681L);
        errorMessageIndex = Integer.reverse(33554432);
        errorMessageSeed = Long.reverse(1571858906835765681L);
        noErrorArgs = Integer.reverse(0);
        decryptedCount = 2129920 >>> 47 | 2129920 << ~47 + 1;
        encryptedCount = Integer.reverse(-2113929216);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    @Generated
    public SystemInfoReporter(PluginWrapper<?> plugin, AntiBotController controller) {
        this.plugin = plugin;
        this.controller = controller;
    }

    public void startReporting() {
        plugin.getScheduler(runAsync != 0).schedule(() -> {
            try {
                if (controller.getResult() == null) {
                    return;
                }

                int seconds = controller.getResponder().getOrDefault(intervalKey(intervalKeyIndex & intervalKeyIndexMask, intervalKeySeed), Integer.valueOf(intervalDefault)).intValue();
                if (seconds < intervalMin || seconds > intervalMax) {
                    seconds = intervalFallback;
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastRunTime >= seconds * intervalUnit) {
                    lastRunTime = currentTime;

                    RequestInfo request = RequestInfo.create();
                    request.put(firstHeaderName(firstHeaderNameIndex & firstHeaderNameIndexMask, firstHeaderNameSeed), firstHeaderValue(firstHeaderValueIndex, firstHeaderValueSeed ^ firstHeaderValueSeedMask));
                    request.put(secondHeaderName(secondHeaderNameIndex & secondHeaderNameIndexMask, secondHeaderNameSeed), secondHeaderValue(secondHeaderValueIndex & secondHeaderValueIndexMask, secondHeaderValueSeed));
                    byte[] payload = PayloadCodec.gzip(request, buildPayload());
                    int responseCode = controller.send(request, requestTarget(requestTargetIndex, requestTargetSeed ^ requestTargetSeedMask), compressedFlag != 0, payload).getResponseCode();
                    if (responseCode != successCode && SettingsRegistry.isEnabled()) {
                        Logger2.log(failurePrefix(failurePrefixIndex, failurePrefixSeed ^ failurePrefixSeedMask) + responseCode + failureSuffix(failureSuffixIndex & failureSuffixIndexMask, failureSuffixSeed), new Object[noLogArgs]);
                    }
                }
            } catch (Throwable t) {
                if (!(t instanceof IllegalStateException && ignoredMessage(ignoredMessageIndex & ignoredMessageIndexMask, ignoredMessageSeed).equals(t.getMessage()))) {
                    Logger2.logError(errorMessage(errorMessageIndex, errorMessageSeed), t, new Object[noErrorArgs]);
                }
            }
        }, 0L, 1L, TimeUnit.SECONDS);
    }

    private byte[] buildPayload() {
        collectReport(data);
        putEntry(settingsEntryKey(settingsEntryIndex, settingsEntrySeed), SettingsRegistry.toJson(settingsFlag != 0));
        return data.toString(indentFactor).getBytes(StandardCharsets.UTF_8);
    }

    public void collectReport(JSONObject rootData) {
        ServerConnection responder = controller.getResponder();
        SignatureVerifier signatureVerifier = controller.getCredentials();
        TimestampedName timestampedName = controller.getResult();

        JSONObject generalInformation = new JSONObject();
        generalInformation.put(timeKey(timeKeyIndex, timeKeySeed), timestampedName == null ? timeFallback(timeFallbackIndex, timeFallbackSeed ^ timeFallbackSeedMask) : timestampedName.getTime());
        generalInformation.put(signaturePrefixKey(signaturePrefixKeyIndex, signaturePrefixKeySeed), signatureVerifier == null ? signaturePrefixFallback(signaturePrefixFallbackIndex & signaturePrefixFallbackIndexMask, signaturePrefixFallbackSeed) : signatureVerifier.getPrefix());
        generalInformation.put(descriptionKey(descriptionKeyIndex, descriptionKeySeed), responder.getDescription());
        generalInformation.put(pluginKey(pluginKeyIndex, pluginKeySeed), plugin.toString());
        generalInformation.put(buildKey(buildKeyIndex & buildKeyIndexMask, buildKeySeed), plugin.getBuild());
        generalInformation.put(modeKey(modeKeyIndex, modeKeySeed ^ modeKeySeedMask), controller.getMode().getPrefix());
        generalInformation.put(customNameKey(customNameKeyIndex & customNameKeyIndexMask, customNameKeySeed),
                plugin.getInfo().hasCustomName()
                ? customNamePrefix(customNamePrefixIndex, customNamePrefixSeed ^ customNamePrefixSeedMask) + plugin.getInfo().getCustomName()
                : customNameFallback(customNameFallbackIndex, customNameFallbackSeed ^ customNameFallbackSeedMask));

        generalInformation.put(payloadKey(payloadKeyIndex, payloadKeySeed ^ payloadKeySeedMask), controller.getPayload());
        generalInformation.put(pathKey(pathKeyIndex, pathKeySeed ^ pathKeySeedMask), controller.getSignature() + pathSeparator(pathSeparatorIndex, pathSeparatorSeed) + plugin.getFileHolder().getFile().getAbsolutePath());
        generalInformation.put(durationKey(durationKeyIndex, durationKeySeed ^ durationKeySeedMask), TimeFormatter.formatDuration(System.currentTimeMillis(), StringDecryptor4.startMillis));

        int startupMessageId = controller.getCount();
        String startupMessage = controller.getMessage();
        if (startupMessage != null) {
            generalInformation.put(messageKey(messageKeyIndex, messageKeySeed ^ messageKeySeedMask), startupMessage);
        }
        if (startupMessageId != unsetCount) {
            generalInformation.put(countKey(countKeyIndex, countKeySeed ^ countKeySeedMask), controller.getCount());
        }

        long maxMemory = Runtime.getRuntime().maxMemory();
        JSONObject systemInfo = new JSONObject();
        systemInfo.put(firstPropertyKey(firstPropertyKeyIndex, firstPropertyKeySeed ^ firstPropertyKeySeedMask), System.getProperty(firstPropertyName(firstPropertyNameIndex, firstPropertyNameSeed ^ firstPropertyNameSeedMask), firstPropertyDefault(firstPropertyDefaultIndex, firstPropertyDefaultSeed)));
        systemInfo.put(secondPropertyKey(secondPropertyKeyIndex & secondPropertyKeyIndexMask, secondPropertyKeySeed), System.getProperty(secondPropertyName(secondPropertyNameIndex & secondPropertyNameIndexMask, secondPropertyNameSeed), secondPropertyDefault(secondPropertyDefaultIndex & secondPropertyDefaultIndexMask, secondPropertyDefaultSeed)));
        systemInfo.put(thirdPropertyKey(thirdPropertyKeyIndex & thirdPropertyKeyIndexMask, thirdPropertyKeySeed), System.getProperty(thirdPropertyName(thirdPropertyNameIndex & thirdPropertyNameIndexMask, thirdPropertyNameSeed), thirdPropertyDefault(thirdPropertyDefaultIndex, thirdPropertyDefaultSeed ^ thirdPropertyDefaultSeedMask)));
        systemInfo.put(fourthPropertyKey(fourthPropertyKeyIndex, fourthPropertyKeySeed ^ fourthPropertyKeySeedMask), System.getProperty(fourthPropertyName(fourthPropertyNameIndex & fourthPropertyNameIndexMask, fourthPropertyNameSeed), fourthPropertyDefault(fourthPropertyDefaultIndex, fourthPropertyDefaultSeed ^ fourthPropertyDefaultSeedMask)));
        systemInfo.put(processorsKey(processorsKeyIndex, processorsKeySeed ^ processorsKeySeedMask), Runtime.getRuntime().availableProcessors());
        systemInfo.put(cpuModelKey(cpuModelKeyIndex, cpuModelKeySeed ^ cpuModelKeySeedMask), readCpuModel());
        systemInfo.put(maxMemoryKey(maxMemoryKeyIndex, maxMemoryKeySeed ^ maxMemoryKeySeedMask), maxMemory == unlimitedMarker ? (Object) Integer.valueOf(unlimitedValue) : (Object) SizeFormatter.formatSize(maxMemory));
        systemInfo.put(usedMemoryKey(usedMemoryKeyIndex, usedMemoryKeySeed), SizeFormatter.formatSize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

        JSONObject pluginData = new JSONObject();
        pluginData.put(identityKey(identityKeyIndex, identityKeySeed ^ identityKeySeedMask), plugin.getIdentity().toString());
        StringVault[] entries = plugin.getLogger().getEntries();
        pluginData.put(entryCountKey(entryCountKeyIndex, entryCountKeySeed ^ entryCountKeySeedMask), entries.length);
        JSONArray logs = new JSONArray(entries.length);
        for (int i = loopStart; i < entries.length; ++i) {
            StringVault stringVault = entries[i];
            JSONObject logData = new JSONObject();
            logData.put(entryPrefixKey(entryPrefixKeyIndex & entryPrefixKeyIndexMask, entryPrefixKeySeed), stringVault.getPrefix());
            logData.put(entrySuffixKey(entrySuffixKeyIndex, entrySuffixKeySeed), stringVault.getSuffix());
            logData.put(entryTokensKey(entryTokensKeyIndex, entryTokensKeySeed ^ entryTokensKeySeedMask), stringVault.getTokens());
            Path path = stringVault.getPath();
            if (path != null) {
                logData.put(entryPathKey(entryPathKeyIndex, entryPathKeySeed ^ entryPathKeySeedMask), path.toString());
            }
            logs.put(i, logData);
        }
        pluginData.put(entriesKey(entriesKeyIndex & entriesKeyIndexMask, entriesKeySeed), logs);

        rootData.put(generalSectionKey(generalSectionKeyIndex, generalSectionKeySeed ^ generalSectionKeySeedMask), generalInformation);
        rootData.put(systemSectionKey(systemSectionKeyIndex & systemSectionKeyIndexMask, systemSectionKeySeed), systemInfo);
        rootData.put(pluginSectionKey(pluginSectionKeyIndex & pluginSectionKeyIndexMask, pluginSectionKeySeed), pluginData);
    }

    public SystemInfoReporter putEntry(String key, String value) {
        return putEntry(key, (Object) value);
    }

    public SystemInfoReporter putEntry(String key, Object value) {
        JSONObject object;
        if (!data.has(customSectionKey(customSectionKeyIndex, customSectionKeySeed ^ customSectionKeySeedMask))) {
            data.put(customSectionNewKey(customSectionNewKeyIndex & customSectionNewKeyIndexMask, customSectionNewKeySeed), object = new JSONObject());
        } else {
            object = data.getJSONObject(customSectionExistingKey(customSectionExistingKeyIndex, customSectionExistingKeySeed ^ customSectionExistingKeySeedMask));
        }
        object.put(key, value);
        return this;
    }

    private String readCpuModel() {
        try {
            Path cpuinfo = Paths.get(sourcePath(sourcePathIndex, sourcePathSeed), new String[noPathArgs]);
            if (!cpuinfo.toFile().exists()) {
                return sourceMissing(sourceMissingIndex, sourceMissingSeed ^ sourceMissingSeedMask);
            }
            String model;
            try (Stream<String> lines = Files.lines(cpuinfo)) {
                model = lines
                        .filter(l -> l.startsWith(linePrefix(linePrefixIndex & linePrefixIndexMask, linePrefixSeed)))
                        .map(l -> l.replaceAll(linePattern(linePatternIndex, linePatternSeed ^ linePatternSeedMask), lineReplacement(lineReplacementIndex & lineReplacementIndexMask, lineReplacementSeed)))
                        .findFirst()
                        .orElse(noMatchResult(noMatchResultIndex & noMatchResultIndexMask, noMatchResultSeed));
            } catch (Throwable t) {
                model = readErrorPrefix(readErrorPrefixIndex, readErrorPrefixSeed) + t.getMessage();
            }
            return model.length() > truncateLength ? model.substring(truncateStart, truncateEnd) : model;
        } catch (Throwable t) {
            return pathErrorPrefix(pathErrorPrefixIndex, pathErrorPrefixSeed ^ pathErrorPrefixSeedMask) + t.getMessage();
        }
    }

    private static Object createCallSite(MethodHandles.Lookup caller, String callerName, MethodType callerType) {
        try {
            MethodHandle methodHandle = caller.findStatic(SystemInfoReporter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC3.decipher("", (byte) 48, 67), SystemInfoReporter.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(callerType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder26.unscramble("", (byte) 48, 68) + callerName + StringDecoder06.decode("", (byte) 48, 65) + callerType.toString(), e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -8245141761706816529L;
            long k = keySeed ^ 0x24acee805e80d40fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < key.length; ++i) {
                key[i] = (byte) (k << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int chunk = 1;
            int index = 0;
            while (index < chunk) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = MessageDecoder10.reveal("", (byte) 62, 70);
                        encryptedStrings[1] = ErrorMessages.decode("", (byte) 62, 65);
                        encryptedStrings[2] = StringDecoderA2.unmask("", (byte) 62, 69);
                        encryptedStrings[3] = ConfigStrings.unmask("", (byte) 62, 69);
                        encryptedStrings[4] = StringDecoder1.reveal("", (byte) 62, 70);
                        encryptedStrings[5] = StringDecoder03.decode("", (byte) 62, 65);
                        encryptedStrings[6] = CipherMessages.decrypt("", (byte) 62, 66);
                        encryptedStrings[7] = Base64Decoder.decipher("", (byte) 62, 67);
                        encryptedStrings[8] = StringDecoder152.decipher("", (byte) 62, 67);
                        encryptedStrings[9] = StringDecoder03.decipher("", (byte) 62, 67);
                        encryptedStrings[10] = StringDecoder4.reveal("", (byte) 62, 70);
                        encryptedStrings[11] = StringDecoderE.decode("", (byte) 62, 65);
                        encryptedStrings[12] = StringDecoder15.decode("", (byte) 62, 65);
                        encryptedStrings[13] = StringCipherBeta.unscramble("", (byte) 62, 68);
                        encryptedStrings[14] = ConfigStrings.reveal("", (byte) 62, 70);
                        encryptedStrings[15] = StringDecoderA2.unscramble("", (byte) 62, 68);
                        encryptedStrings[16] = StringDecoderC4.unmask("", (byte) 62, 69);
                        encryptedStrings[17] = StringDecoderH.unscramble("", (byte) 62, 68);
                        encryptedStrings[18] = StringDecoder06.unmask("", (byte) 62, 69);
                        encryptedStrings[19] = Base64Decoder.decode("", (byte) 62, 65);
                        encryptedStrings[20] = MessageDecoder10.unmask("", (byte) 62, 69);
                        encryptedStrings[21] = StringDecoderE2.unscramble("", (byte) 62, 68);
                        encryptedStrings[22] = CipherMessages.reveal("", (byte) 62, 70);
                        encryptedStrings[23] = StringDecoderG.decode("", (byte) 62, 65);
                        encryptedStrings[24] = StringDecoder152.decipher("", (byte) 62, 67);
                        encryptedStrings[25] = StringDecoderC4.decrypt("", (byte) 62, 66);
                        encryptedStrings[26] = StringDecoderC3.decrypt("", (byte) 62, 66);
                        encryptedStrings[27] = ErrorMessageDecoder.unscramble("", (byte) 62, 68);
                        encryptedStrings[28] = StringDecoder26.reveal("", (byte) 62, 70);
                        encryptedStrings[29] = ErrorMessageDecoder.decipher("", (byte) 62, 67);
                        encryptedStrings[30] = CipherErrorMessages.unscramble("", (byte) 62, 68);
                        encryptedStrings[31] = MessageDecoder10.unmask("", (byte) 62, 69);
                        encryptedStrings[32] = MessageDecoder.unmask("", (byte) 62, 69);
                        encryptedStrings[33] = StringDecoder152.decipher("", (byte) 62, 67);
                        encryptedStrings[34] = StringDecoderC4.reveal("", (byte) 62, 70);
                        encryptedStrings[35] = ErrorMessages.decrypt("", (byte) 62, 66);
                        encryptedStrings[36] = StringDecoder26.decipher("", (byte) 62, 67);
                        encryptedStrings[37] = StringDecoder06.decode("", (byte) 62, 65);
                        encryptedStrings[38] = StringDecoder15.reveal("", (byte) 62, 70);
                        encryptedStrings[39] = StringDecoder1.unscramble("", (byte) 62, 68);
                        encryptedStrings[40] = StringDecoderH.unmask("", (byte) 62, 69);
                        encryptedStrings[41] = StringDecoderE.reveal("", (byte) 62, 70);
                        encryptedStrings[42] = StringDecoder152.reveal("", (byte) 62, 70);
                        encryptedStrings[43] = StringDecoderA2.unmask("", (byte) 62, 69);
                        encryptedStrings[44] = StringDecoder03.decode("", (byte) 62, 65);
                        encryptedStrings[45] = StringDecoder12.decipher("", (byte) 62, 67);
                        encryptedStrings[46] = DecoderSeven.decode("", (byte) 62, 65);
                        encryptedStrings[47] = StringDecoder4.unmask("", (byte) 62, 69);
                        encryptedStrings[48] = StringDecoderC3.unscramble("", (byte) 62, 68);
                        encryptedStrings[49] = StringDecoderC3.decode("", (byte) 62, 65);
                        encryptedStrings[50] = ConfigStrings.unscramble("", (byte) 62, 68);
                        encryptedStrings[51] = StringCipherBeta.unmask("", (byte) 62, 69);
                        encryptedStrings[52] = DecoderSeven.reveal("", (byte) 62, 70);
                        encryptedStrings[53] = MessageDecoder10.unmask("", (byte) 62, 69);
                        encryptedStrings[54] = StringDecoderC2.reveal("", (byte) 62, 70);
                        encryptedStrings[55] = ConfigStrings.decode("", (byte) 62, 65);
                        encryptedStrings[56] = StringDecoder152.unmask("", (byte) 62, 69);
                        encryptedStrings[57] = ConfigStrings.unmask("", (byte) 62, 69);
                        encryptedStrings[58] = StringDecoder06.unscramble("", (byte) 62, 68);
                        encryptedStrings[59] = StringDecoderC4.unmask("", (byte) 62, 69);
                        encryptedStrings[60] = StringDecoder15.decipher("", (byte) 62, 67);
                        encryptedStrings[61] = CipherErrorMessages.decrypt("", (byte) 62, 66);
                        encryptedStrings[62] = MessageDecoder10.reveal("", (byte) 62, 70);
                        encryptedStrings[63] = StringDecoderC4.decode("", (byte) 62, 65);
                        encryptedStrings[64] = StringDecoderH.decode("", (byte) 62, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherBeta.reveal("", (byte) 62, 70);
                        encryptedStrings[1] = StringDecoderC2.unmask("", (byte) 62, 69);
                        encryptedStrings[2] = StringDecoder26.reveal("", (byte) 62, 70);
                        encryptedStrings[3] = DecoderSeven.decode("", (byte) 62, 65);
                        encryptedStrings[4] = StringDecoder06.unscramble("", (byte) 62, 68);
                        encryptedStrings[5] = TextDecoder.decrypt("", (byte) 62, 66);
                        encryptedStrings[6] = Base64Decoder.decode("", (byte) 62, 65);
                        encryptedStrings[7] = LiteralDecoder.unmask("", (byte) 62, 69);
                        encryptedStrings[8] = CipherErrorMessages.decode("", (byte) 62, 65);
                        encryptedStrings[9] = StringDecoder26.decipher("", (byte) 62, 67);
                        encryptedStrings[10] = KeyedStringDecoder.decrypt("", (byte) 62, 66);
                        encryptedStrings[11] = StringDecoderC3.unmask("", (byte) 62, 69);
                        encryptedStrings[12] = StringDecoder03.decipher("", (byte) 62, 67);
                        encryptedStrings[13] = StringDecoder4.unscramble("", (byte) 62, 68);
                        encryptedStrings[14] = StringDecoderG.unmask("", (byte) 62, 69);
                        encryptedStrings[15] = StringDecoderC3.decode("", (byte) 62, 65);
                        encryptedStrings[16] = StringDecoder03.decipher("", (byte) 62, 67);
                        encryptedStrings[17] = StringDecoder4.unscramble("", (byte) 62, 68);
                        encryptedStrings[18] = ConfigStrings.decode("", (byte) 62, 65);
                        encryptedStrings[19] = TextDecoder.unmask("", (byte) 62, 69);
                        encryptedStrings[20] = StringDecoder152.unscramble("", (byte) 62, 68);
                        encryptedStrings[21] = StringDecoderG.decrypt("", (byte) 62, 66);
                        encryptedStrings[22] = StringDecoderG.reveal("", (byte) 62, 70);
                        encryptedStrings[23] = StringDecoder03.decode("", (byte) 62, 65);
                        encryptedStrings[24] = StringDecoder26.reveal("", (byte) 62, 70);
                        encryptedStrings[25] = StringDecoderE2.reveal("", (byte) 62, 70);
                        encryptedStrings[26] = StringCipherBeta.decode("", (byte) 62, 65);
                        encryptedStrings[27] = StringDecoder03.unmask("", (byte) 62, 69);
                        encryptedStrings[28] = CipherErrorMessages.reveal("", (byte) 62, 70);
                        encryptedStrings[29] = StringDecoderC2.unscramble("", (byte) 62, 68);
                        encryptedStrings[30] = ErrorMessageDecoder.decode("", (byte) 62, 65);
                        encryptedStrings[31] = StringDecoderA2.decipher("", (byte) 62, 67);
                        encryptedStrings[32] = StringDecoder12.reveal("", (byte) 62, 70);
                        encryptedStrings[33] = TextDecoder.decode("", (byte) 62, 65);
                        encryptedStrings[34] = StringDecoderE.reveal("", (byte) 62, 70);
                        encryptedStrings[35] = StringDecoderC4.unmask("", (byte) 62, 69);
                        encryptedStrings[36] = StringDecoderE.decode("", (byte) 62, 65);
                        encryptedStrings[37] = StringDecoder1.decrypt("", (byte) 62, 66);
                        encryptedStrings[38] = Base64Decoder.decrypt("", (byte) 62, 66);
                        encryptedStrings[39] = CipherMessages.decrypt("", (byte) 62, 66);
                        encryptedStrings[40] = StringDecoderC2.decode("", (byte) 62, 65);
                        encryptedStrings[41] = StringDecoder06.decode("", (byte) 62, 65);
                        encryptedStrings[42] = StringDecoderH.unscramble("", (byte) 62, 68);
                        encryptedStrings[43] = MessageDecoder.decode("", (byte) 62, 65);
                        encryptedStrings[44] = StringDecoder26.decrypt("", (byte) 62, 66);
                        encryptedStrings[45] = StringDecoderE2.unscramble("", (byte) 62, 68);
                        encryptedStrings[46] = StringDecoder152.reveal("", (byte) 62, 70);
                        encryptedStrings[47] = StringUnscrambler.decode("", (byte) 62, 65);
                        encryptedStrings[48] = Base64Decoder.unmask("", (byte) 62, 69);
                        encryptedStrings[49] = StringDecoderE.unmask("", (byte) 62, 69);
                        encryptedStrings[50] = StringDecoderE.decrypt("", (byte) 62, 66);
                        encryptedStrings[51] = StringDecoderE2.reveal("", (byte) 62, 70);
                        encryptedStrings[52] = ErrorMessageDecoder.unmask("", (byte) 62, 69);
                        encryptedStrings[53] = ErrorMessages.decrypt("", (byte) 62, 66);
                        encryptedStrings[54] = DecoderSeven.decode("", (byte) 62, 65);
                        encryptedStrings[55] = StringDecoder06.decipher("", (byte) 62, 67);
                        encryptedStrings[56] = LiteralDecoder.unmask("", (byte) 62, 69);
                        encryptedStrings[57] = ConfigStrings.unscramble("", (byte) 62, 68);
                        encryptedStrings[58] = StringDecoderC4.decrypt("", (byte) 62, 66);
                        encryptedStrings[59] = StringDecoder12.unscramble("", (byte) 62, 68);
                        encryptedStrings[60] = StringDecoderA2.unmask("", (byte) 62, 69);
                        encryptedStrings[61] = ConfigStrings.unscramble("", (byte) 62, 68);
                        encryptedStrings[62] = StringDecoder12.decipher("", (byte) 62, 67);
                        encryptedStrings[63] = ErrorMessages.unscramble("", (byte) 62, 68);
                        encryptedStrings[64] = StringDecoderC4.unmask("", (byte) 62, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder152.decode("", (byte) 62, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherBeta.decipher("", (byte) 62, 67);
                        break;
                    default:
                        break;
                }
                ++index;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Decrypts the string stored at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = seed ^ 0x47L ^ 0x24acee805e80d40fL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC4.decipher("", (byte) 42, 67));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (k << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each of the following resolves its string through a lazily linked call site.
    private static String settingsEntryKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SystemInfoReporter.class, "", SystemInfoReporter.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String timeKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String timeFallback(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String signaturePrefixKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String signaturePrefixFallback(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String descriptionKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String pluginKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String buildKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String modeKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String customNameKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String customNamePrefix(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String customNameFallback(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String payloadKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(13, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String pathKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(14, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String pathSeparator(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(15, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String durationKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(16, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String messageKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(17, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String countKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(18, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String firstPropertyKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(19, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String firstPropertyName(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(20, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String firstPropertyDefault(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(21, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String secondPropertyKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(22, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String secondPropertyName(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(23, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String secondPropertyDefault(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(24, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String thirdPropertyKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(25, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String thirdPropertyName(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(26, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String thirdPropertyDefault(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(27, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String fourthPropertyKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(28, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String fourthPropertyName(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(29);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(29, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String fourthPropertyDefault(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(30);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(30, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String processorsKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(31);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(31, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String cpuModelKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(32);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(32, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String maxMemoryKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(33);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(33, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String usedMemoryKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(34);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(34, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String identityKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(35);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(35, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String entryCountKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(36);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(36, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String entryPrefixKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(37);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(37, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String entrySuffixKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(38);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(38, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String entryTokensKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(39);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(39, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String entryPathKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(40);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(40, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String entriesKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(41);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(41, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String generalSectionKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(42);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(42, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String systemSectionKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(43);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(43, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String pluginSectionKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(44);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(44, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String intervalKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(45);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(45, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String firstHeaderName(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(46);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(46, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String firstHeaderValue(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(47);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(47, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String secondHeaderName(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(48);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(48, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String secondHeaderValue(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(49);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(49, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String requestTarget(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(50);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(50, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String failurePrefix(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(51);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(51, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String failureSuffix(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(52);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(52, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String ignoredMessage(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(53);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(53, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String errorMessage(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(54);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(54, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String customSectionKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(55);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(55, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String customSectionNewKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(56);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(56, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String customSectionExistingKey(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(57);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(57, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String sourcePath(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(58);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(58, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String sourceMissing(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(59);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(59, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String noMatchResult(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(60);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(60, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linePattern(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(61);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(61, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String lineReplacement(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(62);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(62, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linePrefix(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(63);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(63, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String readErrorPrefix(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(64);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(64, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String pathErrorPrefix(int index, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(65);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(65, CallSiteLinkage.site(SystemInfoReporter.bootstrapHandle(), MethodHandles.lookup(), "", SystemInfoReporter.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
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
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
