/*
 * Adapts a BungeeCord ProxiedPlayer to the PlayerSender interface, forwarding each call to the
 * wrapped player or proxy, and keeps one wrapper per player in a shared concurrent map reached
 * through lookup and getOrCreate. Text bound for the player passes through
 * Sanitizer.lowercaseMatches with a per-use flag before becoming legacy text components. Error
 * messages are built from Base64 cipher texts: the static initializer fills encryptedStrings, and
 * each messagePart helper links, once, a MutableCallSite to the cached decrypting method a through
 * bootstrap, recording the handle or the linkage failure in CallSiteLinkage slots. The static
 * block must run in order, allocating both string arrays before initEncryptedStrings fills one of
 * them.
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

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class BungeePlayer implements PlayerSender {
    final ProxyServer proxy;
    /**
     * The static int and long fields below feed string decryption and text handling: the *Index
     * fields pick a slot in the string arrays, the *Salt fields (some XORed with a mask or
     * decryptKey) become the key inside a, and the *Flag fields are compared with zero to give the
     * boolean passed to Sanitizer.lowercaseMatches.
     */
    static int messageTypeIndex;
    final ProxiedPlayer player;
    static long targetErrorMask;
    static int channelErrorIndex;
    static long lookupErrorSalt;
    static long lookupTypeSalt;
    static int lookupErrorIndex;
    static long lookupErrorMask;
    static int disconnectFlag;
    static long messageTypeSalt;
    static long targetErrorSalt;
    static long messageErrorSalt;
    static long channelErrorSalt;
    static int lookupTypeIndex;
    /**
     * Assigned in initEncryptedStrings and XORed there with the same constant that a mixes into
     * its key.
     */
    private static long keyMask;
    static int commandPrefixIndex;
    static int commandPrefixChar;
    static long decryptKey;
    static int commandMinLength;
    static long messageTypeMask;
    static int subTitleFlag;
    /**
     * Built lazily by getSession and null until its first call.
     */
    PacketSender7 extras;
    /**
     * Base64 cipher texts indexed like decryptedStrings; filled by initEncryptedStrings and read
     * by a.
     */
    static String[] encryptedStrings;
    /**
     * One wrapper per ProxiedPlayer, keyed by the player object itself, so lookups by name ask the
     * proxy for the player first.
     */
    static final Map<ProxiedPlayer, BungeePlayer> playerCache;
    /**
     * Integer.reverse moves the sign bit to bit 0, giving 1, so sendPacket passes a true flag for
     * chat text; disconnectFlag and subTitleFlag are set the same way below.
     */
    static int chatFlag = Integer.reverse(Integer.MIN_VALUE);
    static int stringCount;
    static int messageErrorIndex;
    static int cacheSize;
    static int titleFlag;
    static int targetErrorIndex;
    static int commandPrefixLength;
    static int actionBarFlag;
    /**
     * Plaintext cache sized by cacheSize; a slot stays null until a decrypts it.
     */
    static String[] decryptedStrings;

    static {
        // Each x >>> n | x << -n pair is a 32-bit right rotation by n, since Java masks int shift
        // counts to five bits (~n + 1 equals -n), so rotating 16 right by 2 gives 4; Long.reverse
        // flips bit order. The fields set here are not reassigned elsewhere in the class.
        messageErrorIndex = (0 >>> 79 | 0 << -79) & ~0;
        messageErrorSalt = Long.reverse(9183983914271474043L);
        messageTypeIndex = (33554432 >>> 25 | 33554432 << ~25 + 1) & ~0;
        messageTypeSalt = Long.reverse(-4074613388707266181L);
        messageTypeMask = Long.reverse(-5188146770730811392L);
        actionBarFlag = 8388608 >>> 247 | 8388608 << -247;
        disconnectFlag = Integer.reverse(Integer.MIN_VALUE);
        channelErrorIndex = 512 >>> 200 | 512 << -200;
        channelErrorSalt = Long.reverse(-4074613388707266181L);
        decryptKey = Long.reverse(-5188146770730811392L);
        targetErrorIndex = 805306368 >>> 124 | 805306368 << ~124 + 1;
        targetErrorSalt = Long.reverse(-4074613388707266181L);
        targetErrorMask = Long.reverse(-5188146770730811392L);
        commandMinLength = (64 >>> 101 | 64 << ~101 + 1) & ~0;
        commandPrefixIndex = (0 >>> 159 | 0 << -159) & ~0;
        commandPrefixChar = 752 >>> 4 | 752 << -4;
        commandPrefixLength = (Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << -191) & ~0;
        titleFlag = 134217728 >>> 219 | 134217728 << ~219 + 1;
        subTitleFlag = Integer.reverse(Integer.MIN_VALUE);
        lookupErrorIndex = (67108864 >>> 88 | 67108864 << -88) & ~0;
        lookupErrorSalt = Long.reverse(-4074613388707266181L);
        lookupErrorMask = Long.reverse(-5188146770730811392L);
        lookupTypeIndex = Integer.reverse(-1610612736);
        lookupTypeSalt = Long.reverse(9183983914271474043L);
        cacheSize = Integer.reverse(1610612736);
        stringCount = 192 >>> 197 | 192 << ~197 + 1;
        // Both arrays have to exist before initEncryptedStrings writes into encryptedStrings, and
        // a later reads both.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initEncryptedStrings();
        // Created last; lookup and getOrCreate rely on it, and other threads only see the class
        // after this initializer has finished.
        playerCache = new ConcurrentHashMap<>();
    }

    /**
     * Invoked through bootstrapHandle by CallSiteLinkage.createCallSite: it resolves the
     * decrypting static method of this class using a descriptor from StringSource and wraps it in
     * a MutableCallSite adapted with asType to the requested type, so messagePart helpers can call
     * it with invokeExact(int, long). Any failure is rethrown as a RuntimeException whose message
     * carries the call site name and type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            BungeePlayer.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringSource.unmask("", (byte) 104, 66),
                                    BungeePlayer.class.getClassLoader())
                    ).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                    LinkMessages.decode("", (byte) 104, 68) + name +
                            TypeMessages.unmask("", (byte) 104, 66) + type.toString(),
                    ex
            );
        }
    }

    @Override
    public UUID getUniqueId() {
        return this.player.getUniqueId();
    }

    @Override
    public <T> T getHandle() {
        return (T) this.player;
    }

    @Override
    public String getDisplayName() {
        return this.player.getDisplayName();
    }

    @Override
    public void disconnect() {
        // Sends a reset title built by the proxy, clearing any title the client shows; only
        // sendTitle is called, so the connection stays open.
        this.player.sendTitle(this.proxy.createTitle().reset());
    }

    @Override
    public CompletableFuture<Void> sendMessageAsync(String str) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Kicks the player with the sanitized text; the future is completed right after disconnect
        // returns, not when the client has actually left.
        this.player.disconnect(
                TextComponent.fromLegacyText(
                        Sanitizer.lowercaseMatches(str, disconnectFlag != 0)));
        future.complete(null);
        return future;
    }

    @Override
    public void sendRaw(String str) {
        // Shown in the action bar rather than in chat.
        this.player.sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(
                        Sanitizer.lowercaseMatches(str, actionBarFlag != 0)));
    }

    @Override
    public String getLocaleTag() {
        return this.player.getLocale().toLanguageTag();
    }

    @Override
    public void connect(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Builds one Title: each line is sanitized separately, and the timing values go through
        // unchanged; the parameters arrive as fadeIn, stay, fadeOut.
        this.player.sendTitle(this.proxy.createTitle()
                .title(TextComponent.fromLegacyText(
                        Sanitizer.lowercaseMatches(title, titleFlag != 0)))
                .subTitle(TextComponent.fromLegacyText(
                        Sanitizer.lowercaseMatches(subtitle, subTitleFlag != 0)))
                .fadeIn(fadeIn)
                .fadeOut(fadeOut)
                .stay(stay));
    }

    /**
     * Only called from the mapping function in getOrCreate; the constructor takes the same two
     * arguments in the opposite order.
     */
    private static BungeePlayer create(
            ProxyServer proxy, ProxiedPlayer player) {
        return new BungeePlayer(player, proxy);
    }

    @Override
    public int getProtocolVersion() {
        // Returns the player's ping as BungeeCord reports it.
        return this.player.getPing();
    }

    @Override
    public String getName() {
        return this.player.getName();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        try {
            // getSocketAddress is tried first; on a proxy build without that method the
            // NoSuchMethodError leads to getAddress instead.
            return (InetSocketAddress) this.player.getSocketAddress();
        } catch (NoSuchMethodError error) {
            return this.player.getAddress();
        }
    }

    @Override
    public boolean hasPermission(String str) {
        return this.player.hasPermission(str);
    }

    /**
     * Prepares a cipher from a key derived from keyMask and loads the cipher texts that a later
     * decrypts on demand.
     */
    private static void initEncryptedStrings() {
        try {
            keyMask = -2413453825302581533L;
            // Key bytes are taken big-endian, as in a: byte 0 is the top eight bits and byte i is
            // shifted up i*8 bits then down 56, so 0x0102030405060708L would give bytes 1 through
            // 8.
            long key = keyMask ^ 0x72bc937484d56879L;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // rounds is 1, so only case 0 runs and fills slots 0 to 5.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = KeyStrings.reveal("", (byte) 60, 69);
                        encryptedStrings[1] = CipherStrings.reveal("", (byte) 60, 69);
                        encryptedStrings[2] = EncodedStrings.unscramble("", (byte) 60, 67);
                        encryptedStrings[3] = EncodedStrings.restore("", (byte) 60, 70);
                        encryptedStrings[4] = PackedStrings.unscramble("", (byte) 60, 67);
                        encryptedStrings[5] = MaskedStrings.restore("", (byte) 60, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringSource.decode("", (byte) 60, 68);
                        encryptedStrings[1] = HiddenStrings.reveal("", (byte) 60, 69);
                        encryptedStrings[2] = StoredStrings.decode("", (byte) 60, 68);
                        encryptedStrings[3] = HiddenStrings.unmask("", (byte) 60, 66);
                        encryptedStrings[4] = SealedStrings.restore("", (byte) 60, 70);
                        encryptedStrings[5] = ScrambledStrings.reveal("", (byte) 60, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherStrings.unscramble("", (byte) 60, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ShuffledStrings.reveal("", (byte) 60, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes any throwable on unchanged through rethrow; thrown from the static
            // initializer, it stops the class from initializing.
            throw rethrow(thrown);
        }
    }

    /**
     * Synchronized on the class on top of computeIfAbsent, so concurrent requests for the same
     * player share one wrapper.
     */
    private static synchronized BungeePlayer getOrCreate(
            ProxyServer proxy, ProxiedPlayer player) {
        return playerCache.computeIfAbsent(
                player, target -> create(proxy, target));
    }

    BungeePlayer(ProxiedPlayer player, ProxyServer proxy) {
        this.player = player;
        this.proxy = proxy;
    }

    @Override
    public boolean isVerified() {
        return this.player.isConnected();
    }

    @Override
    public PacketSender7 getSession() {
        if (this.extras == null) {
            this.extras = new PacketSender12(this);
        }
        return this.extras;
    }

    @Override
    public void sendPluginData(BotPlugin<?> plugin, Mode3 target,
                               Object channel, byte[] data) {
        // Only String channel names are accepted, as both sendData targets take a String.
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(
                    messagePart0(channelErrorIndex, channelErrorSalt ^ decryptKey));
        }
        // The switch map turns the enum ordinal into a case number: case 1 sends to the player's
        // client connection, case 2 to the backend server the player is on.
        switch (SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$ChannelTarget[target.ordinal()]) {
            case 1:
                this.player.sendData((String) channel, data);
                break;
            case 2:
                Server server = this.player.getServer();
                // A player not yet on a backend has a null server; the data is then dropped
                // without error.
                if (server != null) {
                    server.sendData((String) channel, data);
                }
                break;
            default:
                throw new IllegalArgumentException(
                        messagePart1(targetErrorIndex, targetErrorSalt ^ targetErrorMask)
                                + target);
        }
    }

    public static BungeePlayer lookup(ProxyServer proxy, Object object) {
        if (object instanceof String) {
            ProxiedPlayer target = proxy.getPlayer(((String) object).toLowerCase(Locale.ENGLISH));
            return target == null ? null : getOrCreate(proxy, target);
        } else if (object instanceof ProxiedPlayer) {
            return getOrCreate(proxy, (ProxiedPlayer) object);
        } else {
            // A null argument also lands here, where object.getClass() throws NullPointerException
            // before the message is complete.
            throw new IllegalArgumentException(
                    messagePart2(lookupErrorIndex, lookupErrorSalt ^ lookupErrorMask)
                            + object
                            + messagePart3(lookupTypeIndex, lookupTypeSalt)
                            + object.getClass().getCanonicalName());
        }
    }

    // Resolved by name from the bootstrap method, so the name has to stay "a".
    private static String a(int index, long salt)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the salt with 0x1d and the constant used in initEncryptedStrings, so each caller's
        // salt decides the key; the key is computed even when the cached plaintext is returned.
        long key = salt ^ 0x1dL ^ 0x72bc937484d56879L;
        // Decrypts a slot only once and serves the cached string afterwards; two threads racing on
        // an empty slot each decrypt and store an equal string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Failure to obtain the cipher or key factory becomes a RuntimeException with a
                // message from StringSource.
                throw new RuntimeException(
                        StringSource.restore("", (byte) 93, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it in a single doFinal call and reads the
            // result as UTF-8.
            decryptedStrings[index] =
                    new String(
                            cipher.doFinal(
                                    Base64.getDecoder().decode(encryptedStrings[index])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void setDisplayName(String name) {
        // Makes the player send the given text as chat.
        this.player.chat(name);
    }

    @Override
    public void sendPacket(Object object) {
        if (object instanceof String) {
            this.player.sendMessage(
                    TextComponent.fromLegacyText(
                            Sanitizer.lowercaseMatches((String) object, chatFlag != 0)));
        } else if (object instanceof TextComponent) {
            // Components are sent as they are, without the sanitizer.
            this.player.sendMessage((TextComponent) object);
        } else {
            throw new IllegalArgumentException(
                    messagePart4(messageErrorIndex, messageErrorSalt)
                            + object
                            + messagePart5(messageTypeIndex, messageTypeSalt ^ messageTypeMask)
                            + object.getClass().getCanonicalName());
        }
    }

    @Override
    public void kick(String kick) {
        // Sets the proxy-side display name to the given text.
        this.player.setDisplayName(kick);
    }

    @Override
    public void setServerName(String serverName) {
        // && short-circuits, so charAt runs only once the length reaches commandMinLength; on a
        // matching character at commandPrefixIndex, the first commandPrefixLength characters are
        // dropped.
        if (serverName.length() >= commandMinLength
                && serverName.charAt(commandPrefixIndex) == commandPrefixChar) {
            serverName = serverName.substring(commandPrefixLength);
        }

        // Runs the resulting text as a proxy command with the player as sender.
        this.proxy.getPluginManager().dispatchCommand(this.player, serverName);
    }

    /**
     * T is inferred as RuntimeException at call sites, so checked throwables escape without being
     * declared; the RuntimeException return type lets callers write throw rethrow(t) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 on first use by calling the bootstrap handle, then caches the CallSite or the
     * LinkageError, so a failed link rethrows the same error on every later call. invokeExact
     * needs the target type to be exactly (int, long)String, which createCallSite checks.
     * messagePart1 to messagePart5 repeat this with cells 2 to 6.
     */
    private static String messagePart0(int index, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(
                        0,
                        CallSiteLinkage.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(index, salt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 1 is shared by all six messagePart helpers, so the bootstrap method is looked up once;
     * a failed lookup is stored as a LinkageError and thrown by resolve on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle =
                        MethodHandles.lookup().findStatic(
                                BungeePlayer.class,
                                "",
                                bootstrapType());
                linkage = CallSiteLinkage.store(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.store(
                        1, null, CallSiteLinkage.toLinkageError(ex));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(1, null, error);
            }
        }

        return (MethodHandle) linkage.resolve();
    }

    /**
     * Matches the signature of bootstrap, (Lookup, String, MethodType)Object; findStatic cannot
     * resolve it if they differ.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape of a and of each messagePart call; createCallSite compares the
     * call site's target against it.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern on cell 2; supplies the unknown-target message in sendPluginData.
     */
    private static String messagePart1(int index, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(
                        2,
                        CallSiteLinkage.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(index, salt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 3; first fragment of the unsupported-type message in lookup.
     */
    private static String messagePart2(int index, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(
                        3,
                        CallSiteLinkage.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(index, salt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 4; second fragment of the lookup message, placed before the class name.
     */
    private static String messagePart3(int index, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(
                        4,
                        CallSiteLinkage.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(index, salt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 5; first fragment of the unsupported-type message in sendPacket.
     */
    private static String messagePart4(int index, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(
                        5,
                        CallSiteLinkage.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(index, salt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 6; second fragment of the sendPacket message, placed before the class name.
     */
    private static String messagePart5(int index, long salt) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(
                        6,
                        CallSiteLinkage.createCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.resolve()).getTarget().invokeExact(index, salt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Holds one write-once result per slot, either a value (a CallSite or a MethodHandle) or the
     * LinkageError raised while producing it. The seven slots are 0 and 2 to 6 for the messagePart
     * call sites and 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int index, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, so when two threads race the first
            // stored result wins and both return it through the re-read.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object resolve() {
            // A stored error is thrown again on every resolve, so linkage failures repeat rather
            // than retry.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createCallSite(
                MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments arrive as (lookup, name, type), so arguments[2] is the requested
                // MethodType checked below.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(
                MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Runs the bootstrap and passes its result through an identity handle of the class
                // in arguments[2], which casts the value to that class or throws
                // ClassCastException.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly rather than wrapped again.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                // Falls back to IncompatibleClassChangeError; the three reflective exception types
                // map to their matching Error, and a single exception matches at most one of them.
                LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    result = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(ex.getMessage());
                }

                // The cause is the reflective exception's own cause when present, otherwise the
                // exception itself.
                result.initCause(ex.getCause() == null ? ex : ex.getCause());
                return result;
            }
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class, used by the messagePart helpers.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
