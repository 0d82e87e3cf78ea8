/*
 * A sharable Netty inbound handler that swaps each PacketWrapper2 message for its buf before
 * forwarding it, together with a small static table of encrypted text that is decrypted on demand.
 * Class initialisation fills encodedTexts first, then builds tagText through linkSite. linkSite
 * builds a MutableCallSite whose target is method a, with the bootstrap method handle found by
 * bootstrapHandle, and invokes it with an int index and a long key. Method a turns the key into an
 * 8-byte DES key, decrypts the Base64 entry for that index and caches the result. CallSiteCell
 * stores each linked object, or the linkage error, once in an atomic array so racing first callers
 * see the same outcome.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ChannelHandler.Sharable
public class StringVault extends ChannelInboundHandlerAdapter {

    /**
     * 262144 is 2^18, so the right shift gives 1, and the left shift by -18 (a distance of 14)
     * gives 2^32, which wraps to 0, making the table size 1.
     */
    private static final int encodedCount = 262144 >>> 18 | 262144 << -18;

    private static final long keyBits = 2131843056141628780L;
    /**
     * Reversing bit 62 moves it to bit 1, so keyMask is 2; the XOR with 2 at the start of a
     * cancels it out of seedLong.
     */
    private static final long keyMask = Long.reverse(4611686018427387904L);
    private static final int seedInt = 0 >>> 176 | 0 << -176;
    private static final long seedLong = Long.reverse(3940135615484111288L) ^ keyMask;
    /**
     * Integer.reverse of the sign bit is 1, so the cache has one slot, matching encodedTexts.
     */
    private static final int cacheSize = Integer.reverse(-2147483648);
    private static final String[] decodedCache = new String[cacheSize];
    private static final String[] encodedTexts = new String[encodedCount];

    static {
        // This must stay above tagText: static initialisers run in textual order, and linkSite
        // reads encodedTexts through a.
        initEncodedTexts();
    }

    public static final String tagText = linkSite(seedInt, seedLong);

    public static final StringVault INSTANCE = new StringVault();

    // Unwraps wrapped packets before passing them down the pipeline
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PacketWrapper2) {
            msg = ((PacketWrapper2) msg).buf;
        }
        // Messages that are not wrapped are passed on unchanged to the next handler.
        super.channelRead(ctx, msg);
    }

    private static void initEncodedTexts() {
        try {
            byte[] data;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            long key = keyBits ^ 0x318a6f1bb6a554e8L;
            data = new byte[8];
            // The key bytes are taken most significant first, so for a key of 0x0102030405060708
            // the array becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            data[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                data[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                // On the single pass i is 0, so slot 0 is filled through StringDecoderB.
                int n = i;
                switch (n) {
                    case 1:
                        encodedTexts[0] = StringDecoder02.decryptString("", (byte) 46, 66);
                        break;
                    case 0:
                        encodedTexts[0] = StringDecoderB.decryptString("", (byte) 46, 65);
                        break;
                    case 2:
                        encodedTexts[0] = ArrayDecoder.decryptString("", (byte) 46, 70);
                        break;
                    case 4:
                        encodedTexts[0] = MessageStrings.decryptString("", (byte) 46, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes from class initialisation through the generic
            // rethrow.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Because of erasure the cast to T is never checked, so a checked Throwable is thrown without
     * being declared; the return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by name ("a") from the bootstrap method
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long is XORed with a fixed constant before the key bytes are taken from it, so
        // callers pass a masked key.
        l ^= 2L ^ 0x318a6f1bb6a554e8L;
        // A decrypted index is kept in decodedCache, so later calls skip the cipher setup; n must
        // be below cacheSize, or the array access throws.
        if (decodedCache[n] == null) {
            byte[] keyBytes;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ByteStringDecoder.decryptString("", (byte) 10, 65));
            }
            keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8.
            decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[n])), StandardCharsets.UTF_8);
        }
        return decodedCache[n];
    }

    private static String linkSite(final int index, final long key) {
        // Slot 0 of cells holds the call site; only the first call links it.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String str = "";
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrap, lookup, str, decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows that same error
                // from get.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linked.get()).getTarget();
            // invokeExact needs the exact (int, long) to String type, which the bootstrap ensured
            // with asType against decryptType.
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                // Slot 1 caches the bootstrap handle, and a reflective failure is turned into a
                // LinkageError by failure before it is stored.
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringVault.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // The target is looked up with a descriptor that is decrypted at run time, then
            // adapted with asType to the type requested at link time.
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(StringVault.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decryptString("", (byte) 101, 65), StringVault.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            // On failure the message includes the requested name and type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(StringDecoderA2.decryptString("", (byte) 101, 70) + name + DetailMessageDecoder.decryptString("", (byte) 101, 68) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType mt = MethodType.methodType(Object.class, params);
        return mt;
    }

    private static MethodType decryptType() {
        Class<?>[] params = {int.class, long.class};
        MethodType mt = MethodType.methodType(String.class, params);
        return mt;
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);

        static CallSiteCell keep(int index, Object value, LinkageError problem) {
            // compareAndSet installs a cell only into an empty slot, so the first writer wins and
            // every caller gets back whatever cell is actually stored.
            cells.compareAndSet(index, null, new CallSiteCell(value, problem));
            return cells.get(index);
        }

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object v = bsm.invokeWithArguments(args);
                if (v instanceof CallSite) {
                    // args[2] is the requested MethodType, and a call site whose target type
                    // differs is rejected.
                    if (!((CallSite) v).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return v;
                }
                throw new ClassCastException();
            } catch (Error e) {
                // Errors pass through unchanged, and any other Throwable is wrapped in
                // BootstrapMethodError, so callers only ever see linkage-style failures.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // This path applies only to a bootstrap whose first parameter is a Lookup and that
                // takes at least two parameters; any other shape ends in the BootstrapMethodError
                // below.
                if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object v = bsm.invokeWithArguments(args);
                    Class<?> type = (Class<?>) args[2];
                    // args[2] is taken as a Class, and identity(type).invoke converts the result
                    // to that class or fails.
                    return MethodHandles.identity(type).invoke(v);
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            throw new BootstrapMethodError();
        }

        static LinkageError failure(ReflectiveOperationException source) {
            // A cause that is already a LinkageError is returned as is.
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            // The later checks replace this default, so a NoSuchMethodException becomes a
            // NoSuchMethodError carrying the same message.
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            // The new error's cause is the source's own cause if it has one, and otherwise the
            // source itself.
            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // This uses the same unchecked generic rethrow as rethrowUnchecked.
            throw (T) t;
        }
    }
}
