package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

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

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class ConsoleSourceResolver implements CommandDispatcher {

    private static int cacheSize;
    private static int minLength = Integer.reverse(1073741824);
    private static int prefixChar;
    private static String[] encrypted;
    private static int prefixLength;
    private static long keySeed;
    private static String[] decrypted;
    private static int encryptedCount;
    private static int prefixCharIndex = 0 >>> 41 | 0 << ~41 + 1;
    private final ProxyServer proxy;
    private final ConsoleCommandSource source;
    private static int indexMask;
    private static long prefixKey;
    private static final LegacyComponentSerializer serializer;
    private static int prefixIndex;

    static {
        prefixChar = Integer.reverse(-201326592);
        prefixLength = Integer.reverse(Integer.MIN_VALUE);
        prefixIndex = (0 >>> 38 | 0 << ~38 + 1) & ~0;
        indexMask = (-1 >>> 99 | -1 << -99) & ~0;
        prefixKey = Long.reverse(-1987147203325785613L);
        cacheSize = 268435456 >>> 60 | 268435456 << ~60 + 1;
        encryptedCount = (4 >>> 98 | 4 << -98) & ~0;
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        loadStrings();
        serializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    // Decrypts the stored string at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x15L ^ 0xd80ea94888dccadcL;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (32 + 37), (byte) (47 + 36),
                        (byte) (4 + 43), (byte) (47 + 20), 66, (byte) (17 + 50), (byte) (45 + 2), (byte) (79 + 1), 75,
                        (byte) (37 + 30), (byte) (22 + 61), (byte) (27 + 26), (byte) (69 + 11), (byte) (30 + 67),
                        (byte) (7 + 93), (byte) (72 + 28), (byte) (90 + 15), (byte) (18 + 92), (byte) (55 + 48)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (47 + 22), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorText.decode("\u0138\u0145\u0144\u0107\u0147\u0143\u013e\u0147\u0152\u0141\u010e\u0141\u014f\u0156\u014c\u0146\u0154\u015a\u0116\u049a\u04a4\u04af\u04ad\u047f\u04b2\u04b4\u04a2\u04a6\u04b1\u049b\u0496\u0494\u049d\u04ba",
                        (byte) 43, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (desKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static void loadStrings() {
        try {
            keySeed = -3490049220352920014L;
            long desKey = keySeed ^ 0xd80ea94888dccadcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (33 + 35), (byte) (68 + 1),
                    (byte) (67 + 16), (byte) (12 + 35), (byte) (2 + 65), 66, (byte) (63 + 4), (byte) (24 + 23),
                    (byte) (44 + 36), (byte) (15 + 60), (byte) (28 + 39), (byte) (11 + 72), (byte) (30 + 23),
                    (byte) (11 + 69), (byte) (56 + 41), 100, (byte) (29 + 71), (byte) (5 + 100), (byte) (96 + 14),
                    (byte) (48 + 55)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (18 + 51), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (desKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encrypted[0] = EncodedStrings.decode("\u0515\u052d\u052d\u053b\u04f8\u0516\u051a\u051c\u0534\u0522\u0537\u050a",
                                (byte) 6, 70);
                        break;
                    case 1:
                        encrypted[0] = ErrorChatHandler.decode("\u0432\u042b\u0412\u043c\u0432\u0437\u03f8\u0448\u0446\u041f\u041c\u0433\u044c\u042c\u0444\u044f\u0428\u0409\u044a\u041c\u0420\u042d\u041a\u041b",
                                (byte) 6, 68);
                        break;
                    case 2:
                        encrypted[0] = AddressFilterPlugin.decode("\u051c\u0519\u052e\u04f7\u0518\u0533\u0533\u0501\u053b\u0533\u0538\u0535\u0522\u0511\u0535\u0536\u0506\u053b\u0547\u0522\u052d\u054e\u0515\u0516",
                                (byte) 6, 70);
                        break;
                    case 4:
                        encrypted[0] = AdvancedColorFilter.decrypt("\u00f4\u00bb\u00bf\u0107\u0106\u00f2\u00db\u00c1\u00e4\u00e8\u0108\u00d3",
                                (byte) 6, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void dispatch(String command) {
        if (command.length() >= minLength && command.charAt(prefixCharIndex) == prefixChar) {
            command = command.substring(prefixLength);
        }
        proxy.getCommandManager().executeImmediatelyAsync(source, command);
    }

    @Override
    public void log(String message) {
        source.sendMessage(serializer.deserialize(message));
    }

    @Override
    public boolean isSilenced(String role) {
        return source.hasPermission(role);
    }

    @Override
    public String prefix() {
        return linkedDecrypt(prefixIndex & indexMask, prefixKey);
    }

    // Bootstrap that binds a call site to the string decryption method
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConsoleSourceResolver.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("\u050c\u052e\u0530\u0510\u0534\u0553\u054b\u0561\u054d\u051c\u055a\u0550\u055e\u0558\u0521\u0546\u0568\u0567\u055f\u0565\u055f\u0534",
                    (byte) 101, 67),
                    ConsoleSourceResolver.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapText.decode("\u01ac\u01b9\u01b8\u017b\u01bb\u01b7\u01b2\u01bb\u01c6\u01b5\u0182\u01b5\u01c3\u01ca\u01c0\u01ba\u01c8\u01ce\u018a\u050e\u0518\u0523\u0521\u04f3\u0526\u0528\u0516\u051a\u0525\u050f\u050a\u0508\u0511\u052e\u01a5",
                    (byte) 101, 65) + name
                    + SeparatorText.decode("\u0183", (byte) 101, 66)
                    + type.toString(), e);
        }
    }

    public static ConsoleSourceResolver create(ProxyServer server, ConsoleCommandSource source) {
        return new ConsoleSourceResolver(server, source);
    }

    @Override
    public <T> T provide() {
        return (T) source;
    }

    @Generated
    private ConsoleSourceResolver(ProxyServer proxy, ConsoleCommandSource source) {
        this.proxy = proxy;
        this.source = source;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links the decryption call site and invokes it
    private static String linkedDecrypt(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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
                        MethodHandles.lookup()
                        .findStatic(ConsoleSourceResolver.class, "c", bootstrapType()),
                        null);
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value or the error raised while linking it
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
