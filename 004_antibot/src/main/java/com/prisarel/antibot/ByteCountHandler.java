/*
 * Counts the bytes passing through a Netty channel pipeline in both directions and reports them to
 * a PacketCounter. Inbound reads go to addDataCount and outbound writes go to addAckCount, and
 * each message is then forwarded unchanged. A static initializer fills a DES-encrypted string
 * table and resolves the public label through a lazily linked method handle. linkedString,
 * linkedHandle and CallSiteCache look up the bootstrap, build the call site once, cache either its
 * result or its linkage failure per slot, and invoke the site's target.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Sharable lets Netty put one instance into several pipelines, so the sink's add methods may be
 * called from more than one event-loop thread at a time.
 */
@ChannelHandler.Sharable
public class ByteCountHandler extends ChannelDuplexHandler {

    private static long key;
    /**
     * Plaintext cache filled lazily by a, one index at a time; a null entry means that index has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int mask;
    private static int encodedCount;
    private static int seed;
    /**
     * Base64 ciphertexts stored by initEncodedStrings during class initialization, indexed the
     * same way as decodedStrings.
     */
    private static String[] encodedStrings;
    private static long seedKey;
    private static int cacheSize;

    private final PacketCounter sink;
    /**
     * Assigned exactly once, at the end of the static block, from the result of linkedString.
     */
    public static final String label;

    public ByteCountHandler(PacketCounter sink) {
        this.sink = sink;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The size is taken before forwarding because later handlers may read or release the
        // buffer, after which readableBytes would no longer show what arrived.
        sink.addDataCount(countReadableBytes(msg));
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Bytes are counted when the write is queued, not when it is flushed, so a write whose
        // promise later fails has still been counted.
        sink.addAckCount(countReadableBytes(msg));
        super.write(ctx, msg, promise);
    }

