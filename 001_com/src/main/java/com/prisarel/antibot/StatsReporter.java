package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONArray;
import com.prisarel.antibot.lib.json.JSONObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StatsReporter {

   private static String[] encryptedStrings;
   private static String[] decryptedStrings;
   private static int decryptedCount;
   private static int encryptedCount;
   private static long stringKey;

   private static int sectionHasIndex = Integer.reverse(0);
   private static int sectionHasIndexMask;
   private static long sectionHasKey;
   private static int sectionPutIndex;
   private static long sectionPutKey;
   private static long sectionPutKeyMask;
   private static int sectionGetIndex;
   private static int sectionGetIndexMask;
   private static long sectionGetKey;
   private static int scheduleFlag;
   private static int entryTableEntryIndex;
   private static long entryTableEntryKey;
   private static int entryTableFlag;
   private static int jsonIndent;
   private static int userEntryIndex;
   private static int userEntryIndexMask;
   private static long userEntryKey;
   private static int noUserIndex;
   private static long noUserKey;
   private static long noUserKeyMask;
   private static int revisionEntryIndex;
   private static long revisionEntryKey;
   private static long revisionEntryKeyMask;
   private static int moduleTextEntryIndex;
   private static long moduleTextEntryKey;
   private static int moduleNameEntryIndex;
   private static long moduleNameEntryKey;
   private static long moduleNameEntryKeyMask;
   private static int handlerNameEntryIndex;
   private static long handlerNameEntryKey;
   private static long handlerNameEntryKeyMask;
   private static int sessionNameEntryIndex;
   private static long sessionNameEntryKey;
   private static long sessionNameEntryKeyMask;
   private static int folderEntryIndex;
   private static long folderEntryKey;
   private static long folderEntryKeyMask;
   private static int folderSeparatorIndex;
   private static long folderSeparatorKey;
   private static long folderSeparatorKeyMask;
   private static int timeEntryIndex;
   private static int timeEntryIndexMask;
   private static long timeEntryKey;
   private static int messageEntryIndex;
   private static int messageEntryIndexMask;
   private static long messageEntryKey;
   private static int noAttempts;
   private static int attemptsEntryIndex;
   private static int attemptsEntryIndexMask;
   private static long attemptsEntryKey;
   private static int firstPropertyEntryIndex;
   private static long firstPropertyEntryKey;
   private static int firstPropertyNameIndex;
   private static int firstPropertyNameIndexMask;
   private static long firstPropertyNameKey;
   private static int firstPropertyDefaultIndex;
   private static int firstPropertyDefaultIndexMask;
   private static long firstPropertyDefaultKey;
   private static int secondPropertyEntryIndex;
   private static long secondPropertyEntryKey;
   private static int secondPropertyNameIndex;
   private static int secondPropertyNameIndexMask;
   private static long secondPropertyNameKey;
   private static int secondPropertyDefaultIndex;
   private static long secondPropertyDefaultKey;
   private static long secondPropertyDefaultKeyMask;
   private static int thirdPropertyEntryIndex;
   private static long thirdPropertyEntryKey;
   private static long thirdPropertyEntryKeyMask;
   private static int thirdPropertyNameIndex;
   private static int thirdPropertyNameIndexMask;
   private static long thirdPropertyNameKey;
   private static int thirdPropertyDefaultIndex;
   private static long thirdPropertyDefaultKey;
   private static long thirdPropertyDefaultKeyMask;
   private static int fourthPropertyEntryIndex;
   private static long fourthPropertyEntryKey;
   private static long fourthPropertyEntryKeyMask;
   private static int fourthPropertyNameIndex;
   private static long fourthPropertyNameKey;
   private static long fourthPropertyNameKeyMask;
   private static int fourthPropertyDefaultIndex;
   private static long fourthPropertyDefaultKey;
   private static long fourthPropertyDefaultKeyMask;
   private static int processorsEntryIndex;
   private static int processorsEntryIndexMask;
   private static long processorsEntryKey;
   private static int relevantLineEntryIndex;
   private static long relevantLineEntryKey;
   private static long relevantLineEntryKeyMask;
   private static int executorEntryIndex;
   private static int executorEntryIndexMask;
   private static long executorEntryKey;
   private static int pluginCountEntryIndex;
   private static long pluginCountEntryKey;
   private static long pluginCountEntryKeyMask;
   private static int firstPlugin;
   private static int pluginNameEntryIndex;
   private static long pluginNameEntryKey;
   private static long pluginNameEntryKeyMask;
   private static int pluginVersionEntryIndex;
   private static int pluginVersionEntryIndexMask;
   private static long pluginVersionEntryKey;
   private static int pluginLinesEntryIndex;
   private static long pluginLinesEntryKey;
   private static long pluginLinesEntryKeyMask;
   private static int pluginPathEntryIndex;
   private static long pluginPathEntryKey;
   private static long pluginPathEntryKeyMask;
   private static int pluginListEntryIndex;
   private static long pluginListEntryKey;
   private static long pluginListEntryKeyMask;
   private static int infoSectionIndex;
   private static long infoSectionKey;
   private static int systemSectionIndex;
   private static long systemSectionKey;
   private static long systemSectionKeyMask;
   private static int pluginsSectionIndex;
   private static long pluginsSectionKey;
   private static long pluginsSectionKeyMask;
   private static int filePathIndex;
   private static long filePathKey;
   private static int extraPathParts;
   private static int missingFileIndex;
   private static long missingFileKey;
   private static long missingFileKeyMask;
   private static int lineDefaultIndex;
   private static int lineDefaultIndexMask;
   private static long lineDefaultKey;
   private static int readErrorIndex;
   private static long readErrorKey;
   private static int maxLineLength;
   private static int lineCutStart;
   private static int lineCutEnd;
   private static int lineErrorIndex;
   private static int lineErrorIndexMask;
   private static long lineErrorKey;
   private static int lineRegexIndex;
   private static long lineRegexKey;
   private static long lineRegexKeyMask;
   private static int lineReplacementIndex;
   private static long lineReplacementKey;
   private static long lineReplacementKeyMask;
   private static int linePrefixIndex;
   private static int linePrefixIndexMask;
   private static long linePrefixKey;
   private static int intervalEntryIndex;
   private static int intervalEntryIndexMask;
   private static long intervalEntryKey;
   private static int defaultInterval;
   private static int minInterval;
   private static int maxInterval;
   private static int fallbackInterval;
   private static long intervalScale;
   private static int firstHeaderNameIndex;
   private static int firstHeaderNameIndexMask;
   private static long firstHeaderNameKey;
   private static int firstHeaderValueIndex;
   private static long firstHeaderValueKey;
   private static long firstHeaderValueKeyMask;
   private static int secondHeaderNameIndex;
   private static int secondHeaderNameIndexMask;
   private static long secondHeaderNameKey;
   private static int secondHeaderValueIndex;
   private static long secondHeaderValueKey;
   private static long secondHeaderValueKeyMask;
   private static int requestTargetIndex;
   private static long requestTargetKey;
   private static int requestFlag;
   private static int expectedStatus;
   private static int statusPrefixIndex;
   private static long statusPrefixKey;
   private static int statusSuffixIndex;
   private static long statusSuffixKey;
   private static long statusSuffixKeyMask;
   private static int errorMessageIndex;
   private static long errorMessageKey;

   private final CheckModule<?> module;
   private final ApiSession session;
   private long lastReport;
   private final JSONObject payload = new JSONObject();

   static {
      sectionHasIndexMask = -1 >>> 128 | -1 << -128;
      sectionHasKey = Long.reverse(2450088939510468401L);
      sectionPutIndex = Integer.reverse(Integer.MIN_VALUE);
      sectionPutKey = Long.reverse(-5188016028509892815L);
      sectionPutKeyMask = Long.reverse(-7349874591868649472L);
      sectionGetIndex = 524288 >>> 242 | 524288 << -242;
      sectionGetIndexMask = (-1 >>> 144 | -1 << -144) & ~0;
      sectionGetKey = Long.reverse(2450088939510468401L);
      scheduleFlag = (8 >>> 195 | 8 << -195) & ~0;
      entryTableEntryIndex = 98304 >>> 111 | 98304 << ~111 + 1;
      entryTableEntryKey = Long.reverse(2450088939510468401L);
      entryTableFlag = Integer.reverse(Integer.MIN_VALUE);
      jsonIndent = Integer.reverse(0);
      userEntryIndex = (1048576 >>> 82 | 1048576 << ~82 + 1) & ~0;
      userEntryIndexMask = Integer.reverse(-1);
      userEntryKey = Long.reverse(2450088939510468401L);
      noUserIndex = Integer.reverse(-1610612736);
      noUserKey = Long.reverse(-5188016028509892815L);
      noUserKeyMask = Long.reverse(-7349874591868649472L);
      revisionEntryIndex = Integer.reverse(1610612736);
      revisionEntryKey = Long.reverse(-5188016028509892815L);
      revisionEntryKeyMask = Long.reverse(-7349874591868649472L);
      moduleTextEntryIndex = 448 >>> 230 | 448 << ~230 + 1;
      moduleTextEntryKey = Long.reverse(2450088939510468401L);
      moduleNameEntryIndex = (32 >>> 98 | 32 << ~98 + 1) & ~0;
      moduleNameEntryKey = Long.reverse(-5188016028509892815L);
      moduleNameEntryKeyMask = Long.reverse(-7349874591868649472L);
      handlerNameEntryIndex = 37748736 >>> 54 | 37748736 << ~54 + 1;
      handlerNameEntryKey = Long.reverse(-5188016028509892815L);
      handlerNameEntryKeyMask = Long.reverse(-7349874591868649472L);
      sessionNameEntryIndex = 40 >>> 34 | 40 << ~34 + 1;
      sessionNameEntryKey = Long.reverse(-5188016028509892815L);
      sessionNameEntryKeyMask = Long.reverse(-7349874591868649472L);
      folderEntryIndex = Integer.reverse(-805306368);
      folderEntryKey = Long.reverse(-5188016028509892815L);
      folderEntryKeyMask = Long.reverse(-7349874591868649472L);
      folderSeparatorIndex = Integer.reverse(805306368);
      folderSeparatorKey = Long.reverse(-5188016028509892815L);
      folderSeparatorKeyMask = Long.reverse(-7349874591868649472L);
      timeEntryIndex = Integer.reverse(-1342177280);
      timeEntryIndexMask = Integer.reverse(-1);
      timeEntryKey = Long.reverse(2450088939510468401L);
      messageEntryIndex = 7340032 >>> 179 | 7340032 << -179;
      messageEntryIndexMask = Integer.reverse(-1);
      messageEntryKey = Long.reverse(2450088939510468401L);
      noAttempts = Integer.reverse(Integer.MIN_VALUE);
      attemptsEntryIndex = -1073741821 >>> 254 | -1073741821 << -254;
      attemptsEntryIndexMask = -1 >>> 127 | -1 << ~127 + 1;
      attemptsEntryKey = Long.reverse(2450088939510468401L);
      firstPropertyEntryIndex = Integer.reverse(134217728);
      firstPropertyEntryKey = Long.reverse(2450088939510468401L);
      firstPropertyNameIndex = Integer.reverse(-2013265920);
      firstPropertyNameIndexMask = (-1 >>> 247 | -1 << ~247 + 1) & ~0;
      firstPropertyNameKey = Long.reverse(2450088939510468401L);
      firstPropertyDefaultIndex = Integer.reverse(1207959552);
      firstPropertyDefaultIndexMask = Integer.reverse(-1);
      firstPropertyDefaultKey = Long.reverse(2450088939510468401L);
      secondPropertyEntryIndex = Integer.reverse(-939524096);
      secondPropertyEntryKey = Long.reverse(2450088939510468401L);
      secondPropertyNameIndex = Integer.reverse(671088640);
      secondPropertyNameIndexMask = (-1 >>> 89 | -1 << -89) & ~0;
      secondPropertyNameKey = Long.reverse(2450088939510468401L);
      secondPropertyDefaultIndex = (44040192 >>> 213 | 44040192 << -213) & ~0;
      secondPropertyDefaultKey = Long.reverse(-5188016028509892815L);
      secondPropertyDefaultKeyMask = Long.reverse(-7349874591868649472L);
      thirdPropertyEntryIndex = Integer.reverse(1744830464);
      thirdPropertyEntryKey = Long.reverse(-5188016028509892815L);
      thirdPropertyEntryKeyMask = Long.reverse(-7349874591868649472L);
      thirdPropertyNameIndex = 23552 >>> 10 | 23552 << -10;
      thirdPropertyNameIndexMask = -1 >>> 47 | -1 << ~47 + 1;
      thirdPropertyNameKey = Long.reverse(2450088939510468401L);
      thirdPropertyDefaultIndex = Integer.reverse(402653184);
      thirdPropertyDefaultKey = Long.reverse(-5188016028509892815L);
      thirdPropertyDefaultKeyMask = Long.reverse(-7349874591868649472L);
      fourthPropertyEntryIndex = Integer.reverse(-1744830464);
      fourthPropertyEntryKey = Long.reverse(-5188016028509892815L);
      fourthPropertyEntryKeyMask = Long.reverse(-7349874591868649472L);
      fourthPropertyNameIndex = (208 >>> 131 | 208 << ~131 + 1) & ~0;
      fourthPropertyNameKey = Long.reverse(-5188016028509892815L);
      fourthPropertyNameKeyMask = Long.reverse(-7349874591868649472L);
      fourthPropertyDefaultIndex = (56623104 >>> 149 | 56623104 << ~149 + 1) & ~0;
      fourthPropertyDefaultKey = Long.reverse(-5188016028509892815L);
      fourthPropertyDefaultKeyMask = Long.reverse(-7349874591868649472L);
      processorsEntryIndex = Integer.reverse(939524096);
      processorsEntryIndexMask = (-1 >>> 69 | -1 << ~69 + 1) & ~0;
      processorsEntryKey = Long.reverse(2450088939510468401L);
      relevantLineEntryIndex = Integer.reverse(-1207959552);
      relevantLineEntryKey = Long.reverse(-5188016028509892815L);
      relevantLineEntryKeyMask = Long.reverse(-7349874591868649472L);
      executorEntryIndex = Integer.reverse(2013265920);
      executorEntryIndexMask = (-1 >>> 87 | -1 << -87) & ~0;
      executorEntryKey = Long.reverse(2450088939510468401L);
      pluginCountEntryIndex = (-268435455 >>> 124 | -268435455 << ~124 + 1) & ~0;
      pluginCountEntryKey = Long.reverse(-5188016028509892815L);
      pluginCountEntryKeyMask = Long.reverse(-7349874591868649472L);
      firstPlugin = Integer.reverse(0);
      pluginNameEntryIndex = Integer.reverse(67108864);
      pluginNameEntryKey = Long.reverse(-5188016028509892815L);
      pluginNameEntryKeyMask = Long.reverse(-7349874591868649472L);
      pluginVersionEntryIndex = 66 >>> 97 | 66 << ~97 + 1;
      pluginVersionEntryIndexMask = Integer.reverse(-1);
      pluginVersionEntryKey = Long.reverse(2450088939510468401L);
      pluginLinesEntryIndex = 34816 >>> 170 | 34816 << ~170 + 1;
      pluginLinesEntryKey = Long.reverse(-5188016028509892815L);
      pluginLinesEntryKeyMask = Long.reverse(-7349874591868649472L);
      pluginPathEntryIndex = Integer.reverse(-1006632960);
      pluginPathEntryKey = Long.reverse(-5188016028509892815L);
      pluginPathEntryKeyMask = Long.reverse(-7349874591868649472L);
      pluginListEntryIndex = Integer.reverse(603979776);
      pluginListEntryKey = Long.reverse(-5188016028509892815L);
      pluginListEntryKeyMask = Long.reverse(-7349874591868649472L);
      infoSectionIndex = 2424832 >>> 16 | 2424832 << ~16 + 1;
      infoSectionKey = Long.reverse(2450088939510468401L);
      systemSectionIndex = Integer.reverse(1677721600);
      systemSectionKey = Long.reverse(-5188016028509892815L);
      systemSectionKeyMask = Long.reverse(-7349874591868649472L);
      pluginsSectionIndex = 19968 >>> 233 | 19968 << ~233 + 1;
      pluginsSectionKey = Long.reverse(-5188016028509892815L);
      pluginsSectionKeyMask = Long.reverse(-7349874591868649472L);
      filePathIndex = Integer.reverse(335544320);
      filePathKey = Long.reverse(2450088939510468401L);
      extraPathParts = 0 >>> 0 | 0 << ~0 + 1;
      missingFileIndex = (2686976 >>> 208 | 2686976 << ~208 + 1) & ~0;
      missingFileKey = Long.reverse(-5188016028509892815L);
      missingFileKeyMask = Long.reverse(-7349874591868649472L);
      lineDefaultIndex = 336 >>> 163 | 336 << -163;
      lineDefaultIndexMask = Integer.reverse(-1);
      lineDefaultKey = Long.reverse(2450088939510468401L);
      readErrorIndex = 2818048 >>> 80 | 2818048 << ~80 + 1;
      readErrorKey = Long.reverse(2450088939510468401L);
      maxLineLength = Integer.reverse(1048576);
      lineCutStart = (0 >>> 28 | 0 << -28) & ~0;
      lineCutEnd = Integer.reverse(1048576);
      lineErrorIndex = Integer.reverse(872415232);
      lineErrorIndexMask = (-1 >>> 97 | -1 << -97) & ~0;
      lineErrorKey = Long.reverse(2450088939510468401L);
      lineRegexIndex = 2949120 >>> 208 | 2949120 << -208;
      lineRegexKey = Long.reverse(-5188016028509892815L);
      lineRegexKeyMask = Long.reverse(-7349874591868649472L);
      lineReplacementIndex = 385875968 >>> 247 | 385875968 << -247;
      lineReplacementKey = Long.reverse(-5188016028509892815L);
      lineReplacementKeyMask = Long.reverse(-7349874591868649472L);
      linePrefixIndex = 385024 >>> 13 | 385024 << ~13 + 1;
      linePrefixIndexMask = Integer.reverse(-1);
      linePrefixKey = Long.reverse(2450088939510468401L);
      intervalEntryIndex = (12 >>> 30 | 12 << -30) & ~0;
      intervalEntryIndexMask = Integer.reverse(-1);
      intervalEntryKey = Long.reverse(2450088939510468401L);
      defaultInterval = Integer.reverse(880803840);
      minInterval = Integer.reverse(-1610612736);
      maxInterval = Integer.reverse(141557760);
      fallbackInterval = Integer.reverse(880803840);
      intervalScale = Long.reverse(1711367858400788480L);
      firstHeaderNameIndex = Integer.reverse(-1946157056);
      firstHeaderNameIndexMask = (-1 >>> 109 | -1 << -109) & ~0;
      firstHeaderNameKey = Long.reverse(2450088939510468401L);
      firstHeaderValueIndex = Integer.reverse(1275068416);
      firstHeaderValueKey = Long.reverse(-5188016028509892815L);
      firstHeaderValueKeyMask = Long.reverse(-7349874591868649472L);
      secondHeaderNameIndex = Integer.reverse(-872415232);
      secondHeaderNameIndexMask = -1 >>> 68 | -1 << -68;
      secondHeaderNameKey = Long.reverse(2450088939510468401L);
      secondHeaderValueIndex = Integer.reverse(738197504);
      secondHeaderValueKey = Long.reverse(-5188016028509892815L);
      secondHeaderValueKeyMask = Long.reverse(-7349874591868649472L);
      requestTargetIndex = Integer.reverse(-1409286144);
      requestTargetKey = Long.reverse(2450088939510468401L);
      requestFlag = 16777216 >>> 120 | 16777216 << -120;
      expectedStatus = Integer.reverse(318767104);
      statusPrefixIndex = Integer.reverse(1811939328);
      statusPrefixKey = Long.reverse(2450088939510468401L);
      statusSuffixIndex = Integer.reverse(-335544320);
      statusSuffixKey = Long.reverse(-5188016028509892815L);
      statusSuffixKeyMask = Long.reverse(-7349874591868649472L);
      errorMessageIndex = Integer.reverse(469762048);
      errorMessageKey = Long.reverse(2450088939510468401L);
      decryptedCount = Integer.reverse(-1677721600);
      encryptedCount = Integer.reverse(-1677721600);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   public StatsReporter(CheckModule<?> module, ApiSession session) {
      this.module = module;
      this.session = session;
   }

   public void schedule() {
      this.module.getChannel().scheduleIf(scheduleFlag != 0, () -> {
         try {
            if (this.session.getUser() == null) {
               return;
            }

            int interval = this.session.getConfig().getOrDefault(site(0, intervalEntryIndex & intervalEntryIndexMask, intervalEntryKey), Integer.valueOf(defaultInterval)).intValue();
            if (interval < minInterval || interval > maxInterval) {
               interval = fallbackInterval;
            }

            long now = System.currentTimeMillis();
            if (now - this.lastReport < interval * intervalScale) {
               return;
            }

            this.lastReport = now;
            CipherSession request = CipherSession.create();
            request.addHeader(site(2, firstHeaderNameIndex & firstHeaderNameIndexMask, firstHeaderNameKey), site(3, firstHeaderValueIndex, firstHeaderValueKey ^ firstHeaderValueKeyMask));
            request.addHeader(site(4, secondHeaderNameIndex & secondHeaderNameIndexMask, secondHeaderNameKey), site(5, secondHeaderValueIndex, secondHeaderValueKey ^ secondHeaderValueKeyMask));
            byte[] body = StringPayloadCodec.encode(request, this.serializePayload());
            int status = this.session.loadModule(request, site(6, requestTargetIndex, requestTargetKey), requestFlag != 0, body).getCode();
            if (status != expectedStatus && EntryTable.isVerbose()) {
               Logger3.info(site(7, statusPrefixIndex, statusPrefixKey) + status + site(8, statusSuffixIndex, statusSuffixKey ^ statusSuffixKeyMask));
            }
         } catch (Throwable error) {
            Logger3.error(site(9, errorMessageIndex, errorMessageKey), error);
         }

      }, 0L, 1L, TimeUnit.SECONDS);
   }

   private byte[] serializePayload() {
      this.fillReport(this.payload);
      this.putSection(site(18, entryTableEntryIndex, entryTableEntryKey), EntryTable.toJson(entryTableFlag != 0));
      return this.payload.toString(jsonIndent).getBytes(StandardCharsets.UTF_8);
   }

   public void report(String key, String value) {
      this.putSection(key, value);
   }

   public void putSection(String key, Object value) {
      Object section;
      if (!this.payload.has(site(19, sectionHasIndex & sectionHasIndexMask, sectionHasKey))) {
         this.payload.put(site(20, sectionPutIndex, sectionPutKey ^ sectionPutKeyMask), (Object)(section = new JSONObject()));
      } else {
         section = this.payload.getJSONObject(site(21, sectionGetIndex & sectionGetIndexMask, sectionGetKey));
      }

      ((JSONObject)section).put(key, value);
   }

   public void fillReport(JSONObject report) {
      ChannelBinder config = this.session.getConfig();
      TimedString user = this.session.getUser();
      JSONObject info = new JSONObject();
      info.put(site(22, userEntryIndex & userEntryIndexMask, userEntryKey), user != null ? (Object)Long.valueOf(user.getTimestamp()) : (Object)site(23, noUserIndex, noUserKey ^ noUserKeyMask));
      info.put(site(24, revisionEntryIndex, revisionEntryKey ^ revisionEntryKeyMask), config.getRevision());
      info.put(site(25, moduleTextEntryIndex, moduleTextEntryKey), this.module.toString());
      info.put(site(26, moduleNameEntryIndex, moduleNameEntryKey ^ moduleNameEntryKeyMask), this.module.getName2());
      info.put(site(27, handlerNameEntryIndex, handlerNameEntryKey ^ handlerNameEntryKeyMask), this.session.getHandler().getName());
      info.put(site(28, sessionNameEntryIndex, sessionNameEntryKey ^ sessionNameEntryKeyMask), this.session.getName3());
      info.put(site(29, folderEntryIndex, folderEntryKey ^ folderEntryKeyMask), this.session.getFileDigest() + site(30, folderSeparatorIndex, folderSeparatorKey ^ folderSeparatorKeyMask) + this.session.getDataFolder().getAbsolutePath());
      info.put(site(31, timeEntryIndex & timeEntryIndexMask, timeEntryKey), LocalizedFormatter.format(System.currentTimeMillis(), TimeFormats.reportStyle));
      int attempts = this.session.getAttempts();
      String message = this.session.getMessage();
      if (message != null) {
         info.put(site(32, messageEntryIndex & messageEntryIndexMask, messageEntryKey), message);
      }

      if (attempts != noAttempts) {
         info.put(site(33, attemptsEntryIndex & attemptsEntryIndexMask, attemptsEntryKey), this.session.getAttempts());
      }

      JSONObject system = new JSONObject();
      system.put(site(34, firstPropertyEntryIndex, firstPropertyEntryKey), System.getProperty(site(35, firstPropertyNameIndex & firstPropertyNameIndexMask, firstPropertyNameKey), site(36, firstPropertyDefaultIndex & firstPropertyDefaultIndexMask, firstPropertyDefaultKey)));
      system.put(site(37, secondPropertyEntryIndex, secondPropertyEntryKey), System.getProperty(site(38, secondPropertyNameIndex & secondPropertyNameIndexMask, secondPropertyNameKey), site(39, secondPropertyDefaultIndex, secondPropertyDefaultKey ^ secondPropertyDefaultKeyMask)));
      system.put(site(40, thirdPropertyEntryIndex, thirdPropertyEntryKey ^ thirdPropertyEntryKeyMask), System.getProperty(site(41, thirdPropertyNameIndex & thirdPropertyNameIndexMask, thirdPropertyNameKey), site(42, thirdPropertyDefaultIndex, thirdPropertyDefaultKey ^ thirdPropertyDefaultKeyMask)));
      system.put(site(43, fourthPropertyEntryIndex, fourthPropertyEntryKey ^ fourthPropertyEntryKeyMask), System.getProperty(site(44, fourthPropertyNameIndex, fourthPropertyNameKey ^ fourthPropertyNameKeyMask), site(45, fourthPropertyDefaultIndex, fourthPropertyDefaultKey ^ fourthPropertyDefaultKeyMask)));
      system.put(site(46, processorsEntryIndex & processorsEntryIndexMask, processorsEntryKey), Runtime.getRuntime().availableProcessors());
      system.put(site(47, relevantLineEntryIndex, relevantLineEntryKey ^ relevantLineEntryKeyMask), this.getRelevantLine());
      JSONObject plugins = new JSONObject();
      plugins.put(site(48, executorEntryIndex & executorEntryIndexMask, executorEntryKey), this.module.getExecutor().toString());
      PluginInfo[] pluginList = this.module.getCommandSet().getPlugins();
      plugins.put(site(49, pluginCountEntryIndex, pluginCountEntryKey ^ pluginCountEntryKeyMask), pluginList.length);
      JSONArray entries = new JSONArray(pluginList.length);

      for(int index = firstPlugin; index < pluginList.length; ++index) {
         PluginInfo plugin = pluginList[index];
         JSONObject entry = new JSONObject();
         entry.put(site(50, pluginNameEntryIndex, pluginNameEntryKey ^ pluginNameEntryKeyMask), plugin.getName());
         entry.put(site(51, pluginVersionEntryIndex & pluginVersionEntryIndexMask, pluginVersionEntryKey), plugin.getVersion());
         entry.put(site(52, pluginLinesEntryIndex, pluginLinesEntryKey ^ pluginLinesEntryKeyMask), plugin.getLines());
         Path path = plugin.getOutputPath();
         if (path != null) {
            entry.put(site(53, pluginPathEntryIndex, pluginPathEntryKey ^ pluginPathEntryKeyMask), path.toString());
         }

         entries.put(index, entry);
      }

      plugins.put(site(54, pluginListEntryIndex, pluginListEntryKey ^ pluginListEntryKeyMask), entries);
      report.put(site(55, infoSectionIndex, infoSectionKey), info);
      report.put(site(56, systemSectionIndex, systemSectionKey ^ systemSectionKeyMask), system);
      report.put(site(57, pluginsSectionIndex, pluginsSectionKey ^ pluginsSectionKeyMask), plugins);
   }

   private String getRelevantLine() {
      try {
         Path path = Paths.get(site(10, filePathIndex, filePathKey), new String[extraPathParts]);
         if (!path.toFile().exists()) {
            return site(11, missingFileIndex, missingFileKey ^ missingFileKeyMask);
         } else {
            String line;
            try {
               Stream<String> lines = Files.lines(path);
               Throwable primary = null;

               try {
                  line = (String)lines.filter((Predicate<String>) candidate -> candidate.startsWith(site(15, linePrefixIndex & linePrefixIndexMask, linePrefixKey)))
                        .map(candidate -> candidate.replaceAll(site(13, lineRegexIndex, lineRegexKey ^ lineRegexKeyMask), site(14, lineReplacementIndex, lineReplacementKey ^ lineReplacementKeyMask)))
                        .findFirst().orElse(site(12, lineDefaultIndex & lineDefaultIndexMask, lineDefaultKey));
               } catch (Throwable thrown) {
                  primary = thrown;
                  throw thrown;
               } finally {
                  if (lines != null) {
                     if (primary != null) {
                        try {
                           lines.close();
                        } catch (Throwable suppressed) {
                           primary.addSuppressed(suppressed);
                        }
                     } else {
                        lines.close();
                     }
                  }

               }
            } catch (Throwable readFailure) {
               line = site(16, readErrorIndex, readErrorKey) + readFailure.getMessage();
            }

            return line.length() > maxLineLength ? line.substring(lineCutStart, lineCutEnd) : line;
         }
      } catch (Throwable failure) {
         return site(17, lineErrorIndex & lineErrorIndexMask, lineErrorKey) + failure.getMessage();
      }
   }

   private static void initStrings() {
      try {
         stringKey = -8290768666078871523L;
         long key = stringKey ^ 0xf44d2c3b642a766dL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int sections = 1;

         for(int section = 0; section < sections; ++section) {
            switch(section) {
            case 0:
               encryptedStrings[0] = AgateStrings.alpha("", (byte) 105, 65);
               encryptedStrings[1] = BerylStrings.alpha("", (byte) 105, 65);
               encryptedStrings[2] = CobaltStrings.delta("", (byte) 105, 68);
               encryptedStrings[3] = DolomiteStrings.delta("", (byte) 105, 68);
               encryptedStrings[4] = EpidoteStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[5] = FeldsparStrings.alpha("", (byte) 105, 65);
               encryptedStrings[6] = GarnetStrings.zeta("", (byte) 105, 70);
               encryptedStrings[7] = HematiteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[8] = CobaltStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[9] = IoliteStrings.delta("", (byte) 105, 68);
               encryptedStrings[10] = JasperStrings.alpha("", (byte) 105, 65);
               encryptedStrings[11] = KyaniteStrings.delta("", (byte) 105, 68);
               encryptedStrings[12] = LazuriteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[13] = MalachiteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[14] = HematiteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[15] = NephriteStrings.beta("", (byte) 105, 66);
               encryptedStrings[16] = KyaniteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[17] = OnyxStrings.beta("", (byte) 105, 66);
               encryptedStrings[18] = PyriteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[19] = LazuriteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[20] = QuartzStrings.gamma("", (byte) 105, 67);
               encryptedStrings[21] = AgateStrings.zeta("", (byte) 105, 70);
               encryptedStrings[22] = RutileStrings.alpha("", (byte) 105, 65);
               encryptedStrings[23] = LazuriteStrings.delta("", (byte) 105, 68);
               encryptedStrings[24] = SpinelStrings.beta("", (byte) 105, 66);
               encryptedStrings[25] = PyriteStrings.beta("", (byte) 105, 66);
               encryptedStrings[26] = TopazStrings.beta("", (byte) 105, 66);
               encryptedStrings[27] = UlexiteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[28] = LazuriteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[29] = MalachiteStrings.delta("", (byte) 105, 68);
               encryptedStrings[30] = SpinelStrings.gamma("", (byte) 105, 67);
               encryptedStrings[31] = KyaniteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[32] = VarisciteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[33] = EpidoteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[34] = DolomiteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[35] = SpinelStrings.alpha("", (byte) 105, 65);
               encryptedStrings[36] = WulfeniteStrings.delta("", (byte) 105, 68);
               encryptedStrings[37] = XenotimeStrings.zeta("", (byte) 105, 70);
               encryptedStrings[38] = ZirconStrings.beta("", (byte) 105, 66);
               encryptedStrings[39] = EpidoteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[40] = AzuriteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[41] = XenotimeStrings.zeta("", (byte) 105, 70);
               encryptedStrings[42] = BasaltStrings.gamma("", (byte) 105, 67);
               encryptedStrings[43] = GarnetStrings.beta("", (byte) 105, 66);
               encryptedStrings[44] = AgateStrings.beta("", (byte) 105, 66);
               encryptedStrings[45] = VarisciteStrings.beta("", (byte) 105, 66);
               encryptedStrings[46] = CalciteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[47] = OnyxStrings.zeta("", (byte) 105, 70);
               encryptedStrings[48] = OnyxStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[49] = QuartzStrings.zeta("", (byte) 105, 70);
               encryptedStrings[50] = ZirconStrings.gamma("", (byte) 105, 67);
               encryptedStrings[51] = UlexiteStrings.delta("", (byte) 105, 68);
               encryptedStrings[52] = HematiteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[53] = AgateStrings.zeta("", (byte) 105, 70);
               encryptedStrings[54] = DioriteStrings.beta("", (byte) 105, 66);
               encryptedStrings[55] = DioriteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[56] = FeldsparStrings.beta("", (byte) 105, 66);
               break;
            case 1:
               encryptedStrings[0] = FeldsparStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[1] = FeldsparStrings.delta("", (byte) 105, 68);
               encryptedStrings[2] = DolomiteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[3] = RutileStrings.zeta("", (byte) 105, 70);
               encryptedStrings[4] = PyriteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[5] = HematiteStrings.delta("", (byte) 105, 68);
               encryptedStrings[6] = PyriteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[7] = NephriteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[8] = UlexiteStrings.beta("", (byte) 105, 66);
               encryptedStrings[9] = NephriteStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[10] = XenotimeStrings.alpha("", (byte) 105, 65);
               encryptedStrings[11] = LazuriteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[12] = CobaltStrings.gamma("", (byte) 105, 67);
               encryptedStrings[13] = IoliteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[14] = AgateStrings.delta("", (byte) 105, 68);
               encryptedStrings[15] = ZirconStrings.zeta("", (byte) 105, 70);
               encryptedStrings[16] = OnyxStrings.zeta("", (byte) 105, 70);
               encryptedStrings[17] = SpinelStrings.alpha("", (byte) 105, 65);
               encryptedStrings[18] = TopazStrings.alpha("", (byte) 105, 65);
               encryptedStrings[19] = DolomiteStrings.delta("", (byte) 105, 68);
               encryptedStrings[20] = EpidoteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[21] = IoliteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[22] = QuartzStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[23] = LazuriteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[24] = KyaniteStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[25] = AzuriteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[26] = AgateStrings.alpha("", (byte) 105, 65);
               encryptedStrings[27] = TopazStrings.delta("", (byte) 105, 68);
               encryptedStrings[28] = HematiteStrings.beta("", (byte) 105, 66);
               encryptedStrings[29] = QuartzStrings.beta("", (byte) 105, 66);
               encryptedStrings[30] = SpinelStrings.gamma("", (byte) 105, 67);
               encryptedStrings[31] = OnyxStrings.delta("", (byte) 105, 68);
               encryptedStrings[32] = ZirconStrings.delta("", (byte) 105, 68);
               encryptedStrings[33] = ZirconStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[34] = EpidoteStrings.beta("", (byte) 105, 66);
               encryptedStrings[35] = LazuriteStrings.delta("", (byte) 105, 68);
               encryptedStrings[36] = EpidoteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[37] = GarnetStrings.gamma("", (byte) 105, 67);
               encryptedStrings[38] = NephriteStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[39] = PyriteStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[40] = FeldsparStrings.beta("", (byte) 105, 66);
               encryptedStrings[41] = AgateStrings.beta("", (byte) 105, 66);
               encryptedStrings[42] = PyriteStrings.epsilon("", (byte) 105, 69);
               encryptedStrings[43] = EpidoteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[44] = MalachiteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[45] = JasperStrings.beta("", (byte) 105, 66);
               encryptedStrings[46] = QuartzStrings.beta("", (byte) 105, 66);
               encryptedStrings[47] = JasperStrings.zeta("", (byte) 105, 70);
               encryptedStrings[48] = VarisciteStrings.gamma("", (byte) 105, 67);
               encryptedStrings[49] = FeldsparStrings.zeta("", (byte) 105, 70);
               encryptedStrings[50] = ZirconStrings.delta("", (byte) 105, 68);
               encryptedStrings[51] = ZirconStrings.beta("", (byte) 105, 66);
               encryptedStrings[52] = CobaltStrings.beta("", (byte) 105, 66);
               encryptedStrings[53] = KyaniteStrings.zeta("", (byte) 105, 70);
               encryptedStrings[54] = CobaltStrings.beta("", (byte) 105, 66);
               encryptedStrings[55] = DolomiteStrings.alpha("", (byte) 105, 65);
               encryptedStrings[56] = SpinelStrings.alpha("", (byte) 105, 65);
               break;
            case 2:
               encryptedStrings[0] = CobaltStrings.beta("", (byte) 105, 66);
               break;
            case 4:
               encryptedStrings[0] = VarisciteStrings.gamma("", (byte) 105, 67);
               break;
            default:
               break;
            }
         }

      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Resolves a string through its own lazily linked call site; cell 1 holds the bootstrap handle.
   private static String site(int cell, int index, long key) {
      CallSiteCell linked = CallSiteCell.cells.get(cell);
      if (linked == null) {
         try {
            linked = CallSiteCell.store(cell, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.store(cell, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Decrypts and caches the string at the given index; looked up by name from the bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x59L ^ 0xf44d2c3b642a766dL;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception failure) {
            throw new RuntimeException(CalciteStrings.gamma("", (byte) 98, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(derivedKey << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCell linked = CallSiteCell.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCell.store(1, MethodHandles.lookup().findStatic(StatsReporter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCell.store(1, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCell.store(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static Object bootstrap(Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(StatsReporter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LazuriteStrings.zeta("", (byte) 16, 70), StatsReporter.class.getClassLoader())).asType(type));
      } catch (Exception failure) {
         throw new RuntimeException(VarisciteStrings.gamma("", (byte) 16, 67) + name + KyaniteStrings.gamma("", (byte) 16, 67) + type.toString(), failure);
      }
   }

   private static final class CallSiteCell {
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(58);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell store(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object link(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            MethodType type = bootstrap.type();
            if (type.parameterCount() >= 2 && type.parameterType(0) == Lookup.class) {
               MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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
      }

      static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
