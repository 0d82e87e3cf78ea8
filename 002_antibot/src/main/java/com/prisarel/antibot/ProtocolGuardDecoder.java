/*
 * Screens the first bytes of each inbound Netty connection: a leading 0x02 or 0xFE byte is held to
 * per-channel permission checks, and anything else makes the decoder step aside. handlePacket
 * reads the first byte; accepted packets are passed on whole as a retained duplicate, and refused
 * ones are drained and the channel closed. For 0xFE, isValidHandshake walks a fixed layout of
 * skips and bounded UTF-16BE strings, one of which must equal a decrypted marker. Constant strings
 * come from a static table that a() decrypts lazily by index through per-slot MutableCallSites
 * cached in CallSiteLinkage.cells, so the static initializer must fill that table before any
 * decodeX helper runs.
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

public class ProtocolGuardDecoder extends ByteToMessageDecoder {

    private static int sizeI;
    private static long emptyArgCount;
    private static int noClassArgCount;
    /**
     * Plaintext cache indexed like encryptedStrings; a() fills a slot on first use and returns the
     * cached value after that.
     */
    private static String[] decodedStrings;
    private static int maskW;
    private static int seedX;
    /**
     * When 0xFE is followed by exactly this byte and nothing more, the ping is accepted without
     * isValidHandshake.
     */
    private static int markerByte = 1;
    private static int shiftAc;
    private static int seedO;
    private static int shiftP;
    private static int seedR;
    private static long shiftK;
    private static long seedD;
    private static long seedAe;
    private static int maskY;
    private static int sixValue;
    private static int maskQ;
    private static int maskF;
    private static int seedAa;
    private static int zeroE;
    private static int seedM;
    private static int maskL;
    private static int maskV;
    private static int seedG;
    private static int zeroJ;
    private static int seedS;
    private static int seedH;
    private static int maxNameLength;
    private static int encodedStrings;
    private static int maskZ;
    /**
     * Base64 ciphertexts filled by initStringTable; a(index, seed) decrypts entry index into
     * decodedStrings.
     */
    private static String[] encryptedStrings;
    private static long seedAd;
    public static final String fieldNameA;
    private static final String fieldNameB;
    private static long cipherKey;
    /**
     * Asked for isHandshakeAllowed and isPingAllowed with channelSession; a false answer drains
     * and closes the channel.
     */
    private final ConnectionGuard2 session;
    private final NettyAttributes channelSession;
    /**
     * When true, each forwarded duplicate is wrapped in ReferenceCountedBuffer before going into
     * out.
     */
    private final boolean wrapBuffers;
    @Nullable
    private final String fallbackHandlerName;

    static {
        // Each "x >>> n | x << -n" (or "<< ~n + 1") is a 32-bit right rotation, since int shifts
        // use only the low five bits of the distance; for example 128 rotated right by 135 (7 mod
        // 32) gives 1.
        encodedStrings = 0 >>> 16 | 0 << -16;
        seedD = Long.reverse(-2180776032143039900L);
        zeroE = Integer.reverse(0);
        maskF = 0 >>> 9 | 0 << -9;
        seedG = Integer.reverse(Integer.MIN_VALUE);
        seedH = (92274688 >>> 22 | 92274688 << -22) & ~0;
        sizeI = (128 >>> 135 | 128 << ~135 + 1) & ~0;
        zeroJ = -1 >>> 60 | -1 << ~60 + 1;
        shiftK = Long.reverse(-2180776032143039900L);
        maskL = Integer.reverse(0);
        seedM = Integer.reverse(-1073741824);
        sixValue = 0 >>> 29 | 0 << -29;
        seedO = 50331648 >>> 152 | 50331648 << ~152 + 1;
        shiftP = 1048576 >>> 235 | 1048576 << ~235 + 1;
        maskQ = Integer.reverse(0);
        seedR = (8 >>> 129 | 8 << -129) & ~0;
        seedS = Integer.reverse(0);
        maxNameLength = (65536 >>> 142 | 65536 << -142) & ~0;
        noClassArgCount = 32768 >>> 79 | 32768 << -79;
        maskV = (0 >>> 72 | 0 << -72) & ~0;
        maskW = 131072 >>> 240 | 131072 << -240;
        seedX = Integer.reverse(1073741824);
        maskY = 262144 >>> 144 | 262144 << ~144 + 1;
        maskZ = 2097152 >>> 211 | 2097152 << ~211 + 1;
        seedAa = Integer.reverse(1073741824);
        emptyArgCount = Long.reverse(-2180776032143039900L);
        shiftAc = 3145728 >>> 84 | 3145728 << -84;
        seedAd = Long.reverse(-4630734229432589724L);
        seedAe = Long.reverse(6773413839565225984L);
        // maskY and maskZ both come to 4 (2^18 rotated right by 16, 2^21 rotated right by 19), so
        // both tables hold four entries, matching indices 0..3 used by the decodeX calls.
        decodedStrings = new String[maskY];
        encryptedStrings = new String[maskZ];
        // Must run after the arrays exist and before the two field decodes below, which decrypt
        // from encryptedStrings.
        initStringTable();
        // seedAa is 2, the reverse of bit 30, so fieldNameA is table entry 2.
        fieldNameA = decodeFieldNameA(seedAa, emptyArgCount);
        fieldNameB = decodeFieldNameB(shiftAc, seedAd ^ seedAe);
    }

    /**
     * The (int, long) -> String type every decode call site must have for invokeExact to succeed.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Links call-site slot 2 on first use: bootstrapHandle() runs through CallSiteLinkage.site,
     * and the result, or the LinkageError it threw, is cached so later calls reuse or rethrow it.
     */
    private static String decodeFieldNameB(int id, long aliases) {
        String result;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static argument types int and long and the String cast to
            // match decodeType exactly, or it throws WrongMethodTypeException.
            result = (String)((CallSite)linkage.get()).getTarget().invokeExact(id, aliases);
        } catch (Throwable throwable) {
            // Rethrows the throwable unchanged, including checked exceptions from a(), without
            // declaring them.
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }

    /**
     * Same linkage pattern on cell 3; isValidHandshake compares a length-prefixed string read from
     * the packet with the result.
     */
    private static String decodeHandshakeMarker(int id, long aliases) {
        String result;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            result = (String)((CallSite)linkage.get()).getTarget().invokeExact(id, aliases);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }

    /**
     * Same linkage pattern on cell 4; decode uses the result as the log message for caught
     * failures.
     */
    private static String decodeLogName(int id, long aliases) {
        String result;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            result = (String)((CallSite)linkage.get()).getTarget().invokeExact(id, aliases);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }

    /**
     * Same linkage pattern on cell 0.
     */
    private static String decodeFieldNameA(int id, long aliases) {
        String result;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            result = (String)((CallSite)linkage.get()).getTarget().invokeExact(id, aliases);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return result;
    }

    /**
     * Stores collaborators only; all checks happen per read in handlePacket.
     */
    public ProtocolGuardDecoder(NettyAttributes channelSession, ConnectionGuard2 session, boolean wrapBuffers, @Nullable String fallbackHandlerName) {
        this.channelSession = channelSession;
        this.session = session;
        this.wrapBuffers = wrapBuffers;
        this.fallbackHandlerName = fallbackHandlerName;
    }

    // Looked up by name from bootstrapCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material mixes the call's seed with two constants, so a wrong seed yields a
        // wrong key and decryption fails instead of returning the wrong text.
        long keyId = 0x7AL ^ seed ^ 0x46D71B40CCBD1423L;
        // Decrypts at most once per index while no exception occurs; with no locking, racing
        // threads may both decrypt, but they write the same result.
        if (decodedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Failure to obtain either the Cipher or the key factory becomes an unchecked
                // exception with a decoded message.
                throw new RuntimeException(CommandTextDecoder.decode("", (byte)29, 70));
            }
            // Splits keyId into eight big-endian bytes: byte 0 is the top 8 bits, and byte i is
            // shifted left by 8*i and then down by 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyId >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(keyId << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight key bytes.
            c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Skips 1 byte; reads a string of at most 22 bytes (seedH) that must equal marker entry 1;
     * needs 3 bytes (seedM) and skips them; reads a non-null string of at most 512 bytes (shiftP);
     * needs 4 bytes (seedR) and skips them; then succeeds only if nothing is left.
     */
    private static boolean isValidHandshake(ByteBuf buf) {
        String marker;
        String host;
        if (!buf.isReadable()) {
            // maskF is 0, so an empty buffer fails; every early return here yields false, because
            // each constant tested is 0.
            return maskF != 0;
        }
        buf.skipBytes(seedG);
        host = ProtocolGuardDecoder.readBoundedString(buf, seedH);
        // sizeI & zeroJ is 1 & -1, so entry 1; a null read from readBoundedString never equals the
        // marker and also fails.
        if (!ProtocolGuardDecoder.decodeHandshakeMarker(sizeI & zeroJ, shiftK).equals(host)) {
            return maskL != 0;
        }
        if (!buf.isReadable(seedM)) {
            return sixValue != 0;
        }
        buf.skipBytes(seedO);
        marker = ProtocolGuardDecoder.readBoundedString(buf, shiftP);
        if (marker == null) {
            return maskQ != 0;
        }
        if (!buf.isReadable(seedR)) {
            return seedS != 0;
        }
        buf.skipBytes(maxNameLength);
        // noClassArgCount is 1 (32768 rotated right by 15), so a fully consumed buffer passes;
        // maskV is 0, so trailing bytes fail.
        if (!buf.isReadable()) {
            return (noClassArgCount & 1) != 0;
        }
        return (maskV & 1) != 0;
    }

    /**
     * Every throwable from handlePacket is logged and swallowed, so it never reaches the pipeline;
     * how much input was consumed depends on where it failed.
     */
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            this.handlePacket(ctx, in, out);
        }
        catch (Throwable throwable) {
            // encodedStrings and seedD select log-name entry 0; zeroE is 0, so no format arguments
            // are passed.
            AppLogger.log(ProtocolGuardDecoder.decodeLogName(encodedStrings, seedD), throwable, new Object[zeroE]);
        }
    }

    /**
     * Fills the four encryptedStrings entries from the string decoder classes; any failure is
     * rethrown unchecked, which fails class initialization.
     */
    private static void initStringTable() {
        try {
            cipherKey = 2757811158093807101L;
            long seed = cipherKey ^ 0x46D71B40CCBD1423L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }
            c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int j = 1;
            for (int i = 0; i < j; ++i) {
                switch (i) {
                    case 0: {
                        ProtocolGuardDecoder.encryptedStrings[0] = HexStringDecoder.decode("", (byte)9, 67);
                        ProtocolGuardDecoder.encryptedStrings[1] = HostTextDecoder.decode("", (byte)9, 65);
                        ProtocolGuardDecoder.encryptedStrings[2] = StringDecoderH.decode("", (byte)9, 70);
                        ProtocolGuardDecoder.encryptedStrings[3] = StringDecoderA3.decode("", (byte)9, 66);
                        break;
                    }
                    case 4: {
                        ProtocolGuardDecoder.encryptedStrings[0] = KeyStringDecoder.decode("", (byte)9, 68);
                        break;
                    }
                    case 2: {
                        ProtocolGuardDecoder.encryptedStrings[0] = ErrorStringDecoder.decodeEntry("", (byte)9, 65);
                        break;
                    }
                    case 1: {
                        ProtocolGuardDecoder.encryptedStrings[0] = StringDecoderA.decode("", (byte)9, 69);
                        ProtocolGuardDecoder.encryptedStrings[1] = DescriptorDecoder.decode("", (byte)9, 67);
                        ProtocolGuardDecoder.encryptedStrings[2] = ConfigTextDecoder.decode("", (byte)9, 65);
                        ProtocolGuardDecoder.encryptedStrings[3] = ErrorStringDecoder.decode("", (byte)9, 69);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw ProtocolGuardDecoder.rethrow(throwable);
        }
    }

    /**
     * Expects to see the start of a connection's stream; the first byte decides whether bytes are
     * forwarded as one retained duplicate, dropped with a close, or left for the handlers behind a
     * removed decoder.
     */
    private void handlePacket(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        boolean allowed;
        // Bytes for a channel that is no longer active are consumed and dropped so
        // ByteToMessageDecoder stops looping on them.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }
        // Returning without reading lets ByteToMessageDecoder wait for more data.
        if (!in.isReadable()) {
            return;
        }
        // The mark lets both accepted paths and the fallback path rewind to the first byte,
        // including the ID byte.
        in.markReaderIndex();
        switch (in.readUnsignedByte()) {
            case 2: {
                // A lone 0x02 with nothing after it falls through to the removal path below.
                if (!in.isReadable()) break;
                allowed = this.session.isHandshakeAllowed(this.channelSession);
                if (!allowed) {
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                    return;
                }
                // Rewinding includes the ID byte, so downstream handlers see the packet from its
                // first byte.
                in.resetReaderIndex();
                // retain() adds a reference to the shared buffer for the duplicate handed
                // downstream, because ByteToMessageDecoder releases its own cumulation; the
                // duplicate shares content but has its own indices.
                ByteBuf duplicate = in.retain().duplicate();
                out.add(this.wrapBuffers ? new ReferenceCountedBuffer(duplicate) : duplicate);
                // Marks the input as consumed so ByteToMessageDecoder neither decodes it again nor
                // treats it as left over.
                in.skipBytes(in.readableBytes());
                return;
            }
            case 254: {
                boolean simplePing;
                allowed = this.session.isPingAllowed(this.channelSession);
                if (!allowed) {
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                    return;
                }
                // Nothing after 0xFE, or just the marker byte, needs no further validation.
                simplePing = !in.isReadable() || in.readUnsignedByte() == markerByte && !in.isReadable();
                // isValidHandshake moves the reader index; resetReaderIndex below restores it
                // before forwarding.
                if (!simplePing && !ProtocolGuardDecoder.isValidHandshake(in)) {
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                    return;
                }
                in.resetReaderIndex();
                ByteBuf duplicate = in.retain().duplicate();
                out.add(this.wrapBuffers ? new ReferenceCountedBuffer(duplicate) : duplicate);
                in.skipBytes(in.readableBytes());
                return;
            }
        }
        // Other first bytes: once the decoder is removed, ByteToMessageDecoder hands the
        // still-readable bytes to the next handler in the pipeline.
        in.resetReaderIndex();
        ctx.pipeline().remove(this);
        if (this.fallbackHandlerName != null) {
            // A missing handler under that name is skipped rather than treated as an error.
            ChannelHandler handler = ctx.pipeline().get(this.fallbackHandlerName);
            if (handler != null) {
                ctx.pipeline().remove(handler);
            }
        }
    }

    /**
     * Builds the MutableCallSite for a decode slot: it finds a static method of this class by name
     * and descriptor, then adapts it with asType to the requested type; lookup failures become
     * RuntimeException with name and type in the message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProtocolGuardDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.decode("", (byte)76, 68), ProtocolGuardDecoder.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderD.decode("", (byte)76, 70) + name + StringDecoderB.decode("", (byte)76, 69) + type.toString(), exception);
        }
    }

    // Reads a length-prefixed UTF-16BE string; null if it is missing, empty or longer than max.
    @Nullable
    private static String readBoundedString(ByteBuf buf, int max) {
        if (!buf.isReadable(maskW)) {
            return null;
        }
        // seedX is 2 (bit 30 reversed), turning the signed 16-bit character count into a byte
        // count; a negative prefix gives a negative length and is rejected next.
        int length = buf.readShort() * seedX;
        // For example, prefix 11 gives 22 bytes, allowed with max 22, while 12 gives 24 and
        // returns null; either way the two prefix bytes have already been consumed.
        if (length <= 0 || length > max || !buf.isReadable(length)) {
            return null;
        }
        // Decodes in place without moving the reader index, so the skip below is what consumes the
        // string.
        String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_16BE);
        buf.skipBytes(length);
        return value;
    }

    /**
     * Cell 1 caches the handle to the static bootstrap of type bootstrapType; reflective failures
     * are converted to the matching LinkageError and cached, so every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle result;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProtocolGuardDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        result = (MethodHandle)linkage.get();
        return result;
    }

    /**
     * (Lookup, String, MethodType) -> Object, the shape CallSiteLinkage.site passes to
     * invokeWithArguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Generic erasure lets any throwable, checked or not, escape with no throws clause; the
     * RuntimeException return type exists only so callers can write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Holds a linked value or its failure for one slot; slots 0, 2, 3 and 4 hold decode call sites
     * and slot 1 the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        /**
         * Indices 0..4 match the five slots used above; an index out of range throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // The first stored entry wins even when threads race, and the caller gets whichever
            // entry is stored, so one slot never holds two different sites.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A cached failure is thrown again on every use instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Prefers a LinkageError already given as the cause; otherwise it maps IllegalAccess,
         * NoSuchMethod and NoSuchField exceptions to their Error types and uses
         * IncompatibleClassChangeError for the rest.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Chains the underlying cause when there is one, else the reflective exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals objectArray[2], the requested MethodType; Errors pass through and any other
         * throwable becomes BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            Object called;
            try {
                called = methodHandle.invokeWithArguments(objectArray);
                if (!(called instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)called).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return called;
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            Object called;
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                called = MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return called;
        }

        /**
         * Same unchecked rethrow as the outer rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
