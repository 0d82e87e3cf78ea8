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

import lombok.Getter;

@Getter
public class ServerEntry {

    private static int nameMask= 0 >>> 211 | 0 << -211;
    private static int nullMask= -1 >>> 73 | -1 << -73;
    private static long nullKey= Long.reverse(-1189231855680665022L);
    private static int maxPort= (1073725440 >>> 46 | 1073725440 << ~46 + 1) & ~0;
    private static int portMessageIndex= 134217728 >>> 187 | 134217728 << ~187 + 1;
    private static long portErrorKey= Long.reverse(-2342153360287511998L);
    private static long portErrorMask= Long.reverse(3458764513820540928L);
    private static int hostIndex= (1048576 >>> 19 | 1048576 << -19) & ~0;
    private static int hostMask= (-1 >>> 221 | -1 << -221) & ~0;
    private static long hostKey= Long.reverse(-1189231855680665022L);
    private static int tokenIndex= (1572864 >>> 211 | 1572864 << ~211 + 1) & ~0;
    private static int tokenMask= -1 >>> 12 | -1 << -12;
    private static long tokenKey= Long.reverse(-1189231855680665022L);
    private static int secretIndex= Integer.reverse(536870912);
    private static int secretMask= (-1 >>> 196 | -1 << -196) & ~0;
    private static long secretKey= Long.reverse(-1189231855680665022L);
    private static int separatorIndex= Integer.reverse(-1610612736);
    private static int separatorMask= Integer.reverse(-1);
    private static long separatorKey= Long.reverse(-1189231855680665022L);
    private static int portCount= 134217728 >>> 27 | 134217728 << ~27 + 1;
    private static int portPart= (8192 >>> 45 | 8192 << ~45 + 1) & ~0;
    private static int parseErrorIndex= 786432 >>> 241 | 786432 << -241;
    private static int parseErrorMask= (-1 >>> 21 | -1 << -21) & ~0;
    private static long parseErrorKey= Long.reverse(-1189231855680665022L);
    private static int errorIndex= 67108864 >>> 250 | 67108864 << ~250 + 1;
    private static int namePart= 0 >>> 148 | 0 << ~148 + 1;
    private static int decryptedTableSize= (1792 >>> 136 | 1792 << -136) & ~0;
    private static int encryptedTableSize= (917504 >>> 81 | 917504 << ~81 + 1) & ~0;
    private static long initKey;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        decryptedStrings = new String[decryptedTableSize];
        encryptedStrings = new String[encryptedTableSize];
        initStrings();
    }

    @Getter
    private final String name, host, token, secret;

    private final int port;

    @Getter
    private final Properties properties;

    public static ServerEntry create(String name, int port, String host, String token, String secret, Properties properties) {
       return new ServerEntry(name, port, host, token, secret, properties);
    }

    private ServerEntry(String name, int port, String host, String token, String secret, Properties properties) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException(missingNameMessage(nameMask & nullMask, nullKey));
        }
        if (port <= 0 || port > maxPort) {
            throw new IllegalArgumentException(invalidPortMessage(portMessageIndex, portErrorKey ^ portErrorMask) + port);
        }
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException(missingHostMessage(hostIndex & hostMask, hostKey));
        }
        if (token == null) {
            throw new IllegalArgumentException(missingTokenMessage(tokenIndex & tokenMask, tokenKey));
        }
        if (secret == null) {
            throw new IllegalArgumentException(missingSecretMessage(secretIndex & secretMask, secretKey));
        }
        this.name = name;
        this.port = port;
        this.host = host;
        this.token = token;
        this.secret = secret;
        this.properties = properties;
    }

    public static ServerEntry parse(String s, String host, String token, String secret, Properties properties, int portWhenNan) {
        String[] parts = s.split(separator(separatorIndex & separatorMask, separatorKey));
        int port;
        try {
            port = parts.length > portCount ? Integer.parseInt(parts[portPart]) : portWhenNan;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(invalidPortValueMessage(parseErrorIndex & parseErrorMask, parseErrorKey) + parts[errorIndex]);
        }
        return create(parts.length > 0 ? parts[namePart] : s, port, host, token, secret, properties);
    }

    // Fills the table of encrypted strings; only the first step is run.
    private static void initStrings() {
        try {
            initKey = 4779103610489241339L;
            long resolved = initKey ^ 0xb46e76d0734b4ec3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyTokens = new byte[8];
            keyTokens[0] = (byte) (int) (resolved >>> 56);
            for (int i = 1; i < 8; i++) {
                keyTokens[i] = (byte) (int) (resolved << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyTokens)), new IvParameterSpec(new byte[8]));
            int steps = 1;
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = TextCodec.decode("", (byte) 64, 65);
                        encryptedStrings[1] = TextCodec.unscramble("", (byte) 64, 67);
                        encryptedStrings[2] = TextCipher.expand("", (byte) 64, 70);
                        encryptedStrings[3] = TextMask.decode("", (byte) 64, 65);
                        encryptedStrings[4] = TextScrambler.unmask("", (byte) 64, 66);
                        encryptedStrings[5] = TextShuffler.restore("", (byte) 64, 69);
                        encryptedStrings[6] = TextVault.restore("", (byte) 64, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = TextLocker.unmask("", (byte) 64, 66);
                        encryptedStrings[1] = TextSealer.unscramble("", (byte) 64, 67);
                        encryptedStrings[2] = TextWrapper.restore("", (byte) 64, 69);
                        encryptedStrings[3] = TextShield.unscramble("", (byte) 64, 67);
                        encryptedStrings[4] = TextVault.decode("", (byte) 64, 65);
                        encryptedStrings[5] = TextVeil.reveal("", (byte) 64, 68);
                        encryptedStrings[6] = TextCloak.unscramble("", (byte) 64, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = TextGuard.restore("", (byte) 64, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = TextGuard.reveal("", (byte) 64, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Decrypts and caches one entry of the string table; looked up by name in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long resolved = key ^ 12L ^ 0xb46e76d0734b4ec3L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory kf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextArmor.decode("", (byte) 71, 65));
            }
            byte[] keyTokens = new byte[8];
            keyTokens[0] = (byte) (int) (resolved >>> 56);
            for (int i = 1; i < 8; i++) {
                keyTokens[i] = (byte) (int) (resolved << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyTokens)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap method binding a call site to the string decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ServerEntry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextSafe.unmask("", (byte) 20, 66),
                            ServerEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextSealer.expand("", (byte) 20, 70) + siteName
                    + TextVault.decode("", (byte) 20, 65)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String missingTokenMessage(int index, long key) {
        Linkage entry = Linkage.cells.get(0);
        if (entry == null) {
            try {
                entry = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage entry = Linkage.cells.get(1);
        if (entry == null) {
            try {
                entry = Linkage.keep(1, MethodHandles.lookup().findStatic(ServerEntry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                entry = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                entry = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String missingSecretMessage(int index, long key) {
        Linkage entry = Linkage.cells.get(2);
        if (entry == null) {
            try {
                entry = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String missingHostMessage(int index, long key) {
        Linkage entry = Linkage.cells.get(3);
        if (entry == null) {
            try {
                entry = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String invalidPortMessage(int index, long key) {
        Linkage entry = Linkage.cells.get(4);
        if (entry == null) {
            try {
                entry = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String missingNameMessage(int index, long key) {
        Linkage entry = Linkage.cells.get(5);
        if (entry == null) {
            try {
                entry = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String separator(int index, long key) {
        Linkage entry = Linkage.cells.get(6);
        if (entry == null) {
            try {
                entry = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String invalidPortValueMessage(int index, long key) {
        Linkage entry = Linkage.cells.get(7);
        if (entry == null) {
            try {
                entry = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                entry = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Caches linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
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
