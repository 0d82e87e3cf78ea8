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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class JarCopyTask extends TimerTask {

    final AtomicInteger oldC;
    final AtomicBoolean running;
    final long startTime;

    JarCopyTask(AtomicBoolean running, AtomicInteger oldC, long startTime) {
        this.running = running;
        this.oldC = oldC;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        if (running.get()) {
            cancel();
            return;
        }

        int downloadData = oldC.get();
        ConsoleLogger.log(decryptSite0(offset, valueA)
                + DurationFormatter.formatSegment(downloadData, startTime, segmentMode, decryptSite1(offset1 & maskA, seedA))
                + decryptSite2(sizeC, seedB ^ seedC)
                + DurationFormatter.formatCount(CounterMath.decryptString(downloadData, startTime), sizeB)
                + decryptSite3(sizeA, seedD ^ seedE));
    }

    private static int offset = (0 >>> 172 | 0 << -172) & ~0;
    private static long valueA = Long.reverse(-1208414428851502697L);
    private static int segmentMode = Integer.reverse(1275068416);
    private static long seedA = Long.reverse(-1208414428851502697L);
    private static int cacheSize = Integer.reverse(536870912);
    private static long seedB = Long.reverse(809198204210479511L);
    private static long keyBits;
    private static int offset1 = 4096 >>> 236 | 4096 << -236;
    private static int sizeC = Integer.reverse(1073741824);
    private static long seedC = Long.reverse(-2017612633061982208L);
    private static int sizeB = Integer.reverse(1073741824);
    private static int maskA = (-1 >>> 121 | -1 << -121) & ~0;
    private static String[] decryptedCache = new String[cacheSize];
    private static int sizeA = Integer.reverse(-1073741824);
    private static long seedD = Long.reverse(809198204210479511L);
    private static int tableSize = 65536 >>> 78 | 65536 << ~78 + 1;
    private static String[] encryptedTable = new String[tableSize];
    private static long seedE = Long.reverse(-2017612633061982208L);

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // binds the call site to the string decryption method "a"
            return new MutableCallSite(lookup.findStatic(JarCopyTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTexts.unscramble("", (byte) 60, 66),
                            JarCopyTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorTexts.decode("", (byte) 60, 68) + name
                    + BootstrapErrorTexts.reveal("", (byte) 60, 70) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(JarCopyTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(1, null, failure);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String decryptSite0(int key, long invokedynamicVersion) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, invokedynamicVersion);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite1(int key, long invokedynamicVersion) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, invokedynamicVersion);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite2(int key, long invokedynamicVersion) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, invokedynamicVersion);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptSite3(int key, long invokedynamicVersion) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError failure) {
                cache = CallSiteCache.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, invokedynamicVersion);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        long key = seed ^ 0x27L ^ 0xd65329333c53c276L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorTexts.reveal("", (byte) (offset + 115), 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> (8 * (15 + offset - offset)));
            for (int i = offset + 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> (8 * (15 + offset - offset)));
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(
                            Base64.getDecoder().decode(encryptedTable[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initTable() {
        try {
            keyBits = -1620843565555163952L;
            long key = keyBits ^ 0xd65329333c53c276L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[(offset + 8)];
            keyBytes[0] = (byte) (key >>> (8 * (15 + offset - offset)));
            for (int i = offset + (1 + offset - offset); i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int step = 0; step < stages; step++) {
                switch (step) {
                    case 0:
                        encryptedTable[0] = EncodedChunks.unscramble("", (byte) 64, 66);
                        encryptedTable[1] = EncodedParts.reveal("", (byte) 64, 70);
                        encryptedTable[2] = EncodedPieces.decipher("", (byte) 64, 67);
                        encryptedTable[3] = EncodedFragments.unwrap("", (byte) 64, 69);
                        break;
                    case 1:
                        encryptedTable[0] = EncodedSegments.decode("", (byte) 64, 68);
                        encryptedTable[1] = EncodedParts.decipher("", (byte) 64, 67);
                        encryptedTable[2] = EncodedBlocks.unmask("", (byte) 64, 65);
                        encryptedTable[3] = EncodedSlices.unmask("", (byte) 64, 65);
                        break;
                    case 2:
                        encryptedTable[0] = DescriptorTexts.reveal("", (byte) 64, 70);
                        break;
                    case 4:
                        encryptedTable[0] = EncodedShards.unmask("", (byte) 64, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    static {
        initTable();
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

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
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object result = bootstrapHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2
                        || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
