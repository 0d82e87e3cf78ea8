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

public class DesStringDecoder implements Keyed {
    private static String[] encodedStrings;
    private static int encodedCount;
    private static int decodedCacheSize;
    private static String[] decodedCache;
    private static int lengthOffset;
    private static int keyOffset;
    private static long keySeed;
    private static long ivSeed;
    private static long cipherKeyHigh;
    private static long cipherKeyLow;
    private final String value;

    DesStringDecoder(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return linkDecryptA(keyOffset, ivSeed ^ cipherKeyHigh) + this.value + linkDecryptB(lengthOffset, cipherKeyLow);
    }

    // The bootstrap method looks this method up by its name "a".
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long derivedKey = key ^ 99L ^ 0X6F7916F3113C1B3BL;
        if (DesStringDecoder.decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (final Exception exception) {
                throw new RuntimeException(Cipher1.unscramble("", (byte) 76, 69));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> (3522703 - 3522647));
            int j = 1;
            while (j < 8) {
                keyBytes[j] = (byte) (derivedKey << j * 8 >>> (9736390 - 9736334));
                ++j;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8]));
            DesStringDecoder.decodedCache[index] = new String(
            cipher.doFinal(Base64.getDecoder().decode(DesStringDecoder.encodedStrings[index])),
            StandardCharsets.UTF_8);
        }

        return DesStringDecoder.decodedCache[index];
    }

    private static Object bootstrapCall(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup
            .findStatic(DesStringDecoder.class, new String(new byte[] { 0X61}, StandardCharsets.UTF_8),
            MethodType.fromMethodDescriptorString(ChannelTextDecoder.decrypt("", (byte) 42, 67),
            DesStringDecoder.class.getClassLoader())).asType(type));
        } catch (final Exception exception) {
            throw new RuntimeException(StringDecoderK.unscramble("", (byte) 42, 69) + name
            + Cipher5.decode("", (byte) 42, 68) + type.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        DesStringDecoder.ivSeed = Long.reverse(837043997139786831L);
        DesStringDecoder.cipherKeyHigh = Long.reverse(-4179340454199820288L);
        DesStringDecoder.keyOffset = Integer.reverse(0);
        DesStringDecoder.cipherKeyLow = Long.reverse(-3630526833211745201L);
        DesStringDecoder.lengthOffset = (131072 >>> 145 | 131072 << -145) & ~0;
        DesStringDecoder.decodedCacheSize = (131072 >>> 16 | 131072 << -16) & ~0;
        DesStringDecoder.encodedCount = 8388608 >>> 54 | 8388608 << ~54 + 1;
        DesStringDecoder.decodedCache = new String[DesStringDecoder.decodedCacheSize];
        DesStringDecoder.encodedStrings = new String[DesStringDecoder.encodedCount];
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            DesStringDecoder.keySeed = -991979969714079280L;
            final long seed = DesStringDecoder.keySeed ^ 0X6F7916F3113C1B3BL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
            new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> (5637121 - 5637065));

            int keyIndex = 1;
            while (keyIndex < 8) {
                keyBytes[keyIndex] = (byte) (seed << keyIndex * 8 >>> (3125634 - 3125578));
                ++keyIndex;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8]));

            final int count = 1;

            int stringIndex = 0;
            while (stringIndex < count) {
                switch (stringIndex) {
                    case 0: {
                        DesStringDecoder.encodedStrings[0] = MessageKeys.unmask("", (byte) 123, 70);
                        DesStringDecoder.encodedStrings[1] = Cipher24.decrypt("", (byte) 123, 67);
                        break;
                    }
                    case 1: {
                        DesStringDecoder.encodedStrings[0] = ChannelTextDecoder.decode("", (byte) 123, 68);
                        DesStringDecoder.encodedStrings[1] = Cipher7.decode("", (byte) 123, 68);
                        break;
                    }
                    case 2: {
                        DesStringDecoder.encodedStrings[0] = Cipher7.unmask("", (byte) 123, 70);
                        break;
                    }
                    case 4: {
                        DesStringDecoder.encodedStrings[0] = MessageKeys.unscramble("", (byte) 123, 69);
                        break;
                    }
                }

                ++stringIndex;
            }
        } catch (final Throwable throwable) {
            throw DesStringDecoder.rethrow(throwable);
        }
    }

    private static String linkDecryptA(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);

        if (cache == null) {
            try {
                Object value = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(0, value, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);

        if (cache == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(DesStringDecoder.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, value, null);
            } catch (ReflectiveOperationException throwable) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(throwable));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType decryptType() {
        final Class<?>[] args = { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    private static String linkDecryptB(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);

        if (cache == null) {
            try {
                Object value = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                cache = CallSiteCache.keep(2, value, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Holds a lazily linked call site or method handle, or the error raised while linking it.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            LinkageError liveError = this.error;
            if (liveError != null) {
                throw liveError;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) args[2])).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException throwable) {
            if (throwable.getCause() instanceof LinkageError) {
                return (LinkageError) throwable.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(throwable.getMessage());
            if (throwable instanceof IllegalAccessException) {
                converted = new IllegalAccessError(throwable.getMessage());
            }
            if (throwable instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(throwable.getMessage());
            }
            if (throwable instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(throwable.getMessage());
            }
            converted.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
