package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Resolves a resource name through a lazily linked call site whose target a(int, long) decrypts
 * and caches entries of encrypted, then reads that resource through the parent class loader.
 */
public class EncryptedResourceLoader {

    private static int resourceNameIndex = 0;
    private static long keySeed;
    private static long keyMask;
    private static long initKey;

    @Nullable
    public static Mode readResourceEntry() {
        // The lookup goes through the parent of this class's loader, not this loader. A missing
        // resource yields a null reader, and the method returns null instead of throwing. An
        // IOException from reading or closing is rethrown unchecked.
        try (InputStream inputStream = EncryptedResourceLoader.class.getClassLoader().getParent().getResourceAsStream(callDecode(resourceNameIndex, keySeed ^ keyMask)); BufferedReader bufferedReader = inputStream == null ? null : new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            // Only the first line is parsed. For an empty resource, readLine gives null, which is
            // handed to Mode.parse.
            return bufferedReader == null ? null : Mode.parse(bufferedReader.readLine());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Bootstrap of the decoding call site; looked up by name in bootstrapHandle()
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found target to the requested type, so invokeExact in callDecode
            // matches (int, long)String.
            return new MutableCallSite(caller.findStatic(EncryptedResourceLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder2.decode("\u010b\u012d\u012f\u010f\u0133\u0152\u014a\u0160\u014c\u011b\u0159\u014f\u015d\u0157\u0120\u0145\u0167\u0166\u015e\u0164\u015e\u0133", (byte) 50, 66), EncryptedResourceLoader.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The message carries the requested name and type, and the failure is kept as the
            // cause.
            throw new RuntimeException(MenuTextDecoder.decode("\u0146\u0153\u0152\u0115\u0155\u0151\u014c\u0155\u0160\u014f\u011c\u014f\u015d\u0164\u015a\u0154\u0162\u0168\u0124\u04ab\u04b9\u04b7\u04ae\u04c3\u04b1\u04c2\u04bd\u04c7\u04a7\u013a", (byte) 50, 66) + name + ErrorTextDecoder.decode("\u011d", (byte) 50, 66) + type.toString(), ex);
        }
    }

    // Target of the decoding call site, looked up by the name "a" in c(...)
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = mask ^ 0x2bL ^ 0xafb1994e56f99a66L;
        // Each index is decrypted at most once; later calls return the cached string. The index
        // must be below the array length of 1, or the array access throws.
        if (com.prisarel.antibot.EncryptedResourceLoader.decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (12 + 57), (byte) (9 + 74), (byte) (11 + 36), (byte) (54 + 13), (byte) (46 + 20), (byte) (59 + 8), (byte) (20 + 27), (byte) (30 + 50), (byte) (9 + 66), (byte) (45 + 22), (byte) (26 + 57), (byte) (49 + 4), (byte) (9 + 71), (byte) (54 + 43), (byte) (53 + 51 - 4), (byte) (53 + 47), (byte) (4 + 101), (byte) (71 + 39), (byte) (66 + 37)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (39 + 30), (byte) (82 + 1)}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or the factory is rethrown without the cause.
                throw new RuntimeException(ButtonTextDecoder.decode("\u015a\u0167\u0166\u0129\u0169\u0165\u0160\u0169\u0174\u0163\u0130\u0163\u0171\u0178\u016e\u0168\u0176\u017c\u0138\u04bf\u04cd\u04cb\u04c2\u04d7\u04c5\u04d6\u04d1\u04db\u04bb", (byte) 60, 66));
            }

            // The DES key is the 8 bytes of the derived long, most significant first
            byte[] secretKeyBytes = new byte[8];
            secretKeyBytes[0] = (byte)((key) >>> 56);
            for (int i = 1; i < secretKeyBytes.length; i++) {
                // Byte i holds bits 63-8i down to 56-8i. Shifting left by 8i and then unsigned
                // right by 56 isolates it, so 0x0102030405060708L gives bytes 01 through 08.
                secretKeyBytes[i] = (byte)(((key) << (i * 8)) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(secretKeyBytes)), new IvParameterSpec(new byte[8]));
            // Each stored entry is Base64 text. The decoded bytes are decrypted and read as UTF-8.
            com.prisarel.antibot.EncryptedResourceLoader.decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(com.prisarel.antibot.EncryptedResourceLoader.encrypted[index])), StandardCharsets.UTF_8);
        }

        return com.prisarel.antibot.EncryptedResourceLoader.decrypted[index];
    }

    private static String[] decrypted;

    private static String[] encrypted;

    static {
        // readResourceEntry XORs these two values to form the mask passed to a.
        keySeed = Long.reverse(-837283166067449340L);
        keyMask = Long.reverse(-3170534137668829184L);
        // Both arrays must exist before loadEncrypted writes into encrypted and before any call
        // reaches a.
        decrypted = new String[1];
        encrypted = new String[1];
        loadEncrypted();
    }

    private static void loadEncrypted() {
        try {
            initKey = 2325339968810681903L;
            long key = initKey ^ 0xafb1994e56f99a66L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (31 + 38), (byte) (25 + 58), (byte) (41 + 6), (byte) (58 + 9), (byte) (48 + 18), (byte) (15 + 52), (byte) (10 + 37), (byte) (27 + 53), (byte) (53 + 22), (byte) (41 + 26), (byte) (66 + 17), (byte) (23 + 30), (byte) (18 + 62), (byte) (28 + 69), (byte) (78 + 22), 100, (byte) (104 + 1), (byte) (35 + 75), (byte) (75 + 28)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (65 + 3), (byte) (68 + 1), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encrypted[0] = ErrorMessageDecoder2.decodeEncoded("\u0564\u0539\u0563\u0557\u0534\u0539\u0526\u053f\u054b\u0549\u053a\u056e\u055e\u052b\u0572\u055c\u0571\u0569\u055d\u0535\u0573\u0536\u0575\u0548\u056b\u055c\u0533\u0555\u057a\u057f\u053c\u055d", (byte) 46, 69);
                        break;
                    case 1:
                        encrypted[0] = KeyTextDecoder.decode("\u04b9\u048e\u04b8\u04ac\u0489\u048e\u047b\u0494\u04a0\u049e\u048f\u04c3\u04b3\u0480\u04c7\u04b1\u04c6\u04be\u04b2\u048a\u04c8\u0488\u04ab\u04ce\u04be\u04ab\u04af\u04c0\u0492\u048c\u04a2\u04d7", (byte) 46, 67);
                        break;
                    case 2:
                        encrypted[0] = PayloadTextDecoder.decode("\u0145\u012a\u0108\u0140\u0137\u0155\u0116\u012a\u0132\u0134\u012e\u0119\u013e\u0138\u014f\u0155\u011d\u0156\u0143\u011f\u0164\u015f\u0141\u0169\u0145\u0161\u0158\u0143\u013f\u0147\u015f\u013f", (byte) 46, 65);
                        break;
                    case 4:
                        encrypted[0] = ResourceTextDecoder.decode("\u0499\u04b9\u04a2\u047a\u04a4\u048a\u049b\u04b6\u0489\u049a\u04c3\u04a4\u049e\u0495\u0486\u04bd\u0498\u04c8\u04a1\u04bb\u04bd\u04a5\u0492\u0493", (byte) 46, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any throwable leaves unchanged and undeclared. Out of a static initializer, a
            // non-Error surfaces as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        // The unchecked cast lets a checked throwable escape undeclared. The return type lets
        // callers write throw rethrow(t).
        throw (T)ex;
    }

    private static String callDecode(int n, long n2) {
        // Cell 0 caches the linked site. A LinkageError from linking is cached as well, so later
        // calls rethrow it instead of linking again.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, so the cast to String and the
            // int and long arguments must stay as they are.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, n2);
        } catch (Throwable t) {
            // Whatever the target throws, including a's checked crypto exceptions, propagates
            // undeclared.
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                // Reflective failures are converted to their LinkageError counterparts before
                // caching, so cells only ever hold a LinkageError.
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedResourceLoader.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first stored entry sticks. A thread that loses the race returns the winner,
            // so every caller sees the same handle or error.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every use.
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
                // arguments[2] is the requested MethodType. A site whose target has any other type
                // is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the requested class casts the bootstrap result to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
            // The cause of the reflective exception is preferred; the exception itself is used
            // only when it has no cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
