/*
 * Counts traffic on a Netty pipeline: each inbound message's size goes to the stats counter's
 * primary total and each outbound one's to its secondary total, and then the message is forwarded.
 * Sizes come from the readable bytes of buffers and buffer holders or a file region's count, and
 * any other message counts as zero. Class loading also fills a one-entry string table, derives a
 * DES key, links a mutable call site through a bootstrap method and invokes it to decrypt and
 * cache that entry into a public constant. The bootstrap handle and the call site are each
 * resolved once and cached in a two-slot atomic array, and linkage failures are cached as well.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

import lombok.RequiredArgsConstructor;

/**
 * The handler keeps no per-channel state, so calls from several channels all reach the same
 * StatsCounter.
 */
@ChannelHandler.Sharable
@RequiredArgsConstructor
// A Netty handler which counts the bytes read from and written to the channel
public class TrafficCountHandler extends ChannelDuplexHandler {

    private final StatsCounter stats;

    /**
     * Reading the size does not move buffer indices, so the message is passed on unchanged. A
     * 512-byte ByteBuf counts 512, and a String message counts 0.
     */
    private long countBytes(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        }
        if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        }
        if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        return 0;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The size is counted before super.write, so it is recorded even if the write later fails.
        stats.addSecondary( countBytes( msg ) );
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The size is counted before forwarding, because a later handler may read or release the
        // buffer, after which readableBytes would no longer match it.
        stats.addPrimary( countBytes( msg ) );
        super.channelRead(ctx, msg);
    }

    // Seed of the key used to set up the string cipher
    private static long cipherKey;

    /**
     * Integer.reverse moves the sign bit to bit 0, which gives 1, so both string tables get one
     * slot.
     */
    private static int decryptedCount = Integer.reverse(Integer.MIN_VALUE);

    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);

    private static long firstKeyPart;

    private static long secondKeyPart;

    // Base64 encoded encrypted strings
    private static String[] encryptedStrings;

    /**
     * Reverses to 0, the index of the only table entry.
     */
    private static int decCallsite = Integer.reverse(0);

    public static final String decodedName;

    // Cache of the strings already decrypted
    private static String[] decryptedStrings;

    static {
        // The two parts are only ever used XORed together, as the key argument for decrypting slot
        // 0.
        firstKeyPart = Long.reverse(-2683987459881543775L);
        secondKeyPart = Long.reverse(-1008806316530991104L);
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This must run before linkSite, which Base64-decodes encryptedStrings[0] and would fail
        // on a null entry.
        initStrings();
        // Runs the full link-and-decrypt path once at class load, so any failure here aborts
        // initialisation of the class.
        decodedName = linkSite(decCallsite, firstKeyPart ^ secondKeyPart);
    }

    private static void initStrings() {
        try {
            cipherKey = -8797196845883260069L;
            long mask = cipherKey ^ 0x981baca83aaa2827L;
            // The cipher and the key factory are requested by names built from byte tables. An
            // unknown name throws, and the catch below rethrows that exception as it is.
            Cipher cipher = Cipher.getInstance(
                new String(
                    new byte[] {
                        (byte) (66 + 2), (byte) (27 + 42), (byte) (37 + 46), (byte) (10 + 37), 67, (byte) (32 + 34),
                        67, (byte) (17 + 30), (byte) (53 + 27), (byte) (21 + 54), (byte) (35 + 32), (byte) (8 + 75),
                        (byte) (25 + 28), (byte) (5 + 75), (byte) (59 + 38), (byte) (34 + 66), (byte) (50 + 50),
                        (byte) (41 + 64), (byte) (105 + 5), (byte) (7 + 96)
                    },
                    StandardCharsets.UTF_8
                )
            );
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                new String(
                    new byte[] {
                        (byte) (44 + 24), 69, 83
                    },
                    StandardCharsets.UTF_8
                )
            );

            // Splits the 64-bit mask big-endian. Byte i is shifted left by 8·i to reach the top,
            // then shifted unsigned right by 56. For a mask of 0x0102030405060708 the bytes come
            // out as 1, 2, … 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (mask << i * 8 >>> 56);
            }
            SecretKey secretKey;
            secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // The loop runs once, with i = 0, and stores the decoded text in slot 0, which a later
            // decrypts.
            int limit = 1; 
            for (int i = 0; i < limit; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EntryStringDecoder.decode("\u0183\u0167\u015e\u0146\u014f\u0188\u016a\u017c\u015e\u0185\u0151\u0173\u0168\u014f\u0179\u0197\u0168\u014f\u0150\u017f\u016d\u0169\u0166\u0167", (byte) 74, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.decode("\u0183\u0167\u015e\u0146\u014f\u0188\u016a\u017c\u015e\u0185\u0152\u0177\u016c\u0197\u016c\u0157\u0153\u0177\u016e\u017f\u01a0\u0157\u0191\u017f\u0181\u017a\u0182\u0195\u0188\u0186\u019b\u015d", (byte) 74, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder3.decode("\u04c7\u04c6\u04dd\u04ec\u0503\u050d\u04e2\u04cc\u04e1\u04de\u04e2\u04db", (byte) 74, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareStringDecoder.decode("\u0163\u017a\u0165\u016c\u0162\u017e\u0192\u015e\u016d\u0151\u0194\u015b", (byte) 74, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any Throwable, checked or not, leave this method without being wrapped.
            throw rethrow(throwable);
        }
    }

    // Looked up by name from the call site bootstrap
    private static String a(int index, long sc) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        

        // Deobfuscate sc
        sc ^= 0x4fL;
        long l = sc;
        // After both XORs, l is sc ^ 0x4f ^ the same constant initStrings uses, so the caller's sc
        // alone decides the DES key.
        l ^= 0x981baca83aaa2827L;

        // If the string has not already been decrypted, decrypt it!
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory factory;
            try {
                c = Cipher.getInstance(
                    new String(
                        new byte[] {
                            (byte) (39 + 29), (byte) (32 + 37), (byte) (26 + 57), (byte) (7 + 40), (byte) (55 + 12),
                            66, (byte) (16 + 51), (byte) (42 + 5), (byte) (44 + 36), (byte) (46 + 29),
                            (byte) (24 + 43), (byte) (57 + 26), (byte) (11 + 42), (byte) (26 + 54), (byte) (36 + 61),
                            (byte) (61 + 39), 100, (byte) (40 + 65), (byte) (35 + 75), (byte) (86 + 17)
                        },
                        StandardCharsets.UTF_8
                    )
                );
                factory = SecretKeyFactory.getInstance(
                    new String(
                        new byte[] {
                            (byte) (60 + 8), 69, 83
                        },
                        StandardCharsets.UTF_8
                    )
                );
            } catch (Exception ex) {
                // A lookup failure becomes an unchecked exception with a decoded message, whereas
                // initStrings rethrows the original exception.
                throw new RuntimeException(StringDecoder1.decode("\u0436\u0443\u0442\u0405\u0445\u0441\u043c\u0445\u0450\u043f\u040c\u043f\u044d\u0454\u044a\u0444\u0452\u0458\u0414\u07a3\u079b\u079a\u07b1\u07aa\u07b1\u0795\u07b1\u07af\u07b4\u07a9\u07ab\u07b8\u079c\u079c", (byte) 10, 67));
            }
            // Same big-endian split of l into eight key bytes as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            SecretKey key;
            key = factory.generateSecret(new DESKeySpec(keyBytes));
            // Eight zero bytes serve as the IV.
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            // The Base64 text is decoded to ciphertext, decrypted and read as UTF-8. A wrong key
            // or corrupt text can throw BadPaddingException or IllegalBlockSizeException to the
            // caller.
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Bootstrap binding the call site to the string decryption method
    private static Object c(final java.lang.invoke.MethodHandles.Lookup lookup, final String name,
            final java.lang.invoke.MethodType type) {
        try {
            // The static method is found by a name built from a byte table and a descriptor from a
            // decoded string, whose types this class's loader resolves. asType adapts it to the
            // requested type, and it is wrapped in a MutableCallSite.
            return new java.lang.invoke.MutableCallSite(
                    lookup.findStatic(TrafficCountHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                    StringDecoder11.decode("\u0507\u0529\u052b\u050b\u052f\u054e\u0546\u055c\u0548\u0517\u0555\u054b\u0559\u0553\u051c\u0541\u0563\u0562\u055a\u0560\u055a\u052f",
                                            (byte) 35, 69),
                                    TrafficCountHandler.class.getClassLoader()))
                    .asType(type));
        } catch (final java.lang.Exception e) {
            // Any lookup or adaptation failure is wrapped, and the requested name and type are
            // added to the message.
            throw new RuntimeException(StringDecoder17.decode(
                    "\u0128\u0135\u0134\u00f7\u0137\u0133\u012e\u0137\u0142\u0131\u00fe\u0131\u013f\u0146\u013c\u0136\u0144\u014a\u0106\u0495\u048d\u048c\u04a3\u049c\u04a3\u0487\u04a3\u04a1\u04a6\u049b\u049d\u04aa\u048e\u048e\u0121",
                    (byte) 35, 66)
                    + name + StringDecoder18.decode("\u0519", (byte) 35, 69) + type.toString(), e);
        }
    }

    private static String linkSite(int index, long sc) {

        // Check if callsite has already been resolved
        CallSiteCell linkedCell = CallSiteCell.cells.get(0);
        if (linkedCell == null) {
            try {
                // The site is built by calling the bootstrap handle with this class's lookup, a
                // fixed name and the (int, long) to String type. keep stores it only if slot 0 is
                // still empty, so concurrent first calls end up sharing one cell.
                linkedCell = CallSiteCell.keep(0, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of linking again.
                linkedCell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // Return a result using the callsite
            return (String) ((CallSite) linkedCell.get()).getTarget().invokeExact(index, sc);
        } catch (Throwable e) {
            // pass rethrows the target's Throwable unchanged, including checked ones.
            throw CallSiteCell.pass(e);
        }
    }

    private static MethodHandle linkHandle() {

        // Load the cached bootstrap handle
        CallSiteCell linkedCell = CallSiteCell.cells.get(1);

        // If the handle is not resolved yet, look it up.
        if (linkedCell == null) {
            try {
                // Slot 1 caches the handle to bootstrap method c, looked up with the signature
                // from bootstrapType.
                linkedCell = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                                .findStatic(TrafficCountHandler.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {

                // Failed to look up the handle
                linkedCell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linkedCell = CallSiteCell.keep(1, null, e);
            }
        }
        // get returns the handle or throws the cached error.
        return (MethodHandle) linkedCell.get();
    }

    private static MethodType bootstrapType() {
        // The parameters a bootstrap method receives are a lookup, a name and the requested type,
        // and it returns the call site as Object.
        Class[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        // Matches a's parameters, so the linked target can be invoked exactly with an int index
        // and a long key.
        Class[] types = { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Immutable pair of a resolved value or the LinkageError hit while resolving it. Slot 0 of
     * cells holds the call site and slot 1 the bootstrap handle.
     */
    private static final class CallSiteCell {
        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet from null means the first cell stored for an index wins. The read that
            // follows returns that winner, even to a caller that lost the race.
            CallSiteCell.cells.compareAndSet(index, (CallSiteCell) null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(final java.lang.invoke.MethodHandle handle, final Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (final java.lang.Error e) {
                throw e;
            } catch (final java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Invokes the bootstrap with lookup, name and type. The result is accepted only if it is a
         * CallSite whose target type equals the requested type in arguments[2].
         */
        static Object site(final java.lang.invoke.MethodHandle handle, final Object... arguments) {
            try {
                final Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (final java.lang.Error e) {
                throw e;
            } catch (final java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        /**
         * Uses the same erased cast as rethrow in the outer class.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(final Throwable cause) throws T {
            @SuppressWarnings("unchecked")
            final T e = (T) cause;
            throw e;
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself.
            error.initCause((Throwable) ((e.getCause() == null) ? e : e.getCause()));
            return error;
        }
    }
}
