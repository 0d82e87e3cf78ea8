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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

final class PluginGuard implements ServerBridge {

    private static String[] encryptedStrings;
    private static long versionSeparatorSalt;
    private static long nameMessageKey;
    private static long websiteKey;
    private static long authorKey;
    private static long versionPrefixKey;
    private static long nameSuffixSalt;
    private static int websiteSuffixIndex;
    private static long authorSalt;
    private static long failureKey;
    private static long keySeed;
    private static long authorMessageSalt;
    private static int nameChanged;
    private static int websiteMessageIndex;
    private static long authorMessageKey;
    private static int authorMessageIndex;
    private static int authorsChanged;
    private static int versionPrefixIndex = (0 >>> 131 | 0 << -131) & ~0;
    private static long nameSuffixKey;
    private static int websiteChanged;
    private static int encryptedCount;
    private static long websiteMessageSalt;
    private static int authorIndex;
    private static long failureSalt;
    private static long websiteSuffixKey;
    private static int failureIndex;
    private static long websiteMessageKey;
    final AntiBotBootstrap2 core;
    private static int untouched;
    private static String[] decryptedStrings;
    private static long versionSeparatorKey;
    private static long websiteSalt;
    private static int nameMessageIndex;
    private static int nameSuffixIndex;
    private static int websiteSuffixMask;
    private static int nameMessageMask;
    private static int versionSeparatorIndex;
    private static int decryptedCount;
    private static int websiteIndex;

