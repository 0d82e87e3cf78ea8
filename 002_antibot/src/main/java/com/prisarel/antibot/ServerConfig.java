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

public class ServerConfig {

  private final PluginFacade<?> plugin;
  private final HashMap<String, Object> settings = new HashMap<>();
  private final AccountManager accountManager;

  private byte failureCount;
  private byte retryCount;
  private boolean ready;

  private static int index0 = 0 >>> 133 | 0 << ~133 + 1;
  private static long key0;
  private static int index1;
  private static long key1;
  private static long key1Mask;
  private static int attemptsLookupId;
  private static int index6;
  private static long key6;
  private static long key6Mask;
  private static int index7;
  private static long key7;
  private static long key7Mask;
  private static int index8;
  private static long key8;
  private static long key8Mask;
  private static int index5;
  private static long key5;
  private static long key5Mask;
  private static int enabledDefault;
  private static int index2;
  private static long key2;
  private static long key2Mask;
  private static int index57;
  private static long key57;
  private static int index58;
  private static long key58;
  private static int index3;
  private static long key3;
  private static long key3Mask;
  private static int index4;
  private static long key4;
  private static long key4Mask;
  private static int index10;
  private static long key10;
  private static long key10Mask;
  private static int index11;
  private static long key11;
  private static long key11Mask;
  private static int index12;
  private static int index12Mask;
  private static long key12;
  private static int index13;
  private static int index13Mask;
  private static long key13;
  private static int verifyWhenEnabled;
  private static int verifyOtherSession;
  private static int verifySameSession;
  private static int failureThreshold;
  private static int verifyAboveThreshold;
  private static int verifyBelowThreshold;
  private static int index9;
  private static long key9;
  private static long key9Mask;
  private static int retryDelayDefault;
  private static int retryDelayWhenNotReady;
  private static int index20;
  private static int index20Mask;
  private static long key20;
  private static int retryDivisorDefault;
  private static int retryBase;
  private static int retryLimitFactor;
  private static int index21;
  private static long key21;
  private static int retryStep;
  private static int readyAfterRetries;
  private static int index53;
  private static long key53;
  private static int reachableFailureStep;
  private static int reachableFailureLogAt;
  private static int index54;
  private static long key54;
  private static long key54Mask;
  private static int missingStatusCode;
  private static int index55;
  private static long key55;
  private static int reachableLogArgCount;
  private static int offlineFailureStep;
  private static int offlineFailureLogAt;
  private static int index56;
  private static long key56;
  private static int offlineLogArgCount;
  private static int handledDefault;
  private static int index22;
  private static long key22;
  private static long key22Mask;
  private static int index23;
  private static long key23;
  private static long key23Mask;
  private static int index24;
  private static int index24Mask;
  private static long key24;
  private static int index26;
  private static long key26;
  private static long key26Mask;
  private static int index25;
  private static long key25;
  private static int index27;
  private static int index27Mask;
  private static long key27;
  private static int index28;
  private static long key28;
  private static long key28Mask;
  private static int index29;
  private static long key29;
  private static long key29Mask;
  private static int index30;
  private static long key30;
  private static int index31;
  private static long key31;
  private static long key31Mask;
  private static int firstIndex;
  private static int index32;
  private static long key32;
  private static long key32Mask;
  private static int index33;
  private static int index33Mask;
  private static long key33;
  private static int index34;
  private static long key34;
  private static int index35;
  private static long key35;
  private static long key35Mask;
  private static int index36;
  private static long key36;
  private static long key36Mask;
  private static int index37;
  private static long key37;
  private static long key37Mask;
  private static int index38;
  private static long key38;
  private static long key38Mask;
  private static int index39;
  private static int index39Mask;
  private static long key39;
  private static int index40;
  private static long key40;
  private static long key40Mask;
  private static int index41;
  private static long key41;
  private static long key41Mask;
  private static int index42;
  private static int index42Mask;
  private static long key42;
  private static int index43;
  private static long key43;
  private static int recoveredLogArgCount;
  private static int retryCountReset;
  private static int failureCountReset;
  private static int readyOnSuccess;
  private static int handledOnSuccess;
  private static int handledOnLogin;
  private static int unavailableFailureStep;
  private static int unavailableFailureLogAt;
  private static int index44;
  private static long key44;
  private static long key44Mask;
  private static int index45;
  private static int index45Mask;
  private static long key45;
  private static int unavailableLogArgCount;
  private static int statusFailureStep;
  private static int statusFailureLogAt;
  private static int index46;
  private static long key46;
  private static int index47;
  private static long key47;
  private static int statusLogArgCount;
  private static int index48;
  private static long key48;
  private static long key48Mask;
  private static int index49;
  private static long key49;
  private static long key49Mask;
  private static int index50;
  private static long key50;
  private static long key50Mask;
  private static int jsonErrorLogArgCount;
  private static int index51;
  private static long key51;
  private static int index52;
  private static int index52Mask;
  private static long key52;
  private static int errorLogArgCount;
  private static int index14;
  private static long key14;
  private static long key14Mask;
  private static int index15;
  private static long key15;
  private static long key15Mask;
  private static int index16;
  private static long key16;
  private static long key16Mask;
  private static int index17;
  private static long key17;
  private static long key17Mask;
  private static int index18;
  private static int index18Mask;
  private static long key18;
  private static int index19;
  private static long key19;
  private static int decryptedCount;
  private static int encryptedCount;
  private static long stringKeySeed;

