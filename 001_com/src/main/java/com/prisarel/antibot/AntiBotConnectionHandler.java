/*
 * Screens each connection accepted on a Netty server channel. The read message is the new child
 * channel, and its address is checked against the host's address filter before any handler is
 * installed on it. A blocked address either gets a blocking handler at the head of its pipeline or
 * is closed outright, depending on the injector's enabledOnLoad flag. Bypassed or unblocked
 * channels get the injector's handshake handler. The error log text is held encrypted and produced
 * through a lazily linked method-handle call site, cached in a two-slot atomic array.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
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
 * Expects every read message to be a Channel, so it acts on accepted connections rather than on
 * bytes.
 */
class AntiBotConnectionHandler extends ChannelInboundHandlerAdapter {

    /**
     * Evaluates to 1. Int shift distances are taken modulo 32, so 8192 (2^13) >>> 173 is 8192 >>>
     * 13 = 1. The left shift by ~173 + 1 = -173 acts as << 19, which pushes the bit past bit 31
     * and gives 0; 1 | 0 = 1.
     */
    private static int blockHandlerCount = 8192 >>> 173 | 8192 << ~173 + 1;
    final ChannelInjector plugin;
    private static int blockHandlerIndex = 0 >>> 104 | 0 << -104;
    /**
     * Also 1: 4 >>> 34 is 4 >>> 2 = 1, and 4 << -34 is 4 << 30, which overflows to 0.
     */
    private static int handshakeHandlerCount = (4 >>> 34 | 4 << ~34 + 1) & ~0;
    private static int handshakeHandlerIndex;
    private static int errorMessageIndex;
    private static long errorMessageKey;
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * Set in initStrings, where the key is this value XORed with the same mask that a() applies.
     */
    private static long keySeed;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    static {
        handshakeHandlerIndex = Integer.reverse(0);
        errorMessageIndex = 0 >>> 195 | 0 << -195;
        errorMessageKey = Long.reverse(-2576120155485046387L);
        // Both counts come out as 1 (2^23 rotated by 23, and 2^21 by 21), so each string table has
        // a single slot.
        decryptedCount = 8388608 >>> 119 | 8388608 << ~119 + 1;
        encryptedCount = (2097152 >>> 181 | 2097152 << -181) & ~0;
        // This block runs before the one that calls initStrings, which writes into
        // encryptedStrings; in the other order that write would throw.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 59 and then with the shared mask to give the 64-bit DES
        // key material.
        l ^= 59L;
        l ^= 0x78c6c5d6a5bc01bcL;
        // A filled slot means the text was already decrypted, so the cipher work runs once per
        // index and later calls return the cached string.
        if (decryptedStrings[n] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain either provider object becomes an unchecked exception.
                throw new RuntimeException(ErrorTextTable.decode("", (byte) 78, 65));
            }
            // Splits the long into 8 bytes, most significant first. Byte k is the long shifted
            // left 8k bits and then right 56; for 0x0102030405060708, byte 2 is 0x03.
            byte[] by = new byte[8];
            by[0] = (byte) (l >>> 56);
            int n2 = 1;
            do {
                if (n2 >= 8) break;
                by[n2] = (byte) (l << n2 * 8 >>> 56);
                ++n2;
            } while (true);
            // Mode 2 is Cipher.DECRYPT_MODE, with a fixed eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(by)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded first, and the plaintext bytes are read as UTF-8.
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    // Bootstrap that links the string decryption call site to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String n, MethodType methodType) {
        try {
            // The found handle is adapted with asType to the type the call site requests. It is
            // then wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AntiBotConnectionHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(HintText.decrypt("", (byte) 65, 68), AntiBotConnectionHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(ErrorTextTable.unmask("", (byte) 65, 69) + n + EncodedTextJ.unmask("", (byte) 65, 69) + methodType.toString(), exception);
        }
    }

