/*
 * Turns each inbound frame into one packet object. The connection's current check state, together
 * with the strict flag, picks a packet registry; the registry makes the packet for the frame's id,
 * and the packet reads its body under a per-decoder size limit. A frame left with unread bytes
 * raises a QuietException whose message joins text fragments with the packet name, id, state,
 * registry and leftover count. Those fragments come from call sites linked lazily through a
 * bootstrap handle and kept in a six-slot cell array. a() decrypts Base64 text with a DES key and
 * caches each result by index, and the static tables it reads are built once during class
 * initialization.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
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

import lombok.RequiredArgsConstructor;

/**
 * Decodes each incoming frame into a packet of the registry selected by the
 * current check state, failing when the packet leaves bytes unread.
 */
@RequiredArgsConstructor
public class PacketDecoder extends ByteToMessageDecoder {

    /**
     * Supplies the listener whose check state picks the registry on every decode call.
     */
    private final AbstractPacketHandler context;
    /**
     * Passed to resolveRegistry, so the same check state can yield a different registry for
     * decoders built with a different flag.
     */
    private final boolean strict;

    /**
     * Per-instance size limit handed to packet.read. It starts at the class default, which static
     * initialization has set before any constructor runs, and setFrameLimit may change it later.
     */
    private int frameLimit = defaultFrameLimit;

    /**
     * Called by ByteToMessageDecoder with the accumulated bytes, and each call yields at most one
     * packet. Returning without reading or adding output makes the base class stop looping until
     * more data arrives.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        Channel channel = ctx.channel();
        // Once the channel is inactive, the bytes are left unread and nothing is emitted.
        if (!channel.isActive()) {
            return;
        }

        // The registry is chosen per frame, so a state change between frames switches the packet
        // set used for the next one.
        CheckState checkState = context.getListener().getCheckState();
        PacketRegistry registry = checkState.resolveRegistry(strict);

        if (buf.readableBytes() == 0) {
            // An empty frame carries no packet.
            return;
        }

        // Reading the id moves the reader index, so packet.read sees only the body that follows
        // it.
        int packetId = PacketIO.readPacketId(buf);
        PacketParam packet = registry.createPacket(packetId);
        // The packet consumes its fields from buf, bounded by frameLimit.
        packet.read(buf, frameLimit);

        // Anything still readable means the packet's layout does not match the frame, so the frame
        // is rejected instead of passing on a packet with trailing data.
        if (buf.isReadable()) {
            // The message interleaves five decoded fragments with the packet class name, id, check
            // state, registry and count of unread bytes. Each fragment's int and long arguments
            // come from the seed fields, used alone or combined with & or ^.
            throw new QuietException(linkedText0(seedA & maskB, seedD) + packet.getClass().getSimpleName() + linkedText1(seedE & seedF, seedG) + packetId + linkedText2(seedH, seedI ^ seedJ) + checkState + linkedText3(seedK, seedL ^ seedM) + registry + linkedText4(seedN, seedO) + buf.readableBytes());
        }

        // Emitted only after an exact read that leaves no bytes behind.
        out.add(packet);
    }

    /**
     * No bounds check is made: any int is stored and used by the next decode call.
     */
    public void setFrameLimit(int frameLimit) {
        this.frameLimit = frameLimit;
    }

    /**
     * Holds the outcome of one lazy link step, either a value or the LinkageError it failed with.
     * A failure is therefore reported again on every later use instead of being retried.
     */
    private static final class LinkageCell {

        /**
         * Slot 1 holds the bootstrap handle, and slots 0, 2, 3, 4 and 5 hold the call sites of
         * linkedText0 through linkedText4, so the array needs exactly six entries.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only if the slot is still empty, then the slot is
         * read back. When two threads race, both get the winning cell, so every caller sees one
         * outcome per slot.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the stored value, or rethrows the stored error, which is the same error object
         * each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2], the requested MethodType. Errors pass through unchanged, and
         * any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first. The result of
         * invoking it goes through an identity handle for the Class in arguments[2], which casts
         * it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a matching LinkageError. A LinkageError cause is returned
         * as is; otherwise the error type follows the exception class, with
         * IncompatibleClassChangeError for any other kind.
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
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets a checked Throwable leave without a throws clause. The method
         * never returns, and its RuntimeException return type lets callers write throw pass(t) so
         * the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * seedA & maskB and seedD are the int and long arguments of the first message fragment in
     * decode; Integer.reverse reverses the bit order of its argument.
     */
    private static int seedA = Integer.reverse(0);

    private static int maskB = Integer.reverse(-1);

    /**
     * x >>> n | x << ~n + 1 is a right rotation by n, since ~n + 1 equals -n and int shift counts
     * use only their low five bits; the & ~0 leaves the value unchanged.
     */
    private static int seedE = (0x20000000 >>> 93 | 0x20000000 << ~93 + 1) & ~0;

    private static int seedF = -1 >>> 209 | -1 << -209;

    private static int seedH = (0x1000 >>> 203 | 0x1000 << -203) & ~0;

    private static int seedK = Integer.reverse(0xc0000000);

    private static int seedN = 0x20 >>> 67 | 0x20 << ~67 + 1;

    /**
     * Default for frameLimit in every new decoder, built with the same rotation form.
     */
    private static int defaultFrameLimit = (0x50000 >>> 240 | 0x50000 << ~240 + 1) & ~0;

    /**
     * Sizes decodedCache, so every index given to a() must be below it.
     */
    private static int cacheSize = 0xa000000 >>> 121 | 0xa000000 << ~121 + 1;

    /**
     * Sizes cipherTexts; initStrings writes indices 0 to 4, so the array needs at least five
     * slots.
     */
    private static int cipherTableSize = Integer.reverse(0xa0000000);

