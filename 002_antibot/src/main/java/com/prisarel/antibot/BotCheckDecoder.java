/*
 * Netty inbound decoder that cuts a byte stream into frames, each preceded by a variable-length
 * integer giving the payload length. It closes the connection when the prefix runs past the
 * current threshold, when the prefix gives a non-positive length, or when too many bytes are
 * buffered while the threshold is low. Text for log messages comes from an encrypted string table.
 * The static initializer fills that table, and a(int, long) decrypts entries on demand through
 * MutableCallSites that CallSiteLinkage builds lazily and caches in eight slots. decode drives
 * each read, and closeConnection records the query, may touch the address filter, may log, then
 * drains the buffer and closes the channel.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotCheckDecoder extends ByteToMessageDecoder {
    /**
     * Set once, at the very end of the static initializer, through call-site slot 0.
     */
    public static final String DECODED_TAG;
    private static int emptyArgCount;
    private static int scanOffset;
    /**
     * Cache of plaintext per index; a null entry means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int noLogArgsCount;
    private static int maxReadable;
    private static long closeSeedLong;
    private static int separatorIndex;
    private static long separatorSeedLong;
    private static int defaultThreshold;
    private static long closeSeedLongB;
    /**
     * Compared with threshold in decode: the readable-size cap applies only while threshold is
     * below this value.
     */
    private static int varIntMaxBytes = Integer.reverse(-1073741824);
    private static int encodedStringCount;
    private static int keyIntB;
    private static final int tagSlot;
    private static long keySeedLong;
    /**
     * Receives touchEntry with the guard handler's address string when a connection is closed and
     * the state flag is true.
     */
    private final AddressFilter sessionHandler;
    private static int decodedStringCount;
    private static int noLogArgsSize;
    /**
     * Supplies addressString for the address filter and remoteAddress for the close log message.
     */
    private final ConnectionGuardHandler proxyServer;
    private static int protocolVersion;
    private static long keyLongC;
    private static int clientId;
    private static long keyLongB;
    /**
     * Per-instance limit on how many prefix bytes decode scans; it is also the limit passed to
     * readVarIntLimited.
     */
    private int threshold;
    private final ServiceContext sessionChecker;
    private static long xorLongA;
    private static long xorLongB;
    private static int alternateThreshold;
    private static int keyIntC;
    private static int keyIntD;
    private static int logSiteIndex;
    private static long stringSeed;
    private static int closeIntB;
    /**
     * Base64 ciphertext, index-parallel to decodedStrings; a(int, long) reads both arrays with the
     * same index.
     */
    private static String[] encodedStrings;
    private static int resetValue;
    private static long xorLongD;
    private static long finalLong;

    // Decrypts the string table entry at the given index once and caches it; looked up by name from c
    private static String a(int index, long seedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed passed by a call site is folded with fixed constants before key bytes are taken
        // from it, so the argument is not used as the key directly.
        seedKey ^= 0x55L;
        seedKey ^= 0x17af627b5da7e862L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageTextDecoder.decode("\u056a\u0577\u0576\u0539\u0579\u0575\u0570\u0579\u0584\u0573\u0540\u0573\u0581\u0588\u057e\u0578\u0586\u058c\u0548\u08d7\u08cf\u08ce\u08e5\u08de\u08e5\u08c9\u08e5\u08e3\u08e8\u08dd\u08df\u08ec\u08d0\u08d0", (byte) 75, 69));
            }
            // Key bytes are taken most significant first: a folded seed of 0x0102030405060708
            // gives bytes 01 02 03 04 05 06 07 08.
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (seedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Precedence makes this (seedKey << (i*8)) >>> 56, moving byte i into the low
                // eight bits before the cast.
                decodedKey[i] = (byte) (seedKey << i * 8 >>> 56);
            }
            // CBC with an all-zero eight-byte IV; DESKeySpec reads the first eight bytes of the
            // array as the key.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            // An index outside either array throws ArrayIndexOutOfBoundsException; a wrong key
            // usually surfaces as BadPaddingException from doFinal.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the string call sites, linking them to a(int, long); looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up static a with a descriptor produced at run time and adapts it with asType
            // to the type the call site asked for; CallSiteLinkage.site later checks that this
            // type equals siteType.
            return new MutableCallSite(lookup.findStatic(BotCheckDecoder.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LogTextDecoder.decodeDescriptor("\u055e\u0580\u0582\u0562\u0586\u05a5\u059d\u05b3\u059f\u056e\u05ac\u05a2\u05b0\u05aa\u0573\u0598\u05ba\u05b9\u05b1\u05b7\u05b1\u0586", (byte) 122, 70),
                            BotCheckDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The call-site name and type are appended to the message; this is the only use of
            // name in c.
            throw new RuntimeException(StringDecoderA2.decode("\u01d6\u01e3\u01e2\u01a5\u01e5\u01e1\u01dc\u01e5\u01f0\u01df\u01ac\u01df\u01ed\u01f4\u01ea\u01e4\u01f2\u01f8\u01b4\u0543\u053b\u053a\u0551\u054a\u0551\u0535\u0551\u054f\u0554\u0549\u054b\u0558\u053c\u053c\u01cf", (byte) 122, 65) + name + StringDecoderA.decodeText("\u01ad", (byte) 122, 66) + type.toString(), e);
        }
    }

    private void closeConnection(io.netty.channel.ChannelHandlerContext channelHandlerContext, io.netty.buffer.ByteBuf byteBuf) {
        io.netty.channel.Channel channel = channelHandlerContext.channel();
        // The query is recorded before any other step, whether or not a log line is written.
        sessionChecker.recordQuery();
        // getDisplayName() is used here as a boolean and picks both whether the filter entry is
        // touched and which label text is used.
        if (sessionChecker.getState().getDisplayName()) {
            sessionHandler.touchEntry(proxyServer.addressString);
        }
        // Logging is gated on ConnectionFilter.accepts with protocolVersion narrowed to a byte.
        if (ConnectionFilter.accepts((byte) protocolVersion)) {
            String label = sessionChecker.getState().getDisplayName()
                    ? activeLabel(keyIntD, keyLongB)
                    : inactiveLabel(keyIntC, keyLongC ^ xorLongA);
            // Five pieces make up the message: prefix, label, suffix, remote address and tail,
            // each text piece from its own call-site slot; some long keys are two fields combined
            // with XOR.
            String message = messagePrefix(separatorIndex, closeSeedLongB ^ separatorSeedLong)
                    + label
                    + messageSuffix(closeIntB, xorLongD ^ closeSeedLong)
                    + proxyServer.remoteAddress
                    + messageTail(clientId, finalLong);
            // The argument array has noLogArgsCount elements, all null.
            AppLogger.logMessage(message, new Object[noLogArgsCount]);
        }
        // All readable bytes are skipped so ByteToMessageDecoder has nothing left to hand back to
        // decode while the channel closes.
        byteBuf.skipBytes(byteBuf.readableBytes());
        channel.close();
    }

    static {
        // Every field below gets its value from a bit-reversed or rotated literal, so the literal
        // as written is not the stored value; all of them are ready before any instance exists.
        maxReadable = Integer.reverse(398458880);
        scanOffset = Integer.reverse(0);
        logSiteIndex = Integer.reverse(0);
        xorLongB = Long.reverse(729879090160936930L);
        noLogArgsSize = Integer.reverse(0);
        // x >>> n | x << ~n + 1 is a right rotation of x by n mod 32, since ~n + 1 equals -n. The
        // wrapped form ORs that rotation with x & (x << -n); its extra AND term adds no bits to
        // the OR.
        resetValue = ((((((1572864 >>> 243 | 1572864 << ~243 + 1) & ~0) | (1572864 & (1572864 << ~243 + 1) & ~0)) & ~0) | ((1572864 >>> 243 | 1572864 << ~243 + 1) & ~0 & (1572864 & (1572864 << ~243 + 1) & ~0) & ~0)) & ~0);
        protocolVersion = ((((((0 >>> 44 | 0 << ~44 + 1) & ~0) | (0 & (0 << ~44 + 1) & ~0)) & ~0) | ((0 >>> 44 | 0 << ~44 + 1) & ~0 & (0 & (0 << ~44 + 1) & ~0) & ~0)) & ~0);
        keyIntD = Integer.reverse(Integer.MIN_VALUE);
        keyLongB = Long.reverse(729879090160936930L);
        keyIntC = Integer.reverse(1073741824);
        keyLongC = Long.reverse(-6908225877859424286L);
        xorLongA = Long.reverse(-6196953087261802496L);
        separatorIndex = Integer.reverse(-1073741824);
        closeSeedLongB = Long.reverse(-6908225877859424286L);
        separatorSeedLong = Long.reverse(-6196953087261802496L);
        closeIntB = Integer.reverse(536870912);
        xorLongD = Long.reverse(-6908225877859424286L);
        closeSeedLong = Long.reverse(-6196953087261802496L);
        clientId = ((((((655360 >>> 17 | 655360 << ~17 + 1) & ~0) | (655360 & (655360 << ~17 + 1) & ~0)) & ~0) | ((655360 >>> 17 | 655360 << ~17 + 1) & ~0 & (655360 & (655360 << ~17 + 1) & ~0) & ~0)) & ~0);
        finalLong = Long.reverse(729879090160936930L);
        noLogArgsCount = ((((((0 >>> 11 | 0 << -11) & ~0) | (0 & (0 << -11) & ~0)) & ~0) | ((0 >>> 11 | 0 << -11) & ~0 & (0 & (0 << -11) & ~0) & ~0)) & ~0);
        alternateThreshold = ((((((3145728 >>> 212 | 3145728 << ~212 + 1) & ~0) | (3145728 & (3145728 << ~212 + 1) & ~0)) & ~0) | ((3145728 >>> 212 | 3145728 << ~212 + 1) & ~0 & (3145728 & (3145728 << ~212 + 1) & ~0) & ~0)) & ~0);
        defaultThreshold = Integer.reverse(1073741824);
        decodedStringCount = 939524096 >>> 251 | 939524096 << ~251 + 1;
        encodedStringCount = Integer.reverse(-536870912);
        keyIntB = Integer.reverse(398458880);
        emptyArgCount = ((((((1572864 >>> 210 | 1572864 << ~210 + 1) & ~0) | (1572864 & (1572864 << ~210 + 1) & ~0)) & ~0) | ((1572864 >>> 210 | 1572864 << ~210 + 1) & ~0 & (1572864 & (1572864 << ~210 + 1) & ~0) & ~0)) & ~0);
        keySeedLong = Long.reverse(729879090160936930L);
        // Table sizes come from the two counts, so every index used by a call site must be below
        // both.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        try {
            // The key here goes through the same fold and byte order as in a.
            stringSeed = 5180512149955445765L;
            long key = stringSeed;
            key ^= 0x17af627b5da7e862L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{'D', 'E', 'S', '/', 'C', 'B', 'C', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                decodedKey[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            // The loop runs once per stage, and with stages at 1 only case 0 fills entries 0 to 6.
            int stages = 1;
            for (int i = 0; i < stages; i++) {
                switch (i) {
                    case 0:
                        // Each entry's text is produced by a separate decoder class at load time
                        // and stored as Base64 ciphertext, which a decrypts on first use.
                        encodedStrings[0] = StringDecoderB2.decode("\u00e7\u011f\u0124\u00fe\u00ee\u011d\u010c\u00ea\u0129\u0124\u011d\u00f0\u0135\u010c\u012d\u00f0\u0131\u0103\u0111\u0138\u010e\u0111\u013b\u012d\u00f4\u0113\u013c\u012e\u0111\u00fd\u0106\u00ff\u0145\u0104\u0114\u014c\u0108\u0125\u0102\u012e\u0110\u010a\u010b\u0156\u0124\u0121\u0137\u0143\u014f\u0135\u0130\u0113\u0151\u014a\u0119\u0150\u011c\u0123\u0145\u0136\u0160\u0130\u0149\u0136\u0157\u0124\u013a\u016c\u015a\u0158\u012c\u015e\u014a\u0125\u0166\u0166\u0140\u0136\u0152\u0165\u0172\u017c\u0155\u0149\u0159\u0151\u015a\u0181\u0142\u014c\u0174\u017d\u0172\u017e\u0148\u0180", (byte)25, 66);
                        encodedStrings[1] = StringDecoderC.decode("\u00fd\u0128\u011a\u0120\u0125\u0102\u0100\u0101\u00eb\u00ff\u010c\u00f9", (byte)25, 65);
                        encodedStrings[2] = DescriptorDecoder.decode("\u0457\u0467\u0447\u0472\u046f\u045a\u046c\u044b\u045f\u0456\u044b\u0448", (byte)25, 67);
                        encodedStrings[3] = ListTextDecoder.decode("\u050b\u0543\u0548\u0522\u0512\u0541\u0530\u050e\u054d\u0548\u0541\u0514\u0559\u0530\u0551\u0514\u0555\u0527\u0535\u055c\u0532\u0533\u0535\u053f\u053f\u0568\u0544\u0542\u0560\u0567\u053e\u053e", (byte)25, 70);
                        encodedStrings[4] = ConfigTextDecoder.decode("\u054c\u0546\u052b\u0542\u0509\u050a\u0535\u050d\u052c\u0546\u0530\u051d", (byte)25, 70);
                        encodedStrings[5] = LogTextDecoder.decode("\u00dc\u0123\u011d\u00f7\u0107\u0123\u0106\u012b\u0122\u012f\u012b\u00f0\u00ff\u0128\u0120\u010e\u0103\u00f8\u0118\u0125\u011d\u00f5\u0115\u013e\u0115\u0113\u013b\u0115\u013a\u00fd\u0128\u0140\u0132\u0125\u0118\u011c\u011c\u010a\u013e\u013b\u012d\u0141\u0147\u0142\u0153\u0133\u014e\u0127\u0127\u015c\u0146\u014e\u0156\u0127\u0124\u0125", (byte)25, 65);
                        encodedStrings[6] = ArrayStringDecoder.decode("\u0536\u0525\u050a\u0509\u053a\u0550\u054d\u0529\u0512\u052e\u0543\u052e\u0526\u052f\u0518\u0538\u0534\u052b\u0551\u054b\u0530\u0535\u0520\u0552\u051e\u0519\u0534\u0523\u0553\u0524\u0528\u0526", (byte)25, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.decode("\u0436\u046e\u0473\u044d\u043d\u046c\u045b\u0439\u0478\u0473\u046c\u043f\u0484\u045b\u047c\u043f\u0480\u0452\u0460\u0487\u045d\u0460\u048a\u047c\u0443\u0462\u048b\u047d\u0460\u044c\u0455\u044e\u0494\u0453\u0463\u049b\u0457\u0474\u0451\u047d\u045f\u0459\u045a\u04a5\u0473\u0470\u0486\u0492\u049e\u0484\u047f\u0462\u04a0\u0499\u0468\u049f\u046b\u0472\u0494\u0485\u04af\u047f\u0498\u0485\u04a6\u0473\u0489\u04bb\u04a9\u04a7\u047b\u04ad\u0499\u0474\u04b5\u04b5\u048f\u0485\u04a1\u04b4\u04c1\u04cb\u04a4\u0498\u04a8\u049e\u0487\u0490\u0490\u04cf\u04c2\u04ad\u04bf\u0488\u048f\u04c3", (byte)25, 67);
                        encodedStrings[1] = ErrorStringDecoder.decode("\u00ff\u0125\u0106\u0118\u0102\u00ef\u010b\u00fd\u0113\u0112\u0126\u00f9", (byte)25, 66);
                        encodedStrings[2] = KeyStringDecoder.decode("\u0125\u0121\u00fa\u0127\u00ea\u0121\u012f\u010e\u00eb\u011e\u0110\u00f9", (byte)25, 65);
                        encodedStrings[3] = StringDecoderB.decode("\u050b\u0543\u0548\u0522\u0512\u0541\u0530\u050e\u054d\u0548\u0541\u0514\u0559\u0530\u0551\u0514\u0555\u0527\u0535\u055c\u0532\u0539\u054f\u0540\u0518\u0534\u055c\u0561\u0527\u054c\u0522\u055a", (byte)25, 70);
                        encodedStrings[4] = Base64StringDecoder.decode("\u0516\u053a\u0523\u0531\u050b\u0543\u0534\u0534\u054e\u0514\u0534\u051d", (byte)25, 69);
                        encodedStrings[5] = StringDecoderK.decode("\u042b\u0472\u046c\u0446\u0456\u0472\u0455\u047a\u0471\u047e\u047a\u043f\u044e\u0477\u046f\u045d\u0452\u0447\u0467\u0474\u046c\u0444\u0464\u048d\u0464\u0462\u048a\u0464\u0489\u044c\u0477\u048f\u0481\u0474\u0467\u046b\u046b\u0459\u048d\u048a\u047c\u0490\u0496\u046e\u0462\u0480\u0473\u0483\u0475\u04a3\u048a\u0487\u0495\u04a7\u0489\u04a3\u0487\u049e\u04a8\u04a5\u04a2\u04b1\u0491\u0493", (byte)25, 68);
                        encodedStrings[6] = ByteStringDecoder.decode("\u0461\u0450\u0435\u0434\u0465\u047b\u0478\u0454\u043d\u0459\u046e\u0459\u0451\u045a\u0443\u0463\u045f\u0456\u047c\u0476\u045b\u045e\u0480\u0466\u048a\u044f\u0487\u0463\u048d\u0464\u047f\u0461\u0483\u0466\u048e\u049a\u046e\u0454\u047c\u048f\u0496\u0494\u047f\u0468", (byte)25, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderK.decode("\u045a\u046b\u0469\u044d\u0468\u0475\u0471\u0450\u0474\u0479\u0451\u0461\u0437\u045d\u0477\u0470\u0456\u0479\u0466\u0489\u0457\u0466\u0453\u0454", (byte)25, 68);
                        break;
                    case 4:
                        encodedStrings[0] = HostTextDecoder.decode("\u0114\u0127\u011b\u0105\u0107\u010e\u00ed\u0122\u012c\u010c\u0108\u00f9", (byte)25, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow throws the original throwable unchanged. The JVM wraps a non-Error thrown
            // from a static initializer in ExceptionInInitializerError.
            throw rethrow(t);
        }
        tagSlot = keyIntB;
        // This must come last, because the call site reads encodedStrings and decodedStrings,
        // which the lines above allocate and fill.
        DECODED_TAG = decodeTag(emptyArgCount, keySeedLong);
    }

    public BotCheckDecoder(ConnectionGuardHandler proxyServer, AddressFilter sessionHandler, ServiceContext sessionChecker) {
        // The starting limit depends on whether ConnectionFilter.isEnabled() is true when the
        // decoder is built.
        threshold = ConnectionFilter.isEnabled() ? alternateThreshold : defaultThreshold;
        this.proxyServer = proxyServer;
        this.sessionHandler = sessionHandler;
        this.sessionChecker = sessionChecker;
    }

    /**
     * No range check is made; the new value is used from the next decode call on.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    protected void decode(ChannelHandlerContext context, io.netty.buffer.ByteBuf byteBuf, List<Object> out) {
        try {
            // On an inactive channel, bytes are dropped and no frame is produced.
            if (!context.channel().isActive()) {
                byteBuf.skipBytes(byteBuf.readableBytes());
                return;
            }
            // While threshold is below varIntMaxBytes, a buffer holding more than maxReadable
            // bytes closes the connection before any parsing.
            if (threshold < varIntMaxBytes && byteBuf.readableBytes() > maxReadable) {
                closeConnection(context, byteBuf);
                return;
            }
            // The mark lets every incomplete case rewind to the start of the prefix, so the next
            // read retries with more bytes.
            byteBuf.markReaderIndex();
            int index = scanOffset;
            // Scans the length prefix up to its last byte; a prefix longer than the threshold closes the connection
            while (index < threshold) {
                // The data ended before a byte without the high bit was found, so decode rewinds
                // and waits.
                if (!byteBuf.isReadable()) {
                    byteBuf.resetReaderIndex();
                    return;
                }
                // A negative signed byte has its high bit set, marking a continuation byte of the
                // length prefix.
                if (byteBuf.readByte() < 0) {
                    index++;
                    continue;
                }
                byteBuf.resetReaderIndex();
                // After the last prefix byte is found, decode rewinds and parses the whole prefix
                // at once. For example, with threshold 3, input 0x05 followed by five bytes yields
                // length 5. Input 0x80 0x80 0x80 lets index reach 3, so the loop ends and the
                // connection is closed.
                final int length = ByteBufWriter.readVarIntLimited(byteBuf, threshold);
                if (length > 0) {
                    // The payload is not complete, so the reader index returns to before the
                    // prefix.
                    if (byteBuf.readableBytes() < length) {
                        byteBuf.resetReaderIndex();
                        return;
                    }
                    // slice shares memory with the accumulated buffer, and retain keeps the frame
                    // valid after ByteToMessageDecoder releases that buffer; whoever receives the
                    // frame must release it.
                    ByteBuf frame = byteBuf.slice(byteBuf.readerIndex(), length).retain();
                    byteBuf.skipBytes(length);
                    out.add(frame);
                    // Only one frame is produced per call; ByteToMessageDecoder calls decode again
                    // while readable bytes remain.
                    return;
                }
                // A length of zero or less leaves the loop and falls through to closeConnection.
                break;
            }
            closeConnection(context, byteBuf);
        } catch (Throwable e) {
            // Any throwable is logged and not passed on, leaving the buffer where the failure
            // stopped it; the log-site name comes from call-site slot 2.
            AppLogger.logThrowable(logSiteName(logSiteIndex, xorLongB), e, new Object[noLogArgsSize]);
        }
    }

    public void resetThreshold() {
        // This puts the limit back to the resetValue computed in the static initializer, not to
        // the value chosen in the constructor.
        threshold = resetValue;
    }

    // Lazily links and caches the string call sites and the bootstrap handle
    private static final class CallSiteLinkage {
        /**
         * Callers in this class set exactly one of value and error.
         */
        final Object value;
        final LinkageError error;
        /**
         * Slot 0 is the tag, 1 the bootstrap handle, 2 the log-site name, 3 and 4 the two labels,
         * and 5 to 7 the prefix, suffix and tail.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins the compare-and-set; a thread that loses reads back the
            // winner's cell, so all threads share one call site or one error per slot.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every use, so a slot that failed to link
                // never retries.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap receives the lookup, the site name and the requested MethodType,
                // in that order.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; the produced target must match it exactly.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, otherwise
                // linkage fails at once.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle of class args[2],
                // which casts it to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // An existing LinkageError cause is returned as is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // The later checks override earlier ones: IncompatibleClassChangeError is the default,
            // and an access, missing-method or missing-field exception maps to its matching error.
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the reflective exception's own cause when present, else the exception
            // itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Same unchecked rethrow as rethrow; the RuntimeException return type lets callers
            // write throw pass(t).
            throw (T) error;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * The site name passed to the bootstrap appears only in c's error message.
     */
    private static String decodeTag(int intKey, long longKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        // invokeExact needs exactly (int, long)String, which the String cast and the int and long
        // arguments supply; any other shape throws WrongMethodTypeException.
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(intKey, longKey); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Slot 1 caches the handle to c. Reflective lookup failures are turned into LinkageErrors by
     * failure, so callers see only linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(BotCheckDecoder.class,
                                        "c",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This is the shape findStatic needs to locate c: Object returned, with a Lookup, a String
        // and a MethodType as parameters.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        // Every string call site uses this type, and a's adapted handle must match it.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * It differs from decodeTag only in using slot 2, so its call site is linked separately.
     */
    private static String logSiteName(int intKey, long longKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(intKey, longKey); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Uses slot 3; closeConnection calls it when the state flag is true.
     */
    private static String activeLabel(int intKey, long longKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(intKey, longKey); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Uses slot 4; closeConnection calls it when the state flag is false, with an XOR-combined
     * long key.
     */
    private static String inactiveLabel(int intKey, long longKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(intKey, longKey); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Uses slot 5 for the first piece of the close message.
     */
    private static String messagePrefix(int intKey, long longKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(intKey, longKey); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Uses slot 6 for the text that comes before the remote address.
     */
    private static String messageSuffix(int intKey, long longKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(intKey, longKey); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Uses slot 7 for the text that comes after the remote address.
     */
    private static String messageTail(int intKey, long longKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(7, null, e);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(intKey, longKey); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }
}
