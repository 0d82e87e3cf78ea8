/*
 * Screens each newly accepted connection against the plugin's address block list and gives it a
 * per-connection handler at the head of its pipeline. channelRead takes the accepted child Channel
 * and looks up its remote address, falling back to the parent's local address. A blocked channel
 * then either gets ProxyHandshakeHandler or is closed outright, and any other channel gets the
 * handler held in plugin.encryptedStrings. The static part keeps a one-entry table of encoded
 * strings, decrypted on first use and cached. exceptionCaught reaches that table through a
 * MutableCallSite that is built once and stored in CallSiteLinkage.cells.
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

class ConnectionFilterHandler extends ChannelInboundHandlerAdapter {

    /**
     * Supplies the firewall block list, the proxyBlocked switch and the handler installed on
     * unblocked connections; read on every channelRead.
     */
    final ChannelInjector plugin;
    /**
     * Cache of decrypted strings, filled lazily by a(); a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int proxyHandlerSlot;
    private static int filterHandlerCount;
    private static int filterHandlerSlot;
    private static int errorMessageIndex;
    private static int proxyHandlerCount;
    private static int decryptedCount;
    /**
     * Base64 ciphertexts written by initEncodedStrings, matched to decryptedStrings by index.
     */
    private static String[] encodedStrings;
    private static int encodedCount;
    private static long masterSeed;
    private static int indexMask;
    private static long errorMessageKey;
    private static int errorArgumentCount;

    static {

        // The shift expressions below fold to small constants because int shift distances are
        // taken mod 32: 32 >>> 197 is 32 >>> 5 = 1 and 32 << -197 is 32 << 27, which overflows to
        // 0, so filterHandlerCount = 1. In the same way proxyHandlerCount is 1, while both slots,
        // errorMessageIndex and errorArgumentCount are 0.
        proxyHandlerSlot = Integer.reverse(0);
        filterHandlerCount = 32 >>> 197 | 32 << ~197 + 1;
        filterHandlerSlot = 0 >>> 19 | 0 << ~19 + 1;
        errorMessageIndex = 0 >>> 244 | 0 << ~244 + 1;
        proxyHandlerCount = 4 >>> 34 | 4 << ~34 + 1;
        // Integer.reverse(-1) is -1, so masking an index with indexMask leaves it unchanged.
        indexMask = Integer.reverse(-1);
        errorMessageKey = Long.reverse(-3825829817812076643L);
        errorArgumentCount = 0 >>> 172 | 0 << ~172 + 1;
        // Integer.reverse(MIN_VALUE) is 1, and 4096 >>> 108 is 4096 >>> 12 = 1, so both string
        // tables hold a single entry.
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = 4096 >>> 108 | 4096 << -108;

        // Both arrays must exist before initEncodedStrings writes into encodedStrings.
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    // Call site bootstrap; resolved by its name "c" in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType constructedType) {
        try {
            // Looks up a static method of this class by a name and a descriptor produced at run
            // time, adapts it with asType to the requested call type and wraps it in a mutable
            // call site; asType throws if the types cannot be converted.
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(ConnectionFilterHandler.class, new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(StringDecoder13.decode("\u04af\u04d1\u04d3\u04b3\u04d7\u04f6\u04ee\u0504\u04f0\u04bf\u04fd\u04f3\u0501\u04fb\u04c4\u04e9\u050b\u050a\u0502\u0508\u0502\u04d7", (byte) 70, 67), ConnectionFilterHandler.class.getClassLoader()))
                    .asType(constructedType));
        } catch (Exception exception) {
            // Any lookup or conversion failure surfaces as a RuntimeException whose message
            // carries the requested name and type.
            throw new RuntimeException(ShiftStringDecoder.decode("\u016e\u017b\u017a\u013d\u017d\u0179\u0174\u017d\u0188\u0177\u0144\u0177\u0185\u018c\u0182\u017c\u018a\u0190\u014c\u04e1\u04de\u04d1\u04e7\u04ea\u04e0\u04d5\u04b8\u04c1\u04cd\u04de\u04cf\u04eb\u04e7\u0166", (byte) 70, 66) + name + StringDecoder4.decode("\u04c1", (byte) 70, 67) + constructedType.toString(), exception);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable throwable) {
        // The channel is closed before reporting, so it is already shut if the reporter itself
        // throws.
        context.close();
        // The message is table entry 0 (0 & -1), decrypted with errorMessageKey as its seed on
        // first use; the argument array is empty because errorArgumentCount is 0.
        ErrorReporter.error(invokeDecrypt(errorMessageIndex & indexMask, errorMessageKey), throwable, new Object[errorArgumentCount]);
    }

    ConnectionFilterHandler(ChannelInjector plugin) {
        this.plugin = plugin;
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object object) {
        // Messages read here are newly accepted child channels rather than data, so the message
        // itself is cast to Channel.
        Channel channel = (Channel) object;
        SocketAddress socketAddress = channel.remoteAddress();
        // Without a remote address, the parent's local address is used for the block-list lookup
        // instead.
        if (socketAddress == null) {
            socketAddress = channel.parent().localAddress();
        }
        // Exempt channels skip the block-list check entirely and fall through to the normal
        // handler below.
        if (!BotFilterInitializer.isExempt(channel) && this.plugin.firewall.blockList().contains(socketAddress)) {
            if (this.plugin.proxyBlocked) {
                // A one-element array (proxyHandlerCount = 1, slot 0) passed to addFirst puts
                // ProxyHandshakeHandler at the head of the child pipeline before the read is
                // forwarded.
                ChannelHandler[] channelHandlerArray = new ChannelHandler[proxyHandlerCount];
                channelHandlerArray[proxyHandlerSlot] = ProxyHandshakeHandler.INSTANCE;
                ChannelPipeline pipeline = channel.pipeline();
                pipeline.addFirst(channelHandlerArray);
                context.fireChannelRead(object);
            } else {
                // Otherwise the blocked channel is closed at once and the read is not forwarded,
                // so no later handler sees it.
                channel.unsafe().closeForcibly();
            }
            // Returning here keeps a blocked channel from also receiving the normal handler.
            return;
        }
        // Unblocked channels get plugin.encryptedStrings at the head of their pipeline, again
        // through a one-element array, and then the read continues down this pipeline.
        ChannelHandler[] channelHandlerArray = new ChannelHandler[filterHandlerCount];
        channelHandlerArray[filterHandlerSlot] = this.plugin.encryptedStrings;
        ChannelPipeline pipeline = channel.pipeline();
        pipeline.addFirst(channelHandlerArray);
        context.fireChannelRead(object);
    }

    // Decrypts and caches the string at the given index; resolved by its name "a" from the call site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        // Folds the caller's seed with fixed constants, so the same seed always yields the same
        // 64-bit key.
        long key = seed ^ 0x50L ^ 0x19038FAE027B837L;
        // Only the first request for an index decrypts; later requests return the cached string.
        if (decryptedStrings[index] == null) {
            SecretKeyFactory factory;
            try {
                // The cipher and key factory are looked up by names built from byte arrays; a
                // missing algorithm becomes a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), (byte) (8 + 61), (byte) (41 + 42), (byte) (0 + 47), (byte) (22 + 45), (byte) (49 + 17), (byte) (35 + 32), (byte) (36 + 11), (byte) (77 + 3), (byte) (41 + 34), (byte) (38 + 29), (byte) (60 + 23), (byte) (43 + 10), (byte) (-14 + 94), (byte) (19 + 78), (byte) (72 + 28), (byte) (16 + 84), (byte) (85 + 20), (byte) (52 + 58), (byte) (55 + 48)}, java.nio.charset.StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (1 + 67), (byte) (14 + 55), (byte) (35 + 48)}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(OffsetStringDecoder.decode("\u011c\u0129\u0128\u00eb\u012b\u0127\u0122\u012b\u0136\u0125\u00f2\u0125\u0133\u013a\u0130\u012a\u0138\u013e\u00fa\u048f\u048c\u047f\u0495\u0498\u048e\u0483\u0466\u046f\u047b\u048c\u047d\u0499\u0495", (byte) 29, 65));
            }
            // Splits the key into eight bytes, most significant first: byte 0 is bits 63..56, and
            // byte i is the key shifted left by 8*i and then right by 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and caches the UTF-8 result; a bad key
            // or padding throws out of this method and leaves the slot null.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncodedStrings() {
        Cipher cipher;
        masterSeed = -5049260582122297597L;
        // 0x5B ^ 0x19 ^ 0x42 is 0, so the key is masterSeed XOR the same constant that a() uses.
        long key = masterSeed ^ (long) (0x5B ^ 0x19 ^ 0x42) ^ 0x19038FAE027B837L;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (30 + 38), (byte) (14 + 55), (byte) (35 + 48), (byte) (45 + 2), (byte) (43 + 24), (byte) (22 + 44), (byte) (55 + 12), (byte) (20 + 27), (byte) (22 + 58), (byte) (-21 + 96), (byte) (12 + 55), (byte) (78 + 5), (byte) (52 + 1), (byte) (16 + 64), (byte) (25 + 72), (byte) (74 + 26), (byte) (17 + 83), (byte) (63 + 42), (byte) (40 + 70), (byte) (80 + 23)}, java.nio.charset.StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (1 + 67), (byte) (38 + 31), (byte) (35 + 48)}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
        } catch (Throwable throwable) {
            // Any setup failure is rethrown unchanged out of the static initializer, with no
            // checked-exception declaration needed.
            throw sneakyThrow(throwable);
        }
        int j = 1;
        // The start index folds to 0 and j is 1, so the loop body runs once, for i = 0.
        block3:
        for (int i = (0 >>> 127 ^ 0) >>> 249 & 8 | 0 >>> 127 ^ 0; i < j; ++i) {
            switch (i) {
                case 0: {
                    // Stores the first table entry, which a() later Base64-decodes and decrypts.
                    encodedStrings[0] = StringDecoder16.decode("\u019a\u019a\u01ae\u017c\u019e\u0179\u01bf\u0198\u01b3\u01a1\u019b\u01b0\u01c2\u01bc\u01a1\u01b8\u01b4\u018b\u01c0\u01be\u01cc\u01b1\u01cc\u01ac\u01c7\u01a6\u01b2\u01b7\u01d3\u01c5\u01c8\u01ab\u01bc\u01d6\u0197\u01ac\u01b5\u01c9\u01b5\u01b2\u019b\u01c4\u01b6\u01e4\u01e2\u01d4\u01ea\u01b8\u01b7\u01d8\u01cc\u01af\u01a9\u01cf\u01c4\u01ca\u01ab\u01c3\u01d5\u01df\u01cc\u01e8\u01d2\u01f9\u01f8\u01f0\u01b4\u01d4\u01d5\u01bd\u01dd\u01db\u01d2\u01d8\u01ce\u01cb", (byte) 98, 65);
                    continue block3;
                }
                case 1: {
                    encodedStrings[(2 & 2 >>> 37 | 2 >>> 37) & 28] = MaskStringDecoder.decode("\u019a\u019a\u01ae\u017c\u019e\u0179\u01bf\u0198\u01b3\u01a1\u019b\u01b0\u01c2\u01bc\u01a1\u01b8\u01b4\u018b\u01c0\u01be\u01cc\u01b1\u01cc\u01ac\u01c7\u01a6\u01b2\u01b7\u01d3\u01c5\u01c8\u01ab\u01bc\u01d6\u0197\u01ac\u01b5\u01c9\u01b5\u01b2\u019b\u01c4\u01b6\u01e4\u01e2\u01d4\u01ea\u01b8\u01b7\u01d8\u01cc\u01af\u01a9\u01cf\u01c4\u01ca\u01ab\u01c3\u01d5\u01df\u01cc\u01e8\u01d2\u01f9\u01fb\u01c5\u01bc\u01fb\u01b2\u01eb\u01b8\u01ee\u01d2\u01d7\u01d1\u01cf\u01d1\u0207\u01c1\u01fa\u01c8\u01f7\u01df\u020e\u01cd\u01e9\u01d6\u01d7", (byte) 98, 66);
                    continue block3;
                }
                case 2: {
                    encodedStrings[1 >>> 41 | 0 >>> 226 | 0 >>> 226] = OffsetStringDecoder.decode("\u017a\u0187\u0198\u0178\u01b5\u01b1\u01a1\u01a3\u01c3\u017d\u0190\u01c1\u01a5\u01b9\u01c0\u018b\u018c\u018d\u01a6\u01c8\u019b\u0199\u0196\u0197", (byte) 98, 65);
                    continue block3;
                }
                case 4: {
                    encodedStrings[0] = FallbackStringDecoder.decode("\u058d\u0553\u0570\u0578\u0584\u0555\u059a\u058d\u0575\u056f\u055c\u059d\u058f\u0582\u059c\u0558\u0595\u0584\u0589\u0580\u0586\u059a\u0571\u0572", (byte) 98, 69);
                    continue block3;
                }
            }
        }
    }

    /**
     * The cast to T is erased, so x is thrown as it is even when it is a checked exception; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
        throw (T) x;
    }

    private static String invokeDecrypt(int index, long seed) {
        // Cell 0 holds the decryption call site; the first caller builds it, and keep's
        // compareAndSet makes concurrent callers all use whichever linkage was stored first.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get((1 >>> 32 | 1 >>> 32) & 0);
        if (linkage == null) {
            try {
                // Runs the bootstrap handle with a lookup, a name and the (int,long)String type,
                // the same arguments an invokedynamic bootstrap receives.
                linkage = CallSiteLinkage.keep((0 >>> 17 | 0) >>> 65 & 0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // from get() instead of retrying.
                linkage = CallSiteLinkage.keep((0 ^ 0 >>> 186) >>> 30 & 0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which the asType in c supplies.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Failures from the decryption are rethrown unchanged, checked ones included.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the MethodHandle of the bootstrap method c.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get((0 ^ 0 >>> 161) >>> 87 & 0 | 1 >>> 32);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep((1 >>> 58 | 1) >>> 162 & 0 | 1, MethodHandles.lookup().findStatic(ConnectionFilterHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures are converted to the matching LinkageError and cached, in
                // the same way as the LinkageError branch below.
                linkage = CallSiteLinkage.keep((1 >>> 137 | 0 >>> 165 ^ 0) & 0 | 1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The index expressions fold to 0 and 2, giving the bootstrap shape (Lookup, String,
        // MethodType)Object that c declares.
        Class[] classArray = new Class[3];
        classArray[(2 >>> 194 & 2 >>> 194 | 0 >>> 196) >>> 153] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[(0 >>> 197 | 0) >>> 25 & 0 | 2 >>> 249 & 0 | 2] = MethodType.class;
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class[] classArray = new Class[2];
        // Builds (int,long)String, the shape of a() and of the exact invocation in invokeDecrypt.
        classArray[(0 >>> 118 & 0) >>> 141 & 0 | 0 >>> 118] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    private static final class CallSiteLinkage {

        /**
         * Two cells, 0 for the decryption call site and 1 for the bootstrap handle; the size
         * expression folds to 2.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>((0 | 0 ^ 0) >>> 51 & 0 | 0 ^ 0 | 2);
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first entry for a cell, and the re-read
            // returns that entry even when this call lost the race.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object resolved = bootstrap.invokeWithArguments(args);
                // Rejects bootstrap results that are not call sites, or whose target type differs
                // from the requested type in args[2].
                if (!(resolved instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) resolved).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return resolved;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0x03 >>> 31) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // An existing LinkageError cause is returned directly; otherwise the exception type
            // selects IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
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
            // The underlying cause, or the exception itself when it has none, becomes the error's
            // cause.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Uses the same erasure cast as sneakyThrow to rethrow failures from the call site
            // unchanged.
            throw (T) throwable;
        }
    }
}
