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

public class ProxyPlayer implements AntiBotPlayer {
    private static int callerDepth;
    private static long invalidChannelKey;
    private static String[] encodedStrings;
    static final Map<Player, ProxyPlayer> sessions;
    private static int hashFieldCount;
    private static long fadeOutTickMillis;
    private final UUID uuid = UUID.randomUUID();
    private static int differentResult;
    private static long debugMessageKey;
    private final ProxyHolder holder;
    private static long invalidPlayerKey;
    private static long stayTickMillis;
    private static long toStringPrefixKey;
    private static int playerSlot;
    private static int invalidChannelTypeIndex;
    private static int nullTypeIndex;
    private static long invalidPlayerTypeKey;
    private static int settingsErrorIndexMask;
    private static int debugMessageIndex;
    private static int equalResult;
    private static String[] decryptedStrings;
    private static int nullTypeIndexMask;
    private static long kickUnsupportedKey;
    private static int notEqual;
    private static int debugArgCount;
    private static long kickUnsupportedMask;
    private static int unsupportedMessageIndex;
    private static long invalidPlayerTypeMask;
    private static long settingsErrorKey;
    private static long debugMessageMask;
    private final Player player;
    private static int callerArg;
    private static int toStringUuidIndex;
    private static long channelSeparatorKey;
    private static int settingsErrorIndex;
    private static int channelNamePart;
    private static int toStringUuidIndexMask;
    private static int uuidSlot;
    private static int commandSlash;
    private static int decryptedCount;
    private static int unknownTargetIndex;
    private static int commandStart;
    private static int modernChannelParts;
    private final ProxyServer proxy;
    private static long decodedCache;
    private static int encodedCount;
    private static long unsupportedMessageMask;
    private static int slashPosition;
    private static long nullTypeKey;
    private static long toStringUuidKey;
    private static long fadeInTickMillis;
    private static int unknownCallerIndexMask;
    private static int namespacePart;
    private static long unknownCallerKey;
    private static int platformFlag;
    private static int invalidPlayerIndex;
    private static int legacyColors;
    private static int toStringSuffix;
    private static long unsupportedMessageKey;
    private static int toStringPrefixIndex;
    private static long unsupportedTypeMask;
    private static long unsupportedTypeKey;
    private static long unknownTargetKey;
    private static long invalidChannelTypeKey;
    private SettingsProvider settings;
    private static int callerOffset;
    private static long invalidChannelMask;
    private static int minCommandLength;
    private static int invalidChannelIndex;
    private static int unsupportedTypeIndex;
    private static long channelSeparatorMask;
    private static long invalidChannelTypeMask;
    private static int usernameArg;
    private static int unknownCallerIndex;
    private static int channelSeparatorIndex;
    private static int kickUnsupportedIndex = Integer.reverse(0);
    private static int invalidPlayerTypeIndex;

