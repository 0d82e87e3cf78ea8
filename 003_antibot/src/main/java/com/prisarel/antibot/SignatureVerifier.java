package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

import lombok.Generated;

public class SignatureVerifier {

    private static int fieldIndex = 0x0 >>> 47 | 0x0 << -47, mask = Integer.reverse(-1);
    private static long cipherKey, seedKey = Long.reverse(-1178289760842126212L);
    private static int separatorChar = -671088637 >>> 91 | -671088637 << ~91 + 1;
    private static int substringStart = 160 >>> 65 | 160 << ~65 + 1;
    private static int clientOffset = (0x0 >>> 95 | 0x0 << ~95 + 1) & ~0;
    private static int destOffset = 0 >>> 140 | 0x0 << ~140 + 1;
    private static int sigOffset = 0x0 >>> 20 | 0x0 << -20;
    private static int saltOffset = Integer.reverse(0x0);
    private static int secretOffset = Integer.reverse(0x0);
    private static int decryptedCount;
    private static int encryptedCount;
    private final String firstSecret;
    private final String secondSecret;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    static {
        decryptedCount = 33554432 >>> 217 | 33554432 << -217;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initialize();
    }

    @Generated
    public SignatureVerifier(String firstSecret, String secondSecret) {
        this.firstSecret = firstSecret;
        this.secondSecret = secondSecret;
    }

    @Generated
    public String getFirstSecret() {
        return firstSecret;
    }

    @Generated
    public String getSecondSecret() {
        return secondSecret;
    }

    private static void initialize() {
        try {
            cipherKey = 4482877446025881014L;
            long key = cipherKey ^ 0x819c137b9b806146L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spread the 64-bit key over the eight DES key bytes, most significant first
            byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC4.decode("", (byte) 55, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC6.decode("", (byte) 55, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC3.decode("", (byte) 55, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC3.decrypt("", (byte) 55, 68);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable e) {
            throw rethrow(e);
        }

    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x41L ^ 0x819c137b9b806146L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderC.decode("", (byte) 120, 66));
            }
            byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // Hashes first secret, signature bytes, challenge and second secret together and compares with the response
    public boolean verify(JSONObject response, String challenge, byte[] secretBytes) {
        String signHash = response.getString(invokeDecryptString(fieldIndex & mask, seedKey));
        byte[] challengeBytes = ((char) separatorChar + challenge.substring(substringStart)).getBytes(StandardCharsets.UTF_8);
        byte[] firstSecretBytes = firstSecret.getBytes(StandardCharsets.UTF_8);
        byte[] secondSecretBytes = secondSecret.getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[firstSecretBytes.length + secretBytes.length + challengeBytes.length + secondSecretBytes.length];
        System.arraycopy(firstSecretBytes, clientOffset, buffer, destOffset, firstSecretBytes.length);
        System.arraycopy(secretBytes, sigOffset, buffer, firstSecretBytes.length, secretBytes.length);
        System.arraycopy(challengeBytes, saltOffset, buffer, firstSecretBytes.length + secretBytes.length, challengeBytes.length);
        System.arraycopy(secondSecretBytes, secretOffset, buffer, firstSecretBytes.length + secretBytes.length + challengeBytes.length, secondSecretBytes.length);
        return DigestHasher.instance.hash(buffer).equals(signHash);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SignatureVerifier.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChallengeStore.decode("", (byte) 3, 66), SignatureVerifier.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderC.decode("", (byte) 3, 66) + name + ChannelStringsE.decode("", (byte) 3, 66) + type.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeDecryptString(int index, long seed) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.store(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.sneakyThrow(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(SignatureVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                callSiteLinkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(reflectiveError));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.store(1, null, error);
            }
        }

        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells;

        static {
            cells = new AtomicReferenceArray<>(2);
        }

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object obj, LinkageError cause) {
            this.value = obj;
            this.error = cause;
        }

        static CallSiteLinkage store(int cell, Object data, LinkageError fail) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(data, fail));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createCallSite(MethodHandle target, Object... args) {
            try {
                Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite cs = (CallSite) result;
                    if (!cs.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return result;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() >= 2 && target.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException reflectiveError) {
            if (reflectiveError.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveError.getCause();
            } else {
                LinkageError le = new IncompatibleClassChangeError(reflectiveError.getMessage());
                if (reflectiveError instanceof IllegalAccessException) {
                    le = new IllegalAccessError(reflectiveError.getMessage());
                }

                if (reflectiveError instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(reflectiveError.getMessage());
                }

                if (reflectiveError instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(reflectiveError.getMessage());
                }

                le.initCause(reflectiveError.getCause() == null ? reflectiveError : reflectiveError.getCause());
                return le;
            }
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
            throw (T) error;
        }
    }
}
