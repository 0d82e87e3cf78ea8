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

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class EncodedStringHolder {

    private static long seed;
    private static String[] decoded, encoded;
    private static long beforeFlagKey, beforeFlagMask;
    private static int beforeCodeIndex;
    private static long beforeCodeKey;
    private static int beforeStampIndex;
    private static long beforeStampKey, beforeStampMask;
    private static int beforeCauseIndex;
    private static long beforeCauseKey;
    private static int afterCauseIndex;
    private static long afterCauseKey;
    private static int decodedCount, encodedCount;
    private static int beforeFlagIndex = Integer.reverse(0);

    static {
        beforeFlagKey = Long.reverse(-8619508392770363872L);
        beforeFlagMask = Long.reverse(-5764607523034234880L);
        beforeCodeIndex = (1024 >>> 106 | 1024 << ~106 + 1) & ~0;
        beforeCodeKey = Long.reverse(4062628157904952864L);
        beforeStampIndex = (16384 >>> 109 | 16384 << ~109 + 1) & ~0;
        beforeStampKey = Long.reverse(-8619508392770363872L);
        beforeStampMask = Long.reverse(-5764607523034234880L);
        beforeCauseIndex = 24576 >>> 77 | 24576 << -77;
        beforeCauseKey = Long.reverse(4062628157904952864L);
        afterCauseIndex = Integer.reverse(536870912);
        afterCauseKey = Long.reverse(4062628157904952864L);
        decodedCount = (20480 >>> 44 | 20480 << ~44 + 1) & ~0;
        encodedCount = -1610612736 >>> 125 | -1610612736 << ~125 + 1;
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        init();
    }

    private final boolean flag;
    private final int code;
    private final long stamp;
    private final Throwable cause;

    public EncodedStringHolder(boolean flag, int code, long stamp) {
        this(flag, code, stamp, null);
    }

    @Override
    @Generated
    public String toString() {
        return textBeforeFlag(beforeFlagIndex, beforeFlagKey ^ beforeFlagMask) + isFlag()
                + textBeforeCode(beforeCodeIndex, beforeCodeKey) + getCode()
                + textBeforeStamp(beforeStampIndex, beforeStampKey ^ beforeStampMask) + getStamp()
                + textBeforeCause(beforeCauseIndex, beforeCauseKey) + getCause()
                + textAfterCause(afterCauseIndex, afterCauseKey);
    }

    // Bootstrap for the text call sites: links them to the static decoder a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncodedStringHolder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decodeText("",
                    (byte) 19, 67), EncodedStringHolder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception error) {
            throw new RuntimeException(MessageTextG.decodeText("",
                    (byte) 19, 67) + name + LinkErrorText.decodeString("", (byte) 19, 68)
                    + type.toString(), error);
        }
    }

    // Fills the table of encoded strings.
    private static void init() {
        try {
            seed = 322348733387408913L;
            long key = seed ^ 0x77539792d65e8340L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0: {
                        encoded[0] = MessageTextD.decodeText("", (byte) 48, 67);
                        encoded[1] = MessageTextG.decodeEntry("", (byte) 48, 70);
                        encoded[2] = MessageTextQ.decodeText("", (byte) 48, 67);
                        encoded[3] = MessageTextQ.decodeEntry("", (byte) 48, 70);
                        encoded[4] = LabelDecoder.decodeValue("", (byte) 48, 69);
                        break;
                    }
                    case 1: {
                        encoded[0] = CipherDecoder.decodeEntry("", (byte) 48, 70);
                        encoded[1] = MessageTextD.decodeText("", (byte) 48, 67);
                        encoded[2] = MessageTextL.decodeText("", (byte) 48, 67);
                        encoded[3] = StringDecoderC.decodeString("", (byte) 48, 68);
                        encoded[4] = MessageTextT.decodeEntry("", (byte) 48, 70);
                        break;
                    }
                    case 2: {
                        encoded[0] = ErrorDecoder.decodeValue("", (byte) 48, 69);
                        break;
                    }
                    case 4: {
                        encoded[0] = StringDecoderG.decodeString("", (byte) 48, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0xdL ^ 0x77539792d65e8340L;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new RuntimeException(StringDecoderJ.decodeString("", (byte) 100, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) (desKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String textBeforeFlag(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EncodedStringHolder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String textBeforeCode(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String textBeforeStamp(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String textBeforeCause(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String textAfterCause(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Throwable failure;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                failure = thrown;
            }
            throw new BootstrapMethodError(failure);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            Throwable failure;
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                failure = thrown;
            }
            throw new BootstrapMethodError(failure);
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
