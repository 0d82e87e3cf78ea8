package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

public class SignatureVerifier {

    private static int encodedCount;
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private final String prefix;
    private static int prefixSrcOffset;

    private static int saltOffset;
    private static int prefixDestOffset;

    private static int zeroIndex = Integer.reverse(0);
    private static int dataOffset;
    private static int cacheCapacity;

    private static long secretLow;
    private static long secretHigh;
    private static long keySeed;

    static {
        secretLow = Long.reverse(5587125684694200245L);
        secretHigh = Long.reverse(-7061644215716937728L);
        dataOffset = (123 >>> 224 | 123 << ~224 + 1) & ~0;
        saltOffset = Integer.reverse(167772160);
        prefixSrcOffset = Integer.reverse(0);
        prefixDestOffset = (0 >>> 4 | 0 << -4) & ~0;
        bodyOffset = (0 >>> 13 | 0 << ~13 + 1) & ~0;
        bodyDestOffset = (0 >>> 12 | 0 << -12) & ~0;
        suffixSrcOffset = 0 >>> 13 | 0 << ~13 + 1;
        cacheCapacity = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = (1024 >>> 74 | 1024 << -74) & ~0;
        decodedStrings = new String[cacheCapacity];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    private static int bodyOffset;
    private static int bodyDestOffset;

    private static int suffixSrcOffset;

    private final String suffix;

    public boolean verify(JSONObject payload, String salt, byte[] body) {
        String providedSignature = payload.getString(invokeDecrypt(zeroIndex, secretLow ^ secretHigh));

        String nickname = (char) dataOffset + salt.substring(saltOffset);
        byte[] nicknameBytes = nickname.getBytes(StandardCharsets.UTF_8);
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBytes = suffix.getBytes(StandardCharsets.UTF_8);

        byte[] combined = new byte[prefixBytes.length + body.length + nicknameBytes.length + suffixBytes.length];
        System.arraycopy(prefixBytes, prefixSrcOffset, combined, prefixDestOffset, prefixBytes.length);
        System.arraycopy(body, bodyOffset, combined, prefixBytes.length, body.length);
        System.arraycopy(nicknameBytes, bodyDestOffset, combined, prefixBytes.length + body.length, nicknameBytes.length);
        System.arraycopy(suffixBytes, suffixSrcOffset, combined, prefixBytes.length + body.length + nicknameBytes.length, suffixBytes.length);

        return SignatureHash.instance.compute(combined).equals(providedSignature);
    }

    private static void loadEncodedStrings() {
        try {
            keySeed = -5911794838190255694L;
            long key = keySeed ^ 0x5676d2c46fedeb9fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // the DES key is the long's eight bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringCodec.decode("", (byte) 117, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringMask.restore("", (byte) 117, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringTable.decode("", (byte) 117, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringCodec.unmask("", (byte) 117, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // links the call site to this class's static method named "a"
    private static Object bootstrap(MethodHandles.Lookup callerClass, String rawMethodName, MethodType invokedType) {
        try {
            return new MutableCallSite(
                    callerClass.findStatic(SignatureVerifier.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorCodec.unmask("", (byte) 2, 65),
                                    SignatureVerifier.class.getClassLoader()))
                            .asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(MessageCodec.expand("", (byte) 2, 67) + rawMethodName
                    + MessageCodec.restore("", (byte) 2, 68) + invokedType.toString(), e);
        }
    }

    @Generated
    public String getPrefix() {
        return this.prefix;
    }

    // decrypts the string at the index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x79L ^ 0x5676d2c46fedeb9fL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorCodec.reveal("", (byte) 26, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Generated
    public String getSuffix() {
        return this.suffix;
    }

    @Generated
    public SignatureVerifier(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    // resolves the call site through the bootstrap method on first use
    private static String invokeDecrypt(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapStatic(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapStatic() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup()
                                .findStatic(SignatureVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
