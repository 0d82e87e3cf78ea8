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

@SuppressWarnings({
        "unused",
        "deprecation"
})
public class StringDecryptor3 implements CommandDispatcher {

    private static int enabled;
    private static int verbose;

    private static int mask = 0 >>> 50 | 0 << ~50 + 1;
    private static int offset = -1 >>> 144 | -1 << -144;

    private static long seed = Long.reverse(-6171884496646243971L);

    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static int encryptedCount = (32 >>> 229 | 32 << ~229 + 1) & ~0;

    private static String[] cache = new String[cacheSize];
    private static String[] encrypted = new String[encryptedCount];
    private static long key;

    static {
        enabled = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127;
        verbose = Integer.reverse(Integer.MIN_VALUE);
        initEncrypted();
    }

    public static final StringDecryptor3 INSTANCE = new StringDecryptor3();

    // Looked up by name from findBootstrap, so the name must stay "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seed ^= 0x30L;
        seed ^= 0xe5beab94d98be381L;
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherG.decodeMessage("", (byte) 65, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    @Override
    public void dispatch(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T provide() {
        throw new UnsupportedOperationException();
    }

    private static void initEncrypted() {
        try {
            key = -4711023148719367579L;
            long subKey = key;
            subKey ^= 0xe5beab94d98be381L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (subKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (subKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int varSize = 1;
            for (int i = 0; i < varSize; i++) {
                switch (i) {
                    case 0: {
                        encrypted[0] = StringDecryptorL.decode("", (byte) 75, 66);
                        break;
                    }
                    case 1: {
                        encrypted[0] = StringCipherH.decode("", (byte) 75, 66);
                        break;
                    }
                    case 2: {
                        encrypted[0] = ErrorTextDecoder.decodeData("", (byte) 75, 70);
                        break;
                    }
                    case 4: {
                        encrypted[0] = StringCipherA.decode("", (byte) 75, 65);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle invoker, Object... args) {
            try {
                Object candidate = invoker.invokeWithArguments(args);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) candidate).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle invoker, Object... args) {
            try {
                if (invoker.type().parameterCount() < 2 ||
                        invoker.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(invoker.invokeWithArguments(args));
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
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static Object findBootstrap(
            MethodHandles.Lookup l,
            String n,
            MethodType t) {
        MethodHandle handle = null;
        try {
            handle = l.findStatic(
                    StringDecryptor3.class,
                    new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringCipherG.decodeDescriptor("", (byte) 106, 68),
                            StringDecryptor3.class.getClassLoader()));
            return new MutableCallSite(handle.asType(t));
        } catch (Exception e) {
            throw new RuntimeException(
                    MessageCipher.decode("", (byte) 106, 67) + n +
                            ErrorTextDecoder.decodeMessage("", (byte) 106, 65) +
                            t.toString(),
                    e);
        }
    }

    @Generated
    private StringDecryptor3() {
    }

    @Override
    public String prefix() {
        return decryptSite(mask & offset, seed);
    }

    @Override
    public boolean isSilenced(String message) {
        return enabled != 0;
    }

    @Override
    public void log(String message) {
        System.out.println(StringDecoder3.replaceColorCodes(message, verbose != 0));
    }

    // Links the call site once through the bootstrap handle, then calls the decrypting target.
    private static String decryptSite(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                Object resolved = MethodHandles.lookup().findStatic(
                        StringDecryptor3.class,
                        "",
                        bootstrapType());
                linked = CallSiteLinkage.keep(1, resolved, null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class,
                new Class<?>[]{int.class, long.class});
    }

}
