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

import lombok.Generated;

public class StringCrypto implements PluginSettings {
    private static long keySeed;
    private static int decryptedLength;
    private static String[] decrypted;
    private static int logFlag;
    private static long nameKey;
    private static long nameKeyMask;
    private static String[] encrypted;
    private static int nameIndex = Integer.reverse(0);
    public static final StringCrypto INSTANCE;
    private static int encryptedLength;
    private static int knownFlag;

    static {
        nameKey = Long.reverse(8336972488657902832L);
        nameKeyMask = Long.reverse(-4179340454199820288L);
        knownFlag = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;
        logFlag = Integer.reverse(Integer.MIN_VALUE);
        decryptedLength = (1073741824 >>> 94 | 1073741824 << -94) & ~0;
        encryptedLength = Integer.reverse(Integer.MIN_VALUE);
        decrypted = new String[decryptedLength];
        encrypted = new String[encryptedLength];
        loadStrings();
        INSTANCE = new StringCrypto();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void loadStrings() {
        try {
            keySeed = 1096931166093004238L;
            long key = keySeed ^ 0x9bac0abba00346d3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encrypted[0] = StringDecoder1.decode("", (byte) 14, 68);
                        break;
                    case 1:
                        encrypted[0] = StringDecoder22.decode("", (byte) 14, 69);
                        break;
                    case 2:
                        encrypted[0] = StringDecoder3.decode("", (byte) 14, 70);
                        break;
                    case 4:
                        encrypted[0] = DigestStringHelper.decodeC("", (byte) 14, 67);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap that binds a call site to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringCrypto.class, new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringHelper.decode("", (byte) 58, 69), StringCrypto.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionMessageDecoder1.decode("", (byte) 58, 69) + name + ExceptionMessageDecoder2.decode("", (byte) 58, 68) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x63L ^ 0x9bac0abba00346d3L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChunkStringHelper.decode("", (byte) 65, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Override
    public String getName() {
        return callDecrypt(nameIndex, nameKey ^ nameKeyMask);
    }

    @Override
    public void log(String message) {
        System.out.println(MessageFormatter.removeSymbols(message, logFlag != 0));
    }

    @Override
    public void handle(String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isKnown(String value) {
        return knownFlag != 0;
    }

    @Generated
    private StringCrypto() {
    }

    @Override
    public <T> T resolve() {
        throw new UnsupportedOperationException();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Links the call site lazily and invokes the decrypting method through it
    private static String callDecrypt(int index, long key) {
        StringCrypto.Linkage linkage = StringCrypto.Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = StringCrypto.Linkage.keep(0, StringCrypto.Linkage.site(StringCrypto.bootstrapHandle(), MethodHandles.lookup(), "", StringCrypto.decryptType()), null);
            } catch (LinkageError e) {
                linkage = StringCrypto.Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw StringCrypto.Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        StringCrypto.Linkage linkage = StringCrypto.Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = StringCrypto.Linkage.keep(1, MethodHandles.lookup().findStatic(StringCrypto.class, "", StringCrypto.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = StringCrypto.Linkage.keep(1, null, StringCrypto.Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = StringCrypto.Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decryptType() {
        Class<?>[] classes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    // Holds a linked value or the error raised while linking it
    private static final class Linkage {
        static final AtomicReferenceArray<StringCrypto.Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static StringCrypto.Linkage keep(int cell, Object value, LinkageError error) {
            StringCrypto.Linkage.cells.compareAndSet(cell, null, new StringCrypto.Linkage(value, error));
            return StringCrypto.Linkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle method, Object... array) {
            try {
                final Object invokeWithArguments = method.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle method, Object... array) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(method.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
