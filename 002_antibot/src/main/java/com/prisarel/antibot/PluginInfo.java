package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class PluginInfo {

    private final String title;
    private final String summary;
    private final List<String> lines;
    @Nullable
    private final Path path;

    @Generated
    public PluginInfo(String title, String summary, List<String> lines, @Nullable Path path) {
        this.title = title;
        this.summary = summary;
        this.lines = lines;
        this.path = path;
    }

    @Generated
    public String getTitle() {
        return title;
    }

    @Generated
    public String getSummary() {
        return summary;
    }

    @Generated
    public List<String> getLines() {
        return lines;
    }

    @Nullable
    @Generated
    public Path getPath() {
        return path;
    }

    @Override
    @Generated
    public String toString() {
        return decryptFirstPart(firstPartIndex, firstPartKey ^ firstPartSalt) + getTitle()
                + decryptSecondPart(secondPartIndex, secondPartKey ^ secondPartSalt) + getSummary()
                + decryptThirdPart(thirdPartIndex & thirdPartMask, thirdPartKey) + getLines()
                + decryptFourthPart(fourthPartIndex & fourthPartMask, fourthPartKey) + getPath()
                + decryptFifthPart(fifthPartIndex, fifthPartKey ^ fifthPartSalt);
    }

    // --- string decryption (obfuscator runtime) ---
    private static long seed;
    private static long firstPartKey;
    private static int fourthPartIndex;
    private static int thirdPartIndex;
    private static int fourthPartMask;
    private static String[] encoded;
    private static int secondPartIndex;
    private static int thirdPartMask;
    private static int firstPartIndex = Integer.reverse(0);
    private static long secondPartKey;
    private static int fifthPartIndex;
    private static long fifthPartKey;
    private static int decodedCount;
    private static long firstPartSalt;
    private static long fourthPartKey;
    private static long secondPartSalt;
    private static String[] decoded;
    private static int encodedCount;
    private static long thirdPartKey;
    private static long fifthPartSalt;

    static {
        firstPartKey = Long.reverse(-5250730134625285204L);
        firstPartSalt = Long.reverse(-7205759403792793600L);
        secondPartIndex = Integer.reverse(Integer.MIN_VALUE);
        secondPartKey = Long.reverse(-5250730134625285204L);
        secondPartSalt = Long.reverse(-7205759403792793600L);
        thirdPartIndex = (64 >>> 5 | 64 << ~5 + 1) & ~0;
        thirdPartMask = Integer.reverse(-1);
        thirdPartKey = Long.reverse(3107950773774355372L);
        fourthPartIndex = Integer.reverse(-1073741824);
        fourthPartMask = Integer.reverse(-1);
        fourthPartKey = Long.reverse(3107950773774355372L);
        fifthPartIndex = Integer.reverse(536870912);
        fifthPartKey = Long.reverse(-5250730134625285204L);
        fifthPartSalt = Long.reverse(-7205759403792793600L);
        decodedCount = Integer.reverse(-1610612736);
        encodedCount = (-1610612736 >>> 125 | -1610612736 << ~125 + 1) & ~0;
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        loadEncodedStrings();
    }

    private static void loadEncodedStrings() {
        try {
            seed = 3877911921698374893L;
            long key = seed ^ 0x23e0b21438165ebfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encoded[0] = TextDecoder.decodeEntry("", (byte) 124, 69);
                        encoded[1] = TokenDecoder.decodeData("", (byte) 124, 68);
                        encoded[2] = PayloadDecoder.decodeBlock("", (byte) 124, 66);
                        encoded[3] = LabelDecoder.decodeEntry("", (byte) 124, 69);
                        encoded[4] = MessageDecoder.decodeEntry("", (byte) 124, 69);
                        break;
                    case 1:
                        encoded[0] = SegmentDecoder.decodeField("", (byte) 124, 70);
                        encoded[1] = CommandTextDecoder.decodeEntry("", (byte) 124, 69);
                        encoded[2] = DescriptorDecoder.decodeBlock("", (byte) 124, 66);
                        encoded[3] = TokenDecoder.decodeChars("", (byte) 124, 67);
                        encoded[4] = FragmentDecoder.decodeEntry("", (byte) 124, 69);
                        break;
                    case 2:
                        encoded[0] = ChunkDecoder.decode("", (byte) 124, 65);
                        break;
                    case 4:
                        encoded[0] = TokenDecoder.decodeEntry("", (byte) 124, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Looked up by the name "a" from the call-site bootstrap; decrypts and caches one string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x39L ^ 0x23e0b21438165ebfL;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder04.decodeBlock("", (byte) 28, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap for the string call sites: binds them to the decrypting method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PluginInfo.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder04.decodeEntry("", (byte) 116, 69),
                            PluginInfo.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    DescriptorDecoder.decodeChars("", (byte) 116, 67)
                            + name
                            + CommandTextDecoder.decodeField("", (byte) 116, 70)
                            + type.toString(),
                    e
            );
        }
    }

    private static String decryptFirstPart(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
                        MethodHandles.lookup().findStatic(PluginInfo.class, "", bootstrapType()), null);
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSecondPart(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String decryptThirdPart(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String decryptFourthPart(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String decryptFifthPart(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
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
                if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
