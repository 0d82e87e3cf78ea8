/*
 * Netty inbound handler whose reads are newly accepted child channels, which it routes before
 * passing them on. For each channel it takes the remote address, or the parent's local address
 * when there is none, and asks the captcha manager whether it is blocked. A blocked, non-local
 * channel either gets ForwardHandler at the head of its pipeline when the plugin is enabled or is
 * closed at once. Every other channel gets plugin.handler instead. On an exception the channel is
 * closed, and the log text comes from a lazily linked call site whose target decrypts and caches
 * an entry of encodedStrings. CallSiteCell stores each linkage result or error once, so failures
 * repeat on later calls.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ConnectionFilterHandler extends ChannelInboundHandlerAdapter {

    /**
     * Supplies the captcha manager, the enabled switch and the handler installed on channels that
     * are not blocked.
     */
    final ChannelInjector plugin;
    /**
     * Lengths and indexes for the one-element handler arrays built in channelRead; each size must
     * stay above its slot, or the store throws ArrayIndexOutOfBoundsException.
     */
    private static int handlerSize = 1;
    private static int handlerSlot = 0;
    private static int oneSlot = 1;
    private static int noArgCount = 0;
    private static int siteSlot = 0;
    private static int firstSlot = 0;
    private static int decodedSize = 1;
    private static int encodedSize = 1;
    /**
     * Key passed with the index to decryptedSite when logging; it is the bit-reversed literal,
     * computed once at class initialization.
     */
    private static long siteKey = Long.reverse(-6746477095533524844L);
    /**
     * All bits set, so siteMask & siteSlot is just siteSlot: -1 & 0 = 0.
     */
    private static int siteMask = -1;
    private static long cipherKey;
    /**
     * Cache filled by a, where a null slot means the entry is not decrypted yet; it is indexed the
     * same way as encodedStrings.
     */
    private static String[] decodedStrings = new String[decodedSize];
    private static String[] encodedStrings = new String[encodedSize];

    static {
        // Runs during class initialization, so encodedStrings is filled before any call to a can
        // read it.
        initStrings();
    }

    /**
     * Derives an 8-byte key from cipherKey XOR a constant, initialises a decrypting Cipher with an
     * all-zero IV, then fills encodedStrings. Any Throwable is rethrown unwrapped by sneakyThrow;
     * because this runs in the static initializer, the JVM reports that as
     * ExceptionInInitializerError and the class cannot be used.
     */
    private static void initStrings() {
        try {
            cipherKey = 2959523351309974040L;
            long finalCipherKey = cipherKey ^ 0x54e7203b9e5dadd3L;
            Cipher streamDecrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Big-endian split of the long: byte 0 is the top 8 bits, and for byte i the left
            // shift by i*8 moves it to the top before >>> 56. For example, 0x0102030405060708
            // gives the bytes 01, 02 and so on up to 08.
            keyBytes[0] = ((byte) (finalCipherKey >>> 56));
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = ((byte) (finalCipherKey << i * 8 >>> 56));
            }
            DESKeySpec ds = new DESKeySpec(keyBytes);
            SecretKey key = skf.generateSecret(ds);
            IvParameterSpec ivspec = new IvParameterSpec(new byte[8]);
            streamDecrypt.init(Cipher.DECRYPT_MODE, key, ivspec);
            // With stringCount at 1 the loop runs only for i = 0, so case 0 is the only branch
            // that executes.
            int stringCount = 1;
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = CipherStringDecoder.decode("", (byte) 6, 70);
                        break;
                    case 1:
                        encodedStrings[0] = BlockDecryptor.decode("", (byte) 6, 66);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorDecoder.decode("", (byte) 6, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderE.decode("", (byte) 6, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    ConnectionFilterHandler(ChannelInjector plugin) {
        this.plugin = plugin;
    }

    /**
     * Bootstrap-shaped method taking (Lookup, String, MethodType). It finds a static method of
     * this class, adapts it to the requested type and wraps it in a MutableCallSite. A lookup
     * failure becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site;
        try {
            MethodHandle target = caller.findStatic(ConnectionFilterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.decode("", (byte) 16, 70), ConnectionFilterHandler.class.getClassLoader()));

            // asType makes the target's type match the requested type exactly; without it the site
            // would carry the found method's own type, and CallSiteCell.site would reject it with
            // WrongMethodTypeException.
            site = new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ConfigStrings.decode("", (byte) 16, 67) + name + AlgorithmStrings.decode("", (byte) 16, 65) + type.toString(), e);
        }
        return site;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The cast assumes each read is an accepted child channel; any other message type throws
        // ClassCastException, which Netty routes to exceptionCaught.
        Channel channel = (Channel) msg;

        SocketAddress socketAddr = channel.remoteAddress();
        if (socketAddr == null) {
            // Falls back to the listening address so the block check still receives an address.
            socketAddr = channel.parent().localAddress();
        }

        // Local channels skip the captcha check and always take the normal path below.
        if (!ChannelUtil.isLocal(channel) && plugin.antiBot.getCaptchaManager().isBlocked(socketAddr)) {
            if (plugin.enabled) {
                ChannelHandler[] handlers = new ChannelHandler[oneSlot];
                handlers[firstSlot] = ForwardHandler.instance;
                // addFirst puts the handler ahead of everything already in the child's pipeline.
                channel.pipeline().addFirst(handlers);
                // The accepted channel still moves on to the next handler of this pipeline, as it
                // does on the normal path.
                ctx.fireChannelRead(msg);
            } else {
                // closeForcibly closes the channel immediately, without going through its
                // pipeline, and the message is not passed on.
                channel.unsafe().closeForcibly();
            }
            // Returning here keeps a blocked channel from also receiving plugin.handler.
            return;
        }
        ChannelHandler[] handlers = new ChannelHandler[handlerSize];
        handlers[handlerSlot] = plugin.handler;
        channel.pipeline().addFirst(handlers);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closing before logging means the channel is already closed even if building the log text
        // throws.
        ctx.close();
        // The index works out to -1 & 0 = 0, so the text comes from slot 0; the empty argument
        // array gives the template no arguments.
        AppLogger.error(decryptedSite(siteMask & siteSlot, siteKey), cause, new Object[noArgCount]);
    }

    /**
     * Same shape as bootstrapStatic: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Resolves, once, a static method of this class with bootstrapType's signature and stores it
     * in cell 1. Reflective failures are converted by failure into a LinkageError and stored, so
     * every later call rethrows that error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ConnectionFilterHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static String decryptedSite(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // A LinkageError from bootstrapHandle is stored in cell 0 as well, so linking is
                // attempted only once per slot.
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long) String; site has already checked that the
            // target type equals decryptType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the original Throwable unwrapped, including the checked crypto
            // exceptions declared by a.
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    // Looked up by name from bootstrapStatic, so it has to stay "a"
    private static String a(int index, long keyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with 0x5d and with the constant initStrings uses, then split into bytes
        // the same way.
        long keyLong2 = keyLong ^ 0x5dL ^ 0x54e7203b9e5dadd3L;
        // Decrypts an index only on its first request; later calls return the cached string
        // without touching the Cipher.
        if (decodedStrings[index] == null) {
            Cipher streamDecrypt;
            SecretKeyFactory skf;
            try {
                streamDecrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to create the crypto objects is reported as an unchecked
                // RuntimeException instead of the declared checked exceptions.
                throw new RuntimeException(StringDecoder04.decode("", (byte) 2, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (keyLong2 >>> 56));
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = ((byte) (keyLong2 << i * 8 >>> 56));
            }
            DESKeySpec ds = new DESKeySpec(keyBytes);
            SecretKey key = skf.generateSecret(ds);
            IvParameterSpec ivspec = new IvParameterSpec(new byte[8]);
            streamDecrypt.init(Cipher.DECRYPT_MODE, key, ivspec);
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; an index
            // outside the arrays throws ArrayIndexOutOfBoundsException.
            decodedStrings[index] = new String(streamDecrypt.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Unchecked cast to T lets any Throwable, checked or not, propagate unwrapped; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Write-once holder in a two-slot array: slot 0 holds the linked call site and slot 1 the
     * bootstrap handle, each with either a value or the LinkageError to rethrow.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race the first stored cell
            // wins and every caller gets that one back.
            cells.compareAndSet(index, null, new ConnectionFilterHandler.CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap, then requires a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged; any other Throwable becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only bootstraps with at least two parameters whose first is Lookup. It passes
         * the result through identity of the class in arguments[2], which casts it to that class
         * or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise the exception's type picks the error class,
         * IncompatibleClassChangeError is the default, and the cause is set to the underlying
         * cause or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                // The three exception types are separate subclasses, so at most one of these
                // checks overrides the default.
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // initCause succeeds here because the error was created without a cause.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
