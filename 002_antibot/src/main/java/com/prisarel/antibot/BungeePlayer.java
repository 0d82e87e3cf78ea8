package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class BungeePlayer implements BotPlayer {

    private static int flagI = java.lang.Integer.reverse(-2147483648);

    @Override
    public void chat(String data) {
        player.chat(data);
    }

    private static int flagJ = (1 >>> 95 | 1 << ~95 + 1) & ~0;
    private static long mask5 = Long.reverse(-5429193507295655455L);

    private static long mask6 = Long.reverse(4755801206503243776L);

    private static int flagM = java.lang.Integer.reverse(-1073741824);

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public String getName() {
        return player.getDisplayName();
    }

    private static int flagN = java.lang.Integer.reverse(-1);

    private static long mask7 = Long.reverse(-673392300792411679L);

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return emptyFlag != 0;
        BungeePlayer that = (BungeePlayer) o;
        return Objects.equals(uniqueId, that.uniqueId) && Objects.equals(player, that.player) ? (equalsTrueFlag & 1) != 0 : (equalsFalseFlag & 1) != 0;
    }

    private static int commandMinLength = java.lang.Integer.reverse(1073741824);

    private static int commandCharIndex = java.lang.Integer.reverse(0);

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get2() {
        return (T) player;
    }

    private static int commandPrefixChar = java.lang.Integer.reverse(-201326592);
    private static int trimStart = (67108864 >>> 26 | 67108864 << ~26 + 1) & ~0;

    @Override
    public void disconnect() {
        player.sendTitle(proxy.createTitle().reset());
    }

    private static synchronized BungeePlayer getOrCreate(BungeeAntiBotBootstrap bungeeAntiBotBootstrap, ProxyServer proxy, ProxiedPlayer proxiedPlayer) {
        BungeePlayer player = sessions.get(proxiedPlayer);
        if (player == null) {
            return create(bungeeAntiBotBootstrap, proxy, proxiedPlayer);
        }
        return player;
    }

    @Override
    public void writePacket(PluginFacade<?> pluginFacade, PacketKind packetKind, Object target, byte[] data) {
        if (!(target instanceof String)) {
            throw new IllegalArgumentException(decodeText0(flagJ, mask5 ^ mask6));
        }

        if (!player.isConnected()) {
            return;
        }

        switch (packetKind) {
            case DIRECT:
                player.sendData((String) target, data);
                break;

            case STREAMED:
                Server server = player.getServer();
                if (server != null) {
                    server.sendData((String) target, data);
                }
                break;

            default:
                throw new IllegalArgumentException(decodeText1(flagM & flagN, mask7) + packetKind);
        }
    }

    private static long mask8 = Long.reverse(-673392300792411679L);

    static BungeePlayer create(BungeeAntiBotBootstrap bungeeAntiBotBootstrap, ProxyServer proxy, ProxiedPlayer player) {
        return new BungeePlayer(bungeeAntiBotBootstrap, player, proxy);
    }

    @Generated
    private BungeePlayer(BungeeAntiBotBootstrap context, ProxiedPlayer player, ProxyServer proxy) {
        this.context = context;
        this.player = player;
        this.proxy = proxy;
    }

    final ProxiedPlayer player;

    private static int toStringShift = java.lang.Integer.reverse(536870912);
    private static int toStringMask = java.lang.Integer.reverse(-1);

    @Override
    public CompletableFuture<Void> sendAsync(String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        player.disconnect(TextComponent.fromLegacyText(StringDecoder.rewriteGroups(message, flagI != 0)));
        future.complete(null);
        return future;
    }

    private final UUID uniqueId = UUID.randomUUID();

    private static long mask9;
    private static long mask10;
    private static int actionBarFlag = java.lang.Integer.reverse(-2147483648);

    private static int legacyFlag = 512 >>> 169 | 512 << -169;

    @Override
    public void send2(Object data) {
        if (data instanceof String) {
            player.sendMessage(TextComponent.fromLegacyText(StringDecoder.rewriteGroups((String) data, legacyFlag != 0)));
        } else if (data instanceof TextComponent) {
            player.sendMessage((TextComponent) data);
        } else {
            throw new IllegalArgumentException(decodeText5(exceptionFlag, mask2) + data + decodeText6(sizeLimit, mask3 ^ mask4) + data.getClass().getCanonicalName());
        }
    }

    private static int hashMaskA = java.lang.Integer.reverse(1610612736);
    private static int hashMaskB = -1 >>> 249 | -1 << ~249 + 1;
    private static int hashMaskC = java.lang.Integer.reverse(-536870912);
    private static int hashMaskD = (-1 >>> 46 | -1 << -46) & ~0;
    private static int hashMaskE = java.lang.Integer.reverse(268435456);
    private static int hashMaskF = java.lang.Integer.reverse(-1);

    public static BungeePlayer find(BungeeAntiBotBootstrap bootstrap, ProxyServer proxy, Object any) {
        if (any instanceof String) {
            ProxiedPlayer player = proxy.getPlayer(((String) any).toLowerCase(Locale.ENGLISH));
            if (player == null) {
                return null;
            } else {
                return getOrCreate(bootstrap, proxy, player);
            }
        } else if (any instanceof ProxiedPlayer) {
            return getOrCreate(bootstrap, proxy, (ProxiedPlayer) any);
        } else {
            throw new IllegalArgumentException(decodeText2(hashMaskA & hashMaskB, mask9) + any + decodeText3(hashMaskC & hashMaskD, mask10) + (any != null ? any.getClass().getCanonicalName() : decodeText4(hashMaskE & hashMaskF, mask0)));
        }
    }

    private static int exceptionFlag = 0 >>> 80 | 0 << -80 & ~0;
    private static long mask2 = Long.reverse(-673392300792411679L);

    private final ProxyServer proxy;

    private final BungeeAntiBotBootstrap context;

    private static int sizeLimit = (4096 >>> 140 | 4096 << -140) & ~0;
    private static long mask3 = Long.reverse(-5429193507295655455L);

    private static long mask4 = Long.reverse(4755801206503243776L);

    @Override
    public boolean isOnline() {
        return player.isConnected();
    }

    private PacketSender2 helper;

    private static int connectedFlag = java.lang.Integer.reverse(-2147483648);

    @Override
    public TaskScheduler2 getScheduler() {
        return context.getCore(connectedFlag != 0);
    }

    @Override
    public Optional<String> getNickname() {
        return Optional.ofNullable(player.getLocale()).map(Locale::toLanguageTag);
    }

    @Override
    public void connect(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(proxy.createTitle().title(TextComponent.fromLegacyText(StringDecoder.rewriteGroups(title, titleFlag != 0))).subTitle(TextComponent.fromLegacyText(StringDecoder.rewriteGroups(subTitle, subTitleFlag != 0))).fadeIn(fadeIn).fadeOut(fadeOut).stay(stay));
    }

    @Override
    public InetSocketAddress getAddress2() {
        try {
            return (InetSocketAddress) player.getSocketAddress();
        } catch (NoSuchMethodError e) {
            return player.getAddress();
        }
    }

    private static int titleFlag = (536870912 >>> 157 | 536870912 << ~157 + 1) & ~0;

    @Override
    public int getProtocolVersion() {
        return player.getPing();
    }

    private static int subTitleFlag = java.lang.Integer.reverse(-2147483648);

    @Override
    public void setServerName(String serverName) {
        player.setDisplayName(serverName);
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    private static int emptyFlag = java.lang.Integer.reverse(0);

    @Override
    public PacketSender2 getLocale2() {
        if (helper == null) {
            helper = new PacketSender(this);
        }
        return helper;
    }

    @Override
    public void sendActionBar(String command) {
        if (command.length() >= commandMinLength && command.charAt(commandCharIndex) == commandPrefixChar) {
            command = command.substring(trimStart);
        }
        proxy.getPluginManager().dispatchCommand(player, command);
    }

    private static int toStringA = java.lang.Integer.reverse(-1610612736);
    private static int toStringSeparator = java.lang.Integer.reverse(-1107296256);

    @Override
    public String toString() {
        return decodeText7(toStringShift & toStringMask, mask8) + uniqueId + decodeText8(toStringA, mask1) + player + (char) toStringSeparator;
    }

    private static int equalsTrueFlag = 4096 >>> 140 | 4096 << ~140 + 1;
    private static int equalsFalseFlag = 0 >>> 239 | 0 << -239;

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, player);
    }

    @Override
    public String getUsername() {
        return player.getName();
    }

    @Override
    public void kickWithReason(String s) {
        player.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(StringDecoder.rewriteGroups(s, actionBarFlag != 0)));
    }

    private static long decryptKey;

    static final Map<ProxiedPlayer, BungeePlayer> sessions;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int decryptedSize = java.lang.Integer.reverse(-1879048192);
    private static int encryptedSize = java.lang.Integer.reverse(-1879048192);
    private static long mask0 = Long.reverse(-673392300792411679L);

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static long mask1 = Long.reverse(-673392300792411679L);

    private static final AtomicReferenceArray<CallSiteLinkage> cells =
            new AtomicReferenceArray<>(10);

    static {
        mask9 = Long.reverse(-673392300792411679L);

        mask10 = Long.reverse(-673392300792411679L);

        mask0 = Long.reverse(-673392300792411679L);

        decryptKey = -8678274627668679379L;

        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];

        initStrings();

        sessions = new ConcurrentHashMap<>();
    }

    private static final class CallSiteLinkage {
        private final Object value;
        private final java.lang.LinkageError error;

        private CallSiteLinkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        private static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                Object carrier = bootstrap.invokeWithArguments(args);
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(carrier);
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        private static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        private static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decrypts and caches the string in the given slot; resolved by name from the call site bootstrap.
    private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x42L ^ 0x7682be3ea0dfd532L;
        if (decryptedStrings[slot] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Base64StringDecoder.decode("", (byte) 'J', 69));
            }
            byte[] desKeyData;
            desKeyData = new byte[8];
            desKeyData[0] = (byte) (derivedKey >>> 56);
            for (int j = 1; j < desKeyData.length; ++j) {
                desKeyData[j] = (byte) (derivedKey << (j * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
            decryptedStrings[slot] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[slot];
    }

    // Bootstrap for the string call sites: binds them to the decryption method above.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeePlayer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTable.unwrap("", (byte) 110, 70),
                            BungeePlayer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 110, 69) + name
                    + BootstrapErrorSuffix.decode("", (byte) 110, 69) + type.toString(), e);
        }
    }

    // Fills the table of encrypted strings read by the decryption method.
    private static void initStrings() {
        try {
            long key = decryptKey ^ 0x7682be3ea0dfd532L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                desKeyData[j] = (byte) (key << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = CipherTextStore.decode("", (byte) 115, 69);
                        encryptedStrings[1] = CipherTextBank.decode("", (byte) 115, 69);
                        encryptedStrings[2] = CipherTextStore.unscramble("", (byte) 115, 65);
                        encryptedStrings[3] = CipherTextTable.unmask("", (byte) 115, 66);
                        encryptedStrings[4] = CipherTextPool.unpack("", (byte) 115, 68);
                        encryptedStrings[5] = CipherTextPool.unscramble("", (byte) 115, 65);
                        encryptedStrings[6] = CipherTextVault.unpack("", (byte) 115, 68);
                        encryptedStrings[7] = CipherTextArchive.unscramble("", (byte) 115, 65);
                        encryptedStrings[8] = CipherTextRegistry.unwrap("", (byte) 115, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherTextCatalog.unwrap("", (byte) 115, 70);
                        encryptedStrings[1] = CipherTextLedger.unscramble("", (byte) 115, 65);
                        encryptedStrings[2] = CipherTextIndex.unscramble("", (byte) 115, 65);
                        encryptedStrings[3] = CipherTextVault.unshift("", (byte) 115, 67);
                        encryptedStrings[4] = CipherTextRecord.unshift("", (byte) 115, 67);
                        encryptedStrings[5] = CipherTextShelf.unwrap("", (byte) 115, 70);
                        encryptedStrings[6] = CipherTextVault.unscramble("", (byte) 115, 65);
                        encryptedStrings[7] = CipherTextHolder.decode("", (byte) 115, 69);
                        encryptedStrings[8] = DescriptorTable.unshift("", (byte) 115, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherTextDepot.unwrap("", (byte) 115, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherTextVault.unmask("", (byte) 115, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Each decodeText method is a lazily linked call site that returns a decrypted string.
    private static String decodeText0(int index, long key) {
        CallSiteLinkage linked = cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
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
        CallSiteLinkage linked = cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BungeePlayer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeTextType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeText1(int index, long key) {
        CallSiteLinkage linked = cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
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

    private static String decodeText2(int index, long key) {
        CallSiteLinkage linked = cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeText3(int index, long key) {
        CallSiteLinkage linked = cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeText4(int index, long key) {
        CallSiteLinkage linked = cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeText5(int index, long key) {
        CallSiteLinkage linked = cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeText6(int index, long key) {
        CallSiteLinkage linked = cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeText7(int index, long key) {
        CallSiteLinkage linked = cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeText8(int index, long key) {
        CallSiteLinkage linked = cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
