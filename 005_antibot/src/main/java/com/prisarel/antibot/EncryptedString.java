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

public class EncryptedString implements TextSupplier {

    private static String[] decoded;
    private static int encodedCount;
    private static String[] encoded;
    private static long keyMask;
    private static long longMask;
    private static int decodedCount;
    private static long keyBits;
    private static long longKey;
    private static long seed;
    private static int intKey;
    private final String text;
    private static int zeroOffset = 0 >>> 75 | 0 << ~75 + 1;

    static {
        keyBits = Long.reverse(1987354130164121796L);
        keyMask = Long.reverse(4899916394579099648L);
        intKey = Integer.reverse(Integer.MIN_VALUE);
        longKey = Long.reverse(1987354130164121796L);
        longMask = Long.reverse(4899916394579099648L);
        decodedCount = Integer.reverse(1073741824);
        encodedCount = (1073741824 >>> 253 | 1073741824 << -253) & ~0;
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        EncryptedString.initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            seed = 2522414719432731096L;
            long key = seed ^ 0x132c46ed5858307L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        EncryptedString.encoded[0] = StringDecoderTwo.decrypt("", (byte) 100, 68);
                        EncryptedString.encoded[1] = DecoderTen.decode("", (byte) 100, 69);
                        continue;
                    }
                    case 1: {
                        EncryptedString.encoded[0] = MessageDecoder1.unmask("", (byte) 100, 70);
                        EncryptedString.encoded[1] = MessageDecoder8.decrypt("", (byte) 100, 68);
                        continue;
                    }
                    case 2: {
                        EncryptedString.encoded[0] = DecoderThree.decrypt("", (byte) 100, 68);
                        continue;
                    }
                    case 3:
                        break;
                    case 4: {
                        EncryptedString.encoded[0] = DecoderNine.decode("", (byte) 100, 69);
                        continue;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    @Generated
    public String toString() {
        return EncryptedString.callSite0(EncryptedString.zeroOffset, keyBits ^ keyMask) + this.text + EncryptedString.callSite1(intKey, longKey ^ longMask);
    }

    @Generated
    EncryptedString(String text) {
        this.text = text;
    }

    @Override
    public String text() {
        return this.text;
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MutableCallSite site = new MutableCallSite(caller.findStatic(EncryptedString.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderTwo.decode("", (byte) 86, 69), EncryptedString.class.getClassLoader())).asType(type));
            return site;
        }
        catch (Exception ex) {
            throw new RuntimeException(StringDecryptor13.decipher("", (byte) 86, 67) + name + StringDecryptor3.decrypt("", (byte) 86, 68) + type.toString(), ex);
        }
    }

    // Looked up by name from the bootstrap method; decrypts the entry at the index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptKey = seed ^ 0x22L ^ 0x132c46ed5858307L;
        if (EncryptedString.decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(DecoderTen.decipher("", (byte) 27, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (decryptKey << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            EncryptedString.decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(EncryptedString.encoded[index])), StandardCharsets.UTF_8);
        }
        return EncryptedString.decoded[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String callSite0(int offset, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(EncryptedString.handle0(), MethodHandles.lookup(), "", type1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle handle0() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedString.class, "", type0()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type0() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type1() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int offset, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(EncryptedString.handle0(), MethodHandles.lookup(), "", type1()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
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
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
