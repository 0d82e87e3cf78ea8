package com.prisarel.antibot;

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
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor4 {

  private static String[] encodedStrings;
  private static String[] decodedStrings;

  private static long desSeed;
  
  public static final String secondaryString;

  private static final String primaryString;

  private static final StorageTarget[] counters;

  private static int decryptedStringCache = (57344 >>> 172 | 57344 << ~172 + 1) & ~0, zeroOffset = 7 >>> 159 | 7 << ~159 + 1, cipherKeySeed, intSeedF, intSeedI, seedJ, timeSeedB, listSizeHint, intSeedN, seedP, seedS, allowedFlags, hostNameDefaultFlags, blockedFlags, intervalMillis, deniedResult, encryptedStringCount, keyByteU, ninthIndex, counterArrayLength, firstCounterIndex, fourthCounterIndex, intTableIndexG, eighthIndex, intTableIndexI, intTableIndexC, intTableIndexD, longTableSize, timeSeedA, seedW;
  private static long seedD, emptyArrayLength, seedG, seedH, zeroFlag, seedO, limitTable, maskAll, keyByteT, intTableIndexE, intTableIndexK, sixthIndex, active, secondListEnabled, stringCacheSize, seventhIndex, intTableIndexJ, fifthIndex, intTableIndexH, defaultAddressFlags, resetValue, trueResult;

  // Decrypts the encoded string at the given index with a DES key derived from the seed and caches the result.
  private static String a(final int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Both XORs run on every call, so the caller's seed is never the key itself; initStrings
    // applies the same second constant to desSeed.
    seed ^= 0x4fL;
    seed ^= 0x305006cf214b4b84L;

    // A decrypted string is cached by index. index must be valid in both decodedStrings and
    // encodedStrings, which the static block sizes to 14 each.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{56 + 12, 34 + 35, 14 + 69, 25 + 22, 36 + 31, 54 + 12, 12 + 55, 20 + 27, 21 + 59, 6 + 69, 48 + 19, (byte) 83, 17 + 36, (byte) 80, 69 + 28, 25 + 75, 96 + 4, 37 + 68, 66 + 44, 45 + 58}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, 31 + 38, (byte) 83}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ConfigStringDecoder.restore("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u0481\u046f\u046b\u048a\u0470\u048c\u0487\u048e\u0469\u048f\u048b\u0494\u0490", (byte) 26, 66));
      }

      // The eight key bytes are the seed's bytes from most to least significant. For seed
      // 0x0102030405060708, byte i is (seed << 8*i) >>> 56, giving 01, 02 and so on up to 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) ((seed << i * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      // The stored text is Base64, decoded before decryption; the plaintext bytes are read as
      // UTF-8.
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  // Fills the table of encoded strings; only the first round of the switch runs.
  private static void initStrings() {
    try {
      desSeed = 2909882569219220728L;
      long seed = (desSeed ^ 0x305006cf214b4b84L);
      Cipher cipher = Cipher.getInstance(new String(new byte[]{52 + 16, 39 + 30, 61 + 22, 10 + 37, 39 + 28, 57 + 9, 43 + 24, 13 + 34, 47 + 33, 66 + 9, 58 + 9, 55 + 28, 50 + 3, 59 + 21, 51 + 46, 100, 70 + 30, 96 + 9, 110, 56 + 47}, StandardCharsets.UTF_8));
      final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 45 + 38}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((seed << (i * 8)) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      int rounds = 1;
      // With rounds at 1, the loop only runs round 0, so the table holds the case 0 values.
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            encodedStrings[0] = StringDecoder1.reveal("\u00fe\u00dd\u0111\u0120\u0121\u0114\u0121\u0103\u0127\u0124\u00dc\u0117\u00ff\u0127\u011a\u00ea\u0109\u010d\u0128\u0106\u011e\u0123\u00fa\u00fb", (byte) 20, 65);
            encodedStrings[1] = StringDecoder2.unscramble("\u0515\u0532\u053a\u054b\u050c\u0545\u051e\u054c\u0525\u0548\u053d\u0518", (byte) 20, 70);
            encodedStrings[2] = StringDecoder3.unpack("\u0448\u0427\u045b\u046a\u046b\u045e\u046b\u044d\u0471\u046e\u0426\u0461\u0449\u0471\u0464\u0434\u0453\u0457\u0472\u0450\u0468\u046d\u0444\u0445", (byte) 20, 68);
            encodedStrings[3] = StringDecoder4.reveal("\u00da\u00fc\u0102\u0124\u011a\u011a\u0127\u011e\u0127\u00f7\u0102\u00ef", (byte) 20, 65);
            encodedStrings[4] = StringDecoder5.unpack("\u0436\u0453\u045b\u046c\u042d\u0466\u043f\u046d\u0446\u0469\u045e\u0439", (byte) 20, 68);
            encodedStrings[5] = StringDecoder6.recover("\u044b\u0464\u046d\u0424\u044b\u0467\u0443\u0466\u0473\u0465\u043f\u046a\u046c\u0457\u0469\u0438\u044e\u046c\u047b\u0446\u047c\u044e\u044e\u043d\u0470\u0477\u0461\u047a\u046f\u047c\u047c\u0449\u045d\u045d\u044a\u048c\u045d\u0486\u044d\u044e\u045d\u0468\u044f\u0459", (byte) 20, 67);
            encodedStrings[6] = StringDecoder7.reveal("\u00fe\u00dd\u0111\u0120\u0121\u0114\u0121\u0103\u0127\u0124\u00dc\u0117\u00ff\u0127\u011a\u00ea\u0109\u010d\u0128\u0106\u011e\u0123\u00fa\u00fb", (byte) 20, 65);
            encodedStrings[7] = StringDecoder8.restore("\u00fb\u0119\u00ea\u00f0\u0104\u0103\u00f5\u00fb\u011b\u0126\u00fe\u011e\u00fc\u012d\u00f9\u00e9\u012c\u0101\u00eb\u00fb\u012f\u00fd\u00fa\u00fb", (byte) 20, 66);
            encodedStrings[8] = StringDecoder9.unscramble("\u0515\u0532\u053a\u054b\u050c\u0545\u051e\u054c\u0525\u0548\u053d\u0518", (byte) 20, 70);
            encodedStrings[9] = StringDecoder7.unpack("\u044b\u0464\u046d\u0424\u044b\u0467\u0443\u0466\u0473\u0465\u043f\u046a\u046c\u0457\u0469\u0438\u044e\u046c\u047b\u0446\u047c\u044a\u046d\u0461\u047d\u044e\u0453\u0442\u0450\u0468\u0468\u0461\u0472\u0446\u0485\u045f\u0459\u047b\u0471\u0472\u0488\u047d\u0454\u0486\u0476\u0482\u0490\u046b\u0493\u0479\u044e\u046e\u0474\u0467\u0464\u0465", (byte) 20, 68);
            encodedStrings[10] = StringDecoder10.unpack("\u0448\u0427\u045b\u046a\u046b\u045e\u046b\u044d\u0471\u046e\u0426\u0461\u0449\u0471\u0464\u0434\u0453\u0457\u0472\u0450\u0468\u046d\u0444\u0445", (byte) 20, 68);
            encodedStrings[11] = StringDecoder11.unmask("\u0517\u0520\u0519\u0514\u0525\u0509\u053a\u0547\u050d\u054f\u0510\u051e\u0533\u050d\u0529\u0544\u0550\u052f\u0550\u055d\u051d\u055c\u0523\u0524", (byte) 20, 69);
            encodedStrings[12] = StringDecoder12.recover("\u0436\u0453\u045b\u046c\u042d\u0466\u043f\u046d\u0446\u0469\u045e\u0439", (byte) 20, 67);
            encodedStrings[13] = StringDecoder10.reveal("\u0101\u011a\u0123\u00da\u0101\u011d\u00f9\u011c\u0129\u011b\u00f5\u0120\u0122\u010d\u011f\u00ee\u0104\u0122\u0131\u00fc\u0132\u00ff\u0123\u00ef\u012e\u0133\u0115\u0115\u00f4\u013b\u012b\u0137\u0135\u010d\u0116\u011d\u0116\u0115\u0123\u0139\u0114\u0140\u0116\u0123\u0146\u0120\u0118\u0118\u010d\u013d\u012b\u0147\u011e\u012d\u011a\u011b", (byte) 20, 65);
            break;
          case 1:
            encodedStrings[0] = StringDecoder13.restore("\u00fe\u00dd\u0111\u0120\u0121\u0114\u0121\u0103\u0127\u0124\u00dc\u0124\u0128\u00f9\u00ee\u0123\u00f0\u010e\u00f2\u012c\u012b\u00fd\u00fa\u00fb", (byte) 20, 66);
            encodedStrings[1] = StringDecoder14.unmask("\u0538\u0523\u0503\u0548\u0523\u050e\u054f\u0510\u052a\u054d\u0527\u0518", (byte) 20, 69);
            encodedStrings[2] = StringDecoder8.unscramble("\u0527\u0506\u053a\u0549\u054a\u053d\u054a\u052c\u0550\u054d\u0505\u0540\u054e\u0512\u054d\u0532\u0526\u0528\u0543\u0549\u0551\u0526\u0523\u0524", (byte) 20, 70);
            encodedStrings[3] = StringDecoder15.recover("\u0468\u043a\u0466\u0439\u046d\u042a\u046d\u0472\u0453\u0444\u046e\u0439", (byte) 20, 67);
            encodedStrings[4] = StringDecoder13.reveal("\u011d\u0117\u00d8\u00fa\u00fb\u00f0\u00fc\u00f4\u0117\u00e8\u0114\u00ef", (byte) 20, 65);
            encodedStrings[5] = StringDecoder16.reveal("\u0101\u011a\u0123\u00da\u0101\u011d\u00f9\u011c\u0129\u011b\u00f5\u0120\u0122\u010d\u011f\u00ee\u0104\u0122\u0131\u00fc\u0132\u0104\u0104\u00f3\u0126\u012d\u0117\u0130\u0125\u0132\u0132\u00ff\u012c\u011f\u0132\u0121\u010d\u0130\u0124\u0130\u0132\u0141\u0133\u0114\u0145\u013c\u014c\u0117\u013e\u010e\u014d\u0123\u010f\u011d\u011a\u011b", (byte) 20, 65);
            encodedStrings[6] = StringDecoder17.unscramble("\u0527\u0506\u053a\u0549\u054a\u053d\u054a\u052c\u0550\u054d\u0509\u0550\u050b\u0521\u052b\u052f\u053a\u0551\u0534\u0512\u054f\u0536\u0523\u0524", (byte) 20, 70);
            encodedStrings[7] = StringDecoder12.unmask("\u0524\u0542\u0513\u0519\u052d\u052c\u051e\u0524\u0544\u054f\u052a\u054c\u0511\u050f\u052b\u0557\u0544\u0554\u0547\u0547\u0535\u0536\u0523\u0524", (byte) 20, 69);
            encodedStrings[8] = StringDecoder9.unscramble("\u051d\u051a\u054c\u051f\u0520\u0509\u0544\u054e\u053b\u0542\u054d\u0518", (byte) 20, 70);
            encodedStrings[9] = StringDecoder8.unscramble("\u052a\u0543\u054c\u0503\u052a\u0546\u0522\u0545\u0552\u0544\u051e\u0549\u054b\u0536\u0548\u0517\u052d\u054b\u055a\u0525\u055b\u0529\u054c\u0540\u055c\u052d\u0532\u0521\u052f\u0547\u0547\u0540\u0551\u0525\u0564\u053e\u0538\u055a\u0550\u0551\u0567\u055c\u0533\u0566\u053f\u0574\u0556\u0551\u0577\u0578\u054e\u057c\u054b\u0556\u0543\u0544", (byte) 20, 70);
            encodedStrings[10] = StringDecoder6.unscramble("\u0527\u0506\u053a\u0549\u054a\u053d\u054a\u052c\u0550\u054d\u0513\u050f\u052b\u0530\u0526\u0556\u054a\u052d\u055b\u0524\u0527\u054c\u0523\u0524", (byte) 20, 70);
            encodedStrings[11] = StringDecoder18.reveal("\u00ee\u00f7\u00f0\u00eb\u00fc\u00e0\u0111\u011e\u00e4\u0126\u00e6\u0116\u011d\u00f6\u0124\u00f8\u0108\u010d\u0127\u00e9\u010e\u0133\u00fa\u00fb", (byte) 20, 65);
            encodedStrings[12] = StringDecoder4.unpack("\u0420\u0459\u0445\u0458\u046e\u042c\u045a\u0452\u045a\u044e\u046e\u0439", (byte) 20, 68);
            encodedStrings[13] = StringDecoder8.unmask("\u052a\u0543\u054c\u0503\u052a\u0546\u0522\u0545\u0552\u0544\u051e\u0549\u054b\u0536\u0548\u0517\u052d\u054b\u055a\u0525\u055b\u0528\u054c\u0518\u0557\u055c\u053e\u053e\u051d\u0564\u0554\u0560\u055e\u0536\u053f\u0546\u053f\u053e\u054c\u0562\u053d\u0569\u0542\u0541\u0533\u054f\u0561\u0559\u0543\u0553\u0574\u0549\u0539\u057c\u0543\u0544", (byte) 20, 69);
            break;
          case 2:
            encodedStrings[0] = ConfigStringDecoder.recover("\u0425\u0446\u046b\u0424\u046d\u0468\u043e\u043f\u043c\u046d\u0469\u046a\u043e\u0474\u0454\u0455\u0430\u0436\u0452\u046b\u046e\u0457\u0444\u0445", (byte) 20, 67);
            break;
          case 4:
            encodedStrings[0] = StringDecoder19.unscramble("\u054a\u0501\u0506\u0539\u053f\u0538\u050e\u052e\u0525\u050e\u0524\u0511\u0513\u053f\u0555\u054b\u0550\u054b\u050d\u053b\u051c\u054c\u0523\u0524", (byte) 20, 70);
            break;
          default:
            break;
        }
      }
    } catch (Throwable undeclared) {
      // Every failure leaves unwrapped through rethrow, including checked crypto exceptions; from
      // the static block it then surfaces as an initializer failure of this class.
      throw rethrow(undeclared);
    }
  }

  /**
   * Each call passes the same counters array built in the static block.
   */
  public static FileClassLoader createLoader(ClassLoaderHost host) {
    return host.createLoader(counters);
  }

  // Bootstrap method that links the string call sites to a static method of this class.
  private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(StringDecryptor4.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigStringDecoder.unscramble("\u0540\u0562\u0564\u0544\u0568\u0587\u057f\u0595\u0581\u0550\u058e\u0584\u0592\u058c\u0555\u057a\u059c\u059b\u0593\u0599\u0593\u0568", (byte) 92, 70), StringDecryptor4.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(ConfigStringDecoder.restore("\u019a\u01a7\u01a6\u0169\u01a9\u01a5\u01a0\u01a9\u01b4\u01a3\u0170\u01a3\u01b1\u01b8\u01ae\u01a8\u01b6\u01bc\u0178\u0505\u04f3\u04ef\u050e\u04f4\u0510\u050b\u0512\u04ed\u0513\u050f\u0518\u0514\u0191", (byte) 92, 66) + name + StringDecoder20.restore("\u0171", (byte) 92, 66) + type.toString(), e);
    }
  }

  public static boolean hasLoader(ClassLoaderHost host) {
    return host.hasLoader(counters);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  static {
    // Shift counts in the rotation expressions are taken mod 32. For example, 57344 >>> 172 shifts
    // by 12 and gives 14, while 57344 << -172 shifts by 20 and pushes every set bit out, so
    // decryptedStringCache is 14. zeroOffset gives 14 the same way: 7 >>> 159 shifts by 31 and
    // gives 0, and 7 << -159 shifts by 1 and gives 14.
    cipherKeySeed = Integer.reverse(0);
    seedD = Long.reverse(2244365130326312468L);
    emptyArrayLength = Long.reverse(-1008806316530991104L);
    intSeedF = 2 >>> 33 | 2 << 32 + ~33 + 1;
    seedG = Long.reverse(2244365130326312468L);
    seedH = Long.reverse(-1008806316530991104L);
    intSeedI = Integer.reverse(-1073741824);
    seedJ = Integer.reverse(0);
    timeSeedB = 16777216 >>> 87 | 16777216 << 32 + ~87 + 1;
    zeroFlag = Long.reverse(-1358514571570084332L);
    listSizeHint = (96 >>> 229 | 96 << 32 - 229) & ~0;
    intSeedN = Integer.reverse(-1);
    seedO = Long.reverse(-1358514571570084332L);
    seedP = Integer.reverse(536870912);
    limitTable = Long.reverse(2244365130326312468L);
    maskAll = Long.reverse(-1008806316530991104L);
    seedS = Integer.reverse(-1610612736);
    keyByteT = Long.reverse(2244365130326312468L);
    intTableIndexE = Long.reverse(-1008806316530991104L);
    timeSeedA = (0 >>> 245 | 0 << 32 - 245) & ~0;
    seedW = 0 >>> 149 | 0 << 32 + ~149 + 1;
    allowedFlags = Integer.reverse(-2147483648);
    hostNameDefaultFlags = (12288 >>> 75 | 12288 << 32 - 75) & ~0;
    blockedFlags = Integer.reverse(-1);
    defaultAddressFlags = Long.reverse(-1358514571570084332L);
    intervalMillis = Integer.reverse(-536870912);
    resetValue = Long.reverse(2244365130326312468L);
    trueResult = Long.reverse(-1008806316530991104L);
    deniedResult = (32768 >>> 108 | 32768 << 32 - 108) & ~0;
    stringCacheSize = Long.reverse(-1358514571570084332L);
    encryptedStringCount = Integer.reverse(-1879048192);
    seventhIndex = Long.reverse(2244365130326312468L);
    intTableIndexJ = Long.reverse(-1008806316530991104L);
    keyByteU = (0 >>> 129 | 0 << 32 + ~129 + 1) & ~0;
    ninthIndex = Integer.reverse(0);
    counterArrayLength = Integer.reverse(1073741824);
    firstCounterIndex = Integer.reverse(1342177280);
    fifthIndex = Long.reverse(2244365130326312468L);
    sixthIndex = Long.reverse(-1008806316530991104L);
    fourthCounterIndex = Integer.reverse(-805306368);
    active = Long.reverse(2244365130326312468L);
    secondListEnabled = Long.reverse(-1008806316530991104L);
    intTableIndexG = (98304 >>> 45 | 98304 << 32 - 45) & ~0;
    eighthIndex = Integer.reverse(-1);
    intTableIndexK = Long.reverse(-1358514571570084332L);
    intTableIndexI = Integer.reverse(-1342177280);
    intTableIndexC = Integer.reverse(-1);
    intTableIndexH = Long.reverse(-1358514571570084332L);
    intTableIndexD = (0 >>> 14 | 0 << 32 + ~14 + 1) & ~0;
    longTableSize = 0 >>> 158 | 0 << 32 - 158;
    // Both arrays must exist before initStrings writes encodedStrings and before any string site
    // reads decodedStrings, so these two lines stay ahead of the calls below.
    decodedStrings = new String[decryptedStringCache];
    encodedStrings = new String[zeroOffset];

    // initStrings must run before the first stringSite call, because those calls read the table it
    // fills.
    initStrings();
    
    primaryString = stringSite0(cipherKeySeed, seedD ^ emptyArrayLength);

    secondaryString = stringSite1(intSeedF, seedG ^ seedH);

    // Integer.reverse(0xC0000000) is 3, so targets has three slots. The indices seedJ,
    // allowedFlags and counterArrayLength reverse to 0, 1 and 2, so every slot is filled.
    final StorageTarget[] targets = new StorageTarget[intSeedI];
    // timeSeedA, keyByteU and intTableIndexD are all 0, so each profile gets false; seedW,
    // ninthIndex and longTableSize are 0, so each gets an empty StringPair2 array.
    targets[seedJ] = new PlayerProfile2(stringSite2(timeSeedB, zeroFlag), stringSite3(listSizeHint & intSeedN, seedO), stringSite4(seedP, limitTable ^ maskAll), stringSite5(seedS, keyByteT ^ intTableIndexE), timeSeedA != 0, new StringPair2[seedW]);
    targets[allowedFlags] = new PlayerProfile2(stringSite6(hostNameDefaultFlags & blockedFlags, defaultAddressFlags), stringSite7(intervalMillis, resetValue ^ trueResult), stringSite8(deniedResult, stringCacheSize), stringSite9(encryptedStringCount, seventhIndex ^ intTableIndexJ), keyByteU != 0, new StringPair2[ninthIndex]);
    targets[counterArrayLength] = new PlayerProfile2(stringSite10(firstCounterIndex, fifthIndex ^ sixthIndex), stringSite11(fourthCounterIndex, active ^ secondListEnabled), stringSite12(intTableIndexG & eighthIndex, intTableIndexK), stringSite13(intTableIndexI & intTableIndexC, intTableIndexH), intTableIndexD != 0, new StringPair2[longTableSize]);
    // counters is assigned only after all three slots are filled, so createLoader and hasLoader
    // never see a partly built array.
    counters = targets;
  }

  /**
   * Holds the outcome of one lazy link, either a value or the LinkageError raised while linking.
   * Once a slot is set it never changes, so a failed link keeps failing the same way on every
   * later call instead of being retried.
   */
  private static final class Linkage {
    /**
     * Fifteen slots: slot 1 holds the shared bootstrap handle, and slots 0 and 2 to 14 hold the
     * call sites of stringSite0 to stringSite13. A new site needs a slot number below this size.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(15);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Only the first outcome stored in a slot is kept. A thread that loses the race drops its own
     * result and returns the winner's, so all callers share one call site or one error.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }
    Object get() {
      // The stored error is thrown again on each call, not wrapped, so callers see the original
      // LinkageError type.
      if (error != null) throw error;
      return value;
    }
    /**
     * The arguments are expected to be lookup, name and type, in that order. The returned site's
     * target must match arg[2] exactly, or invokeExact in the callers would fail later with a less
     * direct error.
     */
    static Object site(MethodHandle bootstrap, Object... arg) {
      try {
        Object o = bootstrap.invokeWithArguments(arg);
        if (o instanceof CallSite) {
          if (!((CallSite) o).getTarget().type().equals(arg[2])) throw new WrongMethodTypeException();
          return o;
        }
        throw new ClassCastException();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... arg) {
      try {
        // The bootstrap must take at least two parameters, with a Lookup first; arg[2] must be a
        // Class, and the identity handle casts the bootstrap result to that class.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arg[2]).invoke(bootstrap.invokeWithArguments(arg));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * If the reflective failure already carries a LinkageError cause, that cause is returned
     * unchanged. Otherwise the most specific match wins: IncompatibleClassChangeError is the
     * default, replaced by the access, method or field variant.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
      // The cause is the underlying cause when there is one, else the reflective exception itself,
      // so the trace never loses the first failure.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
  /**
   * Links on first use, then invokes the cached site's target. invokeExact needs the exact (int,
   * long)String shape, which is why the result is cast to String and stringCallType fixes the
   * arguments as int and long.
   */
  private static String stringSite0(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  /**
   * Every string site goes through this one handle in slot 1, so a failed lookup of c makes all
   * fourteen sites throw the same error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // findStatic matches on the exact type, so bootstrapType must stay in step with the
        // signature of c.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor4.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into the matching LinkageError before storing, so
        // Linkage.get can throw them unchecked.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameterTypes);
  }
  private static MethodType stringCallType() {
    Class<?>[] parameterTypes = new Class<?>[] { int.class, long.class };
    return MethodType.methodType(String.class, parameterTypes);
  }
  private static String stringSite1(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite2(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite3(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite4(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite5(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite6(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite7(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite8(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite9(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite10(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite11(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite12(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static String stringSite13(int arg0, long arg1) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", stringCallType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
}