    // Encoded constants; the index/key pairs select and unlock entries of encodedStrings.
    static {
        kickUnsupportedKey = Long.reverse(-5970251554648179578L);
        kickUnsupportedMask = Long.reverse(-5620492334958379008L);
        legacyColors = (1 >>> 224 | 1 << ~224 + 1) & ~0;
        unsupportedMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        unsupportedMessageKey = Long.reverse(-5970251554648179578L);
        unsupportedMessageMask = Long.reverse(-5620492334958379008L);
        unsupportedTypeIndex = Integer.reverse(1073741824);
        unsupportedTypeKey = Long.reverse(-5970251554648179578L);
        unsupportedTypeMask = Long.reverse(-5620492334958379008L);
        fadeInTickMillis = Long.reverse(5476377146882523136L);
        stayTickMillis = Long.reverse(5476377146882523136L);
        fadeOutTickMillis = Long.reverse(5476377146882523136L);
        channelSeparatorIndex = 196608 >>> 80 | 196608 << ~80 + 1;
        channelSeparatorKey = Long.reverse(-5970251554648179578L);
        channelSeparatorMask = Long.reverse(-5620492334958379008L);
        modernChannelParts = 16 >>> 163 | 16 << -163;
        namespacePart = 0 >>> 4 | 0 << ~4 + 1;
        channelNamePart = 1073741824 >>> 30 | 1073741824 << -30;
        invalidChannelIndex = Integer.reverse(536870912);
        invalidChannelKey = Long.reverse(-5970251554648179578L);
        invalidChannelMask = Long.reverse(-5620492334958379008L);
        invalidChannelTypeIndex = (655360 >>> 209 | 655360 << -209) & ~0;
        invalidChannelTypeKey = Long.reverse(-5970251554648179578L);
        invalidChannelTypeMask = Long.reverse(-5620492334958379008L);
        unknownTargetIndex = Integer.reverse(1610612736);
        unknownTargetKey = Long.reverse(2244314165675605126L);
        minCommandLength = 1 >>> 127 | 1 << -127;
        slashPosition = Integer.reverse(0);
        commandSlash = Integer.reverse(-201326592);
        commandStart = Integer.reverse(Integer.MIN_VALUE);
        platformFlag = 16384 >>> 206 | 16384 << -206;
        notEqual = (0 >>> 156 | 0 << ~156 + 1) & ~0;
        equalResult = Integer.reverse(Integer.MIN_VALUE);
        differentResult = 0 >>> 205 | 0 << -205;
        hashFieldCount = Integer.reverse(1073741824);
        uuidSlot = (0 >>> 155 | 0 << ~155 + 1) & ~0;
        playerSlot = 131072 >>> 209 | 131072 << ~209 + 1;
        toStringPrefixIndex = (1792 >>> 200 | 1792 << -200) & ~0;
        toStringPrefixKey = Long.reverse(2244314165675605126L);
        toStringUuidIndex = 1048576 >>> 177 | 1048576 << -177;
        toStringUuidIndexMask = Integer.reverse(-1);
        toStringUuidKey = Long.reverse(2244314165675605126L);
        toStringSuffix = Integer.reverse(-1107296256);
        invalidPlayerIndex = 75497472 >>> 247 | 75497472 << ~247 + 1;
        invalidPlayerKey = Long.reverse(2244314165675605126L);
        invalidPlayerTypeIndex = Integer.reverse(1342177280);
        invalidPlayerTypeKey = Long.reverse(-5970251554648179578L);
        invalidPlayerTypeMask = Long.reverse(-5620492334958379008L);
        nullTypeIndex = Integer.reverse(-805306368);
        nullTypeIndexMask = (-1 >>> 174 | -1 << ~174 + 1) & ~0;
        nullTypeKey = Long.reverse(2244314165675605126L);
        callerDepth = Integer.reverse(-1073741824);
        callerOffset = Integer.reverse(Integer.MIN_VALUE);
        unknownCallerIndex = (402653184 >>> 153 | 402653184 << -153) & ~0;
        unknownCallerIndexMask = -1 >>> 23 | -1 << -23;
        unknownCallerKey = Long.reverse(2244314165675605126L);
        debugMessageIndex = (1744830464 >>> 123 | 1744830464 << -123) & ~0;
        debugMessageKey = Long.reverse(-5970251554648179578L);
        debugMessageMask = Long.reverse(-5620492334958379008L);
        debugArgCount = Integer.reverse(1073741824);
        usernameArg = Integer.reverse(0);
        callerArg = (67108864 >>> 154 | 67108864 << -154) & ~0;
        settingsErrorIndex = Integer.reverse(1879048192);
        settingsErrorIndexMask = (-1 >>> 3 | -1 << -3) & ~0;
        settingsErrorKey = Long.reverse(2244314165675605126L);
        decryptedCount = Integer.reverse(-268435456);
        encodedCount = Integer.reverse(-268435456);
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        sessions = new ConcurrentHashMap<>();
    }