    AntiBotConnectionHandler(ChannelInjector channelInjector) {
        this.plugin = channelInjector;
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object object) {
        // Any other kind of message would fail here with ClassCastException.
        Channel channel = (Channel) object;
        SocketAddress socketAddress = channel.remoteAddress();
        // When the remote address is unknown, the parent channel's local address is checked
        // instead.
        SocketAddress socketAddress2 = socketAddress == null ? channel.parent().localAddress() : socketAddress;
        // Bypassed channels skip the filter and go straight to the handshake path below.
        if (!ChannelUtils.isBypassed(channel) && this.plugin.host.getAddressFilter().isBlocked(socketAddress2)) {
            // With enabledOnLoad set, a blocked connection is still forwarded, but with the block
            // handler first in its pipeline. Otherwise it is closed at once and never passed on.
            if (this.plugin.enabledOnLoad) {
                ChannelPipeline pipeline = channel.pipeline();
                ChannelHandler[] handlers = new ChannelHandler[blockHandlerCount];
                handlers[blockHandlerIndex] = BotBlockHandler.INSTANCE;
                pipeline.addFirst(handlers);
                channelHandlerContext.fireChannelRead(object);
            } else {
                channel.unsafe().closeForcibly();
            }
            // Returning here keeps blocked channels from also receiving the handshake handler.
            return;
        }
        ChannelPipeline pipeline = channel.pipeline();
        ChannelHandler[] handlers = new ChannelHandler[handshakeHandlerCount];
        // The same handshake handler instance from the injector is placed at the head of every
        // screened channel's pipeline.
        handlers[handshakeHandlerIndex] = this.plugin.handshakeHandler;
        pipeline.addFirst(handlers);
        channelHandlerContext.fireChannelRead(object);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable) {
        // The channel is closed first, so it is shut even if building the log message throws.
        channelHandlerContext.close();
        Logger2.error(decryptString(errorMessageIndex, errorMessageKey), throwable);
    }
    static {
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = -5647679372814713856L;
            // Same key derivation as a(), minus its extra XOR with 59.
            long l = keySeed ^ 0x78c6c5d6a5bc01bcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] by = new byte[8];
            by[0] = (byte) (l >>> 56);
            int n = 1;
            do {
                if (n >= 8) break;
                by[n] = (byte) (l << n * 8 >>> 56);
                ++n;
            } while (true);
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(by)), new IvParameterSpec(new byte[8]));
            // With a bound of 1, only the pass for index 0 runs, storing the single ciphertext
            // into slot 0.
            int n2 = 1;
            int n3 = 0;
            do {
                if (n3 >= n2) {
                    return;
                }
                switch (n3) {
                    case 0: {
                        encryptedStrings[0] = StringDecrypterC.decode("", (byte) 70, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StatusText.decode("", (byte) 70, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = HintText.decrypt("", (byte) 70, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ErrorTextTable.decrypt("", (byte) 70, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++n3;
            } while (true);
        } catch (Throwable throwable) {
            // rethrow lets any throwable leave without wrapping, and the JVM then wraps any
            // non-Error in ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased, so a checked exception escapes without being declared. The
     * RuntimeException return type only allows callers to write throw rethrow(t); no value is ever
     * returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Lazily links the string decryption call site and invokes it.
    private static String decryptString(int n, long l) {
        // Slot 0 holds the linked call site or its linking error, so once an entry is stored,
        // every later call reuses it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linking failure is cached too, so later calls rethrow the same error instead
                // of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the String cast and the
            // int and long arguments supply. Changing either raises WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotConnectionHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError, so the cell
                // always stores an error of that kind.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // The type is (Lookup, String, MethodType)Object, the same shape as bootstrap.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        // The type is (int, long)String, matching a(); site checks the call site's target against
        // it.
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {
        /**
         * Index 0 holds the decryption call site, and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet only fills an empty slot, so under a race the first stored entry wins
            // and every caller gets that same entry back.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return (CallSiteLinkage) CallSiteLinkage.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is rethrown on each access, so a failed link stays failed.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The arguments are (lookup, name, type), so objectArray[2] is the requested
                // MethodType checked below.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The result must be a CallSite whose target type equals the requested type
                // exactly.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Errors pass through unchanged, and any other throwable becomes a
                // BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The handle must take at least two parameters with a Lookup first. Its result is
                // passed through an identity handle of the class in objectArray[2], which converts
                // it to that type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // An existing LinkageError cause is returned as is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // Starts from IncompatibleClassChangeError and swaps in the specific error for
            // IllegalAccessException, NoSuchMethodException or NoSuchFieldException. These types
            // are unrelated, so at most one swap applies.
            LinkageError object = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                object = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                object = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                object = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            object.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return object;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The same undeclared rethrow as rethrow. It lets the Throwable from invokeExact
            // escape decryptString without wrapping.
            throw (T) throwable;
        }
    }
}
