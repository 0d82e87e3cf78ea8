package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;

import java.io.File;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConnectionManager {

    private static long seedD;
    private static long intSeedI;
    private static int flagBi;
    private static int eighthIndex;
    private static int longTableIndexA;
    private static long zeroOffset;
    private static long intSeedF;
    private static int defaultThreshold = 0 >>> 123 | 0 << ~123 + 1;
    private static long seedH;
    private static long seedBh;
    private static long zeroFlag;
    private static long intTableIndexC;
    private static int intTableIndexD;
    private static long cipherKeySeed;
    private static long maskAll;
    private static int trueResult;
    private static int blockedFlags;
    private static long intTableIndexB;
    private static int emptyArrayLength;
    private static int flagBf;
    private static long defaultAddressFlags;
    private static long hostNameDefaultFlags;
    private static long longTableSize;
    private static int longTableIndexB;
    private static int flagBe;
    private static long stringCacheSize;
    private static int secondOptionKey;
    private static long fifthIndex;
    private static String[] decryptedStringCache;
    private static long counterArrayLength;
    private static int seedG;
    private static int fourthCounterIndex;
    private static int firstCounterIndex;
    private static int intTableIndexH;
    private static int seventhIndex;
    private static int encryptedStringCount;
    private static String[] firstFilter;
    private static long allowedFlags;
    private static long intTableIndexG;
    private static long seedO;
    private static long deniedResult;
    private static int listSizeHint;
    private static long intTableIndexJ;
    private static int secondListEnabled;
    private static int limitTable;
    private static long timeSeedA;
    private static int active;
    private static int intSeedN;
    private static int decryptedCountBj;
    private static int seedP;
    private static long intTableIndexE;
    private static long sizeIndex;
    private static long seedS;
    private static int encodedCountBk;
    private static long timeSeedB;
    private static int seedW;
    private static long seedBg;
    private static int intSeedJ;
    private final File loaderFile;
    private static long sixthIndex;
    private static int decryptCacheLength;
    private static long intervalMillis;
    private static int resetValue;
    private static int keyByteU;
    private final JarSelfUpdater updater;
    private static int keyByteT;
    private FileCache cacheFile;
    private static long ninthIndex;

    static {
        zeroOffset = Long.reverse(669592649502894609L);
        seedD = Long.reverse(432345564227567616L);
        emptyArrayLength = Integer.reverse(Integer.MIN_VALUE);
        intSeedF = Long.reverse(1101938213730462225L);
        seedG = Integer.reverse(1073741824);
        seedH = Long.reverse(669592649502894609L);
        intSeedI = Long.reverse(432345564227567616L);
        intSeedJ = (-1073741824 >>> 30 | -1073741824 << ~30 + 1) & ~0;
        timeSeedB = Long.reverse(669592649502894609L);
        zeroFlag = Long.reverse(432345564227567616L);
        listSizeHint = 512 >>> 71 | 512 << -71;
        intSeedN = (-1 >>> 32 | -1 << ~32 + 1) & ~0;
        seedO = Long.reverse(1101938213730462225L);
        seedP = Integer.reverse(0);
        limitTable = Integer.reverse(-1610612736);
        maskAll = Long.reverse(669592649502894609L);
        seedS = Long.reverse(432345564227567616L);
        keyByteT = 1610612736 >>> 60 | 1610612736 << -60;
        intTableIndexE = Long.reverse(669592649502894609L);
        timeSeedA = Long.reverse(432345564227567616L);
        seedW = Integer.reverse(-536870912);
        allowedFlags = Long.reverse(669592649502894609L);
        hostNameDefaultFlags = Long.reverse(432345564227567616L);
        blockedFlags = Integer.reverse(268435456);
        defaultAddressFlags = Long.reverse(669592649502894609L);
        intervalMillis = Long.reverse(432345564227567616L);
        resetValue = 16777216 >>> 24 | 16777216 << ~24 + 1;
        trueResult = (144 >>> 4 | 144 << ~4 + 1) & ~0;
        deniedResult = Long.reverse(669592649502894609L);
        stringCacheSize = Long.reverse(432345564227567616L);
        encryptedStringCount = 10 >>> 64 | 10 << ~64 + 1;
        seventhIndex = (-1 >>> 88 | -1 << ~88 + 1) & ~0;
        intTableIndexJ = Long.reverse(1101938213730462225L);
        keyByteU = Integer.reverse(-805306368);
        ninthIndex = Long.reverse(669592649502894609L);
        intTableIndexC = Long.reverse(432345564227567616L);
        firstCounterIndex = Integer.reverse(805306368);
        fifthIndex = Long.reverse(669592649502894609L);
        sixthIndex = Long.reverse(432345564227567616L);
        fourthCounterIndex = Integer.reverse(Integer.MIN_VALUE);
        active = (1744830464 >>> 155 | 1744830464 << -155) & ~0;
        secondListEnabled = Integer.reverse(-1);
        counterArrayLength = Long.reverse(1101938213730462225L);
        eighthIndex = (-1 >>> 167 | -1 << ~167 + 1) & ~0;
        decryptCacheLength = Integer.reverse(1879048192);
        intTableIndexD = Integer.reverse(-1);
        intTableIndexG = Long.reverse(1101938213730462225L);
        intTableIndexH = 0 >>> 184 | 0 << -184;
        secondOptionKey = Integer.reverse(-268435456);
        longTableSize = Long.reverse(1101938213730462225L);
        longTableIndexA = Integer.reverse(Integer.MIN_VALUE);
        longTableIndexB = 524288 >>> 143 | 524288 << ~143 + 1;
        intTableIndexB = Long.reverse(669592649502894609L);
        sizeIndex = Long.reverse(432345564227567616L);
        flagBe = (4096 >>> 140 | 4096 << -140) & ~0;
        flagBf = Integer.reverse(-2013265920);
        seedBg = Long.reverse(669592649502894609L);
        seedBh = Long.reverse(432345564227567616L);
        flagBi = Integer.reverse(Integer.MIN_VALUE);
        decryptedCountBj = 589824 >>> 111 | 589824 << -111;
        encodedCountBk = (1152 >>> 102 | 1152 << -102) & ~0;
        decryptedStringCache = new String[decryptedCountBj];
        firstFilter = new String[encodedCountBk];
        loadEncryptedStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void loadEncryptedStrings() {
        try {
            cipherKeySeed = -8623078777590951280L;
            long key = cipherKeySeed ^ 0xe92bc3ef8435cb50L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int x = 0; x < 1; x++) {
                switch (x) {
                    case 0:
                        firstFilter[0] = TextDecoder.unscramble("\u0418\u0459\u0416\u043c\u0438\u0458\u0438\u0447\u042e\u042e\u043d\u042e\u044c\u044d\u0440\u0465\u0458\u0455\u0468\u0462\u0444\u0439\u0457\u0460\u044a\u0470\u045e\u045c\u042a\u0473\u0467\u0452\u0473\u047a\u0467\u045b\u045a\u0456\u045b\u0460\u0449\u047a\u044d\u0440\u0479\u047b\u0441\u0475\u0455\u0446\u0481\u0481\u048d\u0443\u0447\u0482\u044c\u044d\u048e\u044d\u045d\u046b\u0484\u0482", (byte) 14, 68);
                        firstFilter[1] = LiteralDecoder.restore("\u051b\u0545\u051f\u0501\u0518\u0545\u0531\u0534\u0526\u0529\u052e\u0536\u0518\u050b\u052c\u053e\u0527\u0525\u0528\u054d\u0536\u052b\u0523\u0557\u053c\u0532\u052a\u051d\u054b\u0553\u0534\u0539\u052f\u0520\u055c\u051f\u0565\u0538\u0551\u0529\u0553\u0534\u054a\u0564\u056d\u0538\u0527\u055c\u053d\u0544\u052e\u056e\u0536\u0547\u0577\u0576\u0536\u0556\u056b\u057e\u057e\u054a\u055b\u0574", (byte) 14, 70);
                        firstFilter[2] = ConstantDecoder.unmask("\u0413\u0423\u041a\u043b\u0452\u0436\u0450\u0457\u041a\u0420\u0421\u0427", (byte) 14, 67);
                        firstFilter[3] = LiteralDecoder.unscramble("\u0430\u045a\u0434\u0416\u042d\u045a\u0446\u0449\u043b\u043e\u0443\u044b\u042d\u0420\u0441\u0453\u043c\u043a\u043d\u0462\u044b\u0440\u0438\u046c\u0451\u0447\u043f\u0432\u0460\u0468\u0449\u044e\u0460\u046d\u042c\u0455\u045b\u043a\u0456\u0475\u045b\u0457\u0483\u043e\u0455\u0457\u047c\u0439\u047c\u0442\u0443\u045c\u0478\u0468\u0446\u0480\u047c\u0481\u047d\u0493\u045f\u0493\u048a\u0457", (byte) 14, 68);
                        firstFilter[4] = SymbolDecoder.decrypt("\u0115\u00f2\u0110\u0118\u00ee\u010f\u0119\u010b\u00f0\u0106\u00dd\u00e3", (byte) 14, 66);
                        firstFilter[5] = ConstantDecoder.decrypt("\u00ef\u010e\u0116\u00e2\u0112\u00fa\u0113\u011c\u0106\u00d3\u0114\u00fe\u00eb\u00d7\u00de\u00f1\u00fd\u00f8\u00f8\u0115\u00e3\u0101\u00ee\u00ef", (byte) 14, 66);
                        firstFilter[6] = MessageDecoder.decrypt("\u0103\u00e4\u010b\u00d2\u0118\u00f9\u00ee\u0105\u0111\u00f4\u010f\u00fa\u00f4\u00db\u0123\u00ef\u011c\u00f1\u00df\u0110\u00fe\u0101\u00ee\u00ef", (byte) 14, 66);
                        firstFilter[7] = SymbolDecoder.reveal("\u051e\u053d\u0545\u0511\u0541\u0529\u0542\u054b\u0535\u0502\u0543\u052d\u051a\u0506\u050d\u0520\u052c\u0527\u0527\u0544\u0512\u0530\u051d\u051e", (byte) 14, 69);
                        firstFilter[8] = LabelDecoder.unmask("\u0433\u0452\u045a\u0426\u0456\u043e\u0457\u0460\u044a\u0417\u0458\u0442\u042f\u041b\u0422\u0435\u0441\u043c\u043c\u0459\u0427\u0445\u0432\u0433", (byte) 14, 67);
                        firstFilter[9] = TextDecoder.unscramble("\u0422\u0435\u0413\u0424\u042e\u0434\u0416\u0439\u0416\u041a\u0430\u042c\u045a\u0439\u0433\u0434\u0446\u043e\u045f\u0422\u0444\u0445\u0432\u0433", (byte) 14, 68);
                        firstFilter[10] = TokenDecoder.unmask("\u0442\u0417\u0428\u0416\u0452\u041a\u045b\u0411\u042f\u044d\u0430\u0444\u041e\u0440\u0421\u0437\u043f\u046a\u0442\u0455\u0426\u046b\u0432\u0433", (byte) 14, 67);
                        firstFilter[11] = PhraseDecoder.unmask("\u0422\u0435\u0413\u0424\u042e\u0434\u0416\u0439\u0416\u041a\u0430\u042c\u045a\u0439\u0433\u0434\u0446\u043e\u045f\u0422\u0444\u0445\u0432\u0433", (byte) 14, 67);
                        firstFilter[12] = WordDecoder.restore("\u050d\u0520\u04fe\u050f\u0519\u051f\u0501\u0524\u0501\u0505\u051b\u0517\u0545\u0524\u051e\u051f\u0531\u0529\u054a\u050d\u052f\u0530\u051d\u051e", (byte) 14, 70);
                        firstFilter[13] = NameDecoder.restore("\u0532\u0513\u053a\u0501\u0547\u0528\u051d\u0534\u0540\u0523\u053e\u0529\u0523\u050a\u0552\u051e\u054b\u0520\u050e\u053f\u052d\u0530\u051d\u051e", (byte) 14, 70);
                        firstFilter[14] = ConstantDecoder.unscramble("\u0412\u044e\u0428\u0424\u0417\u0459\u0417\u0432\u0434\u044b\u0419\u0427", (byte) 14, 68);
                        firstFilter[15] = KeyDecoder.unmask("\u0430\u0445\u0451\u044e\u044e\u0414\u045a\u0434\u0432\u043d\u0433\u043a\u045b\u0421\u0461\u0419\u045f\u045d\u0452\u045d\u0445\u0435\u0432\u0433", (byte) 14, 67);
                        firstFilter[16] = TokenDecoder.unscramble("\u0447\u0428\u044f\u0416\u045c\u043d\u0432\u0449\u0455\u0438\u0453\u043e\u0438\u041f\u0467\u0433\u0460\u0435\u0423\u0454\u0442\u0445\u0432\u0433", (byte) 14, 68);
                        firstFilter[17] = ValueDecoder.decode("\u0103\u00e4\u010b\u00d2\u0118\u00f9\u00ee\u0105\u0111\u00f4\u010f\u00fa\u00f4\u00db\u0123\u00ef\u011c\u00f1\u00df\u0110\u00fe\u0101\u00ee\u00ef", (byte) 14, 65);
                        break;
                    case 1:
                        firstFilter[0] = EntryDecoder.reveal("\u0503\u0544\u0501\u0527\u0523\u0543\u0523\u0532\u0519\u0519\u0528\u0519\u0537\u0538\u052b\u0550\u0543\u0540\u0553\u054d\u052f\u0524\u0542\u054b\u0535\u055b\u0549\u0547\u0515\u055e\u0552\u053d\u055e\u0565\u0552\u0546\u0545\u0541\u0546\u054b\u0534\u0565\u0538\u052b\u0564\u0566\u052c\u0560\u0540\u0531\u056c\u056c\u0578\u0538\u0551\u0573\u053b\u0572\u0537\u0558\u0548\u0578\u0572\u054d", (byte) 14, 69);
                        firstFilter[1] = TokenDecoder.decrypt("\u00ec\u0116\u00f0\u00d2\u00e9\u0116\u0102\u0105\u00f7\u00fa\u00ff\u0107\u00e9\u00dc\u00fd\u010f\u00f8\u00f6\u00f9\u011e\u0107\u00fc\u00f4\u0128\u010d\u0103\u00fb\u00ee\u011c\u0124\u0105\u010a\u0100\u00f1\u012d\u00f0\u0136\u0109\u0122\u00fa\u0124\u0105\u011b\u0135\u013e\u0109\u00f8\u012d\u010e\u0115\u00ff\u013f\u0107\u011d\u0121\u0147\u014a\u0107\u0129\u011e\u011e\u013d\u0149\u0123\u0111\u0154\u0111\u0138\u0127\u0147\u0142\u0112\u0158\u012b\u014c\u0123", (byte) 14, 66);
                        firstFilter[2] = FieldDecoder.reveal("\u04fa\u053a\u0533\u0538\u0504\u0532\u0519\u0532\u0503\u0538\u052c\u052d\u052e\u052e\u0546\u054a\u0525\u0513\u054b\u0523\u0528\u0556\u051d\u051e", (byte) 14, 69);
                        firstFilter[3] = RecordDecoder.reveal("\u051b\u0545\u051f\u0501\u0518\u0545\u0531\u0534\u0526\u0529\u052e\u0536\u0518\u050b\u052c\u053e\u0527\u0525\u0528\u054d\u0536\u052b\u0523\u0557\u053c\u0532\u052a\u051d\u054b\u0553\u0534\u0539\u054b\u0558\u0517\u0540\u0546\u0525\u0541\u0560\u0546\u0542\u056e\u0529\u0540\u0542\u0567\u0524\u0567\u052d\u052e\u0547\u0563\u0552\u0546\u054e\u0578\u0533\u056f\u0575\u0579\u056c\u0554\u054d", (byte) 14, 69);
                        firstFilter[4] = StringDecoderA.decode("\u010c\u00fd\u00d6\u010d\u00f6\u00f2\u0107\u0104\u00ee\u00d3\u0116\u010d\u00f5\u011c\u00da\u011b\u010f\u00e2\u0103\u00e0\u00f6\u0117\u00ee\u00ef", (byte) 14, 65);
                        firstFilter[5] = ConstantDecoder.reveal("\u051e\u053d\u0545\u0511\u0541\u0529\u0542\u054b\u0535\u0502\u0546\u053d\u0526\u0520\u0511\u0521\u050f\u0540\u0544\u0541\u052d\u0540\u0534\u0557\u052a\u054b\u053a\u053e\u052e\u0519\u054f\u054f", (byte) 14, 69);
                        firstFilter[6] = FieldDecoder.decode("\u0103\u00e4\u010b\u00d2\u0118\u00f9\u00ee\u0105\u0111\u00f4\u010d\u00da\u00eb\u011c\u00e0\u00f6\u00da\u0116\u010e\u0111\u0120\u00e5\u00e9\u0127\u011b\u00f9\u012a\u0103\u011b\u0104\u00fb\u012b", (byte) 14, 65);
                        firstFilter[7] = ResourceDecoder.decode("\u00ef\u010e\u0116\u00e2\u0112\u00fa\u0113\u011c\u0106\u00d3\u0115\u011f\u011b\u00d3\u011b\u0113\u00d6\u00e1\u00f6\u00f5\u00f0\u00f6\u00fd\u0117\u00fa\u011e\u0122\u00fe\u010b\u00fa\u012a\u0103", (byte) 14, 65);
                        firstFilter[8] = LiteralDecoder.unscramble("\u0433\u0452\u045a\u0426\u0456\u043e\u0457\u0460\u044a\u0417\u045a\u042c\u043a\u0461\u0456\u043c\u0432\u0460\u0453\u0437\u0442\u043f\u044d\u0465\u0430\u0429\u0473\u0469\u0469\u044d\u046a\u0440", (byte) 14, 68);
                        firstFilter[9] = SecretDecoder.reveal("\u050d\u0520\u04fe\u050f\u0519\u051f\u0501\u0524\u0501\u0505\u051a\u0549\u0529\u0518\u0532\u0511\u0553\u0541\u051e\u0510\u0550\u0520\u051d\u051e", (byte) 14, 69);
                        firstFilter[10] = PayloadDecoder.decode("\u00fe\u00d3\u00e4\u00d2\u010e\u00d6\u0117\u00cd\u00eb\u0109\u00eb\u00f3\u011f\u00f9\u0112\u00ed\u00de\u0118\u0125\u011e\u00f1\u0117\u00ee\u00ef", (byte) 14, 65);
                        firstFilter[11] = StringDecoderE2.unscramble("\u0422\u0435\u0413\u0424\u042e\u0434\u0416\u0439\u0416\u041a\u042f\u0456\u0436\u0458\u0423\u0427\u0439\u0441\u0425\u0447\u0441\u046b\u0432\u0433", (byte) 14, 68);
                        firstFilter[12] = FieldDecoder.decrypt("\u00de\u00f1\u00cf\u00e0\u00ea\u00f0\u00d2\u00f5\u00d2\u00d6\u00ed\u00d6\u00f1\u00fd\u00de\u0123\u0111\u00f1\u00e0\u00e4\u00e5\u0117\u00ee\u00ef", (byte) 14, 66);
                        firstFilter[13] = WordDecoder.restore("\u0532\u0513\u053a\u0501\u0547\u0528\u051d\u0534\u0540\u0523\u053d\u0529\u054c\u0543\u052f\u050e\u0527\u054e\u0553\u054c\u050d\u0556\u052f\u0514\u0513\u052a\u052f\u0548\u0534\u0516\u0532\u0532", (byte) 14, 70);
                        firstFilter[14] = MessageDecoder.unscramble("\u0429\u0455\u0455\u0446\u0456\u044c\u0457\u0440\u0458\u0439\u043d\u0422\u045b\u044e\u0433\u0442\u0466\u045b\u0442\u0447\u043a\u045b\u0432\u0433", (byte) 14, 68);
                        firstFilter[15] = RecordDecoder.unscramble("\u0430\u0445\u0451\u044e\u044e\u0414\u045a\u0434\u0432\u043d\u0434\u0458\u0435\u043c\u045d\u0427\u0427\u0439\u0465\u043d\u0434\u045b\u0432\u0433", (byte) 14, 68);
                        firstFilter[16] = StringDecoderA.decode("\u0103\u00e4\u010b\u00d2\u0118\u00f9\u00ee\u0105\u0111\u00f4\u010e\u010f\u00f8\u00f7\u010a\u0113\u00e0\u00fa\u0116\u00d9\u0118\u00e7\u00e6\u0100\u010d\u010c\u012d\u00ea\u0108\u00fa\u012a\u0121", (byte) 14, 65);
                        firstFilter[17] = SecretDecoder.decode("\u0103\u00e4\u010b\u00d2\u0118\u00f9\u00ee\u0105\u0111\u00f4\u010e\u00f6\u0112\u00de\u011d\u00f4\u0105\u00fd\u0121\u0104\u00e2\u00fd\u00f2\u0100\u0121\u010d\u011d\u00ec\u011a\u011b\u010c\u0105", (byte) 14, 65);
                        break;
                    case 2:
                        firstFilter[0] = ResourceDecoder.unscramble("\u0422\u0452\u0425\u0436\u0445\u0446\u0429\u0417\u0438\u045a\u0456\u044f\u0434\u0451\u0452\u043e\u0434\u0445\u0461\u0429\u044b\u0445\u0432\u0433", (byte) 14, 68);
                        break;
                    case 4:
                        firstFilter[0] = MessageDecoder.unmask("\u0422\u0451\u0451\u0427\u0454\u0455\u0436\u0436\u0430\u0441\u0457\u042e\u0416\u0466\u0464\u0450\u0453\u045b\u0448\u044a\u0454\u046b\u0432\u0433", (byte) 14, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Generated
    public JarSelfUpdater getUpdater() {
        return updater;
    }

    @Generated
    public File getLoaderFile() {
        return loaderFile;
    }

    // Bootstrap for the string sites: links them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionManager.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.restore("\u0518\u053a\u053c\u051c\u0540\u055f\u0557\u056d\u0559\u0528\u0566\u055c\u056a\u0564\u052d\u0552\u0574\u0573\u056b\u0571\u056b\u0540", (byte) 52, 70), ConnectionManager.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB4.decode("\u014a\u0157\u0156\u0119\u0159\u0155\u0150\u0159\u0164\u0153\u0120\u0153\u0161\u0168\u015e\u0158\u0166\u016c\u0128\u04a3\u04b4\u04b4\u04b8\u04bc\u04b0\u04c8\u04c6\u04ba\u0497\u0498\u04c6\u04c3\u04c5\u04cc\u0143", (byte) 52, 65) + name + StringDecoder14.unscramble("\u048b", (byte) 52, 68) + type.toString(), e);
        }
    }

    @Generated
    public FileCache getCacheFile() {
        return cacheFile;
    }

    // Decrypts and caches the string at index i
    private static String a(int i, long s) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = s ^ 0x60L ^ 0xe92bc3ef8435cb50L;
        if (decryptedStringCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE2.decode("\u015a\u0167\u0166\u0129\u0169\u0165\u0160\u0169\u0174\u0163\u0130\u0163\u0171\u0178\u016e\u0168\u0176\u017c\u0138\u04b3\u04c4\u04c4\u04c8\u04cc\u04c0\u04d8\u04d6\u04ca\u04a7\u04a8\u04d6\u04d3\u04d5\u04dc", (byte) 60, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int l = 1; l < 8; ++l) {
                keyBytes[l] = (byte) (key << l * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStringCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(firstFilter[i])), StandardCharsets.UTF_8);
        }
        return decryptedStringCache[i];
    }

    public ConnectionManager(PluginAccess<?> plugin) {
        try {
            this.loaderFile = FileUtils.locationOf(LoaderBootstrap.class);
        } catch (Exception e) {
            throw new RuntimeException(decodeString0(defaultThreshold, zeroOffset ^ seedD), e);
        }
        this.updater = new JarSelfUpdater(plugin);

        File workDir = plugin.getWorkDirectory();
        if (!workDir.exists() && !workDir.mkdirs()) {
            ConsoleLogger.warn(decodeString1(ConnectionManager.emptyArrayLength, intSeedF));
            return;
        }

        File datafolder = new File(workDir, decodeString2(seedG, seedH ^ intSeedI));
        if (!datafolder.exists() && !datafolder.mkdirs()) {
            ConsoleLogger.warn(decodeString3(intSeedJ, timeSeedB ^ zeroFlag));
            return;
        }

        String prefix = plugin.getPrefix();
        File installFile = new File(datafolder, prefix.toLowerCase(Locale.ENGLISH) + decodeString4(listSizeHint & intSeedN, seedO));
        this.cacheFile = new FileCache(prefix, installFile);

        boolean save = ConnectionManager.seedP != 0;

        // Move old entries to their new keys
        if (cacheFile.contains(decodeString5(limitTable, maskAll ^ ConnectionManager.seedS))) {
            cacheFile.setString(decodeString6(keyByteT, intTableIndexE ^ timeSeedA), cacheFile.get(decodeString7(seedW, allowedFlags ^ hostNameDefaultFlags)));
            cacheFile.remove(decodeString8(blockedFlags, defaultAddressFlags ^ intervalMillis));
            save = resetValue != 0;
        }

        if (cacheFile.contains(decodeString9(trueResult, deniedResult ^ stringCacheSize))) {
            cacheFile.setString(decodeString10(encryptedStringCount & seventhIndex, intTableIndexJ), cacheFile.get(decodeString11(keyByteU, ninthIndex ^ intTableIndexC)));
            cacheFile.remove(decodeString12(firstCounterIndex, fifthIndex ^ sixthIndex));
            save = fourthCounterIndex != 0;
        }

        // Convert the text setting into the byte form of CacheMode
        String autoReaction = cacheFile.getText(decodeString13(active & secondListEnabled, counterArrayLength));
        if (autoReaction != null) {
            String string = autoReaction;
            int option = ConnectionManager.eighthIndex;
            switch (string.hashCode()) {
                case -892499141:
                    if (string.equals(decodeString14(decryptCacheLength & intTableIndexD, intTableIndexG))) {
                        option = intTableIndexH;
                    }
                    break;
                case -224813765:
                    if (string.equals(decodeString15(secondOptionKey, longTableSize))) {
                        option = longTableIndexA;
                    }
                    break;
                default:
                    break;
            }
            switch (option) {
                case 0:
                    cacheFile.putByte(decodeString16(longTableIndexB, intTableIndexB ^ sizeIndex), (byte) CacheMode.PRIMARY.ordinal());
                    save = flagBe != 0;
                    break;
                case 1:
                    cacheFile.putByte(decodeString17(flagBf, seedBg ^ seedBh), (byte) CacheMode.SECONDARY.ordinal());
                    save = flagBi != 0;
                    break;
                default:
                    break;
            }
        }
        if (save)
            cacheFile.save();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeString0(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType());
                linkageCell = LinkageCell.keep(0, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                Object handle = MethodHandles.lookup().findStatic(ConnectionManager.class, "c", bootstrapType());
                linkageCell = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(1, null, error);
            }
        }
        MethodHandle handle = (MethodHandle) linkageCell.get();
        return handle;
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrayOfClass = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrayOfClass);
    }

    private static MethodType decodeType() {
        Class<?>[] arrayOfClass = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrayOfClass);
    }

    private static String decodeString1(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType());
                linkageCell = LinkageCell.keep(2, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString2(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType());
                linkageCell = LinkageCell.keep(3, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString3(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType());
                linkageCell = LinkageCell.keep(4, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString4(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(5);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType());
                linkageCell = LinkageCell.keep(5, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString5(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(6);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType());
                linkageCell = LinkageCell.keep(6, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString6(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(7);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decodeType());
                linkageCell = LinkageCell.keep(7, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString7(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(8);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decodeType());
                linkageCell = LinkageCell.keep(8, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString8(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(9);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decodeType());
                linkageCell = LinkageCell.keep(9, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString9(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(10);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decodeType());
                linkageCell = LinkageCell.keep(10, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString10(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(11);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decodeType());
                linkageCell = LinkageCell.keep(11, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString11(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(12);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decodeType());
                linkageCell = LinkageCell.keep(12, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString12(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(13);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decodeType());
                linkageCell = LinkageCell.keep(13, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString13(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(14);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decodeType());
                linkageCell = LinkageCell.keep(14, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString14(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(15);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decodeType());
                linkageCell = LinkageCell.keep(15, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString15(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(16);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decodeType());
                linkageCell = LinkageCell.keep(16, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString16(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(17);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decodeType());
                linkageCell = LinkageCell.keep(17, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String decodeString17(int threshold, long length) {
        LinkageCell linkageCell = LinkageCell.cells.get(18);
        if (linkageCell == null) {
            try {
                Object callSite = LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", decodeType());
                linkageCell = LinkageCell.keep(18, callSite, null);
            } catch (LinkageError error) {
                linkageCell = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(threshold, length);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    // Caches each linked call site, or the error from linking it
    private static final class LinkageCell {
        final Object value;

        final LinkageError error;

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(19);

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int i, Object value, LinkageError error) {
            LinkageCell linkageCell = new LinkageCell(value, error);
            cells.compareAndSet(i, null, linkageCell);
            return cells.get(i);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                Object invoked = bootstrap.invokeWithArguments(args);
                return identity.invoke(invoked);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
