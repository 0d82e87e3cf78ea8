package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Per-connection handler: opens a session when the channel becomes active, clears it and resets
 * the service when the channel closes, and logs channel errors at a level chosen by the error's
 * type.
 */
public class AntiBotHandler extends ConnectionState {

    private static long emptyArrayLength;

    private static int encryptedStringCount;

    private static int seedS;

    private static long seedH;

    private static int intervalMillis;

    private static int seedO;

    private static String[] cipherKeySeed;

    private static long timeSeedB;

    private static long seedW;

    private static int stringCacheSize;

    private static long intSeedN;

    private static int intSeedI;

    private static int intSeedV;

    private static long blockedFlags;

    private static int hostNameDefaultFlags;

    private static int zeroFlag;

    private static long seedU;

    private static long trueResult;

    private static long resetValue;

    private static long seedP;

    private static int limitTable;

    private static long seedJ;

    private final AntiBotService antiBotService;

    private static String[] seedD;

    private static int intSeedC = Integer.reverse(0);

    private static long allowedFlags;

    private static long listSizeHint;

    private static long keyByteT;

    private static long seedAa;

    private static long seedG = Long.reverse(-2482848185680331912L);

    private static long maskAll;

    static {
        seedH = Long.reverse(-1729382256910270464L);
        intSeedI = Integer.reverse(Integer.MIN_VALUE);
        seedJ = Long.reverse(-2482848185680331912L);
        timeSeedB = Long.reverse(-1729382256910270464L);
        zeroFlag = 256 >>> 231 | 256 << -231;
        listSizeHint = Long.reverse(-2482848185680331912L);
        intSeedN = Long.reverse(-1729382256910270464L);
        seedO = 50331648 >>> 152 | 50331648 << ~152 + 1;
        seedP = Long.reverse(3858220089657326456L);
        limitTable = Integer.reverse(536870912);
        maskAll = Long.reverse(3858220089657326456L);
        seedS = Integer.reverse(-1610612736);
        keyByteT = Long.reverse(-2482848185680331912L);
        seedU = Long.reverse(-1729382256910270464L);
        intSeedV = Integer.reverse(1610612736);
        seedW = Long.reverse(-2482848185680331912L);
        allowedFlags = Long.reverse(-1729382256910270464L);
        hostNameDefaultFlags = Integer.reverse(-536870912);
        blockedFlags = Long.reverse(-2482848185680331912L);
        seedAa = Long.reverse(-1729382256910270464L);
        intervalMillis = (536870912 >>> 154 | 536870912 << -154) & ~0;
        resetValue = Long.reverse(-2482848185680331912L);
        trueResult = Long.reverse(-1729382256910270464L);
        stringCacheSize = (2359296 >>> 146 | 2359296 << -146) & ~0;
        encryptedStringCount = Integer.reverse(-1879048192);
        // Both arrays must exist before initStrings runs, because it writes into seedD. Shift
        // counts on an int are taken mod 32, so 146 acts as 18 and -146 as 14, making line 117 a
        // right-rotate by 18: 2359296 (bits 21 and 18) becomes 9. Line 118 also yields 9 (bits 31
        // and 28 reversed to bits 0 and 3). That matches the highest slot written, seedD[8].
        cipherKeySeed = new String[stringCacheSize];
        seedD = new String[encryptedStringCount];
        // Must stay last in this block, after every field and both arrays are assigned.
        initStrings();
    }

    public AntiBotService getService() {
        return antiBotService;
    }

