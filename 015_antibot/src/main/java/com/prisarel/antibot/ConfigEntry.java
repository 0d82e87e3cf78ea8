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

public class ConfigEntry {

    final NetworkAddress meta;
    @Nullable
    final String label;
    final int level;

    // Index/key pairs used by toString to fetch its encrypted text parts
    private static long secondPartKeyHigh;
    private static long secondPartKeyLow;
    private static int encodedCount;
    private static int thirdPartIndexMask;
    private static long cipherKey;
    private static long fourthPartKeyHigh;
    private static String[] decryptCache;
    private static int cacheSize;
    private static long fourthPartKeyLow;
    private static int secondPartIndex;
    private static long thirdPartKey;
    private static int fourthPartIndex;
    private static String[] encodedStrings;
    private static long firstPartKey;
    private static int thirdPartIndexBits;
    private static int firstPartIndex = Integer.reverse(0);

    static {
        firstPartKey = Long.reverse(71034959589075288L);
        secondPartIndex = Integer.reverse(Integer.MIN_VALUE);
        secondPartKeyHigh = Long.reverse(-7711185196507141800L);
        secondPartKeyLow = Long.reverse(-7782220156096217088L);
        thirdPartIndexBits = (1048576 >>> 211 | 1048576 << -211) & ~0;
        thirdPartIndexMask = (-1 >>> 251 | -1 << -251) & ~0;
        thirdPartKey = Long.reverse(71034959589075288L);
        fourthPartIndex = 1610612736 >>> 221 | 1610612736 << -221;
        fourthPartKeyHigh = Long.reverse(-7711185196507141800L);
        fourthPartKeyLow = Long.reverse(-7782220156096217088L);
        cacheSize = (2 >>> 95 | 2 << ~95 + 1) & ~0;
        encodedCount = Integer.reverse(536870912);
        decryptCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    @Generated
    public ConfigEntry(NetworkAddress meta, @Nullable String label, int level) {
        this.meta = meta;
        this.label = label;
        this.level = level;
    }

    @Generated
    public int getLevel() {
        return level;
    }

    @Generated
    public NetworkAddress getMeta() {
        return meta;
    }

    @Nullable
    @Generated
    public String getLabel() {
        return label;
    }

    @Override
    @Generated
    public String toString() {
        return firstPartSite(firstPartIndex, firstPartKey) + getMeta()
                + secondPartSite(secondPartIndex, secondPartKeyHigh ^ secondPartKeyLow) + getLabel()
                + thirdPartSite(thirdPartIndexBits & thirdPartIndexMask, thirdPartKey) + getLevel()
                + fourthPartSite(fourthPartIndex, fourthPartKeyHigh ^ fourthPartKeyLow);
    }

    // Bootstrap that links each string call site to the static decrypt method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConfigEntry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeD("",
                    (byte) 27, 68), ConfigEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decodeA("",
                    (byte) 27, 65) + name + MessagePartDecoder.decodeC("", (byte) 27, 67)
                    + type.toString(), e);
        }
    }

    private static String a(int idx, long cipherKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        String cachedStr;
        // Decrypt on-demand
        long keyEncoded = cipherKey ^ 0x29L ^ 0xe04c6da91e680e49L;
        if ((cachedStr = decryptCache[idx]) == null) {
            Cipher des;
            SecretKeyFactory skf;
            try {
                des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder13.decodeE("", (byte) 48, 69));
            }
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (keyEncoded >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyData[i] = (byte) (keyEncoded << (i * 8) >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
            cachedStr = new String(des.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
            decryptCache[idx] = cachedStr;
        }
        return cachedStr;
    }

    // Fills the table of Base64-encoded encrypted strings
    private static void initStrings() {
        try {
            cipherKey = 1916016911871262505L;
            long keyEncoded = cipherKey ^ 0xe04c6da91e680e49L;
            Cipher des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (keyEncoded >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyData[i] = (byte) (keyEncoded << (i * 8) >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoder16.decodeD("", (byte) 16, 68);
                        encodedStrings[1] = StringDecoder23.decodeB("", (byte) 16, 66);
                        encodedStrings[2] = ByteStringHelper.decodeE("", (byte) 16, 69);
                        encodedStrings[3] = StringDecoder13.decodeB("", (byte) 16, 66);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStringSource.decodeE("", (byte) 16, 69);
                        encodedStrings[1] = EncodedStringSource.decodeA("", (byte) 16, 65);
                        encodedStrings[2] = ByteStringHelper.decodeA("", (byte) 16, 65);
                        encodedStrings[3] = StringDecoder16.decodeE("", (byte) 16, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ByteStringHelper.decodeF("", (byte) 16, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder10.decodeA("", (byte) 16, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String firstPartSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConfigEntry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType partType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondPartSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String thirdPartSite(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fourthPartSite(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site or the error raised while linking it
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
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
