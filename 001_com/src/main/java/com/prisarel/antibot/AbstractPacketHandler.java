/*
 * Base Netty inbound handler that passes each incoming PacketPart to the current PacketListener
 * and rejects any other message type with a QuietException. The exception text comes from an
 * encrypted string table, which the static initializer fills. decryptLinkedFirst and
 * decryptLinkedSecond each link a call site once through bootstrap, which binds it to static
 * method a; a decrypts a table entry and caches it by index. LinkageCell keeps the outcome of each
 * linking step, success or error, in a shared atomic slot, so later calls reuse it instead of
 * linking again. Subclasses supply exception handling and channel activation hooks.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractPacketHandler extends ChannelInboundHandlerAdapter {

    /**
     * Returns the table index for the first message part: 0 shifted either way stays 0, and & ~0
     * keeps every bit, so the result is 0.
     */
    private static int siteSeedA() {
        return (0 >>> 68 | 0 << -68) & ~0;
    }

    /**
     * Set once in the static block and combined pairwise (B ^ A, D ^ C) into the seed that
     * channelRead passes to the decryptors.
     */
    private static long lookupKeyA;
    private static long lookupKeyB;
    private static long lookupKeyC;
    private static long lookupKeyD;

    private static final int encryptedCount;
    private static final int cacheSize;
    /**
     * Lazily filled by a(int, long), one slot per table index.
     */
    private static final String[] decryptedCache;
    private static final String[] encryptedStrings;
    private static long cipherKey;

    static {
        lookupKeyA = Long.reverse(1585267068834414592L);
        lookupKeyB = Long.reverse(7252033371636855664L);
        lookupKeyC = Long.reverse(1585267068834414592L);
        lookupKeyD = Long.reverse(7252033371636855664L);
        // Java masks an int shift distance to its low five bits: 135 & 31 = 7 and 256 >>> 7 = 2,
        // while -135 & 31 = 25 and 256 << 25 overflows to 0, so cacheSize is 2.
        cacheSize = (256 >>> 135 | 256 << -135) & ~0;
        // Same trace: 173 & 31 = 13 gives 16384 >>> 13 = 2, and ~173 + 1 = -173 masks to 19, so
        // 16384 << 19 overflows to 0; the table holds 2 entries, matching slots 0 and 1 filled
        // below.
        encryptedCount = (16384 >>> 173 | 16384 << ~173 + 1) & ~0;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, since it writes into encryptedStrings.
        loadEncryptedStrings();
    }

    private static int errorMessageIndex() {
        // 32 >>> (37 & 31 = 5) is 1, and 32 << (-37 & 31 = 27) overflows to 0, so the index for
        // the second message part is 1.
        return 32 >>> 37 | 32 << -37;
    }

    protected ProxyConnection session;

    protected PacketListener listener;

    /**
     * A non-null argument is stored and then gets onClose; null calls onOpen on the listener
     * currently held and then clears it, so the null path needs a listener to be set already or it
     * throws NullPointerException.
     */
    public void setListener(@Nullable PacketListener listener) {
        if (listener != null) {
            (this.listener = listener).onClose();
        } else {
            this.listener.onOpen();
            this.listener = null;
        }
    }

    public PacketListener getListener() {
        return listener;
    }

    public ProxyConnection getSession() {
        return session;
    }

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext context, @Nonnull Object msg) {
        // With no listener set, every message is dropped without checks.
        if (listener != null) {
            if (!(msg instanceof PacketPart)) {
                // The message is built from decrypted entry 0, the message class, decrypted entry
                // 1 and the message itself.
                throw new QuietException(decryptLinkedFirst(siteSeedA(), lookupKeyB ^ lookupKeyA) + msg.getClass() + decryptLinkedSecond(errorMessageIndex(), lookupKeyD ^ lookupKeyC) + msg);
            }
            PacketPart packet = (PacketPart) msg;
            listener.accept(packet);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable throwable) {
        // On an inactive channel the exception is ignored entirely; on an active one,
        // handleException runs only while a listener is set, and the channel is closed either way.
        if (context.channel().isActive()) {
            if (listener != null) {
                handleException(context, throwable);
            }
            context.close();
        }
    }

    public abstract void handleException(ChannelHandlerContext context, Throwable throwable);

    // Fills the encrypted string table read by a(int, long)
    private static void loadEncryptedStrings() {
        try {
            cipherKey = 1066946213861270822L;
            long keyMix = cipherKey ^ 0xD5252B23EF49D313L;
            Cipher cryptoCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory cryptoKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyMaterial = new byte[8];
            keyMaterial[0] = (byte) (keyMix >>> 56);
            // Byte i is taken from the top of keyMix shifted left by i * 8 bits, so the key is
            // keyMix in big-endian order, e.g. 0x0102030405060708L gives {1, 2, 3, 4, 5, 6, 7, 8}.
            for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
                keyMaterial[keyIndex] = (byte) (keyMix << (keyIndex * 8) >>> 56);
            }
            cryptoCipher.init(Cipher.DECRYPT_MODE, cryptoKeyFactory.generateSecret(new DESKeySpec(keyMaterial)), new IvParameterSpec(new byte[8]));
            // marker only takes the value 0, so case 0 is the branch that fills both table slots.
            for (int marker = 0; marker < 1; marker++) {
                switch (marker) {
                    case 0:
                        encryptedStrings[0] = FirstEntryText.decode("", (byte) 36, 70);
                        encryptedStrings[1] = SecondEntryText.decode("", (byte) 36, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = AltFirstEntryText.decode("", (byte) 36, 66);
                        encryptedStrings[1] = AltSecondEntryText.decode("", (byte) 36, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ThirdPassEntryText.decode("", (byte) 36, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = FifthPassEntryText.decode("", (byte) 36, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged, without wrapping, out of the static
            // initializer path.
            throw sneakyThrow(thrown);
        }
    }

    // Looked up by its name "a" from bootstrap
    private static String a(int chunkIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is derived from the caller's seed; because the cache is keyed by index
        // alone, the seed only affects the first call for each index.
        long bytesSeed = seed ^ 104L ^ 0xD5252B23EF49D313L;
        if (decryptedCache[chunkIndex] == null) {
            Cipher cipher;
            SecretKeyFactory particularKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                particularKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(ErrorText.decode("", (byte) 22, 69));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (bytesSeed >>> 56);
            // Same big-endian byte split as in loadEncryptedStrings.
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (bytesSeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, particularKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Table entries are Base64 text; the decoded bytes are decrypted and read as UTF-8.
            decryptedCache[chunkIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[chunkIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[chunkIndex];
    }

    private static String decryptLinkedFirst(int index, long seed) {
        // Slot 0 holds this method's linked call site; a failure stored there is rethrown on every
        // later call.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // site calls bootstrap with (lookup, name, type) and checks that the returned call
                // site's target has the type decryptType gives.
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which site has already
            // verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String decryptLinkedSecond(int index, long seed) {
        // Uses slot 2, so it links its own call site independently of decryptLinkedFirst, with the
        // same target type.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the static bootstrap method, shared by both decryptors.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AbstractPacketHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError so the cell can
                // store them.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found method is adapted with asType to the requested type and wrapped in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AbstractPacketHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 37, 65),
                            AbstractPacketHandler.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The failure text names the requested call-site name and type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(AlertText.decode("", (byte) 37, 68) + name + EncodedTextN.decode("", (byte) 37, 65) + type.toString(), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable result of one linking step, holding either a value or the LinkageError that
     * stopped it.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // Only the first writer to an empty slot wins; returning the slot's content lets
            // racing threads all use the same outcome.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, so a call site whose target type differs is
                // rejected before it is stored.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error thrown) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Requires a handle that takes at least two parameters, with Lookup first; the
                // result is passed through an identity handle for the type in args[2].
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the exception type picks the
            // error subclass, with IncompatibleClassChangeError as the default, and the cause is
            // attached.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodType decryptType() {
        // (int, long) returning String, the shape of a and of both decrypt call sites.
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    public abstract void channelActive(@Nonnull ChannelHandlerContext context);

    public abstract void channelInactive(@Nonnull ChannelHandlerContext context);
}
