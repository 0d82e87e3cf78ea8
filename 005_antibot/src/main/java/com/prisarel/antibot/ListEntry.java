package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ListEntry {
    @Getter final IpAddress address;
    @Getter @Nullable final String label;
    @Getter final int id;

    @Override
    @Generated
    public String toString() {
        return decodePrefix(prefixKey, prefixMaskA ^ prefixMaskB) + getAddress() + decodeSeparator(separatorKey, separatorMaskA ^ separatorMaskB) + getLabel() + decodeToken(tokenKey, tokenMaskA ^ tokenMaskB) + getId() + decodeSuffix(idKeyA & idKeyB, idSeed);
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mask = 29L;
        seed ^= mask;
        seed ^= 0x5ee611f1156237dL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.decode("", (byte) 14, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(2, key, ivSpec);
            byte[] encoded = Base64.getDecoder().decode(encodedStrings[index]);
            byte[] decoded = cipher.doFinal(encoded);
            decodedStrings[index] = new String(decoded, StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static void initialize() {
        try {
            cipherKey = 4391779532856681159L;
            long seed = cipherKey ^ 0x5ee611f1156237dL;
            String transformation = new String(new byte[0], StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(transformation);
            String algorithm = new String(new byte[0], StandardCharsets.UTF_8);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(2, key, ivSpec);
            byte count = 1;

            for(int round = 0; round < count; ++round) {
                switch(round) {
                    case 0:
                        encodedStrings[0] = ConfigStrings.decode("", (byte) 97, 66);
                        encodedStrings[1] = StringDecoder4.decode("", (byte) 97, 67);
                        encodedStrings[2] = StringDecoderC2.decode("", (byte) 97, 66);
                        encodedStrings[3] = StringDecoder152.decode("", (byte) 97, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderC3.decodeAlternate("", (byte) 97, 69);
                        encodedStrings[1] = StringDecoderE.decode("", (byte) 97, 67);
                        encodedStrings[2] = StringDecoderC3.decode("", (byte) 97, 65);
                        encodedStrings[3] = StringDecoderK.decode("", (byte) 97, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderH.decode("", (byte) 97, 69);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = MessageDecoder.decode("", (byte) 97, 67);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites: binds them to the static method "a".
    private static Object c(Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ListEntry.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder11.decode("", (byte) 5, 65), ListEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder03.decode("", (byte) 5, 68) + name + StringDecoderC2.decode("", (byte) 5, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int idKeyB;
    private static int encodedCount;
    private static int prefixKey;
    private static int decodedCount;
    private static long tokenMaskB;
    private static int separatorKey;
    private static int tokenKey;
    private static long idSeed;
    private static long separatorMaskA;
    private static long cipherKey;
    private static int idKeyA;
    private static long tokenMaskA;
    private static long separatorMaskB;
    private static long prefixMaskB;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long prefixMaskA;

    static {
        prefixKey = 0 >>> 34 | 0 << ~34 + 1;
        prefixMaskA = Long.reverse(-2069681282132127940L);
        prefixMaskB = Long.reverse(-5188146770730811392L);
        separatorKey = Integer.reverse(Integer.MIN_VALUE);
        separatorMaskA = Long.reverse(-2069681282132127940L);
        separatorMaskB = Long.reverse(-5188146770730811392L);
        tokenKey = Integer.reverse(1073741824);
        tokenMaskA = Long.reverse(-2069681282132127940L);
        tokenMaskB = Long.reverse(-5188146770730811392L);
        idKeyA = Integer.reverse(-1073741824);
        idKeyB = (-1 >>> 30 | -1 << -30) & ~0;
        idSeed = Long.reverse(6577230002419224380L);
        decodedCount = Integer.reverse(536870912);
        encodedCount = Integer.reverse(536870912);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initialize();
    }

    // Caches a linked call site or handle per slot, or the linkage error that occurred.
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    private static String decodePrefix(int key, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle callSiteHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ListEntry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSeparator(int key, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeToken(int key, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSuffix(int key, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