    /**
     * A ByteBuf with readerIndex 3 and writerIndex 10 counts 7. A holder counts its content, and a
     * FileRegion counts its full count() whatever has already been transferred. Any other message
     * type counts 0.
     */
    private long countReadableBytes(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        } else if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        } else if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        return 0L;
    }

    static {
        cacheSize = 4096 >>> 172 | 4096 << ~172 + 1;
        encodedCount = (8 >>> 227 | 8 << ~227 + 1) & ~0;
        seed = Integer.reverse(0);
        mask = -1 >>> 168 | -1 << ~168 + 1;
        seedKey = Long.reverse(-2581492219746326224L);
        // Both arrays must exist before initEncodedStrings and linkedString run, because those
        // calls write into them.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        // Kept last because resolving label goes through a, which reads both arrays.
        label = linkedString(seed & mask, seedKey);
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by the name "a".
    private static String a(int switchKey, long tableKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit DES key material from tableKey and is then expanded into bytes
        // exactly as in initEncodedStrings.
        long cacheKey = tableKey ^ 0x1bL ^ 0x2f85f229088c7c83L;
        // Each index is decrypted at most once per success. Two threads that arrive together may
        // both decrypt, but they store equal strings.
        if (decodedStrings[switchKey] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is turned into an unchecked
                // exception, so callers only see the declared crypto exceptions from the later
                // steps.
                throw new RuntimeException(ErrorMessageDecoder.decodeMessage("", (byte) 107, 65));
            }
            byte[] keyBytes = new byte[Long.BYTES];
            // Splits the long big-endian: key 0x0102030405060708 yields the bytes 01, 02, …, 08,
            // with byte i taken from bits 63-8i down to 56-8i.
            keyBytes[0] = (byte) (cacheKey >>> 56);
            for (int i = 1; i < Long.BYTES; ++i) {
                keyBytes[i] = (byte) (cacheKey << i * Byte.SIZE >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // An all-zero 8-byte IV, so decryption depends only on the key and the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[Long.BYTES]));
            // A wrong key usually surfaces here as BadPaddingException, which propagates to the
            // caller and leaves the slot null.
            decodedStrings[switchKey] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[switchKey])), StandardCharsets.UTF_8);
        }
        return decodedStrings[switchKey];
    }

    private static void initEncodedStrings() {
        try {
            key = 907380522123867168L;
            long cacheKey = key ^ 0x2f85f229088c7c83L;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[Long.BYTES];
            keyBytes[0] = (byte) (cacheKey >>> 56);
            for (int i = 1; i < Long.BYTES; ++i) {
                keyBytes[i] = (byte) (cacheKey << i * Byte.SIZE >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[Long.BYTES]));
            int limit = 1;
            for (int i = 0; i < limit; i++) {
                switch (i) {
                    case 0: {
                        // Stores the ciphertext for index 0, which is the index the static block
                        // later asks a to decrypt.
                        encodedStrings[0] = StringDecoderH.decodeEntry("", (byte) 38, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderC.decodeEntry("", (byte) 38, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderH.decodeSecondaryEntry("", (byte) 38, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderC.decodeSecondaryEntry("", (byte) 38, 67);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Inside the static initializer, any non-Error throwable that escapes is wrapped by
            // the JVM in ExceptionInInitializerError, and the class becomes unusable.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions pass out without
     * being declared. The return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    /**
     * Finds the static method a, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite. On failure the message carries the requested name and type.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup callerClass, java.lang.String dynMethName, java.lang.invoke.MethodType dynMethType) {
        try {
            return new java.lang.invoke.MutableCallSite(callerClass.findStatic(ByteCountHandler.class, new java.lang.String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(com.prisarel.antibot.DescriptorTexts.decodeDescriptor("", (byte)67, 68), ByteCountHandler.class.getClassLoader())).asType(dynMethType));
        } catch (final Exception exception_) {
            throw new RuntimeException((com.prisarel.antibot.ChecksumDecoder.decodeMessage("", (byte)67, 69) + dynMethName + (com.prisarel.antibot.ErrorMessageDecoder.decodeFragment("", (byte)67, 66) + dynMethType.toString())), exception_);
        }
    }

    // Lazily links the call site once and invokes its target.
    private static String linkedString(int a0, long a1) {
        // Slot 0 caches the linked call site, or the LinkageError that linking produced.
        CallSiteCache cache_ = CallSiteCache.cells.get(0);
        if (cache_ == null) {
            try {
                // Passes the lookup, a name and the (int, long) to String type to the bootstrap.
                // site checks that the returned target has exactly that type.
                cache_ = CallSiteCache.keep(0, (CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "", decryptType())), null);
            } catch (LinkageError error_) {
                // The error is cached, so every later call rethrows the same failure instead of
                // linking again.
                cache_ = CallSiteCache.keep(0, null, error_);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which is why the
            // arguments are primitive and the result is cast to String.
            return (String) ((CallSite) cache_.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable caught_) {
            throw CallSiteCache.pass(caught_);
        }
    }
    private static MethodHandle linkedHandle() {
        // Slot 1 caches the bootstrap method handle, or the failure to find it.
        CallSiteCache cache_ = CallSiteCache.cells.get(1);
        if (cache_ == null) {
            try {
                cache_ = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ByteCountHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe_) {
                // Reflective lookup exceptions are converted into the matching LinkageError before
                // caching.
                cache_ = CallSiteCache.keep(1, null, CallSiteCache.failure(roe_));
            } catch (LinkageError error_) {
                cache_ = CallSiteCache.keep(1, null, error_);
            }
        }
        return (java.lang.invoke.MethodHandle) cache_.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameterTypes_ = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes_);
    }
    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] parameterTypes_ = {Integer.TYPE, Long.TYPE};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes_);
    }
    /**
     * Each slot is written at most once through compareAndSet, so threads that race on first use
     * all end up with the first stored value.
     */
    private static final class CallSiteCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // A losing thread's new object is discarded, and the winner's entry is returned
            // instead.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }
        Object get() {
            // A cached failure is thrown again on every get.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                // Checks that the bootstrap produced a CallSite whose target type equals the
                // requested type in arguments[2].
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable bootstrapThrowable) {
                throw new BootstrapMethodError(bootstrapThrowable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArguments[2]).invoke(bootstrap.invokeWithArguments(bootstrapArguments));
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable bootstrapThrowable) {
                throw new BootstrapMethodError(bootstrapThrowable);
            }
        }
        /**
         * If the cause already wraps a LinkageError, that error is returned as is. Otherwise
         * NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
         * IllegalAccessError, and so on, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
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
        /**
         * The same unchecked-rethrow pattern as rethrow, used when invoking the call-site target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thinkable) throws T {
            throw (T) thinkable;
        }
    }
}
