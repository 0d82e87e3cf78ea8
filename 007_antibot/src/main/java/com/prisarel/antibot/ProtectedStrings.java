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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * 持有地址、标签与上下文；toString 中使用的文字以加密形式保存。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@RequiredArgsConstructor
public class ProtectedStrings {

    /**
     * 字符串编码表
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    @Getter
    final IpAddress table;
    @Getter
    @Nullable
    final String label;
    @Getter
    final KeyContext context;
    private static int tableSize = Integer.reverse(536870912);
    private static int cacheSize = Integer.reverse(536870912);
    private static long keyE = Long.reverse(6977265909147118562L);
    private static long encryptedKey;
    private static int stringIndexA = Integer.reverse(0);
    private static int stringIndexB = Integer.reverse(Integer.MIN_VALUE);
    private static long keyA = Long.reverse(492082445733604322L);
    private static long keyB = Long.reverse(7349874591868649472L);
    private static int indexC2 = Integer.reverse(1073741824);
    private static int maskC2 = Integer.reverse(-1);
    private static long keyC = Long.reverse(492082445733604322L);
    private static long keyD = Long.reverse(7349874591868649472L);
    private static long keyF = Long.reverse(6977265909147118562L);
    private static int indexD2 = Integer.rotateRight(201326592, 26) & ~0;
    private static int maskD2 = Integer.reverse(-1);

    static {
        encodedStrings = new String[tableSize];
        decodedStrings = new String[cacheSize]; // 解密后字符串缓存
        initEncodedStrings(); // 初始化编码表
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // 按名称查找本类中的静态解码方法
            MethodHandle handle = lookup.findStatic(ProtectedStrings.class, new String(new byte[]{97/* a */}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.D("", (byte) 87, 68), ProtectedStrings.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedStringTable2.D("", (byte) 87, 68) + name + EncodedStringTable4.D("", (byte) 87, 68) + type.toString(), e);
        }
    }

    @Override
    @Generated
    public String toString() {
        return decodeSite0(stringIndexA, keyA ^ keyB) + getTable() + decodeSite1(stringIndexB, keyC ^ keyD) + getLabel() + decodeSite2(indexC2 & maskC2, keyE) + getContext() + decodeSite3(indexD2 & maskD2, keyF);
    }

    private static void initEncodedStrings() {
        try {
            encryptedKey = 5175784175627414368L;
            // 初始化解密密钥和算法实现
            long key = encryptedKey ^ 0x66cabe58522749b5L;
            Cipher cipher;
            SecretKeyFactory factory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] blockCert = new byte[8];
            {
                {
                    blockCert[0] = (byte) (key >>> 56);
                    int i = 1;
                    while (i < 8) {
                        blockCert[i] = (byte) ((key << (i * 8)) >>> 56);
                        i++;
                    }
                }
            }

            Cipher finalCipher = cipher;
            // 初始化解密算法
            {
                {
                    finalCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(blockCert)), new IvParameterSpec(new byte[8]));
                }
            }

            // 初始化字符串编码表
            int count = 1;
            int i = 0;
            while (i < count) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EncodedStringsC.E("", (byte) 89, 69);
                        encodedStrings[1] = DescriptorDecoder.A("", (byte) 89, 65);
                        encodedStrings[2] = EncodedStringsA.A("", (byte) 89, 65);
                        encodedStrings[3] = EncodedStringsD.F("", (byte) 89, 70);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStringTable13.D("", (byte) 89, 68);
                        encodedStrings[1] = CredentialTexts.D("", (byte) 89, 68);
                        encodedStrings[2] = ConnectionTexts.E("", (byte) 89, 69);
                        encodedStrings[3] = PoolTexts.B("", (byte) 89, 66);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStringTable3.A("", (byte) 89, 65);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedStringTable5.F("", (byte) 89, 70);
                        break;
                    default:
                        break;
                }
                i++;
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    // 由 bootstrap 按名称 "a" 查找，名称须保持不变
    private static String a(int index, long keyEnc) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // 对密钥进行两层异或
        long key = keyEnc ^ 0x66L ^ 0x66cabe58522749b5L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherI.A("", (byte) 113, 65));
            }
            byte[] blockCert = new byte[8];
            {
                {
                    blockCert[0] = (byte) (key >>> 56);
                    int i = 1;
                    while (i < 8) {
                        blockCert[i] = (byte) ((key << (i * 8)) >>> 56);
                        i++;
                    }
                }
            }

            // 初始化解密算法
            {
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(blockCert)), new IvParameterSpec(new byte[8]));
            }
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable $ex)
            throws T {
        throw (T) $ex;
    }

    // 通过缓存的调用站点解码字符串
    private static String decodeSite0(int arg0, long arg1) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(0);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", decodeSiteType()), null);
            } catch (LinkageError err) {
                cacheCell = CallSiteCache.keep(0, null, err);
            }

        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            throw CallSiteCache.pass($ex);
        }

    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cacheCell = CallSiteCache.cells.get(1);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(1, MethodHandles.lookup()
                                .findStatic(ProtectedStrings.class, "", bootstrapType())
                        , null);
            } catch (ReflectiveOperationException err) {
                cacheCell = CallSiteCache.keep(1, null, CallSiteCache.failure(err));
            } catch (LinkageError err) {
                cacheCell = CallSiteCache.keep(1, null, err);
            }

        }

        return (MethodHandle) cacheCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decodeSiteType() {
        Class<?>[] types = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String decodeSite1(int arg0, long arg1) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(2);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", decodeSiteType()), null);
            } catch (LinkageError err) {
                cacheCell = CallSiteCache.keep(2, null, err);
            }

        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            throw CallSiteCache.pass($ex);
        }

    }

    private static String decodeSite2(int arg0, long arg1) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(3);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", decodeSiteType()), null);
            } catch (LinkageError err) {
                cacheCell = CallSiteCache.keep(3, null, err);
            }

        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            throw CallSiteCache.pass($ex);
        }

    }

    private static String decodeSite3(int arg0, long arg1) {
        CallSiteCache cacheCell = CallSiteCache.cells.get(4);
        if (cacheCell == null) {
            try {
                cacheCell = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", decodeSiteType()), null);
            } catch (LinkageError err) {
                cacheCell = CallSiteCache.keep(4, null, err);
            }

        }
        try {
            return (String) ((CallSite) cacheCell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable $ex) {
            throw CallSiteCache.pass($ex);
        }

    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(5);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }

        static CallSiteCache keep(int index, Object value, LinkageError err) {
            cells.compareAndSet(index, null, new CallSiteCache(value, err));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            } else {
                LinkageError out = new IncompatibleClassChangeError(err.getMessage());
                if (err instanceof IllegalAccessException) {
                    out = new IllegalAccessError(err.getMessage());
                }

                if (err instanceof NoSuchMethodException) {
                    out = new NoSuchMethodError(err.getMessage());
                }

                if (err instanceof NoSuchFieldException) {
                    out = new NoSuchFieldError(err.getMessage());
                }

                ((LinkageError)out).initCause(err.getCause() == null ? err : err.getCause());
                return (LinkageError)out;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable $ex) throws T {
            throw (T) $ex;
        }
    }
}
