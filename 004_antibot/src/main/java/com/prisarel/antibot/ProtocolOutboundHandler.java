package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Sharable works because the handler keeps no per-channel state; one INSTANCE serves every
 * pipeline.
 */
@ChannelHandler.Sharable
public class ProtocolOutboundHandler extends ChannelOutboundHandlerAdapter {

    private static long keyPartA;
    private static long keyPartB;
    private static int siteIndex;
    public static final String DECODED_NAME;
    private static long cipherKeyBits;
    private static String[] encryptedStrings;

    public static final ProtocolOutboundHandler INSTANCE;

    private static String[] decryptedStrings;
    /**
     * Shift distances are taken mod 32, so this is (4 >>> 2) | (4 << 30); the second term
     * overflows to 0, giving 1, the size of the decrypted-string cache.
     */
    private static int decryptedCount = (4 >>> 34 | 4 << -34) & ~0;
    /**
     * Reversing the bits of 0x80000000 gives 1, so one encrypted slot exists; index 0 is the only
     * valid index for a().
     */
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cached = CallSiteLinker.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(
                        ProtocolOutboundHandler.class,
                        "c",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // A failed lookup is cached in cell 1 as a LinkageError so every later caller sees
                // the same failure.
                cached = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
            } catch (LinkageError error) {
                cached = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        final Object send;

        // Packet2 messages become buffers here so handlers closer to the socket only see encoded
        // data; other messages pass through unchanged.
        if (msg instanceof Packet2) {
            send = ((Packet2) msg).toBuffer();
        } else {
            send = msg;
        }

        // The caller's promise goes on with the converted message, so it completes when the buffer
        // write does.
        super.write(ctx, send, promise);
    }

    // Bootstrap method: links the dynamic call site to the static string decryption method
    private static Object c(MethodHandles.Lookup callerClass, String dynMethodName,
                                            MethodType dynMethodType) {
        try {
            // Looks up the static method named 'a' and adapts it with asType to the type the call
            // site asks for.
            CallSite site = new MutableCallSite(
                    callerClass.findStatic(
                            ProtocolOutboundHandler.class,
                            (char) 97 + "",
                            MethodType.fromMethodDescriptorString(
                                    StringDecryptorP.decrypt(
                                            "\u04b8\u04da\u04dc\u04bc\u04e0\u04ff\u04f7\u050d\u04f9\u04c8\u0506\u04fc\u050a\u0504\u04cd\u04f2\u0514\u0513\u050b\u0511\u050b\u04e0",
                                            (byte) 73, 68),
                                    ProtocolOutboundHandler.class.getClassLoader()))
                            .asType(dynMethodType));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(
                    CaptchaTexts.decrypt(
                            "\u04f3\u0500\u04ff\u04c2\u0502\u04fe\u04f9\u0502\u050d\u04fc\u04c9\u04fc\u050a\u0511\u0507\u0501\u050f\u0515\u04d1\u0846\u0860\u0867\u0846\u083b\u086d\u086c\u0862\u04e5",
                            (byte) 73, 68)
                            + dynMethodName
                            + StringUnscrambler.decrypt("\u053f", (byte) 73, 70)
                            + dynMethodType.toString(),
                    e);
        }
    }

