/*
 * Sorts each accepted child channel into one of three paths, then passes it on. The check uses the
 * child's address, or its parent's local address when it has none, against the owner's session
 * tracker. A tracked address gets RegistrationRejector placed first when the owner is enabled, and
 * is closed at once otherwise. An untracked address gets the owner's server initializer. Text for
 * the error log comes from a lazily linked call site over a cached string table, and a linking
 * failure is stored and rethrown on later calls.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ConnectionHandler6 extends ChannelInboundHandlerAdapter {

    /**
     * Supplies the session tracker, the enabled flag and the server initializer used for every
     * accepted channel.
     */
    final NettyChannelInjector owner;

    ConnectionHandler6(NettyChannelInjector owner) {
        this.owner = owner;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        // The channel is closed first, so it is shut even if building the log message throws.
        ctx.close();
        PluginLogger.error(linkedCall(errorMessageIndex, errorMessageKey), e);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Any message that is not a Channel makes this cast throw ClassCastException, which Netty
        // then routes to exceptionCaught.
        Channel channel = (Channel) msg;
        java.net.SocketAddress address = channel.remoteAddress();
        // When the child reports no remote address, the parent's local address is used;
        // channel.parent() must then be non-null or this throws.
        address = address != null ? address : channel.parent().localAddress();

        if (owner.sessionTracker.contains(address)) {
            if (owner.enabled) {
                ChannelPipeline pipeline = channel.pipeline();
                // addFirst puts the rejector ahead of every handler already in the child pipeline;
                // the message is then forwarded so this pipeline's read continues.
                pipeline.addFirst(RegistrationRejector.instance);
                ctx.fireChannelRead(msg);
            } else {
                // Closes without forwarding the message, so later handlers in this pipeline never
                // see the channel.
                channel.unsafe().closeForcibly();
            }
        } else {
            ChannelPipeline pipeline = channel.pipeline();
            // The initializer also goes first, and the message is forwarded just as in the enabled
            // branch above.
            pipeline.addFirst(owner.serverInitializer);
            ctx.fireChannelRead(msg);
        }
    }

    static int errorMessageIndex;
    static long errorMessageKey;
    private static long seed;
    static String[] encryptedStrings;
    /**
     * Entries share indices with the encrypted array; a null slot means that entry has not been
     * decoded yet.
     */
    static String[] decryptedStrings;
    static int cacheSize;
    static int stringCount;

    // Looked up by name from the bootstrap method; decrypts and caches one encrypted string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's key with two constants into the 64-bit value the cipher key is cut
        // from.
        long mixed = key ^ 0x6dL ^ 0x5c6b5dbcd5e83784L;
        // Decoding happens once per index, and later calls return the cached string without using
        // the cipher.
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory sf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key-factory lookup becomes an unchecked exception.
                throw new RuntimeException(TextCipher.decrypt("", (byte) 53, 70));
            }
            // Splits the 64-bit value into eight bytes, most significant first: for
            // 0x0102030405060708, each step shifts byte i to the top and back down, giving 1
            // through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((mixed << (i * 8)) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the entry is Base64-decoded, decrypted and read as
            // UTF-8 before being cached.
            c.init(2, sf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    static {
        errorMessageIndex = 0;
        errorMessageKey = Long.reverse(-4188656136162182989L);
        cacheSize = 1;
        stringCount = 1;
        // Both arrays must exist before initStrings fills the encrypted one and before the
        // decryption method reads the cache.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    // Fills the encrypted string table; only slot 0 is reached.
    static void initStrings() {
        try {
            seed = -3666119607969154098L;
            long mixed = seed ^ 0x5c6b5dbcd5e83784L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((mixed << (i * 8)) >>> 56);
            }
            c.init(2, sf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encryptedStrings[0] = StringPool.decrypt("", (byte) 89, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringTable.reveal("", (byte) 89, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCodec.decode("", (byte) 89, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = TextCodec.decode("", (byte) 89, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions leave the initializer unwrapped by this method; the JVM then
            // wraps any non-Error in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws its argument as is: the cast to T is erased, so checked exceptions need no throws
     * clause, and the RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Finds a static method of this class by name and descriptor, adapts it with asType and wraps
     * it in a MutableCallSite; a failed lookup becomes a RuntimeException naming the requested
     * name and type.
     */
    static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
        try {
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(ConnectionHandler6.class, new String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(TextCipher.decode("", (byte) 19, 66), ConnectionHandler6.class.getClassLoader())).asType(type));
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException(StringCodec.decrypt("", (byte) 19, 70) + name + StringMask.unpack("", (byte) 19, 67) + type.toString(), e);
        }
    }

    // Resolves the string call site once through the bootstrap method, then invokes it.
    private static java.lang.String linkedCall(int index, long key) {
        // Slot 0 of cells holds either the linked call site or the LinkageError from linking, so
        // linking runs until one result is stored.
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                // The arguments follow a bootstrap call's shape: handle, lookup, name and the
                // (int, long) to String type the site must match.
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        linkedHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "",
                        java.lang.invoke.MethodType.methodType(java.lang.String.class, new java.lang.Class<?>[]{int.class, long.class})
                ), null);
            } catch (java.lang.LinkageError error) {
                // Storing the error makes later calls throw the same LinkageError from site.get()
                // instead of retrying.
                site = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact type match, hence the String cast and the int and long
            // arguments; any throwable from the target is rethrown unchanged by pass.
            return ((java.lang.String) ((java.lang.invoke.CallSite) site.get()).getTarget()
                    .invokeExact(index, key));
        } catch (java.lang.Throwable crash) {
            throw CallSiteLinkage.pass(crash);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class taking Lookup, String and
     * MethodType and returning Object.
     */
    private static java.lang.invoke.MethodHandle linkedHandle() {
        CallSiteLinkage site = CallSiteLinkage.cells.get(1);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(1, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup()
                        .findStatic(ConnectionHandler6.class, "", java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[]{
                                java.lang.invoke.MethodHandles.Lookup.class,
                                java.lang.String.class,
                                java.lang.invoke.MethodType.class
                        })), null);
            } catch (java.lang.ReflectiveOperationException failure) {
                // Converts the reflective failure to the matching LinkageError so the stored
                // outcome always holds one error type.
                site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (java.lang.LinkageError error) {
                site = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) site.get();
    }

    /**
     * Immutable outcome of one linking attempt: a value or the LinkageError it failed with.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result when threads race, and the re-read returns
            // that winner, which may not be the one this caller built.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error on this and every later call when linking failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a CallSite whose target type equals args[2], the requested MethodType; Errors
         * pass through and other throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) out).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return out;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable crash) {
                throw new java.lang.BootstrapMethodError(crash);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, then converts the bootstrap result
         * to the class in args[2] through an identity handle.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable crash) {
                throw new java.lang.BootstrapMethodError(crash);
            }
        }

        /**
         * An existing LinkageError cause is reused; otherwise the error subtype follows the
         * exception type, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException failure) {
            if (failure.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) failure.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow method, used for failures from invoking
         * the call site.
         */
        static <T extends Throwable> java.lang.RuntimeException pass(Throwable crash) throws T {
            throw (T) crash;
        }
    }

}
