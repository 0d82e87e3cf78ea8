/*
 * Netty inbound stage that turns compressed frames into plain packet buffers. Each frame starts
 * with a var-int uncompressed length: zero means the body is passed on as is, and any other value
 * means the body is inflated and checked against that length. Each instance owns a
 * PacketCompressor that is configured in handlerAdded and released in handlerRemoved. Errors other
 * than IOException are logged with a message from a static table, which is filled when the class
 * loads and decrypted on first use through a cached method-handle call site; every error closes
 * the channel.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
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
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompressionDecoder extends MessageToMessageDecoder<ByteBuf> {

    /**
     * Read only in handlerAdded, where zero turns off the inflater's configure flag.
     */
    private static int compressionEnabled = 0;
    /**
     * Passed as the limit to readVarIntLimited when each frame's length prefix is read.
     */
    private static int compressionThreshold = 5;
    /**
     * Table index used for the log message; it must stay below the table size of one.
     */
    private static int decryptIndex;
    private static long cipherKeyA, cipherKeyB;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Per-instance state, so one decoder instance must not be shared between channels.
     */
    private final PacketCompressor inflater;
    private static int decryptedCount;

    private static int defaultLevel;
    private static int encryptedCount;
    private static long cipherSeed;

    static {
        defaultLevel = 0;
        decryptIndex = 0;
        cipherKeyA = Long.reverse(3357863556358848300L);
        cipherKeyB = Long.reverse(-4899916394579099648L);
        decryptedCount = 1;
        encryptedCount = 1;
        // Both tables are allocated before initStrings runs, since it writes into
        // encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Fills the encrypted string table.
    private static void initStrings() {
        try {
            cipherSeed = 3818488454826793332L;
            long key = cipherSeed ^ 0x6d77b8f6fbd735dL;
            Cipher k = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory ks = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The 64-bit key is split into eight bytes, most significant first; for
            // 0x0102030405060708 the loop yields 01 through 08.
            byte[] keyRaw = new byte[8];
            keyRaw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyRaw[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            k.init(2, ks.generateSecret(new DESKeySpec(keyRaw)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, only case 0 runs, so only encryptedStrings[0] is set here.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0]
                                = StringMask.decode(
                                        "",
                                        ((byte) 105),
                                        65);
                        break;
                    case 1:
                        encryptedStrings[0]
                                = StringShuffle.decode(
                                        "",
                                        ((byte) 105),
                                        68);
                        break;
                    case 2:
                        encryptedStrings[0]
                                = StringTransform.decode(
                                        "",
                                        ((byte) 105),
                                        65);
                        break;
                    case 4:
                        encryptedStrings[0]
                                = StringScramble.decode(
                                        "",
                                        ((byte) 105),
                                        69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping it, so class initialization fails
            // with that cause.
            throw rethrowUnchecked(thrown);
        }
    }

    public CompressionDecoder() {
        this.inflater = new PacketCompressor();
    }

    public void handlerRemoved(ChannelHandlerContext ctx) {
        this.inflater.release();
    }

    public void handlerAdded(ChannelHandlerContext ctx) {
        // Runs when the handler joins a pipeline, before any frame reaches decode.
        this.inflater.configure(compressionEnabled != 0, defaultLevel);
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Causes of type IOException are not logged; every other cause is.
        if (!(cause instanceof IOException)) {
            ActionLog.logError(decryptStringSite(decryptIndex, cipherKeyA ^ cipherKeyB), cause);
        }
        // The channel is closed for every cause, whether logged or not.
        ctx.close();
    }

    // Decrypts and caches the table entry at the given index; looked up by name from the call site bootstrap.
    private static String a(int n, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key only matters the first time an index is decrypted, because later calls return
        // the cached entry.
        long key = k ^ 0x3dL ^ 0x6d77b8f6fbd735dL;
        // n must be a valid index into both tables, which hold one entry each.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e2) {
                // Failure to obtain the cipher or the key factory becomes an unchecked exception.
                throw new RuntimeException(StringDecoder.decode("", ((byte) 117), 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), iv);
            // The stored entry is Base64 text, decoded to bytes before decryption; the plaintext
            // is read as UTF-8.
            byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[n]);
            byte[] decrypted = cipher.doFinal(encrypted);
            decryptedStrings[n] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Uncompressed body length; zero marks a frame sent without compression.
        int i = PacketWriter.readVarIntLimited(in, compressionThreshold);
        if (i == 0) {
            // MessageToMessageDecoder releases its input after decode returns, so the extra
            // reference keeps the buffer alive for the next handler.
            out.add(in.retain());
        } else {
            ByteBuf inflated = ctx.alloc().directBuffer();
            try {
                this.inflater.decompress(in, inflated);
                // A mismatch, such as a prefix of 300 with 299 inflated bytes, closes the channel,
                // and the finally block frees the buffer.
                if (inflated.readableBytes() != i) {
                    ctx.close();
                    return;
                }
                out.add(inflated);
                // Clearing the local hands ownership to the next handler, so the finally block
                // does not release it.
                inflated = null;
            } catch (DataFormatException e) {
                // Malformed compressed data also closes the channel; the buffer is freed in
                // finally.
                ctx.close();
            } finally {
                if (inflated != null) {
                    inflated.release();
                }
            }
        }
    }

    /**
     * Resolves a static method of this class by a name and descriptor built at runtime, adapts it
     * to the requested type and wraps it in a MutableCallSite. The name argument appears only in
     * the error message on failure.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(CompressionDecoder.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", ((byte) 99), 70), CompressionDecoder.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.decode("", ((byte) 99), 69) + name + TextFragmentDecoder.decode("", ((byte) 99), 70) + type.toString(), e);
        }
    }

    /**
     * Holds the outcome of one lazy link step, a value or the LinkageError it raised. Cell 0 holds
     * the decrypt call site and cell 1 the bootstrap handle.
     */
    private static final class CallSiteLinkage {

        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored, so racing threads all get the same
            // entry back from the cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            // A stored failure is rethrown on every later use instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first; its result
                // is converted through an identity handle for the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable f) {
                throw new BootstrapMethodError(f);
            }
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the MethodType in args[2] exactly, so that
                // invokeExact in decryptStringSite matches it.
                if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable f) {
                throw new BootstrapMethodError(f);
            }
        }

        private static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as is. Otherwise the reflective exception maps to
            // the matching error, or to IncompatibleClassChangeError when none fits, with the
            // underlying cause attached.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchanged, since the erased cast lets checked exceptions escape
         * undeclared; the return type lets callers write throw pass(...).
         */
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Same unchecked rethrow, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links the decrypt call site into cell 0 on first use and then calls its target with the
     * index and key; errors from the target reach the caller unwrapped.
     */
    private static String decryptStringSite(int n, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site has already
            // checked against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Looks up the bootstrap method in this class once and caches either the handle or the mapped
     * linkage error in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CompressionDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type: int and long in, String out, matching the parameters of method a.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
}
