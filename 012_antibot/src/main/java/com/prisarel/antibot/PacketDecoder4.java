/*
 * Netty inbound decoder that inflates length-prefixed compressed packets. Each packet starts with
 * a varint that is zero for uncompressed data, which is passed through. Otherwise it holds the
 * expected inflated size, and a mismatch or a data format error closes the connection. The
 * compressor is configured when the handler joins a pipeline and closed when it leaves. Log text
 * is fetched through a lazily linked call site that decrypts and caches entries of a static string
 * table.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketDecoder4 extends MessageToMessageDecoder<ByteBuf> {

    private final PacketCompressor decryptor = new PacketCompressor();

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // The prefix is read with an upper bound, so an oversized declared length is rejected
        // before any buffer is allocated for it.
        int expectedLen = PacketBufWriter.readVarIntBounded(in, ((655360 >>> 177 | 655360 << ~177 + 1) & ~0));
        if (expectedLen == 0) {
            // A length of zero marks an uncompressed packet, pass it through
            out.add(in.retain());
        } else {
            // Stays true until the buffer is handed downstream, so the finally block frees it on
            // every early exit or error.
            boolean free = true;
            ByteBuf decompBuf = ctx.alloc().directBuffer();
            try {
                decryptor.decompress(in, decompBuf);
                // For example, a prefix of 300 with 300 inflated bytes is forwarded, but 299 bytes
                // closes the channel.
                if (decompBuf.readableBytes() != expectedLen) {
                    // Likely improperly compressed
                    ctx.close();
                    return;
                }
                out.add(decompBuf);
                free = false;
            } catch (DataFormatException ignored) {
                ctx.close();
            } finally {
                if (free) {
                    decompBuf.release();
                }
            }
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // Configures the compressor once per pipeline, before any decode call uses it.
        decryptor.setMode((((0 >>> 48 | 0 << ~48 + 1) & ~0) != 0), (Integer.reverse(0)));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable t) {
        // Everything but I/O errors is logged before the connection is closed
        if (!(t instanceof IOException)) {
            // The log message comes from the decrypted string table through callSite.
            Logger2.log(callSite((Integer.reverse(0)), (Long.reverse(2601188758895717768L) ^ Long.reverse(-7926335344172072960L))), t, new Object[((0 >>> 213 | 0 << ~213 + 1) & ~0)]);
        }
        ctx.close();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Closes the compressor when the handler leaves the pipeline, so it is not used
        // afterwards.
        decryptor.close();
    }

    /**
     * Combined with a fixed constant to form the key used while the table is initialised.
     */
    private static long seed = 1276750699507652644L;
    /**
     * Caches decrypted entries by index, and a null slot means not yet decrypted.
     */
    private static String[] decryptedStrings = new String[(Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << ~31 + 1)];
    private static String[] encryptedStrings = new String[(Integer.reverse(Integer.MIN_VALUE))];
    
    static {
        initStringTable();
    }
    
    private static void initStringTable() {
        try {
            // The DES key bytes are the 64-bit key taken most significant byte first, so
            // keyBytes[0] is its top eight bits.
            long key = seed ^ 0xc9c97ba73c1a73eL;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((key) >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((key << (j * 8)) >>> 56);
            }
            // An all-zero eight-byte IV is used here and in method a.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            switch (0) {
                case 0:
                    encryptedStrings[0] = ErrorMessageDecoder2.decode("", (byte) 97, 70);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecryptorL.decode("", (byte) 97, 67);
                    break;
                case 2:
                    encryptedStrings[0] = DecryptErrorHelper.decode("", (byte) 97, 69);
                    break;
                case 4:
                    encryptedStrings[0] = StringCipherB2.decode("", (byte) 97, 70);
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            // Rethrows any failure unchecked, so a broken table makes class initialisation fail.
            throw sneakyThrow(t);
        }
    }
    
    // Looked up by name from the bootstrap method
    private static String a(int id, long key)
            throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, BadPaddingException, 
IllegalBlockSizeException {
        // The caller's key is mixed with two constants before use, so call sites pass the key in
        // masked form.
        key = key ^ 0x49L ^ 0xc9c97ba73c1a73eL;
        // Each id is decrypted at most once per successful call, and later calls return the cached
        // string.
        if (decryptedStrings[id] != null) return decryptedStrings[id];
        javax.crypto.Cipher cipher;
        javax.crypto.SecretKeyFactory keyFactory;
        try {
            cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherI.decode("", (byte) 20, 70));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) ((key) >>> 56);
        for (int j = 1; j < 8; j++) {
            keyBytes[j] = (byte) ((key << (j * 8)) >>> 56);
        }
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
        // The stored entry is Base64 text, which is decoded, decrypted and read as UTF-8, and the
        // id must be a valid table index.
        decryptedStrings[id] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[id])), java.nio.charset.StandardCharsets.UTF_8);
        return decryptedStrings[id];
    }

    /**
     * Finds a static method of this class and wraps it in a MutableCallSite adapted to the
     * requested type.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type) {
        try {
            java.lang.invoke.MethodHandle mh = caller.findStatic(PacketDecoder4.class, new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(StringCipherB2.decode("", (byte) 124, 70), PacketDecoder4.class.getClassLoader()));
            return new java.lang.invoke.MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(StringCipherF.decode("", (byte) 124, 66)+name+StringDecryptorD.decode("", (byte) 124, 67)+type.toString(), e);
        }
    }
    
    /**
     * Uses an unchecked generic cast to throw a checked Throwable without declaring or wrapping
     * it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

    /**
     * Memo slots, one per linked item, each holding either a value or the LinkageError its linking
     * raised.
     */
    private static final class CallSiteCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache keep(int id, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot, and the stored cell is
            // returned, so racing threads all share one outcome.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }
        Object get() {
            // A cached failure is rethrown on every call instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and the site's target must match it exactly
                // or linking fails.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Only a bootstrap with at least two parameters whose first is a Lookup is
                // accepted, and its result is checked against the type in args[2] through an
                // identity handle.
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2])
                            .invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned as it is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Each reflective failure maps to its linkage error, for example NoSuchMethodException
            // to NoSuchMethodError, and any other becomes IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static String callSite(int arg0, long arg1) {
        // Slot 0 holds the call site, which is linked on the first call and then reused.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature that callSiteType
            // describes.
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle, and a reflective failure is stored as the matching
        // LinkageError.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketDecoder4.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) cache.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The (Lookup, String, MethodType) to Object shape matches the signature of the bootstrap
        // method.
        Class<?>[] ptypes = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, ptypes);
    }

    private static java.lang.invoke.MethodType callSiteType() {
        // The (int, long) to String shape matches the signature of method a.
        Class<?>[] ptypes = {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, ptypes);
    }
}
