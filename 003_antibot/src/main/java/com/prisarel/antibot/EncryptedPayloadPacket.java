package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class EncryptedPayloadPacket implements ProtocolEncoder {

    private final String key;
    private final byte[] payload;

    @Override
    public void encode(ByteBuf buf, ProtocolVersion version) {
        ByteBufCodec.writeString(buf, version.isAtLeast(ProtocolVersion.BASELINE)
                && decryptSiteA(bitSelector & mask, keyMain).equals(key) ? decryptSiteB(offset, keyPartA ^ keyPartB) : key);
        buf.writeBytes(payload);
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.PAYLOAD;
    }

    private static String[] stringCache, encodedStrings;
    private static int cacheSize, tableSize;
    private static long cipherKey;
    private static int mask;
    private static long keyPartB;
    private static long keyPartA;
    private static int bitSelector = 0 >>> 53 | 0 << ~53 + 1;
    private static int offset;
    private static long keyMain;

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        Exception e;

        try {
            return new MutableCallSite(lookup.findStatic(EncryptedPayloadPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("", (byte) 11, 68), EncryptedPayloadPacket.class.getClassLoader())).asType(type));
        } catch (Exception debug) {
            e = debug;
        }
        throw new RuntimeException(LinkMessageDecoder.decode("", (byte) 11, 69) + name + TypeMessageDecoder.decode("", (byte) 11, 69) + type.toString(), e);
    }

    // Target of the linked call sites; resolved by name in bootstrap. Decrypts and caches one table entry.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = (seed ^ 93) ^ 0X5b24d6ed9d4acca4L;

        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decodeError("", (byte) 38, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int enc = 1; enc < 8; enc++) {
                keyBytes[enc] = (byte) (derivedKey << (enc * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return stringCache[index];
    }

    // Fills the table of encoded strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            cipherKey = -7583232330951984549L;
            long k = cipherKey ^ 0x5b24d6ed9d4acca4L;

            Cipher catcher;
            SecretKeyFactory keyFactory;
            catcher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (k << (position * 8) >>> 56);
            }

            catcher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );

            for (int step = 0, steps = 1; step < steps; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoder1.decode("", (byte) 41, 0x44);
                        encodedStrings[1] = StringDecoderI2.decode("", (byte) 41, 0x46);
                        break;

                    case 1: {
                        encodedStrings[0] = StringDecoder22.decode("", (byte) 41, 0x41);
                        encodedStrings[1] = AddressFilter.decode("", (byte) 41, 0x45);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder3.decode("", (byte) 41, 0x41);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoder6.decode("", (byte) 41, 0x44);
                        break;
                    }
                    default:
                        break;
                }
            }

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static {
        mask = Integer.reverse(-1);
        keyMain = Long.reverse(6944157098931340137L);
        offset = (2048 >>> 203 | 2048 << -203) & ~0;
        keyPartA = Long.reverse(-2711560502151003287L);
        keyPartB = Long.reverse(-5044031582654955520L);
        cacheSize = Integer.reverse(1073741824);
        tableSize = (8 >>> 194 | 8 << -194) & ~0;
        stringCache = new String[cacheSize];
        encodedStrings = new String[tableSize];
        initStrings();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSiteA(int i, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkError) {
                cache = CallSiteCache.store(0, null, linkError);
            }
        }

        try {
            return (String) ((CallSite) cache.resolve()).getTarget().invokeExact(i, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowCause(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache != null) {
            return (MethodHandle) cache.resolve();
        } else {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(EncryptedPayloadPacket.class, "", bootstrapType());
                cache = CallSiteCache.store(1, target, null);
            } catch (ReflectiveOperationException reflectiveError) {
                cache = CallSiteCache.store(1, null, CallSiteCache.linkFailure(reflectiveError));
            } catch (LinkageError linkError) {
                cache = CallSiteCache.store(1, null, linkError);
            }

            return (MethodHandle) cache.resolve();
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] bootParams = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, bootParams);
    }

    private static MethodType decryptType() {
        Class<?>[] decryptParams = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, decryptParams);
    }

    private static String decryptSiteB(int i, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkError) {
                cache = CallSiteCache.store(2, null, linkError);
            }
        }

        try {
            return (String) ((CallSite) cache.resolve()).getTarget().invokeExact(i, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowCause(thrown);
        }
    }

    // Lazily linked call sites and handles; each slot is set once and keeps either a value or its link error.
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int point, Object csOrMh, LinkageError error) {
            CallSiteCache cache = new CallSiteCache(csOrMh, error);
            cells.compareAndSet(point, null, cache);
            return ((CallSiteCache) cells.get(point));
        }

        Object resolve() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object value = bootstrap.invokeWithArguments(args);
                result = MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return result;
        }

        static LinkageError linkFailure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    err = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(ex.getMessage());
                }

                err.initCause(ex.getCause() == null ? ex : ex.getCause());
                return err;
            }
        }

        static <T extends Throwable> RuntimeException rethrowCause(Throwable t) throws T {
            throw (T) t;
        }
    }
}
