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

import lombok.Generated;

public class HandshakeDecoder extends ByteToMessageDecoder {

    public static final String LABEL_SECONDARY;
    private static final String LABEL_PRIMARY;
    private final ConnectionGuardHandler2 session;
    private final AntiBotChecker verifier;
    private final boolean wrapWithBuffer;
    @Nullable
    private final String fallbackHandlerName;

    private static int errorSiteIndex;
    private static long cipherKeyHigh;
    private static long cipherKeyLow;
    private static int emptyArgCount;
    private static int returnIfEmpty;
    private static int headerSkip;
    private static int maxStringLength;
    private static int hashKeyHigh;
    private static long hostHashHigh;
    private static long hostHashLow;
    private static int returnIfNoHost;
    private static int minBodyLength;
    private static int returnIfNoPort;
    private static int nameLengthSkip;
    private static int maxNameLength;
    private static int returnIfNoName;
    private static int minTailLength;
    private static int returnIfShort;
    private static int tailSkip;
    private static int flagsBitA;
    private static int flagsBitB;
    private static int minFrameLength;
    private static int lengthUnit;
    private static int decodedCacheSize;
    private static int encodedCount;
    private static int siteIndex;
    private static int siteMask;
    private static long tokenHigh;
    private static int logSiteIndex;
    private static int logSiteMask;
    private static long tokenLow;
    private static int expectedMarker = Integer.reverse(Integer.MIN_VALUE);
    private static long keySeed;

    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        errorSiteIndex = (0 >>> 190 | 0 << ~190 + 1) & ~0;
        cipherKeyHigh = Long.reverse(-4587990302169865621L);
        cipherKeyLow = Long.reverse(1585267068834414592L);
        emptyArgCount = (0 >>> 203 | 0 << ~203 + 1) & ~0;
        returnIfEmpty = Integer.reverse(0);
        headerSkip = Integer.reverse(Integer.MIN_VALUE);
        maxStringLength = (11264 >>> 73 | 11264 << -73) & ~0;
        hashKeyHigh = 32768 >>> 47 | 32768 << ~47 + 1;
        hostHashHigh = Long.reverse(-4587990302169865621L);
        hostHashLow = Long.reverse(1585267068834414592L);
        returnIfNoHost = (0 >>> 215 | 0 << ~215 + 1) & ~0;
        minBodyLength = Integer.reverse(-1073741824);
        returnIfNoPort = (0 >>> 113 | 0 << -113) & ~0;
        nameLengthSkip = Integer.reverse(-1073741824);
        maxNameLength = (131072 >>> 168 | 131072 << -168) & ~0;
        returnIfNoName = (0 >>> 53 | 0 << -53) & ~0;
        minTailLength = Integer.reverse(536870912);
        returnIfShort = Integer.reverse(0);
        tailSkip = (64 >>> 132 | 64 << -132) & ~0;
        flagsBitA = (16777216 >>> 56 | 16777216 << ~56 + 1) & ~0;
        flagsBitB = Integer.reverse(0);
        minFrameLength = (8388608 >>> 118 | 8388608 << ~118 + 1) & ~0;
        lengthUnit = 4 >>> 97 | 4 << ~97 + 1;
        decodedCacheSize = (131072 >>> 239 | 131072 << -239) & ~0;
        encodedCount = 4194304 >>> 212 | 4194304 << -212;
        siteIndex = (16384 >>> 109 | 16384 << ~109 + 1) & ~0;
        siteMask = (-1 >>> 233 | -1 << ~233 + 1) & ~0;
        tokenHigh = Long.reverse(-3002723233335451029L);
        logSiteIndex = 96 >>> 133 | 96 << ~133 + 1;
        logSiteMask = Integer.reverse(-1);
        tokenLow = Long.reverse(-3002723233335451029L);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        LABEL_PRIMARY = decryptSite0(siteIndex & siteMask, tokenHigh);
        LABEL_SECONDARY = decryptSite1(logSiteIndex & logSiteMask, tokenLow);
    }

    private static void initEncodedStrings() {
        try {
            keySeed = -3006614017789384189L;
            long key = keySeed ^ 0xc61efaa32e178841L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // mode 2 is decryption
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int sectionCount = 1;
            for (int section = 0; section < sectionCount; section++) {
                switch (section) {
                    case 0:
                        encodedStrings[0] = StringDecoder01.decodeBeta("",
                                (byte) 23, 66);
                        encodedStrings[1] = StringDecoder02.decodeDelta("",
                                (byte) 23, 68);
                        encodedStrings[2] = StringDecoder03.decodeGamma("",
                                (byte) 23, 67);
                        encodedStrings[3] = StringDecoder02.decodeEpsilon("",
                                (byte) 23, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder05.decodeGamma("",
                                (byte) 23, 67);
                        encodedStrings[1] = StringDecoder03.decodeBeta("",
                                (byte) 23, 66);
                        encodedStrings[2] = StringDecoder06.decodeAlpha("",
                                (byte) 23, 65);
                        encodedStrings[3] = StringDecoder07.decodeZeta("",
                                (byte) 23, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder08.decodeZeta("",
                                (byte) 23, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder01.decodeBeta("",
                                (byte) 23, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> list) {
        try {
            handleFrame(ctx, buf, list);
        } catch (Throwable throwable) {
            ConsoleLogger.error(decryptSite2(errorSiteIndex, cipherKeyHigh ^ cipherKeyLow), throwable, new Object[emptyArgCount]);
        }
    }

    private void handleFrame(ChannelHandlerContext ctx, ByteBuf buf, List<Object> list) {
        if (!ctx.channel().isActive()) {
            buf.skipBytes(buf.readableBytes());
            return;
        }

        if (!buf.isReadable()) {
            return;
        }

        buf.markReaderIndex();
        int packetId = buf.readUnsignedByte();
        switch (packetId) {
            case 2: {
                if (buf.isReadable()) {
                    if (!verifier.allowsHandshake(session)) {
                        buf.skipBytes(buf.readableBytes());
                        ctx.close();
                    } else {
                        buf.resetReaderIndex();
                        ByteBuf retained = buf.retain().duplicate();
                        list.add(wrapWithBuffer ? new PacketWrapper2(retained) : retained);
                        buf.skipBytes(buf.readableBytes());
                    }
                    return;
                }
                break;
            }
            case 254: {
                if (!verifier.allowsPing(session)) {
                    buf.skipBytes(buf.readableBytes());
                    ctx.close();
                    return;
                }
                if (buf.isReadable()
                        && (buf.readUnsignedByte() != expectedMarker || buf.isReadable())
                        && !checkHandshake(buf)) {
                    buf.skipBytes(buf.readableBytes());
                    ctx.close();
                    return;
                }
                buf.resetReaderIndex();
                ByteBuf retained = buf.retain().duplicate();
                list.add(wrapWithBuffer ? new PacketWrapper2(retained) : retained);
                buf.skipBytes(buf.readableBytes());
                return;
            }
            default:
                break;
        }
        // not handled here: remove this decoder and the optional fallback handler from the pipeline
        buf.resetReaderIndex();
        ctx.pipeline().remove(this);
        if (fallbackHandlerName != null) {
            ChannelHandler fallbackHandler = ctx.pipeline().get(fallbackHandlerName);
            if (fallbackHandler != null) {
                ctx.pipeline().remove(fallbackHandler);
            }
        }
    }

    @Nullable
    private static String readBoundedString(ByteBuf buf, int maxLength) {
        if (!buf.isReadable(minFrameLength)) {
            return null;
        }
        int length = buf.readShort() * lengthUnit;
        if (length <= 0 || length > maxLength || !buf.isReadable(length)) {
            return null;
        }
        String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_16BE);
        buf.skipBytes(length);
        return value;
    }

    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(HandshakeDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder09.decodeAlpha("",
                    (byte) 1, 65), HandshakeDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder10.decodeZeta("",
                    (byte) 1, 70) + name + StringDecoder07.decodeBeta("", (byte) 1, 66)
                    + type.toString(), e);
        }
    }

    private static boolean checkHandshake(ByteBuf buf) {
        if (!buf.isReadable()) {
            return returnIfEmpty != 0;
        }
        buf.skipBytes(headerSkip);

        String host = readBoundedString(buf, maxStringLength);
        if (!decryptSite3(hashKeyHigh, hostHashHigh ^ hostHashLow).equals(host)) {
            return returnIfNoHost != 0;
        }
        if (!buf.isReadable(minBodyLength)) {
            return returnIfNoPort != 0;
        }

        buf.skipBytes(nameLengthSkip);
        if (readBoundedString(buf, maxNameLength) == null) {
            return returnIfNoName != 0;
        }
        if (!buf.isReadable(minTailLength)) {
            return returnIfShort != 0;
        }

        buf.skipBytes(tailSkip);
        if (!buf.isReadable()) {
            return (flagsBitA & 1) != 0;
        }
        return (flagsBitB & 1) != 0;
    }

    // Decrypts and caches an entry of the encoded string table with a DES key derived from the seed
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x68L ^ 0xc61efaa32e178841L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder04.decodeAlpha("", (byte) 87, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Generated
    public HandshakeDecoder(ConnectionGuardHandler2 session, AntiBotChecker verifier, boolean wrapWithBuffer,
            @Nullable String fallbackHandlerName) {
        this.session = session;
        this.verifier = verifier;
        this.wrapWithBuffer = wrapWithBuffer;
        this.fallbackHandlerName = fallbackHandlerName;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(HandshakeDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ...args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))       throw new ClassCastException();
                if (!((CallSite) site).getTarget()
                                      .type()
                                      .equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ...args) {
            try {
                if (bootstrap.type()
                             .parameterCount() < 2
                                             || bootstrap.type()
                                                         .parameterType(0)
                                                 != MethodHandles.Lookup.class)
                                                                                throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2])
                                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                                                err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                                                err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                                                err = new NoSuchFieldError(ex.getMessage());
            err.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
            throw (T) thr;
        }
    }
}
