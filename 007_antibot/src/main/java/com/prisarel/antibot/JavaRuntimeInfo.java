package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

public class JavaRuntimeInfo {
    private static final int stringTableSize;
    private static final String[] decryptedStrings;
    private static final String[] encryptedStrings;
    private static final int encryptedTableSize;
    private static final long cipherSeed;
    

    public static OperatingSystemMXBean getOsBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    static {
        stringTableSize = 7;
        encryptedTableSize = 7;
        decryptedStrings = new String[stringTableSize];
        encryptedStrings = new String[encryptedTableSize];
        cipherSeed = 5364541846160552125L;
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            long key = cipherSeed ^ 0x2c138cd518029386L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int remaining = 1;

            while (true) {
                int pending = remaining--;
                if (pending <= 0) {
                    break;
                }

                int batch = remaining;

                while (true) {
                    int index = batch;
                                    switch (index) {
                                        case 0:
                                            encryptedStrings[0] = StringDecoderJ.reveal("", (byte) 110, 69);
                                            encryptedStrings[1] = StringDecoderA2.unscramble("", (byte) 110, 67);
                                            encryptedStrings[2] = StringDecoder11.unmask("", (byte) 110, 68);
                                            encryptedStrings[3] = CipherStringsDelta.reveal("", (byte) 110, 69);
                                            encryptedStrings[4] = StringDecoder7.decode("", (byte) 110, 65);
                                            encryptedStrings[5] = StringDecoder7.reveal("", (byte) 110, 69);
                                            encryptedStrings[6] = StringDecoderA.unscramble("", (byte) 110, 67);
                                            break;
                                        case 1:
                                            encryptedStrings[0] = StringDecoder17.restore("", (byte) 110, 70);
                                            encryptedStrings[1] = StringDecoder12.decode("", (byte) 110, 65);
                                            encryptedStrings[2] = StringDecoder15.decrypt("", (byte) 110, 66);
                                            encryptedStrings[3] = StringDecoder16.restore("", (byte) 110, 70);
                                            encryptedStrings[4] = CipherStringsTheta.decode("", (byte) 110, 65);
                                            encryptedStrings[5] = StringDecoderC.decrypt("", (byte) 110, 66);
                                            encryptedStrings[6] = TextDecoderC.restore("", (byte) 110, 70);
                                            break;
                                        case 2:
                                            encryptedStrings[0] = StringDecoderJ.unscramble("", (byte) 110, 67);
                                            break;
                                        case 4:
                                            encryptedStrings[0] = ErrorMessageDecoder.restore("", (byte) 110, 70);
                                            break;
                                        default:
                                            break;
                                    }
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                        lookup.findStatic(
                              JavaRuntimeInfo.class,
                              new String(new byte[]{97}, StandardCharsets.UTF_8),
                              MethodType.fromMethodDescriptorString(
                               CipherStringsTheta.unmask(
                              "", (byte) 1, 68
                           ),
                           JavaRuntimeInfo.class.getClassLoader()
                        )
                     )
                     .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(
                StringCipherB.decode("", (byte) 1, 65) + name + StringDecoderC.unscramble("", (byte) 1, 67) + type.toString(), e
            );
        }
    }

    public static int getJavaMajorVersion() {
        String version = getJavaVersion();
        if (version.startsWith(linkString0(0, Long.reverse(-4824348269184987566L) ^ 1L))) {
            version = version.substring(2, 3);
        } else {
            int separatorIndex = version.indexOf(linkString1(1, Long.reverse(-4824348269184987566L) ^ 1L));
            if (separatorIndex != -1) {
                version = version.substring(0, separatorIndex);
            }
        }

        StringBuilder digits = new StringBuilder();

        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (!UnitFormatter.formatter(c)) {
                break;
            }

            digits.append(c);
        }

        if (digits.length() == 0) {
            throw new RuntimeException(
                linkString2(2, Long.reverse(4399023767669788242L)) + getJavaVersion()
            );
        } else {
            return Integer.parseInt(digits.toString());
        }
    }

    public static String getJavaVersion() {
        return System.getProperty(
            linkString3(3, Long.reverse(-4824348269184987566L) ^ 1L)
        );
    }

    public static void invokeSystemMethod(int value) {
        try {
            Class systemClass = System.class;
            String methodName = linkString6(4, Long.reverse(-4824348269184987566L) ^ 1L)
    .concat(
        linkString5(5, Long.reverse(4399023767669788242L))
    )
    .concat(
        linkString4(6, Long.reverse(-4824348269184987566L) ^ 1L)
    );
            Method method = ReflectionHelper.findMethod(systemClass, methodName, new Class[]{int.class});
            method.invoke(
                null,
                new Object[]{
                    value
                }
            );
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    // Resolved by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 1L ^ 0x2c138cd518029386L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                    StringDecoderC.restore("", (byte) 12, 70)
                );
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkString0(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                    0,
                    CallLinkage.site(
                        linkHandle(), MethodHandles.lookup(), "", linkStringType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                    1,
                    MethodHandles.lookup()
                        .findStatic(
                            JavaRuntimeInfo.class,
                            "",
                            linkBootstrapType()
                        ),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType linkBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                    2,
                    CallLinkage.site(
                        linkHandle(), MethodHandles.lookup(), "", linkStringType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkString2(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                    3,
                    CallLinkage.site(
                        linkHandle(), MethodHandles.lookup(), "", linkStringType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkString3(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                    4,
                    CallLinkage.site(
                        linkHandle(), MethodHandles.lookup(), "", linkStringType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkString4(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                    5,
                    CallLinkage.site(
                        linkHandle(), MethodHandles.lookup(), "", linkStringType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkString5(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                    6,
                    CallLinkage.site(
                        linkHandle(), MethodHandles.lookup(), "", linkStringType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = CallLinkage.keep(
                        6, null, error
                    );
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkString6(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                    7,
                    CallLinkage.site(
                        linkHandle(), MethodHandles.lookup(), "", linkStringType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments((Object[])arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments((Object[])arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
