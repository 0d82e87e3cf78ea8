/*
 * Screens the first bytes of a new connection for two old handshake forms, identified by a leading
 * byte of 2 or 254, and lets the session validator decide whether each may go on. An accepted
 * frame is passed downstream whole, optionally wrapped, while a refused or malformed one is
 * dropped and the channel closed. Any other first byte makes the decoder remove itself, and the
 * named fallback handler if present, so later handlers see the untouched stream. Message strings
 * come from an encrypted table decrypted on first use through cached method-handle call sites.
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

/**
 * Runs once per channel: each accepted or refused frame consumes every readable byte, and any
 * other first byte removes this decoder from the pipeline.
 */
public class PacketFrameDecoder2 extends ByteToMessageDecoder {

    /**
     * First-byte values that select the two screened handshake forms in handleFrame.
     */
    private static final int indicatorInvalidToken = 2;
    private static final int indicatorValidToken = 254;

    /**
     * Each int here is a constant made by bit rotation or Integer.reverse; for example headerSkip
     * shifts 16384 right by 142 mod 32 = 14, giving 1, and left by -142 mod 32 = 18, which
     * overflows to 0, so it is 1.
     */
    private static int seedA = (0 >>> 251 | 0 << -251) & ~0;
    private static long keyHighA = Long.reverse(9147802088699369034L);
    private static long keyHighB = Long.reverse(4323455642275676160L);
    private static int flagC = 0 >>> 127 | 0 << -127;
    private static int headerSkip = 16384 >>> 142 | 16384 << -142;
    private static int lengthTagA = Integer.reverse(Integer.MIN_VALUE);
    private static int flagA = Integer.reverse(0);
    private static int handshakeMinLength = 12 >>> 130 | 12 << -130;
    private static int flagG = Integer.reverse(0);
    private static int skipLength = Integer.reverse(-1073741824);
    private static int maxLength = (131072 >>> 104 | 131072 << ~104 + 1) & ~0;
    private static int flagB = (0 >>> 107 | 0 << ~107 + 1) & ~0;
    private static int lengthLimit = (16384 >>> 172 | 16384 << -172) & ~0;
    private static int flagF = Integer.reverse(0);
    private static int skipCount = (512 >>> 167 | 512 << -167) & ~0;
    private static int flagE = (256 >>> 8 | 256 << -8) & ~0;
    private static int flagD = Integer.reverse(0);
    private static int minBodyLength = 262144 >>> 209 | 262144 << -209;
    private static int lengthMultiplier = (32768 >>> 78 | 32768 << -78) & ~0;
    /**
     * Integer.reverse moves bit 29 to bit 2, so both string tables get four slots, one per index
     * in use: 0, 1, 2 and 3.
     */
    private static int cacheSize = Integer.reverse(536870912);
    private static int sizeLimit = 8388608 >>> 181 | 8388608 << ~181 + 1;
    private static int sizeHint = Integer.reverse(1073741824);
    private static long keyHighC = Long.reverse(9147802088699369034L);
    private static long keyMaskLow = Long.reverse(4323455642275676160L);
    private static int tagMaskHigh = Integer.reverse(-1073741824);
    private static int tagMaskLow = Integer.reverse(-1);
    private static long keyLow = Long.reverse(4824346446423692874L);
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that string has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        // The arrays must exist before initEncryptedStrings runs, and cacheSize and sizeLimit must
        // already be set, which is why this block follows their declarations.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[sizeLimit];
        initEncryptedStrings();
    }

    /**
     * Declared without an initializer, so the value initEncryptedStrings stores in it from the
     * earlier static block is not reset here.
     */
    private static long cipherKey;
    private static long expectedKey = Long.reverse(4824346446423692874L);
    private static int maxTagLength = Integer.reverse(1744830464);
    /**
     * Integer.reverse(MIN_VALUE) moves the sign bit to bit 0, so the marker compared in
     * handleFrame is 1.
     */
    private static int frameMarker = Integer.reverse(Integer.MIN_VALUE);

    private static final String internalTag;
    public static final String versionTag;

    static {
        // sizeHint reverses bit 30 to bit 1, giving index 2; the next line uses index 3, since 3 &
        // -1 is 3.
        internalTag = linkStringA(sizeHint, keyHighC ^ keyMaskLow);
        versionTag = linkStringB(tagMaskHigh & tagMaskLow, keyLow);
    }

    /**
     * When true, forwarded buffers are wrapped in ReferenceCountedBuffer before being added to the
     * output list.
     */
    private final boolean wrapFrames;
    private final ProxyAwareHandler session;
    private final SessionValidator validator;
    /**
     * Name of a pipeline handler removed together with this decoder when the stream is left to the
     * rest of the pipeline; null skips that step.
     */
    @Nullable
    private final String fallbackHandlerName;

    public PacketFrameDecoder2(ProxyAwareHandler session, SessionValidator validator, boolean wrapFrames, @Nullable String fallbackHandlerName) {
        this.session = session;
        this.validator = validator;
        this.wrapFrames = wrapFrames;
        this.fallbackHandlerName = fallbackHandlerName;
    }

    /**
     * Every error from handleFrame is reported here and not rethrown, so it never reaches the
     * pipeline's exception handling.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            handleFrame(ctx, in, out);
        } catch (Throwable throwable) {
            ErrorReporter.report(linkStringD(seedA, keyHighA ^ keyHighB), throwable);
        }
    }

    /**
     * Reads at most one leading byte to choose a path and then either forwards the whole frame,
     * closes the channel, or hands the stream on by removing itself.
     */
    private void handleFrame(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // A closed channel's bytes are discarded so ByteToMessageDecoder does not call decode
        // again with the same data.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }
        if (!in.isReadable()) {
            return;
        }
        // The mark lets every accept path, and the hand-off at the end, rewind to the first byte
        // so nothing read while classifying is lost.
        in.markReaderIndex();

        switch (in.readUnsignedByte()) {
            case indicatorInvalidToken: {
                // A lone 2 byte is not enough to decide; break falls through to the hand-off below
                // instead of closing.
                if (in.isReadable()) {
                    boolean allow = validator.allowLegacyLogin(session);
                    if (!allow) {
                        in.skipBytes(in.readableBytes());
                        ctx.close();
                    } else {
                        in.resetReaderIndex();
                        // retain keeps the shared memory alive after the decoder releases its
                        // cumulation, and duplicate gives the forwarded view its own indices
                        // starting at the reset position.
                        ByteBuf slice = in.retain().duplicate();
                        out.add(wrapFrames ? new ReferenceCountedBuffer(slice) : slice);
                        // Skipping everything marks the input as consumed; Netty's decode loop
                        // raises a DecoderException if a message is produced without reading any
                        // input.
                        in.skipBytes(in.readableBytes());
                    }
                    return;
                }
                break;
            }

            case indicatorValidToken: {
                boolean allow = validator.allowLegacyPing(session);
                if (!allow) {
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                } else {
                    // Accepted if only the 254 byte arrived, or the next byte is 1 with nothing
                    // after it, or the bytes after that second byte form a valid handshake; the
                    // second byte is consumed whatever its value, so isValidHandshake starts after
                    // it.
                    if (!in.isReadable() || in.readUnsignedByte() == frameMarker && !in.isReadable() || isValidHandshake(in)) {
                        in.resetReaderIndex();
                        ByteBuf slice = in.retain().duplicate();
                        out.add(wrapFrames ? new ReferenceCountedBuffer(slice) : slice);
                        in.skipBytes(in.readableBytes());
                    } else {
                        in.skipBytes(in.readableBytes());
                        ctx.close();
                        return;
                    }

                }
                return;
            }
        }

        // Unknown first bytes land here: the reader is rewound so the bytes stay unread when the
        // decoder leaves the pipeline.
        in.resetReaderIndex();
        // Once removed, ByteToMessageDecoder passes its remaining buffered bytes to the next
        // handler.
        ctx.pipeline().remove(this);
        if (fallbackHandlerName != null) {
            ChannelHandler fallbackHandler = ctx.pipeline().get(fallbackHandlerName);
            if (fallbackHandler != null) ctx.pipeline().remove(fallbackHandler);
        }
    }

    private static boolean isValidHandshake(ByteBuf in) {
        // All flags except flagE evaluate to 0, so every early exit returns false and only the
        // final empty-buffer check can return true.
        if (!in.isReadable()) return flagC != 0;

        // With the computed values the layout is: skip 1 byte, a tag of at most 22 bytes that must
        // equal string 1, at least 3 bytes then skip 3, a version string of at most 512 bytes, at
        // least 4 bytes then skip 4.
        in.skipBytes(headerSkip);
        String tag = readLengthPrefixedString(in, maxTagLength);
        if (!linkStringC(lengthTagA, expectedKey).equals(tag)) return flagA != 0;
        if (!in.isReadable(handshakeMinLength)) return flagG != 0;

        in.skipBytes(skipLength);
        String version = readLengthPrefixedString(in, maxLength);
        if (version == null) return flagB != 0;
        if (!in.isReadable(lengthLimit)) return flagF != 0;

        in.skipBytes(skipCount);
        // flagE is 256 rotated right by 8, which is 1, so a frame that ends exactly here is
        // accepted; flagD is 0, so trailing bytes reject it.
        if (!in.isReadable()) return (flagE & 1) != 0;
        return (flagD & 1) != 0;
    }

    @Nullable
    private static String readLengthPrefixedString(ByteBuf in, int maxLength) {
        // minBodyLength is 2, the size of the length prefix itself.
        if (!in.isReadable(minBodyLength)) return null;
        // The prefix counts UTF-16 units and lengthMultiplier is 2, so a prefix of 11 gives 22
        // bytes; readShort is signed, so prefixes of 0x8000 and above turn negative and are
        // rejected below.
        int length = in.readShort() * lengthMultiplier;
        // On null the two prefix bytes have already been read, but callers only return false after
        // a null.
        if (length <= 0 || length > maxLength || !in.isReadable(length)) return null;

        // toString reads without moving the reader index, so the skip on the next line is what
        // consumes the string bytes.
        String value = in.toString(in.readerIndex(), length, StandardCharsets.UTF_16BE);
        in.skipBytes(length);
        return value;
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketFrameDecoder2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 55, 66),
                            PacketFrameDecoder2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message concatenates the requested name and call-site type between decrypted
            // fragments.
            throw new RuntimeException(BootstrapErrorText.decipher("", (byte) 55, 67) + name
                    + BootstrapErrorSuffix.unmask("", (byte) 55, 69) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // a and initEncryptedStrings mask their keys differently; here the extra XOR with 0x3c is
        // applied before the cached check, so each slot is decrypted with the key the caller
        // passes the first time.
        long derivedKey = key ^ 0x3cL ^ 0x8fdceef7ba43d082L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 123, 66));
            }
            // The long is split big-endian into eight bytes: byte i is (derivedKey << 8i) >>> 56,
            // so for i = 1 the top byte is shifted out and the second byte ends up in the low
            // eight bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; its decoded bytes are decrypted and read as UTF-8,
            // then stored so later calls skip the cipher.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Fills the table of encrypted strings.
    private static void initEncryptedStrings() {
        try {
            // Stored in the static field so it survives the later cipherKey declaration, which has
            // no initializer.
            cipherKey = 5938278863860780926L;
            long key = cipherKey ^ 0x8fdceef7ba43d082L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With rounds fixed at 1 the loop runs once, so only case 0 assigns table entries.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = MessageStrings.unmask("", (byte) 67, 69);
                        encryptedStrings[1] = LabelStrings.decipher("", (byte) 67, 67);
                        encryptedStrings[2] = ConstantStrings.decipher("", (byte) 67, 67);
                        encryptedStrings[3] = ResourceStrings.decipher("", (byte) 67, 67);
                        break;

                    case 1:
                        encryptedStrings[0] = ResourceStrings.unmask("", (byte) 67, 69);
                        encryptedStrings[1] = LabelStrings.decode("", (byte) 67, 66);
                        encryptedStrings[2] = PayloadStrings.decode("", (byte) 67, 66);
                        encryptedStrings[3] = CipherTextStrings.unmask("", (byte) 67, 69);
                        break;

                    case 2:
                        encryptedStrings[0] = CipherTextStrings.unmask("", (byte) 67, 69);
                        break;

                    case 4:
                        encryptedStrings[0] = CipherTextStrings.unmask("", (byte) 67, 69);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, checked or not, so a broken table fails class
            // initialization.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, letting a checked Throwable leave a method that
     * declares none.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkStringA(int index, long key) {
        // Cell 0 belongs to linkStringA alone; linkStringB, C and D use cells 2, 3 and 4, and cell
        // 1 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Binds a call site through the bootstrap handle with the (int, long) to String
                // type; a linking failure is cached instead, so later calls rethrow the same
                // error.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument and return types to match siteType exactly, which
            // Linkage.site checks before the site is cached.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows the target's exceptions unchanged, including the checked cipher exceptions
            // from a.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the signature from bootstrapType and caches it,
     * or the error, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketFrameDecoder2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into the matching LinkageError so
                // Linkage can store and rethrow them.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: lookup, name and method type in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type shared by all four link methods: an int index and a long key returning a
     * String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkStringA, using cell 2.
     */
    private static String linkStringB(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern as linkStringA, using cell 3; its result is the tag that isValidHandshake
     * compares against.
     */
    private static String linkStringC(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern as linkStringA, using cell 4; decode calls it when reporting errors.
     */
    private static String linkStringD(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and bootstrap handles, or the error raised while linking them.
    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 for the string call sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored entry wins; a thread that loses the race gets the entry
            // already stored, so every caller sees the same site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached linking error is thrown on every access, not only the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals the requested type, the
                // third argument; an Error passes through as is and any other throwable is wrapped
                // in BootstrapMethodError.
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

        /**
         * Validates that the bootstrap takes a Lookup first and at least two parameters, then
         * passes its result through an identity handle for the class given as the third argument,
         * which checks the result against that class.
         */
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
            // An existing LinkageError cause is returned as is; otherwise the error type follows
            // the exception, with the checks below overriding the IncompatibleClassChangeError
            // default.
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
            // Keeps the underlying cause when there is one, else the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the link methods to pass through the
         * target's exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