    private static void initStrings() {
        try {
            decodedCache = 7006790147205670069L;
            long mask = decodedCache ^ 0xbb5e74f144a168dbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] dk = new byte[8];
            dk[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; i++) {
                dk[i] = (byte) (mask << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(dk)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int ce = 0; ce < passes; ce++) {
                switch (ce) {
                    case 0:
                        encodedStrings[0] = PoolStrings.decode("", (byte) 42, 69);
                        encodedStrings[1] = TableStrings.read("", (byte) 42, 65);
                        encodedStrings[2] = ArchiveStrings.fetch("", (byte) 42, 66);
                        encodedStrings[3] = TableStrings.fetch("", (byte) 42, 66);
                        encodedStrings[4] = BundleStrings.lookup("", (byte) 42, 70);
                        encodedStrings[5] = CatalogStrings.lookup("", (byte) 42, 70);
                        encodedStrings[6] = DepotStrings.decode("", (byte) 42, 69);
                        encodedStrings[7] = StoreStrings.read("", (byte) 42, 65);
                        encodedStrings[8] = LedgerStrings.read("", (byte) 42, 65);
                        encodedStrings[9] = RegistryStrings.read("", (byte) 42, 65);
                        encodedStrings[10] = IndexStrings.load("", (byte) 42, 67);
                        encodedStrings[11] = VaultStrings.fetch("", (byte) 42, 66);
                        encodedStrings[12] = LedgerStrings.read("", (byte) 42, 65);
                        encodedStrings[13] = ShelfStrings.load("", (byte) 42, 67);
                        encodedStrings[14] = KeyStrings.decode("", (byte) 42, 69);
                        break;
                    case 1:
                        encodedStrings[0] = ChestStrings.fetch("", (byte) 42, 66);
                        encodedStrings[1] = IndexStrings.lookup("", (byte) 42, 70);
                        encodedStrings[2] = CrateStrings.resolve("", (byte) 42, 68);
                        encodedStrings[3] = IndexStrings.fetch("", (byte) 42, 66);
                        encodedStrings[4] = RegistryStrings.resolve("", (byte) 42, 68);
                        encodedStrings[5] = RegistryStrings.load("", (byte) 42, 67);
                        encodedStrings[6] = ChestStrings.decode("", (byte) 42, 69);
                        encodedStrings[7] = TableStrings.decode("", (byte) 42, 69);
                        encodedStrings[8] = ChestStrings.load("", (byte) 42, 67);
                        encodedStrings[9] = LinkStrings.decode("", (byte) 42, 69);
                        encodedStrings[10] = KeyStrings.resolve("", (byte) 42, 68);
                        encodedStrings[11] = BinStrings.fetch("", (byte) 42, 66);
                        encodedStrings[12] = SlotStrings.load("", (byte) 42, 67);
                        encodedStrings[13] = KeyStrings.read("", (byte) 42, 65);
                        encodedStrings[14] = ChestStrings.load("", (byte) 42, 67);
                        break;
                    case 2:
                        encodedStrings[0] = BinStrings.read("", (byte) 42, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StashStrings.decode("", (byte) 42, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Decrypts and caches one entry of encodedStrings; looked up by name from createCallSite.
    private static String a(int index1, long k1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mask = k1 ^ 0x4dL ^ 0xbb5e74f144a168dbL;
        if (decryptedStrings[index1] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherStrings.decode("", (byte) 15, 69));
            }
            byte[] dk = new byte[8];
            dk[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; i++) {
                dk[i] = (byte) (mask << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(dk)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index1] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index1])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index1];
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String d1, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyPlayer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(KeyStrings.resolve("", (byte) 43, 68), ProxyPlayer.class.getClassLoader())).asType(mt));
        } catch (Exception ex) {
            throw new RuntimeException(BootstrapStrings.decode("", (byte) 43, 69) + d1 + LinkStrings.decode("", (byte) 43, 69) + mt.toString(), ex);
        }
    }

