/*
 * Frames inbound bytes for a proxy connection. decode measures the VarInt length prefix, emits a
 * retained slice for each complete frame and waits when bytes are short. It hands oversized or
 * malformed input to reject, which may count the attempt, may log a line and then closes the
 * channel. The per-instance mode caps how many prefix bytes may carry the continuation bit, and a
 * mode equal to noneMode skips the buffered-size limit. Log texts are Base64 ciphertexts that a
 * decrypts once per index and caches. linkedDecrypt0 and linkedString1 to linkedString5 reach
 * their (int, long) to String targets through lazily linked call sites, each stored once in its
 * own CallSiteLinkage slot.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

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
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Netty decoder that splits inbound bytes into frames prefixed with a VarInt length and closes
 * connections whose buffered data is too large or whose length prefix is invalid.
 *
 * <p>{@link #install(ChannelPipeline)} either replaces this handler with one from the supplier or
 * resets the mode and re-reads the enabled flag.
 */
public class BotFilterHandler2 extends ByteToMessageDecoder {
    static int text4Index;
    static int text1Index;
    static int text5Index;
    static long keyLong;
    static int text2Index;
    static int text3Index;
    /**
     * Cache of decrypted texts, indexed like encodedTexts; a slot stays null until a decrypts it,
     * and the string is then reused for all later lookups.
     */
    static String[] decodedStrings;
    static int initialCount;
    static int fallbackMode;
    static int enabledFlag;
    static long errorTextKey;
    /**
     * Builds the replacement handler used by install; it is null for handlers made with the
     * three-argument constructor, which then reset in place instead.
     */
    final Supplier<ChannelHandler> handlerSupplier;
    /**
     * Upper bound on readable bytes held in the cumulation; decode rejects a connection whose
     * buffer exceeds it unless mode equals noneMode.
     */
    static int maxBufferedBytes;
    static int encodedLength;
    final ProxyProtocolHandler proxyHandler;
    static int activeMode;
    static int text3Mask;
    /**
     * Maximum number of length-prefix bytes with the continuation bit set that decode tolerates;
     * the constructor picks it, resetMode restores initMode and setMode overwrites it directly.
     */
    int mode;
    static int allowCode;
    static final int stateLimit;
    final BungeeContext bungeeContext;
    static int noneMode;
    static long text5Key;
    /**
     * When false, reject throws notReadyError instead of logging and closing; it starts from
     * readyToken, and install may recompute it from enabledFlag.
     */
    boolean ready = !(readyToken == 0);
    /**
     * A single shared instance, so every not-ready rejection throws the same object with the stack
     * trace captured at class load.
     */
    static final CorruptedFrameException notReadyError;
    static int text5Mask;
    /**
     * Static, so it is assigned at class load, before any instance's ready field reads it.
     */
    static int readyToken = (64 >>> 70 | 64 << -70) & ~0;
    static int Baseline;
    static long text1Mask;
    static int sizeY;
    static long text3Key;
    static long text4Key;
    static int initMode;
    static long text2Key;
    final ConnectionFilter3 connectionFilter;
    /**
     * Pipeline entry name; install replaces the entry with this name and gives the new handler the
     * same name.
     */
    final String handlerName;
    /**
     * Base64 ciphertexts filled by initEncodedTexts and read by a; it has the same length as
     * decodedStrings because both sizes come from the same expression.
     */
    static String[] encodedTexts;
    static int errorTextIndex;
    static long text4Mask;
    static int text2Mask;
    static long text1Key;

