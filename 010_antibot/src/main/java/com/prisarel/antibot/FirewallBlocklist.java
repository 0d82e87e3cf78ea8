package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class FirewallBlocklist {

      private Resettable scheduled;
      private boolean active;
      private final ReentrantLock lock = new ReentrantLock();
      private final Set<String> pending = ConcurrentHashMap.newKeySet();
      private final File directory;

      private static int toolCommandIndex = Integer.reverse(0);
      private static long toolCommandKey = Long.reverse(-1422246483314304363L);
      private static long toolCommandMask = Long.reverse(-432345564227567616L);
      private static int toolSeparatorIndex = 64 >>> 198 | 64 << ~198 + 1;
      private static long toolSeparatorKey = Long.reverse(1604172466278668949L);
      private static int mergeErrorStream = (4096 >>> 76 | 4096 << ~76 + 1) & ~0;
      private static int outputFoundResult = 0 >>> 254 | 0 << ~254 + 1;
      private static int outputReaderIndex = 0 >>> 12 | 0 << ~12 + 1;
      private static int noOutputResult = (67108864 >>> 26 | 67108864 << ~26 + 1) & ~0;
      private static int endReaderIndex = 0 >>> 136 | 0 << -136;
      private static int failedReaderIndex = (0 >>> 150 | 0 << -150) & ~0;
      private static int toolErrorResult = 0 >>> 36 | 0 << -36;
      private static int checkCommandArgs = 0 >>> 51 | 0 << ~51 + 1;
      private static int checkLogErrors = Integer.reverse(Integer.MIN_VALUE);
      private static int checkTimeout = 61440 >>> 203 | 61440 << ~203 + 1;
      private static int checkResult = Integer.reverse(Integer.MIN_VALUE);
      private static int checkFailedResult = Integer.reverse(0);
      private static int setupListArgs = Integer.reverse(0);
      private static int batchFileNameIndex = Integer.reverse(1073741824);
      private static long batchFileNameKey = Long.reverse(1604172466278668949L);
      private static int asyncScheduler = (4096 >>> 108 | 4096 << ~108 + 1) & ~0;
      private static long flushDelay = Long.reverse(6845471433603153920L);
      private static long flushPeriod = Long.reverse(6845471433603153920L);
      private static int inactiveFlag = (0 >>> 55 | 0 << -55) & ~0;
      private static int lockHeldIndex = Integer.reverse(-1073741824);
      private static long lockHeldKey = Long.reverse(-1422246483314304363L);
      private static long lockHeldMask = Long.reverse(-432345564227567616L);
      private static int lockHeldLogArgs = Integer.reverse(0);
      private static int clearListArgs = Integer.reverse(0);
      private static int timeoutPrefixIndex = (268435456 >>> 122 | 268435456 << ~122 + 1) & ~0;
      private static long timeoutPrefixKey = Long.reverse(-1422246483314304363L);
      private static long timeoutPrefixMask = Long.reverse(-432345564227567616L);
      private static int timeoutMiddleIndex = Integer.reverse(-1610612736);
      private static long timeoutMiddleKey = Long.reverse(1604172466278668949L);
      private static int timeoutSuffixIndex = Integer.reverse(1610612736);
      private static long timeoutSuffixKey = Long.reverse(-1422246483314304363L);
      private static long timeoutSuffixMask = Long.reverse(-432345564227567616L);
      private static int timeoutLogArgs = Integer.reverse(0);
      private static int errorPrefixIndex = (7168 >>> 170 | 7168 << -170) & ~0;
      private static long errorPrefixKey = Long.reverse(-1422246483314304363L);
      private static long errorPrefixMask = Long.reverse(-432345564227567616L);
      private static int errorMiddleIndex = Integer.reverse(268435456);
      private static long errorMiddleKey = Long.reverse(1604172466278668949L);
      private static int errorSuffixIndex = 589824 >>> 80 | 589824 << ~80 + 1;
      private static long errorSuffixKey = Long.reverse(1604172466278668949L);
      private static int errorLogArgs = 0 >>> 8 | 0 << ~8 + 1;
      private static int errorReaderIndex = (0 >>> 237 | 0 << ~237 + 1) & ~0;
      private static int errorReaderFailIndex = Integer.reverse(0);
      private static int clearPlaceholderIndex = (5120 >>> 233 | 5120 << -233) & ~0;
      private static long clearPlaceholderKey = Long.reverse(-1422246483314304363L);
      private static long clearPlaceholderMask = Long.reverse(-432345564227567616L);
      private static int clearListNameArgs = Integer.reverse(0);
      private static int clearLogErrors = Integer.reverse(0);
      private static int clearTimeout = 1280 >>> 71 | 1280 << ~71 + 1;
      private static int clearFailPrefixIndex = Integer.reverse(-805306368);
      private static long clearFailPrefixKey = Long.reverse(-1422246483314304363L);
      private static long clearFailPrefixMask = Long.reverse(-432345564227567616L);
      private static int clearFailSuffixIndex = Integer.reverse(805306368);
      private static long clearFailSuffixKey = Long.reverse(1604172466278668949L);
      private static int clearFailLogArgs = Integer.reverse(0);
      private static int emptyArraySize = (0 >>> 179 | 0 << -179) & ~0;
      private static int writeFailIndex = (27262976 >>> 149 | 27262976 << -149) & ~0;
      private static long writeFailKey = Long.reverse(1604172466278668949L);
      private static int writeFailLogArgs = Integer.reverse(0);
      private static int batchLinesArgs = Integer.reverse(0);
      private static int pathTokenIndex = (14680064 >>> 244 | 14680064 << -244) & ~0;
      private static long pathTokenKey = Long.reverse(-1422246483314304363L);
      private static long pathTokenMask = Long.reverse(-432345564227567616L);
      private static int pathReplacementIndex = Integer.reverse(-268435456);
      private static long pathReplacementKey = Long.reverse(-1422246483314304363L);
      private static long pathReplacementMask = Long.reverse(-432345564227567616L);
      private static int scriptPrefixIndex = 2048 >>> 103 | 2048 << ~103 + 1;
      private static long scriptPrefixKey = Long.reverse(-1422246483314304363L);
      private static long scriptPrefixMask = Long.reverse(-432345564227567616L);
      private static int scriptMiddleIndex = Integer.reverse(-2013265920);
      private static long scriptMiddleKey = Long.reverse(-1422246483314304363L);
      private static long scriptMiddleMask = Long.reverse(-432345564227567616L);
      private static int scriptSuffixIndex = Integer.reverse(1207959552);
      private static long scriptSuffixKey = Long.reverse(-1422246483314304363L);
      private static long scriptSuffixMask = Long.reverse(-432345564227567616L);
      private static int shellProgramIndex = Integer.reverse(-939524096);
      private static long shellProgramKey = Long.reverse(-1422246483314304363L);
      private static long shellProgramMask = Long.reverse(-432345564227567616L);
      private static int shellFirstArgIndex = Integer.reverse(671088640);
      private static long shellFirstArgKey = Long.reverse(1604172466278668949L);
      private static int shellSecondArgIndex = 5505024 >>> 18 | 5505024 << ~18 + 1;
      private static long shellSecondArgKey = Long.reverse(-1422246483314304363L);
      private static long shellSecondArgMask = Long.reverse(-432345564227567616L);
      private static long scriptTimeout = Long.reverse(-1152921504606846976L);
      private static int scriptTimeoutMsgIndex = Integer.reverse(1744830464);
      private static long scriptTimeoutMsgKey = Long.reverse(-1422246483314304363L);
      private static long scriptTimeoutMsgMask = Long.reverse(-432345564227567616L);
      private static int scriptTimeoutLogArgs = 0 >>> 124 | 0 << -124;
      private static int scriptFailIndex = Integer.reverse(-402653184);
      private static int scriptFailMask = -1 >>> 25 | -1 << ~25 + 1;
      private static long scriptFailKey = Long.reverse(1604172466278668949L);
      private static int scriptFailLogArgs = (0 >>> 188 | 0 << -188) & ~0;
      private static int deleteFailPrefixIndex = 192 >>> 227 | 192 << ~227 + 1;
      private static long deleteFailPrefixKey = Long.reverse(-1422246483314304363L);
      private static long deleteFailPrefixMask = Long.reverse(-432345564227567616L);
      private static int deleteFailSuffixIndex = Integer.reverse(-1744830464);
      private static long deleteFailSuffixKey = Long.reverse(-1422246483314304363L);
      private static long deleteFailSuffixMask = Long.reverse(-432345564227567616L);
      private static int deleteFailLogArgs = Integer.reverse(0);
      private static int linePrefixIndex = 3328 >>> 39 | 3328 << ~39 + 1;
      private static int linePrefixMask = Integer.reverse(-1);
      private static long linePrefixKey = Long.reverse(1604172466278668949L);
      private static int lineListPlaceholderIndex = (452984832 >>> 184 | 452984832 << ~184 + 1) & ~0;
      private static long lineListPlaceholderKey = Long.reverse(1604172466278668949L);
      private static int lineListNameArgs = (0 >>> 137 | 0 << ~137 + 1) & ~0;
      private static int lineTokenIndex = (57344 >>> 171 | 57344 << -171) & ~0;
      private static int lineTokenMask = Integer.reverse(-1);
      private static long lineTokenKey = Long.reverse(1604172466278668949L);
      private static int lineReplacementIndex = (7602176 >>> 146 | 7602176 << -146) & ~0;
      private static int lineReplacementMask = (-1 >>> 197 | -1 << ~197 + 1) & ~0;
      private static long lineReplacementKey = Long.reverse(1604172466278668949L);
      private static int lineSuffixIndex = Integer.reverse(2013265920);
      private static long lineSuffixKey = Long.reverse(-1422246483314304363L);
      private static long lineSuffixMask = Long.reverse(-432345564227567616L);
      private static int listPlaceholderIndex = 520093696 >>> 152 | 520093696 << ~152 + 1;
      private static long listPlaceholderKey = Long.reverse(-1422246483314304363L);
      private static long listPlaceholderMask = Long.reverse(-432345564227567616L);
      private static int listNameArgs = (0 >>> 183 | 0 << ~183 + 1) & ~0;
      private static int valuePlaceholderIndex = 536870912 >>> 120 | 536870912 << ~120 + 1;
      private static int valuePlaceholderMask = Integer.reverse(-1);
      private static long valuePlaceholderKey = Long.reverse(1604172466278668949L);
      private static int setupLogErrors = Integer.reverse(Integer.MIN_VALUE);
      private static int setupTimeout = Integer.reverse(1342177280);
      private static int setupFailPrefixIndex = Integer.reverse(-2080374784);
      private static long setupFailPrefixKey = Long.reverse(-1422246483314304363L);
      private static long setupFailPrefixMask = Long.reverse(-432345564227567616L);
      private static int setupFailSuffixIndex = Integer.reverse(1140850688);
      private static long setupFailSuffixKey = Long.reverse(-1422246483314304363L);
      private static long setupFailSuffixMask = Long.reverse(-432345564227567616L);
      private static int setupFailLogArgs = Integer.reverse(0);
      private static int cacheSize = Integer.reverse(603979776);
      private static int poolSize = Integer.reverse(603979776);
      private static int preloadIndex = (18350080 >>> 147 | 18350080 << -147) & ~0;
      private static int preloadMask = -1 >>> 118 | -1 << ~118 + 1;
      private static long preloadKey = Long.reverse(1604172466278668949L);

      private static long cipherSeed;
      private static String[] decryptedCache = new String[cacheSize];
      private static String[] encryptedStrings = new String[poolSize];
      private static final String preloadedString;

      static {
            decryptStrings();
            preloadedString = decodeString0(preloadIndex & preloadMask, preloadKey);
      }

      @Generated
      public boolean isActive() {
            return this.active;
      }

      public synchronized void apply(AntiBotPlugin plugin) {
            this.applyPending();
            int distance = ClientActions.setupParameter.asInt();
            ClientActions.setupCommands.asList(new Object[setupListArgs]).forEach(string -> {
                  string = string.replace(decodeString2(listPlaceholderIndex, listPlaceholderKey ^ listPlaceholderMask),
                        ClientActions.listName.asString(new Object[listNameArgs]));
                  string = string.replace(decodeString1(valuePlaceholderIndex & valuePlaceholderMask, valuePlaceholderKey),
                        Integer.toString(distance));
                  try {
                        this.execute(string, setupLogErrors != 0, setupTimeout);
                  } catch (Exception e) {
                        ConsoleLogger.warn(decodeString3(setupFailPrefixIndex, setupFailPrefixKey ^ setupFailPrefixMask) + string
                              + decodeString4(setupFailSuffixIndex, setupFailSuffixKey ^ setupFailSuffixMask),
                              new Object[setupFailLogArgs]);
                  }
            });
            if (this.scheduled == null) {
                  File file = new File(this.directory, decodeString5(batchFileNameIndex, batchFileNameKey));
                  ArrayList<String> data = new ArrayList<>();
                  // Periodically writes the queued entries to a file and runs the batch script on it.
                  this.scheduled = plugin.getScheduler(asyncScheduler != 0).runRepeating(() -> {
                        if (this.pending.isEmpty()) {
                              return;
                        } else if (this.lock.isLocked()) {
                              return;
                        } else {
                              this.lock.lock();

                              try {
                                    data.clear();
                                    Iterator<String> iterator = this.pending.iterator();

                                    while (iterator.hasNext()) {
                                          String entry = iterator.next();
                                          data.add(entry);
                                          iterator.remove();
                                    }

                                    try {
                                          if (file.exists()) {
                                                new PrintWriter(file).close();
                                          }

                                          TextFiles.writeLines(file,
                                                data.toArray(new String[emptyArraySize]));
                                    } catch (IOException e) {
                                          ConsoleLogger.error(decodeString6(writeFailIndex, writeFailKey), e,
                                                new Object[writeFailLogArgs]);
                                          this.disable();
                                          return;
                                    }

                                    StringBuilder sb = new StringBuilder();
                                    ClientActions.batchLines.asList(new Object[batchLinesArgs]).forEach(
                                          str -> sb.append(decodeString11(linePrefixIndex & linePrefixMask, linePrefixKey))
                                                .append(str
                                                      .replace(decodeString10(lineListPlaceholderIndex, lineListPlaceholderKey),
                                                            ClientActions.listName.asString(new Object[lineListNameArgs]))
                                                      .replace(
                                                            decodeString8(lineTokenIndex & lineTokenMask, lineTokenKey),
                                                            decodeString9(lineReplacementIndex & lineReplacementMask,
                                                                  lineReplacementKey)))
                                                .append(decodeString7(lineSuffixIndex, lineSuffixKey ^ lineSuffixMask)));
                                    String targetFile = file.getAbsolutePath().replace(
                                          decodeString12(pathTokenIndex, pathTokenKey ^ pathTokenMask),
                                          decodeString13(pathReplacementIndex, pathReplacementKey ^ pathReplacementMask));

                                    try {
                                          String calcCmd =
                                                decodeString14(scriptPrefixIndex, scriptPrefixKey ^ scriptPrefixMask) + targetFile
                                                      + decodeString15(scriptMiddleIndex, scriptMiddleKey ^ scriptMiddleMask)
                                                      + sb + decodeString16(scriptSuffixIndex, scriptSuffixKey ^ scriptSuffixMask);
                                          Process process =
                                                Runtime.getRuntime().exec(new String[]{
                                                      decodeString17(shellProgramIndex, shellProgramKey ^ shellProgramMask),
                                                      decodeString18(shellFirstArgIndex, shellFirstArgKey), decodeString19(
                                                      shellSecondArgIndex, shellSecondArgKey ^ shellSecondArgMask), calcCmd});
                                          if (!process.waitFor(scriptTimeout, TimeUnit.SECONDS)) {
                                                ConsoleLogger.warn(
                                                      decodeString20(scriptTimeoutMsgIndex, scriptTimeoutMsgKey ^ scriptTimeoutMsgMask),
                                                      new Object[scriptTimeoutLogArgs]);
                                                process.destroy();
                                          }
                                    } catch (IOException | InterruptedException e) {
                                          ConsoleLogger.error(decodeString21(scriptFailIndex & scriptFailMask, scriptFailKey),
                                                e, new Object[scriptFailLogArgs]);
                                          this.disable();
                                    }

                                    if (file.exists() && !file.delete()) {
                                          ConsoleLogger.warn(
                                                decodeString22(deleteFailPrefixIndex, deleteFailPrefixKey ^ deleteFailPrefixMask) + file
                                                      + decodeString23(deleteFailSuffixIndex, deleteFailSuffixKey ^ deleteFailSuffixMask),
                                                new Object[deleteFailLogArgs]);
                                          this.disable();
                                    }
                              } finally {
                                    this.lock.unlock();
                              }
                        }
                  }, flushDelay, flushPeriod, TimeUnit.MILLISECONDS);
            }
      }

      public boolean probe() {
            try {
                  this.execute(ClientActions.checkCommand.asString(new Object[checkCommandArgs]), checkLogErrors != 0, checkTimeout);
                  this.active = checkResult != 0;
                  return checkResult != 0;
            } catch (Exception e) {
                  e.printStackTrace();
                  return checkFailedResult != 0;
            }
      }

      public synchronized void disable() {
            if (this.active) {
                  this.active = inactiveFlag != 0;
                  this.scheduled.reset();
                  if (this.lock.isLocked()) {
                        ConsoleLogger.error(decodeString24(lockHeldIndex, lockHeldKey ^ lockHeldMask), new Object[lockHeldLogArgs]);
                        this.lock.lock();
                  }

                  this.applyPending();
            }
      }

      private static void decryptStrings() {
            cipherSeed = -6243958464111656393L;
            long key = cipherSeed ^ 0x8d0442eab2717d41L;
            try {
                  Cipher cipher = Cipher
                        .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                  SecretKeyFactory factory = SecretKeyFactory
                        .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                  byte[] keyBytes = new byte[8];
                  keyBytes[0] = (byte) (key >>> 56);

                  int counter;
                  for (counter = 1; counter < 8; counter++) {
                        keyBytes[counter] = (byte) (key << counter * 8 >>> 56);
                  }

                  cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                  counter = 1;
                  int round = 0;

                  while (true) {
                        if (round >= counter) {
                              return;
                        }

                        switch (round) {
                              case 0:
                                    encryptedStrings[0] = ErrorStringDecoder.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[1] = StringDecoder07.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[2] = StringDecoderK.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[3] = ErrorFactory.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[4] = MessageTextDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[5] = ByteStringDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[6] = StringDecoder07.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[7] = ConfigTextDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[8] = CaptchaLogStringDecoder.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[9] = StringDecoder10.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[10] = DetailMessageDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[11] = DescriptorDecoder2.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[12] = StringDecoder10.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[13] = MessageDecoder.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[14] = StringDecoder07.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[15] = MethodNameStrings.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[16] = DescriptorDecoder.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[17] = StringDecoder10.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[18] = DetailMessageDecoder.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[19] = MessageTextDecoder.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[20] = FailureTextDecoder.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[21] = StringDecoder10.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[22] = BootstrapErrorPrefix.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[23] = DescriptorDecoder.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[24] = SettingTextDecoder.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[25] = ConfigStringDecoder.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[26] = ErrorMessages.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[27] = FieldNameStrings.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[28] = ErrorStringDecoder.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[29] = DetailMessageDecoder.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[30] = ErrorMessageDecoder.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[31] = MessageDecoder.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[32] = DescriptorDecoder2.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[33] = ErrorMessageDecoder.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[34] = HintStringDecoder.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[35] = StringDecoderE.decodeEpsilon("", (byte) 32, 69);
                                    break;
                              case 1:
                                    encryptedStrings[0] = LookupMessages.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[1] = MethodNameStrings.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[2] = ByteStringDecoder.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[3] = BootstrapErrorPrefix.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[4] = ErrorMessageDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[5] = ErrorStringDecoder.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[6] = BootstrapErrorPrefix.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[7] = ErrorMessages.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[8] = FailureTextDecoder.decodeGamma("", (byte) 32, 67);
                                    encryptedStrings[9] = ErrorMessageDecoder.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[10] =
                                          DetailMessageDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[11] = ConfigStringDecoder.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[12] = HintStringDecoder.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[13] = MessageTextDecoder.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[14] =
                                          DetailMessageDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[15] = FieldNameStrings.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[16] = ByteStringDecoder.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[17] = SettingTextDecoder.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[18] = MethodNameStrings.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[19] =
                                          DetailMessageDecoder.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[20] = StringDecoder10.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[21] = LookupMessages.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[22] = DescriptorDecoder2.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[23] = ErrorStringDecoder.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[24] = ByteStringDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[25] = DebugTextDecoder.decodeBeta("", (byte) 32, 66);
                                    encryptedStrings[26] = ErrorStringDecoder.decodeZeta("", (byte) 32, 70);
                                    encryptedStrings[27] = ConfigStringDecoder.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[28] = StringDecoder10.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[29] = StringDecoder14.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[30] = StatusTextDecoder.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[31] = ErrorFactory.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[32] = FailureTextDecoder.decodeAlpha("", (byte) 32, 65);
                                    encryptedStrings[33] = DescriptorDecoder.decodeDelta("", (byte) 32, 68);
                                    encryptedStrings[34] = StringDecoderE.decodeEpsilon("", (byte) 32, 69);
                                    encryptedStrings[35] = ByteStringDecoder.decodeBeta("", (byte) 32, 66);
                                    break;
                              case 2:
                                    encryptedStrings[0] = FailureTextDecoder.decodeGamma("", (byte) 32, 67);
                                    break;
                              case 4:
                                    encryptedStrings[0] = BootstrapErrorPrefix.decodeZeta("", (byte) 32, 70);
                                    break;
                        }

                        round++;
                  }
            } catch (Throwable thrown) {
                  throw rethrow(thrown);
            }
      }

      public boolean checkTool() {
            try {
                  Process process =
                        (new ProcessBuilder(decodeString26(toolCommandIndex, toolCommandKey ^ toolCommandMask)
                              .split(decodeString25(toolSeparatorIndex, toolSeparatorKey))))
                              .redirectErrorStream(mergeErrorStream != 0).start();
                  BufferedReader processOutputReader =
                        new BufferedReader(new InputStreamReader(process.getInputStream()));

                  boolean outputFound = false;
                  try {
                        String line;
                        while ((line = processOutputReader.readLine()) != null) {
                              if (!line.isEmpty()) {
                                    outputFound = true;
                                    break;
                              }
                        }
                  } catch (Throwable thrown) {
                        if (Collections.singletonList(processOutputReader).get(failedReaderIndex) != null) {
                              processOutputReader.close();
                        }

                        throw thrown;
                  }

                  if (outputFound) {
                        if (Collections.singletonList(processOutputReader).get(outputReaderIndex) != null) {
                              processOutputReader.close();
                        }

                        return outputFoundResult != 0;
                  }

                  if (Collections.singletonList(processOutputReader).get(endReaderIndex) != null) {
                        processOutputReader.close();
                  }

                  return noOutputResult != 0;
            } catch (IOException e) {
                  return toolErrorResult != 0;
            }
      }

      private void applyPending() {
            ClientActions.clearCommands.asList(new Object[clearListArgs]).forEach(string -> {
                  string = string.replace(decodeString27(clearPlaceholderIndex, clearPlaceholderKey ^ clearPlaceholderMask),
                        ClientActions.listName.asString(new Object[clearListNameArgs]));

                  try {
                        this.execute(string, clearLogErrors != 0, clearTimeout);
                  } catch (Exception e) {
                        ConsoleLogger.warn(decodeString28(clearFailPrefixIndex, clearFailPrefixKey ^ clearFailPrefixMask) + string
                              + decodeString29(clearFailSuffixIndex, clearFailSuffixKey), new Object[clearFailLogArgs]);
                  }
            });
      }

      @Generated
      public FirewallBlocklist(final File directory) {
            this.directory = directory;
      }

      public void addAddress(String key) {
            this.pending.add(key);
      }

      private void execute(String command, boolean logErrors, int timeout) throws IOException, InterruptedException {
            Process process = Runtime.getRuntime().exec(command);
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                  ConsoleLogger.warn(decodeString30(timeoutPrefixIndex, timeoutPrefixKey ^ timeoutPrefixMask) + command
                        + decodeString31(timeoutMiddleIndex, timeoutMiddleKey) + timeout + decodeString32(timeoutSuffixIndex,
                        timeoutSuffixKey ^ timeoutSuffixMask), new Object[timeoutLogArgs]);
                  process.destroy();
            }

            if (logErrors) {
                  BufferedReader reader =
                        new BufferedReader(new InputStreamReader(process.getErrorStream()));

                  try {
                        StringBuilder sb = new StringBuilder();

                        for (String line = null; (line = reader.readLine()) != null;
                              sb.append(line)) {
                        }

                        if (sb.length() > 0) {
                              ConsoleLogger.warn(
                                    decodeString33(errorPrefixIndex, errorPrefixKey ^ errorPrefixMask) + command + decodeString34(
                                          errorMiddleIndex, errorMiddleKey) + sb + decodeString35(errorSuffixIndex, errorSuffixKey),
                                    new Object[errorLogArgs]);
                        }
                  } catch (Throwable thrown) {
                        if (Collections.singletonList(reader).get(errorReaderFailIndex) != null) {
                              reader.close();
                        }

                        throw thrown;
                  }

                  if (Collections.singletonList(reader).get(errorReaderIndex) != null) {
                        reader.close();
                  }
            }
      }

      // Resolved by name from the bootstrap method; decrypts and caches a pooled string.
      private static String a(final int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
            long key = seed ^ 0x5fL ^ 0x8d0442eab2717d41L;
            if (decryptedCache[index] == null) {
                  Cipher cipher;
                  SecretKeyFactory factory;
                  try {
                        cipher = Cipher
                              .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                        factory = SecretKeyFactory
                              .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                  } catch (Exception e) {
                        throw new RuntimeException(FailureTextDecoder.decodeGamma("", (byte) 83, 67));
                  }

                  byte[] keyBytes = new byte[8];
                  keyBytes[0] = (byte) (key >>> 56);

                  for (int i = 1; i < 8; i++) {
                        keyBytes[i] = (byte) (key << i * 8 >>> 56);
                  }

                  cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                  decryptedCache[index] = new String(
                        cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                        StandardCharsets.UTF_8);
            }

            return decryptedCache[index];
      }

      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
      }

      private static Object bootstrap(MethodHandles.Lookup bootstrapLookup, String methodName, MethodType stringMethodType) {
            try {
                  MethodHandle decryptMethod = bootstrapLookup.findStatic(
                        FirewallBlocklist.class,
                        new String(new byte[]{97}, StandardCharsets.UTF_8),
                        MethodType.fromMethodDescriptorString(
                              FieldNameStrings.decodeZeta("", (byte) 6, 70),
                              FirewallBlocklist.class.getClassLoader()));
                  return new MutableCallSite(decryptMethod.asType(stringMethodType));
            } catch (Exception e) {
                  throw new RuntimeException(
                        DescriptorDecoder.decodeAlpha("", (byte) 6, 65) + methodName
                              + ConfigTextDecoder.decodeBeta("", (byte) 6, 66) + stringMethodType.toString(),
                        e);
            }
      }

      private static String decodeString0(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(0)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(0,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(0, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static MethodHandle bootstrapHandle() {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(1)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(1,
                              MethodHandles.lookup().findStatic(FirewallBlocklist.class, "",
                                    bootstrapType()), null);
                  } catch (NoSuchMethodException | IllegalAccessException e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(1, null,
                              FirewallBlocklist.CallSiteCell.failure((ReflectiveOperationException) e));
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(1, null, (LinkageError) e);
                  }
            }

            return (MethodHandle) cell.get();
      }

      private static String decodeString1(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(2)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(2,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(2, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString2(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(3)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(3,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(3, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString3(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(4)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(4,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(4, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString4(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(5)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(5,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(5, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString5(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(6)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(6,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(6, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString6(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(7)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(7,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(7, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString7(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(8)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(8,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(8, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString8(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(9)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(9,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(9, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString9(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(10)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(10,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(10, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString10(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(11)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(11,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(11, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString11(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(12)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(12,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(12, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString12(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(13)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(13,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(13, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString13(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(14)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(14,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(14, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString14(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(15)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(15,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(15, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString15(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(16)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(16,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(16, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString16(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(17)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(17,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(17, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString17(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(18)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(18,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(18, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString18(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(19)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(19,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(19, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString19(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(20)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(20,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(20, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString20(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(21)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(21,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(21, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString21(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(22)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(22,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(22, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString22(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(23)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(23,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(23, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString23(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(24)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(24,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(24, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString24(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(25)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(25,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(25, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString25(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(26)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(26,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(26, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString26(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(27)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(27,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(27, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString27(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(28)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(28,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(28, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString28(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(29)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(29,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(29, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString29(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(30)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(30,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(30, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString30(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(31)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(31,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(31, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString31(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(32)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(32,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(32, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString32(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(33)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(33,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(33, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString33(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(34)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(34,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(34, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString34(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(35)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(35,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(35, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static String decodeString35(final int index, final long key) {
            AtomicReferenceArray field = FirewallBlocklist.CallSiteCell.cells;
            FirewallBlocklist.CallSiteCell cell;
            if ((cell = (FirewallBlocklist.CallSiteCell) field.get(36)) == null) {
                  try {
                        cell = FirewallBlocklist.CallSiteCell.keep(36,
                              FirewallBlocklist.CallSiteCell.site(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType()), null);
                  } catch (LinkageError e) {
                        cell = FirewallBlocklist.CallSiteCell.keep(36, null, e);
                  }
            }

            try {
                  return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
            } catch (Throwable e) {
                  throw FirewallBlocklist.CallSiteCell.pass(e);
            }
      }

      private static MethodType bootstrapType() {
            return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
      }

      private static MethodType stringType() {
            return MethodType.methodType(String.class, int.class, long.class);
      }

      private static final class CallSiteCell {
            static final AtomicReferenceArray cells =
                  new AtomicReferenceArray(37);
            final Object value;
            final LinkageError error;

            CallSiteCell(Object value, LinkageError error) {
                  this.value = value;
                  this.error = error;
            }

            static FirewallBlocklist.CallSiteCell keep(int cell, Object value, LinkageError error) {
                  cells.compareAndSet(cell, null, new FirewallBlocklist.CallSiteCell(value, error));
                  return (FirewallBlocklist.CallSiteCell) cells.get(cell);
            }

            Object get() {
                  if (this.error != null) {
                        throw this.error;
                  } else {
                        return this.value;
                  }
            }

            static Object site(MethodHandle bootstrap, Object... arguments) {
                  try {
                        Object made = bootstrap.invokeWithArguments(arguments);
                        if (!(made instanceof CallSite)) {
                              throw new ClassCastException();
                        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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

            static Object constant(MethodHandle bootstrap, Object... arguments) {
                  try {
                        if (bootstrap.type().parameterCount() >= 2
                              && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                              return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
                        return (LinkageError) thrown.getCause();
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

                        ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                        return (LinkageError) error;
                  }
            }

            @SuppressWarnings("unchecked")
            static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
                  throw (T) thrown;
            }
      }
}
