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

public class ConstantDecryptor implements AntiBotConfig {

    private static int tableSize;
    private static String[] encryptedTable;
    private static int cacheSize;
    private static String[] decryptedCache;
    private static long keySeed;
    private static long cipherKey;

    private static int siteMask = (-1 >>> 228 | -1 << ~228 + 1) & ~0;

    public static final ConstantDecryptor INSTANCE;

    private static int siteOffset = 0 >>> 1 | 0 << -1;
    private static int acceptFlag;
    private static int debugFlag;

    @Override
    public <T> T get3() {
        throw new UnsupportedOperationException();
    }

    // Looked up by name from bootstrapCallSite
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x4dL ^ 0xf9e2017162273d05L;
        if (decryptedCache[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException((MessageStrings.decode("", (byte) 3, 'B')));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private ConstantDecryptor() {
    }

    private static void initStrings() {
        try {

            cipherKey = 8983237534649618056L;
            int siteIndex = 0;
            long key = cipherKey ^ 0xf9e2017162273d05L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            for (int count = 1; siteIndex < count; ++siteIndex) {
                switch (siteIndex) {
                    case 0:
                        encryptedTable[0] = StringDecoderC.decode("", (byte) 28, 'E');
                        break;
                    case 1:
                        encryptedTable[0] =
                                MessageStrings.unscramble("", (byte) 28, 'A');
                        break;
                    case 2:
                        encryptedTable[0] =
                                ActionTextDecoder.decode("", (byte) 28, 'C');
                        break;
                    case 4:
                        encryptedTable[0] =
                                StringDecoder01.decode("", (byte) 28, 'B');
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller
                    .findStatic(ConstantDecryptor.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderD.decode("", (byte) 46, 'D'),
                                    ConstantDecryptor.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LookupStrings.decode("", (byte) 46, 'F')
                    + name + ActionTextDecoder.unscramble("", (byte) 46, 'E')
                    + type.toString(), e);
        }
    }

    @Override
    public boolean accepts(String string) {
        return acceptFlag != 0;
    }

    @Override
    public void writeLine(String string) {
        System.out.println(StringDecryptor2.replaceSymbols(string, debugFlag != 0));
    }

    @Override
    public String getLabel() {
        return linkCallSite(siteOffset & siteMask, keySeed);
    }

    @Override
    public void reset(String s) {
        throw new UnsupportedOperationException();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        acceptFlag = Integer.reverse(Integer.MIN_VALUE);
        debugFlag = 1048576 >>> 20 | 1048576 << -20;
        keySeed = Long.reverse(-6669552242221427394L);
        cacheSize = tableSize = Integer.reverse(Integer.MIN_VALUE);
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        initStrings();
        INSTANCE = new ConstantDecryptor();
    }

    private static String linkCallSite(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError bootstrapError) {
                linkage = CallSiteLinkage.keep(0, null, bootstrapError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage.cells.get(1));
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(ConstantDecryptor.class, (""), bootstrapType()), null);
            } catch (ReflectiveOperationException bootstrapError) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(bootstrapError));
            } catch (LinkageError bootstrapError) {
                linkage = CallSiteLinkage.keep(1, null, bootstrapError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object lookup,
                           Object name, Object type) {
            try {
                Object site =
                        bootstrap.invokeWithArguments(lookup, name, type);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(type))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static Object constant(MethodHandle bootstrap, Object lookup,
                               Object name, Object type) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) type)
                        .invoke(bootstrap.invokeWithArguments(lookup, name, type));
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
