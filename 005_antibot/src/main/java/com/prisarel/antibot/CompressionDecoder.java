/*
 * A Netty inbound decoder that turns each framed packet into its uncompressed payload. decode
 * reads a leading VarInt length, forwards a zero-length frame untouched, closes the channel on a
 * negative result, and otherwise inflates the rest into a direct buffer whose size must match that
 * length exactly. The per-instance ZlibStringCodec is configured in handlerAdded and released in
 * handlerRemoved, so those two callbacks bracket its use. exceptionCaught logs non-IO errors with
 * a message fetched through decryptStringSite, which links a MutableCallSite once and shares it
 * across threads via CallSiteLinkage.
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

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class CompressionDecoder extends MessageToMessageDecoder<ByteBuf> {
    /**
     * Set by initStrings, where its XOR with the shared mask gives the eight key bytes.
     */
    private static long desKey;
    private static int noArgCount;
    private static int cacheCapacity;
    private static int compressionEnabled = Integer.reverse(0);
    private static String[] decodedStrings;
    /**
     * Instance field, so each decoder in a pipeline gets its own inflater state.
     */
    private final ZlibStringCodec decompressor = new ZlibStringCodec();
    /**
     * Upper bound handed to ByteBufCodec.readVarIntMax in decode.
     */
    private static int sizeThreshold;
    private static int logFlags;
    private static int stringCount;
    private static long logSeed;
    private static int compressionLevel = Integer.reverse(0);
    private static int logMask;
    private static String[] encodedStrings;

    static {
        sizeThreshold = Integer.reverse(-1610612736);
        logFlags = Integer.reverse(0);
        logMask = Integer.reverse(-1);
        logSeed = Long.reverse(-3135005262871606614L);
        // Zero shifted either way stays zero, so exceptionCaught passes an empty argument array to
        // the logger.
        noArgCount = 0 >>> 46 | 0 << -46;
        // Shift counts are taken mod 32: 206 becomes 14 and -206 becomes 18, so 16384 >>> 14 is 1,
        // 16384 << 18 overflows to 0, and the capacity is 1; stringCount is
        // Integer.reverse(MIN_VALUE), also 1.
        cacheCapacity = 16384 >>> 206 | 16384 << -206;
        stringCount = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[cacheCapacity];
        encodedStrings = new String[stringCount];
        // Must run after both arrays exist, because it writes into encodedStrings.
        initStrings();
    }

    // Looked up by name ("a") from createCallSite; the name must stay as is.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's key with two constants before splitting it into bytes, the same step
        // initStrings applies to desKey.
        key = key ^ 0x6dL ^ 0xa72f7d8accce0e73L;
        // Computed at most once per index; later calls return the cached plaintext.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.unscramble("", (byte) 1, 65));
            }
            byte[] keyBytes = new byte[8];
            // Byte 0 takes the top eight bits, and the loop shifts each later byte to the top and
            // back down, so keyBytes[i] holds bits 63-8i to 56-8i; for example, i=1 gives bits 55
            // to 48.
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the Base64 entry is decoded to bytes, deciphered and
            // read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, escape without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(x) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    public void handlerAdded(ChannelHandlerContext ctx) {
        // compressionEnabled and compressionLevel are both Integer.reverse(0), which is 0, so this
        // passes false and 0.
        decompressor.setMode(compressionEnabled != 0, compressionLevel);
    }

    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Counterpart to handlerAdded; the codec set up there is released when the handler leaves
        // the pipeline.
        decompressor.release();
    }

    /**
     * Links a call site to the static method a: the one-byte array is the character 'a', the
     * descriptor comes from TypeDescriptorDecoder, and asType adapts the handle to the requested
     * type. Any failure becomes a RuntimeException carrying the invoked name, type and cause.
     */
    private static Object createCallSite(MethodHandles.Lookup callerClass, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(callerClass.findStatic(CompressionDecoder.class, new String(
                    new byte[] {
                            97
                    }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            TypeDescriptorDecoder.decode("", (byte) 109, 67),
                            CompressionDecoder.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(
                    DescriptorDecoder.decode("", (byte) 109, 67)
                            + invokedName
                            + ErrorTextDecoder.decode("", (byte) 109, 67)
                            + invokedType.toString(), e);
        }
    }

    /**
     * Sets desKey and builds key bytes the same way as a, then fills encodedStrings. With count at
     * 1, only case 0 runs, storing CipherTextSource's output in slot 0. Any Throwable is rethrown
     * unchanged and surfaces from the static initializer.
     */
    private static void initStrings() {
        try {
            desKey = 6148382793716760134L;
            long key = desKey ^ 0xa72f7d8accce0e73L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = CipherTextSource.restore("", (byte) 29, 70);
                        break;
                    case 1:
                        encodedStrings[0] = BackupTextSource.unscramble("", (byte) 29, 65);
                        break;
                    case 2:
                        encodedStrings[0] = ReserveTextSource.decipher("", (byte) 29, 68);
                        break;
                    case 4:
                        encodedStrings[0] = SpareTextSource.decipher("", (byte) 29, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only causes that are not IOException are logged; the channel is closed in every case.
        if (!(cause instanceof IOException)) {
            // The index is logFlags & logMask, that is 0 & -1 = 0.
            ConsoleLogger.error(decryptStringSite(logFlags & logMask, logSeed), cause, new Object[noArgCount]);
        }

        ctx.close();
    }

    /**
     * The frame starts with a VarInt giving the uncompressed length. For zero, retain is needed
     * because MessageToMessageDecoder releases the input after decode returns, and the forwarded
     * entry in out must keep it alive.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int i = ByteBufCodec.readVarIntMax(in, sizeThreshold);
        if (i == 0) {
            out.add(in.retain());
        } else if (i < 0) {
            ctx.close();
        } else {
            // Initial capacity is the smaller of the claimed size and the bytes on hand, and
            // maximum capacity is the claimed size. For example, i=1000 with 200 readable bytes
            // starts at 200 and can grow to at most 1000; the catch below handles
            // IndexOutOfBoundsException.
            ByteBuf uncompressed = ctx.alloc().directBuffer(Math.min(i, in.readableBytes()), i);
            l1: {
                try {
                    decompressor.inflate(in, uncompressed);
                    // The inflated size must equal the declared length exactly; otherwise the
                    // connection is dropped.
                    if (uncompressed.readableBytes() != i) {
                        ctx.close();
                        break l1;
                    }

                    out.add(uncompressed);
                    // Ownership passes to out, so the finally block must not release this buffer.
                    uncompressed = null;
                } catch (DataFormatException | IndexOutOfBoundsException e) {
                    ctx.close();
                    break l1;
                } finally {
                    // Runs on every exit other than success: size mismatch, bad data or overflow.
                    if (uncompressed != null) {
                        uncompressed.release();
                    }
                }

                return;
            }
        }

    }

    /**
     * Slot 0 of CallSiteLinkage.cells holds either the linked CallSite or the LinkageError from
     * the first attempt, so a failure is rethrown on each call without relinking. invokeExact
     * needs the exact (int,long)String type, which the primitive arguments and the String cast
     * supply. Throwables pass through unchanged.
     */
    private static String decryptStringSite(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle found with bootstrapType; failure turns reflective
     * exceptions into LinkageErrors, and these are stored like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(CompressionDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds one link outcome per slot, either a value or an error. keep publishes with
     * compareAndSet, so the first writer wins and racing threads adopt its result.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                // Throws the stored error on each use, so a failed link keeps failing the same
                // way.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals args[2]. Errors propagate as they are, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through the identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. IllegalAccess, NoSuchMethod and NoSuchField
         * exceptions map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError, with the cause set to the original cause or, failing that,
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ex = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(e.getMessage());
            }
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        /**
         * Same unchecked-cast throw as rethrow, so call-site failures reach the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
