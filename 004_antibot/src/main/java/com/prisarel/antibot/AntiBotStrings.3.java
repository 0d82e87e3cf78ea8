package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONException;
import com.prisarel.antibot.lib.json.JSONObject;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class AntiBotStrings {

    private static long intervalParamKey;
    private static long invalidResponseSuffixKey;
    private static long fixedCodeParamKey;
    private static int clientIpFallbackIndex;
    private static long createdPublicKeyFieldKey;
    private static long prefixFallbackKey;
    private static int nameValueSlot;
    private static int defaultSyncInterval;
    private static int minSyncInterval;
    private static int challengeEndpointIndexMask;
    private static int fixedCode;
    private static long createdPublicKeyObjectKeyMask;
    private static int createdPublicKeyObjectIndex;
    private static long signedFieldKey;
    private static long invalidResponsePrefixKey;
    private static long signatureObjectKeyMask;
    private static long invalidResponsePrefixKeyMask;
    private static long suffixParamKeyMask;
    private static long syncFailedMessageKey;
    private static int suffixFallbackIndex;
    private static int versionParamIndex;
    private static int prefixParamSlot;
    private static int typeValueSlot;
    private static int versionParamSlot;
    private static long publicKeyObjectKeyMask;
    private static long suffixParamKey;
    private static long publicKeyFieldKey;
    private static int publicKeyFieldIndex;
    private static long invalidResponseSeparatorKey;
    private static int prefixFallbackIndex;
    private static long syncIntervalSettingKey;
    private static long versionParamKey;
    private static int suffixParamSlot;
    private static long firstHeaderNameKeyMask;
    private static int firstLineConfigPathIndexMask;
    private static int signedConfigPathIndex;
    private static long signatureObjectKey;
    private static int timestampFieldIndex;
    private static int queryParamCount;
    private static long cacheKeyParamKey;
    private static long typeParamKey;
    private static int createdResult;
    private static int fixedValueParamIndex;
    private static long intervalParamKeyMask;
    private static int modeConfigPathIndex;
    private static long fixedValueParamKey;
    private static long clientIdParamKey;
    private static int opaqueSeed = Integer.reverse(1946157056);
    private VerificationMode mode;
    private static long createdPublicKeyFieldKeyMask;
    private static int suffixValueSlot;
    private static int clientIdFallbackIndexMask;
    private static int opaqueSlot;
    private static int clientIpFallbackIndexMask;
    private static int createdTimestampFieldIndex;
    private static int clientIdValueIndex;
    private static int opaqueIndex;
    private static int invalidResponseSeparatorIndex;
    private static int timestampFieldIndexMask;
    private static long clientIpParamKeyMask;
    private static int secondHeaderNameIndex;
    private final CloudConfigSync pageStore;
    private static int intervalParamIndex;
    private static int unavailableResult;
    private static int syncIntervalSettingIndexMask;
    private static long aliasConfigPathKey;
    private static long suffixFallbackKey;
    private static int clientIdValueSlot;
    private static int maxSyncInterval;
    private static int asyncFlag;
    private static int cacheKeyValueSlot;
    private static long prefixFallbackKeyMask;
    private static long versionParamKeyMask;
    private static int labelParamSlot;
    private static long requestFailedMessageKeyMask;
    private static long invalidResponseSeparatorKeyMask;
    private static String[] decryptedCache;
    private static long cacheKeyParamKeyMask;
    private static long modeConfigPathKey;
    private static int invalidResponseSuffixIndex;
    private static int nameParamIndex;
    private static int versionValueSlot;
    private static int unexpectedStatusResult;
    private static long aliasFieldKey;
    private static long challengeAliasConfigPathKey;
    private static int createdPublicKeyFieldIndex;
    private static int clientIdParamIndex;
    private static int secondHeaderValueIndex;
    @Nullable
    private TextValue pendingResult2;
    private static int typeParamSlot;
    private static int fixedCodeParamSlot;
    private static int protocolParamIndex;
    private static int fallbackSyncInterval;
    private static long typeParamKeyMask;
    private static long syncIntervalUnitMillis;
    private static long timestampFieldKey;
    private static long clientIdParamKeyMask;
    private static int signatureObjectIndex;
    private static long modeConfigPathKeyMask;
    private static int challengeSignedConfigPathIndex;
    private static int clientIpValueSlot;
    private static int invalidResponsePrefixIndex;
    private static long requestFailedMessageKey;
    private static int labelParamIndexMask;
    private static long challengeEndpointKey;
    private static long clientIpFallbackKey;
    private static int challengeRequestFlag;
    private static int aliasFieldIndex;
    private static int failureResult;
    private static long signedConfigPathKey;
    private static int publicKeyObjectIndex;
    private static int clientIdParamSlot;
    private static long clientIdFallbackKey;
    private static int firstHeaderNameIndex;
    private static int opaqueFlag;
    private static int suffixParamIndex;
    private static int clientIpParamSlot;
    private static long verificationEndpointKeyMask;
    private static int challengeAliasConfigPathIndexMask;
    private static int clientIdFallbackIndex;
    private static int labelParamIndex;
    private static long createdTimestampFieldKey;
    private static int verificationRequestFlag;
    private static int secondHeaderValueIndexMask;
    private static int protocolParamSlot;
    private static int protocolValueSlot;
    private static int firstLineConfigPathIndex;
    private static long verificationEndpointKey;
    private static long challengeHeaderNameKeyMask;
    private static long unexpectedStatusPrefixKey;
    private static int prefixValueSlot;
    private static int signedFieldIndex;
    private static long createdTimestampFieldKeyMask;
    private static int initialSyncFlag;
    private static int clientIpParamIndex;
    private static int nameParamSlot;
    private static int challengeByteCount;
    private static int labelValueSlot;
    private static long unexpectedStatusSuffixKeyMask;
    private static int fixedValueParamSlot;
    private static String[] decodedStrings;
    private static long unexpectedStatusSuffixKey;
    @Nullable
    private SignatureVerifier challenge;
    @Nullable
    private byte[] challengeBytes;
    private static long createdPublicKeyObjectKey;
    private static int typeParamIndex;
    private static int aliasConfigPathIndexMask;
    private long lastCheckTime;
    private static long nameParamKey;
    private static int verificationEndpointIndex;
    private static long secondHeaderValueKey;
    private static int unexpectedStatusPrefixIndex;
    private static int fixedCodeParamIndex;
    private static int syncIntervalSettingIndex;
    private static int requestFailedMessageIndex;
    private static int challengeAliasConfigPathIndex;
    private static long firstHeaderValueKeyMask;
    private static long firstLineConfigPathKey;
    private static int prefixParamIndex;
    private static int intervalValueSlot;
    private static int challengeEndpointIndex;
    private static int syncFailedMessageIndex;
    private static long firstHeaderValueKey;
    private static int fixedValueSlot;
    private static int unexpectedStatusSuffixIndex;
    private static long challengeHeaderNameKey;
    private static int syncFailedMessageIndexMask;
    private static long challengeSignedConfigPathKey;
    private static long labelParamKey;
    private static int cacheKeyParamSlot;
    @Nullable
    private String firstLine;
    private static int okResult;
    private static int intervalParamSlot;
    private static long secondHeaderNameKeyMask;
    private static long nameParamKeyMask;
    private final BotPlugin<?> connection;
    private static int firstHeaderValueIndex;
    private static int clientIdProtocol;
    private static long firstHeaderNameKey;
    private static int fixedCodeSlot;
    private static int aliasConfigPathIndex;
    private static long clientIpParamKey;
    private static int opaqueMask;
    @Nullable
    private TimedValue pendingResult;
    private static long publicKeyObjectKey;
    private static int fixedValue;
    private final String label;
    private final String cacheKey;
    private static long secondHeaderNameKey;
    private static int periodicSyncFlag;
    private static int challengeHeaderNameIndex;
    private static long prefixParamKey;
    private static long protocolParamKey;
    private static int cacheKeyParamIndex;
    private static long opaqueKey;

    @Nullable
    @Generated
    public SignatureVerifier getChallenge() {
        return challenge;
    }

    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 109L;
        key ^= 0x49f0a0d9f1b850f8L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorMessageDecoder.decode("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u0837\u081a\u0835\u0835\u0841\u082e\u0824\u083c\u0812\u0825", (byte) 58, 67));
            }

            byte[] key0 = new byte[8];
            key0[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                key0[i] = (byte)(key << (i * 8) >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key0)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    synchronized boolean requestVerification() {
        pendingResult = null;

        int protocol = connection.getPlatform().getProtocol();
        String clientIp = this.firstLine != null && protocol != 0 ? this.firstLine : clientIpFallback(clientIpFallbackIndex & clientIpFallbackIndexMask, clientIpFallbackKey);
        String clientId = this.firstLine != null && connection.getServerInfo().getType().isProxy() && protocol == clientIdProtocol ? (String) connection.getValue(clientIdValueIndex)
                : clientIdFallback(clientIdFallbackIndex & clientIdFallbackIndexMask, clientIdFallbackKey);

        Object[] queryParams = new Object[queryParamCount];
        queryParams[versionParamSlot] = versionParamName(versionParamIndex, versionParamKey ^ versionParamKeyMask);
        queryParams[versionValueSlot] = connection.getVersion();
        queryParams[nameParamSlot] = nameParamName(nameParamIndex, nameParamKey ^ nameParamKeyMask);
        queryParams[nameValueSlot] = connection.getName2();
        queryParams[fixedValueParamSlot] = fixedValueParamName(fixedValueParamIndex, fixedValueParamKey);
        queryParams[fixedValueSlot] = fixedValue;
        queryParams[fixedCodeParamSlot] = fixedCodeParamName(fixedCodeParamIndex, fixedCodeParamKey);
        queryParams[fixedCodeSlot] = fixedCode;
        queryParams[intervalParamSlot] = intervalParamName(intervalParamIndex, intervalParamKey ^ intervalParamKeyMask);
        queryParams[intervalValueSlot] = pageStore.getInterval();
        queryParams[cacheKeyParamSlot] = cacheKeyParamName(cacheKeyParamIndex, cacheKeyParamKey ^ cacheKeyParamKeyMask);
        queryParams[cacheKeyValueSlot] = cacheKey;
        queryParams[labelParamSlot] = labelParamName(labelParamIndex & labelParamIndexMask, labelParamKey);
        queryParams[labelValueSlot] = label;
        queryParams[prefixParamSlot] = prefixParamName(prefixParamIndex, prefixParamKey);
        queryParams[prefixValueSlot] = challenge != null ? challenge.getPrefix() : prefixFallback(prefixFallbackIndex, prefixFallbackKey ^ prefixFallbackKeyMask);
        queryParams[suffixParamSlot] = suffixParamName(suffixParamIndex, suffixParamKey ^ suffixParamKeyMask);
        queryParams[suffixValueSlot] = challenge != null ? challenge.getSuffix() : suffixFallback(suffixFallbackIndex, suffixFallbackKey);
        queryParams[typeParamSlot] = typeParamName(typeParamIndex, typeParamKey ^ typeParamKeyMask);
        queryParams[typeValueSlot] = connection.getServerInfo().getType().ordinal();
        queryParams[clientIpParamSlot] = clientIpParamName(clientIpParamIndex, clientIpParamKey ^ clientIpParamKeyMask);
        queryParams[clientIpValueSlot] = clientIp;
        queryParams[protocolParamSlot] = protocolParamName(protocolParamIndex, protocolParamKey);
        queryParams[protocolValueSlot] = protocol;
        queryParams[clientIdParamSlot] = clientIdParamName(clientIdParamIndex, clientIdParamKey ^ clientIdParamKeyMask);
        queryParams[clientIdValueSlot] = clientId;

        TextValue response = fetchPage(RequestContext.create(), verificationEndpoint(verificationEndpointIndex, verificationEndpointKey ^ verificationEndpointKeyMask),
                verificationRequestFlag != 0, ArrayCollector.collect(queryParams));
        int statusCode = response.getStatusCode();

        try {
            switch (statusCode) {
                case 200:
                    JSONObject json = new JSONObject(response.getBody());
                    JSONObject publicKey = json.getJSONObject(publicKeyObjectName(publicKeyObjectIndex, publicKeyObjectKey ^ publicKeyObjectKeyMask));
                    long publicKeyTimestamp = publicKey.getLong(timestampFieldName(timestampFieldIndex & timestampFieldIndexMask, timestampFieldKey));
                    String publicKeyString = publicKey.getString(publicKeyFieldName(publicKeyFieldIndex, publicKeyFieldKey));
                    pendingResult = new TimedValue(publicKeyTimestamp, publicKeyString);
                    return okResult != 0;
                case 201:
                    JSONObject json2 = new JSONObject(response.getBody());
                    JSONObject signature6 = json2.getJSONObject(signatureObjectName(signatureObjectIndex, signatureObjectKey ^ signatureObjectKeyMask));
                    String alias = signature6.getString(aliasFieldName(aliasFieldIndex, aliasFieldKey));
                    String signed = signature6.getString(signedFieldName(signedFieldIndex, signedFieldKey));
                    ConfigStore configStore = connection.getConfigManager().getStore();
                    configStore.setString(aliasConfigPath(aliasConfigPathIndex & aliasConfigPathIndexMask, aliasConfigPathKey), alias);
                    configStore.setString(signedConfigPath(signedConfigPathIndex, signedConfigPathKey), signed);
                    configStore.save();
                    this.challenge = new SignatureVerifier(alias, signed);
                    JSONObject publicKey2 = json2.getJSONObject(createdPublicKeyObjectName(createdPublicKeyObjectIndex, createdPublicKeyObjectKey ^ createdPublicKeyObjectKeyMask));
                    long publicKeyTimestamp2 = publicKey2.getLong(createdTimestampFieldName(createdTimestampFieldIndex, createdTimestampFieldKey ^ createdTimestampFieldKeyMask));
                    String publicKeyString2 = publicKey2.getString(createdPublicKeyFieldName(createdPublicKeyFieldIndex, createdPublicKeyFieldKey ^ createdPublicKeyFieldKeyMask));
                    pendingResult = new TimedValue(publicKeyTimestamp2, publicKeyString2);
                    return createdResult != 0;
                case 503:
                case 0:
                    return unavailableResult != 0;
                default:
                    ConsoleLogger.warn(unexpectedStatusPrefix(unexpectedStatusPrefixIndex, unexpectedStatusPrefixKey) + statusCode + unexpectedStatusSuffix(unexpectedStatusSuffixIndex, unexpectedStatusSuffixKey ^ unexpectedStatusSuffixKeyMask));
                    return unexpectedStatusResult != 0;
            }
        } catch (JSONException exception) {
            ConsoleLogger.warn(invalidResponsePrefix(invalidResponsePrefixIndex, invalidResponsePrefixKey ^ invalidResponsePrefixKeyMask) + statusCode + invalidResponseSeparator(invalidResponseSeparatorIndex, invalidResponseSeparatorKey ^ invalidResponseSeparatorKeyMask) + exception.getLocalizedMessage() + invalidResponseSuffix(invalidResponseSuffixIndex, invalidResponseSuffixKey));
        } catch (Exception exception) {
            ConsoleLogger.error(requestFailedMessage(requestFailedMessageIndex, requestFailedMessageKey ^ requestFailedMessageKeyMask), exception);
        }

        return failureResult != 0;
    }

    public synchronized void resetVerification() {
        this.firstLine = null;
        clearSessionInfo();
        ConfigStore configStore = connection.getConfigManager().getStore();
        configStore.remove(firstLineConfigPath(firstLineConfigPathIndex & firstLineConfigPathIndexMask, firstLineConfigPathKey));
        configStore.save();
    }

    public void setMode(VerificationMode mode) {
        this.mode = mode;
        ConfigStore configStore = connection.getConfigManager().getStore();
        configStore.setByte(modeConfigPath(modeConfigPathIndex, modeConfigPathKey ^ modeConfigPathKeyMask), (byte) mode.ordinal());
        configStore.save();
    }

    @Generated
    String getLabel() {
        return label;
    }

    // Syncs once now, then checks every second whether the configured interval has passed.
    public void start(TaskScheduler scheduler) {
        lastCheckTime = System.currentTimeMillis();
        sync(initialSyncFlag != 0);
        scheduler.runRepeating(asyncFlag != 0, () -> {
            try {
                int interval = pageStore.get(syncIntervalSetting(syncIntervalSettingIndex & syncIntervalSettingIndexMask, syncIntervalSettingKey), Integer.valueOf(defaultSyncInterval)).intValue();
                if (interval < minSyncInterval || interval > maxSyncInterval) {
                    interval = fallbackSyncInterval;
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastCheckTime >= interval * syncIntervalUnitMillis) {
                    lastCheckTime = currentTime;
                    sync(periodicSyncFlag != 0);
                }
            } catch (Throwable exception) {
                ConsoleLogger.error(syncFailedMessage(syncFailedMessageIndex & syncFailedMessageIndexMask, syncFailedMessageKey), exception);
            }
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    @Nullable
    @Generated
    public TextValue getPendingResult2() {
        return pendingResult2;
    }

    public TextValue fetchPage(RequestContext context, String endpoint, boolean auth2) {
        return fetchPage(context, endpoint, auth2, RequestContext::prepare);
    }

    synchronized void clearChallenge() {
        this.challenge = null;
        ConfigStore configStore = connection.getConfigManager().getStore();
        configStore.remove(challengeAliasConfigPath(challengeAliasConfigPathIndex & challengeAliasConfigPathIndexMask, challengeAliasConfigPathKey));
        configStore.remove(challengeSignedConfigPath(challengeSignedConfigPathIndex, challengeSignedConfigPathKey));
        configStore.save();
    }

    public synchronized void requestChallenge() {
        if (pendingResult == null && !requestVerification()) {
            pendingResult2 = TextValue.FAILED;
            return;
        }
        byte[] bytes = new byte[challengeByteCount];
        RandomSource.get().nextBytes(bytes);
        challengeBytes = bytes;
        RequestContext context = RequestContext.create();
        context.setHeader(firstHeaderName(firstHeaderNameIndex, firstHeaderNameKey ^ firstHeaderNameKeyMask), firstHeaderValue(firstHeaderValueIndex, firstHeaderValueKey ^ firstHeaderValueKeyMask));
        context.setHeader(secondHeaderName(secondHeaderNameIndex, secondHeaderNameKey ^ secondHeaderNameKeyMask), secondHeaderValue(secondHeaderValueIndex & secondHeaderValueIndexMask, secondHeaderValueKey));
        context.setHeader(challengeHeaderName(challengeHeaderNameIndex, challengeHeaderNameKey ^ challengeHeaderNameKeyMask),
                ByteEncoder.encode(bytes));
        pendingResult2 = fetchPage(context, challengeEndpoint(challengeEndpointIndex & challengeEndpointIndexMask, challengeEndpointKey) + mode.ordinal(), challengeRequestFlag != 0);
    }

    @Nullable
    @Generated
    byte[] getChallengeBytes() {
        return challengeBytes;
    }

    @Generated
    public CloudConfigSync getPageStore() {
        return pageStore;
    }

    @Generated
    String getCacheKey() {
        return cacheKey;
    }

}
