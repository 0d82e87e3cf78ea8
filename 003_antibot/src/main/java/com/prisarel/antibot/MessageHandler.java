package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor that takes the one final field, context. Every other field is
 * static and is set once in the static block below.
 */
@RequiredArgsConstructor
public class MessageHandler implements PacketHandler3 {
    /**
     * The int fields below index the two string tables and the long fields are decryption keys.
     * Their values are fixed in the static block.
     */
    private static int seedA;
    private static int seedB;
    private static long seedC;
    private final FrameDecoder context;
    private static long keyD;
    private static long keyE;
    private static long desKey;
    private static int exceptionKeyA;
    private static String encodedStrings[];
    private static int seedF;
    private static int startIndex;
    private static int keyI;
    private static long keyM;
    private static int noArgCount;
    private static int maskO;
    private static long classKey;
    private static int cacheSize;
    private static long keyG;
    private static long keyQ;
    private static long keyJ;
    private static int encodedSize;
    private static int keyP;
    private static long keyB;
    private static int emptyArgCount;
    private static String decryptedStrings[];

    @Override
    public Channel2 getHandler() {
        return Channel2.MESSAGE;
    }

    @Override
    public void onOpen() {
        PluginHost host = context.getHost();
        int period = host.getSettings().getTiming().getPeriod();
        SignatureVerifier signature = host.getSettings().getSecurity().getSignature();
        // Nothing is sent without a signature. The exception text comes from index 0, since
        // exceptionKeyA is 0.
        if (signature == null) {
            throw new IllegalStateException(
                    resolveString(exceptionKeyA, keyB));
        }

        // A pair stored by an earlier LoginDataPacket lets this go straight to the handshake. With
        // no pair, a LoginPacket is sent, and the LoginDataPacket reply leads to the handshake in
        // handle.
        StringPair cluster = host.getPair();
        if (cluster != null) {
            context.getConnection().sendPacket((new HandshakePacket(signature.getValue(), period, cluster)));
        } else {
            context.getConnection().sendPacket((new LoginPacket(signature.getValue(), period)));
        }
    }

    @Override
    public void handle(Packet packet) {
        // Each packet type either hands the connection to AntiBotEventHandler, logs and waits, or
        // answers with a handshake. Any other type is rejected.
        if (packet instanceof StringArrayPacket) {
            StringArrayPacket stringArrayPacket = (StringArrayPacket) packet;
            String[] messages = stringArrayPacket.getValues();
            for (String message : messages) {
                // noArgCount is 0, so each message is logged with an empty argument array.
                Logger2.info(message, new Object[noArgCount]);
            }

            // The handler is replaced only after every message has been logged.
            context.setHandler(new AntiBotEventHandler(context));
        } else if (packet instanceof StringPacket) {
            StringPacket messagePacket = (StringPacket) packet;
            String message = messagePacket.getText();
            // Null text counts as acceptance. Non-null text is logged as a warning behind the
            // prefix at index 1, and this handler stays in place.
            if (message == null) {
                context.setHandler(new AntiBotEventHandler(context));
            } else {
                Logger2.warn(resolveString_1(seedB, keyD ^ keyG) + message,
                        new Object[emptyArgCount]);
            }
        } else if (packet instanceof LoginDataPacket) {
            PluginHost host = context.getHost();
            int period = host.getSettings().getTiming().getPeriod();
            LoginDataPacket loginDataPacket = (LoginDataPacket) packet;
            StringPair pair = loginDataPacket.getPair();
            // The pair is stored before the signature check, so it is kept even when the check
            // below throws.
            host.setPair(pair);

            SignatureVerifier signature = host.getSettings().getSecurity().getSignature();
            if (signature == null) {
                // The message comes from index 2, since keyI is 2.
                throw new IllegalStateException(resolveString_5(keyI, keyJ ^ seedC));
            }

            context.getConnection().sendPacket(new HandshakePacket(signature.getValue(), period, pair));
        } else {
            // The text is built from indices 3, 4 and 5, where maskO & keyP is 4 & -1 = 4.
            // getCanonicalName returns null for anonymous and local classes, which then shows as
            // "null".
            throw new IllegalArgumentException(resolveString_2(seedF, keyM ^ keyE)
                    + packet.getClass().getCanonicalName()
                    + resolveString_3(maskO & keyP, keyQ) + getHandler()
                    + resolveString_4(seedA, classKey));
        }
    }

