/*
 * A Netty inbound decoder screens the first packet bytes of a connection and either forwards them,
 * drops them and closes the channel, or removes itself from the pipeline. filterPacket reads the
 * lead byte: for 2 it asks validator.captchas(peer), for 254 it asks validator.decryptMode(peer)
 * and then checks the bytes' layout with isValidHandshake, and any other byte ends filtering. Text
 * for logging and for the handshake comparison comes from a static table that the static
 * initializer fills through initStrings and that a() decrypts on demand. That decryption is
 * reached through call sites linked on first use and kept in the Linkage cells, so the static
 * initializer must allocate the arrays before the first decode call.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketFilterDecoder extends ByteToMessageDecoder {

    public static final String PREFIX;
    private static final String TAG;
    private static int encryptedTableCount;
    private static int encryptedCount;
    private static long seedD;
    private static int decryptMode;
    private static int skipLen;
    private static int maxLen;
    private static int hashSeed;
    private static long hashKeyLong;
    private static int lenCheck;
    private static int skipB;
    private static int maxLenB;
    private static int lenCheckB;
    private static int skipC;
    private static int flags;
    private static int ignoredFlag;
    private static int minReadable;
    private static int lengthScale;
    private static int primaryIndex;
    private static long keyA;
    private static long keyB;
    private static int altIndex;
    private static long altKeyA;
    private static long altKeyB;
    /**
     * Holds each decrypted entry of encryptedTable at the same index, so the cipher runs at most
     * once per slot.
     */
    private static String[] decryptedCache;
    private static String[] encryptedTable;
    /**
     * Compared with the byte that follows a 254 lead byte in filterPacket.
     */
    private static int MARKER_BYTE = Integer.reverse(Integer.MIN_VALUE);
    /**
     * This and the other result fields below hold ints that isValidHandshake turns into its
     * boolean answers by testing for non-zero.
     */
    private static int emptyResult;
    private static int mismatchResult;
    private static int nullResult;
    private static int nullResultB;
    private final ConnectionGuardHandler peer;
    private final ConnectionValidator validator;
    private final boolean wrapMessages;
    @Nullable
    private final String pipelineHandlerName;
    private static int trailerMarker;

    static {
        decryptMode = 0 >>> 35 | 0 << -35;
        seedD = Long.reverse(6982902088969151578L);
        emptyResult = (0 >>> 157 | 0 << ~157 + 1) & ~0;
        skipLen = Integer.reverse(Integer.MIN_VALUE);
        maxLen = (23068672 >>> 244 | 23068672 << ~244 + 1) & ~0;
        hashSeed = 8192 >>> 45 | 8192 << -45;
        hashKeyLong = Long.reverse(6982902088969151578L);
        mismatchResult = (0 >>> 61 | 0 << ~61 + 1) & ~0;
        lenCheck = 49152 >>> 78 | 49152 << -78;
        trailerMarker = Integer.reverse(0);
        skipB = (3 >>> 0 | 3 << -0) & ~0;
        maxLenB = (32 >>> 188 | 32 << -188) & ~0;
        nullResult = Integer.reverse(0);
        lenCheckB = (16777216 >>> 182 | 16777216 << ~182 + 1) & ~0;
        nullResultB = Integer.reverse(0);
        skipC = (134217728 >>> 249 | 134217728 << ~249 + 1) & ~0;
        flags = 1073741824 >>> 94 | 1073741824 << ~94 + 1;
        ignoredFlag = (0 >>> 18 | 0 << ~18 + 1) & ~0;
        minReadable = Integer.reverse(1073741824);
        lengthScale = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(536870912);
        encryptedTableCount = Integer.reverse(536870912);
        primaryIndex = (256 >>> 103 | 256 << ~103 + 1) & ~0;
        keyA = Long.reverse(-6131580025933732774L);
        keyB = Long.reverse(-3891110078048108544L);
        altIndex = 786432 >>> 242 | 786432 << ~242 + 1;
        altKeyA = Long.reverse(-6131580025933732774L);
        altKeyB = Long.reverse(-3891110078048108544L);
        // Both arrays must exist before initStrings, because initStrings writes into
        // encryptedTable and a() reads from both.
        decryptedCache = new String[encryptedCount];
        encryptedTable = new String[encryptedTableCount];
        initStrings();
        // Resolved last, since these calls go through a() and need the table that initStrings has
        // just filled.
        PREFIX = decodePrefix(primaryIndex, keyA ^ keyB);
        TAG = decodeTag(altIndex, altKeyA ^ altKeyB);
    }

    // Looked up by name from the bootstrap method; decrypts and caches one entry of the encrypted table.
    private static String a(int index, long seedPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the incoming long mixed with fixed constants, so callers pass only a partial
        // value.
        seedPart ^= 0x53L ^ 0xb10ca936237e6d6aL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // which leaves the cache slot null so a later call tries again.
                throw new RuntimeException(EncodedTextE.unscramble("", (byte) 120, 68));
            }
            byte[] rawKey = new byte[8];
            // The eight key bytes are the long's bytes from most to least significant, because
            // each shift left by i*8 followed by >>> 56 isolates byte i.
            rawKey[0] = (byte) (seedPart >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (seedPart << i * 8 >>> 56);
            }
            SecretKey keySpec = factory.generateSecret(new DESKeySpec(rawKey));
            // An all-zero IV is used, so decryption depends only on the derived key and the Base64
            // text in the table.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private void filterPacket(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        // A closed channel has its bytes drained, so ByteToMessageDecoder has nothing left to pass
        // on and does not call decode again.
        if (!channelHandlerContext.channel().isActive()) {
            byteBuf.skipBytes(byteBuf.readableBytes());
            return;
        }
        // With nothing buffered it returns without reading and waits for more data.
        if (!byteBuf.isReadable()) {
            return;
        }
        // The mark lets every forwarding or pass-through path below restore the lead byte before
        // the bytes move on.
        byteBuf.markReaderIndex();
        switch (byteBuf.readUnsignedByte()) {
            case 2: {
                // If only the lead byte has arrived, break leaves the switch and takes the removal
                // path below.
                if (!byteBuf.isReadable()) break;
                if (!this.validator.captchas(this.peer)) {
                    byteBuf.skipBytes(byteBuf.readableBytes());
                    channelHandlerContext.close();
                    return;
                }
                byteBuf.resetReaderIndex();
                // retain() keeps the shared memory alive after ByteToMessageDecoder releases its
                // cumulation, and the duplicate gets its own indices. Skipping the original
                // afterwards marks the input as read, which ByteToMessageDecoder expects whenever
                // a message is emitted.
                ByteBuf byteBufx = byteBuf.retain().duplicate();
                Object obj = this.wrapMessages ? new ReferenceCountedByteBuf(byteBufx) : byteBufx;
                list.add(obj);
                byteBuf.skipBytes(byteBuf.readableBytes());
                return;
            }
            case 254: {
                if (!this.validator.decryptMode(this.peer)) {
                    byteBuf.skipBytes(byteBuf.readableBytes());
                    channelHandlerContext.close();
                    return;
                }
                // Accepted when nothing follows 254, when exactly one MARKER_BYTE follows, or when
                // isValidHandshake passes. If the second byte differs from MARKER_BYTE,
                // isValidHandshake starts reading after that byte.
                if (!byteBuf.isReadable() || byteBuf.readUnsignedByte() == MARKER_BYTE && !byteBuf.isReadable() || isValidHandshake(byteBuf)) {
                    byteBuf.resetReaderIndex();
                    ByteBuf byteBufx = byteBuf.retain().duplicate();
                    Object obj = this.wrapMessages ? new ReferenceCountedByteBuf(byteBufx) : byteBufx;
                    list.add(obj);
                    byteBuf.skipBytes(byteBuf.readableBytes());
                    return;
                }
                byteBuf.skipBytes(byteBuf.readableBytes());
                channelHandlerContext.close();
                return;
            }
        }
        // Not a handled packet: stop filtering this connection
        byteBuf.resetReaderIndex();
        // On removal, ByteToMessageDecoder hands its leftover bytes to the next handler, which is
        // why the reader index was reset first.
        channelHandlerContext.pipeline().remove(this);
        // The optional named handler is removed as well, and a name that is absent from the
        // pipeline is ignored.
        if (this.pipelineHandlerName != null) {
            ChannelHandler channelHandler = channelHandlerContext.pipeline().get(this.pipelineHandlerName);
            if (channelHandler != null) {
                channelHandlerContext.pipeline().remove(channelHandler);
            }
        }
    }

    /**
     * Returns null when the length prefix is missing, not positive, over maxLength, or longer than
     * the bytes left. On the later failures the prefix has already been consumed.
     */
    @Nullable
    private static String readString(ByteBuf buf, int maxLength) {
        if (!buf.isReadable(minReadable)) {
            return null;
        }
        // readShort is signed, so a prefix with the high bit set gives a negative length that the
        // next check rejects. With a prefix of 5 and a lengthScale of 2, length is 10 bytes, which
        // UTF-16BE reads as five chars.
        int length = buf.readShort() * lengthScale;
        if (length <= 0 || length > maxLength) {
            return null;
        }
        if (!buf.isReadable(length)) {
            return null;
        }
        // toString does not move the reader index, so the skip that follows is what consumes the
        // text.
        String str = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_16BE);
        buf.skipBytes(length);
        return str;
    }

    private static void initStrings() {
        try {
            int i;
            // cipherSeed is assigned here before the key is derived from it.
            PacketFilterDecoder.cipherSeed = 6496277878496434005L;
            long seed = cipherSeed;
            seed ^= 0xb10ca936237e6d6aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (seed >>> 56);
            i = 1;
            while (i < 8) {
                rawKey[i] = (byte) (seed << i * 8 >>> 56);
                ++i;
            }
            SecretKey keySpec = factory.generateSecret(new DESKeySpec(rawKey));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            i = 0;
            int max = 1;
            // With max at 1 the loop body runs only for i = 0, so case 0 fills slots 0 through 3
            // and the other cases never run.
            while (i < max) {
                switch (i) {
                    case 0: {
                        PacketFilterDecoder.encryptedTable[0] = CipherMessages.decipher("", (byte) 120, 67);
                        PacketFilterDecoder.encryptedTable[1] = ReasonMessages.decrypt("", (byte) 120, 66);
                        PacketFilterDecoder.encryptedTable[2] = EncodedTextJ.decode("", (byte) 120, 65);
                        PacketFilterDecoder.encryptedTable[3] = ButtonText.decode("", (byte) 120, 65);
                        break;
                    }
                    case 2: {
                        PacketFilterDecoder.encryptedTable[0] = EncodedTextD.unmask("", (byte) 120, 69);
                        break;
                    }
                    case 1: {
                        PacketFilterDecoder.encryptedTable[0] = CipherStrings.decipher("", (byte) 120, 67);
                        PacketFilterDecoder.encryptedTable[1] = MessageBundleSeven.decode("", (byte) 120, 65);
                        PacketFilterDecoder.encryptedTable[2] = ProtocolStrings.decrypt("", (byte) 120, 66);
                        PacketFilterDecoder.encryptedTable[3] = ErrorTextTable.reveal("", (byte) 120, 70);
                        break;
                    }
                    case 4: {
                        PacketFilterDecoder.encryptedTable[0] = EncodedTextP.decrypt("", (byte) 120, 66);
                    }
                }
                ++i;
            }
        } catch (Throwable thrown) {
            // rethrow passes the throwable on unchanged, checked or not. Out of the static
            // initializer it surfaces as ExceptionInInitializerError unless it is already an
            // Error.
            throw rethrow(thrown);
        }
    }

    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        try {
            // Every throwable from filterPacket, including a failed skipBytes on short input, is
            // logged here and not passed down the pipeline. The connection then stays open with
            // its input unread.
            this.filterPacket(channelHandlerContext, byteBuf, list);
        } catch (Throwable throwable) {
            Logger3.error(decodeName(decryptMode, seedD), throwable);
        }
    }

    /**
     * peer is the argument given to both validator checks, and wrapMessages chooses whether
     * forwarded buffers are wrapped in ReferenceCountedByteBuf.
     */
    public PacketFilterDecoder(ConnectionGuardHandler peer, ConnectionValidator validator, boolean wrapMessages, @Nullable String pipelineHandlerName) {
        this.peer = peer;
        this.validator = validator;
        this.wrapMessages = wrapMessages;
        this.pipelineHandlerName = pipelineHandlerName;
    }

    private static long cipherSeed;

    /**
     * Finds a static method of this class from the byte-array name and a descriptor string, adapts
     * it to the requested type, and wraps it in a MutableCallSite. Any failure is rethrown with
     * the name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite((MethodHandle) caller.findStatic(PacketFilterDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextM.unmask("", (byte) 98, 69), PacketFilterDecoder.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(MessageBundleFour.reveal("", (byte) 98, 70) + name + ErrorTextTable.unscramble("", (byte) 98, 68) + type.toString(), e);
        }
    }

    /**
     * Each step reads or skips a fixed stretch: skip, a string of at most maxLen that must equal
     * the decoded name, a length check, skip, a second string, another length check and a final
     * skip. Each early exit returns its own result field. skipBytes throws
     * IndexOutOfBoundsException when too few bytes remain, and decode catches it.
     */
    private static boolean isValidHandshake(ByteBuf byteBuf) {
        if (!byteBuf.isReadable()) {
            return emptyResult != 0;
        }
        byteBuf.skipBytes(skipLen);
        String tag = readString(byteBuf, maxLen);
        // The call goes on the decoded name, so a null tag from readString counts as a mismatch
        // and no NullPointerException is raised.
        if (!decodeHandshakeName(hashSeed, hashKeyLong).equals(tag)) {
            return mismatchResult != 0;
        }
        if (!byteBuf.isReadable(lenCheck)) {
            return trailerMarker != 0;
        }
        byteBuf.skipBytes(skipB);
        String str = readString(byteBuf, maxLenB);
        if (str == null) {
            return nullResult != 0;
        }
        if (!byteBuf.isReadable(lenCheckB)) {
            return nullResultB != 0;
        }
        byteBuf.skipBytes(skipC);
        // The final answer depends on whether any bytes remain after the last skip: bit 0 of flags
        // when none are left, bit 0 of ignoredFlag otherwise.
        if (!byteBuf.isReadable()) {
            return (flags & 1) != 0;
        }
        return (ignoredFlag & 1) != 0;
    }

    /**
     * Erasure makes the cast unchecked, so a checked exception escapes without a throws clause.
     * The return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links a call site through bootstrapHandle with type (int, long)
     * to String and stores either the site or the LinkageError. Later calls reuse the stored site
     * or rethrow the stored error. invokeExact needs these exact parameter types and the String
     * cast.
     */
    private static String decodePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Kept in cell 1 and shared by every decode* method. A reflective failure is turned into a
     * LinkageError, so each later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketFilterDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the shape of bootstrap: a lookup, a name and a type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every decode* call site must have, which Linkage.site checks.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as decodePrefix, but with cell 2.
     */
    private static String decodeTag(int index, long key) {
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
     * Same scheme, cell 3, used for the log message in decode.
     */
    private static String decodeName(int index, long key) {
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
     * Same scheme, cell 4, giving the string that isValidHandshake compares against.
     */
    private static String decodeHandshakeName(int index, long key) {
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

    // Lazily links and caches the call sites and handles used for the encoded strings.
    private static final class Linkage {
        /**
         * Slots 0, 2, 3 and 4 hold call sites for the decode* methods and slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored value win under a race. Returning the slot's
         * content gives every thread the same site or error, which may not be the one this caller
         * built.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every access, so a failed link is never retried.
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
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and a site whose target type differs
                // is refused.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] checks that the bootstrap
                // result has that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise a later check overrides an earlier
         * one, so the exception kind decides between access, method, field or the general
         * class-change error.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used for failures of invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