    /**
     * The long fields hold bit-reversed constants via Long.reverse. In decode they are used alone
     * or XORed in pairs (seedI ^ seedJ, seedL ^ seedM) as the long argument of a fragment.
     */
    private static long seedD = Long.reverse(-410999284620861032L);

    private static long seedG = Long.reverse(-410999284620861032L);

    private static long seedI = Long.reverse(-6031491619579240040L);

    private static long seedJ = Long.reverse(6196953087261802496L);

    private static long seedL = Long.reverse(-6031491619579240040L);

    private static long seedM = Long.reverse(6196953087261802496L);

    private static long seedO = Long.reverse(-410999284620861032L);

    /**
     * Set in initStrings and mixed there with a fixed constant to form the 64-bit key.
     */
    private static long cipherKey;

    /**
     * One lazily filled slot per index of a(); a null slot means that entry is not yet decrypted.
     */
    private static String[] decodedCache;

    /**
     * Base64 cipher texts, filled once during class initialization and read by a().
     */
    private static String[] cipherTexts;

    static {
        // Static initializers run in text order, so cacheSize and cipherTableSize, declared above,
        // are already set when these arrays are sized.
        PacketDecoder.decodedCache = new String[cacheSize];
        PacketDecoder.cipherTexts = new String[cipherTableSize];
        PacketDecoder.initStrings();
    }

    private static void initStrings() {
        try {
            PacketDecoder.cipherKey = 1839681553268724277L;
            // The 64-bit key is spread into eight bytes, most significant first, for the DES key
            // spec.
            long key = cipherKey ^ 0x342a8eb0ef53948L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; ++pos) {
                // Shifting left by pos * 8 drops the higher bytes and >>> 56 keeps the next one,
                // so for key 0x0102030405060708 the loop gives bytes 01 to 08 in order.
                keyBytes[pos] = (byte) (key << pos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used here with an eight-byte IV of zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With limit 1 the loop runs once, for index 0, and that case fills all five
            // cipherTexts entries.
            for (int index = 0, limit = 1; index < limit; ++index) {
                switch (index) {
                    case 0:
                        cipherTexts[0] = MessageCipher.decode("", (byte) 0x1a, 70);
                        cipherTexts[1] = MethodDescriptorDecoder.decode("", (byte) 0x1a, 65);
                        cipherTexts[2] = ErrorTextDecoder.decode("", (byte) 0x1a, 68);
                        cipherTexts[3] = MessageDecoder.decode("", (byte) 0x1a, 67);
                        cipherTexts[4] = StringCipherC.decode("", (byte) 0x1a, 65);
                        break;
                    case 1:
                        cipherTexts[0] = ButtonTextDecoder.decode("", (byte) 0x1a, 66);
                        cipherTexts[1] = StringCipherI.decode("", (byte) 0x1a, 66);
                        cipherTexts[2] = StringCipherB2.decode("", (byte) 0x1a, 67);
                        cipherTexts[3] = StringDecryptorL.decode("", (byte) 0x1a, 65);
                        cipherTexts[4] = ErrorTextDecoder.decrypt("", (byte) 0x1a, 65);
                        break;
                    case 2:
                        cipherTexts[0] = MethodDescriptorDecoder.decode("", (byte) 0x1a, 65);
                        break;
                    case 4:
                        cipherTexts[0] = ErrorMessageDecoder1.decode("", (byte) 0x1a, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ee) {
            // Any failure, checked or not, leaves the static initializer through rethrow, so class
            // initialization fails.
            throw rethrow(ee);
        }
    }

    /**
     * Same unchecked-cast form as LinkageCell.pass, so initStrings needs no throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Looked up by its name from the call-site bootstrap.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's mask is XORed with two constants to rebuild the 64-bit DES key for this
        // entry.
        long key = mask ^ 0x6aL ^ 0x342a8eb0ef53948L;
        // Decryption happens only on the first request for an index; later calls return the stored
        // plain text from decodedCache.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(ConstantDecoder.decode("", (byte) 0x3a, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; ++pos) {
                keyBytes[pos] = (byte) (key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted, and read as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Finds a static method of this class whose descriptor is decoded at run time, adapts it with
     * asType to the requested call type, and wraps it in a MutableCallSite. Any lookup or
     * adaptation failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object bindCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecoder.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CallSiteTypeDecoder.decode("", (byte) 106, 67), PacketDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessageDecoder.decode("", (byte) 106, 70) + name + BootstrapDetailDecoder.decode("", (byte) 106, 69) + type.toString(), e);
        }
    }

    /**
     * Looks up the static bootstrap method with signature (Lookup, String, MethodType)Object once,
     * and caches in cell 1 either the handle or the LinkageError from a failed lookup.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(PacketDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError before caching,
                // so later calls throw an error rather than a checked exception.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call type (int, long)String shared by every linkedText site; the invokeExact calls below
     * must match it exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * On first use, links the call site in cell 0 through the bootstrap handle and caches either
     * the site or its LinkageError; later calls reuse that outcome. invokeExact needs argument and
     * cast types that match stringSiteType exactly, or it throws WrongMethodTypeException.
     */
    private static String linkedText0(int p0, long p1) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // Any Throwable from the target leaves unwrapped through pass.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same steps as linkedText0, with the outcome cached in cell 2.
     */
    private static String linkedText1(int p0, long p1) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same steps as linkedText0, with the outcome cached in cell 3.
     */
    private static String linkedText2(int p0, long p1) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same steps as linkedText0, with the outcome cached in cell 4.
     */
    private static String linkedText3(int p0, long p1) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same steps as linkedText0, with the outcome cached in cell 5.
     */
    private static String linkedText4(int p0, long p1) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }
}
