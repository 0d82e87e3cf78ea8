package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@RequiredArgsConstructor
@Getter
public class StringVault2 implements Cloneable {

    private static int cloneMessageIndex = Integer.reverse(0);
    private static String[] decryptedStrings = new String[Integer.reverse(Integer.MIN_VALUE)];
    private static long cipherSeed;
    private static long cloneMessageKey = Long.reverse(-1608838698456160032L);
    private static String[] encryptedStrings = new String[Integer.reverse(Integer.MIN_VALUE)];
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static long cloneMessageMask = Long.reverse(6917529027641081856L);
    private final long createdAt;
    final long startTime;
    private final long endTime;
    private final int slotCount;
    private final BotProfile owner;
    @Setter
    private boolean active;

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by its name "a".
    private static String a(int index, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        l = (l ^ 6) ^ 0xdfeb2f95c6333c15L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 17, 70));
            }

            final int blockSize = 8;
            final byte[] keyBytes = new byte[blockSize];
            int first = 0;
            keyBytes[first] = (byte) (l >>> blockSize * 7);
            int i = 1;
            while (true) {
                while (i < blockSize) {
                    keyBytes[i] = (byte) (l << i * blockSize >>> blockSize * 7);
                    ++i;
                }

                break;
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[blockSize]));
            String decryptedString = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            decryptedStrings[index] = decryptedString;
            return decryptedStrings[index];
        }
        return decryptedStrings[index];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        Object object;
        try {
            object = new MutableCallSite(lookup.findStatic(StringVault2.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB5.decode("", (byte) 97, 70), StringVault2.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoder7.decode("", (byte) 97, 69) + name + CommandStrings.decode("", (byte) 97, 65) + type.toString(), exception);
        }
        return object;
    }

    public StringVault2 copy() {
        try {
            return (StringVault2) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(linkCall(cloneMessageIndex, cloneMessageKey ^ cloneMessageMask), e);
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

    static {
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeed = 510729414733084055L;
            long salt = cipherSeed ^ 0xdfeb2f95c6333c15L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (salt >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (salt << (i * 8) >>> 56);
            
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < encryptedCount; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC2.decode("", (byte) 46, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 46, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC2.decodeAlternate("", (byte) 46, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 46, 66);
                        break;
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @SuppressWarnings({"unused", "unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Lazily links the call site that resolves an encrypted string, then invokes it.
    private static String linkCall(int i, long l) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkCallType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(i, l);
        } catch (Throwable target) {
            throw CallSiteLinkage.pass(target);
        }
    }

    private static java.lang.invoke.MethodHandle linkHandle() {
        CallSiteLinkage handle = CallSiteLinkage.cells.get(1);
        if (handle == null) {
            try {
                handle = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(StringVault2.class, "", linkHandleType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                handle = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                handle = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    private static MethodType linkHandleType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkCallType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... boot) {
            try {
                Object linked = bootstrap.invokeWithArguments(boot);
                if (!(linked instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) linked).getTarget().type().equals(boot[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable targetError) {
                throw new BootstrapMethodError(targetError);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... boot) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>) boot[2]).invoke(bootstrap.invokeWithArguments(boot));
            } catch (Error error) {
                throw error;
            } catch (Throwable targetError) {
                throw new BootstrapMethodError(targetError);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linked = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linked = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linked = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linked = new NoSuchFieldError(error.getMessage());
            }
            linked.initCause(error.getCause() == null ? error : error.getCause());
            return linked;
        }

        @SuppressWarnings({"unused", "unchecked"})
        static <T extends Throwable> RuntimeException pass(Throwable targetError) throws T {
            throw (T) targetError;
        }
    }
}
