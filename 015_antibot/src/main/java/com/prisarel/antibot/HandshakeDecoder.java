/*
 * Screens the first bytes of a Netty connection before later decoders see them. decode hands each
 * buffer to decodeFrame, which reads one leading byte. A 0x02 or 0xFE frame is either forwarded
 * whole as a retained duplicate, or discarded and the channel closed, as ConnectionChecker and,
 * for some 0xFE frames, checkHandshake decide. Any other leading byte removes this decoder from
 * the pipeline. Strings it compares or logs are resolved through call sites that lead to a(int,
 * long), which decrypts entries that initStrings stored in encryptedStrings; Linkage keeps those
 * call sites in a shared five-cell array so each is linked once.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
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

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the four final instance fields in declaration order:
 * state, validator, wrapBuffers, fallbackHandlerName; the static fields are not part of it.
 */
@RequiredArgsConstructor
public class HandshakeDecoder extends ByteToMessageDecoder {

    /**
     * Passed unchanged to the ConnectionChecker, which decides whether a 0x02 or 0xFE frame may
     * pass for this connection.
     */
    private final com.prisarel.antibot.AntiBotHandler4 state;
    private final com.prisarel.antibot.ConnectionChecker validator;
    /**
     * When true, each forwarded duplicate is wrapped in a RefCountedBuffer before being added to
     * the decoder output.
     */
    private final boolean wrapBuffers;
    /**
     * Name of a second pipeline handler to remove together with this decoder; null, or a name not
     * present in the pipeline, means only this decoder is removed.
     */
    @Nullable
    private final String fallbackHandlerName;
    /**
     * Assigned in the static block after initStrings has run, through the call site kept in
     * Linkage cell 2.
     */
    public static final String SERVER_NAME;
    private static final String PROTOCOL_TAG;
    /**
     * These static values are computed when the class initializes, before the static block below
     * runs. They feed the read limits of checkHandshake and readLengthPrefixedString and the index
     * and seed arguments of the link methods.
     */
    private static int separatorByte = (16777216 >>> 120 | 16777216 << -120) & ~0;
    private static int keyMaskA = Integer.reverse(-1073741824);
    private static long keyMaskB = Long.reverse(576460752303423488L);
    private static long keyPart = Long.reverse(3063010416690327433L);
    private static long keyHigh = Long.reverse(2486549664386903945L);
    private static int protocolMarker = 67108864 >>> 89 | 67108864 << -89;
    private static long keyLow = Long.reverse(2486549664386903945L);
    private static long checkValue = Long.reverse(576460752303423488L);
    private static long desSeed;
    private static int cacheSize = Integer.reverse(536870912);
    private static int stringCount = (268435456 >>> 218 | 268435456 << ~218 + 1) & ~0;
    /**
     * Ciphertexts that a(int, long) looks up by index; any index it is given must lie below
     * stringCount.
     */
    private static String[] encryptedStrings = new String[stringCount];
    /**
     * One slot per decrypted string, filled lazily by a(int, long); a null slot means that index
     * has not been decrypted yet.
     */
    private static String[] decryptedCache = new String[cacheSize];
    private static int minLength = Integer.reverse(0xc0000000);
    private static int maxLineLength = -1 & 256 >>> 0x3f | 256 << ~0x3f + 1;
    private static int headerLength = 8192 >>> 44 | 8192 << ~44 + 1;
    private static int prefixSkip = (268435456 >>> 124 | 268435456 << ~124 + 1) & ~0;
    private static int keyOffset = 0 >>> 0x39 | 0 << ~0x39 + 1;
    private static long keySeed = Long.reverse(3063010416690327433L);
    private static int emptyArgCount = 0 >>> 103 | 0 << ~103 + 1;
    private static int skipAfterName = Integer.reverse(-1073741824);
    private static int maxNameLength = Integer.reverse(1744830464);
    private static int markerConstant = Integer.reverse(0x80000000);
    private static int flagTrueMask = 0 >>> 0x3b | 0 << ~0x3b + 1;
    private static int emptyFlag = Integer.reverse(0) >> 0x00;
    private static int rejectFlag = -1 & 0 >>> 0xe7 | 0 << -0xe7;
    private static int emptyResult = Integer.reverse(0) << 0x00;
    private static int charWidth = Integer.reverse(0x40000000) << 0x00;
    private static int noMatchFlag = Integer.reverse(0) << 0x00;
    private static int invalidFlag = (0 >>> 231 | 0 << -231) & ~0;
    private static int endFlagMask = Integer.reverse(0x80000000) >> 0x00;
    private static int minTailLength = Integer.reverse(536870912);
    private static int tailSkip = 268435456 >>> 218 | 268435456 << -218;

