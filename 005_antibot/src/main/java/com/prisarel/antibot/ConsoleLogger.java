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

public class ConsoleLogger implements MessageSender {
    private static int mask;
    private static long key;
    private static String[] stringCache;
    private static long seed;
    private static int stringCacheSize;
    private static int offset = 0 >>> 249 | 0 << -249;
    public static final ConsoleLogger INSTANCE;
    private static int debug;
    private static int enabled;
    private static int decryptCacheSize;
    private static String[] decryptedCache;

    private static void initStrings() {
        try {
            int index = 0;
            int count = 1;
            key = -1667792085568561883L;
            long keyBits = key ^ 0x39df058319639594L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            index = 1;
            while (index < 8) {
                keyBytes[index] = (byte) (keyBits << index * 8 >>> 56);
                ++index;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            index = 0;
            while (index < count) {
                switch (index) {
                    case 1: {
                        stringCache[0] =
                                SecondaryStringDecoder.decode("",
                                        (byte) 66, 66);
                        break;
                    }
                    case 0: {
                        stringCache[0] =
                                DescriptorDecoder.decode("",
                                        (byte) 66, 69);
                        break;
                    }
                    case 4: {
                        stringCache[0] =
                                AlternateStringDecoder.decode("",
                                        (byte) 66, 65);
                        break;
                    }
                    case 2: {
                        stringCache[0] =
                                ConfigStrings.decode("",
                                        (byte) 66, 66);
                        break;
                    }
                }
                ++index;
            }
        } catch (Throwable thrown) {
            throw ConsoleLogger.rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(ConsoleLogger.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 123, 69), ConsoleLogger.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 123, 70) + string + MessagePartDecoder.decode("", (byte) 123, 69) + methodType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and serves it from the cache afterwards.
    private static String a(int n, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = key ^ 0x60L ^ 0x39df058319639594L;
        if (decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 84, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            int index = 1;
            while (index < 8) {
                keyBytes[index] = (byte) (keyBits << index * 8 >>> 56);
                ++index;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            ConsoleLogger.decryptedCache[n] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(stringCache[n])), StandardCharsets.UTF_8);
        }
        return ConsoleLogger.decryptedCache[n];
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(TextTransformer.replacePatternMatches(message, debug != 0));
    }

    @Override
    public boolean hasPermission(String permission) {
        return enabled != 0;
    }

    @Override
    public void executeCommand(String command) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPrefix() {
        return ConsoleLogger.callSite(offset & mask, seed);
    }

    @Generated
    private ConsoleLogger() {
    }

    @Override
    public <T> T getHandle() {
        throw new UnsupportedOperationException();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links the string lookup lazily through the bootstrap method and invokes it.
    private static String callSite(int index, long word) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(ConsoleLogger.bootstrapHandle(), MethodHandles.lookup(),
                        "", callSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, word);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(ConsoleLogger.class, "", ConsoleLogger.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    static {
        mask = (-1 >>> 152 | -1 << -152) & ~0;
        seed = Long.reverse(-6720955877946074345L);
        enabled = Integer.reverse(Integer.MIN_VALUE);
        debug = Integer.reverse(Integer.MIN_VALUE);
        decryptCacheSize = 64 >>> 230 | 64 << -230;
        stringCacheSize = Integer.reverse(Integer.MIN_VALUE);
        decryptedCache = new String[ConsoleLogger.decryptCacheSize];
        stringCache = new String[ConsoleLogger.stringCacheSize];
        ConsoleLogger.initStrings();
        INSTANCE = new ConsoleLogger();
    }
}
