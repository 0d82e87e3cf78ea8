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

public class EncodedText implements LabelProvider {

    private static long secretSeed;
    private final String text;
    private static int encodedSize, linkTag0, linkTag1, cacheSize;
    private static String[] decodedCache, encodedStrings;
    private static long keyHigh, keyLow;

    static {
        linkTag0 = (0 >>> 139 | 0 << -139) & (~0);
        linkTag1 = (65536 >>> 144 | 65536 << -144);
        keyHigh = Long.reverse(5198733879095713468L);
        keyLow = Long.reverse(5198733879095713468L);
        cacheSize = (4 >>> 193 | 4 << (~193 + 1));
        encodedSize = Integer.reverse(0x40000000);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initKeys();
    }

    @Override
    public String getText() {
        return text;
    }

    private static void initKeys() {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        int steps;

        try {
            secretSeed = 4430295749103297545L;
            long key = secretSeed ^ 0x702c8192e2941d40L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int ix = 1; ix < 8; ++ix) {
                keyBytes[ix] = (byte) (key << ix * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            steps = 1;
            // only the first case runs, since steps is 1
            for (int step = 0; step < steps; ++step) {
                switch (step) {
                    case 0: {
                        encodedStrings[0] = KeyedTextDecoder.firstText("", (byte) 111, 70);
                        encodedStrings[1] = ChannelStringsE.firstText("", (byte) 111, 67); break;
                    }
                    case 1: {
                        encodedStrings[0] = ChannelStringsE.secondText("", (byte) 111, 65);
                        encodedStrings[1] = ChannelStringsA.text("", (byte) 111, 69); break;
                    }
                    case 2: {
                        encodedStrings[0] = KeyedTextDecoder.secondText("", (byte) 111, 69); break;
                    }
                    case 4: {
                        encodedStrings[0] = MethodTypeDecoder.text("", (byte) 111, 68); break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Generated
    EncodedText(String text) {
        this.text = text;
    }

    @Override
    @Generated
    public String toString() {
        return decodeFirst(linkTag0, keyHigh) + text + decodeSecond(linkTag1, keyLow);
    }

    // Looked up by the name "a" from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 27L ^ 0x702c8192e2941d40L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelStringsF.text("", (byte) 94, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int ix = 1; ix < 8; ++ix) {
                keyBytes[ix] = (byte) (key << ix * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncodedText.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChannelStringsH.text("", (byte) 46, 66),
                            EncodedText.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ChannelStringsC.text("", (byte) 46, 69) + name
                    + ChannelStringsB.text("", (byte) 46, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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

        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Links lazily through the bootstrap method, then invokes the call site.
    private static String decodeFirst(int tag, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.store(0,
                        Linkage.createSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.store(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(tag, key);
        } catch (Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.store(1,
                        MethodHandles.lookup().findStatic(EncodedText.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.store(1, null, Linkage.toLinkageError(ex));
            } catch (LinkageError error) {
                linkage = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decodeType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String decodeSecond(int tag, long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.store(2,
                        Linkage.createSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.store(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(tag, key);
        } catch (Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }
}
