/*
 * Splits incoming bytes into length-prefixed frames as a Netty decoder, and drops connections
 * whose leading bytes never end a length prefix within expectedLength bytes, or that buffer too
 * much. decode calls processFrame, which scans the prefix bytes, reads the length with
 * PacketWriter.readVarIntLimited and emits one retained slice per call. On any rejection,
 * disconnectClient reports to the tracker, may touch the address filter and log, then drains the
 * buffer and closes the channel. Log texts come from a static table of Base64 ciphertexts filled
 * at class load, decrypted lazily by a(int, long) and reached through method-handle call sites
 * cached in LinkageCell slots.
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

/**
 * One instance per channel, since expectedLength is per-instance state that processFrame reads on
 * every call.
 */
public class BotFilterDecoder extends ByteToMessageDecoder {
    private static String[] encryptedTable;
    private static String[] decryptedCache;
    private static int encryptedTableSize;
    private static int decryptedTableSize;
    private static long desSeed;
    private static long keySeedA;
    private static long keySeedB;
    private static long keySeedC;
    private static long keySeedD;
    private static long keySeedE;
    private static int readyFlagSource;
    private static int idleLength;
    private static int activeLength;
    /**
     * processFrame applies the maxBufferedBytes check only while expectedLength is below this, so
     * it applies at idleLength 2 and not at activeLength 3.
     */
    private static int lengthThreshold = 3;
    private static int resetLength;
    private static int maxBufferedBytes;
    private static long keyPartA;
    private static long keyPartC;
    private static long keyPartD;
    private static long keyLongQ;
    private static int keyMaskAlpha;
    private static int maskAllInt;
    private static int stringIndexB;
    private static int stringIndexC;
    private static int stringIndexD;
    private static int stringIndexE;
    private static int fallbackLabel;
    private static int zeroArgCount;
    private static int emptyArgCount;
    private static int checkByte;
    private static int initialCursor;
    private static int lookupSlotA;

    static {
        // The byte cap used with lengthThreshold: over 1000 readable bytes with a short prefix
        // limit leads to a drop.
        maxBufferedBytes = 1000;
        initialCursor = 0;
        lookupSlotA = 0;
        // Seeds A to E all come from the same reversed constant, so decodeLogPrefix, decodeLabelA,
        // decodeFallback and decodeErrorLabel receive the same key.
        keySeedC = Long.reverse(4475305128616915430L);
        emptyArgCount = 0;
        resetLength = 3;
        checkByte = 0;
        stringIndexD = 1;
        keySeedB = Long.reverse(4475305128616915430L);
        stringIndexB = 2;
        // keyPartD ^ keyPartA and keyLongQ ^ keyPartC combine the same two reversed constants, so
        // the label-B and suffix keys are equal.
        keyPartD = Long.reverse(-1433417582493175322L);
        keyPartA = Long.reverse(-3314649325744685056L);
        stringIndexC = 3;
        keySeedA = Long.reverse(4475305128616915430L);
        stringIndexE = 4;
        keyLongQ = Long.reverse(-1433417582493175322L);
        keyPartC = Long.reverse(-3314649325744685056L);
        fallbackLabel = 5;
        keySeedD = Long.reverse(4475305128616915430L);
        zeroArgCount = 0;
        activeLength = 3;
        idleLength = 2;
        decryptedTableSize = 7;
        encryptedTableSize = 7;
        keyMaskAlpha = 6;
        maskAllInt = -1;
        keySeedE = Long.reverse(4475305128616915430L);
        readyFlagSource = 1000;
        // Both arrays must exist before initEncodedTable and decodeBanner run, because a() indexes
        // them on the first decryption.
        decryptedCache = new String[decryptedTableSize];
        encryptedTable = new String[encryptedTableSize];
        initEncodedTable();
        // The index is 6 & -1, which is 6, so the banner is the last of the seven table entries;
        // banner is final and can only be set here.
        banner = decodeBanner(keyMaskAlpha & maskAllInt, keySeedE);
        readyFlag = readyFlagSource;
    }

    private final ConnectionGuardHandler pipelineHandler;
    private final AddressFilter addressFilter;
    private final BotDetectionTracker tracker;
    public static final String banner;
    private static final int readyFlag;
    /**
     * Maximum number of length-prefix bytes processFrame will scan, also passed as the limit to
     * readVarIntLimited.
     */
    private int expectedLength;

    /**
     * Sets the prefix limit to 3, which also turns off the oversized-buffer check because 3 is not
     * below lengthThreshold.
     */
    public void resetExpectedLength() {
        expectedLength = resetLength;
    }

