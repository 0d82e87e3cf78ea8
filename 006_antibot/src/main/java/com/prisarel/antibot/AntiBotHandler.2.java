/*
 * Netty decoder that looks at the first byte of each inbound frame and then does one of three
 * things: forwards the frame downstream, closes the channel, or removes itself (and optionally a
 * named handler) from the pipeline. The 2 and 254 first-byte branches ask the join guard, passing
 * the proxy guard, and the 254 branch may also parse the frame with isValidHandshake and
 * readString. The class keeps its strings encrypted in encodedStrings, which initStrings fills
 * during class initialization, and a decrypts them with DES and caches them on demand. Calls reach
 * a only through call sites that bootstrap links lazily and CallSiteCell caches per slot.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotHandler extends ByteToMessageDecoder {
    static {
        // Must stay above MESSAGE_TAG and HEADER_TAG, because static initializers run in source
        // order and those fields decrypt through the tables this call fills.
        initStrings();
    }
    /**
     * Resolved through call-site slot 0 during class initialization, so a linking or decryption
     * failure here fails initialization of the whole class.
     */
    public static final String MESSAGE_TAG = decryptMessageTag(Integer.reverse(1073741824), Long.reverse(873609167721654194L) ^ Long.reverse(-5620492334958379008L));
    private static final String HEADER_TAG = decryptHeaderTag(98304 >>> 79 | 98304 << -79, Long.reverse(873609167721654194L) ^ Long.reverse(-5620492334958379008L));
    private final ProxyProtocolGuard proxyGuard;
    private final JoinGuard joinGuard;
    /**
     * When true, each forwarded duplicate is wrapped in RefCountedByteBuf before it is added to
     * the output.
     */
    private final boolean wrapBuffers;
    @Nullable
    private final String pipelineName;

    public AntiBotHandler(ProxyProtocolGuard proxyGuard, JoinGuard joinGuard, boolean wrapBuffers, @Nullable String pipelineName) {
        this.proxyGuard = proxyGuard;
        this.joinGuard = joinGuard;
        this.wrapBuffers = wrapBuffers;
        this.pipelineName = pipelineName;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Any throwable from handleFrame is logged here instead of propagating, and the log text
        // comes through call-site slot 4.
        try {
            handleFrame(ctx, in, out);
        } catch (Throwable t) {
            AntiBotLogger.error(decryptErrorTag(errorCode, decodeKey ^ decodeMask), t);
        }
    }

    private void handleFrame(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // On an inactive channel the bytes are drained so the decoder holds no cumulated data.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        } else if (!in.isReadable()) {
            return;
        }
        // The mark lets every branch rewind to the first byte before it forwards the frame.
        in.markReaderIndex();
        switch (in.readUnsignedByte()) {
            case 2: {
                // A lone 2 byte leaves the switch and takes the removal path below.
                if (in.isReadable()) {
                    if (joinGuard.accepts(proxyGuard)) {
                        in.resetReaderIndex();
                        // The duplicate shares its reference count with in, which
                        // ByteToMessageDecoder releases after decoding, so the retain keeps the
                        // content alive for the downstream consumer.
                        ByteBuf result = in.retain().duplicate();
                        out.add(wrapBuffers ? new RefCountedByteBuf(result) : result);
                        // All bytes are marked as read, because ByteToMessageDecoder throws
                        // DecoderException when decode adds a message without reading anything.
                        in.skipBytes(in.readableBytes());
                        return;
                    }
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                    return;
                }
                break;
            }
            case 254: {
                if (joinGuard.rejects(proxyGuard)) {
                    // Trace: with nothing after 254 the frame is forwarded; if the next byte
                    // equals the constant and nothing follows, it is forwarded too. In every other
                    // case the byte is consumed and isValidHandshake judges the rest.
                    if (in.isReadable() && (in.readUnsignedByte() != ((0x8000 >>> 175 | 0x8000 << ~175 + 1) & ~0) || in.isReadable()) && !isValidHandshake(in)) {
                        in.skipBytes(in.readableBytes());
                        ctx.close();
                        return;
                    }
                    // Rewinding matters because isValidHandshake moved the reader index, and the
                    // downstream frame must start at the 254 byte.
                    in.resetReaderIndex();
                    ByteBuf result = in.retain().duplicate();
                    out.add(wrapBuffers ? new RefCountedByteBuf(result) : result);
                    in.skipBytes(in.readableBytes());
                    return;
                }
                // This path runs when rejects returns false.
                in.skipBytes(in.readableBytes());
                ctx.close();
                return;
            }
        }
        // Any other first byte ends here. The rewind keeps that byte, and removing the decoder
        // makes ByteToMessageDecoder pass the buffered bytes to the next handler.
        in.resetReaderIndex();
        ctx.pipeline().remove(this);
        if (pipelineName != null) {
            ChannelHandler handler = ctx.pipeline().get(pipelineName);
            if (handler != null) {
                ctx.pipeline().remove(handler);
            }
        }
    }

    /**
     * XORed together, these form the key argument for the error tag, the same pair written out
     * inline for the two static tags.
     */
    private static final long decodeKey = Long.reverse(873609167721654194L),
            decodeMask = Long.reverse(-5620492334958379008L);
    private static final int errorCode = Integer.reverse(0);


    /**
     * minHeaderLen is the number of bytes required before the length prefix is read, and
     * lengthScale turns that prefix into a byte count.
     */
    private static final int minHeaderLen = Integer.reverse(1073741824),
            lengthScale = 32768 >>> 206 | 32768 << ~206 + 1;

    @Nullable
    private static String readString(ByteBuf buf, int maxBytes) {
        if (!buf.isReadable(minHeaderLen)) {
            return null;
        }
        // readShort is signed, so a prefix with its top bit set gives a negative length that the
        // next check rejects. A prefix of 10 asks for 10 × lengthScale bytes.
        int byteLength = buf.readShort() * lengthScale;
        if (byteLength <= 0 || byteLength > maxBytes || !buf.isReadable(byteLength)) {
            // By the time null is returned here, the reader index has already moved past the
            // prefix.
            return null;
        }
        // toString does not move the reader index, so the bytes are skipped separately after
        // decoding.
        String text = buf.toString(buf.readerIndex(), byteLength, StandardCharsets.UTF_16BE);
        buf.skipBytes(byteLength);
        return text;
    }

    /**
     * The fixed skips, limits and early-exit results of isValidHandshake, in the order it uses
     * them.
     */
    private static final int headerSkip = Integer.reverse(Integer.MIN_VALUE),
            stringLimit = Integer.reverse(1744830464),
            headerSeed = Integer.reverse(Integer.MIN_VALUE),
            headerMask = (-1 >>> 60 | -1 << -60) &~0,
            nameMismatch = (0 >>> 229 | 0 << ~229 + 1) &~0,
            minPayloadLen = 12582912 >>> 214 | 12582912 << ~214 + 1,
            payloadMissing = 0 >>> 59 | 0 << ~59 + 1,
            skipBeforeName = Integer.reverse(-1073741824),
            maxNameLen = Integer.reverse(4194304),
            nullFieldResult = Integer.reverse(0),
            minTrailLen = Integer.reverse(536870912),
            trailingResult = (0 >>> 162 | 0 << -162) &~0,
            trailerSkip = Integer.reverse(536870912),
            consumedResult = Integer.reverse(Integer.MIN_VALUE),
            remainingResult = Integer.reverse(0);

    private static final long headerKey = Long.reverse(-4746883167236724814L);
    /**
     * Reading starts just after the byte that handleFrame checked. Each early exit returns a fixed
     * result taken from a constant. If fewer bytes remain than skipBytes asks for, it throws
     * IndexOutOfBoundsException, which decode logs.
     */
    private static boolean isValidHandshake(ByteBuf data) {
        if (!data.isReadable()) {
            return defaultResult != 0;
        }
        data.skipBytes(headerSkip);
        String handshakeHeader = readString(data, stringLimit);
        // A null header from readString makes equals return false, so a malformed header also
        // takes the mismatch exit.
        if (!decryptHeaderCheck(headerSeed & headerMask, headerKey).equals(handshakeHeader)) {
            return nameMismatch != 0;
        }
        if (!data.isReadable(minPayloadLen)) {
            return payloadMissing != 0;
        }
        data.skipBytes(skipBeforeName);
        String playerName = readString(data, maxNameLen);
        if (playerName == null) {
            return nullFieldResult != 0;
        }
        if (!data.isReadable(minTrailLen)) {
            return trailingResult != 0;
        }
        data.skipBytes(trailerSkip);
        // Only the low bit of each result constant counts, and the choice between them depends on
        // whether bytes remain after the trailer.
        if (!data.isReadable()) {
            return (consumedResult & 1) != 0;
        }
        return (remainingResult & 1) != 0;
    }
    /**
     * Because this is a literal constant, it is inlined and already holds its value when the
     * static block above calls initStrings. A non-constant initializer here would still read as 0
     * at that point.
     */
    private static final long cipherKey = 5613536047405594672L;

    // Decrypts and caches the string at the given index; found by name through the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is derived from the caller's key with different constants from those used in
        // initStrings.
        long desKey = key ^ 0x4dL ^ 0x8ba60ce65fc3dc1L;
        // Entries stay null until first use, and later calls return the cached string without
        // decrypting again.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringsEight.decodeMessage("", (byte) 95, 66));
            }
            // The 64-bit key is split big-endian into 8 bytes: 0x0102030405060708 gives bytes 1
            // through 8 in order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // Decryption uses an all-zero 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; the decrypted bytes are read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
    private static final int defaultResult = 0 >>> 117 | 0 << ~117 + 1;
    /**
     * Like cipherKey, this and stringCount are constant expressions, so they are valid when
     * initStrings runs. An index at or beyond the array size throws ArrayIndexOutOfBoundsException
     * in a.
     */
    private static final int decodedCount = (4 >>> 128 | 4 << ~128 + 1) &~0;
    private static final int stringCount = 0x400 >>> 232 | 0x400 << ~232 + 1;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private static void initStrings() {
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[stringCount];
        try {
            // Derived from cipherKey by XOR, then split into DES key bytes the same way as in a.
            final long key = cipherKey ^ 0x8ba60ce65fc3dc1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop makes a single pass with i = 0, and the case 0 branch
            // fills the four encoded entries.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 1: {
                        encodedStrings[0] = CipherStringsNine.decodeValue("", (byte) 89, 70);
                        encodedStrings[1] = MessageStringsR.decodeValue("", (byte) 89, 65);
                        encodedStrings[2] = MessageStringsJ.decodeValue("", (byte) 89, 65);
                        encodedStrings[3] = DecoderFour.decodeValue("", (byte) 89, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherStringsEight.decodeEntry("", (byte) 89, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = DecoderOne.decodeValue("", (byte) 89, 70);
                        break;
                    }
                    case 0: {
                        encodedStrings[0] = DescriptorDecoder.decodeValue("", (byte) 89, 65);
                        encodedStrings[1] = DecoderSeven.decodeValue("", (byte) 89, 68);
                        encodedStrings[2] = CipherStringsFour.decodeValue("", (byte) 89, 69);
                        encodedStrings[3] = CipherStringsEight.decodeValue("", (byte) 89, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure escapes the static initializer, so a non-Error throwable surfaces as
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A holder that caches either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteCell {

        /**
         * Slots: 0 message tag, 1 bootstrap handle, 2 header tag, 3 header check, 4 error tag.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compareAndSet from null means the first writer wins, and racing threads all return
         * the one stored cell.
         */
        static CallSiteCell keep(int cell, Object constant, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(constant, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linking error is rethrown on every call, so a failed link fails the same
            // way each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            Object callsite;
            try {
                callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested type, and an exact match guarantees that the callers'
                // invokeExact accepts the target.
                if (!((CallSite) callsite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return callsite;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object value;
            try {
                // The bootstrap must take at least two parameters with Lookup first. The identity
                // handle for args[2] casts the result to that class, and a mismatch becomes a
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                value = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return value;
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already wrapped inside the exception is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the default; the later checks replace it with the
            // more specific error for the exception's type.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());

            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Each tag is resolved through a lazily linked call site cached in its own cell.
    private static String decryptMessageTag(int seed, long tagKey) {
        // invokeExact requires the call shape (int, long) returning String to match siteType
        // exactly, and site checks this when linking.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, tagKey);
        } catch (Throwable v3) {
            throw CallSiteCell.pass(v3);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by all four tag methods, so the bootstrap handle is looked up only
        // once.
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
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

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is a static method whose name comes from a byte array and whose type
            // comes from a parsed descriptor, adapted with asType to the requested type.
            return new MutableCallSite(lookup.findStatic(AntiBotHandler.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(CipherStringsFour.decodeDescriptor("", (byte) 107, 65), AntiBotHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A lookup failure is wrapped with the requested name and type in the message.
            throw new RuntimeException(DecoderNine.decodeMessage("", (byte) 107, 65) + name + CipherStringsOne.decodeMessage("", (byte) 107, 66) + type.toString(), e);
        }
    }

    private static String decryptHeaderTag(int seed, long tagKey) {
        // Slot 2, used once to compute HEADER_TAG.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, tagKey);
        } catch (Throwable v3) {
            throw CallSiteCell.pass(v3);
        }
    }

    private static String decryptHeaderCheck(int seed, long tagKey) {
        // Slot 3, linked on the first handshake check and reused afterwards.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, tagKey);
        } catch (Throwable v3) {
            throw CallSiteCell.pass(v3);
        }
    }

    private static String decryptErrorTag(int seed, long tagKey) {
        // Slot 4, reached only when decode logs an error.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, tagKey);
        } catch (Throwable v3) {
            throw CallSiteCell.pass(v3);
        }
    }
}
