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
import lombok.Getter;

@Getter
public class StatusReport {

    private final boolean active;
    private final int count;
    private final long duration;
    private final Throwable cause;

    public StatusReport(boolean active, int count, long duration) {
        this(active, count, duration, null);
    }

    @Generated
    public StatusReport(boolean active, int count, long duration, Throwable cause) {
        this.active = active;
        this.count = count;
        this.duration = duration;
        this.cause = cause;
    }

    @Override
    @Generated
    public String toString() {
        return activeLabel(activeLabelIndex, activeLabelKey) + isActive()
                + countLabel(countLabelIndex, countLabelKey ^ countLabelKeyMask) + getCount()
                + durationLabel(durationLabelIndex & durationLabelIndexMask, durationLabelKey) + getDuration()
                + causeLabel(causeLabelIndex, causeLabelKey ^ causeLabelKeyMask) + getCause()
                + closingLabel(closingLabelIndex & closingLabelIndexMask, closingLabelKey);
    }

    // string table indices and keys used by toString
    private static long activeLabelKey;
    private static long durationLabelKey;
    private static long closingLabelKey;
    private static long countLabelKey;
    private static long countLabelKeyMask;
    private static long causeLabelKey;
    private static long causeLabelKeyMask;

    private static int activeLabelIndex;
    private static int countLabelIndex;
    private static int durationLabelIndex;
    private static int durationLabelIndexMask;
    private static int causeLabelIndex;
    private static int closingLabelIndex;
    private static int closingLabelIndexMask;

    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static int stringCount;
    private static int encodedCount;
    private static long cipherKey;

    // Looked up by the name "a" from the call site bootstrap
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0xf62362667d220520L;
        key = key ^ 0x3dL;
        if (decryptedCache[idx] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherSetupMessage.decode("", (byte) 28, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((key << (8 * j)) >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    // Links a call site to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StatusReport.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TargetDescriptor.decode("", (byte) 41, 70), StatusReport.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapFailureMessage.decode("", (byte) 41, 70) + name + BootstrapFailureSeparator.decode("", (byte) 41, 65) + type.toString(), e);
        }
    }

    private static void init() {
        try {
            cipherKey = -6198912844954443708L;
            long key = cipherKey ^ 0xf62362667d220520L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) keyBytes[index] = (byte) ((key << (8 * index)) >>> 56);
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int round = 0; round < 1; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = ActiveLabelData.decode("", (byte) 55, 66);
                        encryptedStrings[1] = CountLabelData.decode("", (byte) 55, 68);
                        encryptedStrings[2] = DurationLabelData.decode("", (byte) 55, 68);
                        encryptedStrings[3] = CauseLabelData.decode("", (byte) 55, 68);
                        encryptedStrings[4] = ClosingLabelData.decode("", (byte) 55, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateActiveLabelData.decode("", (byte) 55, 69);
                        encryptedStrings[1] = CauseLabelData.decodeAlternate("", (byte) 55, 67);
                        encryptedStrings[2] = AlternateDurationLabelData.decode("", (byte) 55, 69);
                        encryptedStrings[3] = AlternateCauseLabelData.decode("", (byte) 55, 66);
                        encryptedStrings[4] = AlternateClosingLabelData.decode("", (byte) 55, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = SecondAlternateActiveLabelData.decode("", (byte) 55, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ThirdAlternateActiveLabelData.decode("", (byte) 55, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String activeLabel(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StatusReport.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType labelType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String countLabel(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String durationLabel(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String causeLabel(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String closingLabel(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Holds a linked call site or handle, or the error that linking it failed with
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object o = bootstrapMethod.invokeWithArguments(args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException failed) {
            if (failed.getCause() instanceof LinkageError) return (LinkageError) failed.getCause();
            LinkageError error = new IncompatibleClassChangeError(failed.getMessage());
            if (failed instanceof IllegalAccessException) error = new IllegalAccessError(failed.getMessage());
            if (failed instanceof NoSuchMethodException) error = new NoSuchMethodError(failed.getMessage());
            if (failed instanceof NoSuchFieldException) error = new NoSuchFieldError(failed.getMessage());
            error.initCause(failed.getCause() == null ? failed : failed.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        activeLabelKey = Long.reverse(-7059876913018265707L);
        countLabelIndex = Integer.reverse(Integer.MIN_VALUE);
        countLabelKey = Long.reverse(2451725499988221845L);
        countLabelKeyMask = Long.reverse(-4899916394579099648L);
        durationLabelIndex = Integer.reverse(1073741824);
        durationLabelIndexMask = Integer.reverse(-1);
        durationLabelKey = Long.reverse(-7059876913018265707L);
        causeLabelIndex = Integer.reverse(-1073741824);
        causeLabelKey = Long.reverse(2451725499988221845L);
        causeLabelKeyMask = Long.reverse(-4899916394579099648L);
        closingLabelIndex = Integer.reverse(536870912);
        closingLabelIndexMask = Integer.reverse(-1);
        closingLabelKey = Long.reverse(-7059876913018265707L);
        stringCount = (655360 >>> 81 | 655360 << -81);
        encodedCount = ((160 >>> 5 | 160 << ~5 + 1) & ~0);
        decryptedCache = new String[stringCount];
        encryptedStrings = new String[encodedCount];
        StatusReport.activeLabelIndex = Integer.reverse(0);
        init();
    }
}
