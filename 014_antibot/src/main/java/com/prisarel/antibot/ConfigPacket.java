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

/*
 * The texts used by toString() are kept as Base64-encoded DES ciphertexts
 * (zero IV) in decodedTable; they are decrypted on first use through
 * lazily linked call sites and cached in strings.
 */

@Getter
public class ConfigPacket {

    private static String[] strings;
    private static String[] decodedTable;

    // Looked up by name ("a") from Bootstrap
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        String plaintext;

        if (strings[i] == null) {
            long desKey = key ^     0x28L
                               ^     0x3BA09F930C869C57L;

            Cipher    cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf    = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.reveal("", (byte) 124, 69));
            }

            // Encode 64-bit key to 8-byte big-endian byte array and build DESKeySpec
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            keyBytes[1] = (byte)(desKey >>> 48);
            keyBytes[2] = (byte)(desKey >>> 40);
            keyBytes[3] = (byte)(desKey >>> 32);
            keyBytes[4] = (byte)(desKey >>> 24);
            keyBytes[5] = (byte)(desKey >>> 16);
            keyBytes[6] = (byte)(desKey >>>  8);
            keyBytes[7] = (byte) desKey;

            cipher.init(Cipher.DECRYPT_MODE,
                skf.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));   // IV = 0, 0, 0, 0, 0, 0, 0, 0

            // Ciphertext stored as Base64 in decodedTable; decode here
            byte[] rawCiphertext = Base64.getDecoder().decode(decodedTable[i]);
            plaintext = new String(cipher.doFinal(rawCiphertext), StandardCharsets.UTF_8);

            strings[i] = plaintext;   // cache decrypted string
        } else {
            plaintext = strings[i];
        }

        return plaintext;
    }

    private static Object Bootstrap(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        try {
            return new MutableCallSite(lookup.findStatic(ConfigPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.unpack("", (byte) 32, 68),
                            ConfigPacket.class.getClassLoader())).asType(callSiteType));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefix.resolve("", (byte) 32, 65) + name
                    + LinkErrorText.expand("", (byte) 32, 66) + callSiteType.toString(), e);
        }
    }

    private static       int    tagSeed  = 0x20  >>> 229 | 0x20  << -229;
    private static       int    flagBits = 0x20  >>> 133 | 0x20  << -133;
    private static       int    maskA    = Integer.reverse(1073741824);
    private static       int    maskB    = Integer.reverse(-1073741824);
    private static       int    tableSize;
    private static       int    encodedTableSize = 2048 >>> 105 | 2048 << -105;
    private static       int    fallbackFlags = 0 >>> 252 | 0 << -252;
    private static       int    flagMask = -1 >>> 157 | -1 << -157;
    private static       int    defaultFlagMask = 0 >>> 153 | 0 << -153;
    // Keys passed to the decoding call sites
    private static       long   keyA     = Long.reverse(-617561734732464236L);
    private static       long   keyB     = Long.reverse(-2058713615491022956L);
    private static       long   keyC;
    private static       long   keyD     = Long.reverse(1441151880758558720L);
    private static       long   keyE     = Long.reverse(1441151880758558720L);
    private static       long   keyF;

    static {
        keyF = Long.reverse(-2058713615491022956L);
        keyC = Long.reverse(-617561734732464236L);
        keyB = Long.reverse(-2058713615491022956L);
        keyA = Long.reverse(-617561734732464236L);
        strings = new String[tableSize = 0x2 >>> 159 | 0x2 << -159];
        decodedTable = new String[encodedTableSize];

        initTables();
    }

    private static void initTables() {
        try {
            desKey = 3025757541731645127L;
            final long seed = desKey ^ 0x3BA09F930C869C57L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Build 8-byte big-endian byte array to init DESKeySpec
            long desKey = seed;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            keyBytes[1] = (byte)(desKey >>> 48);
            keyBytes[2] = (byte)(desKey >>> 40);
            keyBytes[3] = (byte)(desKey >>> 32);
            keyBytes[4] = (byte)(desKey >>> 24);
            keyBytes[5] = (byte)(desKey >>> 16);
            keyBytes[6] = (byte)(desKey >>>  8);
            keyBytes[7] = (byte) desKey;
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            for (int i = 0, _end = 1; i < _end; ++i) {
                switch (i) {
                    case 0:
                        decodedTable[0] = LeadingCipherText.decode("", (byte) 120, 67);
                        decodedTable[1] = CodeCipherText.reveal("", (byte) 120, 69);
                        decodedTable[2] = CauseCipherText.decode("", (byte) 120, 67);
                        decodedTable[3] = TrailingCipherText.reveal("", (byte) 120, 69);
                        break;
                    case 1:
                        decodedTable[0] = AlternateLeadingCipherText.decode("", (byte) 120, 67);
                        decodedTable[1] = LinkErrorText.expand("", (byte) 120, 66);
                        decodedTable[2] = AlternateCauseCipherText.decode("", (byte) 120, 67);
                        decodedTable[3] = AlternateTrailingCipherText.reveal("", (byte) 120, 69);
                        break;
                    case 2:
                        decodedTable[0] = FallbackLeadingCipherText.decode("", (byte) 120, 67);
                        break;
                    case 4:
                        decodedTable[0] = AlternateCauseCipherText.unpack("", (byte) 120, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static       long   desKey;

    private final byte[] payload;
    private final int    code;

    @Generated
    public ConfigPacket(byte[] payload, int code, Throwable cause) {
        this.payload = payload;
        this.code = code;
        this.cause = cause;
    }

    public ConfigPacket(byte[] payload, int code) {
        this(payload, code, null);
    }

    public String asText() {
        if (payload == null) {
            return null;
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    public boolean hasFlag() {
        return code != 0
                ? (tagSeed & 1) != 0
                : (fallbackFlags & 1) != 0;
    }

    @Override
    @Generated
    public String toString() {
        return leadingText(defaultFlagMask & flagMask, keyA) + Arrays.toString(getPayload())
                + textBeforeCode(flagBits, keyB ^ keyE) + getCode()
                + textBeforeCause(maskA, keyF ^ keyD) + getCause()
                + trailingText(maskB, keyC);
    }

    private final Throwable cause;

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String leadingText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConfigPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String textBeforeCode(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String textBeforeCause(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String trailingText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each linked call site (or the error from linking it) once
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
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
