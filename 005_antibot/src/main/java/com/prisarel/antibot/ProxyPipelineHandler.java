/*
 * Wires anti-bot handlers into a Netty channel pipeline. injectProxyHandlers first checks that the
 * handler named by string slot 0 is present and that the channel is not excluded. It then calls
 * addProxyPipelineHandlers to insert a traffic handler, a guard, a string handler, an anti-bot
 * decoder, a connection decoder and an after-handler at named positions, and may put an
 * HAProxyMessageDecoder back at the front. Every handler name comes from a table of 21 encrypted
 * strings that the static block loads. decryptString0 to decryptString20 decode them lazily
 * through call sites cached once each in CallSiteLinkage.cells.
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
import java.net.InetAddress;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the five final fields in declaration order
 * (injectorContext, sessionState, channelState, serverContext, fallbackState), so reordering those
 * fields changes the constructor's parameter order.
 */
@RequiredArgsConstructor
public class ProxyPipelineHandler {

    /**
     * Decoded once in the static block from string slot 18 with decoderNameKey; if that decoding
     * throws, the class fails to initialize and every later use of this class fails too.
     */
    public static final String DECRYPT_KEY;
    /**
     * Decoded in the static block from string slot 19 with formatKey ^ formatMask as the seed.
     */
    public static final String PIPELINE_NAME;
    /**
     * Decoded in the static block from string slot 20 with decoderNameKey as the seed.
     */
    public static final String PIPELINE_TAG;

    /**
     * Both shifted operands are 0, so this is 0: string slot 0 holds the name of the handler
     * injectProxyHandlers requires; as a field initializer it runs before the static block.
     */
    private static int decoderNameSlot = 0 >>> 123 | 0 << ~123 + 1;
    /**
     * Set in the static block and reused unchanged as the seed for every string slot that is not
     * decoded with formatKey ^ formatMask.
     */
    private static long decoderNameKey;
    /**
     * Set to 0, so a pipeline lacking the slot-0 handler makes injectProxyHandlers return false
     * without touching the pipeline.
     */
    private static int skipWhenAbsent;
    /**
     * Set to 1, so an excluded channel makes injectProxyHandlers return true with no handlers
     * added.
     */
    private static int skipWhenDetected;
    /**
     * handlerCount is 1 and handlerIndex is 0: the array given to addFirst has exactly one
     * element, the new HAProxyMessageDecoder.
     */
    private static int handlerCount;
    private static int handlerIndex;
    /**
     * formatIndex is 1, the string slot of the format applied to each pipeline entry number in the
     * failure log; entryIndex is 0, the number given to the first entry.
     */
    private static int formatIndex;
    private static long formatKey;
    private static long formatMask;
    private static int entryIndex;
    /**
     * separatorIndex is 2, the string slot appended before every entry in the failure log, decoded
     * with the same key and mask as the format.
     */
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorMask;
    /**
     * argArraySize is 1 and argIndexZero is 0, so String.format receives exactly one argument, the
     * running entry number.
     */
    private static int argArraySize;
    private static int argIndexZero;
    /**
     * Slot 3 holds the log message prefix placed in front of the collected handler names.
     */
    private static int messageIndex;
    private static long messageKey;
    /**
     * Set to 0: Logger2.log receives an empty argument array.
     */
    private static int emptyArgCount;
    /**
     * Set to 1, so injectProxyHandlers returns true after every insertion attempt, whether it
     * succeeded or was caught and logged.
     */
    private static int handledFlag;
    /**
     * String slots 4 (existing handler to insert before) and 5 (name of the new entry) for
     * injectorContext, both decoded with formatKey ^ formatMask.
     */
    private static int trafficBaseIndex;
    private static long trafficBaseKey;
    private static long trafficBaseMask;
    private static int trafficNameIndex;
    private static long trafficNameKey;
    private static long trafficNameMask;
    /**
     * String slots 6 and 7 position and name the guard, both decoded with decoderNameKey alone.
     */
    private static int guardBaseIndex;
    private static long guardBaseKey;
    private static int guardNameIndex;
    private static long guardNameKey;
    /**
     * String slots 8 and 9 position and name EncryptedStringHandler.INSTANCE; the base index is
     * ANDed with a mask of -1, which leaves 8 unchanged.
     */
    private static int encryptedBaseIndex;
    private static int encryptedBaseIndexMask;
    private static long encryptedBaseKey;
    private static int encryptedNameIndex;
    private static long encryptedNameKey;
    /**
     * Slot 10 names the handler whose presence is tested; slot 11 is the anchor used when it
     * exists, slot 12 the anchor when it does not.
     */
    private static int probeNameIndex;
    private static long probeNameKey;
    private static long probeNameMask;
    private static int presentBaseIndex;
    private static long presentBaseKey;
    private static int absentBaseIndex;
    private static long absentBaseKey;
    private static long absentBaseMask;
    /**
     * Slot 13 names the AntiBotDecoder; like the encrypted base index it is ANDed with -1, which
     * keeps 13.
     */
    private static int antiBotNameIndex;
    private static int antiBotNameIndexMask;
    private static long antiBotNameKey;
    /**
     * Set to 0, so AntiBotDecoder is always built with false for this argument.
     */
    private static int antiBotFlag;
    /**
     * Slot 14 names the handler that is replaced, slot 15 the name given to the
     * BotConnectionDecoder that takes its place.
     */
    private static int replacedNameIndex;
    private static long replacedNameKey;
    private static long replacedNameMask;
    private static int connectionNameIndex;
    private static long connectionNameKey;
    private static long connectionNameMask;
    /**
     * Slot 16 names the handler ProxyAfterHandler is added after, slot 17 the name of the new
     * entry.
     */
    private static int afterBaseIndex;
    private static long afterBaseKey;
    private static long afterBaseMask;
    private static int afterNameIndex;
    private static long afterNameKey;
    private static long afterNameMask;
    /**
     * Set to 0, so ProxyAfterHandler always receives false as its last argument.
     */
    private static int useAlternateFlag;
    /**
     * encodedSlotCount and encodedCount both come out as 21, so decodedStrings and encodedStrings
     * line up one to one over slots 0 to 20.
     */
    private static int encodedSlotCount;
    private static int encodedCount;
    /**
     * decryptKeyIndex 18, pipelineNameIndex 19 and pipelineTagIndex 20 are the slots of the three
     * public constants.
     */
    private static int decryptKeyIndex;
    private static long decryptKeySeed;
    private static int pipelineNameIndex;
    private static long pipelineNameKey;
    private static long pipelineNameMask;
    private static int pipelineTagIndex;
    private static long pipelineTagKey;
    /**
     * Per-slot cache written by a; null means the slot has not been decoded yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext for each slot, filled by initStringTables before any slot is decoded.
     */
    private static String[] encodedStrings;
    /**
     * Assigned inside initStringTables.
     */
    private static long decryptSeed;

