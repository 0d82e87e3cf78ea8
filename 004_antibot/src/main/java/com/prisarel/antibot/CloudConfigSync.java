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

public class CloudConfigSync {

  private static int errorLogAt;
  private static long stringSite3KeyMask;
  private static int stringSite0Index = (0 >>> 207 | 0 << -207) & ~0;
  private static int stringSite15Index;
  private static long stringSite31Key;
  private static long stringSite7Key;
  private static int stringSite33Index;
  private static int retryWhenEnabled;
  private static long stringSite51Key;
  private static int stringSite12Index;
  private static long stringSite9Key;
  private static String[] encodedStrings;
  private static int stringSite16Index;
  private static int stringSite2Index;
  private boolean verified;
  private static int stringSite41Index;
  private static int stringSite49Index;
  private static int errorStep;
  private static long stringSite32KeyMask;
  private static int stringSite35IndexMask;
  private static long stringSite57Key;
  private static int stringSite57IndexMask;
  private static int unreachableStep;
  private static int decodedStringCount;
  private static int retryOnSaltMatch;
  private static long stringSite21Key;
  private static int stringSite22Index;
  private static int stringSite25Index;
  private static long stringSite14Key;
  private static int stringSite15IndexMask;
  private static int stringSite52Index;
  private static long stringSite48Key;
  private static int retryWindow;
  private static int unavailableLogAt;
  private static int failureCountReset;
  private static int failureLimit;
  private static long stringSite42Key;
  private static long stringSite33Key;
  private static long stringSite27Key;
  private static int stringSite1IndexMask;
  private static long stringSite30Key;
  private static int stringSite57Index;
  private static long stringSite0KeyMask;
  private static int stringSite42Index;
  private static int stringSite23Index;
  private static int verifiedOnSuccess;
  private static int stringSite24Index;
  private static int retryCountReset;
  private static long stringSite6Key;
  private static long stringSite44Key;
  private static int handledOnDeactivate;
  private static long stringSite33KeyMask;
  private static int listStartIndex;
  private static int stringSite13Index;
  private static int stringSite44Index;
  private static int retryOnSaltMismatch;
  private static int stringSite46IndexMask;
  private static int stringSite30Index;
  private static long stringSite2Key;
  private static int unverifiedFlag;
  private static long stringSite46Key;
  private static int retryIntervalDefault;
  private static long stringSite39Key;
  private static long stringSite17KeyMask;
  private static int stringSite23IndexMask;
  private static long stringSite0Key = Long.reverse(-8837923661674837898L);
  private static int stringSite17Index;
  private static int offlineStep;
  private static long stringSite11Key;
  private final HashMap<String, Object> values = new HashMap<>();
  private static int encodedStringCount;
  private static long stringSite11KeyMask;
  private static long stringSite32Key;
  private static int unreachableLogAt;
  private static int stringSite32Index;
  private static int stringSite49IndexMask;
  private static long stringSite56Key;
  private static long stringSite40Key;
  private static int stringSite54IndexMask;
  private static int stringSite8Index;
  private static long stringSite34Key;
  private static int stringSite19Index;
  private static int stringSite20Index;
  private static int stringSite31Index;
  private static long stringSite49Key;
  private static int stringSite39Index;
  private static int stringSite19IndexMask;
  private static long stringSite37Key;
  private static int intervalOption;
  private static int retryAboveLimit;
  private static int offlineLogAt;
  private static long stringSite16Key;
  private static int stringSite50Index;
  private static long stringSite43KeyMask;
  private final BotPlugin<?> context;
  private static long stringSite8Key;
  private static long stringSite47Key;
  private static int stringSite35Index;
  private static long stringSite43Key;
  private static long stringSite45Key;
  private static int stringSite28IndexMask;
  private static long stringSite29KeyMask;
  private static long stringSite22Key;
  private static long stringSite34KeyMask;
  private static long stringSite1Key;
  private static int stringSite3Index;
  private static long stringSite26Key;
  private static int stringSite21Index;
  private static int stringSite48Index;
  private static long stringSite41KeyMask;
  private static int stringSite4Index;
  private static long stringSite24Key;
  private static int thresholdUnverified;
  private static int stringSite38Index;
  private static long stringSite31KeyMask;
  private static int stringSite56Index;
  private static long stringSite42KeyMask;
  private static int enabledDefault;
  private static int missingStatus;
  private static int stringSite51Index;
  private static int stringSite46Index;
  private static long stringSite23Key;
  private static long stringSite52Key;
  private static long stringSite29Key;
  private static int handledDefault;
  private static int thresholdDefault;
  private static long stringSite56KeyMask;
  private static long stringSite27KeyMask;
  private static long stringSite51KeyMask;
  private static long stringSite5Key;
  private static int stringSite9Index;
  private static long stringSite3Key;
  private static long stringSite45KeyMask;
  private static int stringSite30IndexMask;
  private static long stringSite4Key;
  private static long stringSite35Key;
  private static long stringSite17Key;
  private static int stringSite2IndexMask;
  private byte failureCount;
  private static int retryStep;
  private static int handledOnSuccess;
  private static long stringSite24KeyMask;
  private static long stringSite15Key;
  private static long stringSite22KeyMask;
  private static long stringSite28Key;
  private static long stringSite7KeyMask;
  private static int stringSite37IndexMask;
  private static int stringSite54Index;
  private static long stringSite19Key;
  private static long stringSite26KeyMask;
  private static long stringSite13Key;
  private static int stringSite18Index;
  private static long stringSite18KeyMask;
  private static int stringSite12IndexMask;
  private byte retryCount;
  private static int stringSite29Index;
  private static long stringSite54Key;
  private static int stringSite53Index;
  private static long stringSite18Key;
  private static String[] decodedStrings;
  private static int stringSite14Index;
  private static int stringSite47Index;
  private static int stringSite26Index;
  private static long stringSite55Key;
  private static int stringSite37Index;
  private static int stringSite34Index;
  private static int stringSite45Index;
  private static int stringSite6Index;
  private static int stringSite40Index;
  private static int stringSite11Index;
  private static long stringSite21KeyMask;
  private static long stringSite20Key;
  private static int retryLimitFactor;
  private static long stringSite8KeyMask;
  private static int stringSite5Index;
  private static int stringSite28Index;
  private static long stringSite38Key;
  private static long stringSite52KeyMask;
  private static int stringSite5IndexMask;
  private static int stringSite39IndexMask;
  private static long stringSite25Key;
  private static int retryBelowLimit;
  private static int stringSite10Index;
  private static long stringSite10Key;
  private static long stringSite41Key;
  private static int stringSite55Index;
  private static long stringSite44KeyMask;
  private static long stringSite36Key;
  private static long stringSite38KeyMask;
  private static int stringSite27Index;
  private static int stringSite1Index;
  private static long stringSite53Key;
  private static long stringSite50Key;
  private static long stringSite20KeyMask;
  private static int stringSite10IndexMask;
  private static long stringSite12Key;
  private static int stringSite16IndexMask;
  private static int stringSite36Index;
  private static int stringSite43Index;
  private static int unavailableStep;
  private static long stringKeySeed;
  private static int stringSite50IndexMask;
  private static int stringSite7Index;
  private final AntiBotStrings session;

