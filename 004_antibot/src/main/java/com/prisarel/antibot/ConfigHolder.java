/*
 * Inserts extra Netty handlers into a connection's channel pipeline, and gets the handler names
 * and messages it needs from a table of encrypted strings. Static initialization allocates two
 * 21-slot string tables, fills the encrypted one and then decrypts three public constants. Every
 * later name lookup goes through a stringSiteN method. That method lazily links a MutableCallSite,
 * cached per slot in CallSiteLinker.cells, whose target is the decrypter a, and a caches plaintext
 * by index. For each channel, inject decides whether to install handlers, calls addHandlers to
 * place them around existing named handlers, and swaps the HAProxy decoder when blocking is on; a
 * failure is logged with a numbered list of the pipeline's handler names.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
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

public class ConfigHolder {

    /**
     * Resolved once in the static block from string slots 18, 19 and 20, and read-only after class
     * initialization.
     */
    public static final String formatString;
    public static final String handlerNameL;
    public static final String handlerNameM;

    /**
     * Plaintext cache filled lazily by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by loadStrings, indexed the same way as decodedStrings.
     */
    private static String[] encryptedStrings;

    /**
     * These static initializers run in textual order before the static block below, so the block
     * sees their final values. The int expressions are bit reversals or rotations (x >>> n | x <<
     * -n rotates x right by n mod 32) that evaluate to small indices or flags. The longs are key
     * parts passed to a, either alone or XORed in pairs.
     */
    private static long keyMask = Long.reverse(-4857046258536564594L);
    private static int decoderNameA = Integer.reverse(0);

    private static long keyC;
    private static long keyD = Long.reverse(-5764607523034234880L);
    /**
     * Evaluates to 0, so inject returns false when the named handler is missing.
     */
    private static int enabledE = Integer.reverse(0);
    /**
     * 64 rotated right by 102 mod 32 = 6 gives 1, so inject returns true for hosted channels; the
     * & ~0 leaves the value unchanged.
     */
    private static int enabledF = (64 >>> 102 | 64 << ~102 + 1) & ~0;
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so the handler array built in inject has one slot,
     * filled at indexH, which is 0.
     */
    private static int sizeG = Integer.reverse(Integer.MIN_VALUE);
    private static int indexH = (0 >>> 202 | 0 << ~202 + 1) & ~0;
    /**
     * Used as indexI & shiftJ = 1 & -1 = 1, the slot of the per-handler format string in the
     * failure log.
     */
    private static int indexI = Integer.reverse(Integer.MIN_VALUE);
    private static int shiftJ = -1 >>> 112 | -1 << -112;
    private static long keyK = Long.reverse(907561264497670286L);
    private static int counterL = Integer.reverse(0);
    /**
     * Integer.reverse(2^30) is 2, the slot of the prefix appended before each handler name in the
     * failure log.
     */
    private static int flagM = Integer.reverse(1073741824);
    private static int maskN = -1 >>> 205 | -1 << -205;
    private static long keyO = Long.reverse(907561264497670286L);
    /**
     * 32 rotated right by 37 mod 32 = 5 gives 1, so String.format in the failure log receives
     * exactly one argument.
     */
    private static int sizeP = 32 >>> 37 | 32 << -37;
    private static int indexQ = Integer.reverse(0);
    /**
     * 12288 is 3·2^12; rotating it right by 76 mod 32 = 12 gives 3, the slot of the heading of the
     * failure log.
     */
    private static int sizeR = 12288 >>> 76 | 12288 << -76;
    private static int lengthS = (-1 >>> 167 | -1 << ~167 + 1) & ~0;
    private static long keyT = Long.reverse(907561264497670286L);
    /**
     * Evaluates to 1, so inject returns true after attempting the injection, including when the
     * catch block handled a failure.
     */
    private static int flagU = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 2^29 rotated right by 59 mod 32 = 27 gives 4; ANDed with maskW (-1) it selects slot 4, the
     * first base name in addHandlers.
     */
    private static int maskV = 536870912 >>> 59 | 536870912 << -59;
    private static int maskW = -1 >>> 163 | -1 << -163;
    private static long keyX = Long.reverse(907561264497670286L);
    private static int maskY = Integer.reverse(-1610612736);
    private static int maskZ = -1 >>> 206 | -1 << ~206 + 1;
    private static long keyAa = Long.reverse(907561264497670286L);
    private static int maskAb = Integer.reverse(1610612736);
    private static long keyAc = Long.reverse(-4857046258536564594L);
    private static long keyAd = Long.reverse(-5764607523034234880L);
    private static int maskAe = Integer.reverse(-536870912);
    private static int maskAf = (-1 >>> 131 | -1 << -131) & ~0;
    private static long keyAg = Long.reverse(907561264497670286L);
    private static int maskAh = Integer.reverse(268435456);
    private static long keyAi = Long.reverse(-4857046258536564594L);
    private static long keyAj = Long.reverse(-5764607523034234880L);
    private static int maskAk = Integer.reverse(-1879048192);
    private static long keyAl = Long.reverse(-4857046258536564594L);
    private static long keyAm = Long.reverse(-5764607523034234880L);
    private static int maskAn = Integer.reverse(1342177280);
    private static long keyAo = Long.reverse(-4857046258536564594L);
    private static long keyAp = Long.reverse(-5764607523034234880L);
    /**
     * 0xC0000002 rotated right by 30 (126 mod 32) equals a left rotation by 2, which gives 0xB =
     * 11.
     */
    private static int maskAq = -1073741822 >>> 126 | -1073741822 << ~126 + 1;
    private static int maskAr = Integer.reverse(-1);
    private static long keyAs = Long.reverse(907561264497670286L);
    /**
     * 0xC00000 rotated right by 212 mod 32 = 20 gives 12, the fallback base name for the handshake
     * decoder.
     */
    private static int mixShiftAt = 12582912 >>> 212 | 12582912 << ~212 + 1;
    private static long keyAu = Long.reverse(-4857046258536564594L);
    private static long keyAv = Long.reverse(-5764607523034234880L);
    private static int maskAw = Integer.reverse(-1342177280);
    private static long keyAx = Long.reverse(907561264497670286L);
    /**
     * Evaluates to 0, so HandshakeDecoder is always constructed with false.
     */
    private static int flagAy = Integer.reverse(0);
    private static int maskAz = 234881024 >>> 56 | 234881024 << -56;
    private static long keyBa = Long.reverse(907561264497670286L);
    private static int maskBb = (-536870911 >>> 125 | -536870911 << ~125 + 1) & ~0;
    private static long keyBc = Long.reverse(-4857046258536564594L);
    private static long keyBd = Long.reverse(-5764607523034234880L);
    private static int maskBe = Integer.reverse(134217728);
    private static long keyBf = Long.reverse(-4857046258536564594L);
    private static long keyBg = Long.reverse(-5764607523034234880L);
    private static int maskBh = (139264 >>> 173 | 139264 << -173) & ~0;
    private static int maskBi = (-1 >>> 132 | -1 << ~132 + 1) & ~0;
    private static long keyBj = Long.reverse(907561264497670286L);
    /**
     * Evaluates to 0, so ConnectionTracker is always constructed with false.
     */
    private static int flagBk = Integer.reverse(0);
    /**
     * Reversing the bits 31, 29 and 27 gives 21, and the rotation on the next line also gives 21,
     * so both tables hold the 21 entries, 0 to 20, that loadStrings writes.
     */
    private static int sizeBl = Integer.reverse(-1476395008);
    private static int sizeBm = -1610612734 >>> 157 | -1610612734 << -157;
    /**
     * sizeBn, sizeBp and maskBs evaluate to 18, 19 and 20, so the three public constants use the
     * last three slots.
     */
    private static int sizeBn = Integer.reverse(1207959552);
    private static long seedBo = Long.reverse(907561264497670286L);
    private static int sizeBp = (311296 >>> 174 | 311296 << ~174 + 1) & ~0;
    private static long keyBq = Long.reverse(-4857046258536564594L);
    private static long keyBr = Long.reverse(-5764607523034234880L);
    private static int maskBs = Integer.reverse(671088640);
    private static long keyBt = Long.reverse(-4857046258536564594L);
    private static long keyBu = Long.reverse(-5764607523034234880L);

    /**
     * A single instance of this handler is inserted into every pipeline passed to inject, and the
     * other four collaborators are shared by the handlers created for each channel.
     */
    private final PipelineHandler pipelineHandler;
    private final DecoderConfig decoderConfig;
    private final ConnectionInfo connectionInfo;
    private final ServerHandler serverHandler;
    private final ClientHandler clientHandler;

    // The string table has to be filled before the public constants are resolved.
    static {
        // The tables must exist before loadStrings writes into them; an index of 21 or more would
        // throw ArrayIndexOutOfBoundsException during class initialization.
        decodedStrings = new String[sizeBl];
        encryptedStrings = new String[sizeBm];
        loadStrings();
        // Each call passes a slot index and its key; the call site routes both to a, which
        // decrypts and caches that slot.
        formatString = stringSite0(sizeBn, seedBo);
        handlerNameM = stringSite1(sizeBp, keyBq ^ keyBr);
        handlerNameL = stringSite2(maskBs, keyBt ^ keyBu);
    }

    public ConfigHolder(PipelineHandler pipelineHandler, DecoderConfig decoderConfig, ConnectionInfo connectionInfo,
            ServerHandler serverHandler, ClientHandler clientHandler) {
        this.pipelineHandler = pipelineHandler;
        this.decoderConfig = decoderConfig;
        this.connectionInfo = connectionInfo;
        this.serverHandler = serverHandler;
        this.clientHandler = clientHandler;
    }

    // Keeps the name "a": bootstrapLookup resolves this method by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 13 and a fixed mask, and the eight bytes of the result
        // become the key material. The key argument must therefore match the one the entry was
        // encrypted with; a mismatched key makes doFinal fail or produce different text.
        key = key ^ 13 ^ 0x894194e4dc44aa66L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A failed cipher or key-factory lookup becomes an unchecked RuntimeException,
                // while the checked exceptions from init and doFinal propagate through the throws
                // clause.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(StringDecoderD.decode("", (byte) 75, 67));
            }
            // Bytes are taken most significant first; for example, a key of 0x0102030405060708
            // yields {1,2,3,4,5,6,7,8}, because each pass shifts byte n to the top and then down
            // to the low eight bits.
            byte[] bs = new byte[8];
            bs[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; ++n) {
                bs[n] = (byte) (key << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, which matches the DES
            // block size expected with a DESKeySpec.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64 text, decoded to bytes, then decrypted and read as UTF-8 before
            // it is cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Runs during class initialization, so any failure here, rethrown unchecked, leaves the class
     * unusable for the rest of the JVM's run.
     */
    private static void loadStrings() {
        try {
            keyC = 8150831955784636733L;
            long l = keyC ^ 0x894194e4dc44aa66L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (l >>> 56);
            for (int n = 1; n < 8; ++n) {
                bs[n] = (byte) (l << n * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // With rounds fixed at 1, only case 0 executes, and it fills all 21 slots.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot is produced by a decoder helper that takes the same byte
                        // argument 42 and a varying trailing int.
                        encryptedStrings[0] = CipherStringDecoderC.decode("", (byte) 42, 67);
                        encryptedStrings[1] = ErrorMessages.decode("", (byte) 42, 67);
                        encryptedStrings[2] = DescriptorDecoder.decipher("", (byte) 42, 68);
                        encryptedStrings[3] = StringDecryptorP.restore("", (byte) 42, 70);
                        encryptedStrings[4] = DescriptorDecoder2.decode("", (byte) 42, 67);
                        encryptedStrings[5] = StringDecoderH.decrypt("", (byte) 42, 69);
                        encryptedStrings[6] = StringDecoder9.restore("", (byte) 42, 70);
                        encryptedStrings[7] = DescriptorDecryptor.decrypt("", (byte) 42, 69);
                        encryptedStrings[8] = EncodedStrings06.decrypt("", (byte) 42, 69);
                        encryptedStrings[9] = StringDecryptorB.restore("", (byte) 42, 70);
                        encryptedStrings[10] = StringDecryptorB.unmask("", (byte) 42, 65);
                        encryptedStrings[11] = StringDecoderA.decode("", (byte) 42, 67);
                        encryptedStrings[12] = CipherStringDecoderE.decipher("", (byte) 42, 68);
                        encryptedStrings[13] = DescriptorDecoder2.decode("", (byte) 42, 67);
                        encryptedStrings[14] = CipherStringDecoderE.decrypt("", (byte) 42, 69);
                        encryptedStrings[15] = StringDecoderG.decode("", (byte) 42, 67);
                        encryptedStrings[16] = EncodedStrings06.decrypt("", (byte) 42, 69);
                        encryptedStrings[17] = BootstrapTextsB.unmask("", (byte) 42, 65);
                        encryptedStrings[18] = ErrorMessageDecoder.unscramble("", (byte) 42, 66);
                        encryptedStrings[19] = StringDecoder9.decode("", (byte) 42, 67);
                        encryptedStrings[20] = StringDecoderI2.unmask("", (byte) 42, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = GuiTexts.restore("", (byte) 42, 70);
                        encryptedStrings[1] = ByteStringReader.decipher("", (byte) 42, 68);
                        encryptedStrings[2] = EncodedStrings01.restore("", (byte) 42, 70);
                        encryptedStrings[3] = StringDecoderC.unmask("", (byte) 42, 65);
                        encryptedStrings[4] = StringDecoder10.unmask("", (byte) 42, 65);
                        encryptedStrings[5] = EncodedStrings01.decrypt("", (byte) 42, 69);
                        encryptedStrings[6] = GuiTexts.restore("", (byte) 42, 70);
                        encryptedStrings[7] = StringDecryptorP.decode("", (byte) 42, 67);
                        encryptedStrings[8] = StringDecoder9.restore("", (byte) 42, 70);
                        encryptedStrings[9] = StringDecoder10.decrypt("", (byte) 42, 69);
                        encryptedStrings[10] = DescriptorDecoder.decrypt("", (byte) 42, 69);
                        encryptedStrings[11] = StringDecoderF.decrypt("", (byte) 42, 69);
                        encryptedStrings[12] = StringDecoderF.decipher("", (byte) 42, 68);
                        encryptedStrings[13] = DescriptorDecoder.decode("", (byte) 42, 67);
                        encryptedStrings[14] = StringDecoderG.decrypt("", (byte) 42, 69);
                        encryptedStrings[15] = MessageDecryptor.restore("", (byte) 42, 70);
                        encryptedStrings[16] = DescriptorText.decipher("", (byte) 42, 68);
                        encryptedStrings[17] = StringDecoder9.unscramble("", (byte) 42, 66);
                        encryptedStrings[18] = DescriptorDecryptor.decrypt("", (byte) 42, 69);
                        encryptedStrings[19] = EncodedStrings06.restore("", (byte) 42, 70);
                        encryptedStrings[20] = GuiTexts.decipher("", (byte) 42, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageDecryptor.restore("", (byte) 42, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderI.decipher("", (byte) 42, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // rethrow lets a checked Throwable leave this method without declaring it; the throw
            // keyword only tells the compiler that control ends here.
            throw ConfigHolder.rethrow(throwable);
        }
    }

    /**
     * Adds the protective handlers to one channel. The result is false when the required base
     * handler is absent, and true otherwise, including when the injection failed and was logged.
     */
    public boolean inject(Channel channel, SocketAddress address) {
        ChannelPipeline pipeline = channel.pipeline();
        // Slot 0 names the handler whose presence signals a pipeline that can be modified; without
        // it nothing is installed.
        if (pipeline.get(stringSite3(decoderNameA, keyMask ^ keyD)) == null) {
            return 0 != enabledE;
        }
        // Channels recognised by ChannelHostHolder are left unchanged but still count as handled.
        if (ChannelHostHolder.isChannelHosted(channel)) {
            return 0 != enabledF;
        }
        try {
            // The blocking flag is read once, so the handler choice and the HAProxy step below
            // agree within a single call even if the flag changes concurrently.
            boolean bl = BotFilter.isBlocking();
            if (bl) {
                // ConnectGuardHandler has to be assignable to ProxyAwareHandler for this call to
                // compile, so both branches pass the same kind of handshake context.
                this.addHandlers(pipeline, new ConnectGuardHandler(channel));
            } else {
                this.addHandlers(pipeline, new ProxyAwareHandler(channel));
            }
            if (bl) {
                // The existing decoder is removed first so that at most one instance remains, and
                // any re-added decoder sits at the head of the pipeline.
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }
                // The decoder is restored when IP listing is on, when the address is not an
                // InetSocketAddress, or when its address is allowed; otherwise the connection
                // continues without one.
                if (BotFilter.isIpListing() || !(address instanceof InetSocketAddress) || BotFilter.isAllowedAddress(((InetSocketAddress)address).getAddress())) {
                    ChannelHandler[] channelHandlerArray = new ChannelHandler[sizeG];
                    channelHandlerArray[indexH] = new HAProxyMessageDecoder();
                    pipeline.addFirst(channelHandlerArray);
                }
            }
        }
        catch (Throwable throwable) {
            // Any failure, such as a missing base name or a duplicate handler name raised by
            // Netty, lands here, and the handlers added before the failure stay in the pipeline.
            StringBuilder stringBuilder = new StringBuilder();
            String string = stringSite4(indexI & shiftJ, keyK);
            int n = counterL;
            // Names come in pipeline order; with handlers x and y the log reads prefix, format(0),
            // x, prefix, format(1), y, since n starts at counterL (0) and increments for each
            // name.
            for (String string2 : pipeline.toMap().keySet()) {
                stringBuilder.append(stringSite5(flagM & maskN, keyO));
                Object[] objectArray = new Object[sizeP];
                objectArray[indexQ] = n++;
                stringBuilder.append(String.format(string, objectArray)).append(string2);
            }
            // The heading from slot 3 is followed by the collected handler list, and the throwable
            // is passed along for its stack trace.
            Logger2.log(stringSite6(sizeR & lengthS, keyT) + stringBuilder, throwable);
        }
        return 0 != flagU;
    }

    /**
     * Bootstrap for the string call sites. It finds the static decrypter by name and descriptor,
     * adapts it with asType to the requested (int,long)String type so that invokeExact matches,
     * and wraps it in a MutableCallSite; the name argument is used only in the error message.
     */
    private static Object bootstrapLookup(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConfigHolder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.unscramble("", (byte) 68, 66), ConfigHolder.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderH.decode("", (byte) 68, 67) + name + StringDecoderI.decrypt("", (byte) 68, 69) + type.toString(), exception);
        }
    }

    /**
     * Inserts four handlers around named base handlers. Each Netty add or replace throws if its
     * base name is absent or its new name already exists, and that exception propagates to
     * inject's catch block.
     */
    private void addHandlers(ChannelPipeline pipeline, ProxyAwareHandler handshakeContext) {
        // Each addBefore returns the pipeline, so the three inserts chain, using slot pairs 4/5,
        // 6/7 and 8/9 for base and new name. ProtocolOutboundHandler.INSTANCE is one object added
        // to every pipeline, which Netty allows only for handlers marked sharable.
        pipeline.addBefore(stringSite11(maskV & maskW, keyX), stringSite12(maskY & maskZ, keyAa), this.pipelineHandler).addBefore(stringSite9(maskAb, keyAc ^ keyAd), stringSite10(maskAe & maskAf, keyAg), handshakeContext).addBefore(stringSite7(maskAh, keyAi ^ keyAj), stringSite8(maskAk, keyAl ^ keyAm), ProtocolOutboundHandler.INSTANCE);
        // The base name depends on whether a handler named by slot 10 exists: if it does, the
        // decoder goes before slot 11, otherwise before slot 12, and in both cases it is named by
        // slot 13.
        pipeline.addBefore(pipeline.get(stringSite13(maskAn, keyAo ^ keyAp)) != null ? stringSite14(maskAq & maskAr, keyAs) : stringSite15(mixShiftAt, keyAu ^ keyAv), stringSite16(maskAw, keyAx), new HandshakeDecoder(handshakeContext, this.serverHandler, 0 != flagAy, null));
        // replace removes the handler named by slot 14 and puts the frame decoder in its place
        // under the name from slot 15, so the original handler must already be present.
        pipeline.replace(stringSite17(maskAz, keyBa), stringSite18(maskBb, keyBc ^ keyBd), new AntiBotFrameDecoder(handshakeContext, this.decoderConfig, this.connectionInfo));
        // The tracker goes directly after the handler named by slot 16 and takes the name from
        // slot 17.
        pipeline.addAfter(stringSite19(maskBe, keyBf ^ keyBg), stringSite20(maskBh & maskBi, keyBj), new ConnectionTracker(handshakeContext, this.decoderConfig, this.connectionInfo, this.serverHandler, this.clientHandler, 0 != flagBk));
    }

    /**
     * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is thrown
     * unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * On first use, this method links a call site through bootstrapHandle and stores it in cell 0.
     * A LinkageError is stored too, so every later call rethrows that same error. invokeExact
     * needs the exact (int,long)String shape that stringSiteType describes.
     */
    private static String stringSite0(int a, long b) {
        var cs = CallSiteLinker.cells.get(0);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Resolves the bootstrap method with the (Lookup, String, MethodType)Object shape once and
     * caches it in cell 1. Reflective failures are converted to LinkageErrors by failure and
     * cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        var cs = CallSiteLinker.cells.get(1);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ConfigHolder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cs = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    /**
     * The single shape shared by all string sites; bootstrapLookup adapts its target to it, and
     * site checks the linked target against it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    /**
     * Same pattern in cell 2; every stringSiteN with N of 1 or more uses cell N+1, because cell 1
     * holds the bootstrap handle.
     */
    private static String stringSite1(int a, long b) {
        var cs = CallSiteLinker.cells.get(2);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite2(int a, long b) {
        var cs = CallSiteLinker.cells.get(3);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Uses cell 4; inject calls it with index 0 to name the base handler it requires.
     */
    private static String stringSite3(int a, long b) {
        var cs = CallSiteLinker.cells.get(4);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Uses cell 5; it supplies the format string applied to each handler position in the failure
     * log.
     */
    private static String stringSite4(int a, long b) {
        var cs = CallSiteLinker.cells.get(5);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite5(int a, long b) {
        var cs = CallSiteLinker.cells.get(6);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite6(int a, long b) {
        var cs = CallSiteLinker.cells.get(7);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite7(int a, long b) {
        var cs = CallSiteLinker.cells.get(8);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite8(int a, long b) {
        var cs = CallSiteLinker.cells.get(9);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite9(int a, long b) {
        var cs = CallSiteLinker.cells.get(10);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite10(int a, long b) {
        var cs = CallSiteLinker.cells.get(11);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Uses cell 12; addHandlers calls it with index 4 for the first base name.
     */
    private static String stringSite11(int a, long b) {
        var cs = CallSiteLinker.cells.get(12);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite12(int a, long b) {
        var cs = CallSiteLinker.cells.get(13);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite13(int a, long b) {
        var cs = CallSiteLinker.cells.get(14);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite14(int a, long b) {
        var cs = CallSiteLinker.cells.get(15);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite15(int a, long b) {
        var cs = CallSiteLinker.cells.get(16);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite16(int a, long b) {
        var cs = CallSiteLinker.cells.get(17);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Uses cell 18; it supplies slot 14, the handler that addHandlers replaces.
     */
    private static String stringSite17(int a, long b) {
        var cs = CallSiteLinker.cells.get(18);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite18(int a, long b) {
        var cs = CallSiteLinker.cells.get(19);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static String stringSite19(int a, long b) {
        var cs = CallSiteLinker.cells.get(20);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Uses cell 21, the last of the 22 cells.
     */
    private static String stringSite20(int a, long b) {
        var cs = CallSiteLinker.cells.get(21);
        if(cs == null) {
            try {
                cs = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cs = CallSiteLinker.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Lazily filled, thread-safe cells. Cell 0 holds site 0, cell 1 the bootstrap handle, and
     * cells 2 to 21 sites 1 to 20; each cell holds either a linked value or the error that linking
     * produced.
     */
    private static final class CallSiteLinker {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps the first stored entry, and returning cells.get gives racing threads
         * that same entry. A failure that is stored first therefore stays for good.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }
        /**
         * Rethrows the cached linkage error on every call, so a failed link fails the same way
         * each time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * The arguments are (lookup, name, type). Non-Error exceptions from the bootstrap,
         * including the ClassCastException and WrongMethodTypeException thrown here, are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The target must already have the requested type; bootstrapLookup's asType call
                // is what makes this check pass.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes the
         * result through identity on the class in arguments[2]. Calling invoke rather than
         * invokeExact lets that step cast or convert the result.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective exception to the matching LinkageError; for example,
         * NoSuchMethodException becomes NoSuchMethodError, whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Same erasure-based throw as rethrow: callers write throw pass(t) so the compiler sees
         * the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