    private final ChannelTrafficHandler injectorContext;
    /**
     * These four are handed to the per-channel decoders built in addProxyPipelineHandlers, so
     * whatever state they hold is shared by all channels handled by this object.
     */
    private final AddressFilter2 sessionState;
    private final JoinTracker channelState;
    private final AntiBotChecker serverContext;
    private final FallbackSettings fallbackState;

    // Resolved by name through the call-site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with two fixed constants; the resulting long supplies the eight
        // DES key bytes below.
        long key = seed ^ 0x2CL ^ 0xDC40B37CB171CF54L;
        // Decodes a slot at most once per successful call; two threads racing here may both
        // decode, but they store identical text from identical input.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // If either the cipher or the key factory cannot be created, the failure is turned
                // into an unchecked RuntimeException with a message from MessageDecoder1.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder1.decipher("", (byte) 52, 67));
            }

            // Splits the long into bytes, most significant first: byte 0 is bits 63..56, and for i
            // = 3 the left shift by 24 then the unsigned shift by 56 leave bits 39..32; DESKeySpec
            // uses these eight bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            // An 8-byte IV, one DES block, built the same way for every slot.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // Each slot's ciphertext is stored as Base64; malformed Base64 throws
            // IllegalArgumentException, and a wrong key or padding surfaces as the declared
            // BadPaddingException.
            String decoded = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
            decodedStrings[index] = decoded;
        }
        // Returns the cached text, whether decoded now or earlier.
        return decodedStrings[index];
    }

    /**
     * Returns false only when the slot-0 handler is missing. It returns true for excluded channels
     * and after any insertion attempt, even one that threw. socketAddress is read only when the IP
     * check is enabled.
     */
    public boolean injectProxyHandlers(Channel channel, SocketAddress socketAddress) {
        ChannelPipeline pipeline = channel.pipeline();
        // pipeline.get(String) returns null when no handler has that name, which sends control to
        // the early return.
        ChannelHandler decoder = pipeline.get(decryptString3(decoderNameSlot, decoderNameKey));
        if (decoder == null) {
            return skipWhenAbsent != 0;
        }

        // Checked only after the presence test, so an excluded channel without the slot-0 handler
        // still gets false.
        if (ChannelKind.isExcluded(channel)) {
            return skipWhenDetected != 0;
        }

        try {
            // Read once so that the guard choice and the HAProxy handling below see the same
            // setting within one call.
            boolean useIpCheck = ProxyPolicy.isIpCheckEnabled();
            if (useIpCheck) {
                // ConnectionGuard is passed where ChannelGuardBase is expected; whichever guard is
                // built here is shared by the AntiBotDecoder, BotConnectionDecoder and
                // ProxyAfterHandler of this channel.
                addProxyPipelineHandlers(pipeline, new ConnectionGuard(channel));
            } else {
                addProxyPipelineHandlers(pipeline, new ChannelGuardBase(channel));
            }

            if (useIpCheck) {
                // pipeline.remove(Class) throws NoSuchElementException when no such handler
                // exists, so the get check guards it; removing first leaves at most one HAProxy
                // decoder after the re-add below.
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }

                boolean geoCheckEnabled = ProxyPolicy.isGeoCheckEnabled();
                // Re-adds the decoder when the geo check is on; otherwise when the address is not
                // an InetSocketAddress (null included); otherwise only when the address is
                // blacklisted. Example: geo check off and an InetSocketAddress that is not
                // blacklisted, so the decoder stays removed.
                boolean add = geoCheckEnabled;
                if (!add) {
                    if (socketAddress instanceof InetSocketAddress) {
                        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
                        // getAddress returns null for an unresolved InetSocketAddress, and that
                        // null is passed to isBlacklisted as is.
                        InetAddress address = inetSocketAddress.getAddress();
                        if (ProxyPolicy.isBlacklisted(address)) {
                            add = true;
                        }
                    } else {
                        add = true;
                    }
                }
                if (add) {
                    ChannelHandler[] handlers = new ChannelHandler[handlerCount];
                    handlers[handlerIndex] = new HAProxyMessageDecoder();
                    // addFirst puts the decoder ahead of every other handler, so the PROXY header
                    // is parsed before anything else reads the bytes; Netty generates its name.
                    pipeline.addFirst(handlers);
                }
            }
        } catch (Throwable e) {
            // Failure path: Netty's addBefore, addAfter and replace throw NoSuchElementException
            // for a missing reference name and IllegalArgumentException for a duplicate name (for
            // example on a second injection). The current handler names are collected so the log
            // shows the layout that failed.
            StringBuilder names = new StringBuilder();
            String format = decryptString4(formatIndex, formatKey ^ formatMask);
            // Numbering starts at 0 and is post-incremented, so the entries read 0, 1, 2 in
            // pipeline order.
            int i = ProxyPipelineHandler.entryIndex;
            // ChannelPipeline.toMap returns the handlers in pipeline order, so the numbers match
            // positions from the head.
            for (String name : pipeline.toMap().keySet()) {
                names.append(decryptString5(separatorIndex, separatorKey ^ separatorMask));
                // A fresh one-element array each turn carries that entry's number into
                // String.format.
                Object[] formatArgs = new Object[argArraySize];
                formatArgs[argIndexZero] = i++;
                names.append(String.format(format, formatArgs)).append(name);
            }
            // The collected names follow the slot-3 prefix, and the caught throwable is passed
            // along with an empty argument array.
            Logger2.log(decryptString6(messageIndex, messageKey) + names, e, new Object[emptyArgCount]);
        }
        return ProxyPipelineHandler.handledFlag != 0;
    }

    /**
     * Runs once from the static block, after both arrays exist. The loop runs once with i = 0, so
     * case 0 stores one helper-decoded string into each of slots 0 to 20. Anything thrown is
     * rethrown unwrapped, which fails class initialization.
     */
    private static void initStringTables() {
        try {
            decryptSeed = 911078718462072971L;
            long key = decryptSeed ^ 0xDC40B37CB171CF54L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = DecoderThree.decrypt("", (byte) 106, 66);
                        encodedStrings[1] = DecoderSeven.deobfuscate("", (byte) 106, 70);
                        encodedStrings[2] = DecoderTwelve.decipher("", (byte) 106, 67);
                        encodedStrings[3] = MessageDecoder6.unmask("", (byte) 106, 69);
                        encodedStrings[4] = StringDecryptor13.decipher("", (byte) 106, 67);
                        encodedStrings[5] = DecoderTwelve.deobfuscate("", (byte) 106, 70);
                        encodedStrings[6] = DecoderSix.unmask("", (byte) 106, 69);
                        encodedStrings[7] = DescriptorDecoder.decipher("", (byte) 106, 67);
                        encodedStrings[8] = DecoderTwo.unscramble("", (byte) 106, 68);
                        encodedStrings[9] = DecoderEleven.unmask("", (byte) 106, 69);
                        encodedStrings[10] = DecoderFour.decode("", (byte) 106, 65);
                        encodedStrings[11] = DecoderSix.decrypt("", (byte) 106, 66);
                        encodedStrings[12] = MessageDecoder7.unscramble("", (byte) 106, 68);
                        encodedStrings[13] = DecoderEleven.decode("", (byte) 106, 65);
                        encodedStrings[14] = DecoderEight.decipher("", (byte) 106, 67);
                        encodedStrings[15] = StringDecoderSix.decrypt("", (byte) 106, 66);
                        encodedStrings[16] = DecoderNine.deobfuscate("", (byte) 106, 70);
                        encodedStrings[17] = StringCipherGamma.unmask("", (byte) 106, 69);
                        encodedStrings[18] = StringCipherF.decrypt("", (byte) 106, 66);
                        encodedStrings[19] = StringCipherGamma.decipher("", (byte) 106, 67);
                        encodedStrings[20] = DecoderEight.decrypt("", (byte) 106, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DecoderNine.deobfuscate("", (byte) 106, 70);
                        encodedStrings[1] = StringDecoderTwo.unscramble("", (byte) 106, 68);
                        encodedStrings[2] = StringDecoderNine.decipher("", (byte) 106, 67);
                        encodedStrings[3] = DecoderTwelve.decipher("", (byte) 106, 67);
                        encodedStrings[4] = StringDecryptor2.unscramble("", (byte) 106, 68);
                        encodedStrings[5] = StringDecryptor13.decipher("", (byte) 106, 67);
                        encodedStrings[6] = DecoderTen.deobfuscate("", (byte) 106, 70);
                        encodedStrings[7] = MessageDecoder1.unmask("", (byte) 106, 69);
                        encodedStrings[8] = DecoderEight.decipher("", (byte) 106, 67);
                        encodedStrings[9] = DescriptorDecoder.decrypt("", (byte) 106, 66);
                        encodedStrings[10] = DescriptorDecoder.deobfuscate("", (byte) 106, 70);
                        encodedStrings[11] = MessageDecoder1.decipher("", (byte) 106, 67);
                        encodedStrings[12] = StringCipherBeta.decipher("", (byte) 106, 67);
                        encodedStrings[13] = MessageDecoder7.unmask("", (byte) 106, 69);
                        encodedStrings[14] = StringCipherGamma.decode("", (byte) 106, 65);
                        encodedStrings[15] = DecoderOne.unscramble("", (byte) 106, 68);
                        encodedStrings[16] = StringDecoderTwo.decode("", (byte) 106, 65);
                        encodedStrings[17] = DecoderSeven.deobfuscate("", (byte) 106, 70);
                        encodedStrings[18] = StringDecoderSix.unscramble("", (byte) 106, 68);
                        encodedStrings[19] = DescriptorDecoder.decrypt("", (byte) 106, 66);
                        encodedStrings[20] = StringCipherBeta.decipher("", (byte) 106, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DecoderTwelve.decipher("", (byte) 106, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = DecoderEight.deobfuscate("", (byte) 106, 70);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // rethrow lets the caught Throwable leave without wrapping although no checked
            // exception is declared; raised from the static block, a non-Error becomes
            // ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    /**
     * No step is rolled back: if a later insert throws, the earlier ones stay in the pipeline and
     * the exception reaches the catch in injectProxyHandlers.
     */
    private void addProxyPipelineHandlers(ChannelPipeline pipeline, ChannelGuardBase guard) {
        // Chained because addBefore returns the pipeline; it inserts three handlers, each before a
        // different anchor (slots 4, 6 and 8), under the names in slots 5, 7 and 9.
        pipeline.addBefore(decryptString11(trafficBaseIndex, trafficBaseKey ^ trafficBaseMask), decryptString12(trafficNameIndex, trafficNameKey ^ trafficNameMask), injectorContext)
                .addBefore(decryptString9(guardBaseIndex, guardBaseKey), decryptString10(guardNameIndex, guardNameKey), guard)
                .addBefore(decryptString7(encryptedBaseIndex & encryptedBaseIndexMask, encryptedBaseKey), decryptString8(encryptedNameIndex, encryptedNameKey), EncryptedStringHandler.INSTANCE);
        // The anchor depends on the pipeline: if the slot-10 handler exists, the decoder goes
        // before the slot-11 handler, otherwise before the slot-12 handler.
        pipeline.addBefore(pipeline.get(decryptString13(probeNameIndex, probeNameKey ^ probeNameMask)) != null ? decryptString14(presentBaseIndex, presentBaseKey) : decryptString15(absentBaseIndex, absentBaseKey ^ absentBaseMask),
                decryptString16(antiBotNameIndex & antiBotNameIndexMask, antiBotNameKey),
                new AntiBotDecoder(guard, serverContext, antiBotFlag != 0, null));
        // replace keeps the old handler's position and swaps in a per-channel BotConnectionDecoder
        // under the slot-15 name.
        pipeline.replace(decryptString17(replacedNameIndex, replacedNameKey ^ replacedNameMask), decryptString18(connectionNameIndex, connectionNameKey ^ connectionNameMask),
                new BotConnectionDecoder(guard, sessionState, channelState));
        // Placed after the slot-16 handler; it receives all four shared state objects plus the
        // guard.
        pipeline.addAfter(decryptString19(afterBaseIndex, afterBaseKey ^ afterBaseMask), decryptString20(afterNameIndex, afterNameKey ^ afterNameMask),
                new ProxyAfterHandler(guard, sessionState, channelState, serverContext, fallbackState,
                        useAlternateFlag != 0));
    }

    /**
     * Through erasure the cast does nothing at run time, so checked throwables pass through
     * unwrapped. The RuntimeException return type lets callers write throw rethrow(e); the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * (int, long)String: the shape every decryptStringN call site is linked and invoked with.
     */
    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * (Lookup, String, MethodType)Object, the signature of bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Resolves a static method of this class with bootstrapType once and caches it in cell 1. A
     * failed lookup is cached as a LinkageError, so every later call rethrows that same error
     * instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyPipelineHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // ReflectiveOperationException is mapped by failure to the matching LinkageError
                // subtype before caching.
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(1, null, ex);
            }
        }
        // get rethrows a cached error; otherwise it returns the shared handle.
        return (MethodHandle) cached.get();
    }

    /**
     * Finds a static method of this class by a name built from a one-byte array and a descriptor
     * from StringDecryptor13. It adapts the method with asType to the requested type and wraps it
     * in a MutableCallSite. Any failure becomes a RuntimeException naming the requested name and
     * type, which site then wraps in BootstrapMethodError.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyPipelineHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptor13.deobfuscate("", (byte) 34, 70), ProxyPipelineHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decipher("", (byte) 34, 67) + name
                    + MessageDecoder6.decipher("", (byte) 34, 67) + type.toString(), e);
        }
    }

    /**
     * Links cell 0 on first use and is called with string slot 18 for DECRYPT_KEY. invokeExact
     * demands exactly (int, long)String, which the typed parameters and cast guarantee. Anything
     * thrown, checked or not, is rethrown unchanged through pass.
     */
    private static String decryptString0(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            // The target is read on every call rather than kept, so each call uses whatever target
            // the call site holds at that moment.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * From decryptString1 on, decryptStringN uses cell N + 1 because cell 1 holds the bootstrap
     * handle; this one serves PIPELINE_NAME (slot 19).
     */
    private static String decryptString1(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 3; serves PIPELINE_TAG, string slot 20.
     */
    private static String decryptString2(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 4; called with string slot 0 for the handler whose presence gates injection.
     */
    private static String decryptString3(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 5; called with string slot 1, the log entry format.
     */
    private static String decryptString4(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 6; called with string slot 2, the separator appended for each log entry.
     */
    private static String decryptString5(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 7; called with string slot 3, the log message prefix.
     */
    private static String decryptString6(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 8; called with string slot 8, the anchor for EncryptedStringHandler.
     */
    private static String decryptString7(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(8, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 9; called with string slot 9, that handler's name.
     */
    private static String decryptString8(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(9, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 10; called with string slot 6, the guard's anchor.
     */
    private static String decryptString9(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(10, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 11; called with string slot 7, the guard's name.
     */
    private static String decryptString10(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(11, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 12; called with string slot 4, the traffic handler's anchor.
     */
    private static String decryptString11(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(12);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(12, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 13; called with string slot 5, the traffic handler's name.
     */
    private static String decryptString12(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(13);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(13, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 14; called with string slot 10, the handler whose presence chooses the anti-bot anchor.
     */
    private static String decryptString13(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(14);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(14, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 15; called with string slot 11, the anchor used when that handler is present.
     */
    private static String decryptString14(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(15);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(15, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 16; called with string slot 12, the anchor used when it is absent.
     */
    private static String decryptString15(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(16);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(16, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 17; called with string slot 13, the AntiBotDecoder's name.
     */
    private static String decryptString16(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(17);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(17, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 18; called with string slot 14, the handler being replaced.
     */
    private static String decryptString17(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(18);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(18, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 19; called with string slot 15, the BotConnectionDecoder's name.
     */
    private static String decryptString18(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(19);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(19, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 20; called with string slot 16, the anchor ProxyAfterHandler follows.
     */
    private static String decryptString19(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(20);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(20, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 21, the last of the 22; called with string slot 17, ProxyAfterHandler's name.
     */
    private static String decryptString20(int p0, long p1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(21);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(21, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    static {
        // decoderNameKey is set first because several fields below copy it.
        decoderNameKey = Long.reverse(-1938348779103902416L);
        skipWhenAbsent = 0 >>> 135 | 0 << 25;
        // Integer.reverse(Integer.MIN_VALUE) moves the single top bit to bit 0, giving 1; every
        // flag set this way is 1.
        skipWhenDetected = Integer.reverse(Integer.MIN_VALUE);
        handlerCount = Integer.reverse(Integer.MIN_VALUE);
        handlerIndex = 0 >>> 174 | 0 << 82;
        formatIndex = Integer.reverse(Integer.MIN_VALUE);
        formatKey = Long.reverse(-3379500659862461136L);
        formatMask = Long.reverse(3746994889972252672L);
        entryIndex = 0 >>> 110 | 0 << 146;
        // x >>> n | x << -n rotates right by n mod 32: 2^26 rotated right by 25 gives 2; the & ~0
        // keeps every bit.
        separatorIndex = (67108864 >>> 185 | 67108864 << ~185 + 1) & ~0;
        separatorKey = formatKey;
        separatorMask = formatMask;
        argArraySize = Integer.reverse(Integer.MIN_VALUE);
        argIndexZero = 0 >>> 242 | 0 << 14;
        // 48 rotated right by 100 mod 32 = 4 gives 3.
        messageIndex = 48 >>> 100 | 48 << -100;
        messageKey = decoderNameKey;
        emptyArgCount = 0 >>> 138 | 0 << 118;
        handledFlag = Integer.reverse(Integer.MIN_VALUE);
        // Reversing 2^29 moves bit 29 to bit 2, giving 4.
        trafficBaseIndex = Integer.reverse(536870912);
        trafficBaseKey = formatKey;
        trafficBaseMask = formatMask;
        trafficNameIndex = (83886080 >>> 184 | 83886080 << -184) & ~0;
        trafficNameKey = formatKey;
        trafficNameMask = formatMask;
        guardBaseIndex = (805306368 >>> 59 | 805306368 << -59) & ~0;
        guardBaseKey = decoderNameKey;
        guardNameIndex = Integer.reverse(-536870912);
        guardNameKey = decoderNameKey;
        // 2^22 rotated right by 179 mod 32 = 19 gives 8.
        encryptedBaseIndex = (4194304 >>> 179 | 4194304 << ~179 + 1) & ~0;
        encryptedBaseIndexMask = Integer.reverse(-1);
        encryptedBaseKey = decoderNameKey;
        encryptedNameIndex = 1152 >>> 135 | 1152 << -135;
        encryptedNameKey = decoderNameKey;
        probeNameIndex = Integer.reverse(1342177280);
        probeNameKey = formatKey;
        probeNameMask = formatMask;
        presentBaseIndex = 1476395008 >>> 251 | 1476395008 << -251;
        presentBaseKey = decoderNameKey;
        absentBaseIndex = (25165824 >>> 53 | 25165824 << -53) & ~0;
        absentBaseKey = formatKey;
        absentBaseMask = formatMask;
        // 0xA0000001 rotated right by 29: the top bits 101 drop to 5 and the low bit moves to bit
        // 3, so 5 | 8 = 13.
        antiBotNameIndex = -1610612735 >>> 253 | -1610612735 << -253;
        antiBotNameIndexMask = Integer.reverse(-1);
        antiBotNameKey = decoderNameKey;
        antiBotFlag = 0 >>> 11 | 0 << 21;
        replacedNameIndex = Integer.reverse(1879048192);
        replacedNameKey = formatKey;
        replacedNameMask = formatMask;
        // 0xC0000003 rotated right by 30: the top bits give 3 and the low bits move to 12, so 15.
        connectionNameIndex = (-1073741821 >>> 158 | -1073741821 << -158) & ~0;
        connectionNameKey = formatKey;
        connectionNameMask = formatMask;
        afterBaseIndex = Integer.reverse(134217728);
        afterBaseKey = formatKey;
        afterBaseMask = formatMask;
        afterNameIndex = Integer.reverse(-2013265920);
        afterNameKey = formatKey;
        afterNameMask = formatMask;
        useAlternateFlag = 0 >>> 21 | 0 << 11;
        // Reversing 0xA8000000 sets bits 0, 2 and 4, giving 21, equal to encodedCount below.
        encodedSlotCount = Integer.reverse(-1476395008);
        encodedCount = 5505024 >>> 82 | 5505024 << -82;
        decryptKeyIndex = 2304 >>> 231 | 2304 << ~231 + 1;
        decryptKeySeed = decoderNameKey;
        pipelineNameIndex = Integer.reverse(-939524096);
        pipelineNameKey = formatKey;
        pipelineNameMask = formatMask;
        pipelineTagIndex = Integer.reverse(671088640);
        pipelineTagKey = decoderNameKey;
        // The arrays must exist before initStringTables fills them, and filling must finish before
        // the three constants below are decoded, or a would hit a null array.
        decodedStrings = new String[encodedSlotCount];
        encodedStrings = new String[encodedCount];
        initStringTables();
        DECRYPT_KEY = decryptString0(decryptKeyIndex, decryptKeySeed);
        PIPELINE_NAME = decryptString1(pipelineNameIndex, pipelineNameKey ^ pipelineNameMask);
        PIPELINE_TAG = decryptString2(pipelineTagIndex, pipelineTagKey);
    }

    /**
     * One immutable cell per link slot, holding either a value or the LinkageError hit while
     * producing it. Cell 1 holds the bootstrap handle and cells 0 and 2 to 21 hold the
     * decryptString call sites.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(22);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored; a thread that loses the race drops its
            // own and returns the winner's, so every thread uses one object per cell.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cell holding an error rethrows it on every access, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), so args[2] is the requested MethodType.
         * The result must be a CallSite whose target type equals it exactly, which makes the later
         * invokeExact safe from type mismatch. Errors pass through; anything else, including the
         * checks' own exceptions, becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and casts its
         * result through an identity handle of class args[2]; a mismatch raises
         * ClassCastException, which is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Returns the cause itself if it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts, defaulting to IncompatibleClassChangeError, and keeps the original cause
         * (or the exception itself) as the cause.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decryptString methods so that a target's
         * checked exception reaches the caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