    static {
        // Must run first: the two lookups below go through a(int, long), which reads
        // encryptedStrings, and these are populated only here.
        initStrings();
        // The seed is the XOR of two static longs; the call site stored in Linkage cell 0 turns
        // this pair into the string.
        PROTOCOL_TAG = linkProtocolTag(protocolMarker, keyHigh ^ keyMaskB);
        SERVER_NAME = linkServerName(keyMaskA, keyPart);
    }

    @Nullable
    private static String readLengthPrefixedString(ByteBuf buf, int maxLen) {
        // headerLength bytes must be readable before the length prefix is read; otherwise null is
        // returned and the reader index is left untouched.
        if (!buf.isReadable(headerLength)) return null;
        // readShort is signed and consumes two bytes. The count is multiplied by charWidth to give
        // a byte length, so a prefix of 5 requests 5 * charWidth bytes.
        int len = buf.readShort() * charWidth;
        // Zero, negative, over-limit or not-yet-arrived lengths all yield null. The prefix has
        // already been consumed by then, so callers treat null as a failed check rather than
        // retrying.
        if (len <= 0 || len > maxLen || !buf.isReadable(len)) return null;
        int index = buf.readerIndex();
        // Decodes in place from the current reader index as big-endian UTF-16; skipBytes then
        // moves past exactly the decoded bytes.
        String result = buf.toString(index, len, StandardCharsets.UTF_16BE);
        buf.skipBytes(len);
        return result;
    }