  private static String[] encryptedStrings, decryptedStrings;

  static {
    key0 = Long.reverse(-240298672676624044L);
    index1 = 134217728 >>> 251 | 134217728 << -251;
    key1 = Long.reverse(3362581029219772756L);
    key1Mask = Long.reverse(-3314649325744685056L);
    attemptsLookupId = (67108864 >>> 26 | 67108864 << -26) & ~0;
    index6 = (67108864 >>> 25 | 67108864 << -25) & ~0;
    key6 = Long.reverse(3362581029219772756L);
    key6Mask = Long.reverse(-3314649325744685056L);
    index7 = Integer.reverse(-1073741824);
    key7 = Long.reverse(3362581029219772756L);
    key7Mask = Long.reverse(-3314649325744685056L);
    index8 = (1 >>> 158 | 1 << -158) & ~0;
    key8 = Long.reverse(3362581029219772756L);
    key8Mask = Long.reverse(-3314649325744685056L);
    index5 = Integer.reverse(-1610612736);
    key5 = Long.reverse(3362581029219772756L);
    key5Mask = Long.reverse(-3314649325744685056L);
    enabledDefault = Integer.reverse(0);
    index2 = Integer.reverse(1610612736);
    key2 = Long.reverse(3362581029219772756L);
    key2Mask = Long.reverse(-3314649325744685056L);
    index57 = Integer.reverse(-536870912);
    key57 = Long.reverse(-240298672676624044L);
    index58 = Integer.reverse(268435456);
    key58 = Long.reverse(-240298672676624044L);
    index3 = Integer.reverse(-1879048192);
    key3 = Long.reverse(3362581029219772756L);
    key3Mask = Long.reverse(-3314649325744685056L);
    index4 = Integer.reverse(1342177280);
    key4 = Long.reverse(3362581029219772756L);
    key4Mask = Long.reverse(-3314649325744685056L);
    index10 = (5767168 >>> 243 | 5767168 << ~243 + 1) & ~0;
    key10 = Long.reverse(3362581029219772756L);
    key10Mask = Long.reverse(-3314649325744685056L);
    index11 = Integer.reverse(805306368);
    key11 = Long.reverse(3362581029219772756L);
    key11Mask = Long.reverse(-3314649325744685056L);
    index12 = Integer.reverse(-1342177280);
    index12Mask = -1 >>> 221 | -1 << ~221 + 1;
    key12 = Long.reverse(-240298672676624044L);
    index13 = Integer.reverse(1879048192);
    index13Mask = Integer.reverse(-1);
    key13 = Long.reverse(-240298672676624044L);
    verifyWhenEnabled = Integer.reverse(Integer.MIN_VALUE);
    verifyOtherSession = Integer.reverse(Integer.MIN_VALUE);
    verifySameSession = (0 >>> 222 | 0 << ~222 + 1) & ~0;
    failureThreshold = Integer.reverse(-1073741824);
    verifyAboveThreshold = Integer.reverse(Integer.MIN_VALUE);
    verifyBelowThreshold = 0 >>> 71 | 0 << ~71 + 1;
    index9 = (-1073741821 >>> 30 | -1073741821 << ~30 + 1) & ~0;
    key9 = Long.reverse(3362581029219772756L);
    key9Mask = Long.reverse(-3314649325744685056L);
    retryDelayDefault = Integer.reverse(Integer.MIN_VALUE);
    retryDelayWhenNotReady = 256 >>> 232 | 256 << -232;
    index20 = Integer.reverse(134217728);
    index20Mask = (-1 >>> 46 | -1 << -46) & ~0;
    key20 = Long.reverse(-240298672676624044L);
    retryDivisorDefault = Integer.reverse(503316480);
    retryBase = Integer.reverse(62914560);
    retryLimitFactor = 262144 >>> 144 | 262144 << -144;
    index21 = (17825792 >>> 244 | 17825792 << ~244 + 1) & ~0;
    key21 = Long.reverse(-240298672676624044L);
    retryStep = Integer.reverse(Integer.MIN_VALUE);
    readyAfterRetries = Integer.reverse(0);
    index53 = (18 >>> 224 | 18 << ~224 + 1) & ~0;
    key53 = Long.reverse(-240298672676624044L);
    reachableFailureStep = 512 >>> 41 | 512 << -41;
    reachableFailureLogAt = (67108864 >>> 154 | 67108864 << -154) & ~0;
    index54 = (9961472 >>> 19 | 9961472 << ~19 + 1) & ~0;
    key54 = Long.reverse(3362581029219772756L);
    key54Mask = Long.reverse(-3314649325744685056L);
    missingStatusCode = 0 >>> 134 | 0 << -134;
    index55 = (5242880 >>> 146 | 5242880 << -146) & ~0;
    key55 = Long.reverse(-240298672676624044L);
    reachableLogArgCount = Integer.reverse(0);
    offlineFailureStep = Integer.reverse(Integer.MIN_VALUE);
    offlineFailureLogAt = Integer.reverse(Integer.MIN_VALUE);
    index56 = Integer.reverse(-1476395008);
    key56 = Long.reverse(-240298672676624044L);
    offlineLogArgCount = Integer.reverse(0);
    handledDefault = 0 >>> 194 | 0 << ~194 + 1;
    index22 = Integer.reverse(1744830464);
    key22 = Long.reverse(3362581029219772756L);
    key22Mask = Long.reverse(-3314649325744685056L);
    index23 = (11776 >>> 201 | 11776 << ~201 + 1) & ~0;
    key23 = Long.reverse(3362581029219772756L);
    key23Mask = Long.reverse(-3314649325744685056L);
    index24 = Integer.reverse(402653184);
    index24Mask = (-1 >>> 59 | -1 << ~59 + 1) & ~0;
    key24 = Long.reverse(-240298672676624044L);
    index26 = (3276800 >>> 209 | 3276800 << -209) & ~0;
    key26 = Long.reverse(3362581029219772756L);
    key26Mask = Long.reverse(-3314649325744685056L);
    index25 = 53248 >>> 235 | 53248 << -235;
    key25 = Long.reverse(-240298672676624044L);
    index27 = (113246208 >>> 150 | 113246208 << -150) & ~0;
    index27Mask = -1 >>> 253 | -1 << ~253 + 1;
    key27 = Long.reverse(-240298672676624044L);
    index28 = (448 >>> 36 | 448 << -36) & ~0;
    key28 = Long.reverse(3362581029219772756L);
    key28Mask = Long.reverse(-3314649325744685056L);
    index29 = (58 >>> 1 | 58 << ~1 + 1) & ~0;
    key29 = Long.reverse(3362581029219772756L);
    key29Mask = Long.reverse(-3314649325744685056L);
    index30 = Integer.reverse(2013265920);
    key30 = Long.reverse(-240298672676624044L);
    index31 = (2080374784 >>> 218 | 2080374784 << -218) & ~0;
    key31 = Long.reverse(3362581029219772756L);
    key31Mask = Long.reverse(-3314649325744685056L);
    firstIndex = 0 >>> 110 | 0 << -110;
    index32 = Integer.reverse(67108864);
    key32 = Long.reverse(3362581029219772756L);
    key32Mask = Long.reverse(-3314649325744685056L);
    index33 = Integer.reverse(-2080374784);
    index33Mask = Integer.reverse(-1);
    key33 = Long.reverse(-240298672676624044L);
    index34 = (4456448 >>> 17 | 4456448 << -17) & ~0;
    key34 = Long.reverse(-240298672676624044L);
    index35 = Integer.reverse(-1006632960);
    key35 = Long.reverse(3362581029219772756L);
    key35Mask = Long.reverse(-3314649325744685056L);
    index36 = Integer.reverse(603979776);
    key36 = Long.reverse(3362581029219772756L);
    key36Mask = Long.reverse(-3314649325744685056L);
    index37 = 2424832 >>> 176 | 2424832 << -176;
    key37 = Long.reverse(3362581029219772756L);
    key37Mask = Long.reverse(-3314649325744685056L);
    index38 = Integer.reverse(1677721600);
    key38 = Long.reverse(3362581029219772756L);
    key38Mask = Long.reverse(-3314649325744685056L);
    index39 = 79872 >>> 139 | 79872 << ~139 + 1;
    index39Mask = (-1 >>> 7 | -1 << ~7 + 1) & ~0;
    key39 = Long.reverse(-240298672676624044L);
    index40 = 327680 >>> 237 | 327680 << -237;
    key40 = Long.reverse(3362581029219772756L);
    key40Mask = Long.reverse(-3314649325744685056L);
    index41 = Integer.reverse(-1811939328);
    key41 = Long.reverse(3362581029219772756L);
    key41Mask = Long.reverse(-3314649325744685056L);
    index42 = Integer.reverse(1409286144);
    index42Mask = Integer.reverse(-1);
    key42 = Long.reverse(-240298672676624044L);
    index43 = Integer.reverse(-738197504);
    key43 = Long.reverse(-240298672676624044L);
    recoveredLogArgCount = Integer.reverse(0);
    retryCountReset = (0 >>> 253 | 0 << ~253 + 1) & ~0;
    failureCountReset = Integer.reverse(0);
    readyOnSuccess = 33554432 >>> 25 | 33554432 << -25;
    handledOnSuccess = (16 >>> 100 | 16 << -100) & ~0;
    handledOnLogin = (128 >>> 231 | 128 << ~231 + 1) & ~0;
    unavailableFailureStep = Integer.reverse(Integer.MIN_VALUE);
    unavailableFailureLogAt = 1073741824 >>> 62 | 1073741824 << -62;
    index44 = Integer.reverse(872415232);
    key44 = Long.reverse(3362581029219772756L);
    key44Mask = Long.reverse(-3314649325744685056L);
    index45 = 5760 >>> 39 | 5760 << ~39 + 1;
    index45Mask = -1 >>> 167 | -1 << -167;
    key45 = Long.reverse(-240298672676624044L);
    unavailableLogArgCount = (0 >>> 250 | 0 << ~250 + 1) & ~0;
    statusFailureStep = Integer.reverse(Integer.MIN_VALUE);
    statusFailureLogAt = Integer.reverse(Integer.MIN_VALUE);
    index46 = Integer.reverse(1946157056);
    key46 = Long.reverse(-240298672676624044L);
    index47 = Integer.reverse(-201326592);
    key47 = Long.reverse(-240298672676624044L);
    statusLogArgCount = (0 >>> 170 | 0 << -170) & ~0;
    index48 = 24576 >>> 233 | 24576 << -233;
    key48 = Long.reverse(3362581029219772756L);
    key48Mask = Long.reverse(-3314649325744685056L);
    index49 = Integer.reverse(-1946157056);
    key49 = Long.reverse(3362581029219772756L);
    key49Mask = Long.reverse(-3314649325744685056L);
    index50 = (25600 >>> 169 | 25600 << ~169 + 1) & ~0;
    key50 = Long.reverse(3362581029219772756L);
    key50Mask = Long.reverse(-3314649325744685056L);
    jsonErrorLogArgCount = 0 >>> 220 | 0 << ~220 + 1;
    index51 = Integer.reverse(-872415232);
    key51 = Long.reverse(-240298672676624044L);
    index52 = Integer.reverse(738197504);
    index52Mask = -1 >>> 83 | -1 << -83;
    key52 = Long.reverse(-240298672676624044L);
    errorLogArgCount = Integer.reverse(0);
    index14 = Integer.reverse(-1409286144);
    key14 = Long.reverse(3362581029219772756L);
    key14Mask = Long.reverse(-3314649325744685056L);
    index15 = (1811939328 >>> 153 | 1811939328 << ~153 + 1) & ~0;
    key15 = Long.reverse(3362581029219772756L);
    key15Mask = Long.reverse(-3314649325744685056L);
    index16 = Integer.reverse(-335544320);
    key16 = Long.reverse(3362581029219772756L);
    key16Mask = Long.reverse(-3314649325744685056L);
    index17 = Integer.reverse(469762048);
    key17 = Long.reverse(3362581029219772756L);
    key17Mask = Long.reverse(-3314649325744685056L);
    index18 = 58368 >>> 42 | 58368 << -42;
    index18Mask = Integer.reverse(-1);
    key18 = Long.reverse(-240298672676624044L);
    index19 = Integer.reverse(1543503872);
    key19 = Long.reverse(-240298672676624044L);
    decryptedCount = 1888 >>> 197 | 1888 << ~197 + 1;
    encryptedCount = (61865984 >>> 212 | 61865984 << -212) & ~0;
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    initStrings();
  }

