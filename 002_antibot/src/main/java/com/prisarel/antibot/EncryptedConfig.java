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

public class EncryptedConfig {
    private final String name;
    private static long maskA = Long.reverse(-2752899281887514403L);
    private static long maskB = Long.reverse(-6341068275337658368L);
    private static int stringIdA = Integer.reverse(0);
    private static int stringIdB = Integer.reverse(-2147483648);
    private static long maskC = Long.reverse(8199855011877531869L);
    private static int stringIdC = 536870912 >>> 220|536870912 << -220;
    private final String description;
    private static long maskD = Long.reverse(-2752899281887514403L);
    private static long maskE = Long.reverse(-6341068275337658368L);
    private static int stringIdD = Integer.reverse(-1073741824);
    private final String label;
    private static long maskF = Long.reverse(-2752899281887514403L);
    private static long maskG = Long.reverse(-6341068275337658368L);
    private static int stringIdE = (16777216 >>> 22 | 16777216 << ~22 + 1) & ~0;
    private static long maskH = Long.reverse(8199855011877531869L);
    private final Severity settings;
    private static int stringIdF = Integer.reverse(-1610612736);
    private static long maskI = Long.reverse(8199855011877531869L);
    private final boolean enabled;

    private static long desKeySeed;
    private static int encodedCount;
    private static int cacheSize;
    private static String[] decodedCache;
    private static String[] encodedStrings;

    @Override
    @Generated
    public String toString() {
        return namePrefix(stringIdA, maskA ^ maskB) + getName() +
                descriptionPrefix(stringIdB, maskC) + getDescription() +
                labelPrefix(stringIdC, maskD ^ maskE) + getLabel() +
                settingsPrefix(stringIdD, maskF ^ maskG) + getSettings() +
                enabledPrefix(stringIdE, maskH) + isEnabled() +
                closingSuffix(stringIdF, maskI);
    }

    static {
        cacheSize = 6;
        encodedCount = 6;
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    private static void loadEncodedStrings() {
        try {
            desKeySeed = -4968221277899861093L;
            long seed = desKeySeed ^ 0xB6D47AB1961A0D6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);
            for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
                keyBytes[keyIndex] = (byte)(seed << keyIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int value = 1;
            for (int index = 0; index < value; index++) {
                switch (index) {
                    case 0: {
                        encodedStrings[0] = ErrorTextDecoder.reveal("", (byte)116, 70);
                        encodedStrings[1] = StringDecoderA.decode("", (byte)116, 65);
                        encodedStrings[2] = StringDecoderN.decipher("", (byte)116, 68);
                        encodedStrings[3] = StringDecoderA2.decipher("", (byte)116, 68);
                        encodedStrings[4] = ConfigTextDecoder.reveal("", (byte)116, 70);
                        encodedStrings[5] = StringDecoderG.decode("", (byte)116, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderC.unmask("", (byte)116, 66);
                        encodedStrings[1] = CipherStringDecoder.reveal("", (byte)116, 70);
                        encodedStrings[2] = ErrorTextDecoder.decipher("", (byte)116, 68);
                        encodedStrings[3] = StringDecoderC.unscramble("", (byte)116, 67);
                        encodedStrings[4] = StringDecoderE.reveal("", (byte)116, 70);
                        encodedStrings[5] = CipherStringDecoder.restore("", (byte)116, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ByteStringDecoder.unscramble("", (byte)116, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderC.unmask("", (byte)116, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Keeps the name "a": the bootstrap method looks it up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = key;
        long keyValue = seed + 0L;
        long value = 21L;
        seed = keyValue ^ value;
        long keyLong = seed ^ 0xB6D47AB1961A0D6L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageTextDecoder.unscramble("", (byte)84, 67));
            }
            byte[] keyBytes = new byte[8];
            int index2 = 0;
            keyBytes[index2] = (byte)(keyLong >>> 56L);
            int keyLength = keyBytes.length;
            index2 = 1;
            int i = index2;
            while (i < keyLength) {
                keyBytes[i] = (byte)(keyLong << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderN.restore("", (byte)61, 69), EncryptedConfig.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderN.decipher("", (byte)61, 68) + name + StringDecoderA2.reveal("", (byte)61, 70) + type.toString(), ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Generated
    public String getName() {
        return name;
    }

    @Generated
    public Severity getSettings() {
        return settings;
    }

    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    @Generated
    public String getDescription() {
        return description;
    }

    @Generated
    public EncryptedConfig(String name, String description, String label, Severity settings, boolean enabled) {
        this.name = name;
        this.description = description;
        this.label = label;
        this.settings = settings;
        this.enabled = enabled;
    }

    @Generated
    public String getLabel() {
        return label;
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    // Lazily linked call sites, one cell per use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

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
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite cs) {
                    if (!cs.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                } else throw new ClassCastException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @SuppressWarnings("unchecked")
    private static String namePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }

    @SuppressWarnings("unchecked")
    private static String descriptionPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }

    @SuppressWarnings("unchecked")
    private static String labelPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }

    @SuppressWarnings("unchecked")
    private static String settingsPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }

    @SuppressWarnings("unchecked")
    private static String enabledPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }

    @SuppressWarnings("unchecked")
    private static String closingSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch(Throwable thrown) { throw Linkage.pass(thrown); }
    }
}
