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

public class RemoteSession {
   private static long listStoreKeyMask;
   private static int fallbackUrlDefaultIndexMask;
   private static int decryptedCount;
   private static int backoffPendingFlag;
   private static long ignoredMessageKey;
   private static long rootValueFieldKeyMask;
   private static long forcedKey;
   private static long settingsObjectKeyMask;
   private static int extraFieldIndex;
   private static int intervalDefault;
   private static int missingStatusCode;
   private static int toStringRetryLabelIndex;
   private static long unavailableSuffixKey;
   private static long stateKey;
   private static int toStringEnabledLabelIndexMask;
   private static int toStringSuffixIndex;
   private static long recoveredMessageKey;
   private static long fallbackUrlSeparatorKey;
   private static int sessionIdKeyIndex;
   private static long failureSuffixKeyMask;
   private static int badResponsePrefixIndex;
   private static int offlineMessageIndex;
   private static int baseUrlPrefixIndexMask;
   private static int badResponseStep;
   private static long stringListKeyMask;
   private static int recoveredMessageArgCount;
   private static int unavailableStep;
   private static long summaryKey;
   private static int failurePrefixIndex;
   private static int unavailablePrefixIndex;
   private static long listStoreKey;
   private static int payloadCacheKeyIndex;
   private static int forcedKeyIndex;
   private static long badResponseSuffixKeyMask;
   private static int toStringBackoffLabelIndexMask;
   private static int intervalKeyIndex;
   private static int foreignTokenFlag;
   private static long summaryDefaultKey;
   private static int parseErrorSuffixIndex;
   private static int toStringHostLabelIndex;
   private static long parseErrorMiddleKeyMask;
   private static long parseErrorPrefixKeyMask;
   private static long summaryDefaultKeyMask;
   private static long flagFieldKey;
   private static long timestampKey;
   private static long attemptCountKey;
   private static long baseUrlSeparatorKey;
   private static long listArrayKey;
   private static long unavailablePrefixKeyMask;
   private static int toStringBackoffLabelIndex;
   private static int summarySeparatorIndex;
   private static long stringListKey;
   private static long rootValueKey;
   private static int stringListKeyIndex;
   private static int retryWindow;
   private static long badResponseSuffixKey;
   private static int unavailableLogAt;
   private static long intervalKey;
   private static int listArrayIndex;
   private static int toStringValuesLabelIndex;
   private static int badResponseSuffixIndex;
   private static int toStringEnabledLabelIndex;
   private static int textPrefixIndex;
   private static long errorMessageKey;
   private static int tokenKeyIndex;
   private static int unavailableArgCount;
   private static int extraPrefixIndexMask;
   private static long unavailablePrefixKey;
   private static long flagValueKey;
   private static int refreshedFlag;
   private static int retryCounterStep;
   private static long failureSuffixKey;
   private static long settingsPrefixKey;
   private static int attemptCountDefault;
   private static int ignoredMessageIndex;
   private static String[] decryptedStrings;
   private static int unavailableSuffixIndexMask;
   private byte retryCounter;
   private static int badResponseArgCount;
   private static int listFieldIndex;
   private static long extraPrefixKey;
   private static int attemptCountDisabled;
   private static int flagStoreKeyIndex;
   private static long toStringEnabledLabelKey;
   private static long parseErrorPrefixKey;
   private static int failureStep;
   private static long fallbackUrlPrefixKey;
   private static int baseUrlKeyIndex;
   private static long payloadStoreKey;
   private static int rootValueFieldIndex;
   private static long sessionIdDefaultKey;
   private static long baseUrlDefaultKeyMask;
   private static int textPrefixIndexMask;
   private final HashMap<String, Object> values = new HashMap<>();
   private static int textObjectIndexMask;
   private static int baseUrlPrefixIndex;
   private static int recoveredMessageIndex;
   private static long settingsFieldKey;
   private static int flagStoreKeyIndexMask;
   private byte backoffState;
   private static int timestampKeyIndex;
   private static long extraFieldKey;
   private static long settingsFieldKeyMask;
   private static long valuePrefixKeyMask;
   private boolean enabled;
   private static int flagValueIndex;
   private static int extraPrefixIndex;
   private static int probeTargetIndex;
   private static int stateKeyIndex;
   private static int payloadStoreKeyIndex;
   private static int badResponseLogAt;
   private static long toStringSuffixKey;
   private static long fallbackUrlSeparatorKeyMask;
   private static int payloadCacheKeyIndexMask;
   private static int listItemPrefixIndex;
   private static int ownTokenFlag;
   private static long failurePrefixKey;
   private static int summaryKeyIndex;
   private static int listStoreKeyIndex;
   private static int settingsPrefixIndexMask;
   private static int offlineStep;
   private static int handledFlag;
   private static long summarySeparatorKeyMask;
   private static int fallbackUrlDefaultIndex;
   private static int unavailableSuffixIndex;
   private static int summaryDefaultIndex;
   private static long extraFieldKeyMask;
   private static int encryptedCount;
   private static int failureSuffixIndex;
   private static int unexpectedErrorArgCount;
   private static long fallbackUrlKey;
   private static long baseUrlPrefixKey;
   private static long retryLimitKey;
   private static long baseUrlDefaultKey;
   private static int disabledFlag;
   private static String[] encryptedStrings;
   private static int unexpectedErrorIndex;
   private static long textPrefixKey;
   private static int forcedDefault;
   private static int settingsPrefixIndex;
   private static long extraObjectKey;
   private static long payloadCacheKey;
   private static long offlineMessageKey;
   private static int intervalKeyIndexMask;
   private static int errorMessageKeyIndex;
   private static long stringKeySeed;
   private static long attemptCountKeyMask;
   private static int retryLimitKeyIndex;
   private static long listArrayKeyMask;
   private static long summaryKeyMask;
   private static long toStringValuesLabelKey;
   private static long settingsObjectKey;
   private static long sessionIdDefaultKeyMask;
   private final PluginBridge<?> context;
   private static long offlineMessageKeyMask;
   private static int textObjectIndex;
   private static int timeoutOption;
   private static long baseUrlSeparatorKeyMask;
   private static long listFieldKey;
   private static int tokenKeyIndexMask;
   private static int offlineLogAt;
   private static long sessionIdKey;
   private static int rootValueKeyIndex;
   private static int baseUrlSeparatorIndex;
   private static long badResponsePrefixKeyMask;
   private static long summarySeparatorKey;
   private static int forcedBlockedFlag;
   private static long textObjectKey;
   private static long valuePrefixKey;
   private static int parseErrorPrefixIndex;
   private static long unexpectedErrorKey;
   private static long baseUrlKey;
   private static long fallbackUrlKeyMask;
   private static int fallbackUrlKeyIndex;
   private static int sessionIdDefaultIndex;
   private static long badResponsePrefixKey;
   private static int parseErrorMiddleIndex;
   private static int backoffReset;
   private static int backoffExceededFlag;
   private static int fallbackUrlSeparatorIndex;
   private static long parseErrorMiddleKey;
   private static int retryLimitFactor;
   private static long parseErrorSuffixKey;
   private static int parseErrorArgCount;
   private static int settingsFieldIndex;
   private static int settingsObjectIndex;
   private static int listStart;
   private static long probeTargetKey;
   private static long baseUrlKeyMask;
   private static long payloadStoreKeyMask;
   private static int offlineArgCount;
   private static int enabledFlag;
   private static int retryLimitKeyIndexMask;
   private static long unexpectedErrorKeyMask;
   private static long toStringHostLabelKey;
   private static int nestedObjectIndex;
   private static long listItemPrefixKey;
   private static long nestedObjectKey;
   private static int attemptCountKeyIndex;
   private static int baseUrlDefaultIndex;
   private static int extraObjectIndex;
   private static int valuePrefixIndex = Integer.reverse(0);
   private static long tokenKey;
   private static long extraObjectKeyMask;
   private final AuthChallengeClient host;
   private static long toStringHostLabelKeyMask;
   private static int failureLogAt;
   private static long toStringValuesLabelKeyMask;
   private static int retryCounterReset;
   private static long rootValueFieldKey;
   private static long nestedObjectKeyMask;
   private static int unhandledFlag;
   private static int fallbackUrlPrefixIndexMask;
   private static int failureArgCount;
   private static long probeTargetKeyMask;
   private static long fallbackUrlDefaultKey;
   private static int flagFieldIndex;
   private static long toStringRetryLabelKey;
   private static long flagStoreKey;
   private static long toStringBackoffLabelKey;
   private static int backoffLimit;
   private static int fallbackUrlPrefixIndex;