    /**
     * ByteToMessageDecoder calls this each time bytes arrive on the channel.
     */
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        try {
            decodeFrame(ctx, buf, out);
        } catch (Throwable t) {
            // Any Throwable from decodeFrame, including Errors, is logged here with a prefix from
            // Linkage cell 3 instead of propagating through the pipeline.
            Logger2.report(linkErrorPrefix(keyOffset, keySeed), t, new Object[emptyArgCount]);
        }
    }

    // Bootstrap for the call sites below; binds them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target's method type is parsed from a descriptor string and resolved with this
            // class's loader. The handle is then adapted with asType to the type the caller
            // requested, so argument and return conversions happen in the call site.
            MethodType resolvedType = MethodType.fromMethodDescriptorString(StringDecoderG.decodeD("", (byte) 96, 68), HandshakeDecoder.class.getClassLoader());
            MethodHandle handle = lookup.findStatic(
                    HandshakeDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    resolvedType
            );
            return new MutableCallSite(handle.asType(type));
        } catch (Exception ex) {
            // Any lookup or type failure becomes a RuntimeException whose message includes the
            // requested name and type, with the original exception as its cause.
            throw new RuntimeException(StringDecoderG.decodeD("", (byte) 96, 68) + name + StringDecoderH.decodeE("", (byte) 96, 69) + type.toString(), ex);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is turned into the 64-bit DES key material by XORing it with two fixed
        // constants.
        long deobfuscatedKey = seed ^ 0x10L ^ 0xc33a380079e130bdL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string directly.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderNine.decodeB("", (byte) 62, 66));
            }
            byte[] keyBytes = new byte[8]; //DES Size
            // Packs the key big-endian: for key material 0x0102030405060708, keyBytes becomes 01
            // 02 03 04 05 06 07 08. Byte 0 is written here, and the loop starts at 7 ^ 6, which is
            // 1.
            keyBytes[0] = (byte) (deobfuscatedKey >>> 56);
            for (int i = 7 ^ 6; i < 8; i++) keyBytes[i] = (byte) (deobfuscatedKey << i * 8 >>> 56);
            // Decrypts with an all-zero eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored ciphertext is Base64 text; its decrypted bytes are read as UTF-8 and
            // cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static boolean checkHandshake(ByteBuf buf) {
        // Each early exit returns the truth of a static int flag being non-zero, so the outcome of
        // every case is set by those fields, not by literal booleans.
        if (!buf.isReadable()) return emptyResult != 0;
        // Bytes before the first string are skipped without inspection; the caller has already
        // consumed the leading 0xFE and the sub-byte.
        buf.skipBytes(prefixSkip);
        String marker = readLengthPrefixedString(buf, maxNameLength);
        // The first string must equal the marker resolved through Linkage cell 4. A null from
        // readLengthPrefixedString fails this comparison as well.
        if (!linkMarker(markerConstant, keyLow ^ checkValue).equals(marker)) return noMatchFlag != 0;
        if (!buf.isReadable(minLength)) return emptyFlag != 0;
        buf.skipBytes(skipAfterName);
        // The second string is only length-checked against maxLineLength; its content is not
        // compared.
        if (readLengthPrefixedString(buf, maxLineLength) == null) return invalidFlag != 0;
        if (!buf.isReadable(minTailLength)) return 0 != rejectFlag;
        buf.skipBytes(tailSkip);
        // The final result depends on whether any bytes remain after tailSkip.
        return buf.isReadable() ? (flagTrueMask & 1) != 0 : (endFlagMask & 1) != 0;
    }

    private void decodeFrame(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        Channel channel = ctx.channel();
        // Bytes arriving for a closed channel are dropped so they do not accumulate in the
        // decoder.
        if (!channel.isActive()) {
            buf.skipBytes(buf.readableBytes());
            return;
        }
        if (!buf.isReadable()) return;
        // The mark sits on the leading byte, so every resetReaderIndex below rewinds to include it
        // in what is forwarded or left behind.
        buf.markReaderIndex();
        int opcode = buf.readUnsignedByte();
        switch (opcode) {
            case 0x02:
                // A lone 0x02 with nothing after it breaks out of the switch and takes the same
                // path as an unknown first byte.
                if (buf.isReadable()) {
                    if (validator.isPlainAllowed(this.state)) {
                        buf.resetReaderIndex();
                        // retain raises the shared reference count before duplicate shares the
                        // same memory with independent indices. The duplicate stays valid after
                        // ByteToMessageDecoder releases its own buffer.
                        ByteBuf slice = buf.retain().duplicate();
                        out.add(wrapBuffers ? new RefCountedBuffer(slice) : slice);
                        // Skipping everything marks the bytes as consumed, so the decoder does not
                        // pass the same bytes to decode again.
                        buf.skipBytes(buf.readableBytes()); // Consume all
                    } else {
                        buf.skipBytes(buf.readableBytes());
                        // A rejected frame is discarded and the connection closed without anything
                        // reaching later handlers.
                        ctx.close();
                    }
                    return;
                }
                break;
            case 0xFE:
                if (validator.isLegacyAllowed(this.state)) {
                    // Any payload after 0xFE must pass checkHandshake.
                    if (buf.isReadable()) {
                        int sub = buf.readUnsignedByte();
                        // If the byte after 0xFE equals separatorByte, the handshake check applies
                        // only when more bytes follow. With any other byte, checkHandshake always
                        // runs on what remains, even if nothing does.
                        if (sub == separatorByte) {
                            if (buf.isReadable()) {
                                if (!checkHandshake(buf)) {
                                    buf.skipBytes(buf.readableBytes());
                                    ctx.close();
                                    return;
                                }
                            }
                        } else if (!checkHandshake(buf)) {
                            buf.skipBytes(buf.readableBytes());
                            ctx.close();
                            return;
                        }
                        // On success the whole frame, starting at the 0xFE, is forwarded rather
                        // than just the checked part.
                        buf.resetReaderIndex();
                        ByteBuf slice = buf.retain().duplicate();
                        out.add(wrapBuffers ? new RefCountedBuffer(slice) : slice);
                        buf.skipBytes(buf.readableBytes());
                    } else {
                        // Just 0xFE
                        buf.resetReaderIndex();
                        ByteBuf slice = buf.retain().duplicate();
                        out.add(wrapBuffers ? new RefCountedBuffer(slice) : slice);
                        buf.skipBytes(buf.readableBytes());
                    }
                } else {
                    buf.skipBytes(buf.readableBytes());
                    ctx.close();
                }
                return;
        }
        // Any other first byte: remove this decoder and the optional fallback handler
        buf.resetReaderIndex();
        // Because the reader index was reset, the leading byte and everything after it stay unread
        // in the buffer when this decoder leaves the pipeline.
        ctx.pipeline().remove(this);
        if (fallbackHandlerName != null) {
            ChannelHandler nextHandler = ctx.pipeline().get(fallbackHandlerName);
            if (nextHandler != null) {
                ctx.pipeline().remove(nextHandler);
            }
        }
    }

    private static void initStrings() {
        try {
            // The seed is XORed with the same constant that a(int, long) applies, and the eight
            // key bytes are packed big-endian the same way.
            desSeed = -7928687837380116156L;
            long k = desSeed ^ 0xc33a380079e130bdL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            kb[0] = (byte)(k >>> 56);
            for(int i=1; i<8; i++) kb[i] = (byte)(k << (i*8) >>> 56);
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            for(int i=0; i<1; i++) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA.decodeB("", (byte)19, 66);
                        encryptedStrings[1] = StringDecoderA.decodeA("", (byte)19, 65);
                        encryptedStrings[2] = StringDecoderE.decodeE("", (byte)19, 69);
                        encryptedStrings[3] = StringDecoderD2.decodeC("", (byte)19, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderNine.decodeE("", (byte)19, 69);
                        encryptedStrings[1] = StringDecoderB2.decodeA("", (byte)19, 65);
                        encryptedStrings[2] = StringDecoderD.decodeC("", (byte)19, 67);
                        encryptedStrings[3] = StringDecoderC.decodeF("", (byte)19, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.decodeF("", (byte)19, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB.decodeB("", (byte)19, 66);
                        break;
                }
            }
        } catch (Throwable u) {
            // Any failure, checked or not, leaves the static initializer through rethrowUnchecked
            // without being wrapped here.
            throw HandshakeDecoder.rethrowUnchecked(u);
        }
    }

    /**
     * The cast to T is erased at runtime, so a checked exception is thrown without being declared;
     * the RuntimeException return type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkProtocolTag(int value, long value2) {
        // Cell 0 caches either the linked call site or the LinkageError from linking, so linking
        // is attempted only once and a failure is rethrown the same way on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires exactly an int and a long argument and a String result, which
            // is why the arguments are typed and the result is cast to String.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(value, value2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by cells 0, 2, 3 and 4, so the reflective lookup
     * happens once.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HandshakeDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted into the matching LinkageError before
                // being cached, so callers only ever see LinkageErrors from get.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same single-link pattern as linkProtocolTag, using cell 2.
     */
    private static String linkServerName(int value, long value2) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(value, value2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same single-link pattern, using cell 3; its string prefixes the log entry in decode.
     */
    private static String linkErrorPrefix(int value, long value2) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(value, value2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same single-link pattern, using cell 4; its string is the marker checkHandshake compares
     * against.
     */
    private static String linkMarker(int value, long value2) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(value, value2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static final class Linkage {
        /**
         * Five cells indexed by fixed numbers: 0, 2, 3 and 4 hold call sites and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store a value. Reading the cell back
            // afterwards means a thread that lost a race uses the winner's entry, so all threads
            // share one call site per cell.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            // Holds either a value or a stored error, so a cached linkage failure is rethrown each
            // time the entry is read.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    // arguments[2] is the requested MethodType; a call site whose target has any
                    // other type is rejected with WrongMethodTypeException.
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) return made;
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Only bootstrap handles taking at least two parameters, the first a Lookup, are
                // accepted. The result is passed through an identity handle for the class in
                // arguments[2], which converts it to that type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned as is. Otherwise
            // IncompatibleClassChangeError is the default, replaced by the more specific error for
            // access, method or field failures.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the underlying cause when one exists, otherwise the
            // reflective exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrowUnchecked, used by the link methods to rethrow whatever
         * the invoked call site threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
