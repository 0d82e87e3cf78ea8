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
import java.util.Arrays;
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
public class ProbeResponse {

    private final byte[] payload;
    private final int flags;
    private final Throwable cause;

    private static int flagBits = Integer.rotateRight(Integer.MIN_VALUE, 127);
    private static int defaultFlags;
    private static int labelIndexA;
    private static int labelIndexMask;
    private static long stringKeyA;
    private static int labelIndexB;
    private static long stringKeyB;
    private static int labelIndexC;
    private static long stringKeyC;
    private static int labelIndexD;
    private static long dataKeyHigh;
    private static long cipherMask;
    private static int plainCacheSize;
    private static int encryptedCacheSize;
    private static String[] plainCache;
    private static String[] encryptedStrings;
    private static long cipherKey;

    static {
        defaultFlags = Integer.reverse(0);
        labelIndexA = 0 >>> 148 | 0 << ~148 + 1;
        labelIndexMask = -1 >>> 89 | -1 << ~89 + 1;
        stringKeyA = Long.reverse(2322334283540389720L);
        labelIndexB = Integer.reverse(Integer.MIN_VALUE);
        stringKeyB = Long.reverse(2322334283540389720L);
        labelIndexC = Integer.reverse(1073741824);
        stringKeyC = Long.reverse(2322334283540389720L);
        labelIndexD = 98304 >>> 111 | 98304 << -111;
        dataKeyHigh = Long.reverse(8231056994650480472L);
        cipherMask = Long.reverse(5908722711110090752L);
        plainCacheSize = 524288 >>> 113 | 524288 << ~113 + 1;
        encryptedCacheSize = (4096 >>> 138 | 4096 << ~138 + 1) & ~0;
        plainCache = new String[plainCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        loadEncryptedStrings();
    }

    public ProbeResponse(byte[] payload, int flags) {
        this(payload, flags, null);
    }

    public ProbeResponse(byte[] payload, int flags, Throwable cause) {
        this.payload = payload;
        this.flags = flags;
        this.cause = cause;
    }

    @Override
    @Generated
    public String toString() {
        return callString0(labelIndexA & labelIndexMask, stringKeyA) + Arrays.toString(getPayload())
                + callString1(labelIndexB, stringKeyB) + getFlags()
                + callString2(labelIndexC, stringKeyC) + getCause()
                + callString3(labelIndexD, dataKeyHigh ^ cipherMask);
    }

    public String asString() {
        if (payload == null) {
            return null;
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    public boolean isFlagged() {
        return this.flags != 0 ? (flagBits & 1) != 0 : (defaultFlags & 1) != 0;
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadEncryptedStrings() {
        try {
            cipherKey = 1944222569937329230L;
            long key = cipherKey ^ 0xf4cc446a319544a7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(bytes);
            IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), paramSpec);
            final int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0: encryptedStrings[0] = EncodedStringTable7.decode("", (byte) 110, 69); encryptedStrings[1] = EncodedStringTable3.text("", (byte) 110, 70); encryptedStrings[2] = EncodedStringsL.fetch("", (byte) 110, 67); encryptedStrings[3] = EncodedStringsL.fetch("", (byte) 110, 67); break;
                    case 1: encryptedStrings[0] = EncodedStringTable4.lookup("", (byte) 110, 66); encryptedStrings[1] = EncodedStringTable11.read("", (byte) 110, 68); encryptedStrings[2] = DescriptorDecoder3.text("", (byte) 110, 70); encryptedStrings[3] = EncodedStringTable4.text("", (byte) 110, 70); break;
                    case 2: encryptedStrings[0] = EncodedStringsK.decode("", (byte) 110, 69); break;
                    case 4: encryptedStrings[0] = EncodedStringTable5.read("", (byte) 110, 68); break;
                    default: break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches one entry of the string table.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x4aL;
        key = key ^ 0xf4cc446a319544a7L;
        if (plainCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(PoolTexts.text("", (byte) 113, 70));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte)(key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(bytes);
            IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), paramSpec);
            plainCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return plainCache[index];
    }

    // Links a call site to the string decryptor a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup
                    .findStatic(
                            ProbeResponse.class,
                            new String(new byte[]{0x61}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(ChannelIdentifierFactory.resolve("", (byte) 53, 65), ProbeResponse.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderI.text("", (byte) 53, 70) + name + EncodedStringTable7.lookup("", (byte) 53, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callString0(int index, long key) {
        CallSiteCache loadedValue = CallSiteCache.cells.get(0);
        if (loadedValue == null) {
            try {
                loadedValue = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                loadedValue = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)loadedValue.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache handle;
        if ((handle = CallSiteCache.cells.get(1)) != null) {
            return (MethodHandle)handle.get();
        }
        try {
            handle = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ProbeResponse.class, "", bootstrapType()), null);
        }
        catch (ReflectiveOperationException error) {
            handle = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
        }
        catch (LinkageError error) {
            handle = CallSiteCache.keep(1, null, error);
        }
        return (MethodHandle)handle.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] lookupTypeArray$ = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, lookupTypeArray$);
    }

    private static MethodType stringSiteType() {
        final Class<?>[] lookupTypeArray$ = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, lookupTypeArray$);
    }

    private static String callString1(int index, long key) {
        CallSiteCache loadedValue = CallSiteCache.cells.get(2);
        if (loadedValue == null) {
            try {
                loadedValue = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                loadedValue = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)loadedValue.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String callString2(int index, long key) {
        CallSiteCache loadedValue = CallSiteCache.cells.get(3);
        if (loadedValue == null) {
            try {
                loadedValue = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                loadedValue = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)loadedValue.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String callString3(int index, long key) {
        CallSiteCache loadedValue = CallSiteCache.cells.get(4);
        if (loadedValue == null) {
            try {
                loadedValue = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                loadedValue = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)loadedValue.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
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

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

}
