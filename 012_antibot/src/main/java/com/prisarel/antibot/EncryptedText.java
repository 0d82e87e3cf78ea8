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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.Generated;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class EncryptedText implements ChannelNameSource {
    private static final String[] decryptedStrings;
    private static final String[] encodedStrings;
    private static final int stringMask = (-1 >>> 199 | -1 << ~199 + 1) & ~0;
    private static final long siteKeyLow = Long.reverse(-7775833388908631872L);
    private static final long siteKeyHigh = Long.reverse(-7775833388908631872L);
    private static final int fieldMask = (1048576 >>> 52 | 1048576 << ~52 + 1) & ~0;
    private static final int seedInt = Integer.reverse(0);
    private static final int flagMask = Integer.reverse(-1);

    static {
        decryptedStrings = new String[(134217728 >>> 154 | 134217728 << -154) & ~0];
        encodedStrings = new String[(8 >>> 2 | 8 << ~2 + 1) & ~0];
        initEncodedStrings();
    }

    private final String text;

    @Override
    @Generated
    public String toString() {
        return decryptSiteA(seedInt & stringMask, siteKeyHigh) + text + decryptSiteB(fieldMask & flagMask, siteKeyLow);
    }

    private static void initEncodedStrings() {
        try {
            long key = 222187904700344376L;
            key ^= 0xb174f78a90fc0350L;
            byte[] algorithmBytes = new byte[]{};
            byte[] keyFactoryBytes = new byte[]{};
            Cipher cipher = Cipher.getInstance(new String(algorithmBytes, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(keyFactoryBytes, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int index = 0; index < 1; ++index) {
                switch (index) {
                    case 0 -> {
                        encodedStrings[0] = StringCipherL.decode("", (byte) 67, 65);
                        encodedStrings[1] = StringCipherB.decipher("", (byte) 67, 67);
                    }
                    case 1 -> {
                        encodedStrings[0] = StringCipherC.restore("", (byte) 67, 70);
                        encodedStrings[1] = StringCipherA2.decrypt("", (byte) 67, 66);
                    }
                    case 2 -> encodedStrings[0] = DecryptErrorHelper.decipher("", (byte) 67, 67);
                    case 4 -> encodedStrings[0] = DescriptorDecoder.decode("", (byte) 67, 65);
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap method: links a mutable call site to the static method named "a".
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            CallSite callSite = new MutableCallSite(
                    lookup.findStatic(EncryptedText.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringCipherI.unmask("", (byte) 1, 68), EncryptedText.class.getClassLoader())
                    ).asType(type)
            );
            return callSite;

        } catch (Exception e) {
            throw new RuntimeException(
                    DescriptorDecoder.decipher("", (byte) 1, 67)
                            + name
                            + StringCipherA2.unscramble("", (byte) 1, 69)
                            + type.toString(),
                    e
            );
        }
    }

    @Override
    public String getChannelName() {
        return text;
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 17L ^ 0xb174f78a90fc0350L;
        if (decryptedStrings[index] == null) {
            byte[] algorithmBytes = new byte[]{};
            byte[] keyFactoryBytes = new byte[]{};

            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(algorithmBytes, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(keyFactoryBytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecryptErrorHelper.decrypt("", (byte) 52, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSiteA(int mask, long seed) {
        EncryptedText.CallSiteLinkage linked = EncryptedText.CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object site = EncryptedText.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = EncryptedText.CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = EncryptedText.CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw EncryptedText.CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        EncryptedText.CallSiteLinkage linked = EncryptedText.CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(EncryptedText.class, "", bootstrapType());
                linked = EncryptedText.CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = EncryptedText.CallSiteLinkage.keep(1, null, EncryptedText.CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = EncryptedText.CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSiteB(int mask, long seed) {
        EncryptedText.CallSiteLinkage linked = EncryptedText.CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object site = EncryptedText.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = EncryptedText.CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linked = EncryptedText.CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw EncryptedText.CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (CallSiteLinkage) null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            error = new IncompatibleClassChangeError(thrown.getMessage());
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
