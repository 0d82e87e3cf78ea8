/*
 * Wraps a Velocity Player behind the SessionKey interface and forwards each operation to that
 * player or to the ProxyServer: chat and component messages, titles, action bars, disconnects,
 * commands, permission checks and plugin messages. Callers get instances through find, which
 * resolves a name or a Player and consults the static playerCache before wrapping. Text for
 * exception messages is produced at runtime. Each concatPart method links a call site once through
 * the Linkage slot cache and invokes it with an int index and a long mask, the same (int, long) to
 * String shape as method a, which decrypts and memoizes entries of encryptedStrings. Field
 * initializers and the static block must finish before any of these lookups run.
 */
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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public class ProxyPlayer implements SessionKey {
    /**
     * The int and long constants below are computed once at class load by bit reversal or by pairs
     * of shifts; for int, Java masks a shift distance to its low five bits, so each x >>> n | x <<
     * -n pair is a rotation of the literal. The int values serve as indices, lengths and booleans
     * (tested against zero), and most long values are XORed in pairs at the call site to form the
     * mask passed to a concatPart method.
     */
    private static int bitMaskA3 = (0 >>> 97 | 0 << ~97 + 1) & ~0;
    private static int bitFlagB = Integer.reverse(-1);
    private static long keyCipherB = Long.reverse(8531440763822408641L);
    private static int bitFlagE = 2097152 >>> 149 | 2097152 << ~149 + 1;
    private static int bitFlagF = Integer.reverse(Integer.MIN_VALUE);
    private static long keyLongG = Long.reverse(8531440763822408641L);
    private static int bitFlagH = Integer.reverse(1073741824);
    private static long keyLongI = Long.reverse(6369712942684570561L);
    private static long keyLongJ = Long.reverse(3314649325744685056L);
    private static int bitFlagK = 536870912 >>> 157 | 536870912 << -157;
    private static int bitFlagL = (524288 >>> 147 | 524288 << ~147 + 1) & ~0;
    private static int bitFlagM = (512 >>> 201 | 512 << -201) & ~0;
    /**
     * This field and the next two are scale factors multiplied with the int fade-in, stay and
     * fade-out arguments of sendTitle to give milliseconds.
     */
    private static long titleFadeIn = Long.reverse(5476377146882523136L);
    private static long titleStay = Long.reverse(5476377146882523136L);
    private static long titleFadeOut = Long.reverse(5476377146882523136L);
    private static int bitFlagQ = 131072 >>> 177 | 131072 << ~177 + 1;
    private static int bitFlagR = Integer.reverse(-1073741824);
    private static long keyLongS = Long.reverse(6369712942684570561L);
    private static long keyLongT = Long.reverse(3314649325744685056L);
    /**
     * Part count a split channel string must have for sendPluginMessage to build a namespaced
     * identifier from parts zeroIdx and oneIdx.
     */
    private static int channelArrayLength = 268435456 >>> 219 | 268435456 << -219;
    private static int zeroIdx = Integer.reverse(0);
    private static int oneIdx = Integer.reverse(Integer.MIN_VALUE);
    private static int bitFlagX = Integer.reverse(536870912);
    private static long keyLongY1 = Long.reverse(6369712942684570561L);
    private static long keyLongZ = Long.reverse(3314649325744685056L);
    private static int bitFlagAA = (10240 >>> 171 | 10240 << -171) & ~0;
    private static int bitFlagAB = Integer.reverse(-1);
    private static long keyLongAC = Long.reverse(8531440763822408641L);
    private static int bitFlagAD = (12 >>> 129 | 12 << ~129 + 1) & ~0;
    private static long keyLongAE = Long.reverse(6369712942684570561L);
    private static long keyLongAF = Long.reverse(3314649325744685056L);
    /**
     * This field and the next three drive the prefix strip in setLocale: minimum length, index of
     * the checked char, the char code it must equal, and the substring start.
     */
    private static int minCommandLength = 2097152 >>> 212 | 2097152 << ~212 + 1;
    private static int zeroIndex = Integer.reverse(0);
    private static int slashChar = (1540096 >>> 15 | 1540096 << -15) & ~0;
    private static int commandOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int bitFlagAK = Integer.reverse(Integer.MIN_VALUE);
    private static int bitFlagAL = (0 >>> 150 | 0 << ~150 + 1) & ~0;
    private static int bitFlagAM = Integer.reverse(Integer.MIN_VALUE);
    private static int bitFlagAN = Integer.reverse(0);
    private static int bitFlagAO = Integer.reverse(-536870912);
    private static long keyLongAP = Long.reverse(6369712942684570561L);
    private static long keyLongAQ = Long.reverse(3314649325744685056L);
    private static int bitFlagAR = 1048576 >>> 209 | 1048576 << ~209 + 1;
    private static long keyLongAS = Long.reverse(6369712942684570561L);
    private static long keyLongAT = Long.reverse(3314649325744685056L);
    private static int bitFlagAU = Integer.reverse(-1879048192);
    private static long keyLongAV = Long.reverse(6369712942684570561L);
    private static long keyLongAW = Long.reverse(3314649325744685056L);
    private static int bitFlagAX = 1280 >>> 199 | 1280 << ~199 + 1;
    private static long keyLongAY = Long.reverse(6369712942684570561L);
    private static long keyLongAZ = Long.reverse(3314649325744685056L);
    /**
     * Sizes of the two string tables; an idx passed to a must be below both or the array access
     * throws.
     */
    private static int stringTableSize = 11534336 >>> 116 | 11534336 << -116;
    private static int encryptedTableSize = (22 >>> 193 | 22 << -193) & ~0;
    /**
     * Memo of decrypted text, filled lazily by a; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings = new String[stringTableSize];
    /**
     * Base64 ciphertext entries, written by initStringTables and read by index in a.
     */
    private static String[] encryptedStrings = new String[encryptedTableSize];
    /**
     * Player-keyed wrapper map read by getOrCreate; this class only reads it, it never inserts
     * entries.
     */
    static final Map<Player, ProxyPlayer> playerCache;
    private final Player player;
    private final ProxyServer server;
    /**
     * Lazily built profile returned by getProfile; null until the first call.
     */
    private PlayerProfile sink;
    /**
     * Key seed assigned at the start of initStringTables and combined with a constant to derive
     * that method's DES key.
     */
    private static long keyCipherA;

    static {
        // Static field initializers run in textual order before this block, so both string arrays
        // already exist when initStringTables writes into them.
        ProxyPlayer.initStringTables();
        playerCache = new ConcurrentHashMap<>();
    }

    private static void initStringTables() {
        try {
            keyCipherA = -8953094855053826534L;
            // Same XOR constant that a applies to its mask, so both methods derive key bytes the
            // same way.
            long cipherKey = keyCipherA ^ 0xdbd2cb7fe3f3b444L;
            long currentKeyMask = cipherKey;
            long decryptionKey = currentKeyMask;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight big-endian bytes: byte i keeps bits 63-8i down to
            // 56-8i. For 0x0102030405060708L the loop yields 01, 02, ..., 08; shifting left first
            // drops the higher bytes, then >>> 56 keeps one byte.
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
                ++i;
            }
            // DESKeySpec takes the first eight bytes of the array as the key.
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKey, ivSpec);
            // the loop bound is 1, so only the first case fills the table
            int caseFlag = 1;
            int counter = 0;
            while (counter < caseFlag) {
                switch (counter) {
                    case 0: {
                        // Each slot gets the result of a helper called with a byte and an int; a
                        // later reads encryptedStrings[idx], so slot order must match the idx
                        // values used by callers.
                        ProxyPlayer.encryptedStrings[0] = StringDecoderTwo.restore("", (byte) 99, 70);
                        ProxyPlayer.encryptedStrings[1] = MessageCatalogG.resolve("", (byte) 99, 69);
                        ProxyPlayer.encryptedStrings[2] = MessageCatalogV.unpack("", (byte) 99, 65);
                        ProxyPlayer.encryptedStrings[3] = MessageCatalogA.restore("", (byte) 99, 70);
                        ProxyPlayer.encryptedStrings[4] = ExceptionMessages.resolve("", (byte) 99, 69);
                        ProxyPlayer.encryptedStrings[5] = MessageCatalogN.unmask("", (byte) 99, 66);
                        ProxyPlayer.encryptedStrings[6] = MessageCatalogR.resolve("", (byte) 99, 69);
                        ProxyPlayer.encryptedStrings[7] = MessageCatalogL.decode("", (byte) 99, 68);
                        ProxyPlayer.encryptedStrings[8] = StringDecoderA.restore("", (byte) 99, 70);
                        ProxyPlayer.encryptedStrings[9] = MessageCatalogE.decrypt("", (byte) 99, 67);
                        ProxyPlayer.encryptedStrings[10] = MessageCatalogB.decode("", (byte) 99, 68);
                        break;
                    }
                    case 2: {
                        ProxyPlayer.encryptedStrings[0] = StringDecoder09.unpack("", (byte) 99, 65);
                        break;
                    }
                    case 1: {
                        ProxyPlayer.encryptedStrings[0] = MessageCatalogM.restore("", (byte) 99, 70);
                        ProxyPlayer.encryptedStrings[1] = DescriptorCatalog.unpack("", (byte) 99, 65);
                        ProxyPlayer.encryptedStrings[2] = StringDecoderA.decrypt("", (byte) 99, 67);
                        ProxyPlayer.encryptedStrings[3] = MessageCatalogV.restore("", (byte) 99, 70);
                        ProxyPlayer.encryptedStrings[4] = MessageCatalogR.restore("", (byte) 99, 70);
                        ProxyPlayer.encryptedStrings[5] = MessageCatalogT.resolve("", (byte) 99, 69);
                        ProxyPlayer.encryptedStrings[6] = MessageCatalogL.restore("", (byte) 99, 70);
                        ProxyPlayer.encryptedStrings[7] = EncodedStringSource.decrypt("", (byte) 99, 67);
                        ProxyPlayer.encryptedStrings[8] = MessageCatalogC.decrypt("", (byte) 99, 67);
                        ProxyPlayer.encryptedStrings[9] = StringDecoderE.unmask("", (byte) 99, 66);
                        ProxyPlayer.encryptedStrings[10] = MessageCatalogE.decrypt("", (byte) 99, 67);
                        break;
                    }
                    case 4: {
                        ProxyPlayer.encryptedStrings[0] = MessageCatalogV.restore("", (byte) 99, 70);
                        break;
                    }
                }
                ++counter;
            }
        } catch (Throwable throwable) {
            // Rethrows the same Throwable unchecked; from a static initializer, anything that is
            // not an Error surfaces as ExceptionInInitializerError and the class fails to load.
            throw ProxyPlayer.rethrow(throwable);
        }
    }

    /**
     * Resolves a String name or a Player to a wrapper; an unknown name gives null, and any other
     * type, null included (instanceof is false for null), ends in IllegalArgumentException.
     */
    public static ProxyPlayer find(ProxyServer server, Object identifier) {
        if (identifier instanceof String) {
            // Locale.ENGLISH keeps case mapping independent of the host default locale, such as
            // Turkish dotted and dotless i.
            return server.getPlayer(((String) identifier).toLowerCase(Locale.ENGLISH))
                    .map(p -> ProxyPlayer.getOrCreate(server, p))
                    .orElse(null);
        }
        if (identifier instanceof Player) {
            return ProxyPlayer.getOrCreate(server, (Player) identifier);
        }
        // The message joins three looked-up texts with the identifier and its canonical class
        // name, or a fourth looked-up text when the identifier is null.
        throw new IllegalArgumentException(ProxyPlayer.concatPart7(bitFlagAO, keyLongAP ^ keyLongAQ) + identifier + ProxyPlayer.concatPart8(bitFlagAR, keyLongAS ^ keyLongAT) + (identifier != null ? identifier.getClass().getCanonicalName() : concatPart9(bitFlagAU, keyLongAV ^ keyLongAW)));
    }

    /**
     * getOrDefault evaluates wrap before the lookup, so a new wrapper is allocated on every call,
     * and on a miss it is returned without being stored. Because equals and hashCode use only the
     * player, a fresh wrapper equals any cached one for the same player.
     */
    private static synchronized ProxyPlayer getOrCreate(ProxyServer server, Player player) {
        return playerCache.getOrDefault(player, ProxyPlayer.wrap(server, player));
    }

    /**
     * Private; wrap is the only place that constructs instances.
     */
    private ProxyPlayer(Player player, ProxyServer server) {
        this.player = player;
        this.server = server;
    }

    @Override
    public boolean isOnline() {
        return this.player.isActive();
    }

    @Override
    public UUID getUniqueId() {
        return this.player.getUniqueId();
    }

    @Override
    public String getName() {
        return this.player.getUsername();
    }

    /**
     * Returns the same username as getName.
     */
    @Override
    public String getName2() {
        return this.player.getUsername();
    }

    /**
     * The profile is a lambda whose single method throws UnsupportedOperationException on every
     * call; caching it in sink makes repeated calls return the same instance.
     */
    @Override
    public PlayerProfile getProfile() {
        if (this.sink == null) {
            this.sink = (name, properties) -> {
                throw new UnsupportedOperationException(concatPart10(bitFlagAX, keyLongAY ^ keyLongAZ));
            };
        }
        return this.sink;
    }

    @Override
    public String getLocale() {
        // Converts the client's Locale to a BCP 47 tag such as en-US.
        return this.player.getPlayerSettings().getLocale().toLanguageTag();
    }

    /**
     * Runs the argument as a proxy command with this player as source. When it is at least
     * minCommandLength long and its char at zeroIndex equals slashChar, the text from
     * commandOffset on is run instead; a null argument throws NullPointerException at length().
     */
    @Override
    public void setLocale(String command) {
        if (command.length() >= minCommandLength && command.charAt(zeroIndex) == slashChar) {
            command = command.substring(commandOffset);
        }
        // The returned future is ignored, so command results and failures are not observed here.
        this.server.getCommandManager().executeImmediatelyAsync(this.player, command);
    }

    @Override
    public int getProtocolVersion() {
        // Narrowing cast of the long value from getPing.
        return (int) this.player.getPing();
    }

    @Override
    public boolean isBlocked(String permission) {
        // Returns true exactly when the player holds the permission.
        return this.player.hasPermission(permission);
    }

    @Override
    public void sendJson(String message) {
        // Submits the text as chat input from this player.
        this.player.spoofChatInput(message);
    }

    @Override
    public void kick(String message) {
        // Shows the deserialized text on the action bar; the player stays connected.
        this.player.sendActionBar(ChatComponents.deserialize2(message, bitFlagK != 0));
    }

    /**
     * Strings are deserialized to a Component first and Components are sent unchanged. A null
     * argument reaches the else branch and throws NullPointerException at getClass before the
     * IllegalArgumentException is built.
     */
    @Override
    public void sendRaw(Object object) {
        if (object instanceof String) {
            this.player.sendMessage(ChatComponents.deserialize2((String) object, bitFlagE != 0));
        } else if (object instanceof Component) {
            this.player.sendMessage((Component) object);
        } else {
            throw new IllegalArgumentException(ProxyPlayer.concatPart0(bitFlagF, keyLongG) + object + ProxyPlayer.concatPart1(bitFlagH, keyLongI ^ keyLongJ) + object.getClass().getCanonicalName());
        }
    }

    @Override
    public void sendActionBar(String message) {
        // Throws on every call; action-bar text is sent through kick instead.
        throw new UnsupportedOperationException(ProxyPlayer.concatPart2(bitMaskA3 & bitFlagB, keyCipherB));
    }

    /**
     * The future is completed right after disconnect is requested, so it does not wait for the
     * connection to close.
     */
    @Override
    public CompletableFuture<Void> sendAsync(String reason) {
        CompletableFuture<Void> future = new CompletableFuture<Void>();
        this.player.disconnect(ChatComponents.deserialize2(reason, bitFlagQ != 0));
        future.complete(null);
        return future;
    }

    @Override
    public <T> T getValue() {
        // Unchecked cast of the wrapped Player; with erasure, a wrong T fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) this.player;
    }

    @Override
    @Nullable
    public InetSocketAddress getRemoteAddress() {
        return this.player.getRemoteAddress();
    }

    @Override
    public void disconnect() {
        // Only clears the player's title; the connection is left open.
        this.player.resetTitle();
    }

    static ProxyPlayer wrap(ProxyServer server, Player player) {
        return new ProxyPlayer(player, server);
    }

    /**
     * The array is passed straight to the varargs parameter, so the hash equals Arrays.hashCode of
     * an array holding the player at index bitFlagAN, consistent with equals comparing only the
     * player.
     */
    @Override
    public int hashCode() {
        Object[] objectArray = new Object[bitFlagAM];
        objectArray[bitFlagAN] = this.player;
        return Objects.hash(objectArray);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Each int time is widened to long and multiplied by its scale field before
        // Duration.ofMillis; for example fadeIn 20 with scale s gives Duration.ofMillis(20 * s).
        this.player.showTitle(Title.title(ChatComponents.deserialize2(title, bitFlagL != 0), ChatComponents.deserialize2(subtitle, bitFlagM != 0), Title.Times.of(Duration.ofMillis((long) fadeIn * titleFadeIn), Duration.ofMillis((long) stay * titleStay), Duration.ofMillis((long) fadeOut * titleFadeOut))));
    }

    @Override
    public boolean equals(Object object) {
        // Both early returns produce a boolean by testing a constant against zero; otherwise
        // equality is that of the wrapped players.
        if (this == object) {
            return bitFlagAK != 0;
        }
        if (object == null || this.getClass() != object.getClass()) {
            return bitFlagAL != 0;
        }
        ProxyPlayer other = (ProxyPlayer) object;
        return this.player.equals(other.player);
    }

    @Override
    public void sendPluginMessage(PluginSettings<?> channelPlugin, ChannelDirection channelPlugin2, Object object, byte[] bs) {
        ChannelIdentifier channelIdentifier;
        if (object instanceof String) {
            String string = (String) object;
            // String.split treats the looked-up separator as a regular expression.
            String[] stringArray = string.split(ProxyPlayer.concatPart3(bitFlagR, keyLongS ^ keyLongT));
            // With exactly channelArrayLength parts a namespaced identifier is built from the two
            // parts; any other count keeps the whole string as a legacy channel name.
            channelIdentifier = stringArray.length == channelArrayLength ? MinecraftChannelIdentifier.create(stringArray[zeroIdx], stringArray[oneIdx]) : new LegacyChannelIdentifier(string);
        } else if (object instanceof ChannelIdentifier) {
            channelIdentifier = (ChannelIdentifier) object;
        } else {
            // As in sendRaw, a null object throws NullPointerException at getClass here.
            throw new IllegalArgumentException(ProxyPlayer.concatPart4(bitFlagX, keyLongY1 ^ keyLongZ) + object + ProxyPlayer.concatPart5(bitFlagAA & bitFlagAB, keyLongAC) + object.getClass().getCanonicalName());
        }
        switch (channelPlugin2) {
            case SERVER_TO_CLIENT: {
                this.player.sendPluginMessage(channelIdentifier, bs);
                break;
            }
            case CLIENT_TO_SERVER: {
                // Does nothing when the player has no current server; otherwise the message goes
                // out only if that backend lists at least one connected player.
                this.player.getCurrentServer().ifPresent(connection -> {
                    if (!connection.getServer().getPlayersConnected().isEmpty()) {
                        connection.sendPluginMessage(channelIdentifier, bs);
                    }
                });
                break;
            }
            default: {
                // Reached only by enum constants not matched above.
                throw new IllegalArgumentException(ProxyPlayer.concatPart6(bitFlagAD, keyLongAE ^ keyLongAF) + channelPlugin2);
            }
        }
    }

    // Bootstrap for the string call sites; binds them to the static method "a" below
    private static Object stringBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested call-site type, which lets
            // Linkage.site's type check pass; the target's method type is parsed from a descriptor
            // string using this class's loader.
            return new MutableCallSite(lookup.findStatic(ProxyPlayer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureStrings.unpack("", (byte) 70, 65), ProxyPlayer.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or parse failure becomes a RuntimeException naming the requested
            // call-site name and type.
            throw new RuntimeException(ErrorStrings.resolve("", (byte) 70, 69) + name
                    + ExceptionMessages.resolve("", (byte) 70, 69) + type.toString(), e);
        }
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches a table entry
    private static String a(int idx, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long comes from the mask XORed with two constants; a differs from
        // initStringTables only in where the starting long comes from.
        long cipherKeyPart1 = mask ^ 0x74L ^ 0xdbd2cb7fe3f3b444L;
        // Decryption runs only while the slot is empty; after that the cached String is returned
        // without any cipher work.
        if (ProxyPlayer.decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException.
                throw new RuntimeException(MessageCatalogO.unmask("", (byte) 115, 66));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStringTables.
            keyBytes[0] = (byte) (cipherKeyPart1 >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (cipherKeyPart1 << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; an entry
            // that fails padding or block checks throws the declared exceptions out of a.
            ProxyPlayer.decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(ProxyPlayer.encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return ProxyPlayer.decryptedStrings[idx];
    }

    /**
     * The declared return type lets callers write throw rethrow(t) so the compiler sees the path
     * end. T is inferred as an unchecked type, and because of erasure the same Throwable object is
     * thrown unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses slot 0 of Linkage.cells. The first call links a call site through concatBootstrap with
     * concatType as expected type; a LinkageError is stored in the slot, so later calls rethrow it
     * instead of retrying.
     */
    private static String concatPart0(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(0);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(0, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(0, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            // invokeExact needs the exact (int, long) to String shape at this call, which the
            // String cast and the primitive arguments supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Failures from the target are rethrown unchecked without wrapping.
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle, found with the (Lookup, String, MethodType) to Object
     * shape of bootstrapType. When the lookup fails, the error also lands in the calling
     * concatPart slot, because that call is inside the caller's LinkageError catch.
     */
    private static MethodHandle concatBootstrap() {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(1);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(1, MethodHandles.lookup().findStatic(ProxyPlayer.class, "", ProxyPlayer.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are mapped to the matching LinkageError so get can rethrow
                // them as errors.
                linked = ProxyPlayer.Linkage.keep(1, null, ProxyPlayer.Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(1, null, linkageError);
            }
        } else {
            linked = cached;
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameter shape as stringBootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Same shape as a: int index and long mask in, String out.
     */
    private static MethodType concatType() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same linking and invocation steps as concatPart0, using slot 2.
     */
    private static String concatPart1(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(2);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(2, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(2, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 3.
     */
    private static String concatPart2(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(3);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(3, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(3, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 4.
     */
    private static String concatPart3(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(4);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(4, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(4, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 5.
     */
    private static String concatPart4(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(5);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(5, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(5, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 6.
     */
    private static String concatPart5(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(6);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(6, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(6, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 7.
     */
    private static String concatPart6(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(7);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(7, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(7, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 8.
     */
    private static String concatPart7(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(8);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(8, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(8, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 9.
     */
    private static String concatPart8(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(9);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(9, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(9, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 10.
     */
    private static String concatPart9(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(10);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(10, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(10, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as concatPart0, using slot 11, the last of the twelve.
     */
    private static String concatPart10(int index, long key) {
        ProxyPlayer.Linkage linked;
        ProxyPlayer.Linkage cached = ProxyPlayer.Linkage.cells.get(11);
        if (cached == null) {
            try {
                linked = ProxyPlayer.Linkage.keep(11, ProxyPlayer.Linkage.site(ProxyPlayer.concatBootstrap(), MethodHandles.lookup(), "", ProxyPlayer.concatType()), null);
            } catch (LinkageError linkageError) {
                linked = ProxyPlayer.Linkage.keep(11, null, linkageError);
            }
        } else {
            linked = cached;
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ProxyPlayer.Linkage.pass(throwable);
        }
    }

    /**
     * One cached link result: either a value or a LinkageError. The twelve cells are concatPart0
     * at slot 0, concatBootstrap at slot 1 and concatPart1 to concatPart10 at slots 2 to 11.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer fill a slot; a thread that loses
            // the race discards its own result and returns the winner's, even when the winner
            // stored an error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown again on every get, so a failed link stays failed for the
            // life of the class.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // arguments[2] is the expected MethodType; the bootstrap must return a CallSite
                // whose target has exactly that type. Errors pass through, and anything else
                // becomes BootstrapMethodError, itself a LinkageError that callers record in their
                // slot.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires a bootstrap whose first of at least two parameters is a Lookup, then
                // converts its result through an identity handle for the Class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle converted = MethodHandles.identity((Class<?>) arguments[2]);
                Object result = bootstrap.invokeWithArguments(arguments);
                return converted.invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause when present; otherwise picks the LinkageError subclass
         * matching the exception type, defaulting to IncompatibleClassChangeError. For example,
         * NoSuchMethodException "m" becomes NoSuchMethodError "m" with that exception as cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                converted = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when it has one, else the exception itself,
            // so the reflective detail stays in the chain.
            converted.initCause(exception.getCause() == null ? exception : exception.getCause());
            return converted;
        }

        /**
         * Same unchecked rethrow as ProxyPlayer.rethrow, used by the concatPart methods for target
         * failures.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
