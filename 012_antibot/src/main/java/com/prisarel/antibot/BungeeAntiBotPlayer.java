/*
 * Wraps a BungeeCord ProxiedPlayer behind the PlayerSession interface and turns each session call
 * into a proxy API call: chat, action-bar text, titles, plugin-channel data, commands, permission
 * checks or a disconnect. Instances come from the static of factories. These accept a player name
 * or a player object, check the shared sessions map, and otherwise build a new wrapper holding the
 * bootstrap, the player and the proxy. Texts for exceptions, trace logging and toString come from
 * the linkStringN helpers. Each helper links a call site once, caches it or its linkage error in
 * the Linkage cell array, and then invokes it with an index and a seed. A static initializer
 * computes every index, key and flag with bit rotations and reversals, and allocates the string
 * tables that the decryption helper a reads and caches.
 */
package com.prisarel.antibot;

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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

/**
 * Lombok generates a private constructor that takes the final fields without initializers in
 * declaration order: connectionFactory, player, proxy. create relies on that order, so reordering
 * those fields changes the constructor signature. uniqueId is left out because it has an
 * initializer, so each instance gets its own random UUID.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class BungeeAntiBotPlayer implements PlayerSession {

    /**
     * Shared by all wrappers and keyed by the proxied player object. The synchronized of overload
     * reads it and returns the mapped session when one is present.
     */
    static final Map<ProxiedPlayer, BungeeAntiBotPlayer> sessions = new ConcurrentHashMap<>();

    /**
     * Used by equals, hashCode and toString. It differs from the player's UUID that getUniqueId
     * returns, so two wrappers for the same player compare unequal unless their random UUIDs
     * match.
     */
    private final UUID uniqueId = UUID.randomUUID();
    private final BungeeBootstrap connectionFactory;
    final ProxiedPlayer player;
    private final ProxyServer proxy;

    /**
     * Built on the first getConnectionState call and reused afterwards.
     */
    private PacketSender adapter;

    /**
     * Routes both a player name and a ProxiedPlayer into the synchronized overload. Returns null
     * when a name matches no online player.
     */
    public static BungeeAntiBotPlayer of(BungeeBootstrap connectionFactory, ProxyServer proxy, Object playerObj) {
        if (playerObj instanceof String) {
            ProxiedPlayer player = proxy.getPlayer(((String) playerObj).toLowerCase(Locale.ENGLISH));
            return player != null ? of(connectionFactory, proxy, player) : null;
        } else if (playerObj instanceof ProxiedPlayer) {
            return of(connectionFactory, proxy, (ProxiedPlayer) playerObj);
        }
        // Any other type, including null, fails here. The message appends the value and its
        // canonical class name, or a looked-up text when the value is null, so getClass is never
        // called on null. nullTypeIndex is 8, and masking it with -1 keeps 8.
        throw new IllegalArgumentException(linkString0(invalidPlayerIndex, invalidPlayerKey) + playerObj + linkString1(invalidTypeIndex, invalidTypeKey ^ invalidTypeMask) + (playerObj != null ? playerObj.getClass().getCanonicalName() : linkString2(nullTypeIndex & nullTypeMask, nullTypeKey)));
    }

    /**
     * Synchronized on the class, so concurrent lookups run one at a time. Returns the session
     * already mapped for this player object, otherwise builds a fresh wrapper through create.
     */
    private static synchronized BungeeAntiBotPlayer of(BungeeBootstrap connectionFactory, ProxyServer proxy, ProxiedPlayer playerObj) {
        BungeeAntiBotPlayer session = sessions.get(playerObj);
        if (session != null) {
            return session;
        }
        // A stack trace is captured only when trace logging is on, to record which caller asked
        // for a new session.
        if (Logger2.isTraceEnabled()) {
            StackTraceElement[] trace = new Exception().getStackTrace();
            // maxStackDepth is 3 and stackOffset is 1, so the frame index is min(3, length - 1). A
            // 10-frame trace logs frame 3 and a 2-frame trace logs frame 1. An empty trace uses a
            // looked-up fallback text instead.
            String stack = trace.length > 0 ? trace[Math.min(maxStackDepth, trace.length - stackOffset)].toString() : linkString3(unknownCallerIndex, unknownCallerKey);
            String msg = linkString4(lookupLogIndex, lookupLogKey ^ lookupLogMask);
            // stackArgCount is 2: the player name goes in slot 0 and the chosen frame in slot 1.
            Object[] args = new Object[stackArgCount];
            args[nameIndex] = playerObj.getName();
            args[stackIndex] = stack;
            Logger2.logFormatted(msg, args);
        }
        return create(connectionFactory, proxy, playerObj);
    }

    @Override
    public String getBrand() {
        // Returns the proxy display name, which setName changes.
        return player.getDisplayName();
    }

    @Override
    public void disconnect() {
        // Sends a title that carries only the reset action, so no new title text is shown.
        player.sendTitle(proxy.createTitle().reset());
    }

    @Override
    public PacketSender getConnectionState() {
        if (adapter == null) {
            adapter = new ProxyPacketSender(this);
        }
        return adapter;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            // The static flags work out to defaultEqualFlag 0, equalFlag 1 and unequalFlag 0. A
            // null argument or one of another class therefore gives false.
            return defaultEqualFlag != 0;
        }
        BungeeAntiBotPlayer that = (BungeeAntiBotPlayer) o;
        // True only when both the random uniqueId and the wrapped player match. Any mismatch reads
        // unequalFlag and gives false.
        return Objects.equals(this.uniqueId, that.uniqueId) && Objects.equals(this.player, that.player) ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // hashFieldCount is 2, uuidIndex is 0 and playerIndex is 1. This hashes the same two
        // fields that equals compares, in the order uniqueId then player, so hashCode stays
        // consistent with equals.
        Object[] array = new Object[hashFieldCount];
        array[uuidIndex] = this.uniqueId;
        array[playerIndex] = this.player;
        return Objects.hash(array);
    }

    @Override
    public String toString() {
        // Joins a looked-up prefix text (string index 4), the session UUID, a second looked-up
        // text (index 5), the player and one closing character cast from toStringSuffix.
        return linkString5(toStringPrefixIndex, toStringPrefixKey ^ toStringPrefixMask) + uniqueId + linkString6(toStringPlayerIndex, toStringPlayerKey) + player + (char) toStringSuffix;
    }

    @Override
    public String prefix() {
        return player.getName();
    }

    @Override
    public void setLocale(String message) {
        // actionBarFlag is 1, so expandHexColors receives true before the legacy text becomes
        // components on the action bar.
        player.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(StringDecoder3.expandHexColors(message, actionBarFlag != 0)));
    }

    @Override
    public CompletableFuture<Void> sendMessage2(String message) {
        // The future is completed as soon as the disconnect call returns, so callers receive it
        // already done.
        CompletableFuture<Void> future = new CompletableFuture<>();
        // disconnectFlag is 1, so the kick text is expanded with true.
        player.disconnect(TextComponent.fromLegacyText(StringDecoder3.expandHexColors(message, disconnectFlag != 0)));
        future.complete(null);
        return future;
    }

    @Override
    public boolean isSilenced(String permission) {
        // Delegates to the proxy permission check; true means the player holds the given
        // permission node.
        return player.hasPermission(permission);
    }

    @Override
    public void handlePacket(PluginContext<?> provider, ConnectionMode mode, Object recipient, byte[] payload) {
        // The channel name must be a String. This is checked before the connection test, so a
        // wrong type throws even for an offline player, while a valid call for a disconnected
        // player does nothing.
        if (!(recipient instanceof String)) {
            throw new IllegalArgumentException(linkString7(channelErrorIndex, channelErrorKey ^ channelErrorMask));
        } else if (!player.isConnected()) {
            return;
        }
        switch (mode) {
            case PLAYER: {
                // PLAYER mode writes the payload on the named plugin channel to the player's
                // client.
                player.sendData((String) recipient, payload);
                break;
            }
            case SERVER: {
                // The player may not be on a backend server yet. In that case SERVER-mode data is
                // dropped without an error.
                Server server = player.getServer();
                if (server != null) {
                    server.sendData((String) recipient, payload);
                }
                break;
            }
            default: {
                // Any other mode fails with a message from string index 3 followed by the mode.
                throw new IllegalArgumentException(linkString8(modeErrorIndex, modeErrorKey) + mode);
            }
        }
    }

    @Override
    public Optional<String> getOptionalName() {
        // Empty when the client has reported no locale; otherwise the language tag, for example
        // en-US.
        return Optional.ofNullable(player.getLocale()).map(Locale::toLanguageTag);
    }

    @Override
    public <T> T provide() {
        // Unchecked cast chosen by the caller. A T that ProxiedPlayer does not fit fails with
        // ClassCastException at the caller's assignment.
        return (T) player;
    }

    @Override
    public void sendObject(Object objectMessage) {
        // Strings are expanded with messageFlag 1 (true) and converted from legacy text. Ready
        // TextComponents are sent unchanged.
        if (objectMessage instanceof String) {
            player.sendMessage(TextComponent.fromLegacyText(StringDecoder3.expandHexColors((String) objectMessage, messageFlag != 0)));
        } else if (objectMessage instanceof TextComponent) {
            player.sendMessage((TextComponent) objectMessage);
        } else {
            // Any other type lands here. A null message also reaches this branch, where getClass
            // throws NullPointerException before the IllegalArgumentException is built.
            throw new IllegalArgumentException(linkString9(messageTypeIndex, messageTypeKey ^ messageTypeMask) + objectMessage + linkString10(messageClassIndex, messageClassKey ^ messageClassMask) + objectMessage.getClass().getCanonicalName());
        }
    }

    @Override
    public boolean isOnline() {
        return player.isConnected();
    }

    @Override
    public InetSocketAddress findAddress() {
        try {
            // On a proxy API without getSocketAddress this call raises NoSuchMethodError at
            // runtime, and getAddress is used instead. The cast expects an InetSocketAddress.
            return (InetSocketAddress) player.getSocketAddress();
        } catch (NoSuchMethodError ignored) {
            return player.getAddress();
        }
    }

    /**
     * Package-private factory that bypasses the sessions map. Its argument order follows the
     * Lombok constructor: connectionFactory, player, proxy.
     */
    static BungeeAntiBotPlayer create(BungeeBootstrap connectionFactory, ProxyServer proxy, ProxiedPlayer playerObj) {
        return new BungeeAntiBotPlayer(connectionFactory, playerObj, proxy);
    }

    @Override
    public void setDisplayName(String displayName) {
        // Makes the player send the given text as chat.
        player.chat(displayName);
    }

    @Override
    public UUID getUniqueId() {
        // Returns the player's UUID, not this wrapper's random uniqueId.
        return player.getUniqueId();
    }

    @Override
    public void sendCommandData(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // titleFlag and subTitleFlag are both 1, so both lines are expanded with true. The three
        // timings go straight to the title builder.
        player.sendTitle(proxy.createTitle()
                .title(TextComponent.fromLegacyText(StringDecoder3.expandHexColors(title, titleFlag != 0)))
                .subTitle(TextComponent.fromLegacyText(StringDecoder3.expandHexColors(subtitle, subTitleFlag != 0)))
                .fadeIn(fadeIn).fadeOut(fadeOut).stay(stay));
    }

    @Override
    public void setName(String name) {
        player.setDisplayName(name);
    }

    @Override
    public TaskScheduler getServerInfo() {
        // sessionFlag is set to 1 at its declaration, so this asks the bootstrap for
        // getSession(true).
        return connectionFactory.getSession(sessionFlag != 0);
    }

    @Override
    public void setBrand(String brand) {
        // Strips a leading prefix character before dispatching
        if (brand.length() >= minCommandLength && brand.charAt(prefixCharIndex) == prefixChar) {
            // minCommandLength is 2, prefixCharIndex is 0 and prefixLength is 1. A string of two
            // or more characters that starts with prefixChar loses that one character, so
            // prefixChar followed by "kick Bob" becomes "kick Bob". A lone prefixChar is kept
            // because its length is 1. A null brand throws NullPointerException at the length
            // check.
            brand = brand.substring(prefixLength);
        }
        // The command runs through the plugin manager with the player as sender, so the player's
        // permissions apply.
        proxy.getPluginManager().dispatchCommand(player, brand);
    }

    @Override
    public int getProtocolVersion() {
        // Returns the player's current ping as reported by the proxy.
        return player.getPing();
    }

    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(BungeeAntiBotPlayer.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decrypt("", (byte) 117, 66), BungeeAntiBotPlayer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherG.decrypt("", (byte) 117, 68) + name + MessageCipher.decrypt("", (byte) 117, 68) + type.toString(), e);
        }
    }

    /**
     * Returns the table entry at index. It decrypts and caches the entry on first request, and
     * later calls return the cached string without touching the cipher. Cipher and key exceptions
     * propagate through the declared throws.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x40L ^ 0x50fe245c78e12c56L;
        // Concurrent first calls can both decrypt the same slot; each computes the same string
        // from the same input.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MenuTextDecoder.decrypt("", (byte) 71, 65));
            }
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first. For key
            // 0x0102030405060708, shifting left by 8*i and then right by 56 yields bytes 01
            // through 08.
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The key bytes feed a DES key spec, and the IV is
            // eight bytes long.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Stored entries are Base64, so each is decoded to bytes, decrypted and read back as
            // UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Number of leading characters that setBrand removes; set to 1 in the static block.
     */
    private static int prefixLength;

    private static long invalidTypeMask;

    private static int messageTypeIndex;

    private static long channelErrorKey;

    private static int hashFieldCount;

    private static long toStringPrefixKey;

    private static long modeErrorKey;

    private static int decryptedCapacity;

    private static int stackIndex;

    private static long channelErrorMask;

    /**
     * Character code compared with the first character of a command in setBrand.
     */
    private static int prefixChar;

    private static int equalFlag;

    private static int unknownCallerIndex;

    private static int toStringSuffix;

    /**
     * Assigned inside initEncryptedStrings and XORed with the same 64-bit constant that a applies.
     */
    private static long CIPHER_KEY_SEED;

    private static int stackArgCount;

    private static int toStringPrefixIndex;

    private static int uuidIndex;

    private static int messageFlag;

    private static int lookupLogIndex;

    private static long toStringPrefixMask;

    private static int titleFlag;

    private static long messageTypeKey;

    private static int nullTypeIndex;

    private static long messageClassMask;

    private static long lookupLogKey;

    /**
     * Per-index cache for a, sized by decryptedCapacity, which works out to 11 and matches
     * encryptedStrings.
     */
    private static String[] decryptedCache;

    private static int nullTypeMask;

    private static long invalidTypeKey;

    private static int modeErrorIndex;

    private static int maxStackDepth;

    private static long invalidPlayerKey;

    private static int subTitleFlag;

    private static long toStringPlayerKey;

    private static long lookupLogMask;

    private static int nameIndex;

    private static int invalidPlayerIndex;

    private static int channelErrorIndex;

    private static int actionBarFlag;

    private static int stackOffset;

    private static long messageTypeMask;

    /**
     * Base64 entries that initEncryptedStrings writes at indices 0 through 10.
     */
    private static String[] encryptedStrings;

    private static int messageClassIndex;

    private static long messageClassKey;

    private static int defaultEqualFlag;

    private static int disconnectFlag;

    /**
     * Integer.reverse moves the sign bit to bit 0, giving 1. Field initializers run in textual
     * order, so this is set before the static block runs.
     */
    private static int sessionFlag = Integer.reverse(Integer.MIN_VALUE);

    private static long nullTypeKey;

    private static int toStringPlayerIndex;

    private static int unequalFlag;

    private static long unknownCallerKey;

    private static int minCommandLength;

    private static int playerIndex;

    private static int invalidTypeIndex;

    private static int encryptedCapacity;

    private static int prefixCharIndex;

    static {
        // These expressions rotate a value right, with shift counts taken mod 32. 202 mod 32 is
        // 10, so 1024 >>> 10 is 1, and the left shift by 22 pushes 1024 past bit 31 to 0.
        // messageFlag is therefore 1; the & ~0 changes nothing.
        messageFlag = (1024 >>> 202 | 1024 << -202) & ~0;
        // Integer.reverse mirrors all 32 bits, so reverse(0) is 0. The message-type text therefore
        // sits at string index 0.
        messageTypeIndex = Integer.reverse(0);
        messageTypeKey = Long.reverse(-6216337086913582925L);
        messageTypeMask = Long.reverse(144115188075855872L);
        // 8 >>> 3 is 1 and 8 << 29 overflows to 0, so the class-name text in sendObject uses index
        // 1.
        messageClassIndex = 8 >>> 3 | 8 << -3;
        messageClassKey = Long.reverse(-6216337086913582925L);
        messageClassMask = Long.reverse(144115188075855872L);
        actionBarFlag = Integer.reverse(Integer.MIN_VALUE);
        disconnectFlag = Integer.reverse(Integer.MIN_VALUE);
        channelErrorIndex = Integer.reverse(1073741824);
        channelErrorKey = Long.reverse(-6216337086913582925L);
        channelErrorMask = Long.reverse(144115188075855872L);
        modeErrorIndex = Integer.reverse(-1073741824);
        modeErrorKey = Long.reverse(-6072221898837727053L);
        // 16777216 is 2^24 and 87 mod 32 is 23, so the right shift gives 2 and the left shift by 9
        // overflows to 0. minCommandLength is 2.
        minCommandLength = (16777216 >>> 87 | 16777216 << ~87 + 1) & ~0;
        prefixCharIndex = Integer.reverse(0);
        prefixChar = Integer.reverse(-201326592);
        prefixLength = (1073741824 >>> 190 | 1073741824 << ~190 + 1) & ~0;
        titleFlag = (4194304 >>> 182 | 4194304 << -182) & ~0;
        subTitleFlag = (32 >>> 5 | 32 << -5) & ~0;
        defaultEqualFlag = Integer.reverse(0);
        equalFlag = (4194304 >>> 54 | 4194304 << -54) & ~0;
        unequalFlag = Integer.reverse(0);
        // reverse(2^30) is 2^1, so hashCode builds a 2-slot array.
        hashFieldCount = Integer.reverse(1073741824);
        uuidIndex = (0 >>> 176 | 0 << -176) & ~0;
        playerIndex = Integer.reverse(Integer.MIN_VALUE);
        toStringPrefixIndex = Integer.reverse(536870912);
        toStringPrefixKey = Long.reverse(-6216337086913582925L);
        toStringPrefixMask = Long.reverse(144115188075855872L);
        toStringPlayerIndex = Integer.reverse(-1610612736);
        toStringPlayerKey = Long.reverse(-6072221898837727053L);
        toStringSuffix = (32000 >>> 72 | 32000 << -72) & ~0;
        invalidPlayerIndex = Integer.reverse(1610612736);
        invalidPlayerKey = Long.reverse(-6072221898837727053L);
        // -1073741823 has its top two bits and bit 0 set. Shifting right by 30 gives 3 and left by
        // 2 gives 4, so invalidTypeIndex is 7.
        invalidTypeIndex = (-1073741823 >>> 62 | -1073741823 << -62) & ~0;
        invalidTypeKey = Long.reverse(-6216337086913582925L);
        invalidTypeMask = Long.reverse(144115188075855872L);
        nullTypeIndex = Integer.reverse(268435456);
        nullTypeMask = Integer.reverse(-1);
        nullTypeKey = Long.reverse(-6072221898837727053L);
        // Reversing the top two bits gives 3 for maxStackDepth. stackOffset below rotates 2^21
        // right by 21, giving 1.
        maxStackDepth = Integer.reverse(-1073741824);
        stackOffset = (2097152 >>> 149 | 2097152 << -149) & ~0;
        unknownCallerIndex = Integer.reverse(-1879048192);
        unknownCallerKey = Long.reverse(-6072221898837727053L);
        lookupLogIndex = 327680 >>> 239 | 327680 << ~239 + 1;
        lookupLogKey = Long.reverse(-6216337086913582925L);
        lookupLogMask = Long.reverse(144115188075855872L);
        // 8 >>> 2 is 2 and 8 << 30 overflows to 0, so the trace log passes two format arguments.
        stackArgCount = 8 >>> 130 | 8 << -130;
        nameIndex = Integer.reverse(0);
        stackIndex = 32768 >>> 79 | 32768 << ~79 + 1;
        // Both capacities work out to 11. Reversing bits 31, 30 and 28 gives 1 + 2 + 8, and 2816
        // >>> 8 is 11.
        decryptedCapacity = Integer.reverse(-805306368);
        encryptedCapacity = 2816 >>> 8 | 2816 << ~8 + 1;
        // Both arrays must exist before initEncryptedStrings runs, because it writes straight into
        // encryptedStrings. Placing that call first would make class initialization fail.
        decryptedCache = new String[decryptedCapacity];
        encryptedStrings = new String[encryptedCapacity];
        initEncryptedStrings();
    }

    /**
     * Prepares a DES cipher in decrypt mode from CIPHER_KEY_SEED, using the same key layout as a,
     * and fills the Base64 table that a reads. Any failure, checked or not, is rethrown unchanged
     * through sneakyThrow, so the class fails to initialize.
     */
    private static void initEncryptedStrings() {
        try {
            CIPHER_KEY_SEED = -3668262953896583787L;
            long key = CIPHER_KEY_SEED ^ 0x50fe245c78e12c56L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // stageCount is 1, so only stage 0 runs, and it writes all eleven slots.
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        encryptedStrings[0] = StringTable.restore("", (byte) 30, 70);
                        encryptedStrings[1] = StringStore.restore("", (byte) 30, 70);
                        encryptedStrings[2] = StringCipherG.restore("", (byte) 30, 70);
                        encryptedStrings[3] = TextTable.unmask("", (byte) 30, 68);
                        encryptedStrings[4] = TextStore.decode("", (byte) 30, 65);
                        encryptedStrings[5] = LiteralTable.unmask("", (byte) 30, 68);
                        encryptedStrings[6] = LiteralStore.unmask("", (byte) 30, 68);
                        encryptedStrings[7] = StringDecoderE.reveal("", (byte) 30, 69);
                        encryptedStrings[8] = TextTable.restore("", (byte) 30, 70);
                        encryptedStrings[9] = ConstantTable.reveal("", (byte) 30, 69);
                        encryptedStrings[10] = ConstantStore.restore("", (byte) 30, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = SymbolTable.unscramble("", (byte) 30, 67);
                        encryptedStrings[1] = SymbolStore.restore("", (byte) 30, 70);
                        encryptedStrings[2] = KeywordTable.restore("", (byte) 30, 70);
                        encryptedStrings[3] = KeywordStore.unmask("", (byte) 30, 68);
                        encryptedStrings[4] = PhraseTable.decode("", (byte) 30, 65);
                        encryptedStrings[5] = StringCipherG.unscramble("", (byte) 30, 67);
                        encryptedStrings[6] = LiteralTable.unmask("", (byte) 30, 68);
                        encryptedStrings[7] = PhraseStore.decode("", (byte) 30, 65);
                        encryptedStrings[8] = KeywordTable.decode("", (byte) 30, 65);
                        encryptedStrings[9] = LiteralTable.decrypt("", (byte) 30, 66);
                        encryptedStrings[10] = ConstantTable.decrypt("", (byte) 30, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = TextStore.unmask("", (byte) 30, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = TextStore.reveal("", (byte) 30, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable without declaring it. The cast to T is unchecked and erased, so
     * checked exceptions pass through as they are. The RuntimeException return type lets callers
     * write throw sneakyThrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site once into Linkage cell 0, then invokes the site's current target with
     * index and seed to get a String. A LinkageError during linking is cached as well, so every
     * later call rethrows it instead of retrying. invokeExact needs the exact (int, long)String
     * shape, which the primitive parameters and the String cast supply. Target exceptions leave
     * unchanged through Linkage.pass.
     */
    private static String linkString0(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Two threads may both build a site here. keep stores only the first and returns
                // it, so all callers share one call site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1, shared by every linkString helper.
     * Reflective lookup failures become the matching LinkageError through Linkage.failure and are
     * cached, so later calls rethrow them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BungeeAntiBotPlayer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape is the bootstrap-method signature that
     * bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every linked site must have this type; Linkage.site rejects a site whose target type
     * differs.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as linkString0 with cell 2. Cells 3 through 11 belong to linkString2 through
     * linkString10 in order. This helper supplies the text between the value and the class name in
     * of.
     */
    private static String linkString1(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the text used in place of a class name when of receives null.
     */
    private static String linkString2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the fallback caller text when the stack trace is empty.
     */
    private static String linkString3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the format string for the trace log in of.
     */
    private static String linkString4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the leading text of toString.
     */
    private static String linkString5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the text placed before the player in toString.
     */
    private static String linkString6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the message for a recipient in handlePacket that is not a String.
     */
    private static String linkString7(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the prefix for an unsupported mode in handlePacket.
     */
    private static String linkString8(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; supplies the leading text for an unsupported type in sendObject.
     */
    private static String linkString9(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the text before the class name in sendObject.
     */
    private static String linkString10(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, cached together with any linkage failure
    private static final class Linkage {
        /**
         * Twelve cells. Cell 1 holds the bootstrap handle; cells 0 and 2 through 11 hold the sites
         * of linkString0 through linkString10. Each cell is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so the first stored result, success or
            // failure, wins. Reading the cell back returns that winner even when this caller's own
            // result was discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access, so a site that failed to link keeps
            // failing.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals arguments[2]. A failed check throws ClassCastException
         * or WrongMethodTypeException, which the catch below wraps in BootstrapMethodError; Errors
         * pass through unwrapped.
         */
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

        /**
         * Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer than two
         * parameters. Otherwise it invokes the bootstrap and passes the result through an identity
         * handle for the class in arguments[2], converting it to that type.
         */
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

        /**
         * Maps a reflective exception to a LinkageError. Access, method and field failures get
         * their own subtypes, and anything else becomes IncompatibleClassChangeError. A cause that
         * is already a LinkageError is returned as is, and the original exception becomes the
         * cause when it has none of its own.
         */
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

        /**
         * Same unchecked rethrow as sneakyThrow. The linkString helpers use it so that invokeExact
         * failures, declared as Throwable, leave unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
