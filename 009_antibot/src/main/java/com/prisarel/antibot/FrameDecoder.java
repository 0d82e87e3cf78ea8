/*
 * Decodes one inbound Netty frame into a packet object. decode reads a VarInt packet id, asks the
 * registry chosen by the session's channel type and the strict flag for a matching packet, and has
 * that packet read the rest of the buffer within a byte limit. A frame that leaves unread bytes is
 * rejected with a QuietException whose text is built from encrypted string fragments. Those
 * fragments come through five lazily linked call sites that route to a(int, long), which decrypts
 * Base64 entries of keys and caches the plain text in strings. The static initializer must run
 * first, since it sizes both arrays and fills keys before any lookup.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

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
 * One instance serves one session handler, and its maxBytes can be changed per instance; all
 * cipher, key and cache state is static and shared by every instance.
 */
public class FrameDecoder extends ByteToMessageDecoder {
    private static long cipherSeed;
    /**
     * Each messageIndexN is the strings/keys slot passed to stringSiteN, and each messageKeyN
     * (XORed with messageMaskN, except for slot 3, which uses the key alone) is the long argument
     * that a(int, long) turns into a cipher key.
     */
    private static int messageIndex0 = Integer.reverse(0);
    private static String[] strings;
    /**
     * Passed to ChannelType.getRegistry, so the same channel type can yield a different packet
     * registry depending on this flag.
     */
    private final boolean strict;
    private static int defaultMaxBytes;
    private static long messageKey2;
    /**
     * Evaluated at construction, after the static initializer has assigned defaultMaxBytes, so a
     * new decoder starts with that default until setMaxBytes is called.
     */
    private int maxBytes = defaultMaxBytes;
    private static long messageMask1;
    private static long messageMask0;
    private static int messageIndex2;
    private static long messageKey1;
    private static int messageIndex4;
    private static int keyCount;
    private static String[] keys;
    private static long messageMask2;
    private static int messageIndex1;
    private static long messageMask4;
    private static int stringCount;
    private static int messageIndex3;
    private static long messageKey3;
    private static long messageKey4;
    /**
     * Source of the session whose channel type selects the registry on every decode call; it is
     * read fresh each time, so a change in channel type takes effect on the next frame.
     */
    private final AbstractSessionHandler context;
    private static long messageKey0 = Long.reverse(1102657040924406086L);

    static {
        // The index, key and mask values come from bit reversal and shift expressions rather than
        // plain literals; they are passed through unchanged to the string sites in decode.
        messageMask0 = Long.reverse(6196953087261802496L);
        messageIndex1 = 16777216 << -184 | 16777216 >>> 184 & -1;
        messageKey1 = Long.reverse(1102657040924406086L);
        messageMask1 = Long.reverse(6196953087261802496L);
        messageIndex2 = Integer.reverse(1073741824);
        messageKey2 = Long.reverse(1102657040924406086L);
        messageMask2 = Long.reverse(6196953087261802496L);
        messageIndex3 = 98304 >>> 239 | 98304 << ~239 + 1;
        messageKey3 = Long.reverse(6434918999731073350L);
        messageIndex4 = 32 >>> 99 | 32 << ~99 + 1;
        messageKey4 = Long.reverse(1102657040924406086L);
        messageMask4 = Long.reverse(6196953087261802496L);
        defaultMaxBytes = Integer.reverse(-1610612736);
        stringCount = Integer.reverse(-1610612736);
        keyCount = Integer.reverse(-1610612736);
        // Both arrays must exist before initStrings runs, because it writes into keys, and a(int,
        // long) later reads keys[index] and writes strings[index] at the same index.
        strings = new String[stringCount];
        keys = new String[keyCount];
        FrameDecoder.initStrings();
    }

