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

public class EncodedPayload {
    private final byte[] payload;
    private static long keyJ;
    private static long maskC;
    private static long maskG;
    private static int keyE;
    private static long maskI;
    private static int cipherKey;
    private static long keyD;
    private static int seedH;
    private static int maskM;
    private static int seedN;
    private static String[] encryptedStrings;
    private final Throwable failure;
    private static long keyL;
    private static String[] decodedStrings;
    private final int code;
    private static int defaultFlags;
    private static int keyK;
    private static long maskF;
    private static int cause = Integer.reverse(Integer.MIN_VALUE);

    static {
        defaultFlags = (0 >>> 44 | 0 << ~44 + 1) & ~0;
        cipherKey = Integer.reverse(0);
        keyD = Long.reverse(-2380271932975618771L);
        keyE = 524288 >>> 243 | 524288 << ~243 + 1;
        maskF = Long.reverse(1654953333148345645L);
        maskG = Long.reverse(-4035225266123964416L);
        seedH = Integer.reverse(1073741824);
        maskI = Long.reverse(1654953333148345645L);
        keyJ = Long.reverse(-4035225266123964416L);
        keyK = Integer.reverse(-1073741824);
        keyL = Long.reverse(-2380271932975618771L);
        maskM = Integer.reverse(536870912);
        seedN = (8388608 >>> 181 | 8388608 << -181) & ~0;
        decodedStrings = new String[maskM];
        encryptedStrings = new String[seedN];
        initStrings();
    }

    public boolean hasFlag() {
        return code != 0 ? (cause & 1) != 0 : (defaultFlags & 1) != 0;
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long key = seed ^ 0x13L ^ 0xb9594a63e385778dL;
        if (decodedStrings[index] == null) {
            final Cipher decryptCipher;
            final SecretKeyFactory keyFactory;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherMessages.decode("", (byte) 52, 69));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            decryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Generated
    public int getCode() {
        return code;
    }

    @Override
    @Generated
    public String toString() {
        return concat0(cipherKey, keyD) + Arrays.toString(getPayload()) + concat1(keyE, maskF ^ maskG) + getCode()
                + concat2(seedH, maskI ^ keyJ) + getFailure() + concat3(keyK, keyL);
    }

    @Generated
    public Throwable getFailure() {
        return failure;
    }

    public String payloadAsString() {
        if (payload == null) {
            return null;
        }

        return new String(payload, StandardCharsets.UTF_8);
    }

    // Call-site bootstrap that links to the static method named "a".
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncodedPayload.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.reveal("", (byte) 64, 70),
                            EncodedPayload.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkMessages.reveal("", (byte) 64, 70) + name
                    + LinkSeparators.decipher("", (byte) 64, 67) + type.toString(), ex);
        }
    }

    @Generated
    public EncodedPayload(byte[] payload, int code, Throwable failure) {
        this.payload = payload;
        this.code = code;
        this.failure = failure;
    }

    // Derives the DES key and fills the encrypted string table.
    private static void initStrings() {
        try {
            maskC = -5429119709456240792L;
            final long key = maskC ^ 0xb9594a63e385778dL;
            final Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            decryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        encryptedStrings[0] = EncodedPool.decode("", (byte) 12, 69);
                        encryptedStrings[1] = PackedPool.unmask("", (byte) 12, 66);
                        encryptedStrings[2] = SealedPool.unmask("", (byte) 12, 66);
                        encryptedStrings[3] = StoredPool.decipher("", (byte) 12, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ReservePool.reveal("", (byte) 12, 70);
                        encryptedStrings[1] = DescriptorStrings.decode("", (byte) 12, 69);
                        encryptedStrings[2] = HiddenPool.decipher("", (byte) 12, 67);
                        encryptedStrings[3] = BackupPool.decipher("", (byte) 12, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = SealedPool.reveal("", (byte) 12, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = SparePool.unscramble("", (byte) 12, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable ex) {
            throw rethrow(ex);
        }
    }

    @Generated
    public byte[] getPayload() {
        return payload;
    }

    public EncodedPayload(byte[] payload, int code) {
        this(payload, code, null);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String concat0(int p, long p1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        1, MethodHandles.lookup().findStatic(EncodedPayload.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] cls = new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class,
        };
        return MethodType.methodType(Object.class, cls);
    }

    private static MethodType concatType() {
        final Class<?>[] cls = new Class<?>[] { int.class, long.class, };
        return MethodType.methodType(String.class, cls);
    }

    private static String concat1(int p1, long p2) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String concat2(int p, long p1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String concat3(int p, long p1) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... q) {
            try {
                Object result = bootstrap.invokeWithArguments(q);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(q[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... q) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) q[2])
                        .invoke(bootstrap.invokeWithArguments(q));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