  public int getAttempts() {
    return (Integer) plugin.lookup(attemptsLookupId);
  }

  public <T> T getSettingOr(String setting, T def) {
    Object value = settings.get(decryptSite0(index0, key0) + setting);
    return value != null ? (T) value : def;
  }

  @SuppressWarnings("unchecked")
  public List<String> getStringListOr(List<String> def) {
    return (List<String>) settings.getOrDefault(decryptSite1(index1, key1 ^ key1Mask), def);
  }

  @Generated
  public boolean isReady() {
    return this.ready;
  }

  @Nullable
  public <T> T getSetting(String setting) {
    return getSettingOr(setting, null);
  }

  public boolean shouldVerify() {
    if (isEnabled()) {
      return verifyWhenEnabled != 0;
    } else {
      String session = getSessionId();
      if (session != null) {
        boolean sameAuthor = plugin.getAuthor().equals(session);
        return sameAuthor ? (verifySameSession & 1) != 0 : (verifyOtherSession & 1) != 0;
      } else {
        return failureCount >= failureThreshold ? (verifyAboveThreshold & 1) != 0 : (verifyBelowThreshold & 1) != 0;
      }
    }
  }

  @Nullable
  public String getSessionId() {
    return (String) settings.get(decryptSite2(index2, key2 ^ key2Mask));
  }

