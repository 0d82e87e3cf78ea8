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

public final class StringCrypto {

    private static long desKey;
    private static long keyMaskG = Long.reverse(5476377146882523136L);
    private static long keyBits = Long.reverse(9162992283731453799L);
    private static long keyMaskD = Long.reverse(5476377146882523136L);
    private static long keyMaskF = Long.reverse(9162992283731453799L);
    private static int decryptedCacheSize;
    private static String[] decryptedCache;

    private static int encryptedTableSize;
    private static String[] encryptedTable;

    private static long keyMaskI = Long.reverse(3686615136848930663L);

    private static int decodeNullIndex = Integer.reverse(0);
    private static int decodeFailureIndex;
    private static int encodeNullIndex;
    private static int encodeNullMask;
    private static int encodeStringNullIndex;
    private static long tableSeed;

    static {
        decodeFailureIndex = (512 >>> 233 | 512 << -233) & ~0;
        encodeStringNullIndex = Integer.reverse(1073741824);
        encodeNullIndex = Integer.reverse(-1073741824);
        encodeNullMask = -1 >>> 127 | -1 << ~127 + 1;
        desKey = Long.reverse(3686615136848930663L);
        decryptedCacheSize = 8388608 >>> 85 | 8388608 << ~85 + 1;
        encryptedTableSize = Integer.reverse(536870912);
        decryptedCache = new String[decryptedCacheSize];
        encryptedTable = new String[encryptedTableSize];
        initEncryptedTable();
    }

    public static byte[] decodeBase64(byte[] bytes) {
        try {
            return Base64.getDecoder().decode(bytes);
        } catch (Exception e) {
            throw new RuntimeException(linkSite0(decodeFailureIndex, keyMaskG ^ keyMaskF), e);
        }
    }

    public static String decodeString(String input) {
        if (input == null) {
            throw new IllegalArgumentException(linkSite1(decodeNullIndex, keyBits ^ keyMaskD));
        }

        byte[] decodedBase64 = decodeBase64(input.getBytes(StandardCharsets.UTF_8));
        return new String(decodedBase64);
    }

    private static String a(int index, long saltHash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = saltHash ^ 50L ^ 0x8c220abfde989dfcL;

        /*
         * Decrypts the entry of encryptedTable at the given index once and caches the result.
         */
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder10.decodeMessage("", (byte) 113, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initEncryptedTable() {
        tableSeed = -1808565867559086850L;

        long seed = tableSeed ^ 0x8c220abfde989dfcL;

        try {
            /*
             * Fills the static array encryptedTable.
             */
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int currentIndex = 1 - 1;

            for (int i = currentIndex; i < 1; i++) {
                switch (i) {
                    case 1: {
                        encryptedTable[0] = StringDecoder15.decode("", (byte) 101, 68);
                        encryptedTable[1] = StringDecoder05.decode("", (byte) 101, 68);
                        encryptedTable[2] = ByteStringTool.decode("", (byte) 101, 69);
                        encryptedTable[3] = StringDecoder10.decode("", (byte) 101, 66);
                        break;
                    }
                    case 2: {
                        encryptedTable[0] = StringDecoder.decode("", (byte) 101, 70);
                        break;
                    }
                    case 0: {
                        encryptedTable[0] = PipelineHelper.decode("", (byte) 101, 66);
                        encryptedTable[1] = StringDecoder9.decode("", (byte) 101, 65);
                        encryptedTable[2] = PipelineHelper.decode("", (byte) 101, 66);
                        encryptedTable[3] = LogCodec.decode("", (byte) 101, 65);
                        break;
                    }
                    case 4: {
                        encryptedTable[0] = LogCodec.decodeEntry("", (byte) 101, 68);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Bootstrap that links a call site to the static decryptor method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringCrypto.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder9.decodeDescriptor("", (byte) 27, 69),
                            StringCrypto.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextDecoder.decode("", (byte) 27, 65) + name
                    + StringDecoder.decodeMessage("", (byte) 27, 69) + type.toString(), e);
        }
    }

    public static String encodeBase64(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException(linkSite2(encodeNullIndex & encodeNullMask, desKey));
        }
        return new String(Base64.getEncoder().encode(bytes));
    }

    public static String encodeString(String input) {
        if (input == null) {
            throw new IllegalArgumentException(linkSite3(encodeStringNullIndex, keyMaskI));
        }

        return encodeBase64(input.getBytes(StandardCharsets.UTF_8));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String linkSite0(int arg0, long arg1) {
        CallSiteLinker linked;
        if ((linked = CallSiteLinker.cells.get(0)) == null) {
            try {

                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(0, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked;
        if ((linked = CallSiteLinker.cells.get(1)) == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringCrypto.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, null, e);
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

    private static String linkSite1(int arg0, long arg1) {
        CallSiteLinker linked;
        if ((linked = CallSiteLinker.cells.get(2)) == null) {
            try {

                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static String linkSite2(int arg0, long arg1) {
        CallSiteLinker linked;
        if ((linked = CallSiteLinker.cells.get(3)) == null) {
            try {

                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static String linkSite3(int arg0, long arg1) {
        CallSiteLinker linked;
        if ((linked = CallSiteLinker.cells.get(4)) == null) {
            try {

                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    // Keeps one linked value or linkage failure per call-site slot.
    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
