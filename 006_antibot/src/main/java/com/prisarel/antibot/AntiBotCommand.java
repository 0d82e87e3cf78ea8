package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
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

public class AntiBotCommand
        implements Lifecycle,
        SimpleCommand {
    private final ProxyServer proxy;
    private static String[] encodedStrings;
    private static long secretKey;
    private static int keyMask;
    private static String[] decodedStrings;
    private static int keyOffset;
    private static int tableSize;
    private final AbstractCheck<?> handler;
    private static int encodedTableSize;
    private static int nameOffset;
    private static int nameMask = Integer.reverse(0);
    private static int aliasCount;
    private static long keySeed;
    private static long consoleKey;

    @Override
    public void start() {
        CommandManager commandManager = this.proxy.getCommandManager();
        CommandMeta commandMeta = commandManager.metaBuilder(this.handler.getName()).aliases(this.handler.getAllowList().toArray(new String[aliasCount])).build();
        commandManager.register(commandMeta, this);
    }

    @Override
    public List<String> suggest(SimpleCommand.Invocation invocation) {
        List<String> list;
        String name;
        CommandSource commandSource = invocation.source();
        boolean isPlayer = commandSource instanceof Player;
        if (isPlayer) {
            name = ((Player) commandSource).getUsername();
        } else {
            long key = secretKey;
            int index = nameOffset & keyMask;
            name = AntiBotCommand.consoleNameForSuggest(index, key);
        }
        list = this.handler.checkCached(commandSource, name, isPlayer, invocation.alias(), invocation.arguments());
        return list != null ? list : Collections.emptyList();
    }

    @Override
    public void execute(SimpleCommand.Invocation invocation) {
        String name;
        CommandSource commandSource = invocation.source();
        boolean isPlayer = commandSource instanceof Player;
        if (isPlayer) {
            name = ((Player) commandSource).getUsername();
        } else {
            long key = consoleKey;
            int index = keyOffset & nameMask;
            name = AntiBotCommand.consoleNameForRun(index, key);
        }
        this.handler.runCheck(commandSource, name, isPlayer, invocation.alias(), invocation.arguments());
    }

    // resolved by this name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x2FL ^ 0xE00640A0E2FD6BA7L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderA.A("", (byte)49, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void stop() {
        this.proxy.getCommandManager().unregister(this.handler.getName());
    }

    private static void initStrings() {
        keySeed = -6676393999921419089L;
        long key = keySeed ^ 0xE00640A0E2FD6BA7L;
        try {
            int round;
            int i;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            i = 1;
            for (round = 0; round < i; ++round) {
                switch (round) {
                    case 0: {
                        encodedStrings[0] = StringDecoderSeven.A("", (byte) 81, 65);
                        encodedStrings[1] = BlacklistTexts.C("", (byte) 81, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder3.E("", (byte) 81, 69);
                        encodedStrings[1] = StringDecoder27.F("", (byte) 81, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderE.E("", (byte) 81, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderE2.E("", (byte) 81, 69);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw AntiBotCommand.sneakyThrow(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommand.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptchaStringDecoder.B("", (byte) 120, 66), AntiBotCommand.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderN.E("", (byte) 120, 69) + name + StringDecoder2.E("", (byte) 120, 69) + methodType.toString(), exception);
        }
    }

    @Generated
    public AntiBotCommand(ProxyServer proxyServer, AbstractCheck<?> abstractCheck) {
        this.proxy = proxyServer;
        this.handler = abstractCheck;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String consoleNameForSuggest(int index, long key) {
        AntiBotCommand.CallSiteLinkage linked = AntiBotCommand.CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = AntiBotCommand.CallSiteLinkage.keep(0, AntiBotCommand.CallSiteLinkage.site(AntiBotCommand.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCommand.decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = AntiBotCommand.CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw AntiBotCommand.CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        AntiBotCommand.CallSiteLinkage linked = AntiBotCommand.CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = AntiBotCommand.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotCommand.class, "", AntiBotCommand.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = AntiBotCommand.CallSiteLinkage.keep(1, null, AntiBotCommand.CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = AntiBotCommand.CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    private static String consoleNameForRun(int index, long key) {
        AntiBotCommand.CallSiteLinkage linked = AntiBotCommand.CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = AntiBotCommand.CallSiteLinkage.keep(2, AntiBotCommand.CallSiteLinkage.site(AntiBotCommand.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCommand.decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = AntiBotCommand.CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw AntiBotCommand.CallSiteLinkage.pass(throwable);
        }
    }

    static {
        keyOffset = -1 >>> 253 | -1 << -253;
        consoleKey = Long.reverse(87332481496586949L);
        nameOffset = (8192 >>> 77 | 8192 << -77) & ~0;
        keyMask = Integer.reverse(-1);
        secretKey = Long.reverse(87332481496586949L);
        aliasCount = (0 >>> 82 | 0 << ~82 + 1) & ~0;
        tableSize = 8388608 >>> 150 | 8388608 << ~150 + 1;
        encodedTableSize = 262144 >>> 17 | 262144 << -17;
        decodedStrings = new String[tableSize];
        encodedStrings = new String[encodedTableSize];
        initStrings();
    }

    // caches call sites and handles linked on first use, or the error that linking raised
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