    // Values are computed at class load; the texts used below are stored DES-encrypted.
    static {
        // Each constant is written either as Integer or Long reverse of a literal or as a >>> n |
        // a << -n, which rotates right by n modulo the bit width because Java masks shift counts.
        activeMode = (393216 >>> 113 | 393216 << -113) & ~0;
        fallbackMode = Integer.reverse(1073741824);
        // ~171 + 1 equals -171 in two's complement, so this is the same rotate form as the
        // neighbouring lines.
        noneMode = 6144 >>> 171 | 6144 << ~171 + 1;
        maxBufferedBytes = (16384000 >>> 14 | 16384000 << -14) & ~0;
        initialCount = (0 >>> 138 | 0 << -138) & ~0;
        enabledFlag = (0 >>> 88 | 0 << ~88 + 1) & ~0;
        initMode = (6291456 >>> 213 | 6291456 << -213) & ~0;
        allowCode = (0 >>> 49 | 0 << -49) & ~0;
        text1Index = Integer.reverse(0);
        text1Key = Long.reverse(943482985425323488L);
        text1Mask = Long.reverse(-8358680908399640576L);
        text2Index = Integer.reverse(Integer.MIN_VALUE);
        text2Mask = (-1 >>> 58 | -1 << ~58 + 1) & ~0;
        text2Key = Long.reverse(-9144580179884587552L);
        text3Index = Integer.reverse(1073741824);
        text3Mask = Integer.reverse(-1);
        text3Key = Long.reverse(-9144580179884587552L);
        text4Index = 1536 >>> 233 | 1536 << ~233 + 1;
        text4Key = Long.reverse(943482985425323488L);
        text4Mask = Long.reverse(-8358680908399640576L);
        text5Index = 1073741824 >>> 252 | 1073741824 << -252;
        text5Mask = -1 >>> 66 | -1 << ~66 + 1;
        text5Key = Long.reverse(-9144580179884587552L);
        sizeY = Integer.reverse(1610612736);
        encodedLength = Integer.reverse(1610612736);
        Baseline = 500 >>> 95 | 500 << -95;
        errorTextIndex = Integer.reverse(-1610612736);
        errorTextKey = Long.reverse(-9144580179884587552L);
        // Both arrays must exist before initEncodedTexts runs, because it writes into
        // encodedTexts.
        decodedStrings = new String[sizeY];
        encodedTexts = new String[encodedLength];
        initEncodedTexts();
        stateLimit = Baseline;
        // Built last, after encodedTexts is filled; its message comes from linkedDecrypt0.
        notReadyError = new CorruptedFrameException(linkedDecrypt0(errorTextIndex, errorTextKey));
    }

