/*
 * Connects a BungeeCord proxy plugin to a shared anti-bot core. It wraps the BungeeLoader it is
 * given in an AntiBotBootstrap, a BungeeAntiBotBridge and a logger wrapper, then forwards
 * lifecycle calls (load, enable, disable, reload) and accessor calls to them. The hooks onLoad,
 * onStart, onStop and onShutdown act only while the core reports itself active. Runtime text is
 * stored as Base64 DES ciphertext in a static table and decrypted lazily by the static method a,
 * reached through cached per-literal call sites, with each result cached. getOption reads a file
 * two folders above the data folder to report either server addresses or a single port.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.BungeeLoader;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

public class BungeeBootstrap implements LoaderBootstrap, PluginAccess,
        PacketWriter {
    /**
     * These static int and long constants are set only in the static block, by bit reversal or
     * rotation. They feed indexes, keys, flags and fallbacks elsewhere, so read each one's role
     * from where it is used rather than from its name.
     */
    private static int keyByteT;
    private static int intTableIndexJ;
    private static long keyByteU;
    private static long cipherKey;
    private static long counterArrayLength;
    private static int intTableIndexG;
    private static long sixthIndex;
    private static long listSizeHint;
    private static long longMaskBm;
    private static int intSeedI;
    private static int firstCounterIndex;
    private static int intMaskBp;
    private static int intSeedN;
    private static long fifthIndex;
    private static long longMaskBl;
    private static int emptyArrayLengthB;
    private static int emptyArrayLengthA;
    /**
     * Holds a LoggerWrapper around the loader's logger; getEventBus returns it.
     */
    private final PluginLogger ipFilter;
    private static int intTableIndexC;
    private static int emptyArrayLength;
    private static long longKeyBq;
    private static long longKeyBi;
    /**
     * Starts true: enabledFlag is Integer.reverse(Integer.MIN_VALUE), which moves the sign bit to
     * bit 0 and gives 1, and static initialisation finishes before any instance exists.
     */
    private boolean enabled = BungeeBootstrap.enabledFlag != 0;
    private static int intKeyBk;
    private static int zeroOffset;
    private static long intTableIndexK;
    private static int intTableIndexB;
    private static int intTableIndexE;
    private static int sizeIndex;
    private static int resetValue;
    private static int seedD;
    private static int longTableIndexB;
    private final BungeeLoader loader;
    private static int stringCacheSize;
    private static int intTableIndexI;
    private static int longTableIndexA;
    private static long intTableIndexH;
    private static int timeSeedA;
    private static long seedG;
    private static long seedH;
    private static int defaultAddressFlags;
    private static int longTableSize;
    /**
     * The core that receives every lifecycle and accessor call; it is created in the constructor
     * and never replaced.
     */
    final AntiBotBootstrap core;
    private static long maskAll;
    private static int ninthIndex;
    private static int intervalMillis;
    private final BungeeAntiBotBridge environment;
    private static int intSeedF;
    private static int disableFlag;
    private static long encryptedStringCount;
    /**
     * Cache of plain text with 16 slots, matched by index to encryptedStrings; a slot stays null
     * until a decrypts it.
     */
    private static String[] decryptedStrings;
    private static int stringTableSizeA;
    private static int intKeyBo;
    private static int allowedFlags;
    private static int secondListEnabled;
    private static int seedW;
    private static long seedS;
    private static long seventhIndex;
    private static int emptyArgCount;
    /**
     * The ProxyServer method, found by name in the static block and invoked reflectively by
     * getServers; the class fails to load if neither candidate name matches.
     */
    private static Method serversMethod;
    private static long eighthIndex;
    private static long blockedFlags;
    private static int zeroFlag;
    /**
     * Base64 DES ciphertext with 16 slots, filled once by initStringTable; the index passed to a
     * selects the slot.
     */
    private static String[] encryptedStrings;
    private static int stringTableSizeB;
    private static int hostNameDefaultFlags;
    private static int seedJ;
    private static long timeSeedB;
    private static int trueResult;
    private static long seedO;
    private static int fourthCounterIndex;
    private static long active;
    private static long intTableIndexD;
    private static int enabledFlag;
    private static int deniedResult;
    private static int limitTable;
    private static int intKeyBh;
    private static long seedP;

    static {
        // Rotating or reversing 0 always gives 0, and reversing Integer.MIN_VALUE gives 1; these
        // two results supply the boolean flags and the zero-length array sizes used later.
        enabledFlag = Integer.reverse(Integer
                .MIN_VALUE);
        zeroOffset = Integer.reverse(Integer
                .MIN_VALUE);
        disableFlag = Integer.reverse(0);
        seedD = (0 >>> 97 | 0 << ~97 + 1) & ~0;
        emptyArrayLength = Integer.reverse(0);
        intSeedF = Integer.reverse(0);
        seedG = Long.reverse(-2404962935772399513L);
        seedH = Long.reverse(-8935141660703064064L);
        intSeedI = (131072 >>> 145 | 131072 << ~145 + 1) & ~0;
        seedJ = Integer.reverse(-1);
        timeSeedB = Long.reverse(6530178724930664551L);
        zeroFlag = 524288 >>> 82 | 524288 << ~82 + 1;
        listSizeHint = Long.reverse(6530178724930664551L);
        intSeedN = Integer.reverse(-1073741824);
        seedO = Long.reverse(-2404962935772399513L);
        seedP = Long.reverse(-8935141660703064064L);
        limitTable = (524288 >>> 17 | 524288 << -17) & ~0;
        maskAll = Long.reverse(-2404962935772399513L);
        seedS = Long.reverse(-8935141660703064064L);
        keyByteT = (0 >>> 179 | 0 << ~179 + 1) & ~0;
        intTableIndexE = 67108864 >>> 90 | 67108864 << -90;
        timeSeedA = Integer.reverse(Integer
                .MIN_VALUE);
        seedW = 0 >>> 131 | 0 << -131;
        allowedFlags = 0 >>> 179 | 0 << ~179 + 1;
        hostNameDefaultFlags = 671088640 >>> 91 | 671088640 << ~91 + 1;
        blockedFlags = Long.reverse(6530178724930664551L);
        defaultAddressFlags = (2048 >>> 171 | 2048 << ~171 + 1) & ~0;
        intervalMillis = Integer.reverse(0);
        resetValue = (0 >>> 81 | 0 << -81) & ~0;
        trueResult = Integer.reverse(Integer
                .MIN_VALUE);
        deniedResult = Integer.reverse(Integer
                .MIN_VALUE);
        stringCacheSize = Integer.reverse(1610612736);
        encryptedStringCount = Long.reverse(-2404962935772399513L);
        seventhIndex = Long.reverse(-8935141660703064064L);
        intTableIndexJ = 448 >>> 38 | 448 << ~38 + 1;
        keyByteU = Long.reverse(6530178724930664551L);
        ninthIndex = (2 >>> 62 | 2 << -62) & ~0;
        counterArrayLength = Long.reverse(6530178724930664551L);
        firstCounterIndex = -2147483644 >>> 255 | -2147483644 << ~255 + 1;
        fifthIndex = Long.reverse(-2404962935772399513L);
        sixthIndex = Long.reverse(-8935141660703064064L);
        fourthCounterIndex = Integer.reverse(1342177280);
        active = Long.reverse(6530178724930664551L);
        secondListEnabled = Integer.reverse(0);
        intTableIndexG = (369098752 >>> 217 | 369098752 << -217) & ~0;
        eighthIndex = Long.reverse(-2404962935772399513L);
        intTableIndexK = Long.reverse(-8935141660703064064L);
        intTableIndexI = Integer.reverse(0);
        intTableIndexC = Integer.reverse(805306368);
        intTableIndexH = Long.reverse(-2404962935772399513L);
        intTableIndexD = Long.reverse(-8935141660703064064L);
        longTableSize = (2048 >>> 139 | 2048 << ~139 + 1) & ~0;
        longTableIndexA = (16 >>> 164 | 16 << ~164 + 1) & ~0;
        longTableIndexB = (0 >>> 100 | 0 << ~100 + 1) & ~0;
        intTableIndexB = 0 >>> 5 | 0 << -5;
        sizeIndex = (0 >>> 78 | 0 << -78) & ~0;
        emptyArgCount = Integer.reverse(0);
        stringTableSizeA = Integer.reverse(134217728);
        stringTableSizeB = (1024 >>> 166 | 1024 << ~166 + 1) & ~0;
        intKeyBh = Integer.reverse(-1342177280);
        longKeyBi = Long.reverse(6530178724930664551L);
        emptyArrayLengthA = (0 >>> 119 | 0 << -119) & ~0;
        intKeyBk = Integer.reverse(1879048192);
        longMaskBl = Long.reverse(-2404962935772399513L);
        longMaskBm = Long.reverse(-8935141660703064064L);
        emptyArrayLengthB = Integer.reverse(0);
        intKeyBo = Integer.reverse(-268435456);
        intMaskBp = (-1 >>> 205 | -1 << -205) & ~0;
        longKeyBq = Long.reverse(6530178724930664551L);
        // Both tables hold 16 slots: reversing 2^27 sets bit 4, giving 16, and rotating 1024 right
        // by 166 (166 mod 32 is 6) also gives 16.
        decryptedStrings = new String[stringTableSizeA];
        encryptedStrings = new String[stringTableSizeB];
        // Must run before the lookups below, because resolveString0 and the others decrypt from
        // encryptedStrings and would see null slots otherwise.
        initStringTable();
        // The zero-length parameter array (emptyArrayLengthA is 0) restricts the lookup to a
        // method with no arguments.
        serversMethod = ReflectionUtil.findMethodByName(ProxyServer.class, resolveString0(intKeyBh, longKeyBi), new Class[emptyArrayLengthA]);
        if (serversMethod == null) {
            // A second method name is tried only when the first lookup returned null.
            serversMethod = ReflectionUtil.findMethodByName(ProxyServer.class, resolveString1(intKeyBk, longMaskBl ^ longMaskBm), new Class[emptyArrayLengthB]);
        }
        if (serversMethod == null) {
            // Throwing inside a static initialiser turns class loading into an
            // ExceptionInInitializerError, so no instance can be built without a resolvable
            // servers method.
            throw new IllegalArgumentException(resolveString2(intKeyBo & intMaskBp, longKeyBq));
        }
    }

    // Bootstrap for the string call sites; binds them to the static method "a" below.
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is adapted with asType to the requested (int, long) String type;
            // Linkage.site later checks that the call site's target has exactly that type.
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(BungeeBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE2.C("\u0470\u0492\u0494\u0474\u0498\u04b7\u04af\u04c5\u04b1\u0480\u04be\u04b4\u04c2\u04bc\u0485\u04aa\u04cc\u04cb\u04c3\u04c9\u04c3\u0498", (byte) 49, 67), BungeeBootstrap.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            // The failure message carries the requested name and type so that a failing call site
            // can be identified.
            throw new RuntimeException(ErrorDecoder.B("\u0144\u0151\u0150\u0113\u0153\u014f\u014a\u0153\u015e\u014d\u011a\u014d\u015b\u0162\u0158\u0152\u0160\u0166\u0122\u049d\u04b3\u04a8\u049d\u04bd\u04b6\u0495\u04ac\u0490\u0137", (byte) 49, 66) + name + StringDecoderC.C("\u0482", (byte) 49, 67) + type.toString(), e);
        }
    }

    @Override
    public AntiBotListener getStorage() {
        return environment;
    }

    @Override
    public File getDataFolder() {
        return loader.getDataFolder();
    }

    /**
     * environment and core both receive this before ipFilter is assigned, so the order of these
     * assignments decides which fields they can see while being constructed.
     */
    public BungeeBootstrap(BungeeLoader loader, String name, ProfileData profileData) {
        this.loader = loader;
        environment = new BungeeAntiBotBridge(this);
        core = new AntiBotBootstrap(name, loader.getVersion(), profileData, this);
        ipFilter = new LoggerWrapper(loader.getLogger());
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected StorageTarget[] createHandlers() {
        // seedD rotates 0 and so is 0; the result is always a zero-length array typed as
        // PlayerProfile2.
        return new PlayerProfile2[BungeeBootstrap.seedD];
    }

    private static void initStringTable() {
        try {
            // The key derived here is built into a cipher that the switch below never uses; every
            // slot is filled by the decoder helper calls.
            cipherKey = -1865489917365454469L;
            long key = cipherKey ^ 0xb51d2af731cc2845L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (45 + 23), (byte) (27 + 42), 83, (byte) (29 + 18), (byte) (34 + 33), (byte) (21 + 45), (byte) (27 + 40), (byte) (30 + 17), (byte) (8 + 72), (byte) (71 + 4), (byte) (43 + 24), (byte) (58 + 25), (byte) (45 + 8), (byte) (66 + 14), (byte) (12 + 85), (byte) (72 + 28), (byte) (86 + 14), (byte) (42 + 63), (byte) (14 + 96), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (21 + 48), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian: byte 0 takes bits 63 to 56, and for i = 1 the
            // left shift by 8 moves bits 55 to 48 to the top before >>> 56 extracts them.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop body runs only for step 0, which fills slots 0 through 15.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0 -> {
                        // Each helper turns its escaped argument into a Base64 string. The slot
                        // index is the same number that callers of a pass as index, so the order
                        // of slots must not change.
                        encryptedStrings[0] = MessageTextT.C("\u0449\u0466\u042a\u0460\u0440\u0470\u043f\u0475\u0450\u0447\u0475\u0452\u0434\u0448\u047b\u046e\u047b\u044c\u044b\u0441\u044d\u044d\u044a\u044b", (byte) 22, 67);
                        encryptedStrings[1] = DescriptorDecoder2.D("\u046f\u043d\u046b\u042c\u0452\u0467\u044d\u044a\u0471\u046b\u0464\u043f", (byte) 22, 68);
                        encryptedStrings[2] = StringDecoderL.E("\u0545\u050c\u0539\u0504\u053f\u0548\u0523\u052a\u0512\u054f\u0524\u054f\u0522\u0524\u0546\u0550\u0538\u051c\u0537\u054b\u055f\u0538\u0525\u0526", (byte) 22, 69);
                        encryptedStrings[3] = StringDecoderC.B("\u0120\u00db\u0112\u0110\u00f1\u0104\u011a\u00f8\u0127\u010d\u0128\u0127\u010d\u00fe\u0126\u012f\u011d\u0105\u0133\u0110\u0112\u0137\u00fe\u00ff", (byte) 22, 66);
                        encryptedStrings[4] = StringDecoderJ.A("\u0122\u0100\u00f2\u00f0\u0100\u00fb\u012a\u012a\u011a\u00f7\u00fe\u00f3", (byte) 22, 65);
                        encryptedStrings[5] = StringDecoderD.B("\u0121\u00ff\u00f5\u0122\u0118\u00fa\u00ff\u0108\u0119\u012d\u010a\u00f3", (byte) 22, 66);
                        encryptedStrings[6] = StringDecoderF4.F("\u050a\u052a\u0508\u0521\u0544\u0529\u0532\u051d\u0523\u054a\u053f\u051a", (byte) 22, 70);
                        encryptedStrings[7] = StringDecoderB3.E("\u0517\u0504\u0547\u0548\u0530\u0508\u0511\u050c\u050c\u0544\u0553\u051a", (byte) 22, 69);
                        encryptedStrings[8] = StringDecoderC.C("\u043a\u043c\u044d\u0446\u045e\u0468\u0474\u044a\u046f\u0444\u0474\u043f", (byte) 22, 67);
                        encryptedStrings[9] = LiteralDecoderNine.C("\u0449\u0466\u042a\u0460\u0440\u0470\u043f\u0475\u0450\u0447\u0475\u0452\u0434\u0448\u047b\u046e\u047b\u044c\u044b\u0441\u044d\u044d\u044a\u044b", (byte) 22, 67);
                        encryptedStrings[10] = MessageTextT.B("\u0103\u010d\u0101\u0101\u00f5\u0104\u011e\u0108\u0127\u00e4\u012f\u0108\u0127\u0107\u010b\u00ea\u0108\u0121\u0137\u00f6\u00f4\u0111\u00fe\u00ff", (byte) 22, 66);
                        encryptedStrings[11] = StringDecoderD3.C("\u044e\u0465\u0461\u0471\u045c\u046f\u046c\u0455\u0468\u0435\u0435\u043f", (byte) 22, 67);
                        encryptedStrings[12] = StringDecoderD.A("\u0122\u0100\u00f2\u00f0\u0100\u00fb\u012a\u012a\u011a\u00f7\u00fe\u00f3", (byte) 22, 65);
                        encryptedStrings[13] = StringDecoderC4.B("\u0103\u0105\u00e1\u00e7\u00ff\u011c\u00e8\u0114\u00e9\u00eb\u00eb\u010a\u010d\u0132\u0113\u0100\u00fd\u00ec\u010e\u0129\u0134\u0137\u00fe\u00ff", (byte) 22, 66);
                        encryptedStrings[14] = StringCipherB.A("\u0103\u0105\u00e1\u00e7\u00ff\u011c\u00e8\u0114\u00e9\u00eb\u00ea\u00e6\u012f\u010b\u00f1\u00f2\u00ea\u010c\u0103\u00f5\u0135\u0137\u00fe\u00ff", (byte) 22, 65);
                        encryptedStrings[15] = StringDecoderD2.D("\u0451\u046d\u0431\u046a\u0450\u0442\u044b\u0468\u046c\u0441\u0433\u043a\u043a\u044f\u0474\u046b\u0456\u0474\u0458\u047d\u0479\u047d\u0470\u0473\u0469\u047f\u043c\u0455\u0442\u0467\u047a\u0486\u047a\u048b\u046e\u048d\u047d\u0466\u0484\u0450\u0477\u0466\u047a\u045a\u0484\u0497\u046e\u0490\u0452\u047b\u0494\u045e\u0478\u0476\u048f\u0463\u04a6\u048a\u0461\u04a4\u04aa\u047c\u047c\u0489\u04ab\u04b1\u04a6\u049b\u049d\u048b\u04ab\u04b1\u04a7\u04b7\u0479\u0472\u04aa\u04a7\u04bb\u0477\u047a\u0491\u048e\u04bf\u04bf\u04bd\u049e\u0496\u04a2\u04bc\u04bf\u04ca\u04be\u048b\u0484\u04bc", (byte) 22, 68);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringDecoderB2.F("\u0524\u0541\u0505\u053b\u051b\u054b\u051a\u0550\u052b\u0522\u0550\u0549\u0558\u054a\u054e\u055b\u0518\u055c\u053b\u0514\u0535\u055e\u0525\u0526", (byte) 22, 70);
                        encryptedStrings[1] = ErrorDecoder.C("\u046c\u0468\u044d\u044e\u0462\u0456\u0457\u0454\u0456\u0449\u0457\u0453\u043a\u0457\u0448\u0459\u0479\u046b\u0480\u047f\u0477\u0483\u044a\u044b", (byte) 22, 67);
                        encryptedStrings[2] = StringCipherD.C("\u046a\u0431\u045e\u0429\u0464\u046d\u0448\u044f\u0437\u0474\u0447\u0449\u0439\u0445\u046d\u045b\u0474\u0450\u0442\u0479\u0440\u0473\u044a\u044b", (byte) 22, 67);
                        encryptedStrings[3] = StringDecoderE2.A("\u0120\u00db\u0112\u0110\u00f1\u0104\u011a\u00f8\u0127\u010d\u012a\u00f7\u0101\u0110\u0121\u0129\u011d\u0127\u0111\u012c\u00ea\u0127\u00fe\u00ff", (byte) 22, 65);
                        encryptedStrings[4] = StringDecoderB3.F("\u054c\u0515\u051f\u050e\u050d\u0527\u0509\u050a\u0552\u0529\u054f\u051a", (byte) 22, 70);
                        encryptedStrings[5] = StringCipherB.C("\u0470\u0439\u0465\u043d\u044a\u0431\u0455\u0448\u0447\u042f\u0468\u043f", (byte) 22, 67);
                        encryptedStrings[6] = StringDecoderF2.A("\u0121\u010f\u0101\u0119\u00f0\u00e8\u0112\u011d\u010b\u012e\u012c\u00f3", (byte) 22, 65);
                        encryptedStrings[7] = StringDecoderB2.D("\u0428\u045c\u045c\u045d\u0445\u0440\u0456\u0451\u0447\u0465\u047a\u0472\u044a\u0469\u0436\u047b\u0453\u045d\u045b\u045d\u045f\u044d\u044a\u044b", (byte) 22, 68);
                        encryptedStrings[8] = StringDecoderD2.C("\u0438\u0443\u043b\u0470\u044b\u044b\u0470\u044c\u044f\u0451\u0456\u043f", (byte) 22, 67);
                        encryptedStrings[9] = StringDecoderL.F("\u0524\u0541\u0505\u053b\u051b\u054b\u051a\u0550\u052b\u0522\u0551\u0508\u0549\u0526\u054f\u053b\u0516\u0513\u0536\u055b\u053e\u0528\u0525\u0526", (byte) 22, 70);
                        encryptedStrings[10] = DescriptorDecoder2.F("\u052a\u0534\u0528\u0528\u051c\u052b\u0545\u052f\u054e\u050b\u0554\u0529\u052c\u0527\u054e\u0511\u053c\u054e\u0514\u0519\u0539\u0538\u0525\u0526", (byte) 22, 70);
                        encryptedStrings[11] = ErrorDecoder.B("\u0119\u00fd\u0125\u0119\u00fb\u0106\u00ea\u0118\u00e8\u0126\u0128\u00f3", (byte) 22, 66);
                        encryptedStrings[12] = MessageTextT.E("\u0529\u051c\u04ff\u054f\u0526\u052a\u0549\u0541\u0546\u0533\u052d\u051a", (byte) 22, 69);
                        encryptedStrings[13] = StringCipherB.A("\u0103\u0105\u00e1\u00e7\u00ff\u011c\u00e8\u0114\u00e9\u00eb\u00ea\u012a\u011f\u010b\u00ee\u0133\u011c\u012c\u0131\u0122\u0112\u012b\u00fa\u010e\u00f2\u0137\u00fd\u00f9\u0116\u0140\u0133\u0112", (byte) 22, 65);
                        encryptedStrings[14] = StringDecoderD3.B("\u0103\u0105\u00e1\u00e7\u00ff\u011c\u00e8\u0114\u00e9\u00eb\u00ea\u00fd\u00ee\u010e\u0104\u0108\u0105\u010a\u012f\u012b\u0113\u0127\u00fe\u00ff", (byte) 22, 66);
                        encryptedStrings[15] = StringCipherB.D("\u0451\u046d\u0431\u046a\u0450\u0442\u044b\u0468\u046c\u0441\u0433\u043a\u043a\u044f\u0474\u046b\u0456\u0474\u0458\u047d\u0479\u047d\u0470\u0473\u0469\u047f\u043c\u0455\u0442\u0467\u047a\u0486\u047a\u048b\u046e\u048d\u047d\u0466\u0484\u0450\u0477\u0466\u047a\u045a\u0484\u0497\u046e\u0490\u0452\u047b\u0494\u045e\u0478\u0476\u048f\u0463\u04a6\u048a\u0461\u04a4\u04aa\u047c\u047c\u0489\u04ab\u04b1\u04a6\u049b\u049d\u048b\u04ab\u04b1\u04a7\u04b7\u0479\u0472\u04aa\u04a7\u04bb\u0477\u047a\u0491\u048e\u04bf\u04bf\u04b4\u04b9\u04be\u04a1\u04aa\u0487\u0497\u04c0\u04a2\u0480\u04a4\u049e\u04b2\u0484\u04a4\u048a\u0487\u04d2\u04d0\u04c5\u04b1\u04ba\u049f", (byte) 22, 68);
                    }
                    case 2 -> {
                        encryptedStrings[0] = DescriptorDecoder.D("\u0446\u046c\u043b\u044a\u046e\u046b\u0461\u0472\u042f\u044b\u0449\u0457\u0479\u044f\u0473\u044c\u0438\u047f\u0454\u0435\u0440\u0473\u044a\u044b", (byte) 22, 68);
                    }
                    case 4 -> encryptedStrings[0] = StringDecoderB2.C("\u043e\u0442\u042c\u0450\u044d\u043d\u042d\u0473\u0451\u044f\u0478\u0470\u0473\u0433\u0434\u045b\u0473\u044d\u0450\u0464\u0463\u044d\u044a\u044b", (byte) 22, 67);
                    default -> {
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the original Throwable through unchanged, so any failure here aborts
            // class initialisation.
            throw rethrow(thrown);
        }
    }

    @Override
    public MessageHandler getProtocol() {
        // Delegates to getConfig3, so the core's result must be a ChannelRegistrar2 or a
        // ClassCastException follows.
        return getConfig3();
    }

    public void enable() {
        core.initialize();
    }

    public ProxyTaskScheduler getServerManager() {
        // The core's executor is cast to ProxyTaskScheduler; getConfig2 relies on this cast as
        // well.
        return (ProxyTaskScheduler) core.getExecutor();
    }

    /**
     * Option 0 returns a String listing addresses, option 1 returns a boxed int port, and any
     * other value returns null; both read a file in the folder two levels above the plugin's data
     * folder.
     */
    @Override
    public Object getOption(int option) {
        switch (option) {
            case 0: {
                Map<String, InetSocketAddress> addresses = new HashMap<>();
                try {
                    // The file name, section and key text all come from the encrypted table, each
                    // decrypted on first use.
                    FileStorage storage = new FileStorage(new File(getDataFolder().getParentFile().getParentFile(), resolveString3(intSeedF, seedG ^ seedH)));
                    for (String key : storage.getKeys(resolveString4(BungeeBootstrap.intSeedI & seedJ, timeSeedB))) {
                        // The lookup path is a decrypted prefix, the key, then a decrypted suffix;
                        // null or empty values are skipped.
                        String value = storage.getString(resolveString5(zeroFlag, listSizeHint) + key + resolveString6(intSeedN, seedO ^ seedP));
                        if (value != null && !value.isEmpty()) {
                            String[] parts = value.split(resolveString7(limitTable, maskAll ^ seedS));
                            // keyByteT rotates 0 and so is 0, so the first piece is the host.
                            String host = parts[keyByteT];
                            // intTableIndexE rotates 2^26 right by 26 (90 mod 32), giving 1, so a
                            // second piece must exist; timeSeedA is 1, so that piece is parsed,
                            // and an unparsable piece falls back to seedW, which is 0. A value
                            // with no second piece gets allowedFlags, which is also 0.
                            int port = parts.length > intTableIndexE ? SafeParser.parseIntOr(parts[timeSeedA], Integer.valueOf(seedW)).intValue() : allowedFlags;
                            // InetSocketAddress tries to resolve the host now; a port outside 0 to
                            // 65535 throws IllegalArgumentException, which the catch below turns
                            // into the error string.
                            addresses.put(key, new InetSocketAddress(host, port));
                        }
                    }
                } catch (Throwable error) {
                    // Any failure while reading discards all collected entries and returns one
                    // fixed decrypted string instead.
                    return resolveString8(hostNameDefaultFlags, blockedFlags);
                }
                StringBuilder builder = new StringBuilder();
                // The addresses come from a HashMap, so the output order does not follow the file
                // order.
                for (InetSocketAddress address : addresses.values()) {
                    // non-zero means the address is hidden from the output
                    int masked;
                    String hostAddress;
                    if (!address.isUnresolved()) {
                        InetAddress inetAddress = address.getAddress();
                        // The result is intervalMillis (0, shown) for addresses outside loopback,
                        // wildcard and the three matchers, and otherwise defaultAddressFlags,
                        // which rotates 2048 right by 11 to give 1 (hidden). A loopback entry
                        // therefore prints as the placeholder.
                        masked = !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress() && !IpAddressMatcher.LOCAL_MATCHER_A.matches(inetAddress) && !IpAddressMatcher.LOCAL_MATCHER_B.matches(inetAddress) && !IpAddressMatcher.LOCAL_MATCHER_C.matches(inetAddress) ? intervalMillis : defaultAddressFlags;
                        hostAddress = inetAddress.getHostAddress();
                    } else {
                        // resetValue is 0, so an unresolved entry is shown by default. trueResult
                        // and deniedResult are both 1, so a null host name or a failed DNS lookup
                        // hides it.
                        masked = resetValue;
                        hostAddress = address.getHostName();
                        if (hostAddress == null) {
                            masked = trueResult;
                        } else {
                            try {
                                hostAddress = InetAddress.getByName(hostAddress).getHostAddress();
                            } catch (UnknownHostException e) {
                                masked = deniedResult;
                            }
                        }
                    }
                    // The separator is written only between entries, so a single entry has no
                    // leading separator.
                    if (builder.length() > 0) {
                        builder.append(resolveString9(stringCacheSize, encryptedStringCount ^ seventhIndex));
                    }
                    if (masked != 0) {
                        // Hidden entries get placeholder text in place of the host, but their port
                        // is still appended after it.
                        builder.append(resolveString10(intTableIndexJ, keyByteU));
                    } else {
                        builder.append(hostAddress);
                    }
                    builder.append(resolveString11(ninthIndex, counterArrayLength));
                    builder.append(address.getPort());
                }
                // An empty or missing section yields an empty string.
                return builder.toString();
            }
            case 1:
                try {
                    FileStorage storage = new FileStorage(new File(getDataFolder().getParentFile().getParentFile(), resolveString13(firstCounterIndex, fifthIndex ^ sixthIndex)));
                    Collection collection = (Collection) storage.getValueList(resolveString12(fourthCounterIndex, active));
                    // secondListEnabled is Integer.reverse(0), so a missing or empty list reports
                    // port 0.
                    if (collection == null || collection.isEmpty()) {
                        return secondListEnabled;
                    }
                    // Only the first list element is read, and it must be a Map; any other type
                    // throws ClassCastException, which the catch turns into 0.
                    String value = (String) ((Map) collection.iterator().next()).get(resolveString14(intTableIndexG, eighthIndex ^ intTableIndexK));
                    if (value == null || value.isEmpty()) {
                        return intTableIndexI;
                    }
                    String[] parts = value.split(resolveString15(intTableIndexC, intTableIndexH ^ intTableIndexD));
                    // longTableSize rotates 2048 to 1 and longTableIndexA rotates 16 to 1, so at
                    // least two pieces are required and the second one is parsed, falling back to
                    // 0 (longTableIndexB). With fewer pieces the result is intTableIndexB, which
                    // is 0.
                    return parts.length > longTableSize ? SafeParser.parseIntOr(parts[longTableIndexA], Integer.valueOf(longTableIndexB)).intValue() : intTableIndexB;
                } catch (Throwable e) {
                    // sizeIndex rotates 0, so every failure in this branch reports 0.
                    return sizeIndex;
                }
            default:
                return null;
        }
    }

    protected void onStart() {
        if (core.isActive()) {
            // Each lifecycle hook calls into the core's component only while core.isActive() is
            // true; otherwise it does nothing.
            core.getComponent().flush();
        }
    }

    /**
     * Marked Nullable, so callers must handle a null map; the reflective call passes a zero-length
     * argument array because emptyArgCount is 0.
     */
    @Nullable
    public Map<String, ServerInfo> getServers() {
        return (Map<String, ServerInfo>) ReflectionUtil.invokeInstanceQuietly(BungeeBootstrap.serversMethod, getProxy(), new Object[BungeeBootstrap.emptyArgCount]);
    }

    protected void onStop() {
        if (core.isActive()) {
            // The value returned by getStatus is ignored; only the call itself takes effect here.
            core.getComponent().getStatus();
        }
    }

    @Override
    public String getPrefix() {
        return core.name;
    }

    public BungeeLoader getScheduler() {
        return loader;
    }

    protected void onLoad() {
        if (core.isActive()) {
            // onLoad calls the component's stop method; go by this call, not by the hook's name.
            core.getComponent().stop();
        }
    }

    public ProxyServer getProxy() {
        return loader.getProxy();
    }

    public void disable() {
        // The core is disposed first, and the flag is then cleared (disableFlag is 0), so
        // isEnabled stays true until dispose returns.
        core.dispose();
        enabled = BungeeBootstrap.disableFlag != 0;
    }

    @Override
    public void reload() {
        // The flag is cleared (emptyArrayLength is 0) before the loader is unloaded, so code
        // running during the unload already sees the plugin as disabled.
        enabled = BungeeBootstrap.emptyArrayLength != 0;
        PluginUnloader.unloadPlugin(loader);
    }

    @Override
    public String getVersion() {
        return core.label;
    }

    // Name "a" is resolved by d() through a method handle lookup.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 0x21 and a fixed constant; a wrong key yields a wrong DES
        // key, and doFinal then fails with BadPaddingException or returns garbage.
        long derivedKey = key ^ 0x21L ^ 0xb51d2af731cc2845L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached string. An index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
        if (BungeeBootstrap.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and key factory are obtained for every cache miss, never shared.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (6 + 63), (byte) (7 + 76), (byte) (36 + 11), (byte) (39 + 28), (byte) (4 + 62), (byte) (28 + 39), (byte) (29 + 18), 80, (byte) (8 + 67), (byte) (37 + 30), (byte) (74 + 9), (byte) (34 + 19), 80, (byte) (10 + 87), (byte) (35 + 65), (byte) (85 + 15), (byte) (71 + 34), (byte) (108 + 2), (byte) (50 + 53)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (2 + 67), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // An unavailable algorithm becomes a RuntimeException without the original
                // exception attached as its cause.
                throw new RuntimeException(StringDecoderE2.C("\u048a\u0497\u0496\u0459\u0499\u0495\u0490\u0499\u04a4\u0493\u0460\u0493\u04a1\u04a8\u049e\u0498\u04a6\u04ac\u0468\u07e3\u07f9\u07ee\u07e3\u0803\u07fc\u07db\u07f2\u07d6", (byte) 38, 67));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split as initStringTable: the byte at position i holds bits 63 - 8i
            // down to 56 - 8i of derivedKey.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in mode 2 (Cipher.DECRYPT_MODE) with a
            // zero IV, and read back as UTF-8.
            BungeeBootstrap.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(BungeeBootstrap.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return BungeeBootstrap.decryptedStrings[index];
    }

    @Override
    public StringDecoderA getConfig2() {
        // Returns the same cast executor as getServerManager.
        return getServerManager();
    }

    @Override
    public AntiBotBootstrap getBridge() {
        return core;
    }

    public void load() {
        // zeroOffset is 1, so the flag is set to true before core.start2 runs.
        enabled = BungeeBootstrap.zeroOffset != 0;
        core.start2();
    }

    @Override
    public PluginLogger getEventBus() {
        return ipFilter;
    }

    public ChannelRegistrar2 getConfig3() {
        // requireResult is cast to ChannelRegistrar2; a core result of another type throws
        // ClassCastException here.
        return (ChannelRegistrar2) core.requireResult();
    }

    @Override
    public String toString() {
        return core.toString();
    }

    protected void onShutdown() {
        if (core.isActive()) {
            core.getComponent().shutdown();
        }
    }

    @Override
    public Object getPlugin() {
        // Returns the BungeeLoader, the same object getScheduler gives.
        return getScheduler();
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked throwables escape without
     * being declared; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The first call links a call site in cell 0 through the shared bootstrap handle, and later
     * calls reuse the cached site. Every resolveString method follows this same pattern with its
     * own cell.
     */
    private static String resolveString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument reaches d only for its error message; d always binds to a, so
                // each site decrypts through the same method.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached, so every later call rethrows that same error
                // without retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires an exact (int, long) String signature; the String cast and the
            // int and long arguments must stay in that shape or WrongMethodTypeException is
            // thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever a throws, including its checked crypto exceptions, propagates unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to d that is shared by every resolveString method; a reflective
     * failure is cached as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BungeeBootstrap.class, "d", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameters are (Lookup, String, MethodType), matching d's signature; the findStatic
        // lookup needs exactly this type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        // This (int, long) String type is both the type d is asked to produce and the type
        // Linkage.site checks.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveString1(int index, long key) {
        // Cell 2; apart from the cell and the site name, this is identical to resolveString0.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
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

    private static String resolveString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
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

    private static String resolveString3(int index, long key) {
        // Cell 4; each resolveString has its own cell even when site names repeat, so sites are
        // never shared.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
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

    private static String resolveString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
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

    private static String resolveString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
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

    private static String resolveString6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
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

    private static String resolveString7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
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

    private static String resolveString8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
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

    private static String resolveString9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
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

    private static String resolveString10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveString11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveString12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveString13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveString14(int index, long key) {
        // Cell 15; the decrypted result splits the option 1 value in getOption.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveString15(int index, long key) {
        // Cell 16, the last of the 17 cells in Linkage.cells.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A write-once holder pairing either a linked value or the LinkageError from linking it; get
     * returns the value or rethrows the error.
     */
    private static final class Linkage {
        /**
         * There are 17 cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 16 hold
         * one call site each.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(17);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win, and reading the cell back means every racing
         * thread uses the same stored Linkage, even if it built its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on every access, so a failed link stays failed.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the MethodType passed by the resolveString caller; a site with
                // any other target type is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError, the error the JVM uses for failed call-site bootstraps.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters; the result
                // is passed through an identity handle of the class in arguments[2], which checks
                // and converts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            // A LinkageError cause is returned as it is. Otherwise the exception is mapped by
            // type: for example, NoSuchMethodException becomes NoSuchMethodError, and anything
            // unmatched becomes IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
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
            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked throw as rethrow, so callers can write throw Linkage.pass(thrown)
            // from methods that declare no checked exceptions.
            throw (T) thrown;
        }
    }
}
