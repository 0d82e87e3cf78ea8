/*
 * Prepares a new Netty channel for the anti-bot checks by splicing handlers into its pipeline next
 * to handlers it finds by name, and by optionally putting a PROXY protocol decoder at the front.
 * acceptChannel is the entry point. It stops early when an expected handler is absent or the
 * channel was already handled. Otherwise it builds a per-channel handler and hands it, with the
 * collaborators given to the constructor, to installHandlers, logging the pipeline layout if
 * anything throws. Every handler name and several flags come from static fields set in the static
 * initializer. Names are fetched through decodeString methods whose call sites are linked once per
 * slot via CallSiteLinker, while a decrypts Base64 text from encodedStrings and caches it in
 * decodedStrings.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances keep no per-channel state: each acceptChannel call builds fresh per-channel handlers,
 * and only the five constructor collaborators are reused across channels.
 */
public class ProxyProtocolInjector {

    /**
     * These collaborators are only read by installHandlers: sessionSource and timeoutSettings go
     * to BotConnectionDecoder and ClientStateHandler, pipelineHandlers to PacketFrameDecoder2 and
     * ClientStateHandler, and connectionTracker to ClientStateHandler. ipFilterHandler is inserted
     * itself, so the same instance sits in every pipeline this object touches.
     */
    private final BotStatistics sessionSource;
    private final SessionValidator pipelineHandlers;
    private final ConnectionFilter timeoutSettings;
    private final TrafficCountingHandler ipFilterHandler;
    private final RateLimiter2 connectionTracker;
    /**
     * Assigned at the very end of the static initializer from decodeString0, 1 and 2. They
     * therefore depend on encodedStrings having been filled first.
     */
    public static final String DECODER_NAME;
    public static final String PIPELINE_NAME;
    public static final String CHANNEL_NAME;
    /**
     * The int fields below select a string slot, often by ANDing two of them. The long fields
     * supply the value mixed into the key inside a, sometimes as the XOR of two fields. All of
     * them are written in the static initializer before any lookup runs.
     */
    private static long keyAu;
    private static int maskAq;
    private static int maskBn;
    private static int indexAi;
    private static int flagBe;
    private static int indexK;
    private static int maskZ;
    private static int maskU;
    private static long keyBc;
    private static long keyBk;
    private static long keyAx;
    private static int indexBb;
    private static long keyAh;
    private static long keyQ;
    private static int offsetAt;
    private static long keyY;
    private static long keyAf;
    private static int offsetT;
    private static int flagS;
    private static long keyAm;
    private static int indexJ;
    private static long keyAb;
    private static long keyAz;
    private static int maskAk;
    private static int maskBm;
    private static long keyI;
    private static int indexW;
    private static int indexAy;
    private static long keyBo;
    /**
     * Set in its declaration, which runs before the static block. Rotating 0 by any distance gives
     * 0, so the first lookup in acceptChannel uses slot 0 with keyB.
     */
    private static int nameIndex = 0 >>> 95 | 0 << -95;
    private static long keyB = Long.reverse(-3355493536470098063L);
    /**
     * Plaintext cache indexed by slot. A null entry means that slot has not been decrypted yet.
     * Sized with decodedCount in the static initializer.
     */
    private static String[] decodedStrings;
    private static int offsetP;
    private static int handlerCount;
    private static int flagAs;
    private static int maskAc;
    private static int maskAe;
    private static long keyBd;
    private static int maskAa;
    private static long keyAd;
    /**
     * Base64 ciphertext per slot, filled once by initEncodedStrings. a reads an entry only while
     * the matching decodedStrings entry is still null.
     */
    private static String[] encodedStrings;
    private static long keyAj;
    /**
     * Written in initEncodedStrings. XORed there with the same large constant that a uses to
     * derive a key.
     */
    private static long cipherSeed;
    private static int maskAp;
    private static int indexAw;
    private static int maskBj;
    private static long keyR;
    private static long keyBa;
    private static long keyBi;
    private static long keyAo;
    private static long keyAv;
    private static int maskAn;
    private static int encodedCount;
    private static long keyV;
    private static int indexAg;
    private static long keyBl;
    /**
     * Rotating 0 leaves 0, so acceptChannel returns false for a pipeline that lacks the expected
     * handler.
     */
    private static int returnWhenMissing = 0 >>> 46 | 0 << ~46 + 1;
    private static long keyL;
    private static int indexBh;
    private static int maskH;
    private static int indexF;
    private static int indexO;
    private static int decodedCount;
    /**
     * Integer.reverse moves MIN_VALUE's single top bit to bit 0, giving 1. An already-handled
     * channel therefore makes acceptChannel return true.
     */
    private static int flagD = Integer.reverse(Integer.MIN_VALUE);
    private static int formatArgCount;
    private static long keyX;
    private static int maskAl;
    private static long keyM;
    private static int maskG;
    private static long keyAr;

