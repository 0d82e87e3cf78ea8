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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class StringCipher2 implements MessageSender {

    private static int verbose;
    private static int cacheLength;
    public static final StringCipher2 INSTANCE;
    private static int keyA = 0 >>> 220 | 0 << -220;
    private static int tableLength;
    private static String[] array;
    private static long keyB = Long.reverse(8123626779947412362L);
    private static long keyC;
    private static String[] minSize;
    private static int enabled = Integer.reverse(Integer.MIN_VALUE);

    static {
        verbose = Integer.reverse(Integer.MIN_VALUE);
        cacheLength = Integer.reverse(Integer.MIN_VALUE);
        tableLength = Integer.reverse(Integer.MIN_VALUE);
        array = new String[cacheLength];
        minSize = new String[tableLength];

        initTables();
        INSTANCE = new StringCipher2();
    }

    @Generated
    private StringCipher2() {
        // nothing to do
    }

    private static void initTables() {
        try {
            keyC = 5896823108036672869L;
            long k = keyC ^ 0xdd7d7fd0e012829bL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            for (int i = 0; i < 8; i++) {
                key[i] = (byte) (k << (i * 8) >>> 56);
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            int size = 1;
            for (int i = 0; i < size; i++) {
                switch (i) {
                    case 0:
                        minSize[0] = StringDecoder14.D("", (byte) 60, 68);
                        break;
                    case 1:
                        minSize[0] = TextDecoder.D("", (byte) 60, 68);
                        break;
                    case 2:
                        minSize[0] = StringDecoder09.B("", (byte) 60, 66);
                        break;
                    case 4:
                        minSize[0] = StringDecoder.E("", (byte) 60, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw propagate(t);
        }
    }

    @Override
    public boolean isEnabled(String method) {
        return enabled != 0;
    }

    // Resolved by name from bootstrap, so the name must stay "a"
    private static String a(final int id, final long c) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;
        long k = c ^ 0x6bL ^ 0xdd7d7fd0e012829bL;

        if (array[id] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder06.A("",
						(byte) 83, 65));
            }

            byte[] key = new byte[8];
            for (int i = 0; i < 8; i++) {
                key[i] = (byte) (k << (i * 8) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            array[id] = new String(cipher.doFinal(Base64.getDecoder().decode(minSize[id])), StandardCharsets.UTF_8);
        }

        return array[id];
    }

    @Override
    public String getName() {
        return invokeSite(keyA, keyB);
    }

    @Override
    public void sendMessage(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void log(String message) {
        System.out.println(StringDecryptor.stripPatterns(message, verbose != 0));
    }

    @Override
    public <T> T get2() {
        throw new UnsupportedOperationException();
    }

    // Bootstrap method: binds the call site to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(StringCipher2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder8.F("", (byte) 44, 70),
                            StringCipher2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder.F("",
					(byte) 44, 70) + name + Descriptor.A("", (byte) 44, 65) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException propagate(final Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeSite(int id, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringCipher2.class, "", bootstrapType()), null);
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

    // Caches each linked value, or the linkage error, once per cell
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
