/*
 * Sets up each new Netty channel for a connection guard. Unless the guard's injected flag is set,
 * it asks the guard's injection state to accept the channel and its address. On refusal it blocks
 * the pipeline with a guard handler, repeats the check on the channel's event loop, and closes the
 * channel if the check fails again. Log messages come from strings kept Base64-encoded and
 * DES-decrypted on first use by a(), reached through lazily linked call sites cached in a
 * five-slot atomic array. The static initializer has to run loadEncodedStrings after the string
 * arrays are allocated, because a() reads encodedStrings by offset.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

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

class ConnectionGuardInitializer extends ChannelInitializer<Channel> {
    /**
     * Shared guard whose injected flag and injectionState decide for each channel whether the
     * connection is let through.
     */
    final ChannelInjector guard;

    @Override
    protected void initChannel(Channel channel) {
        try {
            // Once the guard reports injected, the initializer leaves new channels untouched.
            if (guard.injected) {
                return;
            }
            SocketAddress remote = channel.remoteAddress();
            // When the channel has no remote address, the parent channel's local address is used
            // for the check instead.
            if (remote == null) {
                remote = channel.parent().localAddress();
            }
            // Copied into an effectively final local so the event-loop lambda below can capture
            // it.
            SocketAddress address = remote;
            if (!guard.injectionState.handle(channel, address)) {
                // hold the channel until the check is repeated on its event loop
                channel.pipeline().addFirst(PipelineGuardHandler.INSTANCE);
                // The second attempt runs as a task on the channel's own event loop, after
                // initChannel has returned. Passing removes the guard handler so traffic flows;
                // failing logs a warning and closes the channel.
                channel.eventLoop().execute(() -> {
                    if (guard.injectionState.handle(channel, address)) {
                        channel.pipeline().remove(PipelineGuardHandler.class);
                    } else {
                        // The message is built from the decrypted strings at offsets 2 and 3
                        // (connectKey and suffixKey) around the channel. It gets an empty argument
                        // array because connectArgCount is 0.
                        ConsoleLogger.warn(closeMessageSite(connectKey, connectSeedA ^ connectSeedB) + channel + channelSuffixSite(suffixKey, suffixSeed), new Object[connectArgCount]);
                        channel.close();
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions from the check or the pipeline edits are logged with the channel instead
            // of propagating to Netty.
            ConsoleLogger.error(channelPrefixSite(errorKey, messageSeedA ^ messageSeedB) + channel, e, new Object[errorArgCount]);
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The context is closed before the message is built, so a failure while building it cannot
        // leave the channel open.
        ctx.close();
        ConsoleLogger.error(exceptionSite(exceptionKey, exceptionSeedA ^ exceptionSeedB), cause, new Object[exceptionArgCount]);
    }

    ConnectionGuardInitializer(ChannelInjector connectionGuard) {
        guard = connectionGuard;
    }

    /**
     * Bootstrap for the string call sites. It finds a static method of this class by a name and
     * descriptor resolved at run time, adapts it to the requested type and wraps it in a
     * MutableCallSite. Any lookup failure becomes a RuntimeException carrying the site name and
     * type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionGuardInitializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderFour.resolve("", (byte) 71, 70), ConnectionGuardInitializer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DecoderThree.decrypt("", (byte) 71, 65) + name + StringCipherF.resolve("", (byte) 71, 70) + type.toString(), e);
        }
    }

    private static void loadEncodedStrings() {
        try {
            // The seed is stored in the static field and xored with a constant to form the 64-bit
            // DES key.
            desSeed = 841958916286502871L;
            long seed = desSeed ^ 0xeb3d6345debd647fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The key is split big-endian into eight bytes, byte i taking bits 63-8i down to
            // 56-8i; for example 0x0102030405060708L gives the bytes 1 through 8.
            byte[] seedBytes = new byte[8];
            int i = 0;
            seedBytes[i] = (byte)(seed >>> 56);
            i++;
            while (i < 8) {
                seedBytes[i] = (byte)(seed << i * 8 >>> 56);
                i++;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(seedBytes)), new IvParameterSpec(new byte[8]));
            // With passes at 1 the loop runs once, so case 0 alone fills all four encoded slots.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = StringDecryptor2.decrypt("", (byte) 99, 65);
                        encodedStrings[1] = DecoderSeven.resolve("", (byte) 99, 70);
                        encodedStrings[2] = StringCipherGamma.decode("", (byte) 99, 69);
                        encodedStrings[3] = StringDecryptor2.decode("", (byte) 99, 69);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecoder.resolve("", (byte) 99, 70);
                        encodedStrings[1] = StringDecryptor3.unscramble("", (byte) 99, 68);
                        encodedStrings[2] = DecoderSeven.decipher("", (byte) 99, 66);
                        encodedStrings[3] = DecoderFour.resolve("", (byte) 99, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherBeta.resolve("", (byte) 99, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringCipherDelta.resolve("", (byte) 99, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any throwable, checked ones included, leave the static initializer
            // without being wrapped.
            throw rethrow(throwable);
        }
    }

    // looked up by this name from the bootstrap method
    private static String a(int offset, long rawKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is xored with 0x6D and with the same constant used in
        // loadEncodedStrings to give the DES key for this string.
        long key = rawKey ^ 0x6DL ^ 0xeb3d6345debd647fL;
        String current = decryptedStrings[offset];
        // Decryption happens only while the slot is null; after that the cached plaintext is
        // returned.
        if (current == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderFive.decrypt("", (byte) 87, 65));
            }
            byte[] seedBytes = new byte[8];
            int i = 0;
            seedBytes[i] = (byte)(key >>> 56);
            i++;
            while (i < 8) {
                seedBytes[i] = (byte)(key << i * 8 >>> 56);
                i++;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(seedBytes)), new IvParameterSpec(new byte[8]));
            // The encoded text is Base64-decoded, DES-decrypted with the derived key, read as
            // UTF-8 and stored in the slot for later calls.
            decryptedStrings[offset] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[offset])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[offset];
    }

    /**
     * Generic erasure makes the cast unchecked, so the throwable is rethrown as it is without
     * being declared. The RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Keeps one call-site or method-handle result per slot, or the LinkageError raised while
     * creating it, so a failed link fails the same way on every later call.
     */
    private static final class CallSiteCache {
        /**
         * Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the call sites for
         * exceptionSite, closeMessageSite, channelSuffixSite and channelPrefixSite.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first thread to finish wins. A thread that loses
            // the race gets the stored entry, not its own.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, name and type. The result must be a CallSite whose target type
         * equals args[2] exactly, else ClassCastException or WrongMethodTypeException, which are
         * wrapped as BootstrapMethodError. Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError, reusing a LinkageError cause
         * when one is present. The checks run in sequence, so the last matching type wins, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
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
            // The new error's cause is the original cause if there is one, else the reflective
            // exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Int shift counts are masked to five bits, so each of these expressions rotates its literal.
     * Here 2 >>> 31 is 0 and 2 << 1 is 4, giving four slots.
     */
    private static int decryptedCount = 2 >>> 63 | 2 << -63;
    /**
     * 1024 >>> 8 is 4 and 1024 << 24 overflows to 0, so this is also four slots, matching indices
     * 0 to 3 filled by loadEncodedStrings.
     */
    private static int encodedCount = 1024 >>> 168 | 1024 << -168;
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encodedStrings = new String[encodedCount];
    private static long desSeed;
    /**
     * 16 >>> 4 is 1 and 16 << 28 overflows to 0, so the exception message reads offset 1. By the
     * same rotation connectKey is 2, suffixKey is 3 and errorKey is 0.
     */
    private static int exceptionKey = 16 >>> 132 | 16 << -132;
    /**
     * These literals are the same as those of the connectSeed and messageSeed pairs, so all three
     * xor pairs yield the same key, while suffixSeed is passed alone.
     */
    private static long exceptionSeedA = Long.reverse(-1446960505314019888L);
    private static long exceptionSeedB = Long.reverse(-5332261958806667264L);
    /**
     * Every argument count here is zero, so each logging call gets an empty varargs array.
     */
    private static int exceptionArgCount = (0 >>> 222 | 0 << -222) & ~0;
    private static int connectKey = (67108864 >>> 153 | 67108864 << -153) & ~0;
    private static long connectSeedA = Long.reverse(-1446960505314019888L);
    private static long connectSeedB = Long.reverse(-5332261958806667264L);
    private static int suffixKey = (24576 >>> 45 | 24576 << ~45 + 1) & ~0;
    private static long suffixSeed = Long.reverse(6767605215009764816L);
    private static int connectArgCount = Integer.reverse(0);
    private static int errorKey = 0 >>> 91 | 0 << -91;
    private static long messageSeedA = Long.reverse(-1446960505314019888L);
    private static long messageSeedB = Long.reverse(-5332261958806667264L);
    private static int errorArgCount = (0 >>> 242 | 0 << -242) & ~0;

    static {
        // Runs after the field initializers above have allocated encodedStrings, since static
        // initialization follows textual order.
        loadEncodedStrings();
    }

    private static String exceptionSite(int offset, long rawKey) {
        // The call site in slot 0 is built on first use. A LinkageError during linking is stored,
        // so the same error is rethrown on later calls.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static types (int, long) to String to match the target,
            // which stringSiteType supplies and the bootstrap's asType adapts to.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(offset, rawKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method handle once into slot 1. Reflective failures are converted by
     * failure, so get() throws a LinkageError for them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConnectionGuardInitializer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Same lazy linking as exceptionSite, using slot 2.
     */
    private static String closeMessageSite(int offset, long rawKey) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(offset, rawKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same lazy linking as exceptionSite, using slot 3.
     */
    private static String channelSuffixSite(int offset, long rawKey) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(offset, rawKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same lazy linking as exceptionSite, using slot 4.
     */
    private static String channelPrefixSite(int offset, long rawKey) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(offset, rawKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }
}
