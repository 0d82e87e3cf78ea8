package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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
 * Sharing is possible because the class has no instance fields. One sharedInstance can sit in
 * every pipeline.
 */
@Sharable
public class OutboundPacketUnwrapHandler extends ChannelOutboundHandlerAdapter {

    /**
     * Reversing the bits of Integer.MIN_VALUE moves bit 31 to bit 0, so decryptedCount is 1.
     */
    private static int decryptedCount = Integer.reverse(Integer.MIN_VALUE);
    public static final String decodedText;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int siteIndex;
    public static final OutboundPacketUnwrapHandler sharedInstance;
    private static long desKeySeed;
    private static long keyHigh;
    /**
     * The shift counts are masked to five bits. 8192 >>> 13 is 1, and 8192 << 19 is 2^32, which
     * wraps to 0 in an int. So encryptedCount is 1.
     */
    private static int encryptedCount = (8192 >>> 109 | 8192 << -109) & ~0;
    private static long keyLow;

    static {
        siteIndex = Integer.reverse(0);
        keyHigh = Long.reverse(-1193295421641108042L);
        keyLow = Long.reverse(288230376151711744L);
        // Both arrays must exist before initStrings and linkedCall run, because a() indexes them
        // by stringId.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This must come before linkedCall, since a() decodes encryptedStrings[stringId], which
        // would still be null here otherwise.
        initStrings();
        decodedText = linkedCall(siteIndex, keyHigh ^ keyLow);
        // sharedInstance is created last, so the handler only becomes reachable once decodedText
        // is set.
        sharedInstance = new OutboundPacketUnwrapHandler();
    }

    private OutboundPacketUnwrapHandler() {
    }

    @Override
    public void write(
            final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
        // Only WrappedPacket is swapped for its buffer. Every other message goes on unchanged with
        // the same promise, so later handlers never see a WrappedPacket.
        super.write(ctx, msg instanceof WrappedPacket ? ((WrappedPacket) msg).toBuffer() : msg, promise);
    }

