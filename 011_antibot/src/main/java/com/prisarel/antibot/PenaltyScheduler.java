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
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PenaltyScheduler {

    private final AtomicLong hitCounter = new AtomicLong();
    private String hitReport;

    private final AtomicLong missCounter = new AtomicLong();
    private String missReport;

    public PenaltyScheduler() {}

    public void addHits(long count) {
        if (count != 0) hitCounter.accumulateAndGet(count, sumOperator);
    }

    // ─── static fields ───
    private static final LongBinaryOperator sumOperator = Long::sum;
    private static int encodedCount = Integer.reverse(1073741824);
    private static int stringCacheSize = Integer.reverse(1073741824);
    private static String[] decodedCache = new String[stringCacheSize];

    public void addMisses(long count) {
        if (count != 0) missCounter.getAndAccumulate(count, sumOperator);
    }

    private static long cipherKey;
    private static String[] encodedStrings = new String[encodedCount];

    private static void initEncodedStrings() {
        try {
            cipherKey = 6092079707878524394L;
            long dk = cipherKey ^ 0xcae62448907823bfL;
            Cipher dc = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory dk2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] dkb = new byte[8];
            dkb[0] = (byte)(dk >>> 56);
            for (int _i = 1; _i < 8; _i++) { int _s = _i * 8; dkb[_i] = (byte)(dk << _s >>> 56); }
            dc.init(Cipher.DECRYPT_MODE, dk2.generateSecret(new DESKeySpec(dkb)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int _k = 0; _k < passes; _k++) {
                switch (_k) {
                    case 0: { encodedStrings[0] = ChannelDecoder.decode("", (byte) 61, 66); encodedStrings[1] = StringDecoderD2.decode("", (byte) 61, 65); } break;
                    case 1: { encodedStrings[0] = CipherDecoder.decode("", (byte) 61, 70); encodedStrings[1] = LiteralDecoderFive.decode("", (byte) 61, 69); } break;
                    case 2: { encodedStrings[0] = CipherDecoder.decode("", (byte) 61, 70); } break;
                    case 4: { encodedStrings[0] = MessageTextL.decode("", (byte) 61, 65); } break;
                    default: break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static int mask;

    // Bootstrap: links the call site to the static method named "a".
    private static Object bs(MethodHandles.Lookup lk, String csName, java.lang.invoke.MethodType csType) {
        try {
            String implMethodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            String implDesc = ErrorMessageDecoder.decode("", (byte) 57, 69);
            final MethodType mt = MethodType.fromMethodDescriptorString(implDesc, PenaltyScheduler.class.getClassLoader());
            MethodHandle handle = lk.findStatic(PenaltyScheduler.class, implMethodName, mt);

            handle = handle.asType(csType);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            throw new RuntimeException(ErrorDecoder2.decode("", (byte) 57, 65) + csName + StringDecoderD.decode("", (byte) 57, 65) + csType.toString(), e);
        }
    }

    static {
        mask = (-1 >>> 114 | -1 << ~114 + 1) & ~0;
        initEncodedStrings();
    }

    // Looked up by name from the bootstrap method; decrypts and caches an entry.
    private static String a(int entryIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long dk = key ^ 0x4bL ^ 0xcae62448907823bfL;
        if (decodedCache[entryIndex] == null) {
            Cipher dc = null;
            SecretKeyFactory dk2 = null;
            try {
                dc = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                dk2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) { throw new RuntimeException(StringDecoderL.decode("", (byte) 3, 70)); }
            byte[] dkb = new byte[8];
            dkb[0] = (byte)(dk >>> 56);
            for (int _i = 1; _i < 8; _i++) { int _s = _i * 8; dkb[_i] = (byte)(dk << _s >>> 56); }
            dc.init(Cipher.DECRYPT_MODE, dk2.generateSecret(new DESKeySpec(dkb)), new IvParameterSpec(new byte[8]));
            decodedCache[entryIndex] = new String(dc.doFinal(Base64.getDecoder().decode(encodedStrings[entryIndex])), StandardCharsets.UTF_8);
        }
        return decodedCache[entryIndex];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        @SuppressWarnings("unchecked")
        T checked = (T) thrown;
        throw checked;
    }

    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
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

        static Object site(MethodHandle method, Object... arguments) {
            try {
                Object result = method.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle method, Object... arguments) {
            try {
                if (method.type().parameterCount() < 2
                        || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> failureType = (Class<?>) arguments[2];
                return MethodHandles.identity(failureType)
                        .invoke(method.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError linkage =
                    new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(cause.getMessage());
            }
            linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            @SuppressWarnings("unchecked")
            T checked = (T) failure;
            throw checked;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(
                        PenaltyScheduler.class, "", bsMT());
                cached = CallSiteLinkage.keep(1, target, null);
            } catch (ReflectiveOperationException failure) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                cached = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static java.lang.invoke.MethodType bsMT() {
        return java.lang.invoke.MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class);
    }

    private static MethodType callSiteMT() {
        return java.lang.invoke.MethodType.methodType(String.class, int.class, long.class);
    }

    private static String invokeHitFormat(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                Object value = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", callSiteMT());
                cached = CallSiteLinkage.keep(0, value, null);
            } catch (LinkageError failure) {
                cached = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String invokeMissFormat(int arg0, long arg1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                Object value = CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", callSiteMT());
                cached = CallSiteLinkage.keep(2, value, null);
            } catch (LinkageError failure) {
                cached = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static int hitMaskA = Integer.reverse(0);
    private static int hitMaskB = Integer.reverse(-1);
    private static long hitSeed = Long.reverse(-8817785519370481366L);
    private static int missMask = Integer.reverse(Integer.MIN_VALUE);
    private static long missSeed = Long.reverse(-8817785519370481366L);

    public String getHitReport() {
        return hitReport;
    }

    public String getMissReport() {
        return missReport;
    }

    public AtomicLong getHitCounter() {
        return hitCounter;
    }

    public AtomicLong getMissCounter() {
        return missCounter;
    }

    public void buildReports() {
        hitReport = TimeFormatter.formatBytes(hitCounter.getAndSet(0)) + invokeHitFormat(hitMaskA & hitMaskB, hitSeed);
        missReport = TimeFormatter.formatBytes(missCounter.getAndSet(0)) + invokeMissFormat(missMask & mask, missSeed);
    }
}
