package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.Version;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NettyVersionInfo {

    private static long initKey;
    private static String[] decodedStrings;
    private static String[] decryptedStrings;
    private static long versionKey = Long.reverse(-1225276667280673738L);
    private static int versionIndex = 3;
    private static int decryptedCount = 6;
    private static int decodedCount = 6;
    private static long logKeyA = Long.reverse(3530524539222570038L);
    private static long logKeyB = Long.reverse(-2449958197289549824L);
    private static int logIndex = 4;
    private static long fallbackKey = Long.reverse(-1225276667280673738L);
    private static int fallbackIndexA = 5;
    private static int fallbackIndexB = -1;
    private static int parsedPatchIndex = (int) 2L;
    private static int parsedMinorIndex = (int) 1L;
    private static int parsedMajorIndex = (int) 0L;
    private static int outSize = (int) 3L;
    private static long prefixKeyA = Long.reverse(3530524539222570038L);
    private static long prefixKeyB = Long.reverse(-2449958197289549824L);
    private static int prefixIndex = 2;
    private static int minLength = (int) 3L;
    private static int splitPatchIndex = (int) 2L;
    private static int splitMinorIndex = (int) 1L;
    private static int splitMajorIndex = (int) 0L;
    private static long separatorKey = Long.reverse(-1225276667280673738L);
    private static int separatorIndex = 1;
    private static int defaultPatch = (int) 0L;
    private static int outPatchIndex = (int) 2L;
    private static int defaultMinor = (int) 0L;
    private static int outMinorIndex = (int) 1L;
    private static int defaultMajor = (int) 4L;
    private static int outMajorIndex = (int) 0L;
    private static int arraySize = (int) 3L;
    private static long sentinelKey = Long.reverse(-1225276667280673738L);
    private static int sentinelIndex = 0;
    private static int nullFlag = (int) 0L;
    private static int checkFlagA = (int) 0L;
    private static int checkBoundA = (int) 4L;
    private static int checkIndexD = (int) 1L;
    private static int checkIndexB = (int) 0L;
    private static int checkBoundB = (int) 4L;
    private static int checkFlagB = (int) 1L;
    private static int checkIndexA = (int) 0L;
    private static int checkIndexC = (int) 1L;
    private static int checkBoundC = (int) 1L;
    private static int checkFlagC = (int) 1L;
    private static int checkValueD = (int) 1L;
    private static int checkIndexE = (int) 2L;
    private static int checkBoundE = (int) 49L;
    private static int falseFlagY = (int) 0L;
    private static int trueFlagY = (int) 1L;
    private static int checkIndexF = (int) 0L;
    private static int checkValueF = (int) 4L;
    private static int checkIndexG = (int) 1L;
    private static int checkBoundG = (int) 1L;
    private static int checkIndexH = (int) 2L;
    private static int checkBoundH = (int) 35L;
    private static int checkFalseFlag = (int) 0L;
    private static int checkTrueFlag = (int) 1L;
    private static final String versionInfo;
    private static final ByteBufAllocator allocator;

    // True for Netty 4.0.x below 4.0.35
    public static boolean isNettyEnabled() {
        int[] v = parseVersionNumbers();
        return v != null && v[checkIndexF] == checkValueF && v[checkIndexG] < checkBoundG && v[checkIndexH] < checkBoundH ? (trueFlagY & 1) != 0 : (falseFlagY & 1) != 0;
    }

    public static String getVersionInfo() {
        return versionInfo;
    }

    private static void initStrings() {
        try {
            initKey = 7794768775912324876L;
            byte[] keyBytes = new byte[8];
            long keyMask = initKey ^ 0xbf1e6225763ef4f7L;
            int index = 1;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyBytes[0] = (byte) (keyMask >>> 56);
            for (; index < 8; ++index) {
                keyBytes[index] = (byte) ((keyMask << index * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int next = 1;
            index = 0;
decodeLoop:
            for (; index < next; ++index) {
                switch (index) {
                    case 0: {
                        decodedStrings[0] = StringDecoderB.reveal("", (byte) 105, 70);
                        decodedStrings[1] = Cipher2.decode("", (byte) 105, 65);
                        decodedStrings[2] = ByteStringDecoder.unmask("", (byte) 105, 69);
                        decodedStrings[3] = Cipher17.unmask("", (byte) 105, 69);
                        decodedStrings[4] = ByteStringDecoder.reveal("", (byte) 105, 70);
                        decodedStrings[5] = Cipher3.decrypt("", (byte) 105, 66);
                        continue decodeLoop;
                    }
                    case 1: {
                        decodedStrings[0] = Cipher8.decode("", (byte) 105, 65);
                        decodedStrings[1] = Cipher7.decipher("", (byte) 105, 67);
                        decodedStrings[2] = Cipher22.decipher("", (byte) 105, 67);
                        decodedStrings[3] = Cipher16.unmask("", (byte) 105, 69);
                        decodedStrings[4] = Cipher8.decipher("", (byte) 105, 67);
                        decodedStrings[5] = Cipher3.unscramble("", (byte) 105, 68);
                        continue decodeLoop;
                    }
                    case 2: {
                        decodedStrings[0] = Cipher24.unmask("", (byte) 105, 69);
                        continue;
                    }
                    case 4: {
                        decodedStrings[0] = Cipher5.decode("", (byte) 105, 65);
                        continue;
                    }
                }
                continue;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static ByteBufAllocator getAllocator() {
        return allocator;
    }

    // Parses major, minor and patch of the detected Netty version
    @Nullable
    public static int[] parseVersionNumbers() {
        if (versionInfo != null) {
            if (linkedString3(sentinelIndex, sentinelKey).equals(versionInfo)) {
                int[] array = new int[arraySize];
                array[outMajorIndex] = defaultMajor;
                array[outMinorIndex] = defaultMinor;
                array[outPatchIndex] = defaultPatch;
                return array;
            } else {
                String[] parts = versionInfo.split(linkedString4(separatorIndex, separatorKey));
                if (parts.length >= minLength) {
                    Integer major = Numbers.parseInteger(parts[(int) splitMajorIndex]);
                    Integer minor = Numbers.parseInteger(parts[(int) splitMinorIndex]);
                    Integer patch = Numbers.parseInteger(parts[(int) splitPatchIndex]);
                    if (major != null && minor != null && patch != null) {
                        int[] array = new int[outSize];
                        array[(int) parsedMajorIndex] = major;
                        array[(int) parsedMinorIndex] = minor;
                        array[(int) parsedPatchIndex] = patch;
                        return array;
                    } else {
                        ActionLog.error(linkedString5(prefixIndex, prefixKeyA ^ prefixKeyB) + versionInfo);
                    }
                }
            }
        }
        return null;
    }

    // True for Netty versions older than 4.1.49
    public static boolean isVersionMatched() {
        int[] array = parseVersionNumbers();
        if (array == null) {
            return nullFlag != 0;
        } else if (array[checkIndexA] > checkBoundA) {
            return checkFlagA != 0;
        } else if (array[checkIndexB] < checkBoundB) {
            return checkFlagB != 0;
        } else {
            return array[checkIndexC] < checkBoundC ? checkFlagC != 0 : array[checkIndexD] == checkValueD && array[checkIndexE] < checkBoundE ? (checkTrueFlag & 1) != 0 : (checkFalseFlag & 1) != 0;
        }
    }

    // Links the string call sites to a(int, long)
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle concat = lookup.findStatic(NettyVersionInfo.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher13.decipher("", (byte) 85, 67), NettyVersionInfo.class.getClassLoader()));
            CallSite callsite = new MutableCallSite(concat.asType(type));
            return callsite;
        } catch (Exception e) {
            throw new RuntimeException(Cipher3.decode("", (byte) 85, 65) + name + Cipher17.decode("", (byte) 85, 65) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long offset) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyMask = offset ^ 0x7bL;
        keyMask ^= 0xbf1e6225763ef4f7L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher24.decipher("", (byte) 79, 67));
            }
            int index2 = 1;
            byte[] decodedBytes = new byte[8];
            decodedBytes[0] = (byte) (keyMask >>> 56);
            for (; index2 < 8; ++index2) {
                decodedBytes[index2] = (byte) ((keyMask << index2 * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(decodedBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkedString0(int index, long offset) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                MethodHandle target = bootstrapHandle();
                Object result = Linkage.createCallSite(target, MethodHandles.lookup(), "", stringCallType());
                link = Linkage.store(0, result, null);
            } catch (LinkageError error) {
                link = Linkage.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, offset);
        } catch (Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(NettyVersionInfo.class, "", bootstrapType());
                link = Linkage.store(1, mh, null);
            } catch (ReflectiveOperationException e) {
                LinkageError error = Linkage.toLinkageError(e);
                link = Linkage.store(1, null, error);
            } catch (LinkageError error) {
                link = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType stringCallType() {
        Class<?>[] classes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    private static String linkedString1(int index, long offset) {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                MethodHandle target = bootstrapHandle();
                Object result = Linkage.createCallSite(target, MethodHandles.lookup(), "", stringCallType());
                link = Linkage.store(2, result, null);
            } catch (LinkageError error) {
                link = Linkage.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, offset);
        } catch (Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    private static String linkedString2(int index, long offset) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                MethodHandle target = bootstrapHandle();
                Object result = Linkage.createCallSite(target, MethodHandles.lookup(), "", stringCallType());
                link = Linkage.store(3, result, null);
            } catch (LinkageError error) {
                link = Linkage.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, offset);
        } catch (Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    private static String linkedString3(int index, long offset) {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                MethodHandle target = bootstrapHandle();
                Object result = Linkage.createCallSite(target, MethodHandles.lookup(), "", stringCallType());
                link = Linkage.store(4, result, null);
            } catch (LinkageError error) {
                link = Linkage.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, offset);
        } catch (Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    private static String linkedString4(int index, long offset) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                MethodHandle target = bootstrapHandle();
                Object result = Linkage.createCallSite(target, MethodHandles.lookup(), "", stringCallType());
                link = Linkage.store(5, result, null);
            } catch (LinkageError error) {
                link = Linkage.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, offset);
        } catch (Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    private static String linkedString5(int index, long offset) {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                MethodHandle target = bootstrapHandle();
                Object result = Linkage.createCallSite(target, MethodHandles.lookup(), "", stringCallType());
                link = Linkage.store(6, result, null);
            } catch (LinkageError error) {
                link = Linkage.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, offset);
        } catch (Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createCallSite(MethodHandle target, Object... args) {
            try {
                Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        decryptedStrings = new String[decryptedCount];
        decodedStrings = new String[decodedCount];
        initStrings();
        String version;
        try {
            Map<String, Version> map = Version.identify(Version.class.getClassLoader());
            version = !map.isEmpty() ? map.values().iterator().next().artifactVersion() : linkedString0(versionIndex, versionKey);
        } catch (NoClassDefFoundError e) {
            ActionLog.warn(linkedString1(logIndex, logKeyA ^ logKeyB));
            version = linkedString2(fallbackIndexA & fallbackIndexB, fallbackKey);
        }
        versionInfo = version;
        ByteBufAllocator temp;
        try {
            temp = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError e) {
            // Fall back to the allocator of an unpooled buffer
            ByteBuf buf = Unpooled.buffer();
            temp = buf.alloc();
            buf.release();
        }
        allocator = temp;
    }
}