    private static void initStrings() {
        try {
            desKeySeed = 7902373787193642743L;
            final long desKeySeedDecrypted = desKeySeed ^ 0x178aa74cfc222ab5L;
            final Cipher desCipher = Cipher.getInstance(new String(new byte[] {(byte) (57 + 11), (byte) (36 + 33),
                    (byte) (15 + 68), (byte) (37 + 10), 67, (byte) (14 + 52), (byte) (29 + 38), (byte) (10 + 37),
                    (byte) (72 + 8), (byte) (46 + 29), (byte) (2 + 65), 83, (byte) (2 + 51), (byte) (46 + 34),
                    (byte) (43 + 54), (byte) (48 + 52), (byte) (37 + 63), (byte) (85 + 20), (byte) (47 + 63),
                    (byte) (36 + 67)}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[] {68, 69, (byte) (82 + 1)}, StandardCharsets.UTF_8));
            // Split the 64-bit key into 8 big-endian bytes
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKeySeedDecrypted >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 keeps byte i alone. For i = 1
                // that is bits 55..48.
                keyBytes[i] = (byte) (desKeySeedDecrypted << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int stringCount = 1;
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        // Slot 0 is the only slot, since encryptedStrings has length 1.
                        encryptedStrings[0] = PrimaryStringDecoder.unscramble(
                                "\u0553\u0559\u055e\u054c\u0554\u054b\u056d\u0549\u054e\u0559\u0561\u054a\u0531\u054f\u0530\u0569\u0564\u054c\u052c\u0546\u0574\u0555\u0542\u0543",
                                (byte) 51, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondaryStringDecoder.decode(
                                "\u04b2\u04b8\u04bd\u04ab\u04b3\u04aa\u04cc\u04a8\u04ad\u04b8\u04c0\u04ac\u04ae\u04a2\u04af\u04d7\u04b0\u0492\u04ca\u0498\u04b0\u04d4\u04c6\u04b3\u04dc\u04b9\u04ce\u04cd\u04dc\u04e0\u04e1\u04b3",
                                (byte) 51, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = TertiaryStringDecoder.decrypt(
                                "\u012b\u012b\u0133\u012e\u014a\u015a\u0152\u0117\u015b\u0123\u0162\u0126\u0155\u0144\u016b\u012d\u015c\u012c\u0163\u0166\u014f\u0161\u0138\u0139",
                                (byte) 51, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareStringDecoder.unscramble(
                                "\u0532\u0564\u0533\u0535\u0534\u0561\u053c\u055d\u0562\u052c\u0546\u0537",
                                (byte) 51, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions leave unwrapped here. Any failure aborts class initialization, so
            // the class becomes unusable.
            throw rethrow(t);
        }
    }

    // Looked up by name ("a") from the bootstrap method c
    private static String a(final int stringId, final long methodKey)
            throws InvalidAlgorithmParameterException,
                   InvalidKeyException,
                   InvalidKeySpecException,
                   BadPaddingException,
                   IllegalBlockSizeException {
        final long desKeyDecrypted = methodKey ^ 0x20L ^ 0x178aa74cfc222ab5L;
        // Results are cached per stringId. Two threads racing here may both decrypt, and the later
        // store writes an equal string.
        if (decryptedStrings[stringId] == null) {
            final Cipher desCipher;
            final SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[] {(byte) (43 + 25), (byte) (64 + 5),
                        (byte) (75 + 8), (byte) (24 + 23), (byte) (46 + 21), (byte) (22 + 44), (byte) (46 + 21), 47,
                        (byte) (21 + 59), (byte) (43 + 32), (byte) (52 + 15), (byte) (18 + 65), (byte) (20 + 33),
                        (byte) (26 + 54), (byte) (12 + 85), 100, (byte) (96 + 4), (byte) (81 + 24), (byte) (95 + 15),
                        (byte) (64 + 39)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] {68, 69, (byte) (6 + 77)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked failure, so callers need
                // not declare it.
                throw new RuntimeException(ErrorMessageDecoder.decode(
                        "\u04c3\u04d0\u04cf\u0492\u04d2\u04ce\u04c9\u04d2\u04dd\u04cc\u0499\u04cc\u04da\u04e1\u04d7\u04d1\u04df\u04e5\u04a1\u0816\u0830\u0837\u0816\u080b\u083d\u083c\u0832",
                        (byte) 57, 68));
            }
            // Split the 64-bit key into 8 big-endian bytes
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKeyDecrypted >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKeyDecrypted << i * 8 >>> 56);
            }
            // This uses the same decrypt mode and zero-byte IV as initStrings. The key comes from
            // methodKey, so the caller's key decides the output.
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[stringId] = new String(
                    desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    // Bootstrap method, looked up by name ("c"); links the call site to a(int, long)
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    OutboundPacketUnwrapHandler.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DescriptorStringDecoder.decrypt(
                                    "\u0165\u0187\u0189\u0169\u018d\u01ac\u01a4\u01ba\u01a6\u0175\u01b3\u01a9\u01b7\u01b1\u017a\u019f\u01c1\u01c0\u01b8\u01be\u01b8\u018d",
                                    (byte) 95, 65),
                            OutboundPacketUnwrapHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    ErrorMessageDecoder.decrypt(
                            "\u01a0\u01ad\u01ac\u016f\u01af\u01ab\u01a6\u01af\u01ba\u01a9\u0176\u01a9\u01b7\u01be\u01b4\u01ae\u01bc\u01c2\u017e\u04f3\u050d\u0514\u04f3\u04e8\u051a\u0519\u050f\u0192",
                            (byte) 95, 65) +
                    name + DescriptorCatalog.unscramble("\u0555", (byte) 95, 69) + type.toString(), e);
        }
    }

    /**
     * Type erasure makes this throw any Throwable unchecked. The RuntimeException return type lets
     * callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String linkedCall(int i, long l) {
        // Slot 0 caches the call site. A failed link is cached too, so later calls rethrow the
        // same LinkageError without retrying.
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(
                        0,
                        LinkageCell.site(
                                callerAt(), MethodHandles.lookup(), "\u3E80", decryptType()),
                        null);
            } catch (LinkageError e) {
                linkageCell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String. The String cast and the int/long
            // arguments must match decryptType.
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle callerAt() {
        // Slot 1 caches the bootstrap handle for c.
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                OutboundPacketUnwrapHandler.class,
                                "c",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError before caching, as
                // the JVM reports linkage faults.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linkageCell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    private static final class LinkageCell {

        /**
         * There are two slots: 0 for the call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int i, final Object callSite, final LinkageError error) {
            // The first writer wins. Losing threads get the winner's cell back, so every thread
            // sees one site or one error.
            cells.compareAndSet(i, null, new LinkageCell(callSite, error));
            return cells.get(i);
        }

        /**
         * A stored error is rethrown on every access, not just the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                final Object o = bsm.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return o;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() >= 2 &&
                    bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2])
                                       .invoke(bsm.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError cause = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    cause = new IllegalAccessError(e.getMessage());
                }

                // Later checks override earlier ones. A type with no specific check keeps
                // IncompatibleClassChangeError.
                if (e instanceof NoSuchMethodException) {
                    cause = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    cause = new NoSuchFieldError(e.getMessage());
                }

                // The cause is e's own cause if it has one, else e itself.
                cause.initCause(e.getCause() != null ? e.getCause() : e);
                return cause;
            }
        }

        /**
         * This is the same unchecked throw trick as rethrow, used for failures from the linked
         * call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
