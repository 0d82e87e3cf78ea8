package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.SneakyThrows;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class BungeeProxiedPlayer implements ConnectedPlayer {

    static final Map<ProxiedPlayer, BungeeProxiedPlayer> players = new ConcurrentHashMap<>();
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    final ProxiedPlayer player;
    private final ProxyServer proxy;
    private final UUID uuid = UUID.randomUUID();
    private PacketSender2 messenger;

    static {
        decodedStrings = new String[9];
        encodedStrings = new String[9];
        initStrings();
    }

    @Override
    public String getLocaleTag() {
        return player.getLocale().toLanguageTag();
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public void sendChatMessage(String message) {
        player.setDisplayName(message);
    }

    @Override
    public void sendPacket(PluginAccess<?> plugin, ChannelKey channel, Object tag, byte[] content) {
        if (!(tag instanceof String))
            throw new IllegalArgumentException(a(2, Long.reverse(7807707597295921458L) ^ Long.reverse(-3314649325744685056L)));

        if (!player.isConnected())
            return;

        switch (channel) {
            case CLIENT:
                player.sendData((String) tag, content);
                break;
            case SERVER:
                Server server = player.getServer();
                if (server != null)
                    server.sendData((String) tag, content);
                break;
            default:
                throw new IllegalArgumentException(a(3, Long.reverse(7807707597295921458L) ^ Long.reverse(-3314649325744685056L)) + channel);
        }
    }

    @Override
    public void showTitle(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(proxy.createTitle()
                .title(TextComponent.fromLegacyText(TextSanitizer.replaceWithLowercase(title, true)))
                .subTitle(TextComponent.fromLegacyText(TextSanitizer.replaceWithLowercase(subTitle, true)))
                .fadeIn(fadeIn)
                .fadeOut(fadeOut)
                .stay(stay));
    }

    @Override
    public void disconnect(String text) {
        player.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(TextSanitizer.replaceWithLowercase(text, true)));
    }

    @Override
    public PacketSender2 getProfile() {
        if (messenger == null)
            messenger = new ConnectionPacketSender(this);
        return messenger;
    }

    @Override
    public int getProtocolVersion() {
        return player.getPing();
    }

    @Override
    public boolean isOnline() {
        return player.isConnected();
    }

    @Override
    public String getServerVersion() {
        return player.getDisplayName();
    }

    private static synchronized BungeeProxiedPlayer of(ProxyServer proxy, ProxiedPlayer player) {
        BungeeProxiedPlayer p = players.get(player);
        return p != null
                ? p
                : create(proxy, player);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue() {
        return (T) player;
    }

    static BungeeProxiedPlayer create(ProxyServer proxy, ProxiedPlayer player) {
        return new BungeeProxiedPlayer(player, proxy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, player);
    }

    @Generated
    private BungeeProxiedPlayer(ProxiedPlayer player, ProxyServer proxy) {
        this.player = player;
        this.proxy = proxy;
    }

    /**
     * Initialize strings
     */
    @SneakyThrows
    private static void initStrings() {
        long seed = 5518193131233827382L ^ 0x48b80113e429a590L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] keyBytes = new byte[8];
        for (int i0 = 0; i0 < 8; i0++) {
            keyBytes[i0] = (byte) (seed << (i0 * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        int i = 1;
        for (int i1 = 0; i1 < i; i1++) {
            switch (i1) {
                case 0:
                    encodedStrings[0] = XorStringDecoder.decode("", (byte) 18, 70);
                    encodedStrings[1] = StringDecoderJ.decode("", (byte) 18, 68);
                    encodedStrings[2] = ErrorMessages2.decode("", (byte) 18, 70);
                    encodedStrings[3] = StringDecoderC3.decode("", (byte) 18, 67);
                    encodedStrings[4] = StringDecoderC2.decode("", (byte) 18, 67);
                    encodedStrings[5] = ErrorMessages.decode("", (byte) 18, 69);
                    encodedStrings[6] = StringDecoderD.decode("", (byte) 18, 70);
                    encodedStrings[7] = StringCipherG.decode("", (byte) 18, 65);
                    encodedStrings[8] = StringDecryptorH.decode("", (byte) 18, 67);
                    break;
                case 1:
                    encodedStrings[0] = StringDecryptorH.decrypt("", (byte) 18, 68);
                    encodedStrings[1] = CaptchaStringDecoder.decode("", (byte) 18, 65);
                    encodedStrings[2] = ResourceStrings.decode("", (byte) 18, 66);
                    encodedStrings[3] = StringDecoderSeven.decode("", (byte) 18, 65);
                    encodedStrings[4] = ErrorMessages2.unmask("", (byte) 18, 65);
                    encodedStrings[5] = MessageStrings.decode("", (byte) 18, 69);
                    encodedStrings[6] = StringDecoder27.decode("", (byte) 18, 70);
                    encodedStrings[7] = ErrorMessages.decipher("", (byte) 18, 67);
                    encodedStrings[8] = BlacklistTexts.decode("", (byte) 18, 69);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoder2.decode("", (byte) 18, 67);
                    break;
                case 4:
                    encodedStrings[0] = StringDecoder2.unscramble("", (byte) 18, 66);
                    break;
            }
        }
    }

    /**
     * Extract a BungeeProxiedPlayer instance by {@code target}.
     * The target {@code instanceof} only String or ProxiedPlayer!
     *
     * @param proxy  server instance
     * @param target the source
     * @return a player instance
     */
    public static BungeeProxiedPlayer find(ProxyServer proxy, Object target) {
        if (target instanceof String) {
            ProxiedPlayer p = proxy.getPlayer(((String) target).toLowerCase(Locale.ENGLISH));
            return p != null
                    ? BungeeProxiedPlayer.of(proxy, p)
                    : null;
        }
        if (target instanceof ProxiedPlayer)
            return BungeeProxiedPlayer.of(proxy, (ProxiedPlayer) target);

        throw new IllegalArgumentException(a(6, Long.reverse(-4730313765303539406L)) + target + a(7, Long.reverse(7807707597295921458L) ^ Long.reverse(-3314649325744685056L)) + (target != null ? target.getClass().getCanonicalName() : a(8, Long.reverse(7807707597295921458L) ^ Long.reverse(-3314649325744685056L))));
    }

    /**
     * Links a call site to the static string decoder {@code a(int, long)}.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeeProxiedPlayer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 117, 69), BungeeProxiedPlayer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CaptchaStringDecoder.unscramble("", (byte) 117, 66) + name + StringDecoderJ.unmask("", (byte) 117, 65) + type.toString(), e);
        }
    }

    @Override
    public InetSocketAddress getAddress2() {
        try {
            return (InetSocketAddress) player.getSocketAddress();
        } catch (NoSuchMethodError e) {
            return player.getAddress();
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    /**
     * Decrypts the string at the given index once and caches it.
     */
    @SneakyThrows
    private static String a(int n, long key) {
        long seed = key ^ 0x4bL ^ 0x48b80113e429a590L;

        if (decodedStrings[n] == null) {
            String encodedString = encodedStrings[n];

            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CaptchaStringDecoder.reveal("", (byte) 5, 70));
            }

            byte[] keyBytes = new byte[8];
            for (int i0 = 0; i0 < 8; i0++) {
                keyBytes[i0] = (byte) (seed << (i0 * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedString)), StandardCharsets.UTF_8);
        }

        return decodedStrings[n];
    }

    @Override
    public String toString() {
        return a(4, Long.reverse(7807707597295921458L) ^ Long.reverse(-3314649325744685056L)) + uuid
                + a(5, Long.reverse(7807707597295921458L) ^ Long.reverse(-3314649325744685056L)) + player
                + '}';
    }

    @Override
    public void setServerName(String prefixedName) {
        String server;
        if (prefixedName.length() >= 2 && prefixedName.charAt(0) == '/') {
            prefixedName = prefixedName.substring(1);
        }
        server = prefixedName;
        proxy.getPluginManager().dispatchCommand(player, server);
    }

    @Override
    public void setDisplayName(String name) {
        player.chat(name);
    }

    @Override
    public void sendChatComponent(Object value) {
        if (value instanceof String) {
            player.sendMessage(TextComponent.fromLegacyText(TextSanitizer.replaceWithLowercase((String) value, true)));
        } else if (value instanceof TextComponent) {
            player.sendMessage((TextComponent) value);
        } else {
            throw new IllegalArgumentException(a(0, Long.reverse(7807707597295921458L) ^ Long.reverse(-3314649325744685056L)) + value + a(1, Long.reverse(-4730313765303539406L)) + value.getClass().getCanonicalName());
        }
    }

    @Override
    public void flush() {
        player.sendTitle(proxy.createTitle().reset());
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() == obj.getClass()) {
            final BungeeProxiedPlayer other = (BungeeProxiedPlayer) obj;
            return Objects.equals(uuid, other.uuid)
                    && Objects.equals(player, other.player);
        } else {
            return false;
        }
    }

    @Override
    public CompletableFuture<Void> sendMessageAsync(String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        player.disconnect(TextComponent.fromLegacyText(TextSanitizer.replaceWithLowercase(message, true)));
        future.complete(null);
        return future;
    }
}
