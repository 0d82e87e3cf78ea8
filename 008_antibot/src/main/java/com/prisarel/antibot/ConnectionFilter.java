/*
 * Accepts each newly connected child channel and, based on its address and the owner's state,
 * installs either a rejecting handler or the normal server initializer at the head of its
 * pipeline, or closes it outright. The owner's sessionTracker, enabled flag and serverInitializer
 * drive that choice, so owner must be set before the first read. On a pipeline exception, the
 * channel is closed and an error is logged. The log message comes from a lazily linked call site
 * that resolves to the static method a, which decrypts and caches its string. Link results are
 * shared between threads through CallSiteLinkage cells, and the first stored outcome wins.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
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

class ConnectionFilter extends ChannelInboundHandlerAdapter {

    /**
     * Key material passed to a through siteCall; a mixes it further before building the DES key.
     */
    private static final long seed = Long.reverse(-4188656136162182989L);
    /**
     * decodedStrings holds Base64 ciphertext per index and cachedStrings the decrypted text, which
     * stays null until the first call to a for that index.
     */
    private static final String[] decodedStrings = new String[1];
    private static final String[] cachedStrings = new String[1];
    /**
     * String index that exceptionCaught asks siteCall to resolve.
     */
    private static final int altCount = 0;
    NettyChannelInjector owner;

    static {
        // Fills the ciphertext table at class load, before any call to a can read it.
        initStrings();
    }

    private static void initStrings() {
        decodedStrings[0] = "";
    }

    // Looked up by name from createCallSite; DES-decrypts an encoded string once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        String cache = cachedStrings[index];
        if (cache == null) {
            // Both constants change the derived key, so altering either one breaks decryption of
            // every stored string.
            seed ^= 0x6dL ^ 0x5c6b5dbcd5e83784L;

            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(CipherStrings.decode("", (byte) 64, 69));
            }

            // Takes the key bytes big-endian from seed: byte i is shifted to the top by i*8, then
            // moved down by an unsigned 56; e.g. seed 0x0102030405060708 gives key bytes 1 through
            // 8.
            byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < key.length; i++) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }

            // The IV is eight zero bytes, matching the DES block size.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));

            byte[] data = cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index]));
            cachedStrings[index] = cache = new String(data, StandardCharsets.UTF_8);
        }
        return cache;
    }

    /**
     * Links the call site through the bootstrap handle on first use and keeps the outcome in cell
     * 0; a stored link failure is rethrown on every later call rather than retried.
     */
    private static String siteCall(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(handleCall(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError t) {
                cached = CallSiteLinkage.keep(0, null, t);
            }
        }
        try {
            // invokeExact needs the exact static type (int,long)String, which is why the arguments
            // are primitives and the result is cast to String.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Finds the static bootstrap method of type (Lookup,String,MethodType)Object and caches it in
     * cell 1; reflective failures are converted to LinkageError first.
     */
    private static MethodHandle handleCall() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                cached = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Binds static method a by the given descriptor, adapts it with asType to the requested type
     * and wraps it in a MutableCallSite; any failure becomes a RuntimeException naming the site
     * and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    ConnectionFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoder2.decode("", (byte) 118, 69),
                            ConnectionFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderA.decode("", (byte) 118, 68)
                    + name + StringCipherF.decode("", (byte) 118, 68) + type.toString(), ex);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
        Logger2.error(siteCall(altCount, seed), cause);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Each read message must be an accepted child Channel; any other object fails this cast.
        Channel channel = (Channel) msg;
        SocketAddress socketAddress = channel.remoteAddress();
        // With no remote address, the parent's local address is used as the tracker key instead.
        if (socketAddress == null) {
            socketAddress = channel.parent().localAddress();
        }

        if (this.owner.sessionTracker.contains(socketAddress)) {
            if (this.owner.enabled) {
                // Put at the head so the rejector runs before any other handler, and installed
                // before the read is forwarded.
                channel.pipeline().addFirst(RegistrationRejector.instance);
                ctx.fireChannelRead(msg);
            } else {
                // Closes at once without passing through the pipeline, and the child channel is
                // not forwarded.
                channel.unsafe().closeForcibly();
            }
        } else {
            channel.pipeline().addFirst(this.owner.serverInitializer);
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Holds one link outcome, either a value or a LinkageError; cell 0 holds the call site and
     * cell 1 the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so concurrent linkers all return
         * whichever outcome was stored first, including a failure.
         */
        static CallSiteLinkage keep(int index, Object result, LinkageError failure) {
            cells.compareAndSet(index, null, new CallSiteLinkage(result, failure));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals args[2]. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle typed to args[2] checks the bootstrap result against that
                // class before returning it.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause if there is one; otherwise maps to the matching error type,
         * defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        /**
         * The unchecked generic cast lets checked throwables escape without a throws clause; it
         * never returns, and the return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