    @Override
    public Optional<String> findName() {
        return Optional.of(player.getPlayerSettings().getLocale().toLanguageTag());
    }

    @Override
    public void sendObject(Object object) {
        if (object instanceof String) {
            player.sendMessage(LegacyTextUtil.deserializeLegacy((String) object, legacyColors != 0));
        } else if (object instanceof Component) {
            player.sendMessage((Component) object);
        } else {
            throw new IllegalArgumentException(resolveSite0(unsupportedMessageIndex, unsupportedMessageKey ^ unsupportedMessageMask) + object + resolveSite1(unsupportedTypeIndex, unsupportedTypeKey ^ unsupportedTypeMask) + object.getClass().getCanonicalName());
        }
    }

    @Override
    public String getPrefix() {
        return player.getUsername();
    }

    @Override
    public boolean isOnline() {
        return player.isActive();
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.showTitle(Title.title(LegacyTextUtil.deserializeLegacyDefault(title),
                LegacyTextUtil.deserializeLegacyDefault(subtitle),
                Title.Times.of(Duration.ofMillis(fadeIn * fadeInTickMillis),
                        Duration.ofMillis(stay * stayTickMillis),
                        Duration.ofMillis(fadeOut * fadeOutTickMillis))));
    }

    @Override
    public void sendSubtitle(String subtitle) {
        player.spoofChatInput(subtitle);
    }

    @Override
    public void sendActionBar(String actionbar) {
        player.sendActionBar(LegacyTextUtil.deserializeLegacyDefault(actionbar));
    }

    @Override
    public int getProtocolVersion() {
        return (int) player.getPing();
    }

    @Override
    public <T> T getPlayer() {
        return (T) player;
    }

    @Generated
    private ProxyPlayer(ProxyHolder holder, Player player, ProxyServer proxy) {
        this.holder = holder;
        this.player = player;
        this.proxy = proxy;
    }

    @Override
    public String getName() {
        return player.getUsername();
    }

    @Override
    public Scheduler getServerInfo() {
        return holder.getPlatform(platformFlag != 0);
    }

    @Override
    @Nullable
    public InetSocketAddress getRemoteAddress() {
        return player.getRemoteAddress();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public void disconnect() {
        player.resetTitle();
    }

    @Override
    public String toString() {
        return resolveSite2(toStringPrefixIndex, toStringPrefixKey) + player + resolveSite3(toStringUuidIndex & toStringUuidIndexMask, toStringUuidKey) + uuid + (char) toStringSuffix;
    }

    @Override
    public SettingsProvider getSettings() {
        if (settings == null) {
            settings = (k, d) -> { throw new UnsupportedOperationException(resolveSite4(settingsErrorIndex & settingsErrorIndexMask, settingsErrorKey)); };
        }
        return settings;
    }

    @Override
    public void kick(String message) {
        throw new UnsupportedOperationException(resolveSite9(kickUnsupportedIndex, kickUnsupportedKey ^ kickUnsupportedMask));
    }

    @Override
    public void handlePacket(PluginBridge<?> bridge, ChannelType channelTarget, Object channel, byte[] data) {
        final ChannelIdentifier identifier;
        if (channel instanceof String) { // convert string to channel identifier
            String name = (String) channel;
            String[] parts = name.split(resolveSite5(channelSeparatorIndex, channelSeparatorKey ^ channelSeparatorMask));
            identifier = parts.length == modernChannelParts
                    ? MinecraftChannelIdentifier.create(parts[namespacePart], parts[channelNamePart])
                    : new LegacyChannelIdentifier(name); // "legacy" cross-versioning
        } else {
            if (!(channel instanceof ChannelIdentifier)) {
                throw new IllegalArgumentException(resolveSite6(invalidChannelIndex, invalidChannelKey ^ invalidChannelMask) + channel + resolveSite7(invalidChannelTypeIndex, invalidChannelTypeKey ^ invalidChannelTypeMask) + channel.getClass().getCanonicalName());
            }
            identifier = (ChannelIdentifier) channel;
        }

        switch (channelTarget) {
            case PLAYER:
                player.sendPluginMessage(identifier, data);
                break;

            case SERVER:
                player.getCurrentServer().ifPresent(server -> {
                    if (!server.getServer().getPlayersConnected().isEmpty()) {
                        server.sendPluginMessage(identifier, data);
                    }
                });
                break;

            default:
                throw new IllegalArgumentException(resolveSite8(unknownTargetIndex, unknownTargetKey) + channelTarget);
        }
    }

    @Override
    public CompletableFuture<Void> disconnect(String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        player.disconnect(LegacyTextUtil.deserializeLegacyDefault(message));
        future.complete(null);
        return future;
    }

    @Override
    public void sendCommand(String command) {
        if (command.length() >= minCommandLength && command.charAt(slashPosition) == commandSlash) {
            command = command.substring(commandStart);
        }

        proxy.getCommandManager().executeImmediatelyAsync(player, command);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && getClass() == o.getClass()) {
            ProxyPlayer other = (ProxyPlayer) o;
            return Objects.equals(uuid, other.uuid) && Objects.equals(player, other.player) ? (equalResult & 1) != 0 : (differentResult & 1) != 0;
        }
        return notEqual != 0;
    }

