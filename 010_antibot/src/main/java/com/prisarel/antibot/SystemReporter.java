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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SystemReporter {
   private final Platform<?> platform;
   private final BotCheckScheduler2 serverState;
   private final JSONObject report = new JSONObject();
   private long lastSentTime;

   private static String[] decodedStrings;
   private static String[] encodedStrings;
   private static long keySeed;

   // Index and key parts of the encrypted string constants
   private static int sectionCheckIndex = 0 >>> 253 | 0 << -253;
   private static long sectionCheckKey;
   private static long sectionCheckKeyMask;
   private static int sectionPutIndex;
   private static long sectionPutKey;
   private static int sectionGetIndex;
   private static int sectionGetIndexMask;
   private static long sectionGetKey;
   private static int scheduleFlag;
   private static int entriesIndex;
   private static long entriesKey;
   private static long entriesKeyMask;
   private static int entriesFlag;
   private static int jsonIndent;
   private static int pendingTimeIndex;
   private static long pendingTimeKey;
   private static int noPendingIndex;
   private static long noPendingKey;
   private static long noPendingKeyMask;
   private static int lastResponseIndex;
   private static int lastResponseIndexMask;
   private static long lastResponseKey;
   private static int noResponseIndex;
   private static long noResponseKey;
   private static long noResponseKeyMask;
   private static int settingsUrlIndex;
   private static int settingsUrlIndexMask;
   private static long settingsUrlKey;
   private static int platformTextIndex;
   private static long platformTextKey;
   private static long platformTextKeyMask;
   private static int platformNameIndex;
   private static long platformNameKey;
   private static long platformNameKeyMask;
   private static int environmentIndex;
   private static long environmentKey;
   private static long environmentKeyMask;
   private static int eventBusIndex;
   private static long eventBusKey;
   private static int eventBusActiveIndex;
   private static long eventBusActiveKey;
   private static long eventBusActiveKeyMask;
   private static int eventBusInactiveIndex;
   private static long eventBusInactiveKey;
   private static long eventBusInactiveKeyMask;
   private static int clientKeyLabelIndex;
   private static long clientKeyLabelKey;
   private static int dataFolderIndex;
   private static long dataFolderKey;
   private static long dataFolderKeyMask;
   private static int separatorIndex;
   private static long separatorKey;
   private static long separatorKeyMask;
   private static int uptimeIndex;
   private static int uptimeIndexMask;
   private static long uptimeKey;
   private static int sessionTokenIndex;
   private static long sessionTokenKey;
   private static long sessionTokenKeyMask;
   private static int unsetCount;
   private static int countIndex;
   private static long countKey;
   private static int firstPropertyLabelIndex;
   private static long firstPropertyLabelKey;
   private static long firstPropertyLabelKeyMask;
   private static int firstPropertyNameIndex;
   private static long firstPropertyNameKey;
   private static long firstPropertyNameKeyMask;
   private static int firstPropertyDefaultIndex;
   private static int firstPropertyDefaultIndexMask;
   private static long firstPropertyDefaultKey;
   private static int secondPropertyLabelIndex;
   private static int secondPropertyLabelIndexMask;
   private static long secondPropertyLabelKey;
   private static int secondPropertyNameIndex;
   private static long secondPropertyNameKey;
   private static long secondPropertyNameKeyMask;
   private static int secondPropertyDefaultIndex;
   private static long secondPropertyDefaultKey;
   private static long secondPropertyDefaultKeyMask;
   private static int thirdPropertyLabelIndex;
   private static long thirdPropertyLabelKey;
   private static long thirdPropertyLabelKeyMask;
   private static int thirdPropertyNameIndex;
   private static long thirdPropertyNameKey;
   private static long thirdPropertyNameKeyMask;
   private static int thirdPropertyDefaultIndex;
   private static int thirdPropertyDefaultIndexMask;
   private static long thirdPropertyDefaultKey;
   private static int fourthPropertyLabelIndex;
   private static long fourthPropertyLabelKey;
   private static long fourthPropertyLabelKeyMask;
   private static int fourthPropertyNameIndex;
   private static long fourthPropertyNameKey;
   private static int fourthPropertyDefaultIndex;
   private static long fourthPropertyDefaultKey;
   private static long fourthPropertyDefaultKeyMask;
   private static int processorsIndex;
   private static int processorsIndexMask;
   private static long processorsKey;
   private static int systemLineIndex;
   private static int systemLineIndexMask;
   private static long systemLineKey;
   private static int maxMemoryIndex;
   private static long maxMemoryKey;
   private static long maxMemoryKeyMask;
   private static long unlimitedMemory;
   private static int unlimitedMemoryValue;
   private static int usedMemoryIndex;
   private static int usedMemoryIndexMask;
   private static long usedMemoryKey;
   private static int messengerIndex;
   private static long messengerKey;
   private static int resourceCountIndex;
   private static long resourceCountKey;
   private static long resourceCountKeyMask;
   private static int firstResource;
   private static int resourceNameIndex;
   private static long resourceNameKey;
   private static long resourceNameKeyMask;
   private static int resourceVersionIndex;
   private static long resourceVersionKey;
   private static long resourceVersionKeyMask;
   private static int resourceFormatIndex;
   private static long resourceFormatKey;
   private static int resourcePathIndex;
   private static long resourcePathKey;
   private static long resourcePathKeyMask;
   private static int resourceListIndex;
   private static long resourceListKey;
   private static long resourceListKeyMask;
   private static int stateSectionIndex;
   private static long stateSectionKey;
   private static long stateSectionKeyMask;
   private static int systemSectionIndex;
   private static int systemSectionIndexMask;
   private static long systemSectionKey;
   private static int messagesSectionIndex;
   private static long messagesSectionKey;
   private static int linePathIndex;
   private static long linePathKey;
   private static long linePathKeyMask;
   private static int extraSegments;
   private static int noFileIndex;
   private static long noFileKey;
   private static int noLineIndex;
   private static long noLineKey;
   private static int readFailedIndex;
   private static long readFailedKey;
   private static long readFailedKeyMask;
   private static int maxLineLength;
   private static int lineStart;
   private static int lineEnd;
   private static int lineFailedIndex;
   private static long lineFailedKey;
   private static int linePatternIndex;
   private static long linePatternKey;
   private static int lineReplacementIndex;
   private static long lineReplacementKey;
   private static int linePrefixIndex;
   private static long linePrefixKey;
   private static long linePrefixKeyMask;
   private static int intervalSettingIndex;
   private static int intervalSettingIndexMask;
   private static long intervalSettingKey;
   private static int defaultInterval;
   private static int minInterval;
   private static int maxInterval;
   private static int fallbackInterval;
   private static long intervalUnit;
   private static int firstParamNameIndex;
   private static long firstParamNameKey;
   private static long firstParamNameKeyMask;
   private static int firstParamValueIndex;
   private static long firstParamValueKey;
   private static long firstParamValueKeyMask;
   private static int secondParamNameIndex;
   private static int secondParamNameIndexMask;
   private static long secondParamNameKey;
   private static int secondParamValueIndex;
   private static long secondParamValueKey;
   private static int endpointIndex;
   private static long endpointKey;
   private static long endpointKeyMask;
   private static int endpointFlag;
   private static int expectedStatus;
   private static int statusPrefixIndex;
   private static long statusPrefixKey;
   private static int statusSuffixIndex;
   private static long statusSuffixKey;
   private static long statusSuffixKeyMask;
   private static int statusArgCount;
   private static int ignoredMessageIndex;
   private static long ignoredMessageKey;
   private static long ignoredMessageKeyMask;
   private static int reportFailedIndex;
   private static long reportFailedKey;
   private static long reportFailedKeyMask;
   private static int errorArgCount;
   private static int cacheSize;
   private static int encodedCount;

   static {
      sectionCheckKey = Long.reverse(-4567217629402297804L);
      sectionCheckKeyMask = Long.reverse(7638104968020361216L);
      sectionPutIndex = Integer.reverse(Integer.MIN_VALUE);
      sectionPutKey = Long.reverse(-6152484698236712396L);
      sectionGetIndex = 16384 >>> 109 | 16384 << -109;
      sectionGetIndexMask = (-1 >>> 162 | -1 << -162) & ~0;
      sectionGetKey = Long.reverse(-6152484698236712396L);
      scheduleFlag = 536870912 >>> 157 | 536870912 << -157;
      entriesIndex = Integer.reverse(-1073741824);
      entriesKey = Long.reverse(-4567217629402297804L);
      entriesKeyMask = Long.reverse(7638104968020361216L);
      entriesFlag = Integer.reverse(Integer.MIN_VALUE);
      jsonIndent = Integer.reverse(0);
      pendingTimeIndex = Integer.reverse(536870912);
      pendingTimeKey = Long.reverse(-6152484698236712396L);
      noPendingIndex = (640 >>> 231 | 640 << -231) & ~0;
      noPendingKey = Long.reverse(-4567217629402297804L);
      noPendingKeyMask = Long.reverse(7638104968020361216L);
      lastResponseIndex = (96 >>> 100 | 96 << ~100 + 1) & ~0;
      lastResponseIndexMask = Integer.reverse(-1);
      lastResponseKey = Long.reverse(-6152484698236712396L);
      noResponseIndex = (469762048 >>> 90 | 469762048 << ~90 + 1) & ~0;
      noResponseKey = Long.reverse(-4567217629402297804L);
      noResponseKeyMask = Long.reverse(7638104968020361216L);
      settingsUrlIndex = 1048576 >>> 17 | 1048576 << ~17 + 1;
      settingsUrlIndexMask = Integer.reverse(-1);
      settingsUrlKey = Long.reverse(-6152484698236712396L);
      platformTextIndex = 36 >>> 130 | 36 << -130;
      platformTextKey = Long.reverse(-4567217629402297804L);
      platformTextKeyMask = Long.reverse(7638104968020361216L);
      platformNameIndex = 167772160 >>> 56 | 167772160 << -56;
      platformNameKey = Long.reverse(-4567217629402297804L);
      platformNameKeyMask = Long.reverse(7638104968020361216L);
      environmentIndex = (1476395008 >>> 251 | 1476395008 << ~251 + 1) & ~0;
      environmentKey = Long.reverse(-4567217629402297804L);
      environmentKeyMask = Long.reverse(7638104968020361216L);
      eventBusIndex = 384 >>> 229 | 384 << -229;
      eventBusKey = Long.reverse(-6152484698236712396L);
      eventBusActiveIndex = Integer.reverse(-1342177280);
      eventBusActiveKey = Long.reverse(-4567217629402297804L);
      eventBusActiveKeyMask = Long.reverse(7638104968020361216L);
      eventBusInactiveIndex = 14 >>> 224 | 14 << -224;
      eventBusInactiveKey = Long.reverse(-4567217629402297804L);
      eventBusInactiveKeyMask = Long.reverse(7638104968020361216L);
      clientKeyLabelIndex = Integer.reverse(-268435456);
      clientKeyLabelKey = Long.reverse(-6152484698236712396L);
      dataFolderIndex = 2 >>> 125 | 2 << ~125 + 1;
      dataFolderKey = Long.reverse(-4567217629402297804L);
      dataFolderKeyMask = Long.reverse(7638104968020361216L);
      separatorIndex = Integer.reverse(-2013265920);
      separatorKey = Long.reverse(-4567217629402297804L);
      separatorKeyMask = Long.reverse(7638104968020361216L);
      uptimeIndex = 9 >>> 63 | 9 << ~63 + 1;
      uptimeIndexMask = Integer.reverse(-1);
      uptimeKey = Long.reverse(-6152484698236712396L);
      sessionTokenIndex = Integer.reverse(-939524096);
      sessionTokenKey = Long.reverse(-4567217629402297804L);
      sessionTokenKeyMask = Long.reverse(7638104968020361216L);
      unsetCount = 65536 >>> 80 | 65536 << -80;
      countIndex = Integer.reverse(671088640);
      countKey = Long.reverse(-6152484698236712396L);
      firstPropertyLabelIndex = Integer.reverse(-1476395008);
      firstPropertyLabelKey = Long.reverse(-4567217629402297804L);
      firstPropertyLabelKeyMask = Long.reverse(7638104968020361216L);
      firstPropertyNameIndex = (11 >>> 31 | 11 << ~31 + 1) & ~0;
      firstPropertyNameKey = Long.reverse(-4567217629402297804L);
      firstPropertyNameKeyMask = Long.reverse(7638104968020361216L);
      firstPropertyDefaultIndex = (-1207959552 >>> 155 | -1207959552 << -155) & ~0;
      firstPropertyDefaultIndexMask = (-1 >>> 148 | -1 << -148) & ~0;
      firstPropertyDefaultKey = Long.reverse(-6152484698236712396L);
      secondPropertyLabelIndex = Integer.reverse(402653184);
      secondPropertyLabelIndexMask = -1 >>> 133 | -1 << -133;
      secondPropertyLabelKey = Long.reverse(-6152484698236712396L);
      secondPropertyNameIndex = Integer.reverse(-1744830464);
      secondPropertyNameKey = Long.reverse(-4567217629402297804L);
      secondPropertyNameKeyMask = Long.reverse(7638104968020361216L);
      secondPropertyDefaultIndex = Integer.reverse(1476395008);
      secondPropertyDefaultKey = Long.reverse(-4567217629402297804L);
      secondPropertyDefaultKeyMask = Long.reverse(7638104968020361216L);
      thirdPropertyLabelIndex = (1811939328 >>> 26 | 1811939328 << ~26 + 1) & ~0;
      thirdPropertyLabelKey = Long.reverse(-4567217629402297804L);
      thirdPropertyLabelKeyMask = Long.reverse(7638104968020361216L);
      thirdPropertyNameIndex = (7340032 >>> 114 | 7340032 << -114) & ~0;
      thirdPropertyNameKey = Long.reverse(-4567217629402297804L);
      thirdPropertyNameKeyMask = Long.reverse(7638104968020361216L);
      thirdPropertyDefaultIndex = 232 >>> 67 | 232 << ~67 + 1;
      thirdPropertyDefaultIndexMask = Integer.reverse(-1);
      thirdPropertyDefaultKey = Long.reverse(-6152484698236712396L);
      fourthPropertyLabelIndex = 62914560 >>> 117 | 62914560 << ~117 + 1;
      fourthPropertyLabelKey = Long.reverse(-4567217629402297804L);
      fourthPropertyLabelKeyMask = Long.reverse(7638104968020361216L);
      fourthPropertyNameIndex = 130023424 >>> 86 | 130023424 << ~86 + 1;
      fourthPropertyNameKey = Long.reverse(-6152484698236712396L);
      fourthPropertyDefaultIndex = 2048 >>> 70 | 2048 << ~70 + 1;
      fourthPropertyDefaultKey = Long.reverse(-4567217629402297804L);
      fourthPropertyDefaultKeyMask = Long.reverse(7638104968020361216L);
      processorsIndex = 33792 >>> 138 | 33792 << ~138 + 1;
      processorsIndexMask = (-1 >>> 68 | -1 << ~68 + 1) & ~0;
      processorsKey = Long.reverse(-6152484698236712396L);
      systemLineIndex = (536870914 >>> 28 | 536870914 << -28) & ~0;
      systemLineIndexMask = Integer.reverse(-1);
      systemLineKey = Long.reverse(-6152484698236712396L);
      maxMemoryIndex = (70 >>> 193 | 70 << ~193 + 1) & ~0;
      maxMemoryKey = Long.reverse(-4567217629402297804L);
      maxMemoryKeyMask = Long.reverse(7638104968020361216L);
      unlimitedMemory = Long.reverse(-2L);
      unlimitedMemoryValue = (-1 >>> 105 | -1 << ~105 + 1) & ~0;
      usedMemoryIndex = Integer.reverse(603979776);
      usedMemoryIndexMask = Integer.reverse(-1);
      usedMemoryKey = Long.reverse(-6152484698236712396L);
      messengerIndex = Integer.reverse(-1543503872);
      messengerKey = Long.reverse(-6152484698236712396L);
      resourceCountIndex = (-1073741820 >>> 221 | -1073741820 << ~221 + 1) & ~0;
      resourceCountKey = Long.reverse(-4567217629402297804L);
      resourceCountKeyMask = Long.reverse(7638104968020361216L);
      firstResource = 0 >>> 79 | 0 << ~79 + 1;
      resourceNameIndex = Integer.reverse(-469762048);
      resourceNameKey = Long.reverse(-4567217629402297804L);
      resourceNameKeyMask = Long.reverse(7638104968020361216L);
      resourceVersionIndex = Integer.reverse(335544320);
      resourceVersionKey = Long.reverse(-4567217629402297804L);
      resourceVersionKeyMask = Long.reverse(7638104968020361216L);
      resourceFormatIndex = Integer.reverse(-1811939328);
      resourceFormatKey = Long.reverse(-6152484698236712396L);
      resourcePathIndex = (43008 >>> 74 | 43008 << ~74 + 1) & ~0;
      resourcePathKey = Long.reverse(-4567217629402297804L);
      resourcePathKeyMask = Long.reverse(7638104968020361216L);
      resourceListIndex = Integer.reverse(-738197504);
      resourceListKey = Long.reverse(-4567217629402297804L);
      resourceListKeyMask = Long.reverse(7638104968020361216L);
      stateSectionIndex = -1342177280 >>> 26 | -1342177280 << ~26 + 1;
      stateSectionKey = Long.reverse(-4567217629402297804L);
      stateSectionKeyMask = Long.reverse(7638104968020361216L);
      systemSectionIndex = Integer.reverse(-1275068416);
      systemSectionIndexMask = -1 >>> 197 | -1 << -197;
      systemSectionKey = Long.reverse(-6152484698236712396L);
      messagesSectionIndex = (96468992 >>> 53 | 96468992 << -53) & ~0;
      messagesSectionKey = Long.reverse(-6152484698236712396L);
      linePathIndex = -2147483625 >>> 159 | -2147483625 << ~159 + 1;
      linePathKey = Long.reverse(-4567217629402297804L);
      linePathKeyMask = Long.reverse(7638104968020361216L);
      extraSegments = (0 >>> 154 | 0 << -154) & ~0;
      noFileIndex = Integer.reverse(201326592);
      noFileKey = Long.reverse(-6152484698236712396L);
      noLineIndex = (3136 >>> 102 | 3136 << -102) & ~0;
      noLineKey = Long.reverse(-6152484698236712396L);
      readFailedIndex = 419430400 >>> 87 | 419430400 << ~87 + 1;
      readFailedKey = Long.reverse(-4567217629402297804L);
      readFailedKeyMask = Long.reverse(7638104968020361216L);
      maxLineLength = Integer.reverse(1048576);
      lineStart = (0 >>> 47 | 0 << -47) & ~0;
      lineEnd = Integer.reverse(1048576);
      lineFailedIndex = (1632 >>> 165 | 1632 << ~165 + 1) & ~0;
      lineFailedKey = Long.reverse(-6152484698236712396L);
      linePatternIndex = (52 >>> 128 | 52 << -128) & ~0;
      linePatternKey = Long.reverse(-6152484698236712396L);
      lineReplacementIndex = Integer.reverse(-1409286144);
      lineReplacementKey = Long.reverse(-6152484698236712396L);
      linePrefixIndex = Integer.reverse(1811939328);
      linePrefixKey = Long.reverse(-4567217629402297804L);
      linePrefixKeyMask = Long.reverse(7638104968020361216L);
      intervalSettingIndex = Integer.reverse(-335544320);
      intervalSettingIndexMask = Integer.reverse(-1);
      intervalSettingKey = Long.reverse(-6152484698236712396L);
      defaultInterval = 1610612745 >>> 123 | 1610612745 << -123;
      minInterval = (160 >>> 133 | 160 << -133) & ~0;
      maxInterval = Integer.reverse(141557760);
      fallbackInterval = Integer.reverse(880803840);
      intervalUnit = Long.reverse(1711367858400788480L);
      firstParamNameIndex = (112 >>> 225 | 112 << -225) & ~0;
      firstParamNameKey = Long.reverse(-4567217629402297804L);
      firstParamNameKeyMask = Long.reverse(7638104968020361216L);
      firstParamValueIndex = 933888 >>> 46 | 933888 << ~46 + 1;
      firstParamValueKey = Long.reverse(-4567217629402297804L);
      firstParamValueKeyMask = Long.reverse(7638104968020361216L);
      secondParamNameIndex = Integer.reverse(1543503872);
      secondParamNameIndexMask = -1 >>> 197 | -1 << -197;
      secondParamNameKey = Long.reverse(-6152484698236712396L);
      secondParamValueIndex = Integer.reverse(-603979776);
      secondParamValueKey = Long.reverse(-6152484698236712396L);
      endpointIndex = 62914560 >>> 148 | 62914560 << ~148 + 1;
      endpointKey = Long.reverse(-4567217629402297804L);
      endpointKeyMask = Long.reverse(7638104968020361216L);
      endpointFlag = 16777216 >>> 120 | 16777216 << -120;
      expectedStatus = (-939524096 >>> 184 | -939524096 << -184) & ~0;
      statusPrefixIndex = Integer.reverse(-1140850688);
      statusPrefixKey = Long.reverse(-6152484698236712396L);
      statusSuffixIndex = 1015808 >>> 110 | 1015808 << -110;
      statusSuffixKey = Long.reverse(-4567217629402297804L);
      statusSuffixKeyMask = Long.reverse(7638104968020361216L);
      statusArgCount = Integer.reverse(0);
      ignoredMessageIndex = Integer.reverse(-67108864);
      ignoredMessageKey = Long.reverse(-4567217629402297804L);
      ignoredMessageKeyMask = Long.reverse(7638104968020361216L);
      reportFailedIndex = Integer.reverse(33554432);
      reportFailedKey = Long.reverse(-4567217629402297804L);
      reportFailedKeyMask = Long.reverse(7638104968020361216L);
      errorArgCount = Integer.reverse(0);
      cacheSize = 1064960 >>> 14 | 1064960 << -14;
      encodedCount = (4259840 >>> 144 | 4259840 << ~144 + 1) & ~0;
      decodedStrings = new String[cacheSize];
      encodedStrings = new String[encodedCount];
      initEncodedStrings();
   }


   public SystemReporter putValue(String key, Object value) {
      JSONObject java;
      if (!this.report.has(siteString(0, sectionCheckIndex, sectionCheckKey ^ sectionCheckKeyMask))) {
         this.report.put(siteString(2, sectionPutIndex, sectionPutKey), java = new JSONObject());
      } else {
         java = this.report.getJSONObject(siteString(3, sectionGetIndex & sectionGetIndexMask, sectionGetKey));
      }

      java.put(key, value);
      return this;
   }

   public void fillReport(JSONObject report) {
      RemoteSettings info = this.serverState.getStatsCollector();
      SignatureVerifier lastResponse = this.serverState.getLastResponse();
      TimedText pendingInfo = this.serverState.getPendingInfo();
      JSONObject state = new JSONObject();
      state.put(siteString(4, pendingTimeIndex, pendingTimeKey), pendingInfo != null ? pendingInfo.getTimeMillis() : siteString(5, noPendingIndex, noPendingKey ^ noPendingKeyMask));
      state.put(siteString(6, lastResponseIndex & lastResponseIndexMask, lastResponseKey), lastResponse != null ? lastResponse.getPrefix() : siteString(7, noResponseIndex, noResponseKey ^ noResponseKeyMask));
      state.put(siteString(8, settingsUrlIndex & settingsUrlIndexMask, settingsUrlKey), info.getUrl());
      state.put(siteString(9, platformTextIndex, platformTextKey ^ platformTextKeyMask), this.platform.toString());
      state.put(siteString(10, platformNameIndex, platformNameKey ^ platformNameKeyMask), this.platform.getName2());
      state.put(siteString(11, environmentIndex, environmentKey ^ environmentKeyMask), this.serverState.getEnvironment().getVersion());
      state.put(siteString(12, eventBusIndex, eventBusKey), this.platform.getEventBus().isActive() ? siteString(13, eventBusActiveIndex, eventBusActiveKey ^ eventBusActiveKeyMask) + this.platform.getEventBus().getDetails() : siteString(14, eventBusInactiveIndex, eventBusInactiveKey ^ eventBusInactiveKeyMask));
      state.put(siteString(15, clientKeyLabelIndex, clientKeyLabelKey), this.serverState.getClientKey());
      state.put(siteString(16, dataFolderIndex, dataFolderKey ^ dataFolderKeyMask), this.serverState.getServerName() + siteString(17, separatorIndex, separatorKey ^ separatorKeyMask) + this.platform.getCore().getDataFolder().getAbsolutePath());
      state.put(siteString(18, uptimeIndex & uptimeIndexMask, uptimeKey), TimeEncoder.encode(System.currentTimeMillis(), LoadInfo.loadTime));
      int usedID = this.serverState.getCount();
      String sessionToken = this.serverState.getSessionToken();
      if (sessionToken != null) {
         state.put(siteString(19, sessionTokenIndex, sessionTokenKey ^ sessionTokenKeyMask), sessionToken);
      }

      if (usedID != unsetCount) {
         state.put(siteString(20, countIndex, countKey), this.serverState.getCount());
      }

      long maxMemory = Runtime.getRuntime().maxMemory();
      JSONObject java = new JSONObject();
      java.put(siteString(21, firstPropertyLabelIndex, firstPropertyLabelKey ^ firstPropertyLabelKeyMask), System.getProperty(siteString(22, firstPropertyNameIndex, firstPropertyNameKey ^ firstPropertyNameKeyMask), siteString(23, firstPropertyDefaultIndex & firstPropertyDefaultIndexMask, firstPropertyDefaultKey)));
      java.put(siteString(24, secondPropertyLabelIndex & secondPropertyLabelIndexMask, secondPropertyLabelKey), System.getProperty(siteString(25, secondPropertyNameIndex, secondPropertyNameKey ^ secondPropertyNameKeyMask), siteString(26, secondPropertyDefaultIndex, secondPropertyDefaultKey ^ secondPropertyDefaultKeyMask)));
      java.put(siteString(27, thirdPropertyLabelIndex, thirdPropertyLabelKey ^ thirdPropertyLabelKeyMask), System.getProperty(siteString(28, thirdPropertyNameIndex, thirdPropertyNameKey ^ thirdPropertyNameKeyMask), siteString(29, thirdPropertyDefaultIndex & thirdPropertyDefaultIndexMask, thirdPropertyDefaultKey)));
      java.put(siteString(30, fourthPropertyLabelIndex, fourthPropertyLabelKey ^ fourthPropertyLabelKeyMask), System.getProperty(siteString(31, fourthPropertyNameIndex, fourthPropertyNameKey), siteString(32, fourthPropertyDefaultIndex, fourthPropertyDefaultKey ^ fourthPropertyDefaultKeyMask)));
      java.put(siteString(33, processorsIndex & processorsIndexMask, processorsKey), Runtime.getRuntime().availableProcessors());
      java.put(siteString(34, systemLineIndex & systemLineIndexMask, systemLineKey), this.readSystemLine());
      java.put(siteString(35, maxMemoryIndex, maxMemoryKey ^ maxMemoryKeyMask), maxMemory == unlimitedMemory ? unlimitedMemoryValue : ByteSizeFormatter.formatByteSize(maxMemory));
      java.put(siteString(36, usedMemoryIndex & usedMemoryIndexMask, usedMemoryKey), ByteSizeFormatter.formatByteSize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
      JSONObject messages = new JSONObject();
      messages.put(siteString(37, messengerIndex, messengerKey), this.platform.getMessenger().toString());
      EncryptedResource[] messageStores = this.platform.getMessageStore().getResources();
      messages.put(siteString(38, resourceCountIndex, resourceCountKey ^ resourceCountKeyMask), messageStores.length);
      JSONArray loadedMessages = new JSONArray(messageStores.length);

      for(int i = firstResource; i < messageStores.length; ++i) {
         EncryptedResource messageStore = messageStores[i];
         JSONObject messageObject = new JSONObject();
         messageObject.put(siteString(39, resourceNameIndex, resourceNameKey ^ resourceNameKeyMask), messageStore.getName());
         messageObject.put(siteString(40, resourceVersionIndex, resourceVersionKey ^ resourceVersionKeyMask), messageStore.getVersion());
         messageObject.put(siteString(41, resourceFormatIndex, resourceFormatKey), messageStore.getFormat());
         Path file = messageStore.getPath();
         if (file != null) {
            messageObject.put(siteString(42, resourcePathIndex, resourcePathKey ^ resourcePathKeyMask), file.toString());
         }

         loadedMessages.put(i, messageObject);
      }

      messages.put(siteString(43, resourceListIndex, resourceListKey ^ resourceListKeyMask), loadedMessages);
      report.put(siteString(44, stateSectionIndex, stateSectionKey ^ stateSectionKeyMask), state);
      report.put(siteString(45, systemSectionIndex & systemSectionIndexMask, systemSectionKey), java);
      report.put(siteString(46, messagesSectionIndex, messagesSectionKey), messages);
   }

   // Call-site bootstrap that links an encrypted string lookup to the decrypt method
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(SystemReporter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConstantPool.reveal("", (byte)16, 69), SystemReporter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(SymbolTable.unscramble("", (byte)16, 68) + name + TextShuffler.decode("", (byte)16, 65) + type.toString(), e);
      }
   }

   public SystemReporter putText(String key, String value) {
      return this.putValue(key, (Object) value);
   }

   private byte[] buildPayload() {
      this.fillReport(this.report);
      this.putValue(siteString(47, entriesIndex, entriesKey ^ entriesKeyMask), EntryStore.toJson(entriesFlag != 0));
      return this.report.toString(jsonIndent).getBytes(StandardCharsets.UTF_8);
   }

   private String readSystemLine() {
      try {
         Path path = Paths.get(siteString(48, linePathIndex, linePathKey ^ linePathKeyMask), new String[extraSegments]);
         if (!path.toFile().exists()) {
            return siteString(49, noFileIndex, noFileKey);
         } else {
            String file;
            try (Stream<String> lines = Files.lines(path)) {
               file = lines.filter(line -> line.startsWith(siteString(53, linePrefixIndex, linePrefixKey ^ linePrefixKeyMask)))
                     .map(line -> line.replaceAll(
                           siteString(51, linePatternIndex, linePatternKey),
                           siteString(52, lineReplacementIndex, lineReplacementKey)
                     ))
                     .findFirst().orElse(siteString(50, noLineIndex, noLineKey));
            } catch (Throwable e) {
               file = siteString(54, readFailedIndex, readFailedKey ^ readFailedKeyMask)
                     + e.getMessage();
            }

            if (file.length() > maxLineLength) {
               file = file.substring(lineStart, lineEnd);
            }

            return file;
         }
      } catch (Throwable e) {
         return siteString(55, lineFailedIndex, lineFailedKey)
               + e.getMessage();
      }
   }

   public void startReporting() {
      this.platform.loadConfig(scheduleFlag != 0)
         .schedule(() -> {
            try {
               if (this.serverState.getPendingInfo() == null) {
                  return;
               }

               int period = this.serverState.getStatsCollector()
                  .getInt(
                     siteString(56, intervalSettingIndex & intervalSettingIndexMask, intervalSettingKey),
                     defaultInterval
                  ).intValue();
               if (period < minInterval || period > maxInterval) {
                  period = fallbackInterval;
               }

               long currentTime = System.currentTimeMillis();
               if (currentTime - this.lastSentTime < period * intervalUnit) {
                  return;
               }

               this.lastSentTime = currentTime;
               HttpParams params = HttpParams.create();
               params.add(
                  siteString(57, firstParamNameIndex, firstParamNameKey ^ firstParamNameKeyMask),
                  siteString(58, firstParamValueIndex, firstParamValueKey ^ firstParamValueKeyMask)
               );
               params.add(
                  siteString(59, secondParamNameIndex & secondParamNameIndexMask, secondParamNameKey),
                  siteString(60, secondParamValueIndex, secondParamValueKey)
               );
               byte[] payload = PayloadSigner.sign(
                  params,
                  this.buildPayload()
               );
               int responseCode = this.serverState
                  .query(
                     params,
                     siteString(61, endpointIndex, endpointKey ^ endpointKeyMask),
                     endpointFlag != 0,
                     payload
                  )
                  .getStatusCode();
               if (responseCode != expectedStatus && EntryStore.isEnabled()) {
                  Logger2.debug(
                     siteString(62, statusPrefixIndex, statusPrefixKey) + responseCode + siteString(63, statusSuffixIndex, statusSuffixKey ^ statusSuffixKeyMask),
                     new Object[statusArgCount]
                  );
               }
            } catch (Throwable e) {
               if (!(e instanceof IllegalStateException)
                  || !siteString(64, ignoredMessageIndex, ignoredMessageKey ^ ignoredMessageKeyMask)
                     .equals(e.getMessage())) {
                  Logger2.error(
                     siteString(65, reportFailedIndex, reportFailedKey ^ reportFailedKeyMask),
                     e,
                     new Object[errorArgCount]
                  );
               }
            }
         }, 0L, 1L, TimeUnit.SECONDS);
   }

   // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key0 = key ^ 0x56L ^ 0x7cc50627981ab935L;
      if (SystemReporter.decodedStrings[index] == null) {
         Cipher des;
         SecretKeyFactory factory;
         try {
            des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderF2.restore("", (byte)1, 70));
         }

         byte[] dataToDecrypt = new byte[8];
         dataToDecrypt[0] = (byte)(key0 >>> 56);

         for(int i = 1; i < 8; ++i) {
            dataToDecrypt[i] = (byte)(key0 << i * 8 >>> 56);
         }

         des.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(dataToDecrypt)), new IvParameterSpec(new byte[8]));
         byte[] decryptedData = des.doFinal(Base64.getDecoder().decode(SystemReporter.encodedStrings[index]));
         SystemReporter.decodedStrings[index] = new String(decryptedData, StandardCharsets.UTF_8);
      }

      return SystemReporter.decodedStrings[index];
   }

   // Fills the table of encrypted strings; only the first case runs
   private static void initEncodedStrings() {
      try {
         keySeed = 3193273987037640963L;
         long key = keySeed ^ 0x7cc50627981ab935L;
         Cipher des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         des.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int part = 0; part < count; ++part) {
            switch (part) {
               case 0:
                  encodedStrings[0] = KeyStream.decode("", (byte)100, 65);
                  encodedStrings[1] = ConstantPool.unscramble("", (byte)100, 68);
                  encodedStrings[2] = ByteMixer.reveal("", (byte)100, 69);
                  encodedStrings[3] = CharMapper.reveal("", (byte)100, 69);
                  encodedStrings[4] = XorMask.unmask("", (byte)100, 67);
                  encodedStrings[5] = SymbolTable.reveal("", (byte)100, 69);
                  encodedStrings[6] = ShiftTable.decode("", (byte)100, 65);
                  encodedStrings[7] = SaltBox.reveal("", (byte)100, 69);
                  encodedStrings[8] = NibbleSwap.decrypt("", (byte)100, 66);
                  encodedStrings[9] = RotationTable.unmask("", (byte)100, 67);
                  encodedStrings[10] = ChunkDecoder.decrypt("", (byte)100, 66);
                  encodedStrings[11] = StringDecoderF2.restore("", (byte)100, 70);
                  encodedStrings[12] = PaddingTable.reveal("", (byte)100, 69);
                  encodedStrings[13] = SeedMixer.unmask("", (byte)100, 67);
                  encodedStrings[14] = BlockShuffler.reveal("", (byte)100, 69);
                  encodedStrings[15] = StringDecoderF2.unmask("", (byte)100, 67);
                  encodedStrings[16] = XorMask.restore("", (byte)100, 70);
                  encodedStrings[17] = StringVault.decrypt("", (byte)100, 66);
                  encodedStrings[18] = CodeBook.unmask("", (byte)100, 67);
                  encodedStrings[19] = CharShifter.decrypt("", (byte)100, 66);
                  encodedStrings[20] = StringDecoderF2.restore("", (byte)100, 70);
                  encodedStrings[21] = ConstantPool.restore("", (byte)100, 70);
                  encodedStrings[22] = TextScrambler.unscramble("", (byte)100, 68);
                  encodedStrings[23] = StringVault.reveal("", (byte)100, 69);
                  encodedStrings[24] = BlockShuffler.unmask("", (byte)100, 67);
                  encodedStrings[25] = LetterMap.reveal("", (byte)100, 69);
                  encodedStrings[26] = ChunkDecoder.reveal("", (byte)100, 69);
                  encodedStrings[27] = GlyphTable.unmask("", (byte)100, 67);
                  encodedStrings[28] = RotationTable.restore("", (byte)100, 70);
                  encodedStrings[29] = CipherWheel.restore("", (byte)100, 70);
                  encodedStrings[30] = TextScrambler.reveal("", (byte)100, 69);
                  encodedStrings[31] = DigitMixer.reveal("", (byte)100, 69);
                  encodedStrings[32] = TokenTable.reveal("", (byte)100, 69);
                  encodedStrings[33] = ByteRotor.decrypt("", (byte)100, 66);
                  encodedStrings[34] = SaltBox.unscramble("", (byte)100, 68);
                  encodedStrings[35] = CipherWheel.decrypt("", (byte)100, 66);
                  encodedStrings[36] = ConstantPool.restore("", (byte)100, 70);
                  encodedStrings[37] = ByteRotor.decrypt("", (byte)100, 66);
                  encodedStrings[38] = GlyphTable.unmask("", (byte)100, 67);
                  encodedStrings[39] = LetterMap.decode("", (byte)100, 65);
                  encodedStrings[40] = StringVault.decode("", (byte)100, 65);
                  encodedStrings[41] = DigitMixer.unscramble("", (byte)100, 68);
                  encodedStrings[42] = CodeBook.decrypt("", (byte)100, 66);
                  encodedStrings[43] = PaddingTable.unmask("", (byte)100, 67);
                  encodedStrings[44] = ShiftTable.unmask("", (byte)100, 67);
                  encodedStrings[45] = StringVault.unmask("", (byte)100, 67);
                  encodedStrings[46] = StringVault.unmask("", (byte)100, 67);
                  encodedStrings[47] = StringDecoderF2.decode("", (byte)100, 65);
                  encodedStrings[48] = TextShuffler.decrypt("", (byte)100, 66);
                  encodedStrings[49] = XorMask.reveal("", (byte)100, 69);
                  encodedStrings[50] = SaltBox.decode("", (byte)100, 65);
                  encodedStrings[51] = DigitMixer.restore("", (byte)100, 70);
                  encodedStrings[52] = MaskTable.unmask("", (byte)100, 67);
                  encodedStrings[53] = LetterMap.decode("", (byte)100, 65);
                  encodedStrings[54] = SaltBox.reveal("", (byte)100, 69);
                  encodedStrings[55] = MaskTable.decode("", (byte)100, 65);
                  encodedStrings[56] = TokenTable.decrypt("", (byte)100, 66);
                  encodedStrings[57] = NibbleSwap.restore("", (byte)100, 70);
                  encodedStrings[58] = StringVault.decode("", (byte)100, 65);
                  encodedStrings[59] = MaskTable.unscramble("", (byte)100, 68);
                  encodedStrings[60] = LetterMap.restore("", (byte)100, 70);
                  encodedStrings[61] = ChunkDecoder.restore("", (byte)100, 70);
                  encodedStrings[62] = RotationTable.reveal("", (byte)100, 69);
                  encodedStrings[63] = StringVault.unscramble("", (byte)100, 68);
                  encodedStrings[64] = StreamKey.decrypt("", (byte)100, 66);
                  break;
               case 1:
                  encodedStrings[0] = ConstantPool.decode("", (byte)100, 65);
                  encodedStrings[1] = RotationTable.decode("", (byte)100, 65);
                  encodedStrings[2] = StringVault.reveal("", (byte)100, 69);
                  encodedStrings[3] = DigitMixer.decrypt("", (byte)100, 66);
                  encodedStrings[4] = RotationTable.reveal("", (byte)100, 69);
                  encodedStrings[5] = GlyphTable.restore("", (byte)100, 70);
                  encodedStrings[6] = SaltBox.restore("", (byte)100, 70);
                  encodedStrings[7] = ByteRotor.reveal("", (byte)100, 69);
                  encodedStrings[8] = MaskTable.unscramble("", (byte)100, 68);
                  encodedStrings[9] = TokenTable.unmask("", (byte)100, 67);
                  encodedStrings[10] = ByteRotor.restore("", (byte)100, 70);
                  encodedStrings[11] = ShiftTable.unmask("", (byte)100, 67);
                  encodedStrings[12] = TextScrambler.restore("", (byte)100, 70);
                  encodedStrings[13] = TokenTable.unmask("", (byte)100, 67);
                  encodedStrings[14] = CharShifter.unmask("", (byte)100, 67);
                  encodedStrings[15] = StringMask.reveal("", (byte)100, 69);
                  encodedStrings[16] = LetterMap.reveal("", (byte)100, 69);
                  encodedStrings[17] = GlyphTable.decode("", (byte)100, 65);
                  encodedStrings[18] = MaskTable.unscramble("", (byte)100, 68);
                  encodedStrings[19] = TextShuffler.unscramble("", (byte)100, 68);
                  encodedStrings[20] = PaddingTable.decrypt("", (byte)100, 66);
                  encodedStrings[21] = GlyphTable.decode("", (byte)100, 65);
                  encodedStrings[22] = StringMask.reveal("", (byte)100, 69);
                  encodedStrings[23] = TokenTable.unmask("", (byte)100, 67);
                  encodedStrings[24] = TextShuffler.unscramble("", (byte)100, 68);
                  encodedStrings[25] = CipherWheel.decode("", (byte)100, 65);
                  encodedStrings[26] = RotationTable.unmask("", (byte)100, 67);
                  encodedStrings[27] = ShiftTable.restore("", (byte)100, 70);
                  encodedStrings[28] = ConstantPool.decode("", (byte)100, 65);
                  encodedStrings[29] = CodeBook.decode("", (byte)100, 65);
                  encodedStrings[30] = CharShifter.decrypt("", (byte)100, 66);
                  encodedStrings[31] = NibbleSwap.restore("", (byte)100, 70);
                  encodedStrings[32] = ChunkDecoder.decrypt("", (byte)100, 66);
                  encodedStrings[33] = ByteRotor.decrypt("", (byte)100, 66);
                  encodedStrings[34] = CharMapper.reveal("", (byte)100, 69);
                  encodedStrings[35] = ChunkDecoder.decrypt("", (byte)100, 66);
                  encodedStrings[36] = TextScrambler.unmask("", (byte)100, 67);
                  encodedStrings[37] = StreamKey.reveal("", (byte)100, 69);
                  encodedStrings[38] = ByteMixer.unmask("", (byte)100, 67);
                  encodedStrings[39] = CodeBook.restore("", (byte)100, 70);
                  encodedStrings[40] = XorMask.reveal("", (byte)100, 69);
                  encodedStrings[41] = PaddingTable.decrypt("", (byte)100, 66);
                  encodedStrings[42] = OffsetTable.decrypt("", (byte)100, 66);
                  encodedStrings[43] = PaddingTable.restore("", (byte)100, 70);
                  encodedStrings[44] = RotationTable.reveal("", (byte)100, 69);
                  encodedStrings[45] = ShiftTable.decrypt("", (byte)100, 66);
                  encodedStrings[46] = SaltBox.reveal("", (byte)100, 69);
                  encodedStrings[47] = TextShuffler.restore("", (byte)100, 70);
                  encodedStrings[48] = ByteMixer.reveal("", (byte)100, 69);
                  encodedStrings[49] = SeedMixer.decode("", (byte)100, 65);
                  encodedStrings[50] = XorMask.unmask("", (byte)100, 67);
                  encodedStrings[51] = CharShifter.reveal("", (byte)100, 69);
                  encodedStrings[52] = StringMask.unmask("", (byte)100, 67);
                  encodedStrings[53] = DigitMixer.decrypt("", (byte)100, 66);
                  encodedStrings[54] = TextShuffler.unscramble("", (byte)100, 68);
                  encodedStrings[55] = SeedMixer.unscramble("", (byte)100, 68);
                  encodedStrings[56] = DigitMixer.unmask("", (byte)100, 67);
                  encodedStrings[57] = GlyphTable.unscramble("", (byte)100, 68);
                  encodedStrings[58] = CharMapper.reveal("", (byte)100, 69);
                  encodedStrings[59] = KeyStream.decrypt("", (byte)100, 66);
                  encodedStrings[60] = ConstantPool.unmask("", (byte)100, 67);
                  encodedStrings[61] = SeedMixer.reveal("", (byte)100, 69);
                  encodedStrings[62] = TextShuffler.restore("", (byte)100, 70);
                  encodedStrings[63] = RotationTable.decode("", (byte)100, 65);
                  encodedStrings[64] = CodeBook.decrypt("", (byte)100, 66);
                  break;
               case 2:
                  encodedStrings[0] = CipherWheel.reveal("", (byte)100, 69);
                  break;
               case 4:
                  encodedStrings[0] = ByteMixer.reveal("", (byte)100, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Resolves an encrypted string through the call site cached in the given cell
   private static String siteString(int cell, int index, long key) {
      SystemReporter.CallSiteCache linked = SystemReporter.CallSiteCache.cells.get(cell);
      if (linked == null) {
         try {
            linked = SystemReporter.CallSiteCache.keep(cell, SystemReporter.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = SystemReporter.CallSiteCache.keep(cell, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SystemReporter.CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      SystemReporter.CallSiteCache linked = SystemReporter.CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = SystemReporter.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SystemReporter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = SystemReporter.CallSiteCache.keep(1, null, SystemReporter.CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = SystemReporter.CallSiteCache.keep(1, null, error);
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

   private static final class CallSiteCache {
      static final AtomicReferenceArray<SystemReporter.CallSiteCache> cells = new AtomicReferenceArray<>(66);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static SystemReporter.CallSiteCache keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new SystemReporter.CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(final MethodHandle factory, final Object... args) {
         try {
            Object site = factory.invokeWithArguments((Object[])args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if (!((CallSite)site).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return site;
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            BootstrapMethodError error = new BootstrapMethodError(thrown);
            throw error;
         }
      }

      static Object constant(final MethodHandle bsm, final Object... args) {
         try {
            if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object result = bsm.invokeWithArguments((Object[])args);
               return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            BootstrapMethodError error = new BootstrapMethodError(thrown);
            throw error;
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
