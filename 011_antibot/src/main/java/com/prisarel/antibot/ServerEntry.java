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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ServerEntry {
    
    private static int maskSeedA;

    private static long desSeed;

    private static long reverseMaskA;

    private static int indexOffsetA;

    private static int flagMaskA;

    private static String[] encryptedStrings;

    private final String host;

    private final Properties properties;

    private static int lengthLimitA;

    private static long reverseMaskB;

    private static long reverseMaskC;

    private static int stringCount;

    private static int maxPort;

    private final int port;

    private static long reverseMaskD;

    private static int flagMaskB;

    private final String name;

    private final String secret;

    private final String path;

    private static long reverseMaskE;

    private static long reverseMaskF;

    private static int zeroOffset;

    private static int indexOffsetB;

    private static long reverseMaskG;

    private static int nullMessageKey = Integer.reverse(0);

    private static int splitLimit;

    private static long reverseMaskH;

    private static int shiftMaskA;

    private static long reverseMaskI;

    private static long splitKeyMask;

    private static int flagMaskC;

    private static String[] decryptedCache;

    private static int shiftMaskB;

    private static long separatorKeyMask = Long.reverse(-7377211626256212239L);

    private static int cacheSize;

    // Resolved by name from the call-site bootstrap, so the name must stay.
    private static String a(int i, long l)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
    	 long keySeed = l ^ 111L;
		 keySeed ^= 0xea978d58b94794L;
        if (decryptedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory =
                        SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(LabelDecoder.unscramble("", (byte) 0, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            int next = 1;
            while (next < 8) {
                int index = next++;
                keyBytes[index] = (byte) (keySeed << index * 8 >>> 56);
            }
            cipher.init(
                    2,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            String decrypted =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])),
                            StandardCharsets.UTF_8);
            decryptedCache[i] = decrypted;
        }
        String cached = decryptedCache[i];
        return cached;
    }

    @Generated
    public Properties getProperties() {
        return this.properties;
    }

    @Generated
    public String getSecret() {
        return this.secret;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String arg, MethodType methodType) {
        try {
            Class<?> cls = ServerEntry.class;
            return new MutableCallSite(
                    lookup.findStatic(
                                    cls,
                                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            ErrorDecoder2.restore("", (byte) 49, 70),
                                            cls.getClassLoader()))
                            .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderA.unscramble("", (byte) 49, 67)
                            + arg
                            + StringDecoderG.unscramble("", (byte) 49, 67)
                            + methodType.toString(),
                    e);
        }
    }

    private ServerEntry(
            String name, int port, String host, String path, String secret, Properties properties) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException(decryptMessage4(nullMessageKey, separatorKeyMask ^ reverseMaskA));
        }
        if (port <= 0 || port > maxPort) {
            throw new IllegalArgumentException(decryptMessage3(flagMaskA & flagMaskC, reverseMaskC) + port);
        }
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException(decryptMessage2(flagMaskB, reverseMaskE ^ reverseMaskB));
        }
        if (path == null) {
            throw new IllegalArgumentException(decryptMessage0(maskSeedA, reverseMaskH));
        }
        if (secret == null) {
            throw new IllegalArgumentException(decryptMessage1(shiftMaskA, reverseMaskG ^ reverseMaskF));
        }
        this.name = name;
        this.port = port;
        this.host = host;
        this.path = path;
        this.secret = secret;
        this.properties = properties;
    }

    @Generated
    public String getPath() {
        return this.path;
    }

    @Generated
    public String getName() {
        return this.name;
    }

    private static void initEncryptedStrings() {
        try {
            desSeed = -8107684337227957863L;
            long key = desSeed ^ 0xea978d58b94794L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int next = 1;
            while (next < 8) {
                int index = next++;
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(
                    2,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int step = 0;
            while (step < 1) {
                int current = step++;
                switch (current) {
                    case 0: {
                        encryptedStrings[0] = LiteralDecoderTwo.decode("", (byte) 64, 65);
                        encryptedStrings[1] = MessageTextX.unmask("", (byte) 64, 68);
                        encryptedStrings[2] = DescriptorDecoder.unmask("", (byte) 64, 68);
                        encryptedStrings[3] = StringDecoderC.unscramble("", (byte) 64, 67);
                        encryptedStrings[4] = LiteralDecoderOne.restore("", (byte) 64, 70);
                        encryptedStrings[5] = ErrorDecoder2.restore("", (byte) 64, 70);
                        encryptedStrings[6] = StringDecoderJ.unwrap("", (byte) 64, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherDecoder.restore("", (byte) 64, 70);
                        encryptedStrings[1] = ErrorDecoder2.unscramble("", (byte) 64, 67);
                        encryptedStrings[2] = ErrorMessageDecoder.unmask("", (byte) 64, 68);
                        encryptedStrings[3] = MessageTextG.unscramble("", (byte) 64, 67);
                        encryptedStrings[4] = ErrorDecoder.decipher("", (byte) 64, 66);
                        encryptedStrings[5] = MessageTextG.decipher("", (byte) 64, 66);
                        encryptedStrings[6] = ErrorDecoder2.unwrap("", (byte) 64, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = LiteralDecoderFive.unwrap("", (byte) 64, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = LiteralDecoderTwo.unmask("", (byte) 64, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static ServerEntry create(
            String name, int port, String host, String path, String secret, Properties properties) {
        return new ServerEntry(name, port, host, path, secret, properties);
    }

    @Generated
    public int getPort() {
        return this.port;
    }

    @Generated
    public String getHost() {
        return this.host;
    }

    public static ServerEntry parse(String input, String host, String path, String secret, Properties properties, int defaultPort) {
        int port;
        String[] parts = input.split(decryptMessage5(shiftMaskB, splitKeyMask ^ ServerEntry.reverseMaskI));
        try {
            port = parts.length > splitLimit ? Integer.parseInt(parts[indexOffsetB]) : defaultPort;
        } catch (NumberFormatException numberFormatException) {
            throw new IllegalArgumentException(
                    decryptMessage6(indexOffsetA, reverseMaskD) + parts[lengthLimitA]);
        }
        return ServerEntry.create(
                parts.length > 0 ? parts[zeroOffset] : input,
                port,
                host,
                path,
                secret,
                properties);
    }

    static {
        reverseMaskA = Long.reverse(-720575940379279360L);
        maxPort = Integer.reverse(-65536);
        flagMaskA = Integer.reverse(Integer.MIN_VALUE);
        flagMaskC = Integer.reverse(-1);
        reverseMaskC = Long.reverse(8043113497860366065L);
        flagMaskB = Integer.reverse(1073741824);
        reverseMaskE = Long.reverse(-7377211626256212239L);
        reverseMaskB = Long.reverse(-720575940379279360L);
        maskSeedA = 3 >>> 160 | 3 << -160;
        reverseMaskH = Long.reverse(8043113497860366065L);
        shiftMaskA = 2048 >>> 73 | 2048 << -73;
        reverseMaskG = Long.reverse(-7377211626256212239L);
        reverseMaskF = Long.reverse(-720575940379279360L);
        shiftMaskB = 2621440 >>> 243 | 2621440 << -243;
        splitKeyMask = Long.reverse(-7377211626256212239L);
        reverseMaskI = Long.reverse(-720575940379279360L);
        splitLimit = 268435456 >>> 60 | 268435456 << -60;
        indexOffsetB = 2 >>> 161 | 2 << -161;
        indexOffsetA = Integer.reverse(1610612736);
        reverseMaskD = Long.reverse(8043113497860366065L);
        lengthLimitA = 1073741824 >>> 126 | 1073741824 << -126;
        zeroOffset = 0 >>> 82 | 0 << -82;
        cacheSize = 229376 >>> 47 | 229376 << -47;
        stringCount = Integer.reverse(-536870912);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initEncryptedStrings();
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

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
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError incompatibleClassChangeError =
                    new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError =
                        new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError =
                        new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(
                    reflectiveOperationException.getCause() == null
                            ? reflectiveOperationException
                            : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static String decryptMessage0(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage =
                        CallSiteLinkage.keep(
                                0,
                                CallSiteLinkage.site(
                                        handle(),
                                        MethodHandles.lookup(),
                                        new String(new byte[] {}, StandardCharsets.UTF_8),
                                        decryptType()),
                                null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)
                    ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static MethodHandle handle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage =
                        CallSiteLinkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                ServerEntry.class,
                                                new String(new byte[] {}, StandardCharsets.UTF_8),
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage =
                        CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters =
                new Class[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class
                };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptMessage1(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage =
                        CallSiteLinkage.keep(
                                2,
                                CallSiteLinkage.site(
                                        handle(),
                                        MethodHandles.lookup(),
                                        new String(new byte[] {}, StandardCharsets.UTF_8),
                                        decryptType()),
                                null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)
                    ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static String decryptMessage2(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage =
                        CallSiteLinkage.keep(
                                3,
                                CallSiteLinkage.site(
                                        handle(),
                                        MethodHandles.lookup(),
                                        new String(new byte[] {}, StandardCharsets.UTF_8),
                                        decryptType()),
                                null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)
                    ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static String decryptMessage3(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage =
                        CallSiteLinkage.keep(
                                4,
                                CallSiteLinkage.site(
                                        handle(),
                                        MethodHandles.lookup(),
                                        new String(new byte[] {}, StandardCharsets.UTF_8),
                                        decryptType()),
                                null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)
                    ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static String decryptMessage4(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage =
                        CallSiteLinkage.keep(
                                5,
                                CallSiteLinkage.site(
                                        handle(),
                                        MethodHandles.lookup(),
                                        new String(new byte[] {}, StandardCharsets.UTF_8),
                                        decryptType()),
                                null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)
                    ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static String decryptMessage5(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage =
                        CallSiteLinkage.keep(
                                6,
                                CallSiteLinkage.site(
                                        handle(),
                                        MethodHandles.lookup(),
                                        new String(new byte[] {}, StandardCharsets.UTF_8),
                                        decryptType()),
                                null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)
                    ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    private static String decryptMessage6(int i, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage =
                        CallSiteLinkage.keep(
                                7,
                                CallSiteLinkage.site(
                                        handle(),
                                        MethodHandles.lookup(),
                                        new String(new byte[] {}, StandardCharsets.UTF_8),
                                        decryptType()),
                                null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)
                    ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }
}