    /**
     * Stores the five references as given; nothing is checked here. They are only used later, when
     * installHandlers builds or inserts handlers for each accepted channel.
     */
    public ProxyProtocolInjector(TrafficCountingHandler ipFilterHandler, ConnectionFilter timeoutSettings, BotStatistics sessionSource, SessionValidator pipelineHandlers, RateLimiter2 connectionTracker) {
        this.ipFilterHandler = ipFilterHandler;
        this.timeoutSettings = timeoutSettings;
        this.sessionSource = sessionSource;
        this.pipelineHandlers = pipelineHandlers;
        this.connectionTracker = connectionTracker;
    }

    // Name is fixed: bootstrapStatic looks this method up as "a".
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with 0x30 and a fixed 64-bit constant before use, so the
        // argument a call site passes is not the key bytes themselves.
        l = l ^ 0x30L ^ 0x16524EA027792C1CL;
        // Decryption happens only on the first request for slot n. Later calls return the cached
        // text, so for a filled slot the key argument has no effect.
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A missing cipher or key factory is turned into an unchecked RuntimeException, so
                // callers never handle the checked lookup exceptions.
                throw new RuntimeException(DescriptorDecoder2.reveal("", (byte) 31, 68));
            }
            // Splits the 64-bit value into 8 big-endian bytes. Shifting left by i*8 and then
            // unsigned right by 56 isolates byte i counted from the top, so 0x0102030405060708L
            // yields 01, 02, 03 up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fixed eight-byte array, the same for
            // every slot, and DESKeySpec takes its key from the first eight bytes, which is the
            // whole array.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is stored only after Base64 decoding, decryption and UTF-8 conversion all
            // succeed. A wrong key throws BadPaddingException first, which leaves the slot null so
            // a later call tries again.
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    /**
     * Inserts the per-channel handlers relative to handlers already in the pipeline, found by
     * decoded names. Netty's addBefore, addAfter and replace throw when the anchor name is absent
     * or the new name already exists. So a second call on the same pipeline, or a call on a
     * pipeline missing an anchor, fails partway; acceptChannel catches that and logs it.
     */
    private void installHandlers(ChannelPipeline channelPipeline, ProxyAwareHandler proxyAwareHandler) {
        // Three chained inserts: the shared ipFilterHandler, the per-channel proxyAwareHandler and
        // the OutboundUnwrapHandler singleton, each placed before its own named anchor. Chaining
        // works because addBefore returns the same pipeline.
        channelPipeline.addBefore(ProxyProtocolInjector.decodeString7(offsetT & maskU, keyV), ProxyProtocolInjector.decodeString8(indexW, keyX ^ keyY), this.ipFilterHandler).addBefore(ProxyProtocolInjector.decodeString5(maskZ & maskAa, keyAb), ProxyProtocolInjector.decodeString6(maskAc, keyAd), proxyAwareHandler).addBefore(ProxyProtocolInjector.decodeString3(maskAe, keyAf), ProxyProtocolInjector.decodeString4(indexAg, keyAh), OutboundUnwrapHandler.INSTANCE);
        // The frame decoder's anchor depends on whether a certain named handler is present. If it
        // is, the decoder goes before the name from decodeString10; otherwise before the name from
        // decodeString11.
        String string = channelPipeline.get(ProxyProtocolInjector.decodeString9(indexAi, keyAj)) != null ? ProxyProtocolInjector.decodeString10(maskAk & maskAl, keyAm) : ProxyProtocolInjector.decodeString11(maskAn, keyAo);
        // flagAs is a rotated 0, so the boolean argument is false. The same proxyAwareHandler
        // instance is shared with every other handler built here for this channel.
        channelPipeline.addBefore(string, ProxyProtocolInjector.decodeString12(maskAp & maskAq, keyAr), new PacketFrameDecoder2(proxyAwareHandler, this.pipelineHandlers, flagAs != 0, null));
        // replace removes the handler under the first name and puts BotConnectionDecoder at the
        // same position under the second name. It throws if the first name is not found.
        channelPipeline.replace(ProxyProtocolInjector.decodeString13(offsetAt, keyAu ^ keyAv), ProxyProtocolInjector.decodeString14(indexAw, keyAx), new BotConnectionDecoder(proxyAwareHandler, this.timeoutSettings, this.sessionSource));
        // flagBe is a rotated 0, so ClientStateHandler gets false. It goes directly after its
        // named anchor and is the only handler here built with four of the collaborators.
        channelPipeline.addAfter(ProxyProtocolInjector.decodeString15(indexAy, keyAz ^ keyBa), ProxyProtocolInjector.decodeString16(indexBb, keyBc ^ keyBd), new ClientStateHandler(proxyAwareHandler, this.timeoutSettings, this.sessionSource, this.pipelineHandlers, this.connectionTracker, flagBe != 0));
    }

    /**
     * The return value comes from static flags, not from whether installation worked. It is false
     * when the expected handler is missing and true otherwise, because the catch block swallows
     * every Throwable after logging. socketAddress is only used to decide whether to add a PROXY
     * decoder.
     */
    public boolean acceptChannel(Channel channel, SocketAddress socketAddress) {
        ChannelPipeline channelPipeline = channel.pipeline();
        // A pipeline without this handler is left untouched.
        if (channelPipeline.get(ProxyProtocolInjector.decodeString17(nameIndex, keyB)) == null) {
            return returnWhenMissing != 0;
        }
        // A channel already marked by BotCheckHandler is skipped. Adding the same names a second
        // time would make Netty throw on the duplicates.
        if (BotCheckHandler.isHandled(channel)) {
            return flagD != 0;
        }
        try {
            // Read once, so the choice of handler type and the decoder step below use the same
            // setting.
            boolean proxyEnabled = AntiBotGuard.isProxyProtocolEnabled();
            if (proxyEnabled) {
                // With PROXY protocol on, the per-channel handler is a ConnectionGuard, a
                // ProxyAwareHandler subtype as the parameter type shows; with it off, a plain
                // ProxyAwareHandler is used.
                this.installHandlers(channelPipeline, new ConnectionGuard(channel));
            } else {
                this.installHandlers(channelPipeline, new ProxyAwareHandler(channel));
            }
            if (proxyEnabled) {
                // Any decoder already present is removed first so the pipeline ends up with one.
                // remove(Class) takes out only the first handler of that type.
                if (channelPipeline.get(HAProxyMessageDecoder.class) != null) {
                    channelPipeline.remove(HAProxyMessageDecoder.class);
                }
                // Decode the PROXY header unless the peer is a known address that is not trusted
                if (AntiBotGuard.isProxyProtocolForced() || !(socketAddress instanceof InetSocketAddress) || AntiBotGuard.isTrustedProxy(((InetSocketAddress) socketAddress).getAddress())) {
                    // handlerCount is Integer.reverse(Integer.MIN_VALUE) = 1 and indexF is 0, so
                    // the array holds exactly one fresh HAProxyMessageDecoder. A new instance per
                    // channel is required because Netty byte decoders keep per-connection state
                    // and cannot be shared.
                    ChannelHandler[] handlers = new ChannelHandler[handlerCount];
                    handlers[indexF] = new HAProxyMessageDecoder();
                    // addFirst places the decoder ahead of every other handler, so the PROXY
                    // header is consumed before any other handler reads the bytes.
                    channelPipeline.addFirst(handlers);
                }
            }
        } catch (Throwable throwable) {
            // On any failure this builds a list of the pipeline's handler names in pipeline order,
            // each with a separator and a numbered label, and logs it with the throwable. The
            // channel is neither closed nor rolled back here.
            StringBuilder stringBuilder = new StringBuilder();
            String format = ProxyProtocolInjector.decodeString18(maskG & maskH, keyI);
            // indexJ is a rotated 0, so the numbering starts at 0.
            int index = indexJ;
            for (String handlerName : channelPipeline.toMap().keySet()) {
                stringBuilder.append(ProxyProtocolInjector.decodeString19(indexK, keyL ^ keyM));
                // formatArgCount works out to 1. 8192 is 2^13, so >>> 45 shifts by 45 mod 32 = 13
                // and gives 1, while << -45 shifts by 19 and pushes the bit past 32 bits to 0.
                // indexO is 0, so the counter is the only format argument.
                Object[] formatArgs = new Object[formatArgCount];
                formatArgs[indexO] = index++;
                stringBuilder.append(String.format(format, formatArgs)).append(handlerName);
            }
            // The message prefix is concatenated with the full handler listing, and the throwable
            // is passed along so its stack trace is kept.
            ErrorLogger.logError(ProxyProtocolInjector.decodeString20(offsetP, keyQ ^ keyR) + stringBuilder, throwable);
        }
        // flagS is 1. 1073741824 is 2^30, so >>> 62 shifts by 30 and gives 1, while << ~62+1 (that
        // is -62) shifts by 2 and overflows to 0. This path therefore returns true after success
        // and after a caught failure alike.
        return flagS != 0;
    }

    /**
     * Fills encodedStrings slots 0 to 20, the 21 entries allocated by the static initializer. It
     * must run after both arrays exist and before any decodeString call. A failure escapes
     * unwrapped through rethrow; during class initialization a non-Error throwable then surfaces
     * as ExceptionInInitializerError, leaving the class unusable.
     */
    private static void initEncodedStrings() {
        try {
            cipherSeed = -8144433353594538309L;
            // Derived the same way a derives its key: XOR with the fixed 64-bit constant, then a
            // split into eight big-endian bytes below.
            long l = cipherSeed ^ 0x16524EA027792C1CL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0:
                        // Each slot takes the result of a static method on some helper class,
                        // stored as returned. a later Base64-decodes and decrypts that text, so
                        // each value must be valid Base64 under the key a derives for that slot.
                        ProxyProtocolInjector.encodedStrings[0] = StringDecoderC.decode("", (byte) 48, 65);
                        ProxyProtocolInjector.encodedStrings[1] = StringDecoderE.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[2] = StringDecoderB3.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[3] = StringDecoderF2.reveal("", (byte) 48, 68);
                        ProxyProtocolInjector.encodedStrings[4] = StringDecoderI.decode("", (byte) 48, 65);
                        ProxyProtocolInjector.encodedStrings[5] = StringDecoderN.restore("", (byte) 48, 70);
                        ProxyProtocolInjector.encodedStrings[6] = StringDecoderH.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[7] = StringDecoderD3.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[8] = StringDecoderN.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[9] = StringDecoderD.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[10] = StringDecoderI.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[11] = StringDecoderH.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[12] = DebugMessages.decode("", (byte) 48, 65);
                        ProxyProtocolInjector.encodedStrings[13] = StringDecoderG.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[14] = StringDecoderE2.unmask("", (byte) 48, 69);
                        ProxyProtocolInjector.encodedStrings[15] = DescriptorDecoder.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[16] = StringDecoderC.unmask("", (byte) 48, 69);
                        ProxyProtocolInjector.encodedStrings[17] = StringDecoderD3.decode("", (byte) 48, 65);
                        ProxyProtocolInjector.encodedStrings[18] = StringDecoderA3.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[19] = DescriptorDecoder2.reveal("", (byte) 48, 68);
                        ProxyProtocolInjector.encodedStrings[20] = StringDecoderB4.decrypt("", (byte) 48, 66);
                        break;
                    case 1:
                        ProxyProtocolInjector.encodedStrings[0] = StringDecoderE.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[1] = StringDecoderC2.restore("", (byte) 48, 70);
                        ProxyProtocolInjector.encodedStrings[2] = StringDecoderC3.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[3] = StringDecoderH2.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[4] = StringDecoderH2.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[5] = StringDecoderC3.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[6] = StringDecoderC3.reveal("", (byte) 48, 68);
                        ProxyProtocolInjector.encodedStrings[7] = StringDecoderA.reveal("", (byte) 48, 68);
                        ProxyProtocolInjector.encodedStrings[8] = StringDecoder2.decode("", (byte) 48, 65);
                        ProxyProtocolInjector.encodedStrings[9] = DebugMessages.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[10] = StringDecoder2.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[11] = StringDecoderF2.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[12] = DescriptorDecoder.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[13] = StringDecoderE2.decode("", (byte) 48, 65);
                        ProxyProtocolInjector.encodedStrings[14] = StringDecoderE2.restore("", (byte) 48, 70);
                        ProxyProtocolInjector.encodedStrings[15] = StringDecoderD2.decode("", (byte) 48, 65);
                        ProxyProtocolInjector.encodedStrings[16] = DescriptorDecoder2.decode("", (byte) 48, 65);
                        ProxyProtocolInjector.encodedStrings[17] = StringDecoderD.reveal("", (byte) 48, 68);
                        ProxyProtocolInjector.encodedStrings[18] = StringDecoderD3.decrypt("", (byte) 48, 66);
                        ProxyProtocolInjector.encodedStrings[19] = StringDecoderB.unscramble("", (byte) 48, 67);
                        ProxyProtocolInjector.encodedStrings[20] = StringDecoderH.reveal("", (byte) 48, 68);
                        break;
                    case 2:
                        ProxyProtocolInjector.encodedStrings[0] = DescriptorDecoder.reveal("", (byte) 48, 68);
                        break;
                    case 4:
                        ProxyProtocolInjector.encodedStrings[0] = StringDecoderD3.reveal("", (byte) 48, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets a checked exception leave this method even though it declares none.
            throw ProxyProtocolInjector.rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged while callers treat
     * it as unchecked. The RuntimeException return type only lets callers write throw rethrow(t),
     * which ends flow analysis at that point.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Has the (Lookup, String, MethodType) to Object shape that stringBootstrap looks for. It
     * finds the static method a, resolving its descriptor against this class's loader, adapts it
     * with asType to the requested type and wraps it in a MutableCallSite. Any lookup failure
     * becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyProtocolInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.restore("", (byte) 44, 70), ProxyProtocolInjector.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderH2.restore("", (byte) 44, 70) + string + StringDecoderA2.decrypt("", (byte) 44, 66) + methodType.toString(), exception);
        }
    }

    /**
     * Links on first use. Cell 0 ends up holding either the CallSite made by invoking
     * stringBootstrap's handle with (lookup, name, (int, long)String) or the LinkageError that
     * linking threw, so a failed link fails the same way on every later call instead of retrying.
     * Used once, to set CHANNEL_NAME.
     */
    private static String decodeString0(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                // site also rejects a CallSite whose target type differs from
                // stringInvocationType, its third argument.
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires exactly (int, long) to String, which the String cast and the
            // int and long arguments supply. The target is read on every call, so retargeting a
            // MutableCallSite takes effect here.
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw, or the cached LinkageError, unchanged.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Caches in cell 1 a handle to the static method of this class with the bootstrapType
     * signature. failure maps a reflective failure to the matching LinkageError, which is stored,
     * so every string lookup then fails with that same error.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ProxyProtocolInjector.class, "", ProxyProtocolInjector.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape that stringBootstrap requires and that
     * bootstrapStatic has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The (int, long) to String shape shared by a and every decodeString method; site checks
     * linked targets against it.
     */
    private static MethodType stringInvocationType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same lazy linking as decodeString0, cached in cell 2. Used once, for PIPELINE_NAME.
     */
    private static String decodeString1(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 3; used once, for DECODER_NAME.
     */
    private static String decodeString2(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 4; gives the anchor name for the OutboundUnwrapHandler insert in installHandlers.
     */
    private static String decodeString3(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 5; gives the name that OutboundUnwrapHandler is registered under.
     */
    private static String decodeString4(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(5);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(5, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 6; gives the anchor name for the proxyAwareHandler insert.
     */
    private static String decodeString5(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(6);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(6, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 7; gives the name that proxyAwareHandler is registered under.
     */
    private static String decodeString6(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(7);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(7, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 8; gives the anchor name for the ipFilterHandler insert, the first one in
     * installHandlers.
     */
    private static String decodeString7(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(8);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(8, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 9; gives the name that ipFilterHandler is registered under.
     */
    private static String decodeString8(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(9);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(9, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 10; gives the handler name whose presence picks the frame decoder's anchor.
     */
    private static String decodeString9(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(10);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(10, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 11; gives the frame decoder's anchor when that handler is present.
     */
    private static String decodeString10(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(11);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(11, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 12; gives the frame decoder's anchor when that handler is absent.
     */
    private static String decodeString11(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(12);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(12, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 13; gives the name that PacketFrameDecoder2 is registered under.
     */
    private static String decodeString12(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(13);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(13, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 14; gives the name of the handler that BotConnectionDecoder replaces.
     */
    private static String decodeString13(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(14);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(14, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 15; gives the name BotConnectionDecoder takes in its place.
     */
    private static String decodeString14(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(15);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(15, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 16; gives the anchor that ClientStateHandler is added after.
     */
    private static String decodeString15(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(16);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(16, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 17; gives the name that ClientStateHandler is registered under.
     */
    private static String decodeString16(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(17);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(17, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 18; gives the handler name acceptChannel requires before doing anything.
     */
    private static String decodeString17(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(18);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(18, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 19; gives the format pattern for the numbered labels in the failure log.
     */
    private static String decodeString18(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(19);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(19, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 20; gives the separator appended before each handler name in the failure log.
     */
    private static String decodeString19(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(20);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(20, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 21, the last of the 22; gives the prefix of the failure log message.
     */
    private static String decodeString20(int n, long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(21);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(21, CallSiteLinker.site(ProxyProtocolInjector.stringBootstrap(), MethodHandles.lookup(), "", ProxyProtocolInjector.stringInvocationType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    static {
        // Order matters here. All indexes and keys are assigned first, then both arrays are sized,
        // then initEncodedStrings fills the ciphertexts, and only then are the three public names
        // decoded. Moving those last lines earlier would pass a null ciphertext to a.
        handlerCount = Integer.reverse(Integer.MIN_VALUE);
        indexF = 0 >>> 86 | 0 << -86;
        maskG = Integer.reverse(Integer.MIN_VALUE);
        // 132 mod 32 is 4, so -1 >>> 4 | -1 << 28 is all ones, and & ~0 changes nothing. maskG &
        // maskH therefore equals maskG, which is 1.
        maskH = (-1 >>> 132 | -1 << -132) & ~0;
        keyI = Long.reverse(-3355493536470098063L);
        indexJ = (0 >>> 68 | 0 << ~68 + 1) & ~0;
        indexK = Integer.reverse(1073741824);
        keyL = Long.reverse(-2490802408014962831L);
        keyM = Long.reverse(864691128455135232L);
        formatArgCount = (8192 >>> 45 | 8192 << -45) & ~0;
        indexO = Integer.reverse(0);
        offsetP = (12582912 >>> 150 | 12582912 << ~150 + 1) & ~0;
        keyQ = Long.reverse(-2490802408014962831L);
        keyR = Long.reverse(864691128455135232L);
        flagS = (1073741824 >>> 62 | 1073741824 << ~62 + 1) & ~0;
        offsetT = Integer.reverse(536870912);
        maskU = (-1 >>> 135 | -1 << -135) & ~0;
        keyV = Long.reverse(-3355493536470098063L);
        indexW = Integer.reverse(-1610612736);
        keyX = Long.reverse(-2490802408014962831L);
        keyY = Long.reverse(864691128455135232L);
        maskZ = 768 >>> 71 | 768 << -71;
        maskAa = (-1 >>> 250 | -1 << -250) & ~0;
        keyAb = Long.reverse(-3355493536470098063L);
        maskAc = Integer.reverse(-536870912);
        keyAd = Long.reverse(-3355493536470098063L);
        maskAe = (8192 >>> 10 | 8192 << -10) & ~0;
        keyAf = Long.reverse(-3355493536470098063L);
        indexAg = Integer.reverse(-1879048192);
        keyAh = Long.reverse(-3355493536470098063L);
        indexAi = Integer.reverse(1342177280);
        keyAj = Long.reverse(-3355493536470098063L);
        maskAk = Integer.reverse(-805306368);
        maskAl = Integer.reverse(-1);
        keyAm = Long.reverse(-3355493536470098063L);
        maskAn = 12288 >>> 138 | 12288 << ~138 + 1;
        keyAo = Long.reverse(-3355493536470098063L);
        maskAp = 26 >>> 161 | 26 << -161;
        maskAq = Integer.reverse(-1);
        keyAr = Long.reverse(-3355493536470098063L);
        flagAs = (0 >>> 12 | 0 << -12) & ~0;
        offsetAt = 469762048 >>> 57 | 469762048 << -57;
        keyAu = Long.reverse(-2490802408014962831L);
        keyAv = Long.reverse(864691128455135232L);
        indexAw = 60 >>> 34 | 60 << -34;
        keyAx = Long.reverse(-3355493536470098063L);
        indexAy = Integer.reverse(134217728);
        keyAz = Long.reverse(-2490802408014962831L);
        keyBa = Long.reverse(864691128455135232L);
        indexBb = Integer.reverse(-2013265920);
        keyBc = Long.reverse(-2490802408014962831L);
        keyBd = Long.reverse(864691128455135232L);
        flagBe = 0 >>> 31 | 0 << -31;
        // -1476395008 is 0xA8000000, with bits 31, 29 and 27 set. Reversed, these become bits 0, 2
        // and 4, so 1 + 4 + 16 = 21, which matches slots 0 to 20. encodedCount gets the same
        // value, so both arrays share one index range.
        decodedCount = Integer.reverse(-1476395008);
        encodedCount = Integer.reverse(-1476395008);
        indexBh = 576 >>> 197 | 576 << ~197 + 1;
        keyBi = Long.reverse(-3355493536470098063L);
        maskBj = (4864 >>> 232 | 4864 << ~232 + 1) & ~0;
        keyBk = Long.reverse(-2490802408014962831L);
        keyBl = Long.reverse(864691128455135232L);
        maskBm = Integer.reverse(671088640);
        maskBn = -1 >>> 105 | -1 << -105;
        keyBo = Long.reverse(-3355493536470098063L);
        // Both arrays must exist before initEncodedStrings writes into encodedStrings and before a
        // reads or fills decodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        ProxyProtocolInjector.initEncodedStrings();
        // The first decodeString calls, and so the first call-site linking, happen here during
        // class initialization.
        CHANNEL_NAME = ProxyProtocolInjector.decodeString0(indexBh, keyBi);
        PIPELINE_NAME = ProxyProtocolInjector.decodeString1(maskBj, keyBk ^ keyBl);
        DECODER_NAME = ProxyProtocolInjector.decodeString2(maskBm & maskBn, keyBo);
    }

    /**
     * Per-slot memo for linked call sites and handles: 22 cells, one for stringBootstrap and one
     * for each of the 21 decodeString methods. Each entry is immutable and holds either a value or
     * the LinkageError that producing it threw, never both.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * compareAndSet lets only the first thread publish a cell. A thread that loses the race
         * drops its own result and returns the winner's, so every caller of a slot sees one
         * CallSite or one error.
         */
        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return cells.get(n);
        }

        /**
         * Throws the stored error to every caller, so a slot that failed to link keeps failing the
         * same way instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals argument 2. Errors pass through unchanged. Any other throwable,
         * including the ClassCastException and WrongMethodTypeException raised here, becomes a
         * BootstrapMethodError, which is itself a LinkageError, so the decodeString methods catch
         * and cache it.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object made = methodHandle.invokeWithArguments(objectArray);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first parameter is Lookup. Its
         * result goes through an identity handle for the class given as argument 2, which converts
         * it to that class. A wrong shape or any non-Error failure becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError a failed link would raise. A
         * LinkageError cause is returned as is. Otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and any other type gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error was built with a message-only constructor, so its cause is still unset
            // and initCause may be called once. It records the original's cause if it has one,
            // otherwise the original itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The same unchecked rethrow as the outer rethrow: the erased cast throws the original
         * throwable unchanged for the decodeString methods.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
