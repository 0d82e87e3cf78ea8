package com.prisarel.antibot;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public class VelocityPlayerAdapter implements ClientConnection2 {
    private final UUID uuid = UUID.randomUUID();
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    static final Map<Player, VelocityPlayerAdapter> instances;

    static {
        decryptedStrings = new String[15];
        encryptedStrings = new String[15];
        initStrings();
        instances = new ConcurrentHashMap<>();
    }

    private final BaseVelocityBootstrap handler;
    private final ProxyServer proxy;
    private final Player player;

    private PacketSender bridge;

    @Override
    public boolean isOnline() {
        return player.isActive();
    }

    @Override
    public void reset2() {
        player.resetTitle();
    }

    @Override
    public PacketSender getProfile() {
        if (bridge == null) {
            bridge = (packet, args) -> {
                throw new UnsupportedOperationException(linkedString0(14, 0xA0E1A3E91F8C5D9AL));
            };
        }
        return bridge;
    }

    @Override
    public Optional<String> findUsername() {
        return Optional.of(player.getPlayerSettings().getLocale().toLanguageTag());
    }

    @Override
    public String getName() {
        return player.getUsername();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    private static synchronized VelocityPlayerAdapter getOrCreate(BaseVelocityBootstrap handler, ProxyServer proxy, Player player) {
        VelocityPlayerAdapter instance = instances.get(player);
        if (instance != null) return instance;

        if (Logger2.isDebugEnabled()) {
            StackTraceElement[] trace = new Exception().getStackTrace();
            String caller = trace.length > 0 ? trace[Math.min(3, trace.length - 1)].toString() : linkedString1(12, 0xA0E1A3E91F8C5D9AL);
            String format = linkedString2(13, 0xA0E1A3E91F8C5D9AL);
            Logger2.debug(format, new Object[]{player.getUsername(), caller});
        }

        return create(handler, proxy, player);
    }

    @Override
    public @Nullable InetSocketAddress findSocketAddress() {
        return player.getRemoteAddress();
    }

    @Override
    public TaskScheduler getHandler() {
        return handler.getScheduler(1 != 0);
    }

    @Override
    public String getName6() {
        return player.getUsername();
    }

    @Override
    public void sendPluginMessage(PluginDelegate<?> delegate, DataTarget target, Object channelObj, byte[] data) {
        ChannelIdentifier channel;
        if (channelObj instanceof String) {
            String channelName = (String) channelObj;
            String[] split = channelName.split(linkedString3(3, 0xA0E1A3E91F8C5D9AL));
            channel = split.length == 2 ? MinecraftChannelIdentifier.create(split[0], split[1]) : new LegacyChannelIdentifier(channelName);
        } else if (channelObj instanceof ChannelIdentifier) {
            channel = (ChannelIdentifier) channelObj;
        } else {
            throw new IllegalArgumentException(linkedString4(4, 0xA0E1A3E91F8C5D9AL) + channelObj + linkedString5(5, 0xA0E1A3E91F8C5D9AL) + channelObj.getClass().getCanonicalName());
        }

        switch (target) {
            case PLAYER:
                player.sendPluginMessage(channel, data);
                break;
            case CURRENT_SERVER:
                player.getCurrentServer().ifPresent(connection -> {
                    if (!connection.getServer().getPlayersConnected().isEmpty()) {
                        connection.sendPluginMessage(channel, data);
                    }
                });
                break;
            default:
                throw new IllegalArgumentException(linkedString6(6, 0xA0E1A3E91F8C5D9AL) + target);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return !!!true;
        }
        VelocityPlayerAdapter that = (VelocityPlayerAdapter) o;
        return Objects.equals(uuid, that.uuid) && Objects.equals(player, that.player) ? true : false;
    }

    @Override
    public boolean isEnabled(String permission) {
        return player.hasPermission(permission);
    }

    static VelocityPlayerAdapter create(BaseVelocityBootstrap handler, ProxyServer proxy, Player player) {
        return new VelocityPlayerAdapter(handler, player, proxy);
    }

    @Override
    public void sendPacket(Object packet) {
        if (packet instanceof String) {
            player.sendMessage(ChatColorUtil.colorize((String) packet, 14 > 11));
        } else if (packet instanceof Component) {
            player.sendMessage((Component) packet);
        } else {
            throw new IllegalArgumentException(linkedString7(1, 0xA0E1A3E91F8C5D9AL) + packet + linkedString8(2, 0xA0E1A3E91F8C5D9AL) + packet.getClass().getCanonicalName());
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityPlayerAdapter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decrypt("", (byte) 49, 69), VelocityPlayerAdapter.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(DescriptorDecoder3.decrypt("", (byte) 49, 69) + name + StringDecoderC3.unshift("", (byte) 49, 70) + type.toString(), exception);
        }
    }

    @Override
    public void connect(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.showTitle(Title.title(ChatColorUtil.colorize(title),
                ChatColorUtil.colorize(subtitle),
                Title.Times.of(
                        Duration.ofMillis(fadeIn * 50L),
                        Duration.ofMillis(stay * 50L),
                        Duration.ofMillis(fadeOut * 50L))));
    }

    @Override
    public CompletableFuture<Void> sendMessageAsync(String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        player.disconnect(ChatColorUtil.colorize(message));
        future.complete(null);
        return future;
    }

    public static VelocityPlayerAdapter of(BaseVelocityBootstrap handler, ProxyServer proxy, Object playerObj) {
        if (playerObj instanceof String) {
            return proxy.getPlayer(((String) playerObj).toLowerCase(Locale.ENGLISH))
                    .map(value -> getOrCreate(handler, proxy, value)).orElse(null);
        } else if (playerObj instanceof Player) {
            return getOrCreate(handler, proxy, (Player) playerObj);
        } else {
            throw new IllegalArgumentException(linkedString9(9, 0xA0E1A3E91F8C5D9AL) + playerObj + linkedString10(10, 0xA0E1A3E91F8C5D9AL) + (playerObj != null ? playerObj.getClass().getCanonicalName() : linkedString11(11, 0xA0E1A3E91F8C5D9AL)));
        }
    }

    @Override
    public void setUsername(String username) {
        // strip a leading slash before running it as a command
        if (username.length() >= 2 && username.charAt(0) == '/') {
            username = username.substring(1);
        }
        proxy.getCommandManager().executeImmediatelyAsync(player, username);
    }

    @Override
    public void setHostName(String hostName) {
        player.sendActionBar(ChatColorUtil.colorize(hostName));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get2() {
        return (T) player;
    }

    @Override
    public void sendChat(String message) {
        player.spoofChatInput(message);
    }

    @Override
    public void setLocale(String locale) {
        throw new UnsupportedOperationException(linkedString12(0, 0xA0E1A3E91F8C5D9AL));
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, player);
    }

    @Override
    public int getProtocolVersion() {
        return (int) player.getPing();
    }

    @Override
    public String toString() {
        return linkedString13(7, 0xA0E1A3E91F8C5D9AL) + player + linkedString14(8, 0xA0E1A3E91F8C5D9AL) + uuid + (char) 125;
    }

    @Generated
    private VelocityPlayerAdapter(BaseVelocityBootstrap handler, Player player, ProxyServer proxy) {
        this.handler = handler;
        this.player = player;
        this.proxy = proxy;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(16);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static String linkedString0(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(VelocityPlayerAdapter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String linkedString1(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString2(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString3(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString4(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString5(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString6(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString7(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString8(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString9(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString10(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString11(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString12(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString13(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedString14(int byteOffset, long descriptor) {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(byteOffset, descriptor);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Decrypts and caches the string at the given index; the call-site bootstrap resolves it by name
    private static String a(int index, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        k = k ^ 0x32L ^ 0x1f722f34ebc694ecL;
        if (decryptedStrings[index] == null) {
            Cipher cipher; SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorE2.decrypt("", (byte) 45, 69));
            }
            byte[] key = new byte[8];
            key[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; ++i) key[i] = (byte)(k << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            long k = -6854016936229184088L ^ 0x1f722f34ebc694ecL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; ++i) key[i] = (byte)(k << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int parts = 1;
            for (int i = 0; i < parts; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB.decode("", (byte)105, 68);
                        encryptedStrings[1] = StringDecryptorE.decode("", (byte)105, 68);
                        encryptedStrings[2] = StringDecoderC5.unmask("", (byte)105, 67);
                        encryptedStrings[3] = StringDecoderB.unmask("", (byte)105, 67);
                        encryptedStrings[4] = DescriptorDecoder.decrypt("", (byte)105, 69);
                        encryptedStrings[5] = DescriptorTextDecoder.unshift("", (byte)105, 70);
                        encryptedStrings[6] = StringDecoderB.unscramble("", (byte)105, 65);
                        encryptedStrings[7] = DescriptorDecoder.decode("", (byte)105, 68);
                        encryptedStrings[8] = StringDecryptorF.decode("", (byte)105, 68);
                        encryptedStrings[9] = StringDecoderH2.decode("", (byte)105, 68);
                        encryptedStrings[10] = StringDecoderC2.decrypt("", (byte)105, 69);
                        encryptedStrings[11] = StringDecryptorG.unmask("", (byte)105, 67);
                        encryptedStrings[12] = DescriptorDecoder2.decrypt("", (byte)105, 69);
                        encryptedStrings[13] = StringDecoderC3.decrypt("", (byte)105, 69);
                        encryptedStrings[14] = StringDecryptorE.unscramble("", (byte)105, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC2.unshift("", (byte)105, 70);
                        encryptedStrings[1] = DescriptorDecoder3.unmask("", (byte)105, 67);
                        encryptedStrings[2] = StringDecoderF.unshift("", (byte)105, 70);
                        encryptedStrings[3] = StringDecoderF.decrypt("", (byte)105, 69);
                        encryptedStrings[4] = MessageCodec.decode("", (byte)105, 68);
                        encryptedStrings[5] = DescriptorDecoder2.unscramble("", (byte)105, 65);
                        encryptedStrings[6] = StringDecoderE.decode("", (byte)105, 68);
                        encryptedStrings[7] = StringDecryptorE.decode("", (byte)105, 68);
                        encryptedStrings[8] = DescriptorDecoder3.decrypt("", (byte)105, 69);
                        encryptedStrings[9] = StringDecoderC5.decode("", (byte)105, 68);
                        encryptedStrings[10] = StringDecoderE2.decrypt("", (byte)105, 69);
                        encryptedStrings[11] = StringDecryptorG.unshift("", (byte)105, 70);
                        encryptedStrings[12] = StringDecoderH2.unmask("", (byte)105, 67);
                        encryptedStrings[13] = MessageCodec.decode("", (byte)105, 68);
                        encryptedStrings[14] = StringDecoderF2.decode("", (byte)105, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC2.decrypt("", (byte)105, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.unshift("", (byte)105, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
}
