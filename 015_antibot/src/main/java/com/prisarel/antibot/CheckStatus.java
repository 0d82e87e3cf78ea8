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

public class CheckStatus {

    private final CheckState state;
    private final String value;
    private final String label;
    private final String key;
    private final boolean enabled;

    @Override
    @Generated
    public String toString() {
        return firstSegment(firstIndex & firstMask, firstKey) + this.getKey() +
                secondSegment(secondIndex, secondKey) + this.getValue() +
                thirdSegment(thirdIndex & thirdMask, thirdKey) + this.getLabel() +
                fourthSegment(fourthIndex, fourthKey ^ fourthKeyMask) + this.getState() +
                fifthSegment(fifthIndex, fifthKey) + this.isEnabled() +
                sixthSegment(sixthIndex, sixthKey ^ sixthKeyMask);
    }

    // indexes and keys of the encrypted toString segments
    private static int firstIndex = 0 >>> 213 | 0 << -213;
    private static int firstMask = (-1 >>> 235 | -1 << -235) & ~0;
    private static long firstKey = Long.reverse(-5059193730019732074L);
    private static int secondIndex = (1048576 >>> 52 | 1048576 << -52) & ~0;
    private static long secondKey = Long.reverse(-5059193730019732074L);
    private static int thirdIndex;
    private static int thirdMask;
    private static long thirdKey;
    private static int fourthIndex;
    private static long fourthKey;
    private static long fourthKeyMask;
    private static int fifthIndex;
    private static long fifthKey;
    private static int sixthIndex;
    private static long sixthKey;
    private static long sixthKeyMask;
    private static int decodedCount;
    private static int encodedCount;
    private static String[] decoded;
    private static String[] encoded;
    private static long seed;

    static {
        thirdIndex = Integer.reverse(1073741824);
        thirdMask = -1 >>> 253 | -1 << -253;
        thirdKey = Long.reverse(-5059193730019732074L);
        fourthIndex = (12 >>> 66 | 12 << ~66 + 1) & ~0;
        fourthKey = Long.reverse(3587717554531620246L);
        fourthKeyMask = Long.reverse(-8646911284551352320L);
        fifthIndex = Integer.reverse(536870912);
        fifthKey = Long.reverse(-5059193730019732074L);
        sixthIndex = 10240 >>> 235 | 10240 << -235;
        sixthKey = Long.reverse(3587717554531620246L);
        sixthKeyMask = Long.reverse(-8646911284551352320L);
        decodedCount = 1610612736 >>> 60 | 1610612736 << -60;
        encodedCount = 393216 >>> 48 | 393216 << ~48 + 1;
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        CheckStatus.initEncodedStrings();
    }

    // decrypts the encoded string at the given index once and caches the result
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixed = salt ^ 0x11L ^ 0x4d423b32aaa421dbL;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoder19.decode("", (byte) 66, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(mixed << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            CheckStatus.decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(CheckStatus.encoded[index])), StandardCharsets.UTF_8);
        }
        return CheckStatus.decoded[index];
    }

    private static void initEncodedStrings() {
        try {
            seed = 7613988412454097804L;
            long mixed = CheckStatus.seed ^ 0x4D423B32AAA421DBL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(mixed << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int partCount = 1;
            for (int part = 0; part < partCount; part++) {
                switch (part) {
                    case 0: {
                        CheckStatus.encoded[0] = CipherTextStore.text("", (byte) 58, 65);
                        CheckStatus.encoded[1] = CipherTextPool.decode("", (byte) 58, 70);
                        CheckStatus.encoded[2] = EncodedStrings.fragment("", (byte) 58, 69);
                        CheckStatus.encoded[3] = StringPool.decode("", (byte) 58, 70);
                        CheckStatus.encoded[4] = TextPool.decode("", (byte) 58, 70);
                        CheckStatus.encoded[5] = StringPool.segment("", (byte) 58, 68);
                        break;
                    }
                    case 1: {
                        CheckStatus.encoded[0] = LiteralPool.fragment("", (byte) 58, 69);
                        CheckStatus.encoded[1] = LiteralStore.decode("", (byte) 58, 70);
                        CheckStatus.encoded[2] = StringPool.decode("", (byte) 58, 70);
                        CheckStatus.encoded[3] = ClassFinder28.segment("", (byte) 58, 68);
                        CheckStatus.encoded[4] = EncodedStrings.decode("", (byte) 58, 70);
                        CheckStatus.encoded[5] = TextStore.chunk("", (byte) 58, 66);
                        break;
                    }
                    case 2: {
                        CheckStatus.encoded[0] = StringStore.piece("", (byte) 58, 67);
                        break;
                    }
                    case 4: {
                        CheckStatus.encoded[0] = StringStore.segment("", (byte) 58, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // links a segment call site to the decryption method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(CheckStatus.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ClassFinder28.segment("", (byte) 123, 68), CheckStatus.class.getClassLoader())).asType(methodType));
            return callSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(TextPool.fragment("", (byte) 123, 69) + string + MessageText.piece("", (byte) 123, 67) + methodType.toString(), exception);
        }
    }

    @Generated
    public CheckState getState() {
        return this.state;
    }

    @Generated
    public String getValue() {
        return this.value;
    }

    @Generated
    public String getLabel() {
        return this.label;
    }

    @Generated
    public String getKey() {
        return this.key;
    }

    @Generated
    public CheckStatus(String key, String value, String label, CheckState state, boolean enabled) {
        this.key = key;
        this.value = value;
        this.label = label;
        this.state = state;
        this.enabled = enabled;
    }

    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String firstSegment(int index, long salt) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", segmentType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CheckStatus.class, "", bootstrapType()),
                        null);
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

    private static MethodType segmentType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondSegment(int index, long salt) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", segmentType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String thirdSegment(int index, long salt) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", segmentType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fourthSegment(int index, long salt) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", segmentType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fifthSegment(int index, long salt) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", segmentType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String sixthSegment(int index, long salt) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", segmentType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // lazily linked call sites and handles, kept once per cell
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