    public BotFilterDecoder(
            ConnectionGuardHandler pipelineHandler, AddressFilter addressFilter, BotDetectionTracker tracker) {
        // Starts at 3 when ProtocolUtil.isActive() is true, otherwise 2.
        this.expectedLength = ProtocolUtil.isActive() ? activeLength : idleLength;
        this.pipelineHandler = pipelineHandler;
        this.addressFilter = addressFilter;
        this.tracker = tracker;
    }

    // Bootstrap for the string call sites: binds each one to a(int, long).
    private static Object linkCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class by name and parsed descriptor, then adapts it to
        // the requested site type; MutableCallSite lets the target be swapped later.
        try {
            return new MutableCallSite(lookup.findStatic(BotFilterDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 26, 66), BotFilterDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is rethrown unchecked, with the call-site name and
            // type in the message.
            throw new RuntimeException(ErrorStrings.expand("",
                    (byte) 26, 69) + name + SeparatorStrings.decode("", (byte) 26, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Runs the shared drop path: count the drop, record the address when the tracker state reports
     * host, optionally log, then discard input and close.
     */
    private void disconnectClient(ChannelHandlerContext context, ByteBuf buf) {
        tracker.onDrop();
        // getHost() is read twice, here and for the label choice below, so both steps follow the
        // tracker's state at call time.
        if (tracker.getCurrentState().getHost()) {
            addressFilter.touch(pipelineHandler.clientIp);
        }
        // Logging happens only when ProtocolUtil.check accepts checkByte, which is 0.
        if (ProtocolUtil.check((byte) checkByte)) {
            String label;
            if (tracker.getCurrentState().getHost()) {
                label = decodeLabelA(stringIndexD, keySeedB);
            } else {
                label = decodeLabelB(stringIndexB, keyPartD ^ keyPartA);
            }
            Logger2.log(decodeLogPrefix(stringIndexC, keySeedA) + label
                            + decodeSuffix(stringIndexE, keyLongQ ^ keyPartC)
                            + pipelineHandler.remoteAddress + decodeFallback(fallbackLabel, keySeedD),
                    new Object[zeroArgCount]);
        }
        // Discarding all readable bytes leaves the decoder nothing further to loop over before the
        // close completes.
        buf.skipBytes(buf.readableBytes());
        context.channel().close();
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
        try {
            processFrame(context, buf, list);
        } catch (Throwable error) {
            Logger2.logError(decodeErrorLabel(lookupSlotA, keySeedC), error, new Object[emptyArgCount]);
        }
    }

    // Decrypts a table entry once and caches it; looked up by name from linkCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller key with 75 and a fixed mask before the bytes are split into a DES key.
        long key1 = key ^ 75L ^ 0x286d19a750879231L;
        // Each slot is decrypted on first use and the result is kept, so later calls return the
        // stored string without a cipher.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception with
                // a fixed message.
                throw new RuntimeException(CipherStrings.unpack("", (byte) 9, 68));
            }
            // Big-endian split: byte i takes bits 63-8i down to 56-8i, so 0x0102030405060708 gives
            // bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (key1 >>> 56));
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = ((byte) (key1 << idx * 8 >>> 56));
            }
            // Decryption uses a zero initialisation vector of eight bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Entries are Base64 text: decoded to bytes, decrypted, then read as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initEncodedTable() {
        try {
            // Derives a DES key from desSeed the same way a() does, using only the fixed mask.
            desSeed = 7462338300622067767L;
            long key = desSeed ^ 0x286d19a750879231L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (key >>> 56));
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = ((byte) (key << idx * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop runs once with idx 0 and the case 0 assignments fill all
            // seven slots.
            for (int passes = 1, idx = 0; idx < passes; idx++) {
                switch (idx) {
                    case 0:
                        encryptedTable[0] = TableStrings.restore("", (byte) 3, 70);
                        encryptedTable[1] = SeparatorStrings.decode("", (byte) 3, 66);
                        encryptedTable[2] = SharedStrings.decode("", (byte) 3, 66);
                        encryptedTable[3] = IndexStrings.unpack("", (byte) 3, 68);
                        encryptedTable[4] = KeyStrings.expand("", (byte) 3, 69);
                        encryptedTable[5] = SiteStrings.decode("", (byte) 3, 66);
                        encryptedTable[6] = SharedStrings.decode("", (byte) 3, 66);
                        break;
                    case 1:
                        encryptedTable[0] = PoolStrings.decode("", (byte) 3, 66);
                        encryptedTable[1] = ChunkStrings.expand("", (byte) 3, 69);
                        encryptedTable[2] = SegmentStrings.unpack("", (byte) 3, 68);
                        encryptedTable[3] = BlockStrings.resolve("", (byte) 3, 65);
                        encryptedTable[4] = KeyStrings.unpack("", (byte) 3, 68);
                        encryptedTable[5] = PoolStrings.restore("", (byte) 3, 70);
                        encryptedTable[6] = FragmentStrings.decode("", (byte) 3, 66);
                        break;
                    case 2:
                        encryptedTable[0] = ErrorStrings.restore("", (byte) 3, 70);
                        break;
                    case 4:
                        encryptedTable[0] = ReserveStrings.restore("", (byte) 3, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable failure) {
            // Rethrows the original throwable unchanged; a non-Error escaping the static
            // initializer then surfaces as ExceptionInInitializerError.
            throw BotFilterDecoder.rethrowUnchecked(failure);
        }
    }

    private void processFrame(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
        // Bytes arriving on a channel that is no longer active are dropped without disconnect
        // handling.
        if (!context.channel().isActive()) {
            buf.skipBytes(buf.readableBytes());
            return;
        }
        // With a short prefix limit (for example 2), more than 1000 buffered bytes count as abuse
        // and the client is dropped.
        if (expectedLength < lengthThreshold && buf.readableBytes() > maxBufferedBytes) {
            disconnectClient(context, buf);
            return;
        }
        // The mark lets the scan and any incomplete frame rewind to the prefix start, so the next
        // call rereads it.
        buf.markReaderIndex();
        // If expectedLength is 0 or less the loop never runs and control falls straight to
        // disconnectClient.
        for (int cursor = initialCursor; cursor < expectedLength; ++cursor) {
            // Out of bytes before the prefix ended: rewind and wait for more data.
            if (!buf.isReadable()) {
                buf.resetReaderIndex();
                return;
            }
            // A negative byte has its high bit set, a VarInt continuation, so scanning goes on;
            // for 0x85 0x01 the first byte is -123 and the second ends the prefix.
            if (buf.readByte() < 0) {
                continue;
            }
            // The prefix end was found, so rewind and parse the whole VarInt; for 0x85 0x01 that
            // is 5 + 1 * 128 = 133.
            buf.resetReaderIndex();
            int frameLength = PacketWriter.readVarIntLimited(buf, expectedLength);
            // A length of zero or less leaves the loop by break and leads to a disconnect.
            if (frameLength > 0) {
                // The body is not fully buffered yet: rewind to the mark so the prefix is read
                // again once more bytes arrive.
                if (buf.readableBytes() < frameLength) {
                    buf.resetReaderIndex();
                    return;
                }
                // The slice shares the cumulation's memory; retain keeps it valid after the
                // decoder releases that buffer, and the downstream handler must release it.
                ByteBuf frame = buf.slice(buf.readerIndex(), frameLength).retain();
                buf.skipBytes(frameLength);
                list.add(frame);
                // Only one frame is emitted per call; ByteToMessageDecoder calls decode again
                // while readable bytes remain.
                return;
            }
            break;
        }
        // Reached when every scanned byte had its high bit set, so the prefix exceeded
        // expectedLength, or when the parsed length was not positive.
        disconnectClient(context, buf);
    }

    /**
     * No range check: 0 or less rejects every frame, and values below 3 enable the 1000-byte
     * check.
     */
    public void setExpectedLength(int expectedLength) {
        this.expectedLength = expectedLength;
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, is thrown as it is; the declared
     * return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches the call site in LinkageCell slot 0; the first caller builds it through
     * bootstrapHandle with a (int, long) to String type, and a LinkageError is stored so every
     * later call rethrows it.
     */
    private static String decodeBanner(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which the String cast and
            // primitive arguments provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle, a static of this class with the same shape as
     * linkCallSite; reflective failures are stored as matching LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(BotFilterDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.toLinkageError(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, MethodType to Object, the signature linkCallSite declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) String shape of a(int, long), which each string call site must match
     * exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy call-site pattern as decodeBanner, using slot 2.
     */
    private static String decodeLabelA(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, slot 3.
     */
    private static String decodeLabelB(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, slot 4.
     */
    private static String decodeLogPrefix(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, slot 5.
     */
    private static String decodeSuffix(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, slot 6.
     */
    private static String decodeFallback(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern, slot 7; used from decode's error path, so a linkage failure here would escape
     * decode.
     */
    private static String decodeErrorLabel(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; 8 slots: 0 for the banner,
     * 1 for the bootstrap handle, 2 to 7 for the string sites.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored cell, and returning cells.get makes racing
            // threads share whichever cell won.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is thrown again on each access instead of retrying the
            // link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name and type; the result must be a CallSite whose target
                // type equals the requested type at arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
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

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or whose first
                // parameter is not Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through identity of the class at arguments[2] casts
                // or converts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Maps access, method and field lookup failures to their Error counterparts, with
            // IncompatibleClassChangeError otherwise, keeping the message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the original cause when present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