    static {
        versionPrefixKey = Long.reverse(-3848905319399149078L);
        versionSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        versionSeparatorKey = Long.reverse(330435134800671210L);
        versionSeparatorSalt = Long.reverse(-3602879701896396800L);
        failureIndex = (524288 >>> 210 | 524288 << ~210 + 1) & ~0;
        failureKey = Long.reverse(330435134800671210L);
        failureSalt = Long.reverse(-3602879701896396800L);
        untouched = 0 >>> 212 | 0 << -212;
        nameMessageIndex = 24 >>> 99 | 24 << ~99 + 1;
        nameMessageMask = Integer.reverse(-1);
        nameMessageKey = Long.reverse(-3848905319399149078L);
        nameSuffixIndex = (131072 >>> 111 | 131072 << -111) & ~0;
        nameSuffixKey = Long.reverse(330435134800671210L);
        nameSuffixSalt = Long.reverse(-3602879701896396800L);
        nameChanged = (1073741824 >>> 158 | 1073741824 << -158) & ~0;
        authorIndex = Integer.reverse(-1610612736);
        authorKey = Long.reverse(330435134800671210L);
        authorSalt = Long.reverse(-3602879701896396800L);
        authorMessageIndex = 48 >>> 163 | 48 << ~163 + 1;
        authorMessageKey = Long.reverse(330435134800671210L);
        authorMessageSalt = Long.reverse(-3602879701896396800L);
        authorsChanged = Integer.reverse(Integer.MIN_VALUE);
        websiteIndex = 117440512 >>> 24 | 117440512 << -24;
        websiteKey = Long.reverse(330435134800671210L);
        websiteSalt = Long.reverse(-3602879701896396800L);
        websiteMessageIndex = Integer.reverse(268435456);
        websiteMessageKey = Long.reverse(330435134800671210L);
        websiteMessageSalt = Long.reverse(-3602879701896396800L);
        websiteSuffixIndex = Integer.reverse(-1879048192);
        websiteSuffixMask = Integer.reverse(-1);
        websiteSuffixKey = Long.reverse(-3848905319399149078L);
        websiteChanged = Integer.reverse(Integer.MIN_VALUE);
        decryptedCount = Integer.reverse(1342177280);
        encryptedCount = (640 >>> 134 | 640 << ~134 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Override
    public ChatMessageType2 getPendingQueue() {
        return new CommandBlocker(this.core);
    }

    @Override
    public TaskScheduler2 getSettings() {
        return new PlatformScheduler(this.core.getLoader());
    }

    @Override
    public void start() {
        this.core.notifyReload();
    }

    @Override
    public void enable() {
        this.core.enable();
    }

    @Override
    public BridgeService createService() {
        return new BridgeServiceImpl(this);
    }

    @Override
    public Feature[] getFeatures() {
        return this.core.getFeatures();
    }

    // Fills the encrypted string table; only the first pass of the loop runs.
    private static void initStrings() {
        try {
            keySeed = 6308515002371254560L;
            long key = keySeed ^ 0xa1dec72ff8ca3dbcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (52 + 17),
                    (byte) (57 + 26), (byte) (16 + 31), 67, (byte) (42 + 24), (byte) (46 + 21), (byte) (16 + 31), 80,
                    (byte) (25 + 50), (byte) (3 + 64), (byte) (67 + 16), (byte) (29 + 24), (byte) (76 + 4),
                    (byte) (22 + 75), (byte) (87 + 13), (byte) (9 + 91), (byte) (75 + 30), (byte) (109 + 1),
                    (byte) (2 + 101)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (31 + 37), 69,
                    (byte) (78 + 5)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = StringVault.unmask("\u0151\u016f\u0187\u015f\u0157\u0178\u0161\u014b\u0147\u016c\u015e\u0165\u017b\u016e\u016e\u014c\u0174\u016a\u0191\u0198\u016c\u0161\u015e\u015f",
                                (byte) 70, 66);
                        encryptedStrings[1] = TextVault.decode("\u016c\u0171\u0150\u0185\u0175\u0153\u0142\u0180\u0176\u0143\u015c\u014a\u015b\u0149\u0188\u0149\u014c\u0195\u0162\u0177\u0156\u0187\u015e\u015f",
                                (byte) 70, 65);
                        encryptedStrings[2] = PhraseStore.decipher("\u04dd\u04b8\u0500\u04fd\u04d1\u04c0\u04c2\u04d6\u0504\u04e3\u04c9\u0500\u04ec\u0503\u04da\u0507\u0511\u04f9\u04dc\u0513\u04e3\u0502\u04f0\u04e9\u04f0\u04e4\u04da\u04e3\u04f7\u04ed\u04f8\u04f7\u050e\u051e\u0522\u050c\u0523\u04f7\u0520\u0501\u04e5\u04fd\u04f9\u0513\u052b\u0519\u0527\u051f\u0524\u04f1\u0521\u04f2\u0511\u0523\u04fa\u04fb",
                                (byte) 70, 68);
                        encryptedStrings[3] = LiteralStore.reveal("\u0558\u0533\u057b\u0578\u054c\u053b\u053d\u0551\u057f\u055e\u0537\u0542\u0552\u0546\u0553\u055f\u055d\u0562\u056b\u0560\u0547\u0565\u0571\u056d\u0551\u0572\u0595\u055e\u0587\u0550\u0594\u056f\u0553\u0576\u0578\u059b\u056b\u0599\u057b\u0561\u0584\u055c\u0576\u059b\u05a0\u05a2\u05a0\u0592\u059f\u0580\u0578\u0576\u058f\u058b\u0586\u05ac\u0587\u05a9\u05a1\u0591\u058d\u05aa\u0579\u0598\u05bb\u05b9\u05ac\u05a6\u057e\u059b\u05ba\u05bf\u05c2\u05bb\u05b1\u059a\u0597\u05a5\u05b8\u05a2\u0581\u059a\u05bc\u059b\u05a8\u05be\u0595\u0596",
                                (byte) 70, 69);
                        encryptedStrings[4] = MaskStore.decode("\u0157\u0172\u013f\u014f\u015d\u0175\u0172\u015f\u016b\u0187\u0149\u0153",
                                (byte) 70, 65);
                        encryptedStrings[5] = MaskedText.unmask("\u0185\u0186\u015d\u0187\u0177\u0181\u018b\u015b\u0175\u015c\u0156\u0153",
                                (byte) 70, 66);
                        encryptedStrings[6] = HiddenText.unmask("\u0161\u013c\u0184\u0181\u0155\u0144\u0146\u015a\u0188\u0167\u0140\u014b\u015b\u014f\u015c\u0168\u0166\u016b\u0174\u0169\u0150\u016e\u017a\u0176\u015a\u017b\u019e\u0167\u0190\u0159\u019d\u0178\u015c\u017f\u0181\u01a4\u0174\u01a2\u0184\u016a\u018d\u0165\u0180\u018f\u016f\u017e\u0185\u018a\u0188\u0184\u01a1\u018e\u018c\u0183\u01b2\u01b5\u016e\u01ab\u017a\u018a\u01bf\u0193\u01b0\u01ba\u019a\u0190\u017e\u01c4\u019c\u0188\u01bc\u01c9\u01ab\u01c8\u019d\u01a3\u01ad\u01c8\u01b3\u0190\u01b5\u01c0\u01d3\u01d5\u01ac\u0194\u01d8\u01cb\u01ab\u01b3\u0194\u0191\u01c0\u01e2\u01ab\u01cc",
                                (byte) 70, 66);
                        encryptedStrings[7] = SealedText.decode("\u014e\u0177\u0157\u0153\u0187\u0178\u0182\u0187\u0176\u0149\u017d\u016d\u0171\u0150\u018f\u0149\u018a\u0151\u015e\u0149\u0161\u0153\u0192\u017a\u017a\u018c\u0194\u016b\u017d\u016d\u019a\u015e",
                                (byte) 70, 65);
                        encryptedStrings[8] = EncodedText.restore("\u0558\u0533\u057b\u0578\u054c\u053b\u053d\u0551\u057f\u055e\u0537\u0542\u0552\u0546\u0553\u055f\u055d\u0562\u056b\u0560\u0547\u0565\u0571\u056d\u0551\u0572\u0595\u055e\u0587\u0550\u0594\u056f\u0553\u0576\u0578\u059b\u056b\u0599\u057b\u0561\u0584\u055c\u0577\u0576\u05a7\u0582\u0571\u057a\u0567\u059b\u059c\u0579\u05a0\u05a7\u057b\u059b\u057e\u05ae\u05a8\u05ad\u05ae\u0580\u0589\u0573\u05aa\u0572\u059c\u058b\u059d\u05b7\u0594\u059a\u059c\u05bd\u05af\u0594\u0596\u0599\u0582\u05bd\u0594\u05c1\u0597\u05b8\u0588\u05d1\u0589\u05c5\u05c6\u05cb\u05a5\u05b2\u05c3\u05b1\u0595\u05b7\u05a7\u05a7\u05de\u05ab\u05e0\u05cd\u05d1\u05d7\u05d4\u0596\u05c2\u05df\u05e8\u05d2\u05a3\u05bd\u05eb\u05e3\u05ce\u05e1\u05ce\u05c8\u05b5\u05b6",
                                (byte) 70, 70);
                        encryptedStrings[9] = PackedText.restore("\u054e\u0569\u0536\u0546\u0554\u056c\u0569\u0556\u0562\u057e\u0540\u054a",
                                (byte) 70, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ScrambledText.unscramble("\u04cd\u04eb\u0503\u04db\u04d3\u04f4\u04dd\u04c7\u04c3\u04e8\u04dd\u04ff\u04c8\u0503\u04e6\u0505\u050e\u04e0\u04f0\u04cb\u04d0\u0513\u04da\u04db",
                                (byte) 70, 67);
                        encryptedStrings[1] = ObscuredText.decode("\u016c\u0171\u0150\u0185\u0175\u0153\u0142\u0180\u0176\u0143\u015a\u017b\u0179\u0166\u0173\u0172\u0192\u0186\u014c\u0184\u0175\u0161\u015e\u015f",
                                (byte) 70, 65);
                        encryptedStrings[2] = WrappedText.reveal("\u0558\u0533\u057b\u0578\u054c\u053b\u053d\u0551\u057f\u055e\u0544\u057b\u0567\u057e\u0555\u0582\u058c\u0574\u0557\u058e\u055e\u057d\u056b\u0564\u056b\u055f\u0555\u055e\u0572\u0568\u0573\u0572\u0589\u0599\u059d\u0587\u059e\u0572\u059b\u057c\u0560\u0578\u0574\u057f\u0578\u0584\u0567\u058b\u0576\u0569\u056c\u05a7\u059f\u05ae\u0575\u0576",
                                (byte) 70, 69);
                        encryptedStrings[3] = PackedText.unscramble("\u04dd\u04b8\u0500\u04fd\u04d1\u04c0\u04c2\u04d6\u0504\u04e3\u04bc\u04c7\u04d7\u04cb\u04d8\u04e4\u04e2\u04e7\u04f0\u04e5\u04cc\u04ea\u04f6\u04f2\u04d6\u04f7\u051a\u04e3\u050c\u04d5\u0519\u04f4\u04d8\u04fb\u04fd\u0520\u04f0\u051e\u0500\u04e6\u0509\u04e1\u04fb\u0520\u0525\u0527\u0525\u0517\u0524\u0505\u04fd\u04fb\u0514\u0510\u050b\u0531\u050c\u052e\u0526\u0516\u0512\u052f\u04fe\u051d\u0540\u053e\u0531\u052b\u0503\u0520\u053f\u0544\u0547\u0540\u0536\u054a\u0544\u0541\u052d\u0506\u051e\u0508\u051f\u054a\u0548\u0543\u051a\u051b",
                                (byte) 70, 67);
                        encryptedStrings[4] = GuardedText.decipher("\u04c8\u04ee\u04f4\u04cc\u04d6\u04c4\u04f6\u04b9\u0509\u04fb\u04da\u04cf",
                                (byte) 70, 68);
                        encryptedStrings[5] = VeiledText.restore("\u0563\u0574\u056d\u0570\u0577\u057c\u055a\u0559\u056e\u0571\u0558\u0551\u057b\u0562\u058a\u0558\u0584\u0561\u055e\u056f\u0569\u058e\u0555\u0556",
                                (byte) 70, 70);
                        encryptedStrings[6] = MaskStore.unscramble("\u04dd\u04b8\u0500\u04fd\u04d1\u04c0\u04c2\u04d6\u0504\u04e3\u04bc\u04c7\u04d7\u04cb\u04d8\u04e4\u04e2\u04e7\u04f0\u04e5\u04cc\u04ea\u04f6\u04f2\u04d6\u04f7\u051a\u04e3\u050c\u04d5\u0519\u04f4\u04d8\u04fb\u04fd\u0520\u04f0\u051e\u0500\u04e6\u0509\u04e1\u04fc\u050b\u04eb\u04fa\u0501\u0506\u0504\u0500\u051d\u050a\u0508\u04ff\u052e\u0531\u04ea\u0527\u04f6\u0506\u053b\u050f\u052c\u0536\u0516\u050c\u04fa\u0540\u0518\u0504\u0538\u0545\u0527\u0544\u0519\u051f\u0529\u0544\u052f\u050c\u0531\u053c\u054f\u0551\u0528\u050f\u0555\u052b\u0558\u0536\u0546\u052c\u0537\u0558\u0558\u0539\u054e\u054d\u055e\u051b\u051e\u0535\u0533\u0553\u0531\u0534\u053a\u052f",
                                (byte) 70, 67);
                        encryptedStrings[7] = CodedText.decode("\u014e\u0177\u0157\u0153\u0187\u0178\u0182\u0187\u0176\u0149\u017d\u016d\u0171\u0150\u018f\u0149\u018a\u0151\u015e\u0149\u0161\u0150\u018e\u018f\u0174\u019a\u017b\u0197\u0172\u0169\u017f\u0178\u016f\u016e\u018f\u017f\u019b\u0193\u0161\u019b\u019b\u019c\u0169\u0173",
                                (byte) 70, 65);
                        encryptedStrings[8] = LockedText.unscramble("\u04dd\u04b8\u0500\u04fd\u04d1\u04c0\u04c2\u04d6\u0504\u04e3\u04bc\u04c7\u04d7\u04cb\u04d8\u04e4\u04e2\u04e7\u04f0\u04e5\u04cc\u04ea\u04f6\u04f2\u04d6\u04f7\u051a\u04e3\u050c\u04d5\u0519\u04f4\u04d8\u04fb\u04fd\u0520\u04f0\u051e\u0500\u04e6\u0509\u04e1\u04fc\u04fb\u052c\u0507\u04f6\u04ff\u04ec\u0520\u0521\u04fe\u0525\u052c\u0500\u0520\u0503\u0533\u052d\u0532\u0533\u0505\u050e\u04f8\u052f\u04f7\u0521\u0510\u0522\u053c\u0519\u051f\u0521\u0542\u0534\u0519\u051b\u051e\u0507\u0542\u0519\u0546\u051c\u053d\u050d\u0556\u050e\u054a\u054b\u0550\u052a\u0537\u0548\u0536\u051a\u053c\u052c\u052c\u0563\u0530\u0565\u0552\u0556\u055c\u0559\u051b\u0548\u0542\u056c\u0524\u056c\u0566\u0571\u0562\u0529\u056b\u0530\u054d\u053a\u053b",
                                (byte) 70, 67);
                        encryptedStrings[9] = WrappedText.reveal("\u053a\u054f\u057a\u0535\u0549\u0577\u0537\u0582\u053f\u054e\u0565\u054a",
                                (byte) 70, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ObscuredText.unmask("\u0143\u0156\u0181\u0168\u017b\u017c\u0145\u0186\u0188\u0157\u0179\u017d\u0170\u0184\u015a\u0168\u0188\u0175\u0177\u018b\u0195\u0197\u015e\u015f",
                                (byte) 70, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ScrambledText.decode("\u017f\u0181\u0144\u0179\u0164\u0143\u017b\u0189\u0155\u0146\u015e\u0164\u0164\u015a\u0144\u017f\u016c\u0173\u0194\u0183\u0182\u019a\u0187\u0177\u017c\u016f\u0175\u0187\u0160\u0198\u01a2\u0161",
                                (byte) 70, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean isModified(String pluginName) {
        int verdict = untouched;
        PluginDescriptionFile description = this.core.getLoader().getDescription();
        if (!description.getName().equals(pluginName)) {
            Logger2.log(nameMessage(nameMessageIndex & nameMessageMask, nameMessageKey) + this.core.getLoader().getName()
                    + nameSuffix(nameSuffixIndex, nameSuffixKey ^ nameSuffixSalt));
            verdict = nameChanged;
        }
        if (!description.getAuthors().contains(expectedAuthor(authorIndex, authorKey ^ authorSalt))) {
            Logger2.log(authorMessage(authorMessageIndex, authorMessageKey ^ authorMessageSalt));
            verdict = authorsChanged;
        }
        if (description.getWebsite() != null
                && !description.getWebsite().equals(expectedWebsite(websiteIndex, websiteKey ^ websiteSalt))) {
            Logger2.log(websiteMessage(websiteMessageIndex, websiteMessageKey ^ websiteMessageSalt)
                    + description.getWebsite() + websiteSuffix(websiteSuffixIndex & websiteSuffixMask, websiteSuffixKey));
            verdict = websiteChanged;
        }
        return (verdict & 1) != 0;
    }

    @Override
    public MessageHandler getStatistics() {
        return new ChannelRegistrar3(this.core);
    }

    @Override
    public void load() {
        this.core.notifyStart();
    }

    @Override
    public PlayerLookup getPlayers() {
        Server server = this.core.getServer();
        return new ConsoleLoggerImpl(server, ConsoleSenderAdapter.wrap(server, server.getConsoleSender()));
    }

    @Override
    public CipherStrings getListener() {
        Server server = this.core.getServer();
        return new CipherStrings(server.getName(), server.getVersion(),
                versionPrefix(versionPrefixIndex, versionPrefixKey) + server.getBukkitVersion()
                        + versionSeparator(versionSeparatorIndex, versionSeparatorKey ^ versionSeparatorSalt)
                        + server.getVersion(),
                BuildInfo.flag, ConfigHolder2.getInstance().getSetting());
    }

    // Decrypts and caches a table entry; the call sites bind to it by its name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x73L ^ 0xa1dec72ff8ca3dbcL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), (byte) (48 + 21),
                        (byte) (69 + 14), (byte) (31 + 16), (byte) (41 + 26), (byte) (20 + 46), (byte) (9 + 58), 47,
                        (byte) (71 + 9), (byte) (28 + 47), (byte) (37 + 30), (byte) (57 + 26), (byte) (52 + 1),
                        (byte) (52 + 28), (byte) (54 + 43), (byte) (50 + 50), (byte) (79 + 21), (byte) (25 + 80),
                        (byte) (84 + 26), (byte) (102 + 1)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (70 + 13)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ObscuredText.unmask("\u00fa\u0107\u0106\u00c9\u0109\u0105\u0100\u0109\u0114\u0103\u00d0\u0103\u0111\u0118\u010e\u0108\u0116\u011c\u00d8\u0468\u045e\u0469\u0440\u0466\u0475\u0453\u0457\u0463\u046c\u0447\u046e\u0469\u044b\u0458",
                        (byte) 12, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites; looked up by its name "d".
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PluginGuard.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CloakedText.decode("\u012b\u014d\u014f\u012f\u0153\u0172\u016a\u0180\u016c\u013b\u0179\u016f\u017d\u0177\u0140\u0165\u0187\u0186\u017e\u0184\u017e\u0153",
                    (byte) 66, 65), PluginGuard.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ShroudedText.unscramble("\u04de\u04eb\u04ea\u04ad\u04ed\u04e9\u04e4\u04ed\u04f8\u04e7\u04b4\u04e7\u04f5\u04fc\u04f2\u04ec\u04fa\u0500\u04bc\u084c\u0842\u084d\u0824\u084a\u0859\u0837\u083b\u0847\u0850\u082b\u0852\u084d\u082f\u083c\u04d7",
                    (byte) 66, 67) + name + GuardedText.decode("\u013d", (byte) 66, 65)
                    + type.toString(), e);
        }
    }

    @Generated
    public PluginGuard(AntiBotBootstrap2 core) {
        this.core = core;
    }

    @Override
    public void notifyShutdown() {
        this.core.notifyShutdown();
    }

    @Override
    public ChatMessageType2 getQueue() {
        return new PlayerLoginListener(this.core.getServer());
    }

    @Override
    public void reset() {
        try {
            if (ConfigHolder.getInstance().isEnabled(ConfigHolder.option)) {
                // Touches these classes so they are initialized here.
                ConfigHolder.getInstance();
                EnvironmentChecker.getInstance();
                MessageSender.getInstance();
                ConfigHolder2.getInstance();
                ModuleType.values();
                ClassResolver.noOp();
            }
            OnlinePlayers.setDispatcher(this.core);
        } catch (Throwable throwable) {
            throw new RuntimeException(failureMessage(failureIndex, failureKey ^ failureSalt), throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String nameMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PluginGuard.class, "d", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nameSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String expectedAuthor(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String authorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String expectedWebsite(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String websiteMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String websiteSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String versionPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String versionSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String failureMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds a linked value, or the error raised while linking it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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