    static {
        // The form x >>> n | x << ~n + 1 rotates x right by n, because ~n + 1 equals -n and int
        // shift distances are taken mod 32. This gives startIndex and exceptionKeyA 0, seedF
        // 0x18000000 rotated right by 27 = 3, keyI 2, maskO 4, keyP -1, and cacheSize 0x60000
        // rotated right by 16 = 6.
        startIndex = 0 >>> 214 | 0 << ~214 + 1;
        noArgCount = Integer.reverse(0);
        // Integer.reverse mirrors bit positions. MIN_VALUE (bit 31) becomes 1, 0x60000000 (bits 30
        // and 29) becomes 6 for encodedSize, and 0xA0000000 (bits 31 and 29) becomes 5 for seedA.
        seedB = Integer.reverse(Integer.MIN_VALUE);
        // keyJ, keyM and keyD share one literal, and keyG, seedC and keyE share another. So keyD ^
        // keyG, keyM ^ keyE and keyJ ^ seedC are one key, and keyQ, classKey and keyB are likewise
        // equal.
        keyJ = Long.reverse(8400310531803198921L);
        keyQ = Long.reverse(7103273839120496073L);
        seedF = (402653184 >>> 27 | 402653184 << -27) & ~0;
        encodedSize = Integer.reverse(1610612736);
        keyI = 134217728 >>> 26 | 134217728 << ~26 + 1;
        keyG = Long.reverse(1585267068834414592L);
        seedA = Integer.reverse(-1610612736);
        keyM = Long.reverse(8400310531803198921L);
        emptyArgCount = Integer.reverse(0);
        seedC = Long.reverse(1585267068834414592L);
        maskO = (131072 >>> 239 | 131072 << ~239 + 1) & ~0;
        classKey = Long.reverse(7103273839120496073L);
        keyB = Long.reverse(7103273839120496073L);
        keyE = Long.reverse(1585267068834414592L);
        keyD = Long.reverse(8400310531803198921L);
        keyP = (-1 >>> 189 | -1 << ~189 + 1) & ~0;
        exceptionKeyA = 0 >>> 123 | 0 << ~123 + 1;
        cacheSize = (393216 >>> 240 | 393216 << ~240 + 1) & ~0;
        // Both tables have six slots, one per index 0 to 5, because cacheSize and encodedSize are
        // 6. The sizes must be set before these arrays, and the arrays must exist before
        // initStrings writes into them.
        decryptedStrings = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();
    }