  static {
    stringSite0KeyMask = Long.reverse(-5476377146882523136L);
    stringSite17Index = (16 >>> 4 | 16 << -4) & ~0;
    stringSite17Key = Long.reverse(-8837923661674837898L);
    stringSite17KeyMask = Long.reverse(-5476377146882523136L);
    intervalOption = (1024 >>> 170 | 1024 << -170) & ~0;
    stringSite9Index = (16777216 >>> 183 | 16777216 << ~183 + 1) & ~0;
    stringSite9Key = Long.reverse(3555982512848767094L);
    stringSite10Index = (3145728 >>> 20 | 3145728 << -20) & ~0;
    stringSite10IndexMask = Integer.reverse(-1);
    stringSite10Key = Long.reverse(3555982512848767094L);
    stringSite11Index = (2097152 >>> 243 | 2097152 << ~243 + 1) & ~0;
    stringSite11Key = Long.reverse(-8837923661674837898L);
    stringSite11KeyMask = Long.reverse(-5476377146882523136L);
    stringSite14Index = Integer.reverse(-1610612736);
    stringSite14Key = Long.reverse(3555982512848767094L);
    enabledDefault = (0 >>> 70 | 0 << ~70 + 1) & ~0;
    stringSite15Index = 100663296 >>> 88 | 100663296 << -88;
    stringSite15IndexMask = Integer.reverse(-1);
    stringSite15Key = Long.reverse(3555982512848767094L);
    stringSite1Index = Integer.reverse(-536870912);
    stringSite1IndexMask = Integer.reverse(-1);
    stringSite1Key = Long.reverse(3555982512848767094L);
    stringSite8Index = Integer.reverse(268435456);
    stringSite8Key = Long.reverse(-8837923661674837898L);
    stringSite8KeyMask = Long.reverse(-5476377146882523136L);
    stringSite2Index = (9437184 >>> 84 | 9437184 << ~84 + 1) & ~0;
    stringSite2IndexMask = Integer.reverse(-1);
    stringSite2Key = Long.reverse(3555982512848767094L);
    stringSite3Index = Integer.reverse(1342177280);
    stringSite3Key = Long.reverse(-8837923661674837898L);
    stringSite3KeyMask = Long.reverse(-5476377146882523136L);
    stringSite4Index = Integer.reverse(-805306368);
    stringSite4Key = Long.reverse(3555982512848767094L);
    stringSite5Index = Integer.reverse(805306368);
    stringSite5IndexMask = Integer.reverse(-1);
    stringSite5Key = Long.reverse(3555982512848767094L);
    stringSite6Index = 1664 >>> 39 | 1664 << ~39 + 1;
    stringSite6Key = Long.reverse(3555982512848767094L);
    stringSite7Index = Integer.reverse(1879048192);
    stringSite7Key = Long.reverse(-8837923661674837898L);
    stringSite7KeyMask = Long.reverse(-5476377146882523136L);
    retryWhenEnabled = (512 >>> 233 | 512 << ~233 + 1) & ~0;
    retryOnSaltMismatch = (16777216 >>> 152 | 16777216 << ~152 + 1) & ~0;
    retryOnSaltMatch = (0 >>> 236 | 0 << ~236 + 1) & ~0;
    failureLimit = 3145728 >>> 20 | 3145728 << ~20 + 1;
    retryAboveLimit = 32 >>> 101 | 32 << ~101 + 1;
    retryBelowLimit = Integer.reverse(0);
    stringSite16Index = (503316480 >>> 217 | 503316480 << ~217 + 1) & ~0;
    stringSite16IndexMask = (-1 >>> 247 | -1 << -247) & ~0;
    stringSite16Key = Long.reverse(3555982512848767094L);
    thresholdDefault = 268435456 >>> 156 | 268435456 << -156;
    thresholdUnverified = Integer.reverse(Integer.MIN_VALUE);
    stringSite12Index = Integer.reverse(134217728);
    stringSite12IndexMask = -1 >>> 134 | -1 << -134;
    stringSite12Key = Long.reverse(3555982512848767094L);
    retryIntervalDefault = -1073741821 >>> 27 | -1073741821 << -27;
    retryWindow = 31457280 >>> 47 | 31457280 << -47;
    retryLimitFactor = (33554432 >>> 55 | 33554432 << -55) & ~0;
    stringSite13Index = 34 >>> 129 | 34 << -129;
    stringSite13Key = Long.reverse(3555982512848767094L);
    retryStep = Integer.reverse(Integer.MIN_VALUE);
    unverifiedFlag = (0 >>> 69 | 0 << ~69 + 1) & ~0;
    stringSite54Index = Integer.reverse(1207959552);
    stringSite54IndexMask = (-1 >>> 167 | -1 << ~167 + 1) & ~0;
    stringSite54Key = Long.reverse(3555982512848767094L);
    offlineStep = Integer.reverse(Integer.MIN_VALUE);
    offlineLogAt = Integer.reverse(Integer.MIN_VALUE);
    stringSite55Index = 79691776 >>> 150 | 79691776 << -150;
    stringSite55Key = Long.reverse(3555982512848767094L);
    missingStatus = Integer.reverse(0);
    stringSite56Index = (10485760 >>> 147 | 10485760 << -147) & ~0;
    stringSite56Key = Long.reverse(-8837923661674837898L);
    stringSite56KeyMask = Long.reverse(-5476377146882523136L);
    unreachableStep = 1 >>> 224 | 1 << ~224 + 1;
    unreachableLogAt = Integer.reverse(Integer.MIN_VALUE);
    stringSite57Index = 21504 >>> 202 | 21504 << ~202 + 1;
    stringSite57IndexMask = Integer.reverse(-1);
    stringSite57Key = Long.reverse(3555982512848767094L);
    handledDefault = (0 >>> 139 | 0 << -139) & ~0;
    stringSite24Index = 88 >>> 194 | 88 << -194;
    stringSite24Key = Long.reverse(-8837923661674837898L);
    stringSite24KeyMask = Long.reverse(-5476377146882523136L);
    stringSite25Index = Integer.reverse(-402653184);
    stringSite25Key = Long.reverse(3555982512848767094L);
    stringSite26Index = 3 >>> 93 | 3 << ~93 + 1;
    stringSite26Key = Long.reverse(-8837923661674837898L);
    stringSite26KeyMask = Long.reverse(-5476377146882523136L);
    stringSite27Index = (100 >>> 34 | 100 << ~34 + 1) & ~0;
    stringSite27Key = Long.reverse(-8837923661674837898L);
    stringSite27KeyMask = Long.reverse(-5476377146882523136L);
    stringSite28Index = 53248 >>> 235 | 53248 << ~235 + 1;
    stringSite28IndexMask = Integer.reverse(-1);
    stringSite28Key = Long.reverse(3555982512848767094L);
    stringSite29Index = Integer.reverse(-671088640);
    stringSite29Key = Long.reverse(-8837923661674837898L);
    stringSite29KeyMask = Long.reverse(-5476377146882523136L);
    stringSite30Index = Integer.reverse(939524096);
    stringSite30IndexMask = -1 >>> 21 | -1 << ~21 + 1;
    stringSite30Key = Long.reverse(3555982512848767094L);
    stringSite31Index = Integer.reverse(-1207959552);
    stringSite31Key = Long.reverse(-8837923661674837898L);
    stringSite31KeyMask = Long.reverse(-5476377146882523136L);
    stringSite32Index = Integer.reverse(2013265920);
    stringSite32Key = Long.reverse(-8837923661674837898L);
    stringSite32KeyMask = Long.reverse(-5476377146882523136L);
    stringSite33Index = 1040187392 >>> 57 | 1040187392 << -57;
    stringSite33Key = Long.reverse(-8837923661674837898L);
    stringSite33KeyMask = Long.reverse(-5476377146882523136L);
    listStartIndex = (0 >>> 124 | 0 << ~124 + 1) & ~0;
    stringSite34Index = Integer.reverse(67108864);
    stringSite34Key = Long.reverse(-8837923661674837898L);
    stringSite34KeyMask = Long.reverse(-5476377146882523136L);
    stringSite35Index = 4224 >>> 103 | 4224 << -103;
    stringSite35IndexMask = Integer.reverse(-1);
    stringSite35Key = Long.reverse(3555982512848767094L);
    stringSite36Index = Integer.reverse(1140850688);
    stringSite36Key = Long.reverse(3555982512848767094L);
    stringSite37Index = Integer.reverse(-1006632960);
    stringSite37IndexMask = (-1 >>> 62 | -1 << ~62 + 1) & ~0;
    stringSite37Key = Long.reverse(3555982512848767094L);
    stringSite38Index = Integer.reverse(603979776);
    stringSite38Key = Long.reverse(-8837923661674837898L);
    stringSite38KeyMask = Long.reverse(-5476377146882523136L);
    stringSite39Index = Integer.reverse(-1543503872);
    stringSite39IndexMask = Integer.reverse(-1);
    stringSite39Key = Long.reverse(3555982512848767094L);
    stringSite40Index = (805306369 >>> 59 | 805306369 << ~59 + 1) & ~0;
    stringSite40Key = Long.reverse(3555982512848767094L);
    stringSite41Index = (2496 >>> 70 | 2496 << ~70 + 1) & ~0;
    stringSite41Key = Long.reverse(-8837923661674837898L);
    stringSite41KeyMask = Long.reverse(-5476377146882523136L);
    stringSite42Index = (10 >>> 222 | 10 << -222) & ~0;
    stringSite42Key = Long.reverse(-8837923661674837898L);
    stringSite42KeyMask = Long.reverse(-5476377146882523136L);
    stringSite43Index = Integer.reverse(-1811939328);
    stringSite43Key = Long.reverse(-8837923661674837898L);
    stringSite43KeyMask = Long.reverse(-5476377146882523136L);
    stringSite44Index = 5505024 >>> 81 | 5505024 << -81;
    stringSite44Key = Long.reverse(-8837923661674837898L);
    stringSite44KeyMask = Long.reverse(-5476377146882523136L);
    stringSite45Index = Integer.reverse(-738197504);
    stringSite45Key = Long.reverse(-8837923661674837898L);
    stringSite45KeyMask = Long.reverse(-5476377146882523136L);
    retryCountReset = (0 >>> 57 | 0 << ~57 + 1) & ~0;
    failureCountReset = (0 >>> 7 | 0 << -7) & ~0;
    verifiedOnSuccess = 2 >>> 65 | 2 << -65;
    handledOnSuccess = Integer.reverse(Integer.MIN_VALUE);
    handledOnDeactivate = 536870912 >>> 29 | 536870912 << ~29 + 1;
    unavailableStep = (128 >>> 135 | 128 << -135) & ~0;
    unavailableLogAt = 2048 >>> 75 | 2048 << -75;
    stringSite46Index = Integer.reverse(872415232);
    stringSite46IndexMask = -1 >>> 251 | -1 << ~251 + 1;
    stringSite46Key = Long.reverse(3555982512848767094L);
    stringSite47Index = 1073741835 >>> 222 | 1073741835 << ~222 + 1;
    stringSite47Key = Long.reverse(3555982512848767094L);
    errorStep = Integer.reverse(Integer.MIN_VALUE);
    errorLogAt = (268435456 >>> 252 | 268435456 << -252) & ~0;
    stringSite48Index = Integer.reverse(1946157056);
    stringSite48Key = Long.reverse(3555982512848767094L);
    stringSite49Index = (6160384 >>> 17 | 6160384 << ~17 + 1) & ~0;
    stringSite49IndexMask = -1 >>> 165 | -1 << ~165 + 1;
    stringSite49Key = Long.reverse(3555982512848767094L);
    stringSite50Index = Integer.reverse(201326592);
    stringSite50IndexMask = -1 >>> 80 | -1 << -80;
    stringSite50Key = Long.reverse(3555982512848767094L);
    stringSite51Index = 1568 >>> 165 | 1568 << ~165 + 1;
    stringSite51Key = Long.reverse(-8837923661674837898L);
    stringSite51KeyMask = Long.reverse(-5476377146882523136L);
    stringSite52Index = Integer.reverse(1275068416);
    stringSite52Key = Long.reverse(-8837923661674837898L);
    stringSite52KeyMask = Long.reverse(-5476377146882523136L);
    stringSite53Index = -1073741812 >>> 30 | -1073741812 << -30;
    stringSite53Key = Long.reverse(3555982512848767094L);
    stringSite18Index = 6656 >>> 199 | 6656 << ~199 + 1;
    stringSite18Key = Long.reverse(-8837923661674837898L);
    stringSite18KeyMask = Long.reverse(-5476377146882523136L);
    stringSite19Index = (-738197504 >>> 122 | -738197504 << -122) & ~0;
    stringSite19IndexMask = Integer.reverse(-1);
    stringSite19Key = Long.reverse(3555982512848767094L);
    stringSite20Index = (3538944 >>> 208 | 3538944 << -208) & ~0;
    stringSite20Key = Long.reverse(-8837923661674837898L);
    stringSite20KeyMask = Long.reverse(-5476377146882523136L);
    stringSite21Index = 880 >>> 164 | 880 << ~164 + 1;
    stringSite21Key = Long.reverse(-8837923661674837898L);
    stringSite21KeyMask = Long.reverse(-5476377146882523136L);
    stringSite22Index = (7340032 >>> 49 | 7340032 << -49) & ~0;
    stringSite22Key = Long.reverse(-8837923661674837898L);
    stringSite22KeyMask = Long.reverse(-5476377146882523136L);
    stringSite23Index = 58368 >>> 234 | 58368 << ~234 + 1;
    stringSite23IndexMask = Integer.reverse(-1);
    stringSite23Key = Long.reverse(3555982512848767094L);
    decodedStringCount = 232 >>> 98 | 232 << ~98 + 1;
    encodedStringCount = 1856 >>> 69 | 1856 << -69;
    decodedStrings = new String[decodedStringCount];
    encodedStrings = new String[encodedStringCount];
    initStrings();
  }

