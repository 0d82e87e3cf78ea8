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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CounterReporter {

    private static String[] decryptedStrings;
    private static int encryptedCount;
    private final AtomicLong secondaryCounter;
    private String primaryReport;
    private static long secondaryKey;
    private static int primaryIndex = (0 >>> +'\n' | 0 << -10) & ~0;
    private static long keySeed;
    private String secondaryReport;
    private static long primaryKeyPart = Long.reverse(4529878784385324623L);
    private static long primaryKeyMask = Long.reverse(-6196953087261802496L);
    private static int secondaryIndexBits = (262144 >>> 210) | (262144 << (~210 + 1));
    private static String[] encryptedStrings;
    private final AtomicLong primaryCounter = new AtomicLong();
    private static final LongBinaryOperator sumOperator = (a, b) -> a + b;
    private static int secondaryIndexMask = Integer.reverse(-1);
    private static int decryptedCount;

    public AtomicLong getPrimaryCounter() {
        return primaryCounter;
    }

    public CounterReporter() {
        this.secondaryCounter = new AtomicLong();
    }

    public void refresh() {
        this.primaryReport = SizeFormatter.formatBytes(primaryCounter.getAndSet(0L)) + linkedCall0(primaryIndex, primaryKeyPart ^ primaryKeyMask);
        this.secondaryReport = SizeFormatter.formatBytes(secondaryCounter.getAndSet(0L)) + linkedCall1(secondaryIndexBits & secondaryIndexMask, secondaryKey);
    }

    public AtomicLong getSecondaryCounter() {
        return secondaryCounter;
    }

    public void addPrimary(long amount) {
        if (amount != 0L) {
            primaryCounter.accumulateAndGet(amount, sumOperator);
        }
    }

    // Bootstrap for the call sites below: binds them to the static method named "a".
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String s, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(CounterReporter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorE2.decode("", (byte)69, 67), CounterReporter.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(CipherMessages.decode("", (byte)69, 68) + s + BootstrapMessages.decode("", (byte)69, 66) + mt.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            keySeed = -979045489502930052L;
            long key = keySeed ^ +0xa325d2ce43288766L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[0x8]));
            int count = 1;

            for(int index = 0; index < count; ++index) {
                switch(index) {
                    case 0:
                        encryptedStrings[0] = StringDecoder15.decode("", (byte)98, 68);
                        encryptedStrings[1] = StringDecoder14.decode("", (byte)98, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = PipelineHelper.decode("", (byte)98, 65);
                        encryptedStrings[1] = StringDecoderJ.decode("", (byte)98, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder1.decode("", (byte)98, 67);
                        break;
                    default:
                        if (index == 4) {
                            encryptedStrings[0] = StringDecoder08.decode("", (byte)98, 67);
                        }
                }
            }


        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; linked by name from bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ +0x55L ^ +0xa325d2ce43288766L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder102.decode("", (byte)50, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> +0x38);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> +0x38);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[0x8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    public String getSecondaryReport() {
        return secondaryReport;
    }

    public String getPrimaryReport() {
        return primaryReport;
    }

    public void addSecondary(long amount) {
        if (amount != 0L) {
            secondaryCounter.getAndAccumulate(amount, sumOperator);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String linkedCall0(int p1, long p2) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(0, null, failure);
            }
        }

        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CounterReporter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(1, null, failure);
            }
        }

        return (MethodHandle)cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedCall1(int p1, long p2) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(2, null, failure);
            }
        }

        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        secondaryKey = Long.reverse(-7719912202062424497L);
        decryptedCount = Integer.reverse(1073741824);
        encryptedCount = (0x10000000 >>> +0x1b) | (0x10000000 << -27);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteCache(value, error));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)result).getTarget().type().equals(arguments[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    }
                    throw new BootstrapMethodError();
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
