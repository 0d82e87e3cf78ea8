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

public class EncryptedStrings2 implements Account {

    public static final EncryptedStrings2 INSTANCE;

    private static String[] encodedTable;
    private static String[] decodedCache;

    private static int nameIndex = Integer.reverse(0);
    private static int enabledFlag;
    private static int printFlag;
    private static long nameKey;
    private static long initKey;
    private static int decodedCacheSize;
    private static int encodedTableSize;

    private EncryptedStrings2() {}

    private static void initTables() {
        try {
            initKey = 4381871458339517191L;
            long key = initKey ^ 0xd501215eb3c2b13fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedTable[0] = ConstantDecoder.unmask("", (byte) 49, 69);
                        break;
                    case 1:
                        encodedTable[0] = StringDecoderB.decode("", (byte) 49, 70);
                        break;
                    case 2:
                        encodedTable[0] = LiteralDecoder.unscramble("", (byte) 49, 65);
                        break;
                    case 4:
                        encodedTable[0] = TextDecoder.decrypt("", (byte) 49, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public String getName() {
        return callSite(nameIndex, nameKey);
    }

    @Override
    public <T> T resolve() {
        throw new UnsupportedOperationException();
    }

    // Looked up by name from the call site bootstrap, so it keeps the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x54L ^ 0xd501215eb3c2b13fL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderB.decrypt("", (byte) 68, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public boolean isEnabled(String key) {
        return enabledFlag != 0;
    }

    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void printMessage(String message) {
        System.out.println(StringTransformer.format(message, printFlag != 0));
    }

    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String callSite(int index, long key) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    static
    {
        nameKey = Long.reverse(-3832565825394314436L);
        enabledFlag = 262144 >>> 50 | 262144 << -50;
        printFlag = 134217728 >>> 91 | 134217728 << -91;
        decodedCacheSize = 16384 >>> 78 | 16384 << ~78 + 1;
        encodedTableSize = (262144 >>> 242 | 262144 << ~242 + 1) & ~0;
        decodedCache = new String[decodedCacheSize];
        encodedTable = new String[encodedTableSize];
        initTables();
        INSTANCE = new EncryptedStrings2();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        try {
            MethodHandle handle = lookup.findStatic(EncryptedStrings2.class, new String(new byte[] {97},
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decode("",
                    (byte) 105, 70), EncryptedStrings2.class.getClassLoader()));
            return new MutableCallSite(handle.asType(callSiteType));
        } catch (Exception exception) {
            throw new RuntimeException(DescriptorDecoder.decrypt("", (byte) 105, 67) + name
                    + StringDecoderA2.decipher("", (byte) 105, 68) + callSiteType.toString(), exception);
        }
    }

}
