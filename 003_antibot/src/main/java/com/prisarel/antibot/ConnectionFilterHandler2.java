/*
 * Takes each child channel read on a server pipeline, asks the plugin's connection filter whether
 * its address should be blocked, and puts either BlockedChannelHandler or the configured connect
 * initializer at the front of the child's pipeline before passing it on. When the filter blocks
 * and settings.enabled is false, the child is closed forcibly instead. Errors close the context
 * and are logged with a message text produced at runtime. That text is Base64 ciphertext filled in
 * by the static initializer and decrypted by a, which is reached through a MutableCallSite built
 * by bootstrap method c and cached in CallSiteLinkage cells.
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ConnectionFilterHandler2 extends ChannelInboundHandlerAdapter {

    /**
     * Supplies the connection filter through pluginContext, the enabled flag and the
     * connectInitializer handler.
     */
    final ChannelInjector settings;

    /**
     * This is a 32-bit rotate right of 2^27 by 27 places. The left shift by -27 wraps to a
     * distance of 5 and pushes the bit out of the int, so the value is 1, which gives a
     * one-element handler array.
     */
    private static int botHandlerSlots = (134217728 >>> 27 | 134217728 << ~27 + 1) & ~0;
    /**
     * Rotating zero by any distance stays 0, the only valid index into the one-slot array.
     */
    private static int botHandlerIndex = (0 >>> 152 | 0 << ~152 + 1) & ~0;
    /**
     * 64 rotated right by 230, which is 6 mod 32, gives 1. This sizes the decrypted-string cache.
     */
    private static int stringCount =
            1 << 6 >>> 230 | 1 << 6 << ~230 + 1;
    /**
     * This has the same shape with 134, also 6 mod 32, so it is 1 as well. It matches the single
     * slot 0 that initEncryptedStrings writes.
     */
    private static int encryptedCount =
            1 << 6 >>> 134 | 1 << 6 << ~134 + 1;
    /**
     * A null entry means the string has not been decrypted yet; a fills it on first use.
     */
    private static String[] decryptedStrings = new String[stringCount];
    private static String[] encryptedStrings = new String[encryptedCount];
    private static long keySeed;

    /**
     * 2^17 rotated right by 177, which is 17 mod 32, gives 1 for the allowed-path handler array.
     */
    private static int handlerSlots =
            1 << 17 >>> 177 | 1 << 17 << ~177 + 1;
    /**
     * Integer.reverse(0) is 0, the index of that single slot.
     */
    private static int handlerAddFirst =

            Integer.reverse(0);
    /**
     * primaryKey and fallbackKey are used only XORed together, as the seed that exceptionCaught
     * passes to decryptSite.
     */
    private static long primaryKey =
            Long.reverse(6485981839253580675L);
    private static long fallbackKey =
            Long.reverse(-1152921504606846976L);

    /**
     * Shifting 0 either way stays 0. zeroValue sizes an empty varargs array and messageIndex
     * selects table slot 0.
     */
    private static int zeroValue = 0 >>> 200 | 0 << -200;
    private static int messageIndex = 0 >>> 189 | 0 << -189;

    static {
        // This runs after the arrays above have been sized, so initEncryptedStrings can store into
        // them.
        initEncryptedStrings();
    }

    ConnectionFilterHandler2(ChannelInjector settings) {
        this.settings = settings;
    }

    /**
     * The message is cast to Channel, so this handler must sit on a server channel where each read
     * is a newly accepted child; any other message type throws ClassCastException.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Channel channel = (Channel) msg;
        SocketAddress address = channel.remoteAddress();
        // When the child has no remote address, the parent's local (listening) address is checked
        // instead.
        if (address == null) {
            address = channel.parent().localAddress();
        }
        // shouldBypass is tested first, so a bypassed channel skips the filter lookup and takes
        // the allowed path.
        if (!ChannelChecker.shouldBypass(channel) && settings.pluginContext.getConnectionFilter().shouldBlock(address)) {
            if (settings.enabled) {
                ChannelHandler[] handlers = new ChannelHandler[botHandlerSlots];
                handlers[botHandlerIndex] = BlockedChannelHandler.INSTANCE;
                channel.pipeline().addFirst(handlers);
                // Forwarding msg lets the rest of the server pipeline go on registering the child
                // channel.
                ctx.fireChannelRead(msg);
            } else {
                // closeForcibly closes the channel directly through its unsafe. fireChannelRead is
                // not called, so the child is never handed to later handlers.
                channel.unsafe().closeForcibly();
            }
        } else {
            // Allowed connections get connectInitializer at the head of their pipeline, so it sees
            // the channel before any other handler.
            ChannelHandler[] handlers = new ChannelHandler[handlerSlots];
            handlers[handlerAddFirst] = settings.connectInitializer;
            channel.pipeline().addFirst(handlers);
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * The channel is closed before logging. The message comes from slot messageIndex of the
     * encrypted table, and the empty Object array supplies no format arguments.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
        Logger2.error(decryptSite(messageIndex, primaryKey ^ fallbackKey), cause, new Object[zeroValue]);
    }

    /**
     * Builds a DES cipher keyed from keySeed, then fills encryptedStrings through a switch driven
     * by a loop counter. Any failure, including checked crypto exceptions, is rethrown unchanged,
     * so class initialization of this handler fails.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = -4479926890896080806L;
            long key = keySeed ^ 0xBD18CFFD46B82E38L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (66 + 2), (byte) (53 + 16),
                    (byte) (46 + 37), (byte) (32 + 15), (byte) (52 + 15), (byte) (22 + 44), (byte) (4 + 63),
                    (byte) (41 + 6), (byte) (29 + 51), 75, 67, (byte) (34 + 49), (byte) (24 + 29), (byte) (53 + 27),
                    (byte) (35 + 62), (byte) (36 + 64), (byte) (78 + 22), (byte) (49 + 56), (byte) (19 + 91),
                    (byte) (56 + 47) }, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (57 + 11), 69, 83 }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            // The eight key bytes are taken big-endian from the long. Byte 0 is the top eight
            // bits; for byte k, the left shift by 8k moves it to the top and >>>56 brings it down,
            // so k=1 yields bits 55..48.
            keyBytes[0] = (byte)(key >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte)(key << k * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            Key encryptionKey = skf.generateSecret(keySpec);
            IvParameterSpec initVector = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, initVector);

            int i = 1;
            // The counter runs from 0 up to just below i. Each matching case writes slot 0 and
            // continues to the next offset, and any offset with no case falls to default and does
            // nothing.
            for (int bootstrapAddOffset = 0; bootstrapAddOffset < i; ++ bootstrapAddOffset) {
                switch (bootstrapAddOffset) {
                    case 0: {
                        // Slot 0 receives the text that a later Base64-decodes and decrypts for
                        // the error message.
                        encryptedStrings[0] = StringDecoderC3.decode("\u0441\u0436\u0445\u0446\u0451\u0434\u045d\u045b\u046d"
                                        + "\u0425\u046a\u0468\u045c\u0465\u046c\u0469\u044f\u046e\u0469"
                                        + "\u0465\u0452\u0469\u0453\u0437\u0446\u0456\u0459\u047f\u047b"
                                        + "\u0477\u047c\u0453\u0473\u0437\u047f\u0486\u0471\u0475\u0457"
                                        + "\u0444\u0482\u0489\u045f\u0466\u0458\u045f\u0471\u0452\u0494"
                                        + "\u0452\u0473\u0482\u048f\u0484\u0471\u0499\u046f\u044f\u0457"
                                        + "\u0470\u049e\u047f\u046e\u04a3\u0464\u049b\u0493\u048f\u0481"
                                        + "\u0488\u0468\u04a0\u049e\u047a\u049c\u0473", (byte) 18, 67);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherUtil.decode("\u00f9\u00ee\u00fd\u00fe\u0109\u00ec\u0115\u0113"
                                        + "\u0125\u00dd\u0122\u0120\u0114\u011d\u0124\u0121\u0107\u0126"
                                        + "\u0121\u011d\u010a\u0121\u010b\u00ef\u00fe\u010e\u0111\u0137"
                                        + "\u0133\u012f\u0134\u010b\u012b\u00ef\u0137\u013e\u0129\u012d"
                                        + "\u010f\u00fc\u013a\u0141\u0117\u011e\u0110\u0117\u0129\u010a"
                                        + "\u014c\u010a\u012b\u013a\u0147\u013c\u0129\u0151\u0127\u0107"
                                        + "\u010f\u0128\u0156\u0137\u0126\u015b\u0128\u0133\u0147\u012c"
                                        + "\u0136\u014d\u0152\u013a\u0163\u0120\u0131\u013f\u0143\u0132"
                                        + "\u0146\u0168\u014a\u015b\u015d\u0138\u0171\u016f\u0136\u0137", (byte) 18, 65);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = ChannelStringsD.decode("\u0511\u0548\u0543\u0520\u0540\u0539\u0546\u053c"
                                        + "\u051e\u0551\u050c\u054b\u0530\u0525\u0543\u0546\u052e\u0554"
                                        + "\u0558\u052f\u052e\u0534\u0521\u0522", (byte) 18, 69);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = ChannelStringsB.decode("\u0537\u051a\u051d\u0519\u054b\u0515\u053e\u0541"
                                        + "\u0526\u0527\u0547\u0516", (byte) 18, 70);
                        continue;
                    }
                    default:
                }
            }
        } catch (Throwable throwable) {
            // rethrowUnchecked never returns; it throws the original Throwable, checked or not, so
            // callers see the real exception type.
            throw rethrowUnchecked(throwable);
        }
    }

    // Bootstrap method; looked up reflectively by the name "c"
    private static Object c(MethodHandles.Lookup bootstrapLookup, String bootstrapName, MethodType bootstrapTypeDescriptor) {
        // This is the bootstrap for the decrypt call site. It finds a static method of this class
        // by a name built from bytes and a descriptor decoded from a string. A lookup failure
        // becomes a RuntimeException whose message appends the call-site name and type.
        try {
            MethodHandle targetHandle = bootstrapLookup.findStatic(ConnectionFilterHandler2.class, new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringUnmasker.decode("\u0514\u0536\u0538\u0518\u053c\u055b\u0553\u0569\u0555"
                    + "\u0524\u0562\u0558\u0566\u0560\u0529\u054e\u0570\u056f\u0567"
                    + "\u056d\u0567\u053c", (byte) 48, 70), ConnectionFilterHandler2.class.getClassLoader()));
            // asType makes the target's type equal the requested descriptor, which
            // CallSiteLinkage.site then checks.
            return new MutableCallSite(targetHandle.asType(bootstrapTypeDescriptor));
        } catch (Exception bootstrapEx) {
            throw new RuntimeException(CipherUtil.decode("\u0142\u014f\u014e\u0111\u0151\u014d\u0148\u0151"
                    + "\u015c\u014b\u0118\u014b\u0159\u0160\u0156\u0150\u015e\u0164"
                    + "\u0120\u04a6\u04b6\u04aa\u049b\u04ad\u04b0\u04b5\u04b6\u04b7"
                    + "\u04c1\u04be\u0137", (byte) 48, 65) + bootstrapName + KeyedTextDecoder.decode(
                    "\u0526", (byte) 48, 70) + bootstrapTypeDescriptor.toString(), bootstrapEx);
        }
    }

    // Decrypts and caches the string at the given index; looked up reflectively by the name "a"
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is seed XOR 0xF XOR a fixed constant, so the caller's seed alone fixes the
        // key.
        long local = seed ^ 0xFL;

        long key = local ^ 0xBD18CFFD46B82E38L;
        // Each index is decrypted once; later calls return the cached String. The index must be
        // valid for both decryptedStrings and encryptedStrings.
        if (decryptedStrings[index] == null) {

            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {
                        (byte)(61 + 7),
                        (byte)(21 + 48),
                        (byte)(65 + 18),
                        (byte)(13 + 34),
                        (byte)(43 + 24),
                        (byte)66,
                        (byte)(66 + 1),
                        (byte)(13 + 34),
                        (byte)(29 + 51),
                        (byte)(57 + 18),
                        (byte)(55 + 12),
                        (byte)(5 + 78),
                        (byte)(36 + 17),
                        (byte)(16 + 64),
                        (byte)97,
                        (byte)(69 + 31),
                        (byte)(63 + 37),
                        (byte)(29 + 76),
                        (byte)(51 + 59),
                        (byte)(7 + 96)
                }, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {
                        (byte)(48 + 20),
                        (byte)69,
                        (byte)(35 + 48)
                }, StandardCharsets.UTF_8));
            } catch (Exception efmt) {
                // Failure to obtain the cipher or key factory is wrapped in an unchecked
                // RuntimeException, so a declares only the crypto exceptions raised after this
                // point.
                throw new RuntimeException(CipherUtil.reveal("\u047e\u048b\u048a\u044d\u048d"
                        + "\u0489\u0484\u048d\u0498\u0487\u0454\u0487\u0495\u049c\u0492"
                        + "\u048c\u049a\u04a0\u045c\u07e2\u07f2\u07e6\u07d7\u07e9\u07ec"
                        + "\u07f1\u07f2\u07f3\u07fd\u07fa", (byte) 34, 67));
            }
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            Key encryptionKey = skf.generateSecret(keySpec);
            IvParameterSpec initVector = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, initVector);
            // The table entry is Base64 text: it is decoded to ciphertext, decrypted, and read as
            // UTF-8.
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Resolves the call site once, then invokes its target with (index, siteKey). The first caller
     * links it through bootstrapHandle and CallSiteLinkage.site, passing this class's lookup, id
     * as the call-site name and decryptType. A LinkageError during linking is stored in cell 0 and
     * rethrown on every later call rather than retried.
     */
    private static String decryptSite(int index, long siteKey) {
        String id = "\u3e80";


        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            String s = id;
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), lk, s, decryptType()), null);
            } catch (LinkageError le) {
                linked = CallSiteLinkage.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. site has already checked that
            // the target type equals decryptType, and the String cast and the int and long
            // arguments keep the call shape matching.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, siteKey);
        } catch (Throwable th) {
            // pass rethrows whatever the target or the cached linkage threw, without wrapping.
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Slot 0 of cells is the
     * decrypt call site and slot 1 is the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

        static CallSiteLinkage keep(int slot, Object value, LinkageError err) {
            // compareAndSet keeps only the first stored result. A thread that loses the race drops
            // its own and returns the winner's, so every caller sees the same value or error.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, err));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown as the same error object each time.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with args in (lookup, name, type) order, so args[2] must be the
         * expected MethodType. Errors pass through unchanged, and any other throwable, including
         * the type checks below, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first, then invokes it.
         * The result goes through an identity handle of class args[2], which casts it; a value
         * that does not fit ends up as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise the last matching instanceof check wins, with IncompatibleClassChangeError as
         * the default. The cause is set to e's cause, or to e itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }

        /**
         * The cast to the type parameter is unchecked, so t is thrown as is, checked or not; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * This is the same unchecked rethrow as CallSiteLinkage.pass, used by initEncryptedStrings.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable x) throws T {
        throw (T) x;
    }
    /**
     * Finds bootstrap method c once and caches the handle, or the failure, in slot 1. Reflective
     * failures go through failure, so callers get a LinkageError rather than a checked exception.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle h = java.lang.invoke.MethodHandles.lookup()
                        .findStatic(ConnectionFilterHandler2.class, "c", bootstrapType());
                linked = CallSiteLinkage.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object matches c's signature exactly, as findStatic requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String is the shape of a and of the call-site target invoked in decryptSite.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

}