   static {
      valuePrefixKey = Long.reverse(-6717562142116136340L);
      valuePrefixKeyMask = Long.reverse(3602879701896396800L);
      stringListKeyIndex = 8 >>> 163 | 8 << -163;
      stringListKey = Long.reverse(-6717562142116136340L);
      stringListKeyMask = Long.reverse(3602879701896396800L);
      timeoutOption = (536870912 >>> 61 | 536870912 << ~61 + 1) & ~0;
      summaryKeyIndex = (16777216 >>> 183 | 16777216 << -183) & ~0;
      summaryKey = Long.reverse(-6717562142116136340L);
      summaryKeyMask = Long.reverse(3602879701896396800L);
      summaryDefaultIndex = 786432 >>> 146 | 786432 << ~146 + 1;
      summaryDefaultKey = Long.reverse(-6717562142116136340L);
      summaryDefaultKeyMask = Long.reverse(3602879701896396800L);
      summarySeparatorIndex = (256 >>> 134 | 256 << -134) & ~0;
      summarySeparatorKey = Long.reverse(-6717562142116136340L);
      summarySeparatorKeyMask = Long.reverse(3602879701896396800L);
      forcedKeyIndex = 10485760 >>> 213 | 10485760 << -213;
      forcedKey = Long.reverse(-8014598834798839188L);
      forcedDefault = (0 >>> 253 | 0 << -253) & ~0;
      tokenKeyIndex = Integer.reverse(1610612736);
      tokenKeyIndexMask = -1 >>> 8 | -1 << -8;
      tokenKey = Long.reverse(-8014598834798839188L);
      errorMessageKeyIndex = 224 >>> 101 | 224 << ~101 + 1;
      errorMessageKey = Long.reverse(-8014598834798839188L);
      stateKeyIndex = Integer.reverse(268435456);
      stateKey = Long.reverse(-8014598834798839188L);
      sessionIdKeyIndex = Integer.reverse(-1879048192);
      sessionIdKey = Long.reverse(-8014598834798839188L);
      sessionIdDefaultIndex = 41943040 >>> 150 | 41943040 << -150;
      sessionIdDefaultKey = Long.reverse(-6717562142116136340L);
      sessionIdDefaultKeyMask = Long.reverse(3602879701896396800L);
      baseUrlKeyIndex = 90112 >>> 13 | 90112 << -13;
      baseUrlKey = Long.reverse(-6717562142116136340L);
      baseUrlKeyMask = Long.reverse(3602879701896396800L);
      baseUrlDefaultIndex = (24 >>> 1 | 24 << -1) & ~0;
      baseUrlDefaultKey = Long.reverse(-6717562142116136340L);
      baseUrlDefaultKeyMask = Long.reverse(3602879701896396800L);
      baseUrlPrefixIndex = 1703936 >>> 241 | 1703936 << -241;
      baseUrlPrefixIndexMask = (-1 >>> 44 | -1 << ~44 + 1) & ~0;
      baseUrlPrefixKey = Long.reverse(-8014598834798839188L);
      baseUrlSeparatorIndex = Integer.reverse(1879048192);
      baseUrlSeparatorKey = Long.reverse(-6717562142116136340L);
      baseUrlSeparatorKeyMask = Long.reverse(3602879701896396800L);
      fallbackUrlKeyIndex = Integer.reverse(-268435456);
      fallbackUrlKey = Long.reverse(-6717562142116136340L);
      fallbackUrlKeyMask = Long.reverse(3602879701896396800L);
      fallbackUrlDefaultIndex = (4194304 >>> 146 | 4194304 << ~146 + 1) & ~0;
      fallbackUrlDefaultIndexMask = (-1 >>> 196 | -1 << -196) & ~0;
      fallbackUrlDefaultKey = Long.reverse(-8014598834798839188L);
      fallbackUrlPrefixIndex = Integer.reverse(-2013265920);
      fallbackUrlPrefixIndexMask = (-1 >>> 27 | -1 << -27) & ~0;
      fallbackUrlPrefixKey = Long.reverse(-8014598834798839188L);
      fallbackUrlSeparatorIndex = Integer.reverse(1207959552);
      fallbackUrlSeparatorKey = Long.reverse(-6717562142116136340L);
      fallbackUrlSeparatorKeyMask = Long.reverse(3602879701896396800L);
      forcedBlockedFlag = (32 >>> 37 | 32 << -37) & ~0;
      foreignTokenFlag = (1 >>> 96 | 1 << ~96 + 1) & ~0;
      ownTokenFlag = Integer.reverse(0);
      backoffLimit = 25165824 >>> 183 | 25165824 << ~183 + 1;
      backoffExceededFlag = (4096 >>> 172 | 4096 << -172) & ~0;
      backoffPendingFlag = Integer.reverse(0);
      attemptCountKeyIndex = Integer.reverse(-939524096);
      attemptCountKey = Long.reverse(-6717562142116136340L);
      attemptCountKeyMask = Long.reverse(3602879701896396800L);
      attemptCountDefault = Integer.reverse(Integer.MIN_VALUE);
      attemptCountDisabled = (67108864 >>> 90 | 67108864 << ~90 + 1) & ~0;
      intervalKeyIndex = Integer.reverse(671088640);
      intervalKeyIndexMask = (-1 >>> 89 | -1 << -89) & ~0;
      intervalKey = Long.reverse(-8014598834798839188L);
      intervalDefault = 122880 >>> 234 | 122880 << -234;
      retryWindow = Integer.reverse(62914560);
      retryLimitFactor = (536870912 >>> 27 | 536870912 << -27) & ~0;
      retryLimitKeyIndex = Integer.reverse(-1476395008);
      retryLimitKeyIndexMask = Integer.reverse(-1);
      retryLimitKey = Long.reverse(-8014598834798839188L);
      retryCounterStep = Integer.reverse(Integer.MIN_VALUE);
      disabledFlag = 0 >>> 165 | 0 << -165;
      probeTargetIndex = Integer.reverse(1744830464);
      probeTargetKey = Long.reverse(-6717562142116136340L);
      probeTargetKeyMask = Long.reverse(3602879701896396800L);
      badResponseStep = 4194304 >>> 22 | 4194304 << ~22 + 1;
      badResponseLogAt = Integer.reverse(Integer.MIN_VALUE);
      badResponsePrefixIndex = (48234496 >>> 245 | 48234496 << -245) & ~0;
      badResponsePrefixKey = Long.reverse(-6717562142116136340L);
      badResponsePrefixKeyMask = Long.reverse(3602879701896396800L);
      missingStatusCode = (0 >>> 187 | 0 << ~187 + 1) & ~0;
      badResponseSuffixIndex = Integer.reverse(402653184);
      badResponseSuffixKey = Long.reverse(-6717562142116136340L);
      badResponseSuffixKeyMask = Long.reverse(3602879701896396800L);
      badResponseArgCount = Integer.reverse(0);
      offlineStep = Integer.reverse(Integer.MIN_VALUE);
      offlineLogAt = Integer.reverse(Integer.MIN_VALUE);
      offlineMessageIndex = Integer.reverse(-1744830464);
      offlineMessageKey = Long.reverse(-6717562142116136340L);
      offlineMessageKeyMask = Long.reverse(3602879701896396800L);
      offlineArgCount = Integer.reverse(0);
      unhandledFlag = Integer.reverse(0);
      rootValueKeyIndex = Integer.reverse(1476395008);
      rootValueKey = Long.reverse(-8014598834798839188L);
      rootValueFieldIndex = Integer.reverse(-671088640);
      rootValueFieldKey = Long.reverse(-6717562142116136340L);
      rootValueFieldKeyMask = Long.reverse(3602879701896396800L);
      payloadCacheKeyIndex = 28 >>> 0 | 28 << -0;
      payloadCacheKeyIndexMask = -1 >>> 129 | -1 << -129;
      payloadCacheKey = Long.reverse(-8014598834798839188L);
      payloadStoreKeyIndex = 7602176 >>> 210 | 7602176 << -210;
      payloadStoreKey = Long.reverse(-6717562142116136340L);
      payloadStoreKeyMask = Long.reverse(3602879701896396800L);
      timestampKeyIndex = 480 >>> 164 | 480 << ~164 + 1;
      timestampKey = Long.reverse(-8014598834798839188L);
      settingsFieldIndex = (31 >>> 224 | 31 << -224) & ~0;
      settingsFieldKey = Long.reverse(-6717562142116136340L);
      settingsFieldKeyMask = Long.reverse(3602879701896396800L);
      settingsObjectIndex = Integer.reverse(67108864);
      settingsObjectKey = Long.reverse(-6717562142116136340L);
      settingsObjectKeyMask = Long.reverse(3602879701896396800L);
      settingsPrefixIndex = 528 >>> 36 | 528 << -36;
      settingsPrefixIndexMask = (-1 >>> 177 | -1 << ~177 + 1) & ~0;
      settingsPrefixKey = Long.reverse(-8014598834798839188L);
      listFieldIndex = 35651584 >>> 84 | 35651584 << -84;
      listFieldKey = Long.reverse(-8014598834798839188L);
      listArrayIndex = Integer.reverse(-1006632960);
      listArrayKey = Long.reverse(-6717562142116136340L);
      listArrayKeyMask = Long.reverse(3602879701896396800L);
      listStart = 0 >>> 198 | 0 << ~198 + 1;
      listItemPrefixIndex = (144 >>> 162 | 144 << ~162 + 1) & ~0;
      listItemPrefixKey = Long.reverse(-8014598834798839188L);
      listStoreKeyIndex = Integer.reverse(-1543503872);
      listStoreKey = Long.reverse(-6717562142116136340L);
      listStoreKeyMask = Long.reverse(3602879701896396800L);
      nestedObjectIndex = 2432 >>> 198 | 2432 << ~198 + 1;
      nestedObjectKey = Long.reverse(-6717562142116136340L);
      nestedObjectKeyMask = Long.reverse(3602879701896396800L);
      flagFieldIndex = Integer.reverse(-469762048);
      flagFieldKey = Long.reverse(-8014598834798839188L);
      flagStoreKeyIndex = Integer.reverse(335544320);
      flagStoreKeyIndexMask = Integer.reverse(-1);
      flagStoreKey = Long.reverse(-8014598834798839188L);
      flagValueIndex = 171966464 >>> 214 | 171966464 << -214;
      flagValueKey = Long.reverse(-8014598834798839188L);
      textObjectIndex = 11010048 >>> 178 | 11010048 << ~178 + 1;
      textObjectIndexMask = Integer.reverse(-1);
      textObjectKey = Long.reverse(-8014598834798839188L);
      textPrefixIndex = Integer.reverse(-738197504);
      textPrefixIndexMask = Integer.reverse(-1);
      textPrefixKey = Long.reverse(-8014598834798839188L);
      extraFieldIndex = Integer.reverse(872415232);
      extraFieldKey = Long.reverse(-6717562142116136340L);
      extraFieldKeyMask = Long.reverse(3602879701896396800L);
      extraObjectIndex = Integer.reverse(-1275068416);
      extraObjectKey = Long.reverse(-6717562142116136340L);
      extraObjectKeyMask = Long.reverse(3602879701896396800L);
      extraPrefixIndex = Integer.reverse(1946157056);
      extraPrefixIndexMask = (-1 >>> 8 | -1 << -8) & ~0;
      extraPrefixKey = Long.reverse(-8014598834798839188L);
      recoveredMessageIndex = (-2147483625 >>> 31 | -2147483625 << -31) & ~0;
      recoveredMessageKey = Long.reverse(-8014598834798839188L);
      recoveredMessageArgCount = Integer.reverse(0);
      retryCounterReset = Integer.reverse(0);
      backoffReset = Integer.reverse(0);
      enabledFlag = Integer.reverse(Integer.MIN_VALUE);
      handledFlag = (256 >>> 72 | 256 << ~72 + 1) & ~0;
      refreshedFlag = Integer.reverse(Integer.MIN_VALUE);
      unavailableStep = (1048576 >>> 180 | 1048576 << ~180 + 1) & ~0;
      unavailableLogAt = 268435456 >>> 220 | 268435456 << ~220 + 1;
      unavailablePrefixIndex = 49152 >>> 138 | 49152 << -138;
      unavailablePrefixKey = Long.reverse(-6717562142116136340L);
      unavailablePrefixKeyMask = Long.reverse(3602879701896396800L);
      unavailableSuffixIndex = Integer.reverse(-1946157056);
      unavailableSuffixIndexMask = -1 >>> 54 | -1 << -54;
      unavailableSuffixKey = Long.reverse(-8014598834798839188L);
      unavailableArgCount = Integer.reverse(0);
      failureStep = (4 >>> 226 | 4 << -226) & ~0;
      failureLogAt = Integer.reverse(Integer.MIN_VALUE);
      failurePrefixIndex = (12800 >>> 104 | 12800 << -104) & ~0;
      failurePrefixKey = Long.reverse(-8014598834798839188L);
      failureSuffixIndex = Integer.reverse(-872415232);
      failureSuffixKey = Long.reverse(-6717562142116136340L);
      failureSuffixKeyMask = Long.reverse(3602879701896396800L);
      failureArgCount = Integer.reverse(0);
      parseErrorPrefixIndex = (52 >>> 96 | 52 << ~96 + 1) & ~0;
      parseErrorPrefixKey = Long.reverse(-6717562142116136340L);
      parseErrorPrefixKeyMask = Long.reverse(3602879701896396800L);
      parseErrorMiddleIndex = (3473408 >>> 176 | 3473408 << -176) & ~0;
      parseErrorMiddleKey = Long.reverse(-6717562142116136340L);
      parseErrorMiddleKeyMask = Long.reverse(3602879701896396800L);
      parseErrorSuffixIndex = (442368 >>> 173 | 442368 << -173) & ~0;
      parseErrorSuffixKey = Long.reverse(-8014598834798839188L);
      parseErrorArgCount = 0 >>> 237 | 0 << ~237 + 1;
      ignoredMessageIndex = 1879048195 >>> 156 | 1879048195 << -156;
      ignoredMessageKey = Long.reverse(-8014598834798839188L);
      unexpectedErrorIndex = 58720256 >>> 244 | 58720256 << -244;
      unexpectedErrorKey = Long.reverse(-6717562142116136340L);
      unexpectedErrorKeyMask = Long.reverse(3602879701896396800L);
      unexpectedErrorArgCount = (0 >>> 145 | 0 << ~145 + 1) & ~0;
      toStringValuesLabelIndex = 956301312 >>> 120 | 956301312 << ~120 + 1;
      toStringValuesLabelKey = Long.reverse(-6717562142116136340L);
      toStringValuesLabelKeyMask = Long.reverse(3602879701896396800L);
      toStringHostLabelIndex = Integer.reverse(1543503872);
      toStringHostLabelKey = Long.reverse(-6717562142116136340L);
      toStringHostLabelKeyMask = Long.reverse(3602879701896396800L);
      toStringEnabledLabelIndex = Integer.reverse(-603979776);
      toStringEnabledLabelIndexMask = Integer.reverse(-1);
      toStringEnabledLabelKey = Long.reverse(-8014598834798839188L);
      toStringBackoffLabelIndex = Integer.reverse(1006632960);
      toStringBackoffLabelIndexMask = Integer.reverse(-1);
      toStringBackoffLabelKey = Long.reverse(-8014598834798839188L);
      toStringRetryLabelIndex = Integer.reverse(-1140850688);
      toStringRetryLabelKey = Long.reverse(-8014598834798839188L);
      toStringSuffixIndex = Integer.reverse(2080374784);
      toStringSuffixKey = Long.reverse(-8014598834798839188L);
      decryptedCount = 126 >>> 97 | 126 << ~97 + 1;
      encryptedCount = 16515072 >>> 18 | 16515072 << -18;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      loadStrings();
   }

