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

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

public class AntiBotListener implements PluginListenerRegistrar {
    private static String[] decryptedStrings;
    private static int tag;
    private static long keyA;
    private static long keyB;
    private static int stringCount;
    private static int offset = 0 >>> 153 | 0 << ~153 + 1;
    private final AntiBotConfig plugin;
    private static int cancelOnMatch;
    private static long keySeed;
    private static long keyMask = Long.reverse(-7227945656936318256L);
    private static String[] encryptedStrings;
    private static int cacheSize;

    static {
        keyA = Long.reverse(-2161727821137838080L);
        tag = Integer.reverse(Integer.MIN_VALUE);
        keyB = Long.reverse(8768840219483683536L);
        cancelOnMatch = (1 >>> 0 | 1 << -0) & ~0;
        cacheSize = 268435456 >>> 27 | 268435456 << ~27 + 1;
        stringCount = 262144 >>> 177 | 262144 << ~177 + 1;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        if (event.getFrom() != null) {
            return;
        }
        ProxiedPlayer player = event.getPlayer();
        ConnectedPlayer connected = this.plugin.getConfig2().wrap(player);
        if (!ClientSettingsHandler.inject(this.plugin, player, connected)) {
            return;
        }
        try {
            this.plugin.getSettings().track(connected);
        } catch (Exception e) {
            ErrorLogger.log(
                resolveErrorLog(offset,
                    AntiBotListener.keyMask ^ AntiBotListener.keyA),
                e);
            connected.sendMessageAsync(resolveErrorReply(tag, keyB));
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        this.plugin.getSettings().remove(this.plugin.getConfig2()
            .wrap(event.getPlayer()));
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
        InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x47L ^ 0x2ea9be6ead0b91a9L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(
                    new String(new byte[]{},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                    LeverReader.decode(
                        "",
                        (byte) 46,
                        69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(
                new DESKeySpec(keyBytes)), new IvParameterSpec(
                new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                .decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Links a call site to the string decryptor above.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotListener.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(
                    Utility.decode("", (byte) 70, 68),
                    AntiBotListener.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                ThrowableIntRange.decode(
                    "",
                    (byte) 70,
                    69) + name +
                DirectoryLoader.decode(
                    "",
                    (byte) 70,
                    65) +
                methodType.toString(), e);
        }
    }

    public AntiBotListener(AntiBotConfig antiBotConfig) {
        this.plugin = antiBotConfig;
    }

    private static void initStrings() {
        try {
            keySeed = 819055237417700825L;
            long key = AntiBotListener.keySeed ^ 0x2EA9BE6EAD0B91A9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(
                new DESKeySpec(keyBytes)), new IvParameterSpec(
                new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        AntiBotListener.encryptedStrings[0] = Utility.unscramble(
                            "",
                            (byte) 35,
                            65);
                        AntiBotListener.encryptedStrings[1] = RangeEvaluator.decode(
                            "",
                            (byte) 35,
                            66);
                        break;
                    }
                    case 1: {
                        AntiBotListener.encryptedStrings[0] = StringSource.decode(
                            "",
                            (byte) 35,
                            69);
                        AntiBotListener.encryptedStrings[1] = StringInternerC.decode(
                            "",
                            (byte) 35,
                            67);
                        break;
                    }
                    case 2: {
                        AntiBotListener.encryptedStrings[0] = StringVault.decode(
                            "",
                            (byte) 35,
                            68);
                        break;
                    }
                    case 4: {
                        AntiBotListener.encryptedStrings[0] = StringInternerA.decode(
                            "",
                            (byte) 35,
                            68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @EventHandler(priority = -32)
    public void onChat(ChatEvent event) {
        if (event.isCancelled()) {
            return;
        }
        Connection connection = event.getSender();
        if (connection instanceof ProxiedPlayer) {
            ConnectedPlayer connected = this.plugin.getConfig2()
                .wrap(connection);
            ActionResult result = this.plugin.getSettings()
                .check(connected, event.getMessage(), event.isCommand());
            if (result != null) {
                event.setCancelled(cancelOnMatch != 0);
                String reply = result.getReply();
                if (reply != null) {
                    connected.sendRaw(reply);
                }
            }
        }
    }

    private static String resolveErrorLog(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget()
                .invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1,
                    MethodHandles.lookup().findStatic(AntiBotListener.class, "", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = CallSiteCell.keep(1,
                    null,
                    CallSiteCell.failure(
                        reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(1,
                    null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(
            Object.class,
            parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(
            String.class,
            parameters);
    }

    private static String resolveErrorReply(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(),
                    MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget()
                .invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCell> cells;

        static {
            cells = new AtomicReferenceArray<>(3);
        }

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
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
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(
                    bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(
                reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(
                    reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(
                    reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(
                    reflectiveOperationException.getMessage());
            }
            linkageError.initCause(
                reflectiveOperationException.getCause() == null ?
                    reflectiveOperationException :
                    reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