    // Decrypts and caches the string at the given index; the bootstrap method binds it by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument is folded with a character constant and a fixed 64-bit mask; the
        // result supplies the eight cipher key bytes, so a wrong key argument yields a wrong key
        // rather than a lookup error.
        long mixed = key ^ (long) '\u006a' ^ 0xc4a8f1fb8aa3e60eL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text. Two threads can both decrypt the same slot, and the last write wins with equal
        // text.
        if (strings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so callers need not handle the checked security exceptions for
                // this step.
                throw new RuntimeException(StringDecoderD2.decode("",
                        (byte) 114, 65));
            }
            // Splits mixed into bytes from most to least significant: byte 0 is the top 8 bits,
            // and position p shifts left by 8·p before taking the top 8 bits. For mixed =
            // 0x0102030405060708L the bytes are 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) (mixed << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the stored Base64 entry is decoded to bytes,
            // decrypted, and read as UTF-8.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(keys[index])), StandardCharsets.UTF_8);
        }
        return strings[index];
    }

    private static void initStrings() {
        try {
            cipherSeed = 7102043061382198000L;
            // Builds the decrypting cipher the same way a(int, long) does, deriving eight key
            // bytes from the seed XORed with the same 64-bit mask.
            long mixed = cipherSeed ^ 0xc4a8f1fb8aa3e60eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) (mixed << position * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passCount set to 1, the loop body runs for pass 0 only, so keys[0] through
            // keys[4] are filled by the case 0 decoders.
            int passCount = 1;
            int pass = 0;
            while (pass < passCount) {
                switch (pass) {
                    case 0: {
                        keys[0] = StringDecoderB5.decode("",
                                (byte) 44, 68);
                        keys[1] = StringDecoderA5.decode("",
                                (byte) 44, 68);
                        keys[2] = StringDecoderI.decode("",
                                (byte) 44, 66);
                        keys[3] = DescriptorDecoder.decode("",
                                (byte) 44, 70);
                        keys[4] = StringDecoderB3.decode("",
                                (byte) 44, 66);
                        break;
                    }
                    case 1: {
                        keys[0] = DescriptorDecoder.decode("",
                                (byte) 44, 70);
                        keys[1] = StringDecoderA3.decode("",
                                (byte) 44, 68);
                        keys[2] = ErrorMessageDecoder.decode("",
                                (byte) 44, 68);
                        keys[3] = StringDecoderC2.decode("",
                                (byte) 44, 69);
                        keys[4] = StringDecoderD.decode("",
                                (byte) 44, 65);
                        break;
                    }
                    case 2: {
                        keys[0] = StringDecoderD2.decodeEntry("",
                                (byte) 44, 66);
                        break;
                    }
                    case 4: {
                        keys[0] = StringDecoder2.decode("",
                                (byte) 44, 69);
                        break;
                    }
                    default:
                        break;
                }
                ++pass;
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves the static initializer through rethrowUnchecked
            // without being wrapped, so class initialization fails with the original throwable.
            throw FrameDecoder.rethrowUnchecked(throwable);
        }
    }

    public FrameDecoder(AbstractSessionHandler context, boolean strict) {
        this.context = context;
        this.strict = strict;
    }

    /**
     * Called by ByteToMessageDecoder with the accumulated bytes; each packet added to list is
     * passed on to the next handler in the pipeline.
     */
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        // Frames that arrive after the channel has gone inactive are left in the buffer and
        // produce no packet.
        if (!channelHandlerContext.channel().isActive()) {
            return;
        }
        ChannelType type = this.context.getSession().getChannelType();
        PacketRegistry registry = type.getRegistry(this.strict);
        // An empty buffer yields nothing, which avoids reading a VarInt from zero bytes.
        if (byteBuf.readableBytes() == 0) {
            return;
        }
        int id = PacketCodec.readVarInt(byteBuf);
        Packet2 packet = registry.createPacket(id);
        // The packet consumes its own body from the buffer; maxBytes is the limit handed to it for
        // this read.
        packet.read(byteBuf, this.maxBytes);
        // One call must consume the whole buffer, so leftover bytes mean the packet read fewer
        // bytes than the frame held. For example, a frame of 12 body bytes read as 10 leaves 2,
        // and the message ends with that count.
        if (byteBuf.isReadable()) {
            throw new QuietException(FrameDecoder.stringSite0(messageIndex0, messageKey0 ^ messageMask0)
                    + packet.getClass().getSimpleName()
                    + FrameDecoder.stringSite1(messageIndex1, messageKey1 ^ messageMask1) + id
                    + FrameDecoder.stringSite2(messageIndex2, messageKey2 ^ messageMask2) + type
                    + FrameDecoder.stringSite3(messageIndex3, messageKey3) + registry
                    + FrameDecoder.stringSite4(messageIndex4, messageKey4 ^ messageMask4) + byteBuf.readableBytes());
        }
        // Only a fully consumed frame produces output, and at most one packet is emitted per call.
        list.add(packet);
    }

    /**
     * Affects only this instance and only packets read after the call; other decoders keep their
     * own value.
     */
    public void setMaxBytes(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    // Bootstrap method that links each string call site to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static target on this class, parses its descriptor with this class's
            // loader, and adapts it to the requested type with asType, so invokeExact at the sites
            // sees (int, long) returning String.
            return new MutableCallSite(lookup.findStatic(FrameDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decode("",
                    (byte) 101, 69), FrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The error text includes the requested name and type, so a failed link shows which
            // site could not be bound.
            throw new RuntimeException(DescriptorDecoder.decodeMessage("",
                    (byte) 101, 66) + name + StringDecoderD2.decodeDetail("", (byte) 101, 69)
                    + type.toString(), exception);
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, including checked ones, is thrown
     * undeclared; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int index, long key) {
        // Cell 0 caches this site's CallSite, or the LinkageError from binding it, so binding runs
        // at most once in effect and a failure repeats on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that siteType fixes; the
            // bootstrap's asType and the check in Linkage.site make the target match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable from the target, including a cached LinkageError, is thrown on
            // unchanged rather than wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap MethodHandle shared by all five string sites, so the lookup
        // happens once even though each site asks for it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(FrameDecoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached and rethrown like linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap method's signature: a Lookup, a name and a MethodType, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringSite0, using cell 2; sites 2, 3 and 4 use cells 3, 4 and 5.
     */
    private static String stringSite1(int index, long key) {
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

    private static String stringSite2(int index, long key) {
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

    private static String stringSite3(int index, long key) {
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

    private static String stringSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds a linked value, or the error raised while linking it, once per cell.
    private static final class Linkage {
        /**
         * Six cells: index 1 holds the bootstrap handle, and indices 0 and 2 to 5 hold the five
         * string sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored Linkage win a race; returning cells.get
            // makes every caller use that winner, even if its own result was discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each access instead of retrying the link.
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
                // arguments[2] is the expected MethodType; a CallSite whose target has any other
                // type is refused before use.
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
                // The bootstrap must take at least two parameters with a Lookup first; otherwise
                // it is refused before being invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through an identity handle of type arguments[2]
                // converts it to that class, failing if it is not compatible.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is, not wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError and narrows by exception kind; for example,
            // a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
            // that exception.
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
         * Same erased-cast technique as rethrowUnchecked, used by the string sites to throw
         * whatever the target raised.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