  public <T> T get(String key, T fallback) {
    Object object = this.values.get(CloudConfigSync.stringSite0(stringSite0Index, stringSite0Key ^ stringSite0KeyMask) + key);
    return object != null ? (T) object : fallback;
  }

  private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType type) {
    try {
      return new MutableCallSite(
          lookup.findStatic(CloudConfigSync.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  StringDecryptorP.B("", (byte)60, 66),
                  CloudConfigSync.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(
          StringDecoderC3.C("", (byte)60, 67)
              + string
              + StringDecoderQ.E("", (byte)60, 69)
              + type.toString(),
          exception);
    }
  }

  @Nullable
  public String getToken() {
    return (String)this.values.get(CloudConfigSync.stringSite1(stringSite1Index & stringSite1IndexMask, stringSite1Key));
  }

  @Generated
  public boolean isVerified() {
    return this.verified;
  }

  private static void initStrings() {
    try {
      CloudConfigSync.stringKeySeed = 7930939628616850081L;
      long l = CloudConfigSync.stringKeySeed ^ 0x177d818b22340cefL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
          new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] byArray = new byte[8];
      byArray[0] = (byte)(l >>> 56);
      for (int i = 1; i < 8; ++i) {
        byArray[i] = (byte)(l << i * 8 >>> 56);
      }
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
      int rounds = 1;
      for (int i = 0; i < rounds; ++i) {
        switch (i) {
          case 0: {
            encodedStrings[0] = StringDecryptorF.E("", (byte)106, 69);
            encodedStrings[1] = StringDecoderA.F("", (byte)106, 70);
            encodedStrings[2] = DescriptorDecoder2.A("", (byte)106, 65);
            encodedStrings[3] = StringDecoderJ.A("", (byte)106, 65);
            encodedStrings[4] = StringDecoderC.B("", (byte)106, 66);
            encodedStrings[5] = CipherStringDecoderC.E("", (byte)106, 69);
            encodedStrings[6] = StringDecoderC2.A("", (byte)106, 65);
            encodedStrings[7] = StringDecoderK.B("", (byte)106, 66);
            encodedStrings[8] = DescriptorTexts.E("", (byte)106, 69);
            encodedStrings[9] = StringDecoderJ.B("", (byte)106, 66);
            encodedStrings[10] = StringDecoderI2.F("", (byte)106, 70);
            encodedStrings[11] = StringDecoderG.A("", (byte)106, 65);
            encodedStrings[12] = StringDecryptorP.B("", (byte)106, 66);
            encodedStrings[13] = StringDecoderG.F("", (byte)106, 70);
            encodedStrings[14] = DescriptorTexts.C("", (byte)106, 67);
            encodedStrings[15] = CipherStringDecoderC.E("", (byte)106, 69);
            encodedStrings[16] = StringDecoderQ.F("", (byte)106, 70);
            encodedStrings[17] = StringDecoderG.C("", (byte)106, 67);
            encodedStrings[18] = CipherStringDecoderE.B("", (byte)106, 66);
            encodedStrings[19] = ErrorMessages.F("", (byte)106, 70);
            encodedStrings[20] = StringDecoderG.A("", (byte)106, 65);
            encodedStrings[21] = StringDecoderA.D("", (byte)106, 68);
            encodedStrings[22] = StringTableA.B("", (byte)106, 66);
            encodedStrings[23] = StringDecryptorP.F("", (byte)106, 70);
            encodedStrings[24] = DescriptorDecoder2.E("", (byte)106, 69);
            encodedStrings[25] = ConfigStringD.D("", (byte)106, 68);
            encodedStrings[26] = StringDecoderI2.E("", (byte)106, 69);
            encodedStrings[27] = StringDecryptorF.C("", (byte)106, 67);
            encodedStrings[28] = ErrorMessageDecoder.C("", (byte)106, 67);
            encodedStrings[29] = StringSegmentDecoder.D("", (byte)106, 68);
            encodedStrings[30] = StringDecoder9.A("", (byte)106, 65);
            encodedStrings[31] = StringDecoderI2.C("", (byte)106, 67);
            encodedStrings[32] = DescriptorTexts.B("", (byte)106, 66);
            encodedStrings[33] = StringDecoderB.C("", (byte)106, 67);
            encodedStrings[34] = DescriptorDecoder2.B("", (byte)106, 66);
            encodedStrings[35] = StringDecoderI2.D("", (byte)106, 68);
            encodedStrings[36] = StringDecoderQ.A("", (byte)106, 65);
            encodedStrings[37] = ErrorMessages.C("", (byte)106, 67);
            encodedStrings[38] = DescriptorTexts.C("", (byte)106, 67);
            encodedStrings[39] = StringDecoderH.B("", (byte)106, 66);
            encodedStrings[40] = DescriptorDecoder2.E("", (byte)106, 69);
            encodedStrings[41] = DescriptorTexts.E("", (byte)106, 69);
            encodedStrings[42] = StringDecryptorP.A("", (byte)106, 65);
            encodedStrings[43] = DescriptorDecoder2.D("", (byte)106, 68);
            encodedStrings[44] = StringTableA.D("", (byte)106, 68);
            encodedStrings[45] = StringDecoderH.E("", (byte)106, 69);
            encodedStrings[46] = ConfigStringD.F("", (byte)106, 70);
            encodedStrings[47] = CipherStringDecoderE.E("", (byte)106, 69);
            encodedStrings[48] = ByteStringReader.B("", (byte)106, 66);
            encodedStrings[49] = CipherStringDecoderC.B("", (byte)106, 66);
            encodedStrings[50] = StringDecoderF.E("", (byte)106, 69);
            encodedStrings[51] = StringTableA.A("", (byte)106, 65);
            encodedStrings[52] = StringDecoderG.E("", (byte)106, 69);
            encodedStrings[53] = StringDecryptorF.C("", (byte)106, 67);
            encodedStrings[54] = StringDecoderQ.B("", (byte)106, 66);
            encodedStrings[55] = StringDecoderK.C("", (byte)106, 67);
            encodedStrings[56] = StringDecoderF.D("", (byte)106, 68);
            encodedStrings[57] = StringDecoderC.A("", (byte)106, 65);
            break;
          }
          case 1: {
            encodedStrings[0] = StringDecoderI2.D("", (byte)106, 68);
            encodedStrings[1] = StringDecoderB.E("", (byte)106, 69);
            encodedStrings[2] = MessageDecryptor.C("", (byte)106, 67);
            encodedStrings[3] = DescriptorDecoder2.B("", (byte)106, 66);
            encodedStrings[4] = CipherTextDecoder.F("", (byte)106, 70);
            encodedStrings[5] = StringDecoderH.B("", (byte)106, 66);
            encodedStrings[6] = StringTableA.B("", (byte)106, 66);
            encodedStrings[7] = ByteStringReader.F("", (byte)106, 70);
            encodedStrings[8] = ArrayDecoder.B("", (byte)106, 66);
            encodedStrings[9] = CipherStringDecoderC.E("", (byte)106, 69);
            encodedStrings[10] = CipherStringDecoderC.F("", (byte)106, 70);
            encodedStrings[11] = ArrayDecoder.D("", (byte)106, 68);
            encodedStrings[12] = ErrorMessageDecoder.F("", (byte)106, 70);
            encodedStrings[13] = StringDecoderC.A("", (byte)106, 65);
            encodedStrings[14] = DescriptorDecoder2.B("", (byte)106, 66);
            encodedStrings[15] = StringDecoderC3.A("", (byte)106, 65);
            encodedStrings[16] = CipherTextDecoder.F("", (byte)106, 70);
            encodedStrings[17] = DescriptorTexts.E("", (byte)106, 69);
            encodedStrings[18] = StringDecoderA.D("", (byte)106, 68);
            encodedStrings[19] = StringDecoderB.D("", (byte)106, 68);
            encodedStrings[20] = StringDecoderC.A("", (byte)106, 65);
            encodedStrings[21] = ErrorMessageDecoder.C("", (byte)106, 67);
            encodedStrings[22] = ByteStringReader.E("", (byte)106, 69);
            encodedStrings[23] = StringDecoderJ.F("", (byte)106, 70);
            encodedStrings[24] = StringTableA.E("", (byte)106, 69);
            encodedStrings[25] = StringDecoderI2.F("", (byte)106, 70);
            encodedStrings[26] = ByteStringReader.E("", (byte)106, 69);
            encodedStrings[27] = ErrorMessages.E("", (byte)106, 69);
            encodedStrings[28] = EncodedTextReader.D("", (byte)106, 68);
            encodedStrings[29] = CipherStringDecoderC.C("", (byte)106, 67);
            encodedStrings[30] = ByteStringReader.D("", (byte)106, 68);
            encodedStrings[31] = StringDecoderI2.E("", (byte)106, 69);
            encodedStrings[32] = StringSegmentDecoder.E("", (byte)106, 69);
            encodedStrings[33] = DescriptorDecoder2.E("", (byte)106, 69);
            encodedStrings[34] = ArrayDecoder.B("", (byte)106, 66);
            encodedStrings[35] = DescriptorDecoder2.C("", (byte)106, 67);
            encodedStrings[36] = StringDecoderC2.D("", (byte)106, 68);
            encodedStrings[37] = MessageDecryptor.A("", (byte)106, 65);
            encodedStrings[38] = DescriptorDecoder2.D("", (byte)106, 68);
            encodedStrings[39] = StringDecoderA.F("", (byte)106, 70);
            encodedStrings[40] = StringDecoderG.F("", (byte)106, 70);
            encodedStrings[41] = StringDecoder9.D("", (byte)106, 68);
            encodedStrings[42] = StringDecoderC.D("", (byte)106, 68);
            encodedStrings[43] = CipherStringDecoderE.E("", (byte)106, 69);
            encodedStrings[44] = StringTableA.D("", (byte)106, 68);
            encodedStrings[45] = ErrorMessages.F("", (byte)106, 70);
            encodedStrings[46] = StringDecoderH.B("", (byte)106, 66);
            encodedStrings[47] = StringDecoderC.F("", (byte)106, 70);
            encodedStrings[48] = StringDecoderC.C("", (byte)106, 67);
            encodedStrings[49] = ErrorMessages.E("", (byte)106, 69);
            encodedStrings[50] = StringTableA.C("", (byte)106, 67);
            encodedStrings[51] = DescriptorDecoder2.B("", (byte)106, 66);
            encodedStrings[52] = StringDecoderF.F("", (byte)106, 70);
            encodedStrings[53] = StringDecoderA.E("", (byte)106, 69);
            encodedStrings[54] = StringDecoderC.B("", (byte)106, 66);
            encodedStrings[55] = DescriptorTexts.E("", (byte)106, 69);
            encodedStrings[56] = StringDecoderE.B("", (byte)106, 66);
            encodedStrings[57] = StringDecoderG.C("", (byte)106, 67);
            break;
          }
          case 2: {
            encodedStrings[0] = DescriptorDecoder2.A("", (byte)106, 65);
            break;
          }
          case 4: {
            encodedStrings[0] = DescriptorTexts.C("", (byte)106, 67);
            break;
          }
          default: {
            break;
          }
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public String getMessage() {
    return (String)this.values.getOrDefault(
        CloudConfigSync.stringSite2(stringSite2Index & stringSite2IndexMask, stringSite2Key),
        CloudConfigSync.stringSite3(stringSite3Index, stringSite3Key ^ stringSite3KeyMask));
  }

  public String getServerName() {
    String string = (String)this.values.getOrDefault(
        CloudConfigSync.stringSite4(stringSite4Index, stringSite4Key),
        CloudConfigSync.stringSite5(stringSite5Index & stringSite5IndexMask, stringSite5Key));
    if (string == null || string.isEmpty()) {
      CacheMode cacheMode = this.currentCacheMode();
      return CloudConfigSync.stringSite6(stringSite6Index, stringSite6Key) + this.context.getName() + CloudConfigSync.stringSite7(stringSite7Index, stringSite7Key ^ stringSite7KeyMask) + cacheMode.getDisplayName();
    }
    return string;
  }

  public CacheMode currentCacheMode() {
    return CacheMode.fromOrdinal((Integer)this.values.getOrDefault(
        CloudConfigSync.stringSite8(stringSite8Index, stringSite8Key ^ stringSite8KeyMask),
        CacheMode.DEFAULT.ordinal()));
  }

  // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long derivedKey = key ^ 0x2dL ^ 0x177d818b22340cefL;
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(
            new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(
            StringDecoderC2.B("", (byte)2, 66));
      }
      byte[] byArray = new byte[8];
      byArray[0] = (byte)(derivedKey >>> 56);
      for (int i = 1; i < 8; ++i) {
        byArray[i] = (byte)(derivedKey << i * 8 >>> 56);
      }
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
      decodedStrings[index] = new String(
          cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
          StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  @Generated
  public CloudConfigSync(BotPlugin<?> context, AntiBotStrings session) {
    this.context = context;
    this.session = session;
  }

  public String getPrefixText() {
    return this.values.getOrDefault(
        CloudConfigSync.stringSite9(stringSite9Index, stringSite9Key),
        CloudConfigSync.stringSite10(stringSite10Index & stringSite10IndexMask, stringSite10Key)) + CloudConfigSync.stringSite11(stringSite11Index, stringSite11Key ^ stringSite11KeyMask) + this.getInterval();
  }

  private void scheduleRetry() {
    int interval = this.session.getSettings().get(
        CloudConfigSync.stringSite12(stringSite12Index & stringSite12IndexMask, stringSite12Key),
        Integer.valueOf(retryIntervalDefault)).intValue();
    int baseLimit = retryWindow / interval;
    int maxLimit = baseLimit * retryLimitFactor;
    int limit = this.get(
        CloudConfigSync.stringSite13(stringSite13Index, stringSite13Key),
        Integer.valueOf(baseLimit)).intValue();
    if (limit < 0 || limit > maxLimit) {
      limit = baseLimit;
    }
    if (this.retryCount <= limit && (this.retryCount = (byte)(this.retryCount + retryStep)) >= limit) {
      this.verified = unverifiedFlag != 0;
    }
  }

  public boolean isEnabled() {
    return (Boolean)this.values.getOrDefault(
        CloudConfigSync.stringSite14(stringSite14Index, stringSite14Key),
        enabledDefault != 0);
  }

  @Nullable
  public String getSalt() {
    return (String)this.values.get(CloudConfigSync.stringSite15(stringSite15Index & stringSite15IndexMask, stringSite15Key));
  }

  @Nullable
  public <T> T getValue(String string) {
    return this.get(string, null);
  }

  public int getInterval() {
    return (Integer)this.context.getOption(intervalOption);
  }

  public boolean shouldRetry() {
    int result;
    if (this.isEnabled()) {
      result = retryWhenEnabled != 0 ? 1 : 0;
      return result != 0;
    }
    String string = this.getSalt();
    if (string != null) {
      result = !this.context.getIdentifier().equals(string) ? retryOnSaltMismatch & 1 : retryOnSaltMatch & 1;
      return result != 0;
    }
    result = this.failureCount >= failureLimit ? retryAboveLimit & 1 : retryBelowLimit & 1;
    return result != 0;
  }

  int getThreshold() {
    return this.verified ? ((Integer)this.values.getOrDefault(
        CloudConfigSync.stringSite16(stringSite16Index & stringSite16IndexMask, stringSite16Key),
        Integer.valueOf(thresholdDefault))).intValue() : thresholdUnverified;
  }

  public List<String> getList(List<String> list) {
    return (List)this.values.getOrDefault(
        CloudConfigSync.stringSite17(stringSite17Index, stringSite17Key ^ stringSite17KeyMask),
        list);
  }

  @Override
  @Generated
  public String toString() {
    return CloudConfigSync.stringSite18(stringSite18Index, stringSite18Key ^ stringSite18KeyMask) + this.values + CloudConfigSync.stringSite19(stringSite19Index & stringSite19IndexMask, stringSite19Key) + this.session + CloudConfigSync.stringSite20(stringSite20Index, stringSite20Key ^ stringSite20KeyMask) + this.isVerified() + CloudConfigSync.stringSite21(stringSite21Index, stringSite21Key ^ stringSite21KeyMask) + this.failureCount + CloudConfigSync.stringSite22(stringSite22Index, stringSite22Key ^ stringSite22KeyMask) + this.retryCount + CloudConfigSync.stringSite23(stringSite23Index & stringSite23IndexMask, stringSite23Key);
  }

  public void handleResponse(HttpResponse searchResult) {
    if (searchResult != null && searchResult.isEnabled() && searchResult.asString() != null) {
      int handled = handledDefault;
      int status = searchResult.getMode();
      try {
        switch (status) {
          case 200: {
            String string = searchResult.asString();
            JSONObject jSONObject = new JSONObject(string);
            this.values.clear();
            this.values.put(
                CloudConfigSync.stringSite24(stringSite24Index, stringSite24Key ^ stringSite24KeyMask),
                jSONObject.getString(
                    CloudConfigSync.stringSite25(stringSite25Index, stringSite25Key)));
            SignatureVerifier signatureVerifier = this.session.getVerifier();
            if (signatureVerifier == null) {
              throw new IllegalStateException();
            }
            byte[] byArray = this.session.getKeyBytes();
            if (!signatureVerifier.verify(jSONObject, string, byArray)) {
              return;
            }
            ConfigStore configStore = this.context.getDataManager().getConfigStore();
            byte[] byArray2 = configStore.getBytes(
                CloudConfigSync.stringSite26(stringSite26Index, stringSite26Key ^ stringSite26KeyMask));
            if (byArray2 == null || !Arrays.equals(byArray, byArray2)) {
              configStore.setBytes(
                  CloudConfigSync.stringSite27(stringSite27Index, stringSite27Key ^ stringSite27KeyMask),
                  byArray);
              configStore.setBytes(
                  CloudConfigSync.stringSite28(stringSite28Index & stringSite28IndexMask, stringSite28Key),
                  ResourceLoader.write(writer -> writer.writeLong(System.currentTimeMillis())));
              configStore.save();
            }
            if (jSONObject.has(
                CloudConfigSync.stringSite29(stringSite29Index, stringSite29Key ^ stringSite29KeyMask))) {
              JSONObject jSONObject2 = jSONObject.getJSONObject(
                  CloudConfigSync.stringSite30(stringSite30Index & stringSite30IndexMask, stringSite30Key));
              for (String string2 : jSONObject2.keySet()) {
                this.values.put(
                    CloudConfigSync.stringSite31(stringSite31Index, stringSite31Key ^ stringSite31KeyMask) + string2,
                    jSONObject2.get(string2));
              }
              if (this.getThreshold() == 0) {
                this.session.refresh();
              }
            }
            if (jSONObject.has(
                CloudConfigSync.stringSite32(stringSite32Index, stringSite32Key ^ stringSite32KeyMask))) {
              JSONArray jSONArray = jSONObject.getJSONArray(
                  CloudConfigSync.stringSite33(stringSite33Index, stringSite33Key ^ stringSite33KeyMask));
              String[] stringArray = new String[jSONArray.length()];
              for (int n4 = CloudConfigSync.listStartIndex; n4 < jSONArray.length(); ++n4) {
                stringArray[n4] = CloudConfigSync.stringSite34(stringSite34Index, stringSite34Key ^ stringSite34KeyMask) + jSONArray.getString(n4);
              }
              this.values.put(
                  CloudConfigSync.stringSite35(stringSite35Index & stringSite35IndexMask, stringSite35Key),
                  ListWrapper.of(stringArray));
            }
            JSONObject jSONObject3 = jSONObject.getJSONObject(
                CloudConfigSync.stringSite36(stringSite36Index, stringSite36Key));
            if (jSONObject3.has(
                CloudConfigSync.stringSite37(stringSite37Index & stringSite37IndexMask, stringSite37Key))) {
              this.values.put(
                  CloudConfigSync.stringSite38(stringSite38Index, stringSite38Key ^ stringSite38KeyMask),
                  jSONObject3.getBoolean(
                      CloudConfigSync.stringSite39(stringSite39Index & stringSite39IndexMask, stringSite39Key)));
            }
            JSONObject jSONObject4 = jSONObject3.getJSONObject(
                CloudConfigSync.stringSite40(stringSite40Index, stringSite40Key));
            for (String string2 : jSONObject4.keySet()) {
              this.values.put(
                  CloudConfigSync.stringSite41(stringSite41Index, stringSite41Key ^ stringSite41KeyMask) + string2,
                  jSONObject4.get(string2));
            }
            if (jSONObject3.has(
                CloudConfigSync.stringSite42(stringSite42Index, stringSite42Key ^ stringSite42KeyMask))) {
              JSONObject jSONObject5 = jSONObject3.getJSONObject(
                  CloudConfigSync.stringSite43(stringSite43Index, stringSite43Key ^ stringSite43KeyMask));
              for (String string2 : jSONObject5.keySet()) {
                this.values.put(
                    CloudConfigSync.stringSite44(stringSite44Index, stringSite44Key ^ stringSite44KeyMask) + string2,
                    jSONObject5.get(string2));
              }
            }
            if (this.retryCount > 0) {
              Logger2.info(
                  CloudConfigSync.stringSite45(stringSite45Index, stringSite45Key ^ stringSite45KeyMask));
            }
            this.retryCount = (byte)retryCountReset;
            this.failureCount = (byte)failureCountReset;
            this.verified = verifiedOnSuccess != 0;
            handled = handledOnSuccess;
            return;
          }
          case 401: {
            this.session.onUnauthorized();
            break;
          }
          case 403: {
            break;
          }
          case 503: {
            // Outside debug mode, only log when the failure counter reaches the configured value.
            if (!SettingsCache.isDebug()) {
              byte previous = this.failureCount;
              this.failureCount = (byte)(previous + unavailableStep);
              if (previous != unavailableLogAt) {
                return;
              }
            }
            Logger2.warn(
                CloudConfigSync.stringSite46(stringSite46Index & stringSite46IndexMask, stringSite46Key) + status + CloudConfigSync.stringSite47(stringSite47Index, stringSite47Key));
            return;
          }
          default: {
            if (!SettingsCache.isDebug()) {
              byte previous = this.failureCount;
              this.failureCount = (byte)(previous + errorStep);
              if (previous != errorLogAt) {
                return;
              }
            }
            Logger2.error(
                CloudConfigSync.stringSite48(stringSite48Index, stringSite48Key) + status + CloudConfigSync.stringSite49(stringSite49Index & stringSite49IndexMask, stringSite49Key));
            return;
          }
        }
        if (this.session.isActive()) {
          this.session.deactivate();
          handled = handledOnDeactivate;
        }
      } catch (JSONException jSONException) {
        Logger2.error(
            CloudConfigSync.stringSite50(stringSite50Index & stringSite50IndexMask, stringSite50Key) + status + CloudConfigSync.stringSite51(stringSite51Index, stringSite51Key ^ stringSite51KeyMask) + jSONException.getLocalizedMessage() + CloudConfigSync.stringSite52(stringSite52Index, stringSite52Key ^ stringSite52KeyMask));
        return;
      } catch (Exception exception) {
        Logger2.severe(CloudConfigSync.stringSite53(stringSite53Index, stringSite53Key), exception);
        return;
      } finally {
        if (handled == 0) {
          this.scheduleRetry();
        }
      }
      return;
    }
    try {
      if (BootstrapFactory.getInstance().request(CloudConfigSync.stringSite54(stringSite54Index & stringSite54IndexMask, stringSite54Key)).isEnabled()) {
        if (!SettingsCache.isDebug()) {
          byte previous = this.failureCount;
          this.failureCount = (byte)(previous + offlineStep);
          if (previous != offlineLogAt) {
            return;
          }
        }
        Logger2.error(
            CloudConfigSync.stringSite55(stringSite55Index, stringSite55Key) + (searchResult != null ? searchResult.getMode() : missingStatus) + CloudConfigSync.stringSite56(stringSite56Index, stringSite56Key ^ stringSite56KeyMask));
      } else {
        if (!SettingsCache.isDebug()) {
          byte previous = this.failureCount;
          this.failureCount = (byte)(previous + unreachableStep);
          if (previous != unreachableLogAt) {
            return;
          }
        }
        Logger2.error(CloudConfigSync.stringSite57(stringSite57Index & stringSite57IndexMask, stringSite57Key));
      }
    } finally {
      this.scheduleRetry();
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T)throwable;
  }

  private static String stringSite0(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
    if (callSiteLinkage == null) {
      try {
        Object callSite = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(0, callSite, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
    if (callSiteLinkage == null) {
      try {
        Object object = MethodHandles.lookup().findStatic(CloudConfigSync.class, "", bootstrapType());
        callSiteLinkage = CallSiteLinkage.keep(1, object, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle)callSiteLinkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, classArray);
  }

  private static MethodType stringSiteType() {
    Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, classArray);
  }

  private static String stringSite1(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(2, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite2(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(3, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite3(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(4, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite4(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(5, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite5(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(6, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite6(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(7, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite7(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(8, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite8(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(9, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite9(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(10, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite10(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(11);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(11, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(11, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite11(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(12);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(12, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(12, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite12(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(13);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(13, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(13, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite13(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(14);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(14, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(14, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite14(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(15);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(15, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(15, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite15(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(16);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(16, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(16, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite16(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(17);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(17, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(17, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite17(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(18);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(18, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(18, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite18(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(19);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(19, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(19, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite19(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(20);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(20, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(20, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite20(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(21);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(21, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(21, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite21(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(22);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(22, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(22, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite22(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(23);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(23, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(23, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite23(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(24);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(24, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(24, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite24(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(25);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(25, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(25, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite25(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(26);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(26, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(26, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite26(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(27);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(27, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(27, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite27(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(28);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(28, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(28, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite28(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(29);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(29, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(29, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite29(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(30);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(30, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(30, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite30(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(31);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(31, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(31, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite31(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(32);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(32, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(32, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite32(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(33);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(33, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(33, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite33(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(34);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(34, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(34, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite34(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(35);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(35, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(35, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite35(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(36);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(36, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(36, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite36(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(37);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(37, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(37, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite37(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(38);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(38, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(38, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite38(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(39);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(39, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(39, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite39(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(40);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(40, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(40, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite40(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(41);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(41, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(41, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite41(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(42);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(42, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(42, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite42(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(43);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(43, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(43, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite43(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(44);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(44, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(44, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite44(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(45);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(45, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(45, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite45(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(46);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(46, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(46, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite46(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(47);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(47, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(47, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite47(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(48);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(48, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(48, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite48(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(49);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(49, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(49, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite49(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(50);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(50, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(50, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite50(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(51);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(51, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(51, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite51(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(52);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(52, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(52, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite52(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(53);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(53, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(53, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite53(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(54);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(54, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(54, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite54(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(55);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(55, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(55, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite55(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(56);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(56, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(56, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite56(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(57);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(57, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(57, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String stringSite57(int n2, long l) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(58);
    if (callSiteLinkage == null) {
      try {
        Object object = CallSiteLinkage.site(CloudConfigSync.bootstrapHandle(), MethodHandles.lookup(), "", CloudConfigSync.stringSiteType());
        callSiteLinkage = CallSiteLinkage.keep(58, object, null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(58, null, linkageError);
      }
    }
    try {
      String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
      return string;
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(59);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object object, LinkageError linkageError) {
      this.value = object;
      this.error = linkageError;
    }

    static CallSiteLinkage keep(int n2, Object object, LinkageError linkageError) {
      cells.compareAndSet(n2, null, new CallSiteLinkage(object, linkageError));
      return cells.get(n2);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle methodHandle, Object ... objectArray) {
      try {
        Object object = methodHandle.invokeWithArguments(objectArray);
        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle methodHandle, Object ... objectArray) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError)reflectiveOperationException.getCause();
      }
      IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return incompatibleClassChangeError;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }
}