   int getAttemptCount() {
      return enabled
         ? ((Integer) values.getOrDefault(site$0(attemptCountKeyIndex, attemptCountKey ^ attemptCountKeyMask), Integer.valueOf(attemptCountDefault))).intValue()
         : attemptCountDisabled;
   }

   public String getBaseUrl() {
      String id = (String) values.getOrDefault(site$1(baseUrlKeyIndex, baseUrlKey ^ baseUrlKeyMask),
         site$2(baseUrlDefaultIndex, baseUrlDefaultKey ^ baseUrlDefaultKeyMask));
      if (id != null && !id.isEmpty()) {
         return id;
      }
      ConnectionState connectionState = getContext();
      return site$3(baseUrlPrefixIndex & baseUrlPrefixIndexMask, baseUrlPrefixKey) + context.getVersion()
         + site$4(baseUrlSeparatorIndex, baseUrlSeparatorKey ^ baseUrlSeparatorKeyMask)
         + connectionState.getSuffix();
   }

   public int getTimeout() {
      return (Integer) context.getOption(timeoutOption);
   }

   public boolean isBlocked() {
      if (isForced()) {
         return forcedBlockedFlag != 0;
      }
      String token = getToken();
      return token != null
         ? !context.getName().equals(token) ? (foreignTokenFlag & 1) != 0 : (ownTokenFlag & 1) != 0
         : backoffState >= backoffLimit ? (backoffExceededFlag & 1) != 0 : (backoffPendingFlag & 1) != 0;
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(RemoteSession.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(GlyphDecoder.unpack("", (byte) 65, 68),
                  RemoteSession.class.getClassLoader()))
            .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(ByteDecoder.unmask("", (byte) 65, 66) + name
            + BlockDecoder.decode("", (byte) 65, 65) + type.toString(), e);
      }
   }

   public String getSummary() {
      return values.getOrDefault(site$5(summaryKeyIndex, summaryKey ^ summaryKeyMask),
            site$6(summaryDefaultIndex, summaryDefaultKey ^ summaryDefaultKeyMask))
         + site$7(summarySeparatorIndex, summarySeparatorKey ^ summarySeparatorKeyMask)
         + getTimeout();
   }

   @Override
   @Generated
   public String toString() {
      return site$8(toStringValuesLabelIndex, toStringValuesLabelKey ^ toStringValuesLabelKeyMask) + values
         + site$9(toStringHostLabelIndex, toStringHostLabelKey ^ toStringHostLabelKeyMask) + host
         + site$10(toStringEnabledLabelIndex & toStringEnabledLabelIndexMask, toStringEnabledLabelKey) + isEnabled()
         + site$11(toStringBackoffLabelIndex & toStringBackoffLabelIndexMask, toStringBackoffLabelKey) + backoffState
         + site$12(toStringRetryLabelIndex, toStringRetryLabelKey) + retryCounter
         + site$13(toStringSuffixIndex, toStringSuffixKey);
   }

   @Generated
   public RemoteSession(PluginBridge<?> context, AuthChallengeClient host) {
      this.context = context;
      this.host = host;
   }

   public List<String> getStringList(List<String> defaultList) {
      return (List) values.getOrDefault(site$14(stringListKeyIndex, stringListKey ^ stringListKeyMask), defaultList);
   }

   public void handleResponse(ApiResponse response) {
      if (response != null && response.isComplete() && response.getBody() != null) {
         // non-zero once the response was handled, so the retry state is left untouched
         int handled = RemoteSession.unhandledFlag;
         int statusCode = response.getStatusCode();
         try {
            switch (statusCode) {
               case 200:
                  {
                     String body = response.getBody();
                     JSONObject json = new JSONObject(body);
                     values.clear();
                     values.put(site$15(rootValueKeyIndex, rootValueKey),
                        json.getString(site$16(rootValueFieldIndex, rootValueFieldKey ^ rootValueFieldKeyMask)));
                     ResponseValidator validator = host.getSession2();
                     if (validator == null) {
                        throw new IllegalStateException();
                     }
                     byte[] payload = host.getPayload();
                     if (!validator.verify(json, body, payload)) {
                        return;
                     }
                     PersistentByteCache cache = context.getServerApi().getCache();
                     byte[] cachedPayload = cache.getBytes(site$17(payloadCacheKeyIndex & payloadCacheKeyIndexMask, payloadCacheKey));
                     if (cachedPayload == null || !Arrays.equals(payload, cachedPayload)) {
                        cache.putBytes(site$19(payloadStoreKeyIndex, payloadStoreKey ^ payloadStoreKeyMask), payload)
                           .putConfigured(site$18(timestampKeyIndex, timestampKey),
                              ResourceUtil.writeData(out -> out.writeLong(System.currentTimeMillis())))
                           .save();
                     }
                     if (json.has(site$20(settingsFieldIndex, settingsFieldKey ^ settingsFieldKeyMask))) {
                        JSONObject settings = json.getJSONObject(site$21(settingsObjectIndex, settingsObjectKey ^ settingsObjectKeyMask));
                        for (String name : (Set<String>) (Set) settings.keySet()) {
                           values.put(site$22(settingsPrefixIndex & settingsPrefixIndexMask, settingsPrefixKey) + name, settings.get(name));
                        }
                        if (getAttemptCount() == 0) {
                           host.clearToken();
                        }
                     }
                     if (json.has(site$23(listFieldIndex, listFieldKey))) {
                        JSONArray array = json.getJSONArray(site$24(listArrayIndex, listArrayKey ^ listArrayKeyMask));
                        String[] elements = new String[array.length()];
                        for (int index = RemoteSession.listStart; index < array.length(); index++) {
                           elements[index] = site$25(listItemPrefixIndex, listItemPrefixKey) + array.getString(index);
                        }
                        values.put(site$26(listStoreKeyIndex, listStoreKey ^ listStoreKeyMask), ReadOnlyList.of(elements));
                     }
                     JSONObject nested = json.getJSONObject(site$27(nestedObjectIndex, nestedObjectKey ^ nestedObjectKeyMask));
                     if (nested.has(site$28(flagFieldIndex, flagFieldKey))) {
                        values.put(site$29(flagStoreKeyIndex & flagStoreKeyIndexMask, flagStoreKey),
                           nested.getBoolean(site$30(flagValueIndex, flagValueKey)));
                     }
                     JSONObject text = nested.getJSONObject(site$31(textObjectIndex & textObjectIndexMask, textObjectKey));
                     for (String name : (Set<String>) (Set) text.keySet()) {
                        values.put(site$32(textPrefixIndex & textPrefixIndexMask, textPrefixKey) + name, text.get(name));
                     }
                     if (nested.has(site$33(extraFieldIndex, extraFieldKey ^ extraFieldKeyMask))) {
                        JSONObject extra = nested.getJSONObject(site$34(extraObjectIndex, extraObjectKey ^ extraObjectKeyMask));
                        for (String name : (Set<String>) (Set) extra.keySet()) {
                           values.put(site$35(extraPrefixIndex & extraPrefixIndexMask, extraPrefixKey) + name, extra.get(name));
                        }
                     }
                     if (retryCounter > 0) {
                        Logger.info(site$36(recoveredMessageIndex, recoveredMessageKey), new Object[recoveredMessageArgCount]);
                     }
                     retryCounter = (byte) retryCounterReset;
                     this.backoffState = (byte) backoffReset;
                     enabled = enabledFlag != 0;
                     handled = handledFlag;
                     return;
                  }
               case 401:
                  host.resetSession();
                  break;
               case 403:
                  break;
               case 503:
                  if (!SettingsRegistry.getEnabled()) {
                     byte previous = this.backoffState;
                     this.backoffState = (byte) (previous + unavailableStep);
                     if (previous != unavailableLogAt) {
                        return;
                     }
                  }
                  Logger.error(site$37(unavailablePrefixIndex, unavailablePrefixKey ^ unavailablePrefixKeyMask) + statusCode
                     + site$38(unavailableSuffixIndex & unavailableSuffixIndexMask, unavailableSuffixKey), new Object[unavailableArgCount]);
                  return;
               default:
                  if (!SettingsRegistry.getEnabled()) {
                     byte previous = this.backoffState;
                     this.backoffState = (byte) (previous + failureStep);
                     if (previous != failureLogAt) {
                        return;
                     }
                  }
                  Logger.warn(site$39(failurePrefixIndex, failurePrefixKey) + statusCode
                     + site$40(failureSuffixIndex, failureSuffixKey ^ failureSuffixKeyMask), new Object[failureArgCount]);
                  return;
            }
            if (host.requestAuthorization()) {
               host.refresh();
               handled = refreshedFlag;
            }
         } catch (JSONException e) {
            Logger.warn(site$41(parseErrorPrefixIndex, parseErrorPrefixKey ^ parseErrorPrefixKeyMask) + statusCode
               + site$42(parseErrorMiddleIndex, parseErrorMiddleKey ^ parseErrorMiddleKeyMask) + e.getLocalizedMessage()
               + site$43(parseErrorSuffixIndex, parseErrorSuffixKey), new Object[parseErrorArgCount]);
            return;
         } catch (Exception e) {
            if (e instanceof IllegalStateException && site$44(ignoredMessageIndex, ignoredMessageKey).equals(e.getMessage())) {
               return;
            }
            Logger.error(site$45(unexpectedErrorIndex, unexpectedErrorKey ^ unexpectedErrorKeyMask), e, new Object[unexpectedErrorArgCount]);
            return;
         } finally {
            if (handled == 0) {
               updateRetryState();
            }
         }
         return;
      }
      try {
         if (BotLookupFactory.getInstance().lookup(site$46(probeTargetIndex, probeTargetKey ^ probeTargetKeyMask)).isReachable()) {
            if (!SettingsRegistry.getEnabled()) {
               byte previous = this.backoffState;
               this.backoffState = (byte) (previous + badResponseStep);
               if (previous != badResponseLogAt) {
                  return;
               }
            }
            Logger.warn(site$47(badResponsePrefixIndex, badResponsePrefixKey ^ badResponsePrefixKeyMask)
               + (response != null ? response.getStatusCode() : missingStatusCode)
               + site$48(badResponseSuffixIndex, badResponseSuffixKey ^ badResponseSuffixKeyMask), new Object[badResponseArgCount]);
         } else {
            if (!SettingsRegistry.getEnabled()) {
               byte previous = this.backoffState;
               this.backoffState = (byte) (previous + offlineStep);
               if (previous != offlineLogAt) {
                  return;
               }
            }
            Logger.warn(site$49(offlineMessageIndex, offlineMessageKey ^ offlineMessageKeyMask), new Object[offlineArgCount]);
         }
      } finally {
         updateRetryState();
      }
   }

   // Fills the table of encrypted strings that a(int, long) decrypts on demand.
   private static void loadStrings() {
      try {
         stringKeySeed = 3917130387053503301L;
         long key = stringKeySeed ^ 0x6fc43a3eacda6679L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;
         for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
               case 0:
                  encryptedStrings[0] = BlockDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[1] = ChunkDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[2] = FieldDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[3] = FrameDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[4] = GlyphDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[5] = IndexDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[6] = LayerDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[7] = MaskDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[8] = NodeDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[9] = OffsetDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[10] = ChunkDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[11] = PacketDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[12] = PairDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[13] = PairDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[14] = PieceDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[15] = RecordDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[16] = GlyphDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[17] = RowDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[18] = SegmentDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[19] = MaskDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[20] = ShardDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[21] = SlotDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[22] = ChunkDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[23] = RecordDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[24] = RecordDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[25] = PacketDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[26] = SpanDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[27] = NodeDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[28] = PairDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[29] = StreamDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[30] = SymbolDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[31] = ChunkDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[32] = TableDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[33] = StreamDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[34] = TokenDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[35] = BlockDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[36] = PacketDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[37] = TokenDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[38] = RowDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[39] = UnitDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[40] = PacketDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[41] = MaskDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[42] = WordDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[43] = OffsetDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[44] = EntryDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[45] = SlotDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[46] = CellDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[47] = ChunkDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[48] = PieceDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[49] = WordDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[50] = ByteDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[51] = ChunkDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[52] = ChunkDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[53] = MaskDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[54] = OffsetDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[55] = UnitDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[56] = PacketDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[57] = UnitDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[58] = StreamDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[59] = FrameDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[60] = CellDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[61] = SymbolDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[62] = PairDecoder.unmask("", (byte) 5, 66);
                  break;
               case 1:
                  encryptedStrings[0] = WordDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[1] = CellDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[2] = TableDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[3] = GlyphDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[4] = TokenDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[5] = TableDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[6] = NodeDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[7] = PairDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[8] = PacketDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[9] = CellDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[10] = SymbolDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[11] = WordDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[12] = IndexDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[13] = ChunkDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[14] = LayerDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[15] = StreamDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[16] = CharDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[17] = CellDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[18] = TokenDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[19] = CellDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[20] = GlyphDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[21] = CellDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[22] = BlockDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[23] = StreamDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[24] = UnitDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[25] = ShardDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[26] = FieldDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[27] = TableDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[28] = SymbolDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[29] = FieldDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[30] = OffsetDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[31] = ChunkDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[32] = TableDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[33] = RowDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[34] = SlotDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[35] = SymbolDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[36] = SymbolDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[37] = ShardDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[38] = ChunkDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[39] = SlotDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[40] = RecordDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[41] = PieceDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[42] = CharDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[43] = TokenDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[44] = MaskDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[45] = LineDecoder.decode("", (byte) 5, 65);
                  encryptedStrings[46] = OffsetDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[47] = PairDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[48] = LayerDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[49] = CharDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[50] = FieldDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[51] = BlockDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[52] = TableDecoder.restore("", (byte) 5, 69);
                  encryptedStrings[53] = SlotDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[54] = GlyphDecoder.unpack("", (byte) 5, 68);
                  encryptedStrings[55] = ChunkDecoder.unshift("", (byte) 5, 67);
                  encryptedStrings[56] = StreamDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[57] = FrameDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[58] = SymbolDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[59] = ChunkDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[60] = GlyphDecoder.reveal("", (byte) 5, 70);
                  encryptedStrings[61] = NodeDecoder.unmask("", (byte) 5, 66);
                  encryptedStrings[62] = SymbolDecoder.decode("", (byte) 5, 65);
                  break;
               case 2:
                  encryptedStrings[0] = GlyphDecoder.unshift("", (byte) 5, 67);
                  break;
               case 4:
                  encryptedStrings[0] = CellDecoder.reveal("", (byte) 5, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow$(thrown);
      }
   }

   @Generated
   public boolean isEnabled() {
      return enabled;
   }

   public String getSessionId() {
      return (String) values.getOrDefault(site$50(sessionIdKeyIndex, sessionIdKey),
         site$51(sessionIdDefaultIndex, sessionIdDefaultKey ^ sessionIdDefaultKeyMask));
   }

   public ConnectionState getContext() {
      return ConnectionState.byOrdinal(((Integer) values.getOrDefault(site$52(stateKeyIndex, stateKey),
         Integer.valueOf(ConnectionState.DEFAULT.ordinal()))).intValue());
   }

   public boolean isForced() {
      return (Boolean) values.getOrDefault(site$53(forcedKeyIndex, forcedKey), forcedDefault != 0);
   }

   public <T> T getValue(String key, T def) {
      Object val = values.get(site$54(valuePrefixIndex, valuePrefixKey ^ valuePrefixKeyMask) + key);
      return val != null ? (T) val : def;
   }

   // Decrypts and caches a string table entry; the call-site bootstrap looks this method up by its name.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x4cL ^ 0x6fc43a3eacda6679L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(PacketDecoder.reveal("", (byte) 44, 70));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (derivedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   public String getFallbackUrl() {
      String id = (String) values.getOrDefault(site$55(fallbackUrlKeyIndex, fallbackUrlKey ^ fallbackUrlKeyMask),
         site$56(fallbackUrlDefaultIndex & fallbackUrlDefaultIndexMask, fallbackUrlDefaultKey));
      if (id != null && !id.isEmpty()) {
         return id;
      }
      ConnectionState connectionState = getContext();
      return site$57(fallbackUrlPrefixIndex & fallbackUrlPrefixIndexMask, fallbackUrlPrefixKey) + context.getVersion()
         + site$58(fallbackUrlSeparatorIndex, fallbackUrlSeparatorKey ^ fallbackUrlSeparatorKeyMask)
         + connectionState.getSuffix();
   }

   @Nullable
   public String getToken() {
      return (String) values.get(site$59(tokenKeyIndex & tokenKeyIndexMask, tokenKey));
   }

   @Nullable
   public <T> T getOrNull(String key) {
      return (T) getValue(key, null);
   }

   @Nullable
   public String getErrorMessage() {
      return (String) values.get(site$60(errorMessageKeyIndex, errorMessageKey));
   }

   private void updateRetryState() {
      int interval = host.getScheduler().getInteger(site$61(intervalKeyIndex & intervalKeyIndexMask, intervalKey),
         Integer.valueOf(intervalDefault)).intValue();
      int attempts = retryWindow / interval;
      int maxAttempts = attempts * retryLimitFactor;
      int limit = getValue(site$62(retryLimitKeyIndex & retryLimitKeyIndexMask, retryLimitKey), Integer.valueOf(attempts)).intValue();
      if (limit < 0 || limit > maxAttempts) {
         limit = attempts;
      }
      if (retryCounter <= limit && (retryCounter += retryCounterStep) >= limit) {
         enabled = disabledFlag != 0;
      }
   }

   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Lazily linked call sites that resolve encrypted strings through the bootstrap method.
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
               MethodHandles.lookup()
                  .findStatic(RemoteSession.class, "", type$0()),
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