    // Decrypts the string at the given index once and caches the result
    private static String a(final int index, final long seed)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {

        /* Decrypt */
        Cipher cifra;
        // The caller's seed is mixed with two constants; only the seed that makes this equal the
        // key built in initEncryptedStrings decrypts correctly.
        final long encryptedString_decryptKey = seed ^ 84L ^ 0xcbd3a64ed01f7006L;
        // Decrypts only on the first request for an index; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            final SecretKeyFactory skf;
            try {
                cifra = Cipher.getInstance(new String(new byte[]{(byte) (32 + 36), (byte) (55 + 14),
                        (byte) (13 + 70), (byte) (5 + 42), (byte) (12 + 55), (byte) (42 + 24), (byte) (32 + 35),
                        (byte) (36 + 11), (byte) (68 + 12), (byte) (64 + 11), 67, (byte) (82 + 1), (byte) (18 + 35),
                        (byte) (14 + 66), (byte) (21 + 76), 100, (byte) (26 + 74), (byte) (83 + 22), (byte) (42 + 68),
                        (byte) (100 + 3)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (10 + 58), (byte) (58 + 11), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderG.decrypt("\u0110\u011d\u011c\u00df\u011f\u011b\u0116\u011f\u012a\u0119\u00e6\u0119\u0127\u012e\u0124\u011e\u012c\u0132\u00ee\u0463\u047d\u0484\u0463\u0458\u048a\u0489\u047f", (byte) 23, 66));
            }

            final byte[] keyBytes = new byte[8];
            // The key bytes are packed big-endian: byte i is bits 63-8i down to 56-8i, so a key
            // 0x0102030405060708 yields bytes 01 through 08.
            keyBytes[0] = (byte) (int) (encryptedString_decryptKey >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (int) (encryptedString_decryptKey << i1 * 8 >>> 56);
            }
            final SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
            // The IV is all zero bytes; the same key and IV must match whatever produced
            // encryptedStrings or doFinal fails with a padding error.
            cifra.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(new byte[8]));
            decryptedStrings[index] =
                    new String(
                            cifra.doFinal(Base64.getDecoder().decode(
                                    encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            /* Initialize cypher */
            cipherKeyBits = -6635574573392594714L;
            final long encryptedString_decryptKey = cipherKeyBits ^ 0xcbd3a64ed01f7006L;
            final Cipher cifra = Cipher.getInstance(new String(new byte[]{(byte) (26 + 42), (byte) (56 + 13),
                    (byte) (3 + 80), (byte) (38 + 9), (byte) (5 + 62), (byte) (10 + 56), (byte) (2 + 65),
                    (byte) (20 + 27), (byte) (55 + 25), (byte) (4 + 71), (byte) (52 + 15), (byte) (21 + 62),
                    (byte) (48 + 5), 80, 97, (byte) (29 + 71), (byte) (85 + 15), (byte) (57 + 48), (byte) (19 + 91),
                    (byte) (90 + 13)}, StandardCharsets.UTF_8));
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (49 + 19), 69, 83},
                    StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (encryptedString_decryptKey >>> 56);
            for (int k1 = 1; k1 < 8; k1++) {
                keyBytes[k1] = (byte) (int) (encryptedString_decryptKey << k1 * 8 >>> 56);
            }
            final SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
            cifra.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(new byte[8]));

            for (int idx = 0; idx < 1; idx++) {
                switch (idx) {
                    default:
                        break;
                    case 0:
                        encryptedStrings[0] =
                                DescriptorTexts.decrypt(
                                        "\u00f0\u0125\u0106\u0116\u0122\u0108\u00e8\u011e\u0118\u0109\u00fe\u0130\u0110\u0135\u0115\u0108\u00f1\u012e\u0135\u0113\u011a\u012b\u0102\u0103",
                                        (byte) 24,
                                        65);
                        break;
                    case 1:
                        encryptedStrings[0] =
                                GuiTexts.decrypt(
                                        "\u00f0\u0125\u0106\u0116\u0122\u0108\u00e8\u011e\u0118\u0109\u00fe\u00f1\u00ff\u0111\u0135\u012d\u0102\u00f3\u010f\u00f8\u0130\u00fa\u0113\u00f5\u0130\u010c\u0135\u0121\u0133\u013f\u0143\u0124",
                                        (byte) 24,
                                        65);
                        break;
                    case 4:
                        encryptedStrings[0] =
                                CipherStringDecryptor.decrypt(
                                        "\u0545\u054f\u0529\u054b\u051a\u050c\u052a\u0541\u053f\u053f\u051f\u054f\u0559\u0532\u0529\u0556\u053c\u0547\u0560\u052b\u055b\u0550\u0527\u0528",
                                        (byte) 24,
                                        70);
                        break;
                    case 2:
                        encryptedStrings[0] =
                                StringDecoderQ.decrypt(
                                        "\u051f\u053b\u0505\u0539\u0525\u0530\u0545\u0533\u054d\u0511\u0555\u051c",
                                        (byte) 24,
                                        69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged; thrown from the static initializer, any of
            // them surfaces as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    static {
        // Index 0, the only slot of both arrays.
        siteIndex = Integer.reverse(0);
        keyPartA = Long.reverse(7430809679970539461L);
        keyPartB = Long.reverse(3026418949592973312L);
        // Both arrays must exist before initEncryptedStrings fills slot 0 and before invokeDecrypt
        // reads the cache.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        ProtocolOutboundHandler.initEncryptedStrings();
        // Needs initEncryptedStrings to have run first, since a() decodes encryptedStrings[index].
        DECODED_NAME = ProtocolOutboundHandler.invokeDecrypt(siteIndex, keyPartA ^ keyPartB);
        INSTANCE = new ProtocolOutboundHandler();
    }

    private static String invokeDecrypt(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(0, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String shape, so the String cast and the int
            // and long argument types must stay as they are.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Private so INSTANCE is the only handler created.
     */
    private ProtocolOutboundHandler() {
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause; the
     * declared return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // First writer wins; a losing thread returns the cell already stored, so all callers
            // share one call site or one cached error.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is rethrown on every later call, so linking is never
            // retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The linked target must already have the requested type, here decryptType(), or
                // invokeExact in invokeDecrypt would fail later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, and the checks below overwrite the generic one.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Chains the original cause if present, else the reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same rethrow trick as sneakyThrow, used after invokeExact, which declares Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
