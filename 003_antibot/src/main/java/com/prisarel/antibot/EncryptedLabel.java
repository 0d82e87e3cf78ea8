package com.prisarel.antibot;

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

import lombok.AccessLevel;
import lombok.Generated;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class EncryptedLabel implements LabelProvider {

    private static int keyIndex;
    private static int cacheLength;
    private static long cipherKey;
    private static long maskB;
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static int encodedLength;
    private static long maskD;
    private static long maskF;
    private static int keyMask;

    static {
        maskD = Long.reverse(1152921504606846976L);
        maskB = Long.reverse(7382772622983976645L);
        maskF = Long.reverse(8535694127590823621L);
        keyMask = Integer.reverse(Integer.MIN_VALUE);
        keyIndex = (0 >>> 93 | 0 << ~93 + 1) & ~0;
        cacheLength = (131072 >>> 112 | 131072 << -112) & ~0;
        encodedLength = Integer.reverse(1073741824);
        decodedStrings = new String[cacheLength];
        encodedStrings = new String[encodedLength];
        initStrings();
    }

    private final String label;

    private static void initStrings() {
        try {
            cipherKey = -6671504214234550682L;
            long key = cipherKey ^ 0x848F53307742FD96L;
            String cipherTransformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            String keyAlgorithm = new String(new byte[]{}, StandardCharsets.UTF_8);

            int textCount = 1;
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(keyAlgorithm);
            DESKeySpec keySpec = new DESKeySpec(new byte[] {(byte) (key >>> 56),
                    (byte) (key << 8 >>> 56), (byte) (key << 16 >>> 56), (byte) (key << 24 >>> 56),
                    (byte) (key << 32 >>> 56), (byte) (key << 40 >>> 56), (byte) (key << 48 >>> 56),
                    (byte) (key <<= 56 >>> 56)});
            SecretKey secretKey = factory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            for (int i = 0; i < textCount; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = ErrorMessageDecoder.decode("", (byte) 53, 0x0044);
                        encodedStrings[1] = EncodedStringDecoder2.decode("", (byte) 53, 0x0041);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherTextDecoder.decode("", (byte) 53, 0x0044);
                        encodedStrings[1] = MethodTypeDecoder.decode("", (byte) 53, 0x0041);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ChallengeStore.decode("", (byte) 53, 0x0042);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoder7.decode("", (byte) 53, 0x0043);
                        break;
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decrypts and caches the string at index n; the DES key is derived from l.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = l;
        key ^= 8L;
        key ^= 0x848F53307742FD96L;
        if (decodedStrings[n] == null) {
            String cipherTransformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            String keyAlgorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(cipherTransformation);
                factory = SecretKeyFactory.getInstance(keyAlgorithm);
            } catch (Exception exception) {
                throw new RuntimeException(MethodDescriptorDecoder.decode("", (byte) 82, 0x0046));
            }
            DESKeySpec keySpec = new DESKeySpec(new byte[] {(byte) (key >>> 56), (byte) (key << 8 >>> 56),
                    (byte) (key << 16 >>> 56), (byte) (key << 24 >>> 56), (byte) (key << 32 >>> 56),
                    (byte) (key << 40 >>> 56), (byte) (key << 48 >>> 56), (byte) (key <<= 56 >>> 56)});
            SecretKey secretKey = factory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    @Override
    @Generated
    public String toString() {
        return decryptCallSite(keyIndex, maskB ^ maskD) + this.label + decryptCallSiteAlt(keyMask, maskF);
    }

    // Bootstrap method: links a call site to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedLabel.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("", (byte) 101, 70),
                            EncryptedLabel.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefixDecoder.decode("", (byte) 101, 68) + name
                    + LinkErrorInfixDecoder.decode("", (byte) 101, 68) + type.toString(), e);
        }
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptCallSite(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object resolved = CallSiteLinkage.site(bootstrapHandle(), lookup, "", decryptType());
                linked = CallSiteLinkage.keep(0, resolved, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptCallSiteAlt(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object resolved = CallSiteLinkage.site(bootstrapHandle(), lookup, "", decryptType());
                linked = CallSiteLinkage.keep(2, resolved, null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(EncryptedLabel.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException resolution) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(resolution));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class<?>[] types = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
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

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType actual = ((CallSite) created).getTarget().type();
                if (!actual.equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error rethrown) {
                throw rethrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object initializer = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(initializer);
            } catch (Error rethrown) {
                throw rethrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException resolution) {
            if (resolution.getCause() instanceof LinkageError) {
                return (LinkageError) resolution.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(resolution.getMessage());
            if (resolution instanceof IllegalAccessException) {
                failure = new IllegalAccessError(resolution.getMessage());
            }
            if (resolution instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(resolution.getMessage());
            }
            if (resolution instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(resolution.getMessage());
            }
            failure.initCause(resolution.getCause() == null ? resolution : resolution.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
