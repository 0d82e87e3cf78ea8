/*
 * Hooks each new Netty channel into an injector. It hands the channel and its address to the
 * injector from the settings. If that first attempt fails, a placeholder handler holds the
 * pipeline and the attempt is retried once on the channel's event loop; the channel is closed if
 * the retry also fails. Log text comes from Base64 ciphertexts loaded in the static initializer
 * and decrypted and cached on demand by `a`. Helper methods reach `a` through call sites whose
 * linkage is cached slot by slot in `CallSiteCell`.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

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

/**
 * Netty runs `initChannel` once for each channel this initializer is registered on. Failures there
 * are logged rather than propagated.
 */
class AntiBotChannelInitializer extends ChannelInitializer<Channel> {

    /**
     * Sizes the temporary handler array built in `initChannel`. `handlerIndex` must stay below it,
     * or the store there throws `ArrayIndexOutOfBoundsException`.
     */
    private static final int handlerCount = (1 << 17 >>> 241 | 1 << 17 << ~241 + 1) & ~0;

    /**
     * `Integer.reverse(0)` is 0, so the placeholder handler goes into the first array slot.
     */
    private static final int handlerIndex = Integer.reverse(0);
    private static final int keySeedB = Integer.reverse(0);
    /**
     * XORed with `keyRightA` to form the key argument for `initErrorSite`. The C pair holds the
     * same two values, so `logPrefixSite` receives the same key.
     */
    private static final long keyLeftA = Long.reverse(2040224561881988580L);
    private static final long keyRightA = Long.reverse(-7926335344172072960L);
    private static final int keySeedC = (0 >>> 149 | 0 << ~149 + 1) & ~0;
    private static final int keySeedD = 128 >>> 199 | 128 << -199;
    private static final long keyLeftC = Long.reverse(2040224561881988580L);
    private static final long keyRightC = Long.reverse(-7926335344172072960L);
    private static final int keySeedE = (0 >>> 184 | 0 << -184) & ~0;
    private static final int keySeedG = Integer.reverse(0x40000000);
    private static final int keySeedH = Integer.reverse(-1);
    /**
     * Unlike the A and C pairs, `keyLeftE` and `keyRightE` are passed separately to the two
     * helpers that build the retry-failure warning.
     */
    private static final long keyLeftE = Long.reverse(-8191953791503778332L);
    private static final int keySeedF = (12 >>> 162 | 12 << ~162 + 1) & ~0;
    private static final long keyRightE = Long.reverse(-8191953791503778332L);
    private static final int keySeedI = (0 >>> 23 | 0 << -23) & ~0;

    /**
     * Plaintext cache indexed by string id; a null slot means that id has not been decrypted yet.
     * Any id passed to `a` must be below this length.
     */
    private static String[] decodedStrings = new String[1 << 28 >>> 154 | 1 << 28 << -154];
    /**
     * Base64 ciphertexts filled by `initStrings`. `a` reads the slot for its id, so a slot that
     * was never filled fails there.
     */
    private static String[] encryptedStrings = new String[Integer.reverse(1 << 29)];

    /**
     * Assigned in `initStrings`. `a` does not read it but rebuilds its key from the caller's
     * argument.
     */
    private static long cipherKey;

    static {
        // Runs once when the class is initialized. A failure propagates out of static
        // initialization, and the JVM then refuses to use the class.
        initStrings();
    }

    // Looked up by the name "a" from the bootstrap method.
    private static String a(final int id, final long key6) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The real key is `key6 ^ 0x49 ^ constant`, while `initStrings` uses `cipherKey ^
        // constant`. The two keys are equal only when the caller passes `cipherKey ^ 0x49`.
        final long key6Real = key6 ^ 0x49L ^ 0xfe911164d2deab1fL;
        if (decodedStrings[id] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Algorithm lookup failures become an unchecked exception, so callers only handle
                // the checked cipher exceptions declared above.
                throw new RuntimeException(StringDecoder5.decodeA("", (byte) 59, 65));
            }