    // Bootstrap that binds a call site to the static string decryptor of this class.
    private static Object c(Lookup lookup, String name, MethodType type) {
        // The name argument appears only in the error message, and the method found is always the
        // same. asType adapts it to the requested type, which site() then checks.
        try {
            return new MutableCallSite(lookup.findStatic(MessageHandler.class, (new String(new byte[]{97},
                    StandardCharsets.UTF_8)),
                    MethodType.fromMethodDescriptorString((ChannelStringsH.decryptString("\u04f0\u0512\u0514\u04f4\u0518\u0537\u052f\u0545\u0531\u0500\u053e\u0534\u0542\u053c\u0505\u052a\u054c\u054b\u0543\u0549\u0543\u0518", (byte) 12, 69)),
                            MessageHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException that names the requested name and type
            // and carries the original as cause.
            throw new RuntimeException(
                    ((KeyedTextDecoder.decodeText("\u043c\u0449\u0448\u040b\u044b\u0447\u0442\u044b\u0456\u0445\u0412\u0445\u0453\u045a\u0450\u044a\u0458\u045e\u041a\u07a6\u078d\u07a6\u07a8\u07b3\u0791\u07ac\u0787\u07ac\u07bd\u07be\u07b7\u0793\u07b4\u0434", (byte) 12, 67))
                            + name)
                    + ConnectionLimiter.decrypt("\u0413", (byte) 12, 68) + type.toString(),
                    e);
        }
    }

    /**
     * Fills encodedStrings with the Base64 text that a() decrypts later. Any failure leaves
     * unchanged through rethrow, so class initialization fails.
     */
    private static void initStrings() {
        try {
            desKey = -7805766471549204178L;
            long keyBits = desKey ^ 0xAEB9A1CEB4974851L;
            Cipher cipher = Cipher
                    .getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (67 + 2), (byte) (71 + 12),
                            (byte) (43 + 4), (byte) (48 + 19), (byte) (43 + 23), (byte) (66 + 1), (byte) (22 + 25),
                            (byte) (69 + 11), (byte) (30 + 45), (byte) (26 + 41), (byte) 83, (byte) (21 + 32),
                            (byte) (37 + 43), (byte) (27 + 70), (byte) (70 + 30), (byte) (85 + 15), (byte) (2 + 103),
                            (byte) (57 + 53), (byte) 103},
                            StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{68, 69, (byte) (45 + 38)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first, with byte i holding bits 63-8i down to
            // 56-8i. For keyBits 0x0102030405060708 the array is {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) ((int) (keyBits << index * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;

            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        // Slots 0 to 5 must all be filled here. a() Base64-decodes the slot, and a
                        // null slot fails there.
                        encodedStrings[0] = StringDecoderC
                                .decodeText("\u0468\u048a\u0476\u046f\u0482\u0492\u049c\u0490\u049c\u04a3\u049a\u047b\u0496\u0481\u048a\u0480\u048a\u0479\u0465\u047a\u049b\u048c\u0469\u049c\u0490\u048a\u04b5\u04ab\u0481\u0475\u04b0\u048c\u049c\u04b1\u04be\u0478\u0491\u04ac\u049d\u049b\u04c1\u04a6\u04b4\u04a1\u04c2\u04ba\u04c5\u04c3\u04cb\u0496\u04c1\u04bc\u0488\u04c0\u0497\u0498",
                                        (byte) 37, 67);
                        encodedStrings[1] = ChannelStringsH
                                .decrypt("\u0476\u0467\u047a\u0495\u048d\u048c\u049f\u0480\u0495\u0466\u0463\u049a\u0479\u049f\u0461\u0466\u0465\u0468\u0479\u04af\u0489\u0468\u04b0\u046e\u047e\u04af\u0480\u0497\u04a1\u04ae\u049b\u0498\u049a\u04bb\u04b1\u04b7\u04a9\u04b1\u04bc\u04b9\u0496\u04c7\u0482\u048c",
                                        (byte) 37, 68);
                        encodedStrings[2] = ChannelStringsB
                                .decodeString("\u010d\u012f\u011b\u0114\u0127\u0137\u0141\u0135\u0141\u0148\u013f\u0120\u013b\u0126\u012f\u0125\u012f\u011e\u010a\u011f\u0140\u0131\u010e\u0141\u0135\u012f\u015a\u0150\u0126\u011a\u0155\u0131\u0141\u0156\u0163\u011d\u0136\u0151\u0142\u0140\u0166\u014b\u0159\u0146\u0167\u015f\u016a\u0168\u0170\u013b\u0166\u0161\u012d\u0165\u013c\u013d",
                                        (byte) 37, 66);
                        encodedStrings[3] = ReflectionUtil
                                .decrypt("\u046d\u0489\u045c\u0495\u048b\u048f\u04a0\u046c\u048d\u0484\u0491\u0483\u0480\u0460\u048b\u0484\u0469\u0483\u0486\u0481\u047c\u0468\u04aa\u04a6\u04a4\u0481\u04a3\u0482\u0474\u0486\u0473\u0475",
                                        (byte) 37, 68);
                        encodedStrings[4] = AddressFilter
                                .decode("\u00f8\u0141\u00ff\u012f\u0111\u00f9\u0106\u0128\u0133\u011f\u0146\u0124\u013d\u0101\u0151\u0152\u0120\u0121\u0110\u0130\u011e\u012f\u011c\u011d",
                                        (byte) 37, 65);
                        encodedStrings[5] = StringDecoder22
                                .decode("\u0134\u0120\u010d\u0116\u010e\u0100\u0140\u011b\u0101\u0105\u0114\u0111",
                                        (byte) 37, 65);
                        continue;
                    case 1:
                        encodedStrings[0] = ChannelStringsE
                                .decode("\u010d\u012f\u011b\u0114\u0127\u0137\u0141\u0135\u0141\u0148\u013f\u0120\u013b\u0126\u012f\u0125\u012f\u011e\u010a\u011f\u0140\u0131\u010e\u0141\u0135\u012f\u015a\u0150\u0126\u011a\u0155\u0131\u0141\u0156\u0163\u011d\u0136\u0151\u0142\u0140\u0166\u014b\u0158\u0135\u013b\u0168\u0162\u014e\u0129\u0171\u0132\u0174\u0176\u0175\u013c\u013d",
                                        (byte) 37, 65);
                        encodedStrings[1] = ChannelStringsA
                                .decodeString("\u011b\u010c\u011f\u013a\u0132\u0131\u0144\u0125\u013a\u010b\u0108\u013f\u011e\u0144\u0106\u010b\u010a\u010d\u011e\u0154\u012e\u010d\u0155\u0113\u0123\u0154\u0125\u013c\u0146\u0153\u0140\u013d\u011d\u013e\u011f\u0165\u0152\u0124\u0167\u0167\u0156\u0162\u012b\u0129\u0156\u0125\u0146\u013b\u012a\u0161\u014c\u015e\u012f\u0165\u013c\u013d",
                                        (byte) 37, 66);
                        encodedStrings[2] = ChannelStringsE
                                .decryptString("\u0525\u0547\u0533\u052c\u053f\u054f\u0559\u054d\u0559\u0560\u0557\u0538\u0553\u053e\u0547\u053d\u0547\u0536\u0522\u0537\u0558\u0549\u0526\u0559\u054d\u0547\u0572\u0568\u053e\u0532\u056d\u0549\u0559\u056e\u057b\u0535\u054e\u0569\u055a\u0558\u057e\u0563\u056f\u053e\u053c\u0561\u0583\u0583\u0555\u058c\u058c\u0581\u057b\u058d\u0554\u0555",
                                        (byte) 37, 69);
                        encodedStrings[3] = MessageSender
                                .decode("\u0112\u012e\u0101\u013a\u0130\u0134\u0145\u0111\u0132\u0129\u0136\u0128\u0125\u0105\u0130\u0129\u010e\u0128\u012b\u0126\u0121\u0117\u0150\u0124\u0117\u0116\u0147\u013b\u0115\u011a\u0135\u0157",
                                        (byte) 37, 65);
                        encodedStrings[4] = StringDecoder1
                                .decodeText("\u0453\u049c\u045a\u048a\u046c\u0454\u0461\u0483\u048e\u047a\u04a1\u0492\u049c\u04a0\u049b\u048d\u0496\u048a\u04af\u0487\u04a3\u0470\u04aa\u04b4\u049e\u0489\u0472\u04a1\u048c\u0476\u048b\u0488",
                                        (byte) 37, 67);
                        encodedStrings[5] = StringDecoder22
                                .decodeString("\u00fb\u0115\u013d\u010d\u013d\u0133\u0136\u0127\u0145\u0115\u0114\u0111",
                                        (byte) 37, 66);
                        continue;
                    case 2:
                        encodedStrings[0] = ChallengeStore
                                .decode("\u00f9\u0121\u010c\u0134\u0138\u012f\u0114\u00fb\u0135\u010b\u0128\u0111",
                                        (byte) 37, 65);
                        continue;
                    case 3:
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = EncodedStringDecoder
                                .decodeString("\u013e\u013f\u0102\u0126\u0136\u0112\u0130\u0114\u0101\u014a\u013f\u0141\u0121\u0138\u014a\u0103\u011d\u0145\u014b\u0148\u010d\u0145\u011c\u011d",
                                        (byte) 37, 66);
                        continue;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Declaring T lets a checked Throwable leave a method that declares none. The cast is erased,
     * so the original object is thrown unchanged, and the return type only allows callers to write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts and caches the string at the given index; reached through the call sites below.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with 104 and the same constant initStrings uses. The same key
        // therefore always yields the same DES key bytes.
        long keyBits = 104L ^ key ^ 0xAEB9A1CEB4974851L;
        // Each slot is decrypted once and then cached. The check is not locked, so racing first
        // calls may each decrypt and store an equal string. The index must be 0 to 5, or the array
        // access throws.
        if (MessageHandler.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher
                        .getInstance(new String(new byte[]{(byte) (15 + 53), 69, (byte) (63 + 20), (byte) (45 + 2),
                                (byte) (24 + 43), (byte) (53 + 13), (byte) (14 + 53), (byte) (18 + 29), (byte) (74 + 6),
                                (byte) (8 + 67), (byte) 67, (byte) (17 + 66), (byte) (27 + 26), (byte) (63 + 17),
                                (byte) (82 + 15), (byte) (22 + 78), (byte) (24 + 76), (byte) (23 + 82),
                                (byte) (75 + 35), (byte) (43 + 60)},
                                StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[]{68, 69, (byte) (36 + 47)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelStringsF.decrypt("\u04f3\u0500\u04ff\u04c2\u0502\u04fe\u04f9\u0502\u050d\u04fc\u04c9\u04fc\u050a\u0511\u0507\u0501\u050f\u0515\u04d1\u085d\u0844\u085d\u085f\u086a\u0848\u0863\u083e\u0863\u0874\u0875\u086e\u084a\u086b", (byte) 73, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (keyBits << position * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. Failures from doFinal below propagate through the
            // declared exceptions to the caller of the call site.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            MessageHandler.decryptedStrings[index] = new String(cipher
                    .doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return MessageHandler.decryptedStrings[index];
    }

    /**
     * Links on first use and caches the result in cell 0. A LinkageError is cached too, so later
     * calls rethrow it without retrying. The string call sites use cells 0 and 2 to 6; cell 1
     * holds the bootstrap handle.
     */
    private static String resolveString(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, CallSiteLink.site(linkerHandle(),
                        MethodHandles.lookup(), "\u3e80", stringSignature()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types to be exactly (int, long) returning String. The
            // primitive parameters and the String cast supply that.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the decryptor threw, checked exceptions included, is rethrown without
            // wrapping.
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Looks up c once and caches it in cell 1. A reflective failure is turned into the matching
     * LinkageError and cached like the others.
     */
    private static MethodHandle linkerHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(MessageHandler.class, "c",
                        bootstrapSignature()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLink.keep(1, null, error);
            }
        }

        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapSignature() {
        Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSignature() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveString_1(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(linkerHandle(),
                        MethodHandles.lookup(), "\u3e80", stringSignature()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String resolveString_2(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3, CallSiteLink.site(linkerHandle(),
                        MethodHandles.lookup(), "\u3e86", stringSignature()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String resolveString_3(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4, CallSiteLink.site(linkerHandle(),
                        MethodHandles.lookup(), "\u3e89", stringSignature()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String resolveString_4(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLink.keep(5, CallSiteLink.site(linkerHandle(),
                        MethodHandles.lookup(), "\u3e8c", stringSignature()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String resolveString_5(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLink.keep(6, CallSiteLink.site(linkerHandle(),
                        MethodHandles.lookup(), "\u3e83", stringSignature()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Holds either a resolved handle or call site, or the LinkageError that stopped it. There are
     * seven cells: 1 for the bootstrap handle, and 0 and 2 to 6 for the string call sites.
     */
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first link stored, so racing threads all get the same one. A
            // losing thread's result is dropped and the winner's is returned.
            CallSiteLink.cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return CallSiteLink.cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every use, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The arguments are lookup, name and type, so arguments[2] is the expected MethodType. A
         * result that is not a CallSite, or whose target has another type, is refused before use.
         */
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
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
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

        /**
         * Maps a reflective exception to the LinkageError of the same kind, defaulting to
         * IncompatibleClassChangeError, with later tests overriding earlier ones. A cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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

                // The cause is the underlying cause when there is one, otherwise the exception
                // itself, so the trace is kept.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Works like rethrow: a checked Throwable is thrown unchanged without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
