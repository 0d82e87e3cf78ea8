package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.AddressFilter;
import com.prisarel.antibot.StringDecoder22;

import java.io.DataOutputStream;
import java.io.IOException;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class CaptchaNbtPayload extends Tag {

    private static long encodedKey;
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static int encryptedLength = 256 >>> 168 | 256 << ~168 + 1;
    private static int cacheLength = Integer.reverse(0x80000000);
    private static int stringIndex = Integer.reverse(0);

    static {
        decryptedCache = new String[cacheLength];
        encryptedStrings = new String[encryptedLength];
        initStrings();
    }

    private static final long seedValue = Long.reverse(-3670711758478098785L);
    private static final long xorMask = Long.reverse(3458764513820540928L);

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            String siteMethod = new String(new byte[]{97}, StandardCharsets.UTF_8);

            String bootstrapDescriptor = StringDecoder22.B("", (byte) 102, 66);
            MethodHandle site = lookup.findStatic(
                    CaptchaNbtPayload.class,
                    siteMethod,
                    MethodType.fromMethodDescriptorString(
                            bootstrapDescriptor,
                            CaptchaNbtPayload.class.getClassLoader()
                    )
            );
            return new MutableCallSite(site.asType(type));
        } catch (Exception e) {
            String bootstrapFailed = StringDecoderI.C("", (byte) 102, 67);
            throw new RuntimeException(bootstrapFailed + name + ConfigTextLookup.A("", (byte) 102, 65) + type.toString(), e);
        }
    }

    @Override
    public String typeName() {
        return invokeSite(stringIndex, seedValue ^ xorMask);
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        write(stream);
    }

    private static int level = Integer.reverse(0);
    private static int enabledFlag = (16777216 >>> 152 | 16777216 << ~152 + 1) & ~0;

    // The bootstrap method looks this method up by its name, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long rotated = seed;
        int rotationOffset = 12;
        rotated ^= rotationOffset;
        long decryptionKey = rotated ^ 0x936e6ed130a5ff38L;
        if (decryptedCache[index] == null) {
            Cipher des;
            SecretKeyFactory desFactory;
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderI2.D("", (byte) 126, 68)
                );
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptionKey << (i * 8) >>> 56);
            }
            SecretKey desKey = desFactory.generateSecret(new DESKeySpec(keyBytes));
            des.init(2,
                    desKey,
                    new IvParameterSpec(new byte[8]));
            String decrypted = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
            decryptedCache[index] = decrypted;
        }
        return decryptedCache[index];
    }

    @Override
    public boolean hasFlagR() {
        return enabledFlag != 0;
    }

    @Override
    public int getTypeId() {
        return level;
    }

    private static void initStrings() {
        try {
            encodedKey = -469490531563409229L;
            long decryptionKey = encodedKey ^ 0x936e6ed130a5ff38L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptionKey << (i * 8) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2,
                    secretKey,
                    new IvParameterSpec(new byte[8]));
            for (int index = 0, step = 1; index < encryptedLength; index += step) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoder8.C("", (byte) 102, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ConfigTextLookup.B("", (byte) 102, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ConfigTextLookup.F("", (byte) 102, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = AddressFilter.A("", (byte) 102, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeSite(int id, long seed) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object boot = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linkage = Linkage.keep(0, boot, null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(CaptchaNbtPayload.class, "",
                        bootstrapType());
                linkage = Linkage.keep(1, h, null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(1, null, Linkage.failure(roe));
            } catch (LinkageError err) {
                linkage = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parts = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parts);
    }

    private static MethodType siteType() {
        Class<?>[] parts = {int.class, long.class};
        return MethodType.methodType(String.class, parts);
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            LinkageError error;

            if (roe.getCause() instanceof LinkageError) {
                error = (LinkageError) roe.getCause();
                return error;
            }

            error = new IncompatibleClassChangeError(roe.getMessage());

            if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
            }

            if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
            }

            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
