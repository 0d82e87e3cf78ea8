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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@ChannelHandler.Sharable
public class EncryptedStringHandler extends ChannelOutboundHandlerAdapter {

    public static final EncryptedStringHandler instance;
    private static int arrayLength;
    private static long actualResult;
    public static final String label;
    private static String[] decodedStrings;
    private static long keySeed;
    private static String[] encodedStrings;
    private static int strDecryptSeedInt;
    private static int strDecryptSeedIntObf = Integer.reverse(-2147483648);
    private static long strDecryptSeedBitsObf;

    static {
        // Sizes and seeds are kept in scrambled form and resolve to small constants at runtime.
        arrayLength = (1073741824 >>> 126 | 1073741824 << ~126 + 1) & ~0;
        strDecryptSeedInt = Integer.reverse(0);
        strDecryptSeedBitsObf = Long.reverse(2365808041821624626L);
        actualResult = Long.reverse(-9223372036854775808L);
        // strDecryptSeedIntObf is set in its declaration, which runs before this block, so this
        // array has length Integer.reverse(MIN_VALUE) = 1.
        decodedStrings = new String[strDecryptSeedIntObf];
        encodedStrings = new String[arrayLength];
        // Both arrays must exist before initStrings fills encodedStrings, and encodedStrings[0]
        // must be filled before label is decoded from it.
        initStrings();
        // actualResult is Long.reverse(MIN_VALUE) = 1. a() XORs seedBits with 1 again, so the two
        // XORs cancel and the key depends only on strDecryptSeedBitsObf.
        label = decodeLinked(strDecryptSeedInt, strDecryptSeedBitsObf ^ actualResult);
        instance = new EncryptedStringHandler();
    }

    private static void initStrings() {
        try {
            keySeed = 5519814197825809156L;
            long key = keySeed ^ 0x0059C1363700F6F30L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            // Splits the 64-bit key big-endian into 8 bytes: keyBytes[0] holds bits 63..56 and
            // keyBytes[7] holds bits 7..0.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With a length of 1, only case 0 ever runs.
            int decriptionStateLength = 1;
            for (int decryptionState = 0; decryptionState < decriptionStateLength; decryptionState++) {
                switch (decryptionState) {
                    case 0:
                        encodedStrings[0] = EncodedTextO.decode("\u00ec\u00eb\u0107\u00c7\u0100\u00f0\u00f0\u00ca\u0103\u00ec\u00d1\u00f5\u00d6\u00d0\u00d6\u00e7\u00ee\u00f1\u00d4\u010a\u00e8\u00f9\u00e6\u00e7", (byte) 10, 66);
                        break;
                    case 1:
                        encodedStrings[0] = CaptionText.decode("\u051f\u051e\u053a\u04fa\u0533\u0523\u0523\u04fd\u0536\u051f\u0507\u0534\u054b\u053b\u0547\u051a\u0506\u0519\u0511\u0511\u051b\u0543\u052b\u0530\u0520\u054c\u0525\u0516\u0517\u0550\u054a\u0534", (byte) 10, 69);
                        break;
                    case 2:
                        encodedStrings[0] = AlertText.decode("\u053c\u0518\u051c\u053b\u0540\u051a\u053c\u053a\u0527\u053a\u0511\u053d\u0540\u0518\u0508\u052c\u0518\u0550\u0527\u0521\u051c\u053e\u0551\u0535\u0525\u052e\u054a\u0548\u054d\u0559\u0547\u0526", (byte) 10, 69);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedTextF.decode("\u0100\u00cb\u010a\u0104\u010f\u00da\u00db\u00fe\u00f1\u00ee\u00de\u00e6\u010b\u00e7\u0108\u00f7\u0109\u010a\u0113\u00f7\u00f7\u00f9\u00e6\u00e7", (byte) 10, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unwrapped, so a failure surfaces as an error in class
            // initialization.
            throw rethrow(thrown);
        }
    }

    /**
     * Private constructor; the static instance is the only one created here.
     */
    private EncryptedStringHandler() {
    }

    // Bootstrap for the call site in decodeLinked; it links to a(int, long), which is looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStringHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecrypterC.decode("\u048e\u04b0\u04b2\u0492\u04b6\u04d5\u04cd\u04e3\u04cf\u049e\u04dc\u04d2\u04e0\u04da\u04a3\u04c8\u04ea\u04e9\u04e1\u04e7\u04e1\u04b6", (byte) 59, 67), EncryptedStringHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CaptionText.decodeMessage("\u04c9\u04d6\u04d5\u0498\u04d8\u04d4\u04cf\u04d8\u04e3\u04d2\u049f\u04d2\u04e0\u04e7\u04dd\u04d7\u04e5\u04eb\u04a7\u081c\u0836\u083d\u081c\u0811\u0843\u0842\u0838\u04bb", (byte) 59, 68) + name + StringDecrypterC.decodeText("\u012f", (byte) 59, 66) + type.toString(), e);
        }
    }

    /**
     * Decrypts encodedStrings[seedInt] once and caches it in decodedStrings. seedInt must be below
     * both array lengths, which is 1 here. The key is recomputed on every call, even on a cache
     * hit.
     */
    private static String a(int seedInt, long seedBits) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = (seedBits ^ 1L) ^ 0x0059C1363700F6F30L;
        // A null slot means the string has not been decoded yet.
        if (decodedStrings[seedInt] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedTextH.decode("\u0168\u0175\u0174\u0137\u0177\u0173\u016e\u0177\u0182\u0171\u013e\u0171\u017f\u0186\u017c\u0176\u0184\u018a\u0146\u04bb\u04d5\u04dc\u04bb\u04b0\u04e2\u04e1\u04d7", (byte) 67, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, decoded before decryption. Padding or key mismatches
            // throw BadPaddingException.
            decodedStrings[seedInt] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[seedInt])), StandardCharsets.UTF_8);
        }
        return decodedStrings[seedInt];
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Packet messages are replaced by their buffer so the rest of the outbound pipeline
        // receives the buffer. Any other message passes through unchanged.
        if (msg instanceof Packet) {
            msg = ((Packet) msg).getBuffer();
        }
        super.write(ctx, msg, promise);
    }

    /**
     * The generic throw lets checked exceptions escape undeclared. Returning RuntimeException lets
     * callers write "throw rethrow(x)" so the compiler treats the branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches either the linked call site or the LinkageError from linking. After a failure,
     * every later call rethrows that same error instead of retrying.
     */
    private static String decodeLinked(int seedInt, long seedBits) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The name argument reaches c() only for its error message.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedInt, seedBits);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c(), or the error from looking it up.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(EncryptedStringHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result. A thread that loses the race gets the
         * winner's entry, so all callers share one call site or one error.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], the requested type.
         * Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object type = arguments[2];
                    return MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(arguments));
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
         * Converts reflective exceptions into the matching LinkageError subclass. A LinkageError
         * cause is returned as it is. Later checks override earlier ones, and
         * IncompatibleClassChangeError is the fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
