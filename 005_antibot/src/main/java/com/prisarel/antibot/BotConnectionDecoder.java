package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class BotConnectionDecoder extends io.netty.handler.codec.ByteToMessageDecoder {

    private static final int MAX_FRAME_LENGTH;
    private static int MAX_FRAME_LIMIT = Integer.reverse(-1073741824);
    public static final String LOG_PREFIX;
    private final ChannelGuardBase botProfile;
    private final JoinTracker session;
    private final AddressFilter2 reporter;
    private int frameLimit = ProxyPolicy.isProtectionEnabled()
            ? BotConnectionDecoder.protectedFrameLimit : BotConnectionDecoder.defaultFrameLimit;

    private static int oversizedThreshold;
    private static int initialCount;
    private static int errorIndex;
    private static int errorIndexMask;
    private static long errorKey;
    private static int errorArgCount;
    private static int resetFrameLimit;
    private static int rateCheckType;
    private static int remoteStageIndex;
    private static long remoteStageKey;
    private static int localStageIndex;
    private static long localStageKey;
    private static long localStageKeyMask;
    private static int headIndex;
    private static long headKey;
    private static int middleIndex;
    private static int middleIndexMask;
    private static long middleKey;
    private static int tailIndex;
    private static long tailKey;
    private static long tailKeyMask;
    private static int logArgCount;
    private static int protectedFrameLimit;
    private static int defaultFrameLimit;
    private static int cacheSize;
    private static int encodedCount;
    private static int prefixIndex;
    private static long prefixKey;
    private static int maxFrameLengthValue;
    private static long keySeed;

    private static String[] decryptedCache;

    private static String[] encodedStrings;

    static {
        oversizedThreshold = -100663296 >>> 214 | -100663296 << ~214 + 1;
        initialCount = Integer.reverse(0);
        errorIndex = (0 >>> 123 | 0 << -123) & ~0;
        errorIndexMask = Integer.reverse(-1);
        errorKey = Long.reverse(-1905900188614593867L);
        errorArgCount = 0 >>> 1 | 0 << -1;
        resetFrameLimit = (48 >>> 164 | 48 << ~164 + 1) & ~0;
        rateCheckType = (0 >>> 179 | 0 << ~179 + 1) & ~0;
        remoteStageIndex = (8192 >>> 77 | 8192 << ~77 + 1) & ~0;
        remoteStageKey = Long.reverse(-1905900188614593867L);
        localStageIndex = (4194304 >>> 117 | 4194304 << -117) & ~0;
        localStageKey = Long.reverse(-7382277335497117003L);
        localStageKeyMask = Long.reverse(8935141660703064064L);
        headIndex = Integer.reverse(-1073741824);
        headKey = Long.reverse(-1905900188614593867L);
        middleIndex = Integer.reverse(536870912);
        middleIndexMask = Integer.reverse(-1);
        middleKey = Long.reverse(-1905900188614593867L);
        tailIndex = 20480 >>> 76 | 20480 << -76;
        tailKey = Long.reverse(-7382277335497117003L);
        tailKeyMask = Long.reverse(8935141660703064064L);
        logArgCount = Integer.reverse(0);
        protectedFrameLimit = Integer.reverse(-1073741824);
        defaultFrameLimit = 128 >>> 6 | 128 << -6;
        cacheSize = Integer.reverse(-536870912);
        encodedCount = Integer.reverse(-536870912);
        prefixIndex = 6291456 >>> 148 | 6291456 << -148;
        prefixKey = Long.reverse(-1905900188614593867L);
        maxFrameLengthValue = (2048000 >>> 11 | 2048000 << -11) & ~0;
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
        LOG_PREFIX = prefixText(prefixIndex, prefixKey);
        MAX_FRAME_LENGTH = maxFrameLengthValue;
    }

    private void disconnectBot(io.netty.channel.ChannelHandlerContext ctx, ByteBuf buf) {
        session.onRespawn();
        if (session.getState().getRemoteName()) {
            reporter.touch(botProfile.name);
        }
        if (ProxyPolicy.exceedsRate((byte) rateCheckType)) {
            String stage = session.getState().getRemoteName() ? remoteStageText(remoteStageIndex, remoteStageKey) : localStageText(localStageIndex, localStageKey ^ localStageKeyMask);
            ConsoleLogger.log(disconnectHeadText(headIndex, headKey) + stage
                    + disconnectMiddleText(middleIndex & middleIndexMask, BotConnectionDecoder.middleKey)
                    + ((ChannelGuardBase) botProfile).suffix + disconnectTailText(tailIndex, tailKey ^ tailKeyMask), new Object[logArgCount]);
        }
        buf.skipBytes(buf.readableBytes());
        ctx.channel().close();
    }

    private static void loadEncodedStrings() {
        try {
            keySeed = -5958435918052904551L;
            long key = keySeed ^ 0x8c58d280e9da4180L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (30 + 39),
                    (byte) (42 + 41), 47, (byte) (15 + 52), (byte) (55 + 11), (byte) (60 + 7), (byte) (3 + 44),
                    (byte) (10 + 70), (byte) (65 + 10), (byte) (65 + 2), (byte) (58 + 25), (byte) (42 + 11),
                    (byte) (29 + 51), (byte) (92 + 5), (byte) (85 + 15), (byte) (93 + 7), 105, (byte) (4 + 106),
                    (byte) (10 + 93)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (54 + 29)},
                    StandardCharsets.UTF_8));
            byte[] secretKey = new byte[8];
            secretKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                secretKey[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(secretKey)), new IvParameterSpec(new byte[8]));
            int batches = 1;
            for (int batch = 0; batch < batches; batch++) {
                switch (batch) {
                    case 0:
                        encodedStrings[0] = StringUnmasker.decode("\u01ae\u0190\u0169\u0193\u01a6\u019d\u0176\u018c\u0190\u0198\u01a7\u018e\u01b2\u0188\u0170\u01a7\u01ab\u017d\u018e\u017c\u0199\u01b5\u01b3\u01b5\u017f\u0183\u0189\u0196\u0183\u0199\u01c3\u01ca\u0198\u018d\u01a8\u01aa\u0186\u01c2\u019e\u01a1\u01ab\u01b2\u01c6\u01d9\u01d8\u01dd\u01cd\u01cf\u0196\u01d4\u01dd\u0199\u01c3\u01c1\u01d6\u01e8\u01de\u01de\u01bc\u01e4\u01bc\u01e3\u01a0\u01c2\u01b0\u01e0\u01bc\u01d2\u01ef\u01dd\u01be\u01eb\u01c2\u01f4\u01ef\u01ed\u01cb\u01f7\u01b0\u01ba\u01d6\u01cb\u01bf\u01f8\u01ec\u01f2\u01be\u01d2\u01ff\u0200\u01de\u01dc\u01dc\u01e7\u01dc\u01d7",
                                (byte) 92, 65);
                        encodedStrings[1] = StringDescrambler.decode("\u019f\u01a5\u0192\u0180\u018c\u01b3\u01a6\u0169\u01b1\u0185\u01b8\u017f",
                                (byte) 92, 65);
                        encodedStrings[2] = TextDecoder.decode("\u053a\u04fc\u051c\u053e\u051d\u0503\u0505\u0519\u051f\u0506\u051c\u0511",
                                (byte) 92, 67);
                        encodedStrings[3] = CharDecoder.decode("\u058f\u0571\u054a\u0574\u0587\u057e\u0557\u056d\u0571\u0579\u0588\u056f\u0593\u0569\u0551\u0588\u058c\u055e\u056f\u055d\u057a\u059e\u0586\u0595\u05a3\u0564\u05a9\u0586\u055f\u0564\u0584\u056c",
                                (byte) 92, 70);
                        encodedStrings[4] = StringRestorer.decode("\u058b\u0568\u057d\u0590\u056f\u0593\u0594\u0553\u0576\u059b\u057b\u0560",
                                (byte) 92, 70);
                        encodedStrings[5] = TextUnmasker.decode("\u0523\u04f5\u0515\u0525\u0500\u0527\u0541\u053c\u0524\u0507\u053b\u054e\u051e\u0505\u053b\u053a\u0549\u0548\u0550\u050c\u052c\u054c\u052e\u054a\u052a\u0511\u053b\u0553\u055f\u0534\u0520\u054d\u0543\u0561\u054d\u055a\u054f\u051f\u053a\u0546\u055e\u053c\u0564\u052d\u055f\u0570\u0560\u0528\u056c\u056d\u0540\u056a\u052f\u0575\u053c\u053d",
                                (byte) 92, 68);
                        encodedStrings[6] = CharUnmasker.decode("\u019b\u0188\u016b\u0185\u01ad\u01ad\u0187\u01a2\u01a0\u0197\u01a2\u01b9\u0195\u0188\u01b4\u01b5\u0193\u01c2\u01a3\u017b\u0195\u0181\u01ba\u0181\u01a6\u019e\u01c2\u01a7\u0183\u019e\u0187\u019b",
                                (byte) 92, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderNine.decode("\u058f\u0571\u054a\u0574\u0587\u057e\u0557\u056d\u0571\u0579\u0588\u056f\u0593\u0569\u0551\u0588\u058c\u055e\u056f\u055d\u057a\u0596\u0594\u0596\u0560\u0564\u056a\u0577\u0564\u057a\u05a4\u05ab\u0579\u056e\u0589\u058b\u0567\u05a3\u057f\u0582\u058c\u0593\u05a7\u05ba\u05b9\u05be\u05ae\u05b0\u0577\u05b5\u05be\u057a\u05a4\u05a2\u05b7\u05c9\u05bf\u05bf\u059d\u05c5\u059d\u05c4\u0581\u05a3\u0591\u05c1\u059d\u05b3\u05d0\u05be\u059f\u05cc\u05a3\u05d5\u05d0\u05ce\u05ac\u05d8\u0591\u059b\u05b7\u05ac\u05a0\u05d9\u05cd\u05d0\u05e1\u05a2\u05ca\u05a3\u05b4\u05b6\u05db\u05dc\u05ca\u05e5",
                                (byte) 92, 69);
                        encodedStrings[1] = DecoderEight.decode("\u04fe\u052e\u04fb\u0504\u0504\u0519\u0540\u0525\u0501\u052b\u0524\u0511",
                                (byte) 92, 68);
                        encodedStrings[2] = DecoderTen.decode("\u0184\u0179\u018d\u0182\u019e\u01b5\u016f\u01b4\u0174\u01a3\u0179\u017f",
                                (byte) 92, 66);
                        encodedStrings[3] = DecoderSeven.decode("\u0540\u0522\u04fb\u0525\u0538\u052f\u0508\u051e\u0522\u052a\u0539\u0520\u0544\u051a\u0502\u0539\u053d\u050f\u0520\u050e\u052b\u054e\u0557\u0525\u052f\u0536\u0538\u0527\u0535\u0555\u0512\u052c",
                                (byte) 92, 67);
                        encodedStrings[4] = TextDescrambler.decode("\u0534\u0544\u052f\u051c\u0502\u053c\u0528\u0505\u0521\u0515\u0514\u0511",
                                (byte) 92, 67);
                        encodedStrings[5] = StringDecryptor3.decode("\u0191\u0163\u0183\u0193\u016e\u0195\u01af\u01aa\u0192\u0175\u01a9\u01bc\u018c\u0173\u01a9\u01a8\u01b7\u01b6\u01be\u017a\u019a\u01ba\u019c\u01b8\u0198\u017f\u01a9\u01c1\u01cd\u01a2\u018e\u01bb\u01b1\u01cf\u01bb\u01c8\u01bd\u018d\u01a8\u01b4\u01cc\u01aa\u01d2\u01d1\u01b7\u01b4\u01a8\u01cd\u01ac\u01c0\u01c3\u01bd\u019d\u01af\u01c2\u01c5\u01d9\u01c2\u01b8\u01b9\u01b7\u01dc\u01ed\u01e2",
                                (byte) 92, 66);
                        encodedStrings[6] = DecoderTen.unscramble("\u052d\u051a\u04fd\u0517\u053f\u053f\u0519\u0534\u0532\u0529\u0534\u054b\u0527\u051a\u0546\u0547\u0525\u0554\u0535\u050d\u0527\u0555\u050f\u0546\u0559\u0519\u052f\u0535\u0539\u0527\u0550\u053c\u0514\u0531\u053d\u055b\u052f\u0539\u0543\u055f\u052a\u0533\u0544\u0531",
                                (byte) 92, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecryptor3.unscramble("\u0585\u055a\u055d\u0568\u0566\u0569\u0586\u0569\u058f\u0592\u056a\u0572\u056d\u058b\u0559\u0568\u058d\u059e\u0563\u0573\u0572\u05a4\u056b\u056c",
                                (byte) 92, 69);
                        break;
                    case 4:
                        encodedStrings[0] = DecoderEleven.decode("\u04f8\u0503\u04fc\u0500\u0500\u0503\u0526\u04fb\u0525\u051c\u0514\u0511",
                                (byte) 92, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void reset() {
        frameLimit = resetFrameLimit;
    }

    private void decodeFrame(io.netty.channel.ChannelHandlerContext ctx, ByteBuf in, java.util.List<Object> out) {
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }
        if (frameLimit < MAX_FRAME_LIMIT && in.readableBytes() > oversizedThreshold) {
            disconnectBot(ctx, in);
            return;
        }
        in.markReaderIndex();
        int numRead = BotConnectionDecoder.initialCount;
        while (numRead < frameLimit) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                break;
            }
            // a byte with the high bit set continues the length prefix
            if (in.readByte() >= 0) {
                ByteBuf packet;
                in.resetReaderIndex();
                int packetLen = ByteBufCodec.readVarIntMax(in, frameLimit);
                if (packetLen > 0) {
                    if (in.readableBytes() < packetLen) {
                        in.resetReaderIndex();
                        break;
                    }
                    packet = in.slice(in.readerIndex(), packetLen).retain();
                    in.skipBytes(packetLen);
                    out.add(packet);
                    break;
                }
                disconnectBot(ctx, in);
                break;
            }
            ++numRead;
        }
        if (numRead >= frameLimit) {
            disconnectBot(ctx, in);
        }
    }


    protected void decode(io.netty.channel.ChannelHandlerContext ctx, ByteBuf in, java.util.List<Object> out) {
        try {
            decodeFrame(ctx, in, out);
        } catch (Throwable throwable) {
            ConsoleLogger.error(decodeErrorText(errorIndex & BotConnectionDecoder.errorIndexMask, errorKey), throwable,
                    new Object[errorArgCount]);
        }
    }

    @lombok.Generated
    public BotConnectionDecoder(ChannelGuardBase botProfile, AddressFilter2 reporter, JoinTracker session) {
        this.botProfile = botProfile;
        this.reporter = reporter;
        this.session = session;
    }

    @lombok.Generated
    public void setFrameLimit(int frameLimit) {
        this.frameLimit = frameLimit;
    }

    // Looked up by its name "a" from the call-site bootstrap c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x3eL ^ 0x8c58d280e9da4180L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (38 + 31),
                        (byte) (58 + 25), (byte) (32 + 15), (byte) (43 + 24), (byte) (54 + 12), (byte) (66 + 1),
                        (byte) (24 + 23), (byte) (37 + 43), (byte) (52 + 23), (byte) (63 + 4), (byte) (42 + 41),
                        (byte) (40 + 13), (byte) (4 + 76), 97, (byte) (57 + 43), (byte) (25 + 75), (byte) (36 + 69),
                        110, (byte) (40 + 63)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (81 + 2)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("\u0166\u0173\u0172\u0135\u0175\u0171\u016c\u0175\u0180\u016f\u013c\u016f\u017d\u0184\u017a\u0174\u0182\u0188\u0144\u04dc\u04cc\u04dd\u04d3\u04df\u04df\u04d2\u04d4\u04d8",
                        (byte) 66, 66));
            }
            byte[] secretKey = new byte[8];
            secretKey[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                secretKey[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(secretKey)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap for the string call sites, looked up by its name "c"
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotConnectionDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderNine.decode("\u051f\u0541\u0543\u0523\u0547\u0566\u055e\u0574\u0560\u052f\u056d\u0563\u0571\u056b\u0534\u0559\u057b\u057a\u0572\u0578\u0572\u0547",
                    (byte) 59, 69), BotConnectionDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CharDecoder.unscramble("\u0158\u0165\u0164\u0127\u0167\u0163\u015e\u0167\u0172\u0161\u012e\u0161\u016f\u0176\u016c\u0166\u0174\u017a\u0136\u04ce\u04be\u04cf\u04c5\u04d1\u04d1\u04c4\u04c6\u04ca\u014b",
                    (byte) 59, 66) + s + SymbolDecoder.decode("\u04a0", (byte) 59, 68)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String prefixText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BotConnectionDecoder.class, "c", bootstrapType()),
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

    private static String remoteStageText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String localStageText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String disconnectHeadText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String disconnectMiddleText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String disconnectTailText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeErrorText(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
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