    public void resetMode() {
        this.mode = initMode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Creates a handler without a replacement supplier.
     *
     * @param bungeeContext    the BungeeCord context
     * @param connectionFilter the connection filter
     * @param proxyHandler     the proxy protocol handler
     */
    public BotFilterHandler2(BungeeContext bungeeContext, ConnectionFilter3 connectionFilter, ProxyProtocolHandler proxyHandler) {
        // Passing null for the supplier makes install reset this instance rather than replace it.
        this(bungeeContext, connectionFilter, proxyHandler, null, null);
    }

    /**
     * Ends a connection that decode has judged invalid; callers return right after it, and the
     * buffer is left empty.
     */
    final void reject(ChannelHandlerContext ctx, ByteBuf buffer) {
        // Throws instead of closing and leaves the channel open; CorruptedFrameException is a
        // DecoderException, so ByteToMessageDecoder rethrows it unchanged into the pipeline's
        // exception handling.
        if (!ready) throw notReadyError;

        // Refreshed first so the status checks below see current state; an attempt is counted
        // against the proxy handler's attemptKey only while the status is active.
        bungeeContext.refresh();
        if (bungeeContext.getStatus().isActive()) {
            connectionFilter.recordAttempt(proxyHandler.attemptKey);
        }

        // Logging is gated apart from counting, so a rejection can be counted without a log line;
        // the message is a text, the host text picked by status, a text, the remote address and a
        // closing text.
        if (JoinGuard.allowRequest((byte) allowCode)) {
            String host = bungeeContext.getStatus().isActive() ? linkedString1(text1Index, text1Key ^ text1Mask) : linkedString2(text2Index & text2Mask, text2Key);
            String message = linkedString3(text3Index & text3Mask, text3Key) + host + linkedString4(text4Index, text4Key ^ text4Mask) + proxyHandler.remoteAddress + linkedString5(text5Index & text5Mask, text5Key);

            ConsoleLogger.log(message);
        }
        // Discarding before close leaves ByteToMessageDecoder no readable bytes to pass to decode
        // again.
        buffer.skipBytes(buffer.readableBytes());
        ctx.close();
    }

    /**
     * Looks up a static method of this class named by the one-byte array, with a type parsed from
     * a decoded descriptor, adapts it to methodType and wraps it in a MutableCallSite; any failure
     * becomes a RuntimeException that names the requested name and type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BotFilterHandler2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Decoder10.decode("", (byte) 90, 65),
                            BotFilterHandler2.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.unscramble("", (byte) 90, 67) + string
                    + LinkErrorSuffix.unscramble("", (byte) 90, 67) + methodType.toString(), e);
        }
    }

    /**
     * Derives a DES key from keyLong, prepares a decrypting cipher and fills encodedTexts; count
     * is 1, so the loop runs once with step 0 and writes slots 0 to 5.
     */
    static void initEncodedTexts() {
        try {
            keyLong = 550397530911271088L;
            long key = keyLong ^ 0x144c196dcbd787deL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits key into bytes from most to least significant: byte i is (key << 8i) >>> 56,
            // so i = 1 moves bits 55 to 48 to the top and then down into the low byte.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedTexts[0] = TextVault.reveal("", (byte) 86, 69);
                        encodedTexts[1] = TextVault.unshift("", (byte) 86, 70);
                        encodedTexts[2] = TextStore.unscramble("", (byte) 86, 67);
                        encodedTexts[3] = TextArchive.reveal("", (byte) 86, 69);
                        encodedTexts[4] = TextCache.decode("", (byte) 86, 65);
                        encodedTexts[5] = TextPool.unshift("", (byte) 86, 70);
                        break;
                    case 1:
                        encodedTexts[0] = TextRegistry.unshift("", (byte) 86, 70);
                        encodedTexts[1] = TextLedger.unshift("", (byte) 86, 70);
                        encodedTexts[2] = TextRegistry.unscramble("", (byte) 86, 67);
                        encodedTexts[3] = TextIndex.unscramble("", (byte) 86, 67);
                        encodedTexts[4] = TextCatalog.unshift("", (byte) 86, 70);
                        encodedTexts[5] = TextIndex.decode("", (byte) 86, 65);
                        break;
                    case 2:
                        encodedTexts[0] = TextCache.decode("", (byte) 86, 65);
                        break;
                    case 4:
                        encodedTexts[0] = TextDepot.unmask("", (byte) 86, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged, checked ones included, so class
            // initialization fails with the real cause and no wrapper added here.
            throw rethrow(e);
        }
    }

    /**
     * Creates a handler that can replace itself in the pipeline.
     *
     * @param bungeeContext    the BungeeCord context
     * @param connectionFilter the connection filter
     * @param proxyHandler     the proxy protocol handler
     * @param handlerName      the name of the handler in the pipeline
     * @param handlerSupplier  supplier for creating replacement handlers
     */
    public BotFilterHandler2(BungeeContext bungeeContext, ConnectionFilter3 connectionFilter,
                            ProxyProtocolHandler proxyHandler, String handlerName, Supplier<ChannelHandler> handlerSupplier) {
        // The frame-prefix limit is chosen once per handler from JoinGuard.allowsLargeFrames().
        this.mode = JoinGuard.allowsLargeFrames() ? activeMode : fallbackMode;
        this.bungeeContext = bungeeContext;
        this.connectionFilter = connectionFilter;
        this.proxyHandler = proxyHandler;
        this.handlerName = handlerName;
        this.handlerSupplier = handlerSupplier;
    }

    public void install(ChannelPipeline pipeline) {
        if (handlerSupplier != null) {
            // Swaps in a fresh handler under the same name, so this instance and its mode and
            // ready state leave the pipeline.
            pipeline.replace(handlerName, handlerName, handlerSupplier.get());
        } else {
            // Without a supplier the instance is reused: mode returns to initMode and ready is
            // recomputed from enabledFlag.
            resetMode();
            ready = !(enabledFlag == 0);
        }
    }

    /**
     * Decrypts the text at index on the first call only: the DES key is key ^ 0x31 ^ a fixed
     * constant, split into big-endian bytes as in initEncodedTexts, and the Base64-decoded
     * ciphertext becomes a UTF-8 string; an index outside the arrays throws.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x31L ^ 0x144c196dcbd787deL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm or provider surfaces as a RuntimeException that carries no
                // cause.
                throw new RuntimeException(CipherErrorText.decrypt("", (byte) 27, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((desKey << (i * 8)) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Emits at most one frame per call; ByteToMessageDecoder calls again while output grows, so
     * several buffered frames are split across successive calls.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) {
        // Bytes arriving after the channel went inactive are dropped, so they are neither framed
        // nor rejected.
        if (!ctx.channel().isActive()) {
            buffer.skipBytes(buffer.readableBytes());
            return;
        }
        // The size check runs before parsing, so buffered data over the limit is rejected even
        // when no complete prefix is present.
        if (mode != noneMode && buffer.readableBytes() > maxBufferedBytes) {
            reject(ctx, buffer);
            return;
        }
        // Marked so every early return can rewind to the start of the prefix and retry when more
        // bytes arrive.
        buffer.markReaderIndex();
        // Count continuation bytes of the length prefix; more than mode allows is rejected.
        int count = initialCount;
        // Example: for bytes 0x80 0x01, the first is negative, so count rises by one and the loop
        // reads on if count is still below mode; 0x01 is non-negative, which ends the prefix and
        // leads to a full parse.
        while (count < mode) {
            // Incomplete prefix: rewind and wait for more data rather than reject.
            if (!buffer.isReadable()) {
                buffer.resetReaderIndex();
                return;
            }
            // A negative byte has its top bit set, which marks a VarInt continuation byte.
            if (buffer.readByte() < 0) {
                count++;
                continue;
            }
            // A terminal byte was found, so rewind and let VarIntReader parse the whole prefix,
            // bounded by mode.
            buffer.resetReaderIndex();
            int length = VarIntReader.read(buffer, mode);
            if (length >= 0) {
                // The body is not complete yet, so rewind over the prefix too and let the next
                // call read the length again.
                if (buffer.readableBytes() < length) {
                    buffer.resetReaderIndex();
                    return;
                }
                // The slice shares the cumulation's memory; retain gives the frame its own
                // reference for the next handler to release, and skipBytes moves past the body.
                ByteBuf frame = buffer.slice(buffer.readerIndex(), length).retain();
                buffer.skipBytes(length);
                out.add(frame);
                return;
            }
            break;
        }
        // Reached when count reaches mode, meaning too many continuation bytes, or when
        // VarIntReader returned a negative length.
        reject(ctx, buffer);
    }

    /**
     * Casting to the unchecked T lets a checked throwable escape without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0 on first use and calls its target with (index, key); a link failure is stored,
     * so every later call rethrows the same LinkageError instead of linking again.
     */
    private static String linkedDecrypt0(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.store(0,
                    CallSiteLinkage.link(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.store(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String shape, which the String cast and
            // the int and long arguments supply; link has already checked that the target has this
            // type.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Resolves and caches in slot 1 a static method of this class of type (Lookup, String,
     * MethodType) to Object; failure maps reflective errors to a LinkageError, which is stored
     * like any other link error.
     */
    private static MethodHandle linkedHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.store(1,
                        MethodHandles.lookup()
                            .findStatic(BotFilterHandler2.class,
                                    "",
                                    handleType()),
                        null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.store(1, null, e);
            }
        }

        return (MethodHandle) link.get();
    }

    private static MethodType handleType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-then-invoke pattern as linkedDecrypt0, on slot 2.
     */
    private static String linkedString1(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.store(2,
                    CallSiteLinkage.link(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.store(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Same pattern on slot 3.
     */
    private static String linkedString2(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.store(3,
                    CallSiteLinkage.link(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.store(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Same pattern on slot 4.
     */
    private static String linkedString3(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.store(4,
                    CallSiteLinkage.link(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.store(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Same pattern on slot 5.
     */
    private static String linkedString4(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.store(5,
                    CallSiteLinkage.link(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.store(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Same pattern on slot 6, the last of the seven slots in cells.
     */
    private static String linkedString5(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.store(6,
                    CallSiteLinkage.link(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.store(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Write-once holder for either a linked value or the LinkageError from linking it; cells has
     * seven slots, 0 to 6, one for each linking method above.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so if threads race, the first stored
            // result wins and every caller reads that result back from the slot.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2], the requested type; Errors pass through and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap whose first of at least two parameters is a Lookup and passes the
         * result through identity for the class in args[2], so invoke casts it to that class; any
         * other bootstrap shape gets a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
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
         * A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is the
         * default, and IllegalAccessException, NoSuchMethodException or NoSuchFieldException
         * select the matching specific error.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError mapped;
                mapped = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    mapped = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    mapped = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    mapped = new NoSuchFieldError(e.getMessage());
                }

                // The new error's cause is e's own cause when present, otherwise e itself.
                mapped.initCause(e.getCause() == null ? e : e.getCause());
                return mapped;
            }
        }

        /**
         * Same unchecked rethrow as the outer class, so failures from invoking a target reach
         * callers without a wrapper.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

}
