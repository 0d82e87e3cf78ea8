/*
 * Filters newly accepted connections in a Netty pipeline and logs failures with a message text
 * decrypted on demand. Each read delivers a child Channel, whose address is checked against the
 * filter held in the injected settings. A channel then gets the settings' client initializer or a
 * ChannelCloser prepended to its pipeline and is passed on, or it is closed at once. Encrypted
 * strings are loaded by the static initializer, decrypted and cached by a(int, long), and reached
 * through a call site that is linked once and kept in an atomic two-slot cache. That cache stores
 * either the linked object or the LinkageError, so a failed link fails the same way on every later
 * use.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ConnectionFilterHandler extends ChannelInboundHandlerAdapter {

    private static int logArgumentCount;
    private static int encodedStringCount;
    private static int closerHandlerIndex;
    private static int initializerHandlerCount;
    private static String[] decodedStrings;
    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1 and the closer array holds exactly
     * one handler.
     */
    private static int closerHandlerCount = Integer.reverse(Integer.MIN_VALUE);
    private static long logKeyPart;
    private static int initializerHandlerIndex;
    private static long logKeyMask;
    final ChannelInjector settings;
    private static int logMessageId;
    private static String[] encodedStrings;
    private static int decodedStringCount;
    private static long stringKeySeed;

    static {
        // Reversing 0 gives 0, so the closer goes in slot 0 of that one-element array.
        closerHandlerIndex = Integer.reverse(0);
        initializerHandlerCount = Integer.reverse(Integer.MIN_VALUE);
        // Any rotation of 0 is 0.
        initializerHandlerIndex = 0 >>> 145 | 0 << -145;
        logMessageId = 0 >>> 116 | 0 << -116;
        logKeyPart = Long.reverse(8853634752401573449L);
        logKeyMask = Long.reverse(-9079256848778919936L);
        logArgumentCount = Integer.reverse(0);
        // 2^21 rotated right by 213 (213 mod 32 = 21) gives 1, so the cache has one slot.
        decodedStringCount = (2097152 >>> 213 | 2097152 << -213) & ~0;
        // 2^25 rotated right by 249 (249 mod 32 = 25) gives 1, matching the cache length so both
        // arrays share an index.
        encodedStringCount = 33554432 >>> 249 | 33554432 << ~249 + 1;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        // Must run after both arrays exist, because it writes into encodedStrings.
        initStrings();
    }

    // Decrypts and caches the string at the given index; the bootstrap method resolves it by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before it is split into the 8 key bytes.
        long derivedKey = key ^ 0x41L ^ 0x91b24dc8884dc085L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStrings.decrypt("", (byte) 108, 69));
            }
            byte[] keyBytes = new byte[8];
            // Bytes are taken big-endian: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives bytes 01 to 08.
            keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, read as UTF-8, and cached in the same
            // slot.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Bootstrap for the call site that resolves encrypted strings.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the type the call site requests and
            // wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ConnectionFilterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("", (byte) 80, 67), ConnectionFilterHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(BootstrapPrefixStrings.decrypt("", (byte) 80, 70) + name + BootstrapSuffixStrings.decrypt("", (byte) 80, 65) + type.toString(), e);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object eventSource) {
        // Reads must carry Channel objects, which places this handler on a server channel whose
        // reads are accepted children; any other message throws ClassCastException.
        Channel channel = (Channel) eventSource;
        SocketAddress address = channel.remoteAddress();
        if (address == null) {
            // Without a remote address, the parent's local address is used, which requires the
            // channel to have a parent.
            address = channel.parent().localAddress();
        }

        // Local channels always pass; other channels pass only when the filter does not contain
        // their address.
        if (ChannelKind.isLocal(channel) || !settings.context.getFilter().contains(address)) {
            ChannelHandler[] handlers = new ChannelHandler[initializerHandlerCount];
            handlers[initializerHandlerIndex] = settings.clientInitializer;
            // The initializer is put at the head of the child pipeline before the read is
            // forwarded, so it is in place when the channel moves on.
            channel.pipeline().addFirst(handlers);
            context.fireChannelRead(eventSource);
            return;
        }

        // In verbose mode, a filtered channel is still forwarded, but with the closer prepended to
        // its pipeline.
        if (settings.verbose) {
            ChannelHandler[] handlers = new ChannelHandler[closerHandlerCount];
            handlers[closerHandlerIndex] = ChannelCloser.INSTANCE;
            channel.pipeline().addFirst(handlers);
            context.fireChannelRead(eventSource);
            return;
        }

        // Otherwise the channel is closed immediately and the read is not forwarded.
        channel.unsafe().closeForcibly();
    }

    ConnectionFilterHandler(ChannelInjector settings) {
        this.settings = settings;
    }

    private static void initStrings() {
        try {
            stringKeySeed = -7899085286767428770L;
            long key = stringKeySeed ^ 0x91b24dc8884dc085L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With a count of 1, only case 0 runs, so encodedStrings[0] comes from EncodedStrings.
            int sourceCount = 1;
            for (int source = 0; source < sourceCount; source++) {
                switch (source) {
                    case 0:
                        encodedStrings[0] = EncodedStrings.decrypt("", (byte) 60, 65);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateEncodedStrings.decrypt("", (byte) 60, 67);
                        break;
                    case 2:
                        encodedStrings[0] = SpareEncodedStrings.decrypt("", (byte) 60, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveEncodedStrings.decrypt("", (byte) 60, 67);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // The original throwable propagates unchanged out of the static initializer, even when
            // it is checked.
            throw rethrow(thrown);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable eventSource) {
        // The context is closed before logging, so a failure inside the logger cannot leave it
        // open.
        context.close();
        // The message text is decrypted through the linked call site, and an empty argument array
        // is passed.
        ErrorLogger.log(linkSite(logMessageId, logKeyPart ^ logKeyMask), eventSource, new Object[logArgumentCount]);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private static String linkSite(int index, long key) {
        // Slot 0 caches the linked call site, so linking happens on the first use only.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {

            try {
                // The bootstrap handle gets a lookup, a name and the (int, long)String type.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored, so every later call rethrows that same error
                // through get().
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long)String, which decryptType supplies when
            // linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        // Slot 1 caches the bootstrap method handle.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionFilterHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to the matching LinkageError before being
                // stored.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature is (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The decrypt signature is (int, long) returning String.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {

        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer into an empty slot wins; every caller reads the slot back, so
            // racing threads all get the same value.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in arguments[2].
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and have a Lookup first; the
                // result is then converted through identity to the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error forms, and
            // anything else maps to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause becomes the exception's own cause when present, else the exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        @SuppressWarnings("unchecked")
        static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }
}
