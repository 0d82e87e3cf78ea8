/*
 * Splits an inbound Netty byte stream into length-prefixed frames and closes connections whose
 * input breaks the framing rules. decodeFrame scans for the end of a variable-length prefix within
 * maxFrameLength bytes, has PacketBuffers.readLimitedVarInt read it, and emits a retained slice of
 * that many bytes, or rewinds and waits when bytes are missing. Any rejection goes through
 * rejectConnection, which updates the shared ConnectionMonitor, may record the address in
 * ConnectionFilter, may log, and then drains the buffer and closes the channel. Log texts come
 * from resolveStringN methods, which lazily link call sites through bootstrap c to a, and a
 * decrypts and caches entries of encodedStrings. The static initializer must size the tables and
 * fill encodedStrings before anything resolves a string.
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

public class FrameLimitDecoder extends ByteToMessageDecoder {
    private static long cipherSeed2;
    private static int joinChain;
    /**
     * Base64 ciphertexts filled by initStrings; a decrypts the entry with the same index as its
     * first argument.
     */
    private static String[] encodedStrings;
    /**
     * Buffered byte count above which decodeFrame rejects without parsing, but only while
     * maxFrameLength is below frameLimit.
     */
    private static int readThreshold;
    private static int arrayLenX;
    /**
     * Plaintext cache parallel to encodedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decodedCache;
    private static int indexAb;
    /**
     * Chosen per instance when it is created, from ConnectionGuard.isStrictMode(); the static
     * initializer has already set keyOmega and arrayLenX by then. Both the scan bound and the size
     * limit passed to readLimitedVarInt come from this field.
     */
    private int maxFrameLength = ConnectionGuard.isStrictMode() ? keyOmega : arrayLenX;
    /**
     * Connection monitor shared with other handlers; rejectConnection counts a failure on it and
     * reads its state flag.
     */
    private final ConnectionMonitor state;
    private static int queueChain;
    private static final int indexAy;
    private static int keyJ;
    private static long maskR;
    private static long denyFlag;
    private static int keyOmega;
    private static int countAa;
    /**
     * Resolved once during class initialization through resolveString0, so it is available as soon
     * as the class is loaded.
     */
    public static final String KICK_PREFIX;
    private static int flagY;
    private final ProxyProtocolHandler profile;
    private static int partsExpected;
    private static long attemptCount;
    /**
     * Threshold that switches on the early size check in decodeFrame: the check runs only when
     * maxFrameLength is below this value.
     */
    private static int frameLimit = Integer.reverse(-1073741824);
    private static int keyH;
    private static int keyTau;
    private static int flagQ;
    private static int startIndex;
    private static long counterN;
    private static long maskU;
    private static long cipherKey;
    private static int indexI;
    private final ConnectionFilter sink;
    private static int seedD;
    private static long flagS;
    private static long blockValueV;
    private static long keyKappa;
    private static int secondFlag;
    private static int partCount;
    private static int limitZ;
    private static long indexP;

    /**
     * Entry point called by ByteToMessageDecoder. Any Throwable from decodeFrame is logged here
     * instead of being passed to the pipeline, so one bad read does not end up in exceptionCaught.
     */
    protected void decode(ChannelHandlerContext context_, ByteBuf byteBuf_, List<Object> list_) {
        try {
            decodeFrame(context_, byteBuf_, list_);
        } catch (Throwable throwable_) {
            Logger2.error(resolveString1(seedD, cipherSeed2 ^ denyFlag), throwable_);
        }
    }

    private void decodeFrame(ChannelHandlerContext context_, ByteBuf byteBuf_, List<Object> list_) {
        // Once the channel is inactive, all buffered bytes are discarded so the cumulation stops
        // growing and no frame is produced.
        if (!context_.channel().isActive()) {
            byteBuf_.skipBytes(byteBuf_.readableBytes());
            return;
        } else if (maxFrameLength < frameLimit && byteBuf_.readableBytes() > readThreshold) {
            rejectConnection(context_, byteBuf_);
            return;
        }

        // The mark lets every early return rewind to the first prefix byte, so the next call
        // starts the scan over on the grown buffer.
        byteBuf_.markReaderIndex();
        // Each pass reads one byte; a negative signed byte has its high bit set and so continues
        // the prefix. Example: bytes 0xAC 0x02 read as -84 then 2, so the prefix ends at the
        // second byte.
        for (int bytesRead_ = startIndex; bytesRead_ < maxFrameLength; ++bytesRead_) {
            // The prefix is not complete yet; rewinding without output makes ByteToMessageDecoder
            // wait for more data.
            if (!byteBuf_.isReadable()) {
                byteBuf_.resetReaderIndex();
                return;
            } else if (byteBuf_.readByte() >= 0) {
                // The end of the prefix was found, so the reader rewinds and the whole prefix is
                // read in one call, bounded by maxFrameLength.
                byteBuf_.resetReaderIndex();
                int size_ = PacketBuffers.readLimitedVarInt(byteBuf_, maxFrameLength);
                // A size of zero or less is not a valid frame and falls through to rejection.
                if (size_ > 0) {
                    // The payload has not fully arrived; rewinding to the mark keeps the prefix so
                    // it is parsed again next time.
                    if (byteBuf_.readableBytes() < size_) {
                        byteBuf_.resetReaderIndex();
                        return;
                    }

                    // The slice shares memory with the cumulation buffer, which
                    // ByteToMessageDecoder releases. The retain gives the emitted frame its own
                    // reference, which the next handler must release.
                    ByteBuf frame_ = byteBuf_.slice(byteBuf_.readerIndex(), size_).retain();
                    // The reader moves past the payload so the next decode call starts at the
                    // following frame. One frame is emitted per call, and ByteToMessageDecoder
                    // calls again while bytes remain.
                    byteBuf_.skipBytes(size_);
                    list_.add(frame_);
                    return;
                }

                rejectConnection(context_, byteBuf_);
                return;
            }
        }

        // No byte with a clear high bit appeared within the allowed count, so the prefix is longer
        // than the limit.
        rejectConnection(context_, byteBuf_);
    }

    /**
     * Shared rejection path. The failure is counted first so the state checked next reflects it.
     * The buffer is drained before the channel closes so no leftover bytes are handed back to
     * decode.
     */
    private void rejectConnection(ChannelHandlerContext context_, ByteBuf byteBuf_) {
        this.state.countFailure();
        // getName() returns a boolean here; when it is true, the remote address from the proxy
        // handler is passed to the filter.
        if (this.state.getState().getName()) {
            this.sink.recordAccess(this.profile.ipAddress);
        }

        // Logging is gated by ConnectionGuard.allowAttempt, so a rejection can happen without any
        // log line.
        if (ConnectionGuard.allowAttempt((byte)keyH)) {
            // The same state flag as above picks one of two resolved texts for the middle of the
            // message.
            String runtimeValue_ = this.state.getState().getName()
                    ? resolveString2(indexI & keyJ, keyKappa)
                    : resolveString3(joinChain & queueChain, counterN);
            // The message is assembled from four resolved fragments around the runtime text and
            // the remote address; each fragment comes from its own call site and seeds.
            Logger2.log(
                    resolveString4(partCount, indexP)
                            + runtimeValue_
                            + resolveString5(flagQ, maskR ^ flagS)
                            + this.profile.remoteAddress
                            + resolveString6(keyTau, maskU ^ blockValueV)
            );
        }

        byteBuf_.skipBytes(byteBuf_.readableBytes());
        context_.channel().close();
    }

    /**
     * Restores the limit to the static value secondFlag. The limit is not reset automatically, so
     * a value set by the caller stays in force until then.
     */
    public void resetMaxFrameLength() {
        this.maxFrameLength = secondFlag;
    }

    /**
     * No range check is made. A value at or below startIndex leaves the scan loop empty, so every
     * decode on an active channel ends in rejectConnection.
     */
    public void setMaxFrameLength(int maxFrameLength_) {
        this.maxFrameLength = maxFrameLength_;
    }

    // Bootstrap for the string call sites; binds them to the static decryption method "a".
    private static Object c(MethodHandles.Lookup lookup_, String string_, MethodType methodType_) {
        try {
            // The target type is parsed from a descriptor text and resolved with this class's
            // loader; it must match a's signature for findStatic to succeed.
            MethodType target_ = MethodType.fromMethodDescriptorString(StringDecoderEleven.unmask("\u0503\u0525\u0527\u0507\u052b\u054a\u0542\u0558\u0544\u0513\u0551\u0547\u0555\u054f\u0518\u053d\u055f\u055e\u0556\u055c\u0556\u052b", (byte)31, 69), FrameLimitDecoder.class.getClassLoader());
            // asType adapts a's handle to the type the caller requested, (int,long)String. The
            // name argument string_ plays no part in the lookup.
            return new MutableCallSite(lookup_.findStatic(FrameLimitDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), target_).asType(methodType_));
        } catch (Exception exception) {
            // A lookup or adaptation failure is wrapped together with the requested name and type
            // so the failing call site can be identified.
            throw new RuntimeException(MessageCatalogU.unscramble("\u0475\u0482\u0481\u0444\u0484\u0480\u047b\u0484\u048f\u047e\u044b\u047e\u048c\u0493\u0489\u0483\u0491\u0497\u0453\u07e2\u07da\u07d9\u07f0\u07e9\u07f0\u07d4\u07f0\u07ee\u07f3\u07e8\u07ea\u07f7\u07db\u07db\u046e", (byte)31, 67) + string_ + MessageCatalogS.unscramble("\u044c", (byte)31, 67) + methodType_.toString(), exception);
        }
    }

    // Fills the table of encrypted strings that "a" decrypts on demand.
    private static void initStrings() {
        try {
            cipherKey = 5187031161350082153L;
            // The key is the stored long XORed with a fixed mask, the same mask that a applies.
            long gKey = cipherKey ^ 0x23a819a09793bf59L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keySeed = new byte[8];
            // The key bytes are taken most significant first. For a long 0x0102030405060708 the
            // array becomes 01, 02 through 08; byte i is the long shifted left by 8*i and then
            // right by 56.
            keySeed[0] = (byte)(gKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keySeed[i] = (byte)(gKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the key material goes through DESKeySpec and the
            // named SecretKeyFactory.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keySeed)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Slots 0 to 6 are written, so encodedStrings, sized limitZ in the static
                        // initializer, must hold at least seven entries. Otherwise the index error
                        // escapes class initialization through rethrow.
                        encodedStrings[0] = TextScrambler.reveal("\u0557\u0551\u0546\u0558\u0553\u0579\u0570\u0534\u0580\u0542\u0571\u055b\u0556\u0571\u0563\u0549\u0584\u055d\u054b\u0548\u058b\u0558\u0580\u0569\u058c\u0571\u0593\u058b\u058d\u0580\u0552\u056d\u0572\u0591\u056d\u0568\u056d\u0597\u0560\u057b\u0581\u059e\u058f\u058e\u05a5\u059e\u0574\u0592\u059e\u058c\u056a\u05a3\u05a8\u0599\u0591\u059b\u0588\u05a3\u056f\u0585\u05a2\u0587\u05b5\u05a3\u0583\u0576\u05bd\u058e\u05a0\u05a8\u0598\u057c\u05b8\u059b\u0592\u05ae\u059f\u05a1\u05a2\u0580\u05c8\u05c1\u059f\u0580\u05cc\u05c9\u05c5\u05ce\u05c3\u05c2\u0594\u05d4\u0594\u0594\u05d0\u0599", (byte)70, 70);
                        encodedStrings[1] = SymbolCodec.decipher("\u016c\u0141\u0163\u0184\u0176\u017e\u0153\u0175\u0166\u0147\u018c\u0153", (byte)70, 66);
                        encodedStrings[2] = CharShiftCodec.unscramble("\u04c9\u04fe\u04e3\u04d2\u0502\u04d3\u04fc\u04e3\u04bf\u04c0\u04f8\u04cf", (byte)70, 67);
                        encodedStrings[3] = TextScrambler.unscramble("\u04dc\u04d6\u04cb\u04dd\u04d8\u04fe\u04f5\u04b9\u0505\u04c7\u04f6\u04e0\u04db\u04f6\u04e8\u04ce\u0509\u04e2\u04d0\u04cd\u0510\u04e2\u04ee\u04c9\u050d\u04e3\u0509\u050d\u04fc\u04fd\u04db\u04f6", (byte)70, 67);
                        encodedStrings[4] = CharShiftCodec.decipher("\u015f\u0175\u0166\u0162\u017b\u0154\u018a\u0167\u0175\u0157\u0149\u0153", (byte)70, 66);
                        encodedStrings[5] = GlyphDecoder.decode("\u015c\u015d\u0181\u0157\u0175\u017f\u015d\u014b\u0155\u014a\u0180\u0163\u0184\u0183\u014b\u0163\u017c\u0176\u0193\u0189\u0161\u0198\u0184\u0171\u0153\u0190\u016f\u019f\u015f\u019b\u017d\u018e\u0178\u0174\u0183\u017e\u017a\u0165\u0175\u017c\u015e\u01ae\u0198\u0185\u01a8\u0185\u0172\u0188\u01b1\u018f\u01a7\u0174\u0192\u01a7\u017e\u017f", (byte)70, 65);
                        encodedStrings[6] = LiteralCodec.decipher("\u0171\u0166\u0144\u017c\u0141\u0183\u0165\u0147\u0147\u018e\u017e\u015a\u0191\u017b\u0148\u016f\u0153\u0186\u017f\u0173\u0168\u0188\u0199\u0193\u015a\u0166\u016d\u0179\u015a\u0196\u0178\u0176", (byte)70, 66);
                        break;
                    case 1:
                        encodedStrings[0] = MessageCatalogU.decode("\u0160\u015a\u014f\u0161\u015c\u0182\u0179\u013d\u0189\u014b\u017a\u0164\u015f\u017a\u016c\u0152\u018d\u0166\u0154\u0151\u0194\u0161\u0189\u0172\u0195\u017a\u019c\u0194\u0196\u0189\u015b\u0176\u017b\u019a\u0176\u0171\u0176\u01a0\u0169\u0184\u018a\u01a7\u0198\u0197\u01ae\u01a7\u017d\u019b\u01a7\u0195\u0173\u01ac\u01b1\u01a2\u019a\u01a4\u0191\u01ac\u0178\u018e\u01ab\u0190\u01be\u01ac\u018c\u017f\u01c6\u0197\u01a9\u01b1\u01a1\u0185\u01c1\u01a4\u019b\u01b7\u01a8\u01aa\u01ab\u0189\u01d1\u01ca\u01a8\u0189\u01d5\u01cc\u01ba\u01cd\u0193\u018f\u01d4\u0199\u019d\u01e2\u01be\u01d9", (byte)70, 65);
                        encodedStrings[1] = TokenUnmasker.decode("\u0185\u014d\u016f\u017b\u0144\u017b\u0189\u0185\u0185\u015d\u0149\u0153", (byte)70, 65);
                        encodedStrings[2] = TokenUnmasker.decode("\u0136\u015d\u015f\u0186\u0151\u0158\u017b\u015c\u0161\u0144\u017c\u0153", (byte)70, 65);
                        encodedStrings[3] = StringDecoderEleven.decode("\u0160\u015a\u014f\u0161\u015c\u0182\u0179\u013d\u0189\u014b\u017a\u0164\u015f\u017a\u016c\u0152\u018d\u0166\u0154\u0151\u0194\u0167\u0170\u0159\u0171\u0166\u0150\u0190\u0192\u015e\u0170\u015a", (byte)70, 65);
                        encodedStrings[4] = PhraseDecoder.unscramble("\u04fa\u04bb\u0501\u04b9\u04c2\u04d6\u04bc\u04dd\u0503\u04d1\u04e6\u04cf", (byte)70, 67);
                        encodedStrings[5] = TextScrambler.decode("\u015c\u015d\u0181\u0157\u0175\u017f\u015d\u014b\u0155\u014a\u0180\u0163\u0184\u0183\u014b\u0163\u017c\u0176\u0193\u0189\u0161\u0198\u0184\u0171\u0153\u0190\u016f\u019f\u015f\u019b\u017d\u018e\u0178\u0174\u0183\u017e\u017a\u0165\u0175\u017c\u015e\u01ae\u0199\u016f\u01a0\u0184\u01a0\u01ae\u0189\u01a7\u0176\u018b\u0182\u01a7\u017e\u017f", (byte)70, 65);
                        encodedStrings[6] = CodepointCodec.reveal("\u0568\u055d\u053b\u0573\u0538\u057a\u055c\u053e\u053e\u0585\u0575\u0551\u0588\u0572\u053f\u0566\u054a\u057d\u0576\u056a\u055f\u058d\u054e\u056b\u0574\u0584\u0561\u058e\u0589\u0571\u0584\u0587\u0569\u055a\u0598\u0591\u059d\u055c\u056e\u057b\u0562\u0592\u0560\u056a", (byte)70, 70);
                        break;
                    case 2:
                        encodedStrings[0] = CipherTextReader.decode("\u0140\u0186\u0151\u0144\u0187\u0166\u018b\u014b\u0189\u0183\u0149\u0147\u018a\u017e\u0188\u014b\u018b\u014d\u014d\u0169\u0152\u0184\u0172\u0154\u0174\u0169\u0159\u0151\u019e\u0169\u0171\u0163", (byte)70, 65);
                        break;
                    case 4:
                        encodedStrings[0] = CharShiftCodec.unscramble("\u04f1\u04fc\u04cd\u04ff\u04de\u04d8\u0500\u04c3\u04dc\u04bf\u04db\u0506\u04de\u0508\u04ee\u04fe\u04cd\u04e7\u04f0\u04ff\u04f2\u04ef\u04cf\u04eb\u04d2\u04e4\u04e6\u051c\u04e4\u04d6\u04d9\u0518", (byte)70, 67);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Rethrows the original Throwable unwrapped, checked or not, so class initialization
            // fails with the real cause.
            throw rethrow(thrown);
        }
    }

    /**
     * Target of every string call site: index_ selects the slot and seedLong_ carries the masked
     * key. The result is decrypted once and then served from decodedCache. Concurrent first calls
     * may each decrypt, but they store the same text.
     */
    private static String a(int index_, long seedLong_) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass the key XORed with 109 and then with the fixed mask, so both XORs are
        // undone here. A wrong seed gives a wrong key, and doFinal then fails or returns garbage.
        long mask1_ = seedLong_ ^ 109L;
        long rawKey_ = mask1_ ^ 0x23a819a09793bf59L;
        if (decodedCache[index_] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A missing cipher or key factory is turned into an unchecked exception, because
                // nothing along the call-site path handles checked ones.
                throw new RuntimeException(MessageCatalogT.decipher("\u0138\u0145\u0144\u0107\u0147\u0143\u013e\u0147\u0152\u0141\u010e\u0141\u014f\u0156\u014c\u0146\u0154\u015a\u0116\u04a5\u049d\u049c\u04b3\u04ac\u04b3\u0497\u04b3\u04b1\u04b6\u04ab\u04ad\u04ba\u049e\u049e", (byte)43, 66));
            }

            byte[] keySeed_ = new byte[8];
            keySeed_[0] = (byte)(rawKey_ >>> 56);

            for (int i = 1; i < 8; ++i) {
                keySeed_[i] = (byte)(rawKey_ << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keySeed_)), new IvParameterSpec(new byte[8]));
            // The slot's text is Base64-decoded, decrypted and read as UTF-8. An index beyond
            // either array throws instead of returning.
            decodedCache[index_] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index_])), StandardCharsets.UTF_8);
        }

        return decodedCache[index_];
    }

    /**
     * All three collaborators are kept as given and used only in rejectConnection; they are not
     * checked for null.
     */
    public FrameLimitDecoder(ProxyProtocolHandler profile_, ConnectionFilter sink_, ConnectionMonitor state_) {
        this.profile = profile_;
        this.sink = sink_;
        this.state = state_;
    }

    /**
     * The unchecked cast lets a checked Throwable propagate without being declared. The declared
     * return type exists only so callers can write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Cell 0 holds this resolver's call site. The first call links it via bootstrap c; a
     * LinkageError is cached as well, so later calls rethrow it instead of retrying. invokeExact
     * needs the (int,long) arguments and the String cast to match the linked type exactly.
     */
    private static String resolveString0(int seedInt_, long seedLong_) {
        Object linked;
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                linked = CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringCallType());
                cached = CallSiteCache.keep(0, linked, null);
            } catch (LinkageError error) {
                linked = null;
                cached = CallSiteCache.keep(0, linked, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seedInt_, seedLong_);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c for all resolvers. Reflective failures are turned into
     * LinkageErrors and cached, so every later resolution fails the same way.
     */
    private static MethodHandle resolveHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            MethodHandle resolved = null;
            try {
                resolved = MethodHandles.lookup().findStatic(FrameLimitDecoder.class, "c", bootstrapType());
                cached = CallSiteCache.keep(1, resolved, null);
            } catch (ReflectiveOperationException exception) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    /**
     * (Lookup, String, MethodType)Object matches c's declared signature; findStatic requires the
     * exact match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (int,long)String is the type each call site must have; CallSiteCache.site checks the linked
     * target against it.
     */
    private static MethodType stringCallType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same scheme as resolveString0 with cell 2; each resolver owns its cell and so gets its own
     * call site.
     */
    private static String resolveString1(int seedInt_, long seedLong_) {
        Object linked;
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                linked = CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringCallType());
                cached = CallSiteCache.keep(2, linked, null);
            } catch (LinkageError error) {
                linked = null;
                cached = CallSiteCache.keep(2, linked, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seedInt_, seedLong_);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 3 variant; rejectConnection uses it when the monitor's state flag is true.
     */
    private static String resolveString2(int seedInt_, long seedLong_) {
        Object linked;
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                linked = CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", stringCallType());
                cached = CallSiteCache.keep(3, linked, null);
            } catch (LinkageError error) {
                linked = null;
                cached = CallSiteCache.keep(3, linked, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seedInt_, seedLong_);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 4 variant; rejectConnection uses it when the monitor's state flag is false.
     */
    private static String resolveString3(int seedInt_, long seedLong_) {
        Object linked;
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                linked = CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "\u3e83", stringCallType());
                cached = CallSiteCache.keep(4, linked, null);
            } catch (LinkageError error) {
                linked = null;
                cached = CallSiteCache.keep(4, linked, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seedInt_, seedLong_);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 5 variant, supplying the leading fragment of the rejection log line.
     */
    private static String resolveString4(int seedInt_, long seedLong_) {
        Object linked;
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                linked = CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "\u3e86", stringCallType());
                cached = CallSiteCache.keep(5, linked, null);
            } catch (LinkageError error) {
                linked = null;
                cached = CallSiteCache.keep(5, linked, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seedInt_, seedLong_);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 6 variant, supplying the fragment placed before the remote address.
     */
    private static String resolveString5(int seedInt_, long seedLong_) {
        Object linked;
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                linked = CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "\u3e89", stringCallType());
                cached = CallSiteCache.keep(6, linked, null);
            } catch (LinkageError error) {
                linked = null;
                cached = CallSiteCache.keep(6, linked, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seedInt_, seedLong_);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 7 variant, supplying the trailing fragment. Cell 7 is the last index that cells, sized
     * 8, allows.
     */
    private static String resolveString6(int seedInt_, long seedLong_) {
        Object linked;
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                linked = CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "\u3e8c", stringCallType());
                cached = CallSiteCache.keep(7, linked, null);
            } catch (LinkageError error) {
                linked = null;
                cached = CallSiteCache.keep(7, linked, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seedInt_, seedLong_);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        readThreshold = Integer.reverse(398458880);
        startIndex = Integer.reverse(0);
        seedD = Integer.reverse(0);
        cipherSeed2 = Long.reverse(-7605765239299096606L);
        denyFlag = Long.reverse(-5332261958806667264L);
        // x >>> n | x << ~n + 1 is a right rotation by n, because ~n + 1 equals -n and int shifts
        // use only the low five bits. Here 151 & 31 = 23, so this rotates right by 23; the
        // trailing & ~0 masks with all ones and changes nothing.
        secondFlag = (25165824 >>> 151 | 25165824 << ~151 + 1) & ~0;
        // Rotating zero yields zero, so the byte passed to ConnectionGuard.allowAttempt is 0.
        keyH = 0 >>> 217 | 0 << ~217 + 1;
        indexI = Integer.reverse(Integer.MIN_VALUE);
        keyJ = Integer.reverse(-1);
        keyKappa = Long.reverse(2338182737934958562L);
        joinChain = (524288 >>> 50 | 524288 << ~50 + 1) & ~0;
        queueChain = Integer.reverse(-1);
        counterN = Long.reverse(2338182737934958562L);
        partCount = 49152 >>> 238 | 49152 << ~238 + 1;
        indexP = Long.reverse(2338182737934958562L);
        flagQ = Integer.reverse(536870912);
        maskR = Long.reverse(-7605765239299096606L);
        flagS = Long.reverse(-5332261958806667264L);
        arrayLenX = Integer.reverse(1073741824);
        keyTau = (160 >>> 197 | 160 << ~197 + 1) & ~0;
        maskU = Long.reverse(-7605765239299096606L);
        blockValueV = Long.reverse(-5332261958806667264L);
        flagY = Integer.reverse(-536870912);
        keyOmega = Integer.reverse(-1073741824);
        limitZ = Integer.reverse(-536870912);
        // Writes the negative shift directly, so this is the same right rotation, by 110 & 31 =
        // 14.
        countAa = (98304 >>> 110 | 98304 << -110) & ~0;
        // Rotating -1 yields -1, so masking with indexAb leaves countAa unchanged when KICK_PREFIX
        // is resolved.
        indexAb = (-1 >>> 219 | -1 << ~219 + 1) & ~0;
        attemptCount = Long.reverse(2338182737934958562L);
        partsExpected = Integer.reverse(398458880);
        // Both tables must be allocated before initStrings writes to encodedStrings and before any
        // call to a reads decodedCache.
        decodedCache = new String[flagY];
        encodedStrings = new String[limitZ];
        // Must come before the first string resolution below, because a reads encodedStrings.
        initStrings();
        KICK_PREFIX = resolveString0(countAa & indexAb, attemptCount);
        indexAy = partsExpected;
    }

    /**
     * Result of one lazy linkage: either the linked object or the LinkageError that linking
     * raised, never both.
     */
    private static final class CallSiteCache {
        /**
         * Eight cells: 0 and 2 to 7 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set only fills an empty cell, so the first stored result wins a race and
         * every thread returns that same entry.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access, so failed linkage never returns a
         * usable value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals arguments[2]. Errors pass through unchanged; any other Throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object created = handle.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return created;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a handle whose first parameter is a Lookup and that takes at least two
         * parameters. The identity handle over the class in arguments[2] casts the bootstrap's
         * result to that type.
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, and checks made later override
         * earlier ones. The default is IncompatibleClassChangeError, and the cause is the
         * exception's cause when present, otherwise the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used when invoking a linked target fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
