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

public class ObfuscatedStrings {

    private static long keyBase;
    private static long keyMaskL;
    private static long keyMaskM;
    private static long seedA;
    private static double scaleFactor;
    private static int decryptedTableSize;
    private static int encodedTableSize;
    private static String[] decryptedTable;
    private static String[] encryptedTable;
    private static int seedInt;
    private static int indexLimit;
    private static int matchFlag;
    private static int mismatchFlag;
    private static int maskA;
    private static int offsetA;
    private static final String decodedText;

    public static double scaledRatio(long numerator, long denominator) {
        double result;
        double value = (double) numerator;
        value *= scaleFactor;
        value = value / (double) denominator;
        result = value;
        return result;
    }

    public static boolean matchesChar(char c) {
        return linkedLookup(offsetA & maskA, seedA).indexOf(c) > indexLimit ? (matchFlag & 1) != 0 : (mismatchFlag & 1) != 0;
    }

    @Nullable
    public static Double parseDouble(String str) {
        return parseDoubleOr(str, null);
    }

    public static Double parseDoubleOr(String str, Double defaultValue) {
        if (str != null) try {
            return Double.valueOf(str);
        } catch (NumberFormatException ignored) {}
        return defaultValue;
    }

    @Nullable
    public static Short parseShort(String str) {
        return parseShortOr(str, null);
    }

    public static Short parseShortOr(String str, Short defaultValue) {
        if (str != null) try {
            return Short.valueOf(str);
        } catch (NumberFormatException ignored) {}
        return defaultValue;
    }

    @Nullable
    public static Integer parseInteger(String str) {
        return parseIntegerOr(str, null);
    }

    public static Integer parseIntegerOr(String str, Integer defaultValue) {
        if (str != null) try {
            return Integer.valueOf(str);
        } catch (NumberFormatException ignored) {}
        return defaultValue;
    }

    @Nullable
    public static Long parseLong(String str) {
        return parseLongOr(str, null);
    }

    public static Long parseLongOr(String str, Long defaultValue) {
        if (str != null) try {
            return Long.valueOf(str);
        } catch (NumberFormatException ignored) {}
        return defaultValue;
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ObfuscatedStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderH2.decipher("", (byte) 121, 69), ObfuscatedStrings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionMessageDecoder.decode("", (byte) 121, 68) + name + BlockDecryptor.decipher("", (byte) 121, 69) + type.toString(), e);
        }
    }

    // Resolved by name ("a") from the bootstrap method.
    private static String a(int tableIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x3dL ^ 0xda1193dd7139ef1L;
        if (decryptedTable[tableIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BlockDecryptor.decode("", (byte) 8, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedTable[tableIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[tableIndex])), StandardCharsets.UTF_8);
        }
        return decryptedTable[tableIndex];
    }

    static {
        maskA = -1 >>> 52 | -1 << -52;
        seedA = Long.reverse(2039167336085918140L);
        indexLimit = Integer.reverse(-1);
        matchFlag = (2048 >>> 43 | 2048 << -43) & ~0;
        mismatchFlag = (0 >>> 238 | 0 << ~238 + 1) & ~0;
        offsetA = (0 >>> 113 | 0 << ~113 + 1);
        scaleFactor = Double.longBitsToDouble(Long.reverse(39426L));
        decryptedTableSize = Integer.reverse(1073741824);
        encodedTableSize = Integer.reverse(1073741824);
        seedInt = Integer.reverse(-2147483648);
        keyMaskL = Long.reverse(-6895974324617145924L);
        keyMaskM = Long.reverse(-4899916394579099648L);
        decryptedTable = new String[decryptedTableSize];
        encryptedTable = new String[encodedTableSize];
        initTables();
        String text = linkedDecrypt(seedInt, keyMaskL ^ keyMaskM);
        decodedText = text;
    }

    private static void initTables() {
        try {
            keyBase = 4434039053360902661L;
            long k = keyBase ^ 0xda1193dd7139ef1L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (k >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (k << i * 8 >>> 56));
            }
            c.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;

            for (int index = 0; index < count; index++) {
                switch(index) {
                    case 0:
                        encryptedTable[0] = StringDecoderH.decode("", (byte) 119, 68);
                        encryptedTable[1] = StringDecoderH2.unmask("", (byte) 119, 67);
                        break;
                    case 1:
                        encryptedTable[0] = StringDecoderE2.decode("", (byte) 119, 68);
                        encryptedTable[1] = StringDecoderA2.decipher("", (byte) 119, 69);
                        break;
                    case 2:
                        encryptedTable[0] = StringDecoderE2.reveal("", (byte) 119, 66);
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoderD3.restore("", (byte) 119, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    private static String linkedDecrypt(int tableIndex, long keyParam) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(tableIndex, keyParam);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String linkedLookup(int lookupIndex, long lookupKey) {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(lookupIndex, lookupKey);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    // Caches linked call sites and handles, or the linkage error they failed with.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(id);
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
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return out;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class) args[2]).invoke(value);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