    // Decrypts the encrypted string at the given index on first use and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Indexes must lie in 0 to 8 for both arrays. seedD[index] must already be filled by
        // initStrings, or there is nothing to Base64-decode.
        long mixedKey = key ^ 0x17L ^ 0xcb631177d3769915L;
        // The first call for an index decrypts, and later calls return the cached text. Racing
        // threads may both decrypt, and each stores the same result.
        if (cipherKeySeed[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (26 + 42), (byte) (30 + 39), (byte) (76 + 7),
                        (byte) (37 + 10), (byte) (64 + 3), (byte) (39 + 27), (byte) (25 + 42), (byte) (19 + 28),
                        (byte) (45 + 35), (byte) (4 + 71), (byte) (15 + 52), (byte) (57 + 26), (byte) (20 + 33),
                        (byte) (14 + 66), (byte) (93 + 4), (byte) (19 + 81), 100, (byte) (32 + 73), (byte) (63 + 47),
                        (byte) (53 + 50)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (64 + 19)},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to obtain the cipher or key factory is unrecoverable here, so it
                // surfaces unchecked.
                throw new RuntimeException(StringDecoder.unscramble("\u04ae\u04bb\u04ba\u047d\u04bd\u04b9\u04b4\u04bd\u04c8\u04b7\u0484\u04b7\u04c5\u04cc\u04c2\u04bc\u04ca\u04d0\u048c\u07f9\u07ff\u081f\u081d\u0829\u07f6\u0822\u0828\u080f\u07fb",
                        (byte) 50, 67));
            }
            byte[] keyBytes = new byte[8];
            // Spreads the 64-bit key big-endian into eight bytes. For example, 0x0102030405060708
            // gives {1, 2, 3, 4, 5, 6, 7, 8}: byte i is (key << 8*i) >>> 56.
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (mixedKey << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The decrypted bytes are read as UTF-8. The result is cached so the cipher runs at
            // most once per index in the usual case.
            cipherKeySeed[index] = new String(cipher.doFinal(Base64.getDecoder().decode(seedD[index])), StandardCharsets.UTF_8);
        }
        return cipherKeySeed[index];
    }

    // Bootstrap that links each string call site to the decryption method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.unmask("\u00f5\u0117\u0119\u00f9\u011d\u013c\u0134\u014a\u0136\u0105\u0143\u0139\u0147\u0141\u010a\u012f\u0151\u0150\u0148\u014e\u0148\u011d",
                    (byte) 39, 66), AntiBotHandler.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorTextDecoder.decode("\u0130\u013d\u013c\u00ff\u013f\u013b\u0136\u013f\u014a\u0139\u0106\u0139\u0147\u014e\u0144\u013e\u014c\u0152\u010e\u047b\u0481\u04a1\u049f\u04ab\u0478\u04a4\u04aa\u0491\u047d\u0124",
                    (byte) 39, 65) + name + TextDecoder.decode("\u0107", (byte) 39, 65)
                    + type.toString(), ex);
        }
    }

    @Override public void channelInactive(@Nonnull ChannelHandlerContext ctx) {
        // Clearing the session first means a later channelActive on this handler builds a fresh
        // one.
        setSession(null);
        antiBotService.reset();
    }

    public AntiBotHandler(AntiBotService antiBotService) {
        this.antiBotService = antiBotService;
    }

    @Override public void channelActive(@Nonnull ChannelHandlerContext ctx) {
        // Keeps an existing session if the channel is activated again. listener is assigned before
        // the session is built.
        if (session == null) {
            listener = new ChannelSender(ctx.channel());
            setSession(new SessionKeyHandler(antiBotService.getPublicKey(), this));
        }
    }

    /**
     * A read timeout is only logged in debug mode. Any other IOException is also debug-only, with
     * class, message and session type. Every non-IO throwable is always logged as an error with
     * its stack trace.
     */
    @Override public void onError(ChannelHandlerContext ctx, Throwable ex) {
        boolean debug = ConsoleLogger.isEnabled();
        if (ex instanceof ReadTimeoutException) {
            if (debug) {
                // The key passed to each linked string is the XOR of two static seeds, so both
                // fields feed the lookup.
                ConsoleLogger.warn(linkedString0(intSeedC, seedG ^ seedH));
            }
        } else if (!(ex instanceof IOException)) {
            ConsoleLogger.error(linkedString1(intSeedI, seedJ ^ timeSeedB) + ex.getClass().getSimpleName()
                    + linkedString2(zeroFlag, listSizeHint ^ intSeedN) + ex.getMessage() + linkedString3(seedO, seedP)
                    + getSession().getClass().getName() + linkedString4(limitTable, maskAll), ex);
        } else if (debug) {
            ConsoleLogger.warn(linkedString5(seedS, keyByteT ^ seedU) + ex.getClass().getSimpleName()
                    + linkedString6(intSeedV, seedW ^ allowedFlags) + ex.getMessage()
                    + linkedString7(hostNameDefaultFlags, blockedFlags ^ seedAa) + getSession().getClass().getName()
                    + linkedString8(intervalMillis, resetValue ^ trueResult));
        }
    }

    /**
     * Fills seedD with the encrypted Base64 text that a() later decrypts by index. Any failure is
     * rethrown unwrapped, so class initialization fails with the original throwable as cause.
     */
    private static void initStrings() {
        try {
            emptyArrayLength = 2224552452531999163L;
            // Uses the same XOR mixing constant as a(), so both derive their key bytes the same
            // way.
            long key = emptyArrayLength ^ 0xcb631177d3769915L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), 69, (byte) (75 + 8),
                    (byte) (43 + 4), (byte) (4 + 63), (byte) (54 + 12), (byte) (43 + 24), (byte) (12 + 35),
                    (byte) (56 + 24), (byte) (45 + 30), (byte) (30 + 37), (byte) (5 + 78), (byte) (25 + 28),
                    (byte) (42 + 38), (byte) (74 + 23), (byte) (51 + 49), (byte) (20 + 80), (byte) (14 + 91),
                    (byte) (88 + 22), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (4 + 64), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        seedD[0] = LiteralDecoder.decode("\u0189\u0145\u0190\u0188\u0162\u0169\u0185\u0183\u0154\u0157\u0191\u016a\u0151\u017a\u0198\u0158\u016d\u0180\u016f\u0159\u015f\u016d\u0161\u0176\u01a3\u0173\u017b\u0182\u0164\u0196\u0163\u01ab\u018d\u0161\u019f\u01a7\u01a4\u0188\u0182\u01a3\u0188\u016f\u0184\u0199\u0192\u0199\u0187\u019a\u019e\u018c\u017d\u0194\u017d\u01b0\u01a2\u01b1\u01b5\u01b5\u01c9\u01a9\u01a0\u01c8\u01b5\u0198",
                                (byte) 75, 65);
                        seedD[1] = CharDecoder.unshift("\u050a\u04c6\u0511\u0509\u04e3\u04ea\u0506\u0504\u04d5\u04d8\u0512\u04eb\u04d2\u04fb\u0519\u04d9\u04ee\u0501\u04f0\u04da\u04e0\u04f4\u0505\u0527\u0500\u0521\u0517\u0528\u0516\u051a\u04e8\u051c",
                                (byte) 75, 68);
                        seedD[2] = MaskDecoder.unmask("\u016f\u014c\u0148\u0166\u017c\u016d\u0171\u018e\u0193\u0197\u0196\u015d",
                                (byte) 75, 66);
                        seedD[3] = ShiftDecoder.unwrap("\u056a\u0550\u055a\u0555\u0558\u057e\u0563\u0588\u0555\u057b\u0559\u0565\u058c\u055c\u056b\u0549\u0561\u0549\u055f\u0564\u0571\u056d\u055a\u055b",
                                (byte) 75, 69);
                        seedD[4] = TextDecoder.decode("\u0187\u017c\u017c\u015e\u0187\u014c\u0161\u0171\u0164\u016e\u0157\u015d",
                                (byte) 75, 65);
                        seedD[5] = SymbolDecoder.decode("\u0189\u0145\u0190\u0188\u0162\u0169\u0185\u0183\u0154\u0157\u0191\u016a\u0151\u017a\u0198\u0158\u016d\u0180\u016f\u0159\u015f\u0173\u0184\u01a6\u017f\u01a0\u0196\u01a7\u0195\u0199\u0167\u019b",
                                (byte) 75, 65);
                        seedD[6] = WordDecoder.decode("\u016f\u014c\u0148\u0166\u017c\u016d\u0171\u018e\u0193\u0197\u0196\u015d",
                                (byte) 75, 65);
                        seedD[7] = PhraseDecoder.unshift("\u04f9\u04df\u04e9\u04e4\u04e7\u050d\u04f2\u0517\u04e4\u050a\u04e8\u04f4\u051b\u04eb\u04fa\u04d8\u04f0\u04d8\u04ee\u04f3\u0500\u04fc\u04e9\u04ea",
                                (byte) 75, 68);
                        seedD[8] = TokenDecoder.unshift("\u0508\u04fd\u04fd\u04df\u0508\u04cd\u04e2\u04f2\u04e5\u04ef\u04d8\u04de",
                                (byte) 75, 68);
                        break;
                    case 1:
                        seedD[0] = SequenceDecoder.unscramble("\u050a\u04c6\u0511\u0509\u04e3\u04ea\u0506\u0504\u04d5\u04d8\u0512\u04eb\u04d2\u04fb\u0519\u04d9\u04ee\u0501\u04f0\u04da\u04e0\u04ee\u04e2\u04f7\u0524\u04f4\u04fc\u0503\u04e5\u0517\u04e4\u052c\u050e\u04e2\u0520\u0528\u0525\u0509\u0503\u0524\u0509\u04f0\u0505\u051a\u0513\u051a\u0508\u051b\u051f\u050d\u04fe\u0515\u04fe\u0525\u052d\u04ff\u0541\u0526\u0513\u0521\u0539\u054d\u0547\u051d",
                                (byte) 75, 67);
                        seedD[1] = SegmentDecoder.unmask("\u0189\u0145\u0190\u0188\u0162\u0169\u0185\u0183\u0154\u0157\u0191\u016a\u0151\u017a\u0198\u0158\u016d\u0180\u016f\u0159\u015f\u016d\u01a2\u017d\u0196\u017b\u0160\u0171\u0199\u0162\u0199\u01a2\u0183\u01a3\u0166\u01a2\u019d\u016a\u019f\u01ae\u01ae\u0182\u0180\u017d",
                                (byte) 75, 66);
                        seedD[2] = ChunkDecoder.unmask("\u014a\u018c\u015e\u017a\u0186\u018e\u016d\u016f\u0173\u0154\u0164\u015d",
                                (byte) 75, 66);
                        seedD[3] = WordDecoder.restore("\u056a\u0550\u055a\u0555\u0558\u057e\u0563\u0588\u0555\u057b\u0559\u0563\u058a\u055e\u055b\u0565\u055e\u0589\u0590\u0574\u0583\u056d\u055a\u055b",
                                (byte) 75, 70);
                        seedD[4] = SequenceDecoder.unwrap("\u0558\u0552\u054b\u055a\u0542\u0556\u0565\u0574\u053a\u0557\u055e\u054f",
                                (byte) 75, 69);
                        seedD[5] = BlockDecoder.unmask("\u0189\u0145\u0190\u0188\u0162\u0169\u0185\u0183\u0154\u0157\u0191\u016a\u0151\u017a\u0198\u0158\u016d\u0180\u016f\u0159\u015f\u016b\u0183\u0185\u01a0\u0173\u019d\u0163\u01a7\u01a7\u0164\u0196\u01ac\u01af\u0184\u0180\u018c\u01af\u0191\u019e\u01ab\u018b\u0188\u017d",
                                (byte) 75, 66);
                        seedD[6] = FragmentDecoder.unwrap("\u0555\u057e\u054f\u0555\u0553\u054f\u0554\u0582\u055b\u0562\u0541\u054f",
                                (byte) 75, 69);
                        seedD[7] = WordDecoder.restore("\u056a\u0550\u055a\u0555\u0558\u057e\u0563\u0588\u0555\u057b\u0557\u0567\u055f\u0580\u0587\u058d\u056f\u0564\u0582\u056f\u055d\u0593\u055a\u055b",
                                (byte) 75, 70);
                        seedD[8] = FragmentDecoder.unscramble("\u04fd\u050d\u04ec\u050a\u0514\u04cf\u0515\u0510\u04e2\u04d7\u0513\u04de",
                                (byte) 75, 67);
                        break;
                    case 2:
                        seedD[0] = PieceDecoder.unshift("\u04e2\u04e5\u050a\u0508\u04e4\u0513\u04d5\u04c8\u04d5\u050b\u04e6\u04f4\u051a\u0507\u050c\u051c\u04d6\u0517\u051a\u04fa\u0517\u04f0\u051f\u04fc\u051c\u0529\u051a\u0519\u0526\u051e\u0515\u04ea",
                                (byte) 75, 68);
                        break;
                    case 4:
                        seedD[0] = EntryDecoder.restore("\u0579\u0572\u0561\u0541\u0583\u0572\u0541\u0561\u0568\u0571\u057a\u0589\u057b\u0588\u0547\u0587\u0589\u0566\u057a\u055f\u0581\u057f\u058c\u0592\u0558\u0566\u056c\u0554\u0592\u055b\u056a\u0598",
                                (byte) 75, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Erasure makes the cast unchecked, so a checked throwable escapes without wrapping or a
     * throws clause. The RuntimeException return type lets callers write "throw rethrow(...)"; the
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each linkedStringN links its own call site once and then calls through it. Cell numbers are
     * fixed per site: 0 and 2 to 9 hold sites, and 1 holds the bootstrap handle. That is why cells
     * has length 10.
     */
    private static String linkedString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored, so every later call rethrows the same error instead
                // of retrying, as an invokedynamic site would.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to be exactly (int, long) String,
            // including the cast. Changing a parameter or dropping the cast throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method c once and caches it in cell 1. A reflective failure is turned
     * into the matching LinkageError before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotHandler.class, "c", bootstrapType()),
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    private static String linkedString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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

    private static String linkedString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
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

    private static String linkedString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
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

    private static String linkedString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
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

    private static String linkedString6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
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

    private static String linkedString7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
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

    private static String linkedString8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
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

    // Caches each linked call site or the error raised while linking it
    private static final class Linkage {
        /**
         * One slot per linked item. Slots only go from null to a value and are never reset.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a cell is kept. Losing racers return the winner, so all
         * threads share one call site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linking error is thrown again on every use.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). The result must be a CallSite whose target
         * type equals arguments[2] exactly. Errors pass through unchanged, and any other throwable
         * becomes a BootstrapMethodError.
         */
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
                // The bootstrap must take a Lookup first and at least two parameters. arguments[2]
                // must be a Class; the identity handle casts the bootstrap's result to it.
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

        /**
         * An existing LinkageError cause is returned as is. Otherwise a reflective exception maps
         * to the matching error: access to IllegalAccessError, method to NoSuchMethodError, field
         * to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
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
            // The cause is the original cause when present, else the reflective exception itself,
            // so the trace still reaches the root.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
