package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class AntiBotCommand implements Callbacks, SimpleCommand {

    private final ProxyServer proxy;
    private final AbstractTextLookup<?> handler;

    public void handleInvocation(Invocation invocation) {
        CommandSource source = invocation.source();
        boolean isPlayer = source instanceof Player;
        String name = isPlayer
            ? ((Player) source).getUsername()
            : decryptSite0(index0, key0 ^ keyPart2);
        handler.execute(source, name, isPlayer, invocation.alias(), invocation.arguments());
    }

    private static int stringCount = Integer.reverse(1073741824);
    private static long keyPart1 = Long.reverse(577425585511424902L);
    private static int aliasCount = 0 >>> 137 | 0 << ~137 + 1;
    private static long keyPart2 = Long.reverse(2738188573441261568L);
    private static int keyPart3 = (1 << 24 << ~120 + 1 | 1 << 24 >>> 120) & ~0;
    private static long keyPart4 = Long.reverse(2738188573441261568L);
    private static int decodedCount = 4 >>> 129 | 4 << ~129 + 1;
    private static long key0 = Long.reverse(577425585511424902L);

    private static long cipherKey;

    private static int index0 = (0 >>> 13 | 0 << -13) & ~0;

    private static String[] encodedStrings = new String[stringCount];
    private static String[] decodedStrings = new String[decodedCount];

    static {
        initStrings();
    }

    @Generated
    public AntiBotCommand(ProxyServer proxy, AbstractTextLookup<?> handler) {
        super();
        this.proxy = proxy;
        this.handler = handler;
    }

    // Bootstrap that binds a call site to the string decryption method.
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommand.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 59, 70),
                            AntiBotCommand.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("", (byte) 59, 70) + name
                    + DescriptorStrings.decode("", (byte) 59, 70) + type.toString(), e);
        }
    }

    public List<String> suggestCompletions(Invocation invocation) {
        CommandSource source = invocation.source();
        boolean isPlayer = source instanceof Player;
        String name = isPlayer
            ? ((Player) source).getUsername()
            : decryptSite1(keyPart3, keyPart1 ^ keyPart4);
        List<String> suggest = handler.suggest(source, name, isPlayer, invocation.alias(), invocation.arguments());
        return suggest != null ? suggest : Collections.emptyList();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from createCallSite.
    private static String a(int index, long d) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        d = d ^ 0x64L ^ 0xd1d58d05499083efL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelStringsA.decode("",(byte)78,66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (d >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (d << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void onStart() {
        proxy.getCommandManager().unregister(handler.getName());
    }

    @Override
    public void onStop() {
        CommandManager commandManager = proxy.getCommandManager();
        commandManager.register(
                commandManager.metaBuilder(handler.getName())
                        .aliases(handler.getAllowedNames().toArray(new String[aliasCount]))
                        .build(),
                this
        );
    }

    @Override
    public void execute(Invocation invocation) {
        handleInvocation(invocation);
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        return suggestCompletions(invocation);
    }

    private static void initStrings() {
        try {
            cipherKey = 7045465165209714704L;
            long key = cipherKey ^ 0xd1d58d05499083efL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                    {
                        encodedStrings[0] = StringDecoder8.decryptA("",(byte) 64, 65);
                        encodedStrings[1] = StringDecoder8.decryptD("",(byte) 64, 68);
                        break;
                    }
                    case 1:
                    {
                        encodedStrings[0] = CipherTextDecoder.decode("",(byte) 64, 66);
                        encodedStrings[1] = StringDecoderB2.decode("",(byte) 64, 65);
                        break;
                    }
                    case 2:
                    {
                        encodedStrings[0] = StringDecoderD.decode("",(byte) 64, 67);
                        break;
                    }
                    case 4:
                    {
                        encodedStrings[0] = ChannelStringsF.decode("",(byte) 64, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = CallSiteLinkage.keep(1, lookup.findStatic(AntiBotCommand.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    // Lazily linked values (call sites and handles), each kept once per cell together with any linkage error.
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            super();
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
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
                if (!(bootstrap.type().parameterCount() < 2) && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
                return (LinkageError) thrown.getCause();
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
            throw (T) thrown;
        }
    }
}
