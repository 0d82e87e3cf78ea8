/*
 * Base Netty inbound handler for the login phase. While a PacketListener is installed through
 * setLoginCheck, every inbound message must be a Packet and goes to that listener's handle, and an
 * exception is reported to the subclass's onError before the channel closes. Subclasses supply
 * channelActive, channelInactive and onError. Static helpers build message text: a static
 * initializer fills cipherTexts, and decodeD and decodeA resolve a call site on first use through
 * the bootstrap c. That call site's target a decrypts one slot and caches it in decodedCache, and
 * resolved handles or link errors are kept in CallSiteLink.cells.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

@Getter
public abstract class AbstractLoginHandler extends ChannelInboundHandlerAdapter {

    protected AntiBotSettings settings;
    /**
     * Null means no check is running: channelRead then drops every message, and exceptionCaught
     * closes the channel without calling onError.
     */
    protected PacketListener loginCheck;

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // An exception on a channel that is already inactive is ignored, so onError is not called
        // and close is not repeated.
        if (ctx.channel().isActive()) {
            if (loginCheck != null) {
                onError(ctx, cause);
            }
            ctx.close();
        }
    }

    @Override
    public void channelRead(@Nonnull ChannelHandlerContext ctx, @Nonnull Object msg) {
        if (loginCheck != null) {
            // A non-Packet message throws QuietException, and Netty passes an exception thrown
            // from channelRead to exceptionCaught, which calls onError and closes the channel. The
            // message is built from two decoded fragments plus the message's class and the message
            // itself.
            if (!(msg instanceof Packet)) {
                throw new QuietException(decodeD(seedA, seedB) + msg.getClass() + decodeA(offsetC, keyHigh ^ keyLow) + msg);
            }
            Packet packet = (Packet) msg;
            // The packet is consumed here and is not fired further down the pipeline.
            loginCheck.handle(packet);
        }
    }

    public abstract void channelActive(@Nonnull ChannelHandlerContext ctx);

    public abstract void channelInactive(@Nonnull ChannelHandlerContext ctx);

    /**
     * Handles an exception caught while a login check is active.
     *
     * @param ctx the channel handler context
     * @param cause the occurred error
     */
    public abstract void onError(ChannelHandlerContext ctx, Throwable cause);

    /**
     * A non-null listener is stored before onOpen runs, so packets that arrive from then on reach
     * it. A listener it replaces gets no onClose. Passing null calls onClose on the current
     * listener and then clears the field.
     */
    public void setLoginCheck(@Nullable PacketListener loginCheck) {
        if (loginCheck != null) {
            this.loginCheck = loginCheck;
            loginCheck.onOpen();
        } else {
            this.loginCheck.onClose();
            this.loginCheck = null;
        }
    }

    /**
     * seedA and seedB are the slot and key passed by decodeD. offsetC and keyHigh ^ keyLow are the
     * slot and key passed by decodeA. All of them are set once when the class loads.
     */
    private static int seedA;
    private static long seedB;
    private static int offsetC;
    private static long keyLow;
    private static long keyHigh;
    /**
     * Set in initCipherTexts and XORed there with a fixed constant to form a cipher key.
     */
    private static long keyMaterial;

    static {
        seedA = 0 >>> 138 | 0 << -138;
        seedB = Long.reverse(826114765411614037L);
        offsetC = -(-32 >>> 5) & (200 ^ 135);
        keyHigh = Long.reverse(-470921927271088811L);
        keyLow = Long.reverse(-1008806316530991104L);
    }

    /**
     * cacheSize is the length of decodedCache and cipherSize the length of cipherTexts. a indexes
     * both arrays with the same slot, so a slot must be valid in both.
     */
    private static int cacheSize;
    private static int cipherSize;

    private static String[] cipherTexts;
    private static String[] decodedCache;

    static {
        cacheSize = 0x40000000 >>> (1_000_208_667 >>> 25) | 0x40000000 << (-1_524_677_665 >>> 7);
        cipherSize = 131072 >>> 80 | 131072 << -80;
        decodedCache = new String[cacheSize];
        cipherTexts = new String[cipherSize];
        // Must run after both arrays are allocated, because it writes into cipherTexts.
        AbstractLoginHandler.initCipherTexts();
    }

    private static void initCipherTexts() {
        keyMaterial = -6_143_464_006_925_455_713L;
        // The same constant is XORed into the key in a, so both derive keys the same way.
        long decryptionKey = keyMaterial ^ 0xB570AE4E2FD53F7AL;
        String algorithm = new String(new byte[]{
            68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103
        }, StandardCharsets.UTF_8);
        String cipherType = new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(cipherType);
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: shifting left by 8*i drops the higher bytes and >>>
            // 56 keeps the next one. For example, 0x0102030405060708 gives the bytes 01 through
            // 08.
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (decryptionKey << (8 * i) >>> 56);
                i++;
            }
            // The IV is eight zero bytes, matching the IV a uses.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int loop = 1;
            int cipherIndex = 0;
            // Because loop is 1, the first pass runs case 0, and the step expression then leaves
            // cipherIndex at 1 or more, which ends the loop.
            while (cipherIndex < loop) {
                switch (cipherIndex) {
                    case 0 -> {
                        // Slots 0 and 1 must hold Base64 text, because a Base64-decodes
                        // cipherTexts[slot] before decrypting it.
                        cipherTexts[0] = ExceptionMessages.decode(
                            "\u00e6\u0112\u00ea\u00f1\u0108\u00ec\u0115\u0114\u010d\u0114\u0113\u00e7\u00f8\u00f3\u00ef\u011f\u00fa\u0110\u00f6\u00f4\u0122\u011b\u0105\u0129\u00fb\u0109\u00e9\u00ea\u00ed\u00f9\u00e9\u010b\u012f\u0104\u011e\u010e\u010d\u010e\u00f3\u012f\u012d\u00f3\u0138\u0103",
                            (byte) 14, 66
                        );
                        cipherTexts[1] = StringEncryptor.unmask(
                            "\u00fe\u00e2\u00d0\u00ea\u0110\u00ea\u00f4\u00f3\u00f9\u00ef\u00d9\u00e3",
                            (byte) 14, 65
                        );
                    }
                    case 1 -> {
                        cipherTexts[0] = StringEncryptor.decrypt(
                            "\u0515\u0541\u0519\u0520\u0537\u051b\u0544\u0543\u053c\u0543\u0542\u0516\u0527\u0522\u051e\u054e\u0529\u053f\u0525\u0523\u0551\u054a\u0534\u0558\u052a\u0538\u0518\u0519\u051c\u0528\u0518\u053a\u052c\u055c\u051f\u053d\u0550\u0552\u0531\u0532\u0557\u0544\u0535\u0532",
                            (byte) 14, 69
                        );
                        cipherTexts[1] = CipherErrorStrings.getEncryptor(
                            "\u0449\u0448\u044f\u0459\u042b\u0413\u045b\u044e\u0451\u041d\u043e\u0427",
                            (byte) 14, 68
                        );
                    }
                    case 2 -> {
                        cipherTexts[0] = StringEncryptor.reveal(
                            "\u0512\u0521\u0542\u0516\u053f\u04fa\u0505\u0529\u0537\u0548\u051b\u0506\u052c\u053f\u052e\u0533\u0527\u053d\u051f\u052f\u0551\u0546\u0526\u0531\u0557\u0517\u0525\u0546\u052d\u0551\u0521\u0514",
                            (byte) 14, 70
                        );
                    }
                    case 4 -> {
                        cipherTexts[0] = ResourceStrings.decode(
                            "\u0449\u0436\u043a\u0430\u0454\u0416\u0437\u045c\u045b\u0442\u0461\u044c\u0453\u0452\u0465\u043e\u0452\u043a\u0448\u045b\u0464\u0445\u0432\u0433",
                            (byte) 14, 68
                        );
                    }
                }
                cipherIndex = (-58 ^ -54) | cipherIndex << 1;
            }
        } catch (Throwable error) {
            // Any failure, checked or not, leaves the static initializer unwrapped. The JVM then
            // wraps a non-Error throwable in ExceptionInInitializerError, so the class fails to
            // load.
            throw rethrow(error);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable escapes without being declared. The
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by name from the call site bootstrap
    private static String a(final int slot, final long password) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the password argument. Because of the cache below, the password only
        // matters on the first call for a slot, and later calls return the stored text whatever
        // password they pass.
        long combinedKey = password ^ 79L ^ 0xB570AE4E2FD53F7AL;
        // The first call for a slot decrypts and stores the text, and later calls skip straight to
        // the return.
        if (decodedCache[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(
                        new String(
                                new byte[]{
                                        68, 69, 83, 47, 67, 66, 67, 47,
                                        80, 75, 67, 83, 53, 80, 97, 100,
                                        100, 105, 110, 103
                                },
                                StandardCharsets.UTF_8
                        )
                );
                factory = SecretKeyFactory.getInstance(
                        new String(
                                new byte[]{
                                        68, 69, 83
                                },
                                StandardCharsets.UTF_8
                        )
                );
            } catch (final Exception ex) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message, and the original exception is dropped.
                throw new RuntimeException(StringPool.decode(
                        "\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u0807\u0806\u081d\u0815\u07fe\u0817\u080d\u0818\u0818\u07fb\u0821",
                        (byte) 46, 68));
            }

            // Load key bytes
            final byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initCipherTexts: byte i holds bits 63-8i down to
            // 56-8i of combinedKey.
            keyBytes[0] = (byte) (combinedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (combinedKey << (i * 8) >>> 56);
            }

            // Initialise the cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );

            // Decrypts message
            decodedCache[slot] = new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(
                                    cipherTexts[slot]
                            )
                    ),
                    StandardCharsets.UTF_8
            );
        }

        return decodedCache[slot];
    }

    // Call site bootstrap, looked up by name
    private static Object c(java.lang.invoke.MethodHandles.Lookup lookup, String invoked, java.lang.invoke.MethodType type) {
        // Finds a static method of this class, using a name built from bytes and a descriptor
        // decoded at run time. It adapts that method to the requested type with asType and wraps
        // it in a MutableCallSite. Any lookup or type failure becomes a RuntimeException whose
        // message includes the invoked name and type.
        try {
            return new java.lang.invoke.MutableCallSite(
                    lookup.findStatic(
                            AbstractLoginHandler.class,
                            new String(
                                    new byte[]{97},
                                    StandardCharsets.UTF_8
                            ),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                TextCodec.decode(
                                    "\u0510\u0532\u0534\u0514\u0538\u0557\u054f\u0565\u0551\u0520\u055e\u0554\u0562\u055c\u0525\u054a\u056c\u056b\u0563\u0569\u0563\u0538",
                                    (byte) 44, 70
                                ),
                                AbstractLoginHandler.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception exception) {
            throw new RuntimeException(
                    CharShift.decode(
                        "\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u0801\u0800\u0817\u080f\u07f8\u0811\u0807\u0812\u0812\u07f5\u081b\u0491",
                        (byte) 44, 68
                    ) + invoked + StringTable.decode(
                        "\u0522",
                        (byte) 44, 70
                    ) + type.toString(),
                    exception
            );
        }
    }

    /**
     * On the first call, cell 0 stores the call site built from bootstrapHandle with this class's
     * lookup, a one-character name and decryptType. A LinkageError is stored instead, so every
     * later call rethrows the same error rather than retrying.
     */
    private static String decodeD(int seed, long state) {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, 
                    CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which the parameter types and
            // the String cast supply. CallSiteLink.pass rethrows anything the target throws
            // unchanged.
            return (String) ((java.lang.invoke.CallSite) link.get())
                    .getTarget()
                    .invokeExact(seed, state);
        } catch (Throwable any) {
            throw CallSiteLink.pass(any);
        }
    }

    /**
     * Cell 1 memoizes a handle to c. A ReflectiveOperationException is converted by failure into a
     * LinkageError, which is stored so the lookup is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, 
                    java.lang.invoke.MethodHandles.lookup().findStatic(
                        AbstractLoginHandler.class, "c", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, which must match c's declared signature for
     * findStatic in bootstrapHandle to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(
                Object.class,
                params
        );
    }

    /**
     * Builds (int, long)String, which matches a's parameters. site compares the call site target's
     * type against this value.
     */
    private static MethodType decryptType() {
        Class<?>[] params = new Class[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(
                String.class,
                params
        );
    }

    /**
     * Works the same way as decodeD but uses cell 2 and a different one-character name, so each
     * method keeps its own call site.
     */
    private static String decodeA(int seed, long state) {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, 
                    CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "\u3e83", decryptType()),
                    null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get())
                    .getTarget()
                    .invokeExact(seed, state);
        } catch (Throwable any) {
            throw CallSiteLink.pass(any);
        }
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it. Cells 0 and 2
     * hold the call sites for decodeD and decodeA, and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLink {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored link, so when two threads race, both
            // return the winner's link and every caller sees one outcome.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed resolution keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the expected MethodType. The result must be a CallSite whose target has
         * exactly that type, otherwise ClassCastException or WrongMethodTypeException is raised.
         * Errors pass through as they are, and every other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. The bootstrap's
         * result is passed through an identity handle of class args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable any) {
                throw new BootstrapMethodError(any);
            }
        }

        /**
         * Maps reflective failures to linkage errors. A cause that is already a LinkageError is
         * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their matching Error types, and any other exception maps to
         * IncompatibleClassChangeError. The cause is set to the source's cause, or to the source
         * itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow above, letting callers write throw pass(any) for any
         * throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable any) throws T {
            throw (T) any;
        }
    }
}
