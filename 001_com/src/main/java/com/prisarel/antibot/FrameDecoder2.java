/*
 * Splits the incoming byte stream of a Netty channel into length-prefixed frames: a varint prefix,
 * capped at `mode` bytes, gives each frame's length, and whole frames are passed on as retained
 * slices. A partial frame waits for more data, while a malformed or oversized prefix closes the
 * channel through closeChannel, which also updates the connection state and guard tracker and may
 * log the event. The `mode` field starts from AntiBotFilter.isProtectionActive() and can be
 * changed with setMode or resetMode. Log texts are encrypted strings: the static initializer fills
 * encodedStrings through initStrings, and each decryptSiteN links lazily through CallSiteLinker to
 * the bootstrap, which decrypts one string per index and caches it.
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

public class FrameDecoder2 extends ByteToMessageDecoder {

    /**
     * Key seed set by initStrings; it is XORed with the same constant that `a` uses before its
     * bytes are split out.
     */
    private static long keyLong;
    /**
     * Runs per instance, after class initialization has already set MODE_ACTIVE and MODE_IDLE in
     * the static block, so both constants hold their final values here.
     */
    private int mode = AntiBotFilter.isProtectionActive() ? MODE_ACTIVE : MODE_IDLE;
    private static int MODE_IDLE;
    private static int MODE_ACTIVE;
    /**
     * Base64 ciphertext, one entry per string index, filled once by initStrings and read by `a`.
     */
    private static String[] encodedStrings;
    /**
     * Per-index cache of decrypted text; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;

    /**
     * Source of addressString, used for the tracker, and remoteAddress, used in the close log.
     */
    private final ConnectionGuardHandler session;
    private final ConnectionGuard tracker;
    private final ConnectionState2 connection;

    /**
     * The value does two jobs in handleFrames: below MODE_BATCH_THRESHOLD it enables the early
     * close on large input, and it also caps how many bytes the length prefix may use.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Any Throwable from frame handling is logged here and not rethrown, so it never reaches the
     * rest of the pipeline.
     */
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            handleFrames(ctx, in, out);
        } catch (Throwable t) {
            Logger3.error(decryptSite1(logS, logK), t);
        }
    }

    /**
     * Target of every decryptSiteN call after bootstrap linking; the int picks the slot and the
     * long, XORed with two constants, becomes the key. Only the first call for a slot decrypts,
     * and later calls return the cached text whatever key they pass.
     */
    private static String a(int callSiteIndex, long name) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decrypted = name ^ 9L;
        decrypted ^= 0x1652007ac0085749L;
        if (decodedStrings[callSiteIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptor4.reveal("", (byte) 103, 70));
            }

            // Splits the 64-bit key into 8 bytes, high byte first; with 0x0102030405060708 and i =
            // 1, shifting left by 8 and then right by 56 leaves 0x02.
            byte[] oldKey = new byte[8];
            oldKey[0] = (byte) (decrypted >>> 56);
            for (int i = 1; i < 8; i++) {
                oldKey[i] = (byte) (decrypted << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(oldKey)), new IvParameterSpec(new byte[8]));
            decodedStrings[callSiteIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[callSiteIndex])), StandardCharsets.UTF_8);
        }
        return decodedStrings[callSiteIndex];
    }

    public FrameDecoder2(ConnectionGuardHandler session, ConnectionGuard tracker, ConnectionState2 connection) {
        this.session = session;
        this.tracker = tracker;
        this.connection = connection;
    }

    public void resetMode() {
        mode = MODE_RESET;
    }

    /**
     * Consumes at most one frame per call, and ByteToMessageDecoder calls again while bytes remain
     * and progress is made.
     */
    private void handleFrames(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Bytes arriving on a channel that is already inactive are discarded so they are never
        // decoded.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        // In the lower modes, a buffer that already holds more than MODE_INITIAL_MIN_READABLE
        // bytes closes the connection before any parsing.
        if (mode < MODE_BATCH_THRESHOLD && in.readableBytes() > MODE_INITIAL_MIN_READABLE) {
            closeChannel(ctx, in);
            return;
        }

        // The mark lets every incomplete case rewind so that the next call re-reads the prefix
        // from its start.
        in.markReaderIndex();

        // The length prefix may span at most `mode` bytes; a byte without the continuation bit ends it
        for (int j = MODE_INITIAL_LIMIT; j < mode; j++) {
            // The prefix is cut off mid-way, so the code rewinds and waits for more bytes.
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }

            // A non-negative signed byte has its top bit clear, so it is the last prefix byte; the
            // code rewinds and lets IntCodec parse the whole varint under the same `mode` bound.
            if (in.readByte() >= 0) {
                in.resetReaderIndex();
                int frameLength = IntCodec.readVarIntBounded(in, mode);
                // A zero or negative length ends the loop and falls through to closeChannel.
                if (frameLength <= 0) {
                    break;
                }

                // If the body is not all here yet, the reader index goes back to the mark, so the
                // prefix is parsed again once more data arrives.
                if (in.readableBytes() < frameLength) {
                    in.resetReaderIndex();
                } else {
                    // The slice shares the cumulation buffer's memory, and retain keeps it valid
                    // after the decoder releases that buffer; skipBytes then moves past the body
                    // so it is not emitted twice.
                    ByteBuf frame = in.slice(in.readerIndex(), frameLength).retain();
                    in.skipBytes(frameLength);
                    out.add(frame);
                }
                return;
            }
        }
        // Reached when the byte at every index from MODE_INITIAL_LIMIT up to `mode` had its
        // continuation bit set, or right away when mode is not above MODE_INITIAL_LIMIT.
        closeChannel(ctx, in);
    }

    // Links the string call sites to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FrameDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder01.reveal("", (byte) 57, 70), FrameDecoder2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message joins the requested call-site name and type, keeping the lookup
            // failure as the cause.
            throw new RuntimeException(StringDecoder15.decode("", (byte) 57, 65) + name + StringDecoderAlpha.restore("", (byte) 57, 69) + type.toString(), e);
        }
    }

    /**
     * The connection is notified before its state is read, so both the tracker touch and the
     * logged status reflect the state after onDisconnect.
     */
    private void closeChannel(ChannelHandlerContext ctx, ByteBuf in) {
        connection.onDisconnect();
        if (connection.getState().getName()) {
            tracker.touch(session.addressString);
        }
        // Logging is gated by AntiBotFilter's rate check, so a flood of bad connections does not
        // produce one line each.
        if (AntiBotFilter.checkRateLimit((byte) MODE_FLAG)) {
            // The same state flag that decides the tracker touch also picks which of the two
            // status strings is logged.
            String status = connection.getState().getName() ? decryptSite2(okS, okK ^ okL) : decryptSite3(notOkS & notOkInd, notOkK);
            Logger3.info(decryptSite4(prefixS & prefixInd, prefixK) + status + decryptSite5(suffixS & suffixInd, suffixK) + session.remoteAddress + decryptSite6(closeS, closeK));
        }
        // All remaining input is marked as consumed before the close, so none of it is decoded
        // afterwards.
        in.skipBytes(in.readableBytes());
        ctx.channel().close();
    }

    /**
     * These thresholds are fixed when the class loads, computed by bit arithmetic on constants;
     * handleFrames compares `mode` and readable byte counts against them.
     */
    private static int MODE_BATCH_THRESHOLD = Integer.reverse(-1073741824);
    private static int MODE_INITIAL_MIN_READABLE = -201326591 >>> 55 | -201326591 << -55;
    private static int MODE_FLAG;
    private static int MODE_RESET;

    /**
     * Each int/long pair is passed to a decryptSiteN call; the int reaches `a` as the string index
     * and the long as its key input, and some pairs are combined with & or ^ at the call site.
     */
    private static int logS;
    private static long logK;
    private static int okS;
    private static long okK;
    private static long okL;
    private static int notOkS;
    private static int notOkInd;
    private static long notOkK;
    private static int prefixS;
    private static int prefixInd;
    private static long prefixK;
    private static int suffixS;
    private static int suffixInd;
    private static long suffixK;
    private static int closeS;
    private static long closeK;
    private static int MODE_INITIAL_LIMIT;
    /**
     * Decrypted once during class initialization and readable from other classes.
     */
    public static final String decodedLabel;
    private static int labelS;
    private static long labelK;
    private static int decodedCount;
    private static int encodedCount;
    private static int defaultLimit;
    /**
     * Final copy of defaultLimit, assigned last in the static block.
     */
    private static final int DEFAULT_LIMIT;

    static {
        MODE_INITIAL_LIMIT = Integer.reverse(0);
        logS = (0 >>> 51 | 0 << ~51 + 1) & ~0;
        logK = Long.reverse(-8825675405199857881L);
        MODE_RESET = 50331648 >>> 56 | 50331648 << -56;
        MODE_FLAG = (0 >>> 137 | 0 << ~137 + 1) & ~0;
        okS = Integer.reverse(Integer.MIN_VALUE);
        okK = Long.reverse(1550618136261764903L);
        okL = Long.reverse(-8070450532247928832L);
        notOkS = Integer.reverse(1073741824);
        notOkInd = Integer.reverse(-1);
        notOkK = Long.reverse(-8825675405199857881L);
        prefixS = Integer.reverse(-1073741824);
        prefixInd = -1 >>> 188 | -1 << ~188 + 1;
        prefixK = Long.reverse(-8825675405199857881L);
        suffixS = (16384 >>> 140 | 16384 << ~140 + 1) & ~0;
        suffixInd = Integer.reverse(-1);
        suffixK = Long.reverse(-8825675405199857881L);
        closeS = Integer.reverse(-1610612736);
        closeK = Long.reverse(-8825675405199857881L);
        MODE_ACTIVE = Integer.reverse(-1073741824);
        MODE_IDLE = Integer.reverse(1073741824);
        decodedCount = 1835008 >>> 210 | 1835008 << -210;
        encodedCount = (7340032 >>> 116 | 7340032 << ~116 + 1) & ~0;
        labelS = (98304 >>> 46 | 98304 << -46) & ~0;
        labelK = Long.reverse(-8825675405199857881L);
        defaultLimit = 1073741855 >>> 187 | 1073741855 << ~187 + 1;
        // Both arrays must exist before initStrings writes into them, and decodedLabel can only be
        // decrypted after initStrings has filled encodedStrings, so the order of these lines
        // matters.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        decodedLabel = decryptSite0(labelS, labelK);
        DEFAULT_LIMIT = defaultLimit;
    }

    /**
     * Fills encodedStrings from helper-class calls inside a switch; with operation set to 1 the
     * loop body runs once with i = 0, so case 0 writes indices 0 through 6.
     */
    private static void initStrings() {
        try {
            keyLong = -1953273209618488920L;
            long newKey = keyLong;
            newKey ^= 0x1652007ac0085749L;

            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (newKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (newKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int operation = 1;
            for (int i = 0; i < operation; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoder01.restore("", (byte) 106, 69);
                        encodedStrings[1] = BlockStringDecoder.decode("", (byte) 106, 65);
                        encodedStrings[2] = MessageStrings.decode("", (byte) 106, 65);
                        encodedStrings[3] = ChunkStringDecoder.decode("", (byte) 106, 65);
                        encodedStrings[4] = ButtonStrings.unscramble("", (byte) 106, 68);
                        encodedStrings[5] = StringDecoder15.unmask("", (byte) 106, 67);
                        encodedStrings[6] = MessageDecoder2.decode("", (byte) 106, 65);
                        break;
                    case 1:
                        encodedStrings[0] = LookupStrings.decode("", (byte) 106, 65);
                        encodedStrings[1] = StringDecoderC.unmask("", (byte) 106, 67);
                        encodedStrings[2] = StringDecoderEta.unpack("", (byte) 106, 66);
                        encodedStrings[3] = ArrayTextDecoder.unscramble("", (byte) 106, 68);
                        encodedStrings[4] = BlockStringDecoder.unscramble("", (byte) 106, 68);
                        encodedStrings[5] = StringDecoder12.reveal("", (byte) 106, 70);
                        encodedStrings[6] = StringDecoderEta.unmask("", (byte) 106, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder01.unpack("", (byte) 106, 66);
                        break;
                    case 4:
                        encodedStrings[0] = MessageDecoder.unpack("", (byte) 106, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure escapes unchecked, which aborts class initialization of FrameDecoder2.
            throw rethrow(t);
        }
    }

    /**
     * Generic throw that lets a checked Throwable pass without being declared; it never returns,
     * and the return type only allows callers to write `throw rethrow(t)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each decryptSiteN owns one CallSiteLinker slot (0 and 2 to 7, with slot 1 kept for the
     * bootstrap handle). The first call runs the bootstrap and stores the CallSite, and a
     * LinkageError is stored as well so later calls rethrow the same error. invokeExact needs the
     * exact (int, long)String type, which CallSiteLinker.site has already checked.
     */
    private static String decryptSite0(int i, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Same lazy linking as decryptSite0, using slot 2; it supplies the decode error log text.
     */
    private static String decryptSite1(int i, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Slot 3; it gives the status text used when the connection state flag is true.
     */
    private static String decryptSite2(int i, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Slot 4; it gives the status text used when the state flag is false.
     */
    private static String decryptSite3(int i, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Slot 5; the log prefix placed before the status.
     */
    private static String decryptSite4(int i, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Slot 6; the text placed between the status and the remote address.
     */
    private static String decryptSite5(int i, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Slot 7; the text that ends the close log line.
     */
    private static String decryptSite6(int i, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    /**
     * Finds, once, a static method of this class with the bootstrap signature and caches it in
     * slot 1; a reflective failure is turned into a LinkageError by failure and cached like any
     * other.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(FrameDecoder2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, matching the parameters of bootstrap.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Type of every decryption call site, which must match `a` after asType.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Eight-slot, write-once store for linked results or their linking errors.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets only the first writer store a value, and reading the slot back gives
         * racing threads the same stored result.
         */
        static CallSiteLinker keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new CallSiteLinker(value, error)); return cells.get(i); }
        /**
         * A stored error is thrown again on every access, so a failed link fails the same way each
         * time.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in args[2]. Errors pass through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle dsm, Object... args) { try { Object r = dsm.invokeWithArguments(args); if (!(r instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return r; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        static Object constant(MethodHandle dsm, Object... args) { try { if (dsm.type().parameterCount() < 2 || dsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(dsm.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their
         * matching LinkageError and anything else to IncompatibleClassChangeError; the original
         * cause is kept, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError r = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage()); r.initCause(e.getCause() == null ? e : e.getCause()); return r; }
        /**
         * Same unchecked throw as rethrow, so the decryptSiteN methods can rethrow whatever
         * invokeExact raised.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

}
