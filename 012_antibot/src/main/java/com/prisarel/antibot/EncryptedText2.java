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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

public class EncryptedText2 {

    @Getter private final byte[] data;
    @Getter private final int bits;
    @Getter private final Throwable error;

    public String toText() {
        return this.data == null ? null : new String(this.data, StandardCharsets.UTF_8);
    }

    public EncryptedText2(byte[] bytes, int flags) {
        this(bytes, flags, null);
    }

    public boolean isFlagSet() {
        return bits != 0 ? (ON & 1) != 0 : (OFF & 1) != 0;
    }

    @Override
    @Generated
    public String toString() {
        return decryptSite0(ZERO_BITS & MASK_A, KEY_A)
                + Arrays.toString(getData())
                + decryptSite1(MASK_B, KEY_B ^ KEY_C)
                + getBits()
                + decryptSite2(LENGTH_C, KEY_D)
                + getError()
                + decryptSite3(MASK_C & MASK_D, KEY_E);
    }

    private static String[] decryptedCache;
    private static String[] encryptedTable;
    private static int cacheSize;
    private static int tableSize;
    private static int ON = 8 >>> 35 | 8 << ~35 + 1;
    private static int OFF = Integer.reverse(0);
    private static int MASK_A;
    private static long KEY_A;
    private static int ZERO_BITS;
    private static int MASK_B;
    private static long KEY_B;
    private static long KEY_C;
    private static int LENGTH_C;
    private static long KEY_D;
    private static int MASK_C;
    private static int MASK_D;
    private static long KEY_E;
    private static long key;

    static {
        ZERO_BITS = 0 >>> 68 | 0 << -68;
        MASK_A = Integer.reverse(-1);
        KEY_A = Long.reverse(-2335584733411156867L);
        MASK_B = Integer.reverse(Integer.MIN_VALUE);
        KEY_B = Long.reverse(8184823996126321789L);
        KEY_C = Long.reverse(-5908722711110090752L);
        LENGTH_C = 512 >>> 200 | 512 << ~200 + 1;
        KEY_D = Long.reverse(-2335584733411156867L);
        MASK_C = Integer.reverse(-1073741824);
        MASK_D = (-1 >>> 40 | -1 << -40) & ~0;
        KEY_E = Long.reverse(-2335584733411156867L);
        cacheSize = 2 >>> 159 | 2 << -159;
        tableSize = Integer.reverse(536870912);
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        initStrings();
    }

    // Looked up by name from bootstrap(...)
    private static String a(int index, long hide) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = hide ^ 0x75L ^ 0xb4c67003f06243fL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.B("", (byte) 0, 66));
            }

            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                desKeyData[i] = (byte)(key << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initStrings() {
        key = -4738969414615275122L;

        try {
            long derivedKey = key ^ 0xb4c67003f06243fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (derivedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                desKeyData[i] = (byte) (derivedKey << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));

            int len = 1;

            for(int i = 0; i < len; ++i) {
                switch (i) {
                    case 0:
                        encryptedTable[0] = ErrorMessageDecoder2.C("", (byte) 4, 67);
                        encryptedTable[1] = StringCipherA.D("", (byte) 4, 68);
                        encryptedTable[2] = StringCipherI.A("", (byte) 4, 65);
                        encryptedTable[3] = StringDecoderI.A("", (byte) 4, 65);
                        break;
                    case 1:
                        encryptedTable[0] = MessageDecoder.E("", (byte) 4, 69);
                        encryptedTable[1] = StringCipherA2.E("", (byte) 4, 69);
                        encryptedTable[2] = StringCipherA2.C("", (byte) 4, 67);
                        encryptedTable[3] = StringCipherA.A("", (byte) 4, 65);
                        break;
                    case 2:
                        encryptedTable[0] = StringCipherF.C("", (byte) 4, 67);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedTable[0] = MenuTextDecoder.A("", (byte) 4, 65);
                }
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @Generated
    public EncryptedText2(byte[] data, int bits, Throwable error) {
        this.data = data;
        this.bits = bits;
        this.error = error;
    }

    private static String decryptSite0(int indy$0, long indy$1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                String methodName = "";
                MethodType methodType = decryptType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), lookup, methodName, methodType);

                linked = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(indy$0, indy$1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                Class<?> owner = EncryptedText2.class;
                String methodName = "";
                MethodType methodType = bootstrapType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(owner, methodName, methodType);

                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException cause) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(cause));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(EncryptedText2.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.E("", (byte) 82, 69), EncryptedText2.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessageDecoder.E("", (byte) 82, 69) + name + MenuTextDecoder.D("", (byte) 82, 68) + type.toString(), e);
        }
    }

    private static String decryptSite1(int indy$0, long indy$1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                String methodName = "";
                MethodType methodType = decryptType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), lookup, methodName, methodType);

                linked = CallSiteLinkage.keep(2, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(indy$0, indy$1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite2(int indy$0, long indy$1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                String methodName = "";
                MethodType methodType = decryptType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), lookup, methodName, methodType);

                linked = CallSiteLinkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(indy$0, indy$1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite3(int indy$0, long indy$1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                String methodName = "";
                MethodType methodType = decryptType();

                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), lookup, methodName, methodType);

                linked = CallSiteLinkage.keep(4, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(indy$0, indy$1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = handle.invokeWithArguments(args);
                    return MethodHandles.identity((Class) args[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                ((LinkageError) error).initCause(cause.getCause() == null ? cause : cause.getCause());
                return (LinkageError) error;
            }
        }

        static {
            cells = new AtomicReferenceArray(5);
        }
    }
}
