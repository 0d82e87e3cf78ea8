/*
 * Wraps a Netty Channel so that packets can be written from any thread. sendPacket calls
 * writeAndFlush directly when it is already on the channel's event loop, or else schedules the
 * write there, and it reports the outcome through an optional callback. setRemoteAddress can
 * replace the remote address once, and getRemoteAddress and toString use that value before the
 * channel's own. The exception messages come from a static table: initTables fills encodedStrings
 * when the class loads, and stringSite0 and stringSite1 link a call site on first use through
 * CallSiteLinkage and a bootstrap handle, then invoke its target.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelWrapper2 {
    /**
     * messageSeed/messageKey and keyPartA/keyPartB/keyPartC are the arguments for stringSite0 and
     * stringSite1, and wasActive is what an inactive send reports. Integer.reverse(0) is 0 and
     * Integer.reverse(0x40000000) is 2, so each table holds two entries. keyPartA is 1: the shift
     * counts 255 and -255 are masked to 1, so the first term is 1 and the second is 0. The tables
     * are declared before the static block, so they exist when initTables writes into
     * encodedStrings.
     */
    private static int messageSeed = Integer.reverse(0); private static long messageKey = Long.reverse(5226739863233104999L); private static int wasActive = Integer.reverse(0); private static int keyPartA = Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << -255; private static long keyPartB = Long.reverse(-3564286609394103193L), keyPartC = Long.reverse(-8791026472627208192L); private static int decodedCount = Integer.reverse(0x40000000), encodedCount = Integer.reverse(0x40000000); private static String[] decodedStrings = new String[decodedCount]; private static String[] encodedStrings = new String[encodedCount]; private static long cipherKey; static { initTables(); }

    // Decrypts the encoded table entry at the given index once and caches the result.
    // The name is looked up reflectively by the bootstrap method.
    private static String a(int index, long keyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The index-specific key is the argument mixed with two constants, and it is split into
        // DES key bytes below.
        keyLong = keyLong ^ 0x61
                ^ 0x9bc6bba3dc10e482L;
        // Each entry is decrypted only on its first request, and later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception, so
                // the checked exceptions declared here can only come from key generation, init and
                // doFinal.
                throw new RuntimeException(StringDecoderF.decode("", (byte) 126,
                        70));
            }
            byte[] keyBytes = new byte[8];
            // keyBytes[0] is the top byte. For each later j, the shift left by 8*j followed by the
            // unsigned shift right by 56 isolates the j-th byte from the top, so keyLong
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) ((int) (keyLong >>> (7 << 3)));
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((int) (keyLong << (j << 3) >>> (7 << 3)));
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8, and the result goes into
            // the cache slot with the same index.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Links the string call sites to the static decryptor method.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        java.lang.invoke.MethodHandle handle;
        try {
            // asType adapts the found handle to the requested type, so the target's type equals
            // type, which CallSiteLinkage.site checks.
            handle = lookup.findStatic(ChannelWrapper2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(ArrayStringDecoder.decodeDescriptor("", (byte) 48,
                            68), ChannelWrapper2.class.getClassLoader()))
                    .asType(type);
        } catch (Exception e) {
            // The name and type of the failing site are added to the message, and the cause is
            // kept.
            throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 48,
                    68) + name + KeyStringDecoder.decode("", (byte) 48,
                    67) + type.toString(), e);
        }
        return new MutableCallSite(handle);
    }

    /**
     * The channel is fixed at construction. Most methods dereference it without a null check, but
     * sendPacket tolerates null.
     */
    private final Channel channel;

    /**
     * This stays null until setRemoteAddress is called, and while it is null the channel's own
     * remote address is used.
     */
    private InetSocketAddress address;

    /**
     * Sends without a callback, so the only report of a failure is the exception fired into the
     * pipeline.
     */
    public void writePacket(Packet obj) {
        this.sendPacket(obj, null);
    }

    public Channel getChannel() {
        return this.channel;
    }

    public ChannelWrapper2(Channel channel) {
        this.channel = channel;
    }

    public ChannelPipeline getPipeline() {
        return this.channel.pipeline();
    }

    public InetSocketAddress getRemoteAddress() {
        // The stored override comes first, and the channel's remote address is cast to
        // InetSocketAddress otherwise.
        return this.address != null ? this.address : (InetSocketAddress) this.channel.remoteAddress();
    }

    public void sendPacket(Packet obj, @Nullable Consumer<Boolean> callback) {
        // If the channel is null or inactive, nothing is written and the callback receives
        // wasActive != 0, which is false because wasActive is 0.
        if (this.channel != null && this.channel.isActive()) {
            EventLoop eventLoop = this.channel.eventLoop();
            // Writes on the event loop happen immediately. From any other thread the write is
            // queued as a task on that loop.
            if (eventLoop.inEventLoop()) {
                ChannelFuture future = this.channel.writeAndFlush(obj);
                // A failed write fires its exception down the pipeline rather than being silently
                // dropped.
                future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                if (callback != null) {
                    // The callback runs once the write-and-flush completes, and it receives
                    // whether that succeeded.
                    future.addListener(flushPromise -> callback.accept(flushPromise.isSuccess()));
                }
            } else {
                eventLoop.execute(() -> {
                    // The check is repeated because the channel may close between scheduling and
                    // running. In that case the callback is never called.
                    if (this.channel.isActive()) {
                        ChannelFuture future = this.channel.writeAndFlush(obj);
                        future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                        if (callback != null) {
                            future.addListener(flushPromise -> callback.accept(flushPromise.isSuccess()));
                        }
                    }
                });
            }
        } else if (callback != null) {
            callback.accept(wasActive != 0);
        }
    }

    private static void initTables() {
        try {
            cipherKey = -1859909090063904397L;

            long keyLong = cipherKey ^
                    0x9bc6bba3dc10e482L;
            Cipher cipher = Cipher
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyLong >>> (7 << 3)));
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((int) (keyLong << (j << 3) >>> (7 << 3)));
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With length 1 the loop runs only for i = 0, so case 0 fills both table entries and
            // the other cases are not reached.
            int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] =
                                StringDecoderA2.decode("", (byte) 48,
                                        66);
                        encodedStrings[1] =
                                StringDecoderC2.decode("", (byte) 48,
                                        66);
                        break;
                    case 1:
                        encodedStrings[0] =
                                DescriptorDecoder.decode("", (byte) 48,
                                        70);
                        encodedStrings[1] =
                                HexStringDecoder.decode("", (byte) 48,
                                        66);
                        break;
                    case 2:
                        encodedStrings[0] =
                                CommandTextDecoder.decode("", (byte) 48,
                                        69);
                        break;
                    case 4:
                        encodedStrings[0] =
                                ArrayStringDecoder.decode("", (byte) 48,
                                        70);
                        break;
                }
            }
        } catch (Throwable t) {
            // The exception is rethrown unchanged, so any failure, checked or not, aborts class
            // initialization.
            throw rethrow(t);
        }
    }

    @Override
    public String toString() {
        return this.getRemoteAddress().toString();
    }

    /**
     * The address can be set only once: null raises IllegalArgumentException, and a second call
     * raises IllegalStateException. Both messages come from the string sites.
     */
    public void setRemoteAddress(InetSocketAddress address) {
        if (address == null) {
            throw new IllegalArgumentException(stringSite0(messageSeed, messageKey));
        } else if (this.address != null) {
            throw new IllegalStateException(stringSite1(keyPartA, keyPartB ^
                    keyPartC));
        } else {
            this.address = address;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked throwable passes through undeclared. The
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    private static String stringSite0(int callerHash, long secret) {
        // Cell 0 holds this site. The first call links it, and a LinkageError is stored so that
        // every later call throws the same error.
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(0);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which site enforced at
            // link time.
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(callerHash, secret);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, which both string sites share. Reflective failures
        // are turned into LinkageErrors so they can be stored like link errors.
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(1);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(ChannelWrapper2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                siteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                siteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) siteLinkage.get();
    }

    private static MethodType bootstrapType() {
        // The signature a bootstrap method must have: (Lookup, String, MethodType) returning
        // Object.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The type both string sites are linked to, taking the int and long arguments and
        // returning the String.
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int callerHash, long secret) {
        // This works the same way as stringSite0 but uses cell 2.
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(2);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(callerHash, secret);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Holds the outcome of each one-time link, either a value or a LinkageError, in shared slots:
     * 0 and 2 for the two string call sites and 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win if threads race, and the stored
            // result is then returned, which may belong to another thread.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type), so args[2] is the type the returned site's target
                // must match.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                // Errors pass through as they are, and any other throwable is wrapped as a
                // BootstrapMethodError.
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters, with a Lookup first. The result is
                // then passed through an identity handle of the class given in args[2], which
                // casts it to that class.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, for example
         * NoSuchMethodException to NoSuchMethodError, or IllegalAccessException to
         * IllegalAccessError. An existing LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                translated = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(cause.getMessage());
            }
            translated.initCause(cause.getCause() == null ? cause : cause.getCause());
            return translated;
        }

        /**
         * Rethrows the failure unchanged without declaring it, in the same way as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

    }

}