            // Splits the 64-bit key big-endian into the 8 bytes `DESKeySpec` needs. For example,
            // `0x0102030405060708` yields the bytes 1 through 8.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key6Real >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by `8*i` puts byte `i` at the top, and `>>> 56` brings it down.
                // For `i = 2` on the example value, this gives `0x03`.
                keyBytes[i] = (byte) (key6Real << i * 8 >>> 56);
            }

            // The IV is eight zero bytes every time, so a given ciphertext and key always decode
            // to the same text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The string is Base64-decoded, decrypted, and read as UTF-8. Bad Base64 throws
            // `IllegalArgumentException`, and a wrong key usually surfaces as
            // `BadPaddingException`.
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    private static void initStrings() {
        try {
            // `initStrings` sets the key seed, prepares a cipher exactly as `a` does, then fills
            // `encryptedStrings`.
            cipherKey = 2863445555322423864L;
            final long key6Real = cipherKey ^ 0xfe911164d2deab1fL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));

            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key6Real >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key6Real << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With `count` at 1 the loop runs once, for `i = 0`, filling slots 0 through 3.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder23.decodeE("", (byte) 54, 69);
                        encryptedStrings[1] = StringDecoder3.decodeE("", (byte) 54, 69);
                        encryptedStrings[2] = StringDecoder4.decodeA("", (byte) 54, 65);
                        encryptedStrings[3] = StringDecoder4.decodeF("", (byte) 54, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder1.decodeD("", (byte) 54, 68);
                        encryptedStrings[1] = StringDecoder5.decodeE("", (byte) 54, 69);
                        encryptedStrings[2] = StringDecoder6.decodeB("", (byte) 54, 66);
                        encryptedStrings[3] = StringDecoder2.decodeC("", (byte) 54, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder2.decodeE("", (byte) 54, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder13.decodeA("", (byte) 54, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // `rethrow` lets checked cipher exceptions leave this method without a `throws`
            // clause.
            throw rethrow(t);
        }
    }

    /**
     * Read on every channel init: `disabled` skips all work, and `injector` performs the
     * injection.
     */
    final ChannelInjector settings;

    AntiBotChannelInitializer(final ChannelInjector settings) {
        this.settings = settings;
    }

    @Override
    protected void initChannel(final Channel channel) {
        try {
            // Returning without touching the pipeline leaves the channel as Netty built it. Netty
            // still removes this initializer afterwards.
            if (settings.disabled) {
                return;
            }

            SocketAddress remote = channel.remoteAddress();
            // When the remote address is not yet available, the parent channel's local address
            // stands in.
            SocketAddress address = remote == null ? channel.parent().localAddress() : remote;
            if (!settings.injector.injectChannel(channel, address)) {
                // hold the channel with a placeholder handler and retry the injection on its event loop
                ChannelPipeline pipeline = channel.pipeline();
                // The array store yields `AntiBotHandler2.INSTANCE` as its value, so only that
                // shared instance is placed at the head of the pipeline.
                pipeline.addFirst((new ChannelHandler[handlerCount]) [handlerIndex] = AntiBotHandler2.INSTANCE);
                // The retry runs later on the channel's own event loop, after `initChannel` has
                // returned, so the pipeline is touched from its owning thread.
                channel.eventLoop().execute(() -> {
                    if (!settings.injector.injectChannel(channel, address)) {
                        // The second failure is final: a warning naming the channel is logged,
                        // then the channel is closed.
                        ErrorReporter.logWarning(channelMessageSite(keySeedG & keySeedH, keyLeftE) + channel + channelSuffixSite(keySeedF, keyRightE), new Object[keySeedI]);
                        channel.close();
                    } else {
                        // On success the placeholder is removed by class, leaving the handlers the
                        // injector installed.
                        channel.pipeline().remove(AntiBotHandler2.class);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception during setup is logged with the channel appended. The channel itself
            // is left open here.
            ErrorReporter.logError(initErrorSite(keySeedB, keyLeftA ^ keyRightA) + channel, e, new Object[keySeedC]);
        }
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable t) {
        // The channel is closed before logging, so a failure inside the logger cannot keep it
        // open.
        ctx.close();
        ErrorReporter.logError(logPrefixSite(keySeedD, keyLeftC ^ keyRightC), t, new Object[keySeedE]);
    }

    /**
     * Finds static method `a` using a decoded descriptor, adapts it to the requested type with
     * `asType`, and wraps it in a `MutableCallSite`. Lookup failures become a `RuntimeException`
     * that carries the requested name and type.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String methodName, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotChannelInitializer.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder23.decodeB("", (byte) 66, 66), AntiBotChannelInitializer.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderNine.decodeE("", (byte) 66, 69) + methodName + StringDecoder10.decodeD("", (byte) 66, 68) + methodType.toString(), e);
        }
    }

    /**
     * `T` is inferred as `RuntimeException`, so checked throwables escape unchanged. The return
     * type lets callers write `throw rethrow(t)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        //noinspection unchecked
        throw (T) t;
    }

    /**
     * Slot 1 caches either the bootstrap method handle or the linkage error from looking it up.
     * Reflective failures are converted first, so every later call rethrows the same `Error`.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cache.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(
                        1,
                        MethodHandles.lookup().findStatic(AntiBotChannelInitializer.class, new String(), bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.store(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the signature `bootstrap` declares: `(Lookup, String, MethodType)` returning
     * `Object`.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches `a`: `(int, long)` returning `String`. `createCallSite` checks the linked target
     * against this exact type.
     */
    private static MethodType stringCallType() {
        Class<?>[] parameters = new Class<?>[]{
                int.class, long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2 holds the call site for the first part of the retry-failure warning. It is linked on
     * first use; a linkage error is stored instead and rethrown on every later call.
     */
    private static String channelMessageSite(int id, long key6) {
        CallSiteCell cell = CallSiteCell.cache.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(
                        2,
                        CallSiteCell.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                new String(),
                                stringCallType()
                        ),
                        null
                );
            } catch (LinkageError e) {
                cell = CallSiteCell.store(2, null, e);
            }
        }
        try {
            // `invokeExact` needs the static types `(int, long)String` to match the target
            // exactly. The cast and argument types here supply that match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key6);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Same scheme as `channelMessageSite`, but cached in slot 3; it supplies the text logged after
     * the channel.
     */
    private static String channelSuffixSite(int id, long key6) {
        CallSiteCell cell = CallSiteCell.cache.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(
                        3,
                        CallSiteCell.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                new String(),
                                stringCallType()
                        ),
                        null
                );
            } catch (LinkageError e) {
                cell = CallSiteCell.store(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key6);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Same scheme cached in slot 4; it builds the prefix for the setup-failure log in
     * `initChannel`.
     */
    private static String initErrorSite(int id, long key6) {
        CallSiteCell cell = CallSiteCell.cache.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(
                        4,
                        CallSiteCell.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                new String(),
                                stringCallType()
                        ),
                        null
                );
            } catch (LinkageError e) {
                cell = CallSiteCell.store(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key6);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Same scheme cached in slot 0; it builds the message logged by `exceptionCaught`.
     */
    private static String logPrefixSite(int id, long key6) {
        CallSiteCell cell = CallSiteCell.cache.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.store(
                        0,
                        CallSiteCell.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                new String(),
                                stringCallType()
                        ),
                        null
                );
            } catch (LinkageError e) {
                cell = CallSiteCell.store(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key6);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Holds one linked value or linkage error per slot, so linking is not repeated after a slot is
     * filled.
     */
    private static final class CallSiteCell {

        /**
         * Five slots: 0 for the log prefix, 1 for the bootstrap handle, 2 and 3 for the warning
         * parts, and 4 for the setup-error prefix.
         */
        final static AtomicReferenceArray<CallSiteCell> cache = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell store(int cell, Object object, LinkageError error) {
            // `compareAndSet` installs only into an empty slot. Threads racing to link all end up
            // with the first stored cell, and a stored error is kept for good.
            cache.compareAndSet(cell, null, new CallSiteCell(object, error));
            return cache.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same cached error is thrown on every call instead of retrying the link.
                throw error;
            }
            return value;
        }

        /**
         * `args[2]` is the requested `MethodType`. The result must be a `CallSite` whose target
         * has exactly that type, otherwise an exception is thrown and wrapped below.
         */
        static Object createCallSite(MethodHandle mh, Object... args) {
            try {
                Object callSite = mh.invokeWithArguments(args);
                if (callSite instanceof CallSite) {
                    if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return callSite;
                } else {
                    throw new ClassCastException();
                }
            } catch (Error e) {
                // Errors propagate unwrapped, and other throwables become `BootstrapMethodError`,
                // the same split the JVM applies when linking invokedynamic.
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object createConstant(MethodHandle mh, Object... args) {
            try {
                // A bootstrap needs at least two parameters with a `Lookup` first. Its result is
                // passed through an identity handle for the class in `args[2]`, which converts it
                // to that type.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            // An existing `LinkageError` cause is reused as is; otherwise the exception type picks
            // the matching `Error` subclass, defaulting to `IncompatibleClassChangeError`.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause when one exists, otherwise the
            // exception itself.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer `rethrow`, used after invoking a call-site target.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            //noinspection unchecked
            throw (T) t;
        }
    }

}