    @Override
    public int hashCode() {
        Object[] values = new Object[hashFieldCount];
        values[uuidSlot] = uuid;
        values[playerSlot] = player;
        return Objects.hash(values);
    }

    public static ProxyPlayer of(ProxyHolder holder, ProxyServer server, Object object) {
        if (object instanceof String) {
            return server.getPlayer(((String) object).toLowerCase(Locale.ENGLISH))
                    .map(p -> ProxyPlayer.getOrCreate(holder, server, p))
                    .orElse(null);
        }

        if (object instanceof Player) {
            return getOrCreate(holder, server, (Player) object);
        }

        throw new IllegalArgumentException(resolveSite10(invalidPlayerIndex, invalidPlayerKey) + object + resolveSite11(invalidPlayerTypeIndex, invalidPlayerTypeKey ^ invalidPlayerTypeMask) + (object != null ? object.getClass().getCanonicalName() : resolveSite12(nullTypeIndex & nullTypeIndexMask, nullTypeKey)));
    }

    private static synchronized ProxyPlayer getOrCreate(ProxyHolder holder, ProxyServer server, Player player) {
        ProxyPlayer cached = sessions.get(player);
        if (cached != null) {
            return cached;
        }

        if (ErrorLogger.isDebugEnabled()) {
            // caller
            StackTraceElement[] stackTrace = new Exception().getStackTrace();
            String caller = stackTrace.length > 0 ? stackTrace[Math.min(callerDepth, stackTrace.length - callerOffset)].toString() : resolveSite13(unknownCallerIndex & unknownCallerIndexMask, unknownCallerKey);

            // debug
            String message = resolveSite14(debugMessageIndex, debugMessageKey ^ debugMessageMask);
            Object[] args = new Object[debugArgCount];
            args[usernameArg] = player.getUsername();
            args[callerArg] = caller;
            ErrorLogger.debug(message, args);
        }

        return create(holder, server, player);
    }

    static ProxyPlayer create(ProxyHolder holder, ProxyServer server, Player player) {
        return new ProxyPlayer(holder, player, server);
    }

    @Override
    public boolean shouldLog(String permission) {
        return player.hasPermission(permission);
    }

    private static String resolveSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ProxyPlayer.class, "", bootstrapType()),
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite8(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite9(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite10(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite11(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite12(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite13(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveSite14(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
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