  // Looked up by name from bootstrap(); decrypts the string at the given index once and caches it.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long mask = key ^ 0x4bL ^ 0xd4ef7564eac0d5e9L;
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(StringDecoderK.C("", (byte) 25, 67));
      }

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (mask >>> 56);
      for (int n = 1; n < 8; n++) {
        keyBytes[n] = (byte) ((mask << 8 * n) >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);

      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  @Nullable
  public String getMessage() {
    return (String) settings.get(decryptSite57(index57, key57));
  }

  public String getServerMessage() {
    return (String) settings.getOrDefault(decryptSite3(index3, key3 ^ key3Mask), decryptSite4(index4, key4 ^ key4Mask));
  }

  public boolean isEnabled() {
    return (Boolean) settings.getOrDefault(decryptSite5(index5, key5 ^ key5Mask), enabledDefault != 0);
  }

  public BotMode2 getMode() {
    return BotMode2.fromOrdinal((Integer) settings.getOrDefault(decryptSite58(index58, key58), BotMode2.DEFAULT.ordinal()));
  }

  public String getFullUrl() {
    return settings.getOrDefault(decryptSite6(index6, key6 ^ key6Mask), decryptSite7(index7, key7 ^ key7Mask)) + decryptSite8(index8, key8 ^ key8Mask) + getAttempts();
  }

  @Generated
  public ServerConfig(PluginFacade<?> plugin, AccountManager accountManager) {
    this.plugin = plugin;
    this.accountManager = accountManager;
  }

  private static void initStrings() {
    try {
      stringKeySeed = 3068421369756800372L;
      long mask = stringKeySeed ^ 0xd4ef7564eac0d5e9L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (mask >>> 56);
      for (int n = 1; n < 8; n++) {
        keyBytes[n] = (byte) ((mask << 8 * n) >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

      int passes = 1;
      for (int pass = 0; pass < passes; pass++) {
        switch (pass) {
          case 0: {
            encryptedStrings[0] = StringDecoderE.F("", (byte) 44, 70);
            encryptedStrings[1] = BlockDecryptor.B("", (byte) 44, 66);
            encryptedStrings[2] = StringDecoderK.E("", (byte) 44, 69);
            encryptedStrings[3] = BaseDecryptorC.D("", (byte) 44, 68);
            encryptedStrings[4] = StringDecoderK.A("", (byte) 44, 65);
            encryptedStrings[5] = StringDecoderE2.F("", (byte) 44, 70);
            encryptedStrings[6] = StringDecoder1.E("", (byte) 44, 69);
            encryptedStrings[7] = BaseDecryptorC.A("", (byte) 44, 65);
            encryptedStrings[8] = StringDecoder1.B("", (byte) 44, 66);
            encryptedStrings[9] = AlgorithmStrings.F("", (byte) 44, 70);
            encryptedStrings[10] = StringDecoderA2.F("", (byte) 44, 70);
            encryptedStrings[11] = StringDecoderK.E("", (byte) 44, 69);
            encryptedStrings[12] = StringDecoder04.B("", (byte) 44, 66);
            encryptedStrings[13] = CipherStrings.D("", (byte) 44, 68);
            encryptedStrings[14] = StringDecoderE2.E("", (byte) 44, 69);
            encryptedStrings[15] = AlgorithmStrings.A("", (byte) 44, 65);
            encryptedStrings[16] = StringDecoderE2.D("", (byte) 44, 68);
            encryptedStrings[17] = StringDecoderE.A("", (byte) 44, 65);
            encryptedStrings[18] = StringDecoderC.C("", (byte) 44, 67);
            encryptedStrings[19] = StringDecoderE3.A("", (byte) 44, 65);
            encryptedStrings[20] = AlgorithmStrings.B("", (byte) 44, 66);
            encryptedStrings[21] = StringDecoderH.A("", (byte) 44, 65);
            encryptedStrings[22] = StringDecoderK.C("", (byte) 44, 67);
            encryptedStrings[23] = StringDecoder1.E("", (byte) 44, 69);
            encryptedStrings[24] = DescriptorDecoder.E("", (byte) 44, 69);
            encryptedStrings[25] = ErrorStrings.E("", (byte) 44, 69);
            encryptedStrings[26] = StringDecoderB.A("", (byte) 44, 65);
            encryptedStrings[27] = StringDecoderB.D("", (byte) 44, 68);
            encryptedStrings[28] = StringDecoderF2.F("", (byte) 44, 70);
            encryptedStrings[29] = StringDecoderE.B("", (byte) 44, 66);
            encryptedStrings[30] = StringDecoderD.D("", (byte) 44, 68);
            encryptedStrings[31] = BlockDecoder.D("", (byte) 44, 68);
            encryptedStrings[32] = StringDecoderTwo.F("", (byte) 44, 70);
            encryptedStrings[33] = StringDecoderF2.A("", (byte) 44, 65);
            encryptedStrings[34] = StringDecoderE.E("", (byte) 44, 69);
            encryptedStrings[35] = StringDecoderF2.D("", (byte) 44, 68);
            encryptedStrings[36] = StringDecoderH.E("", (byte) 44, 69);
            encryptedStrings[37] = AlgorithmStrings.C("", (byte) 44, 67);
            encryptedStrings[38] = MessageDecoder.E("", (byte) 44, 69);
            encryptedStrings[39] = StringDecoderE2.F("", (byte) 44, 70);
            encryptedStrings[40] = BaseDecryptorC.D("", (byte) 44, 68);
            encryptedStrings[41] = ConfigStrings.D("", (byte) 44, 68);
            encryptedStrings[42] = StringDecoderK.E("", (byte) 44, 69);
            encryptedStrings[43] = StringDecoderC.F("", (byte) 44, 70);
            encryptedStrings[44] = ExceptionMessageDecoder.E("", (byte) 44, 69);
            encryptedStrings[45] = MessageDecoder.C("", (byte) 44, 67);
            encryptedStrings[46] = ErrorStrings.A("", (byte) 44, 65);
            encryptedStrings[47] = StringDecoder4.C("", (byte) 44, 67);
            encryptedStrings[48] = StringDecoderH.A("", (byte) 44, 65);
            encryptedStrings[49] = DescriptorDecoder.F("", (byte) 44, 70);
            encryptedStrings[50] = StringDecoderE3.D("", (byte) 44, 68);
            encryptedStrings[51] = DescriptorDecoder.B("", (byte) 44, 66);
            encryptedStrings[52] = StringDecoder04.D("", (byte) 44, 68);
            encryptedStrings[53] = BlockDecryptor.C("", (byte) 44, 67);
            encryptedStrings[54] = StringDecoderTwo.C("", (byte) 44, 67);
            encryptedStrings[55] = StringDecoderH2.A("", (byte) 44, 65);
            encryptedStrings[56] = StringDecoderA2.A("", (byte) 44, 65);
            encryptedStrings[57] = StringDecoder4.F("", (byte) 44, 70);
            encryptedStrings[58] = BlockDecryptor.C("", (byte) 44, 67);
          }
          break;

          case 1: {
            encryptedStrings[0] = BlockDecoder.B("", (byte) 44, 66);
            encryptedStrings[1] = StringDecoderD2.C("", (byte) 44, 67);
            encryptedStrings[2] = StringDecoderC2.D("", (byte) 44, 68);
            encryptedStrings[3] = BlockDecryptor.C("", (byte) 44, 67);
            encryptedStrings[4] = BlockDecryptor.D("", (byte) 44, 68);
            encryptedStrings[5] = StringDecoderE.E("", (byte) 44, 69);
            encryptedStrings[6] = StringDecoder04.D("", (byte) 44, 68);
            encryptedStrings[7] = StringDecoderC2.F("", (byte) 44, 70);
            encryptedStrings[8] = BaseDecryptorC.D("", (byte) 44, 68);
            encryptedStrings[9] = BaseDecryptorC.E("", (byte) 44, 69);
            encryptedStrings[10] = StringDecoderE2.C("", (byte) 44, 67);
            encryptedStrings[11] = CipherStrings.E("", (byte) 44, 69);
            encryptedStrings[12] = StringDecoderE2.D("", (byte) 44, 68);
            encryptedStrings[13] = StringDecoderH2.D("", (byte) 44, 68);
            encryptedStrings[14] = ConfigStrings.C("", (byte) 44, 67);
            encryptedStrings[15] = ConfigStrings.F("", (byte) 44, 70);
            encryptedStrings[16] = StringDecoderK.C("", (byte) 44, 67);
            encryptedStrings[17] = ExceptionMessageDecoder.F("", (byte) 44, 70);
            encryptedStrings[18] = StringDecoderK.E("", (byte) 44, 69);
            encryptedStrings[19] = ErrorStrings.C("", (byte) 44, 67);
            encryptedStrings[20] = StringDecoderE3.C("", (byte) 44, 67);
            encryptedStrings[21] = StringDecoderE.E("", (byte) 44, 69);
            encryptedStrings[22] = StringDecoderH2.A("", (byte) 44, 65);
            encryptedStrings[23] = StringDecoderE2.B("", (byte) 44, 66);
            encryptedStrings[24] = ExceptionMessageDecoder.F("", (byte) 44, 70);
            encryptedStrings[25] = StringDecoder1.C("", (byte) 44, 67);
            encryptedStrings[26] = StringDecoderE.A("", (byte) 44, 65);
            encryptedStrings[27] = StringDecoderH2.D("", (byte) 44, 68);
            encryptedStrings[28] = StringDecoderTwo.F("", (byte) 44, 70);
            encryptedStrings[29] = StringDecoderH2.F("", (byte) 44, 70);
            encryptedStrings[30] = AlgorithmStrings.A("", (byte) 44, 65);
            encryptedStrings[31] = StringDecoderE2.F("", (byte) 44, 70);
            encryptedStrings[32] = DescriptorDecoder.C("", (byte) 44, 67);
            encryptedStrings[33] = DescriptorDecoder.E("", (byte) 44, 69);
            encryptedStrings[34] = StringDecoderC2.B("", (byte) 44, 66);
            encryptedStrings[35] = ExceptionMessageDecoder.C("", (byte) 44, 67);
            encryptedStrings[36] = StringDecoderH.C("", (byte) 44, 67);
            encryptedStrings[37] = BlockDecryptor.E("", (byte) 44, 69);
            encryptedStrings[38] = StringDecoderD.E("", (byte) 44, 69);
            encryptedStrings[39] = MessageDecoder.E("", (byte) 44, 69);
            encryptedStrings[40] = StringDecoderH2.A("", (byte) 44, 65);
            encryptedStrings[41] = DescriptorDecoder.A("", (byte) 44, 65);
            encryptedStrings[42] = StringDecoderTwo.E("", (byte) 44, 69);
            encryptedStrings[43] = StringDecoderH.E("", (byte) 44, 69);
            encryptedStrings[44] = StringDecoder04.B("", (byte) 44, 66);
            encryptedStrings[45] = StringDecoderH2.E("", (byte) 44, 69);
            encryptedStrings[46] = TextDecoder.D("", (byte) 44, 68);
            encryptedStrings[47] = StringDecoderA2.E("", (byte) 44, 69);
            encryptedStrings[48] = BlockDecoder.D("", (byte) 44, 68);
            encryptedStrings[49] = ConfigStrings.C("", (byte) 44, 67);
            encryptedStrings[50] = StringDecoderD.A("", (byte) 44, 65);
            encryptedStrings[51] = BlockDecoder.F("", (byte) 44, 70);
            encryptedStrings[52] = StringDecoder04.D("", (byte) 44, 68);
            encryptedStrings[53] = AlgorithmStrings.D("", (byte) 44, 68);
            encryptedStrings[54] = StringDecoderH.B("", (byte) 44, 66);
            encryptedStrings[55] = StringDecoder04.E("", (byte) 44, 69);
            encryptedStrings[56] = StringDecoder1.D("", (byte) 44, 68);
            encryptedStrings[57] = StringDecoderH2.B("", (byte) 44, 66);
            encryptedStrings[58] = DescriptorDecoder.E("", (byte) 44, 69);
          }
          break;

          case 2: {
            encryptedStrings[0] = StringDecoderA2.F("", (byte) 44, 70);
          }
          break;

          case 4: {
            encryptedStrings[0] = StringDecoderC2.E("", (byte) 44, 69);
          }
          break;

          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  int getRetryDelay() {
    return ready ? (Integer) settings.getOrDefault(decryptSite9(index9, key9 ^ key9Mask), retryDelayDefault) : retryDelayWhenNotReady;
  }

  public String getServerAddress() {
    String address = (String) settings.getOrDefault(decryptSite10(index10, key10 ^ key10Mask), decryptSite11(index11, key11 ^ key11Mask));
    if (address == null || address.isEmpty()) {
      BotMode2 mode = getMode();
      address = decryptSite12(index12 & index12Mask, key12) + plugin.getName() + decryptSite13(index13 & index13Mask, key13) + mode.getId();
    }
    return address;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static Object bootstrap(MethodHandles.Lookup lookup, String methodOrig, MethodType methodType) {
    try {
      MethodHandle handle = lookup.findStatic(ServerConfig.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.E("", (byte) 32, 69), ServerConfig.class.getClassLoader()));
      return new MutableCallSite(handle.asType(methodType));
    } catch (Exception ex) {
      throw new RuntimeException(ErrorStrings.A("", (byte) 32, 65) + methodOrig + StringDecoderA.A("", (byte) 32, 65) + methodType.toString(), ex);
    }
  }

  @Override
  @Generated
  public String toString() {
    return decryptSite14(index14, key14 ^ key14Mask) + this.settings + decryptSite15(index15, key15 ^ key15Mask) + this.accountManager + decryptSite16(index16, key16 ^ key16Mask) + isReady()
        + decryptSite17(index17, key17 ^ key17Mask) + this.failureCount + decryptSite18(index18 & index18Mask, key18) + this.retryCount + decryptSite19(index19, key19);
  }

  private void scheduleRetry() {
    int countOfProfiles = this.accountManager.getProfile().getOrDefault(decryptSite20(index20 & index20Mask, key20), Integer.valueOf(retryDivisorDefault)).intValue();
    int divisor = retryBase / countOfProfiles;
    int maxRetries = divisor * retryLimitFactor;
    int retryDelay = getSettingOr(decryptSite21(index21, key21), Integer.valueOf(divisor)).intValue();
    if (retryDelay < 0 || retryDelay > maxRetries) {
      retryDelay = divisor;
    }

    if (retryCount <= retryDelay && (retryCount += retryStep) >= retryDelay) {
      this.ready = readyAfterRetries != 0;
    }
  }

  public void handleResponse(StringDecryptor2 response) {
    if (response != null && response.isSuccess() && response.getBody() != null) {
      int handled = handledDefault;
      int mode = response.getMode();
      try {
        switch (mode) {
          case 200: {
            String body = response.getBody();
            JSONObject payload = new JSONObject(body);
            this.settings.clear();
            this.settings.put(decryptSite22(index22, key22 ^ key22Mask), payload.getString(decryptSite23(index23, key23 ^ key23Mask)));

            SignatureVerifier verifier = this.accountManager.getCredentials();
            if (verifier == null) {
              throw new IllegalStateException();
            }
            byte[] salt = this.accountManager.getSalt();
            if (!verifier.verify(payload, body, salt)) {
              return;
            }

            PersistentByteStore bytes = this.plugin.getSettings().getByteStore();
            byte[] savedSalt = bytes.getBytes(decryptSite24(index24 & index24Mask, key24));
            if (savedSalt == null || !Arrays.equals(salt, savedSalt)) {
              bytes.putBytes(decryptSite26(index26, key26 ^ key26Mask), salt).edit(decryptSite25(index25, key25), ResourceCodec.buildBytes(output -> output.writeLong(System.currentTimeMillis()))).save();
            }

            if (payload.has(decryptSite27(index27 & index27Mask, key27))) {
              JSONObject values = payload.getJSONObject(decryptSite28(index28, key28 ^ key28Mask));
              for (String key : (Set<String>) values.keySet()) {
                this.settings.put(decryptSite29(index29, key29 ^ key29Mask) + key, values.get(key));
              }
              if (getRetryDelay() == 0) {
                this.accountManager.restart();
              }
            }

            if (payload.has(decryptSite30(index30, key30))) {
              JSONArray ids = payload.getJSONArray(decryptSite31(index31, key31 ^ key31Mask));
              String[] data = new String[ids.length()];
              for (int i = firstIndex; i < ids.length(); i++) {
                data[i] = decryptSite32(index32, key32 ^ key32Mask) + ids.getString(i);
              }
              this.settings.put(decryptSite33(index33 & index33Mask, key33), ReadOnlyList.of(data));
            }

            JSONObject serverCfg = payload.getJSONObject(decryptSite34(index34, key34));
            if (serverCfg.has(decryptSite35(index35, key35 ^ key35Mask))) {
              this.settings.put(decryptSite36(index36, key36 ^ key36Mask), serverCfg.getBoolean(decryptSite37(index37, key37 ^ key37Mask)));
            }

            JSONObject defaults = serverCfg.getJSONObject(decryptSite38(index38, key38 ^ key38Mask));
            for (String key : (Set<String>) defaults.keySet()) {
              this.settings.put(decryptSite39(index39 & index39Mask, key39) + key, defaults.get(key));
            }

            if (serverCfg.has(decryptSite40(index40, key40 ^ key40Mask))) {
              JSONObject built = serverCfg.getJSONObject(decryptSite41(index41, key41 ^ key41Mask));
              for (String key : (Set<String>) built.keySet()) {
                this.settings.put(decryptSite42(index42 & index42Mask, key42) + key, built.get(key));
              }
            }

            if (this.retryCount > 0) {
              AppLogger.info(decryptSite43(index43, key43), new Object[recoveredLogArgCount]);
            }

            this.retryCount = (byte) retryCountReset;
            this.failureCount = (byte) failureCountReset;
            this.ready = readyOnSuccess != 0;
            handled = handledOnSuccess;
            return;
          }
          case 401:
            this.accountManager.clearCredentials();
            break;
          case 403:
            break;
          case 503:
            // Without debug output, only log when the previous failure count hits the configured value
            if (!Assertions.isEnabled()) {
              byte previousFailures = this.failureCount;
              this.failureCount = (byte) (previousFailures + unavailableFailureStep);
              if (previousFailures != unavailableFailureLogAt) {
                return;
              }
            }
            AppLogger.error(decryptSite44(index44, key44 ^ key44Mask) + mode + decryptSite45(index45 & index45Mask, key45), new Object[unavailableLogArgCount]);
            return;
          default:
            if (!Assertions.isEnabled()) {
              byte previousFailures = this.failureCount;
              this.failureCount = (byte) (previousFailures + statusFailureStep);
              if (previousFailures != statusFailureLogAt) {
                return;
              }
            }
            AppLogger.warn(decryptSite46(index46, key46) + mode + decryptSite47(index47, key47), new Object[statusLogArgCount]);
            return;
        }
        if (this.accountManager.login()) {
          this.accountManager.save();
          handled = handledOnLogin;
        }
      } catch (JSONException ex) {
        AppLogger.warn(decryptSite48(index48, key48 ^ key48Mask) + mode + decryptSite49(index49, key49 ^ key49Mask) + ex.getLocalizedMessage() + decryptSite50(index50, key50 ^ key50Mask), new Object[jsonErrorLogArgCount]);
        return;
      } catch (Exception ex) {
        if (ex instanceof IllegalStateException && decryptSite51(index51, key51).equals(ex.getMessage())) {
          return;
        }
        AppLogger.error(decryptSite52(index52 & index52Mask, key52), ex, new Object[errorLogArgCount]);
        return;
      } finally {
        if (handled == 0) {
          scheduleRetry();
        }
      }
      return;
    }
    try {
      if (ArchiveWriterFactory.getInstance().request(decryptSite53(index53, key53)).isSuccess()) {
        if (!Assertions.isEnabled()) {
          byte previousFailures = this.failureCount;
          this.failureCount = (byte) (previousFailures + reachableFailureStep);
          if (previousFailures != reachableFailureLogAt) {
            return;
          }
        }
        AppLogger.warn(decryptSite54(index54, key54 ^ key54Mask) + (response != null ? response.getMode() : missingStatusCode) + decryptSite55(index55, key55), new Object[reachableLogArgCount]);
      } else {
        if (!Assertions.isEnabled()) {
          byte previousFailures = this.failureCount;
          this.failureCount = (byte) (previousFailures + offlineFailureStep);
          if (previousFailures != offlineFailureLogAt) {
            return;
          }
        }
        AppLogger.warn(decryptSite56(index56, key56), new Object[offlineLogArgCount]);
      }
    } finally {
      scheduleRetry();
    }
  }

  // Links the call site for one encrypted string through bootstrap() on first use and caches it.
  private static String decryptSite0(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ServerConfig.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType decryptType() {
    Class<?>[] types = {int.class, long.class};
    return MethodType.methodType(String.class, types);
  }

  private static String decryptSite1(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite2(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite3(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite4(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite5(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite6(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite7(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite8(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite9(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite10(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite11(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite12(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite13(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite14(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite15(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite16(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite17(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite18(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite19(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite20(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite21(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite22(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite23(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite24(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(25, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite25(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite26(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(27, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite27(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(28, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite28(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(29, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite29(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(30, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite30(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(31, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite31(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(32, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite32(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(33, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite33(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite34(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(35, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite35(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(36, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite36(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(37, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite37(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(38, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite38(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(39, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite39(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(40, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite40(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(41, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite41(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(42, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite42(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(43, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite43(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(44);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(44, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite44(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(45, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite45(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(46);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(46, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite46(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(47);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(47, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite47(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(48);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(48, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(48, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite48(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(49);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(49, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite49(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(50);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(50, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite50(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(51);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(51, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite51(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(52);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(52, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite52(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(53);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(53, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(53, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite53(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(54);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(54, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(54, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite54(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(55);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(55, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(55, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite55(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(56);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(56, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite56(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(57);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(57, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(57, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite57(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(58);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(58, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptSite58(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(59);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(59, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(60);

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
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
