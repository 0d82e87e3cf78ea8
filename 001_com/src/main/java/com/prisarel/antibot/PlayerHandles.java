/*
 * Wraps one Bukkit Player behind the PlayerHandle interface, forwarding commands, chat, kicks,
 * titles, permissions, plugin messages, display names and verification calls to the server API or
 * to helper singletons. The static initializer runs first: it fills an encrypted string table,
 * then fetches text through lazily linked method-handle call sites and uses that text to find by
 * reflection a ping field, a name field and optional message-sending methods. Any of those lookups
 * may leave its static field null, and the instance methods check for null and fall back to fixed
 * text, zero, or another send path. Callers get instances through resolve, which accepts either a
 * player name or a Player. Every constant used as a flag, index or array size is computed in a
 * static field from bit operations rather than written as a literal.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PlayerHandles implements PlayerHandle {
    /**
     * Maps a Player to its handle and is read only by getCached; nothing in this class inserts
     * into it. It is assigned as the last step of the static initializer.
     */
    static final Map<Player, PlayerHandles> commandMapKeyLow;
    final Player player;
    private final Server server;
    /**
     * Created lazily by getOrigin without any locking, so two threads calling it at the same
     * moment may each build a PacketSender.
     */
    private PlayerHelper handler;
    /**
     * These reflected members stay null when their lookup in the static initializer fails, and
     * sendObject and hasSpigotApi choose their paths from which of them are non-null.
     */
    private static Method senderAccessor;
    private static Method sendMessageMethod;
    private static final Class<?> componentClass;
    private static final Class<?> decodedClass;
    private static Method spigotSendMessageMethod;
    /**
     * Fields read from the object that PacketSender2.getPlayerHandle returns; null when
     * PacketSender2.playerHandleClass is null or no matching field was found.
     */
    private static final Field nameField;
    private static final Field pingField;
    /**
     * decodedStrings caches the plain text for each stringtable slot, so a slot is decrypted at
     * most once per index; both arrays are created with the same length.
     */
    private static String[] decodedStrings;
    private static String[] stringtable;
    /**
     * Set by initStringTable before it derives its key.
     */
    private static long tableSeed;

    /**
     * The int constants are built either with Integer.reverse or with x >>> n | x << -n (or ~n +
     * 1, which equals -n), a rotate right by n mod 32; a trailing & ~0 leaves the value unchanged.
     * Integer.reverse(Integer.MIN_VALUE) moves the single top bit to bit 0 and gives 1, while
     * Integer.reverse(0) stays 0.
     */
    private static int spigotAvailableResult = Integer.reverse(Integer.MIN_VALUE);
    private static int spigotMissingResult = Integer.reverse(0);
    /**
     * 8388608 is 2^23; rotating it right by 151 mod 32 = 23 gives 1, so the matching branch of
     * isOnlineSelf returns true.
     */
    private static int onlineResult = (8388608 >>> 151 | 8388608 << ~151 + 1) & ~0;
    private static int offlineResult = Integer.reverse(0);
    private static int nameLookupIndex = Integer.reverse(0);
    /**
     * Each message lookup passes an int index and a long key, sometimes XORed with a mask, into
     * one linkedString helper; the index, key and mask fields used at a call site form a fixed
     * set.
     */
    private static long nameLookupKey = Long.reverse(1128316127214244789L);
    private static long nameLookupMask = Long.reverse(-288230376151711744L);
    private static int nameMissingFieldIndex = 2097152 >>> 53 | 2097152 << ~53 + 1;
    private static long nameMissingFieldKey = Long.reverse(1128316127214244789L);
    private static long nameMissingFieldMask = Long.reverse(-288230376151711744L);
    private static int nameMissingHandleIndex = 134217728 >>> 218 | 134217728 << -218;
    private static int nameMissingHandleMask = -1 >>> 144 | -1 << ~144 + 1;
    private static long nameMissingHandleKey = Long.reverse(-889296505847737419L);
    private static int nameReadErrorIndex = Integer.reverse(-1073741824);
    private static long nameReadErrorKey = Long.reverse(1128316127214244789L);
    private static long nameReadErrorMask = Long.reverse(-288230376151711744L);
    /**
     * Argument-array lengths and slots for the reflective calls in sendObject; 2^25 rotated right
     * by 25 gives 1, so one argument is passed in slot 0.
     */
    private static int legacyArgCount = (33554432 >>> 25 | 33554432 << -25) & ~0;
    private static int legacyArgSlot = Integer.reverse(0);
    /**
     * Flags passed as booleans to LegacyText and ColorCodeTranslator: 2^7 rotated right by 231 mod
     * 32 = 7 gives 1, and 2^28 rotated right by 220 mod 32 = 28 gives 1, so both become true.
     */
    private static int legacyHexFlag = (128 >>> 231 | 128 << ~231 + 1) & ~0;
    private static int legacyColorFlag = (268435456 >>> 220 | 268435456 << -220) & ~0;
    private static int componentArgCount = Integer.reverse(Integer.MIN_VALUE);
    private static int componentArgSlot = Integer.reverse(0);
    private static int accessorArgCount = Integer.reverse(0);
    private static int sendArgCount = Integer.reverse(Integer.MIN_VALUE);
    private static int sendArgSlot = 0 >>> 135 | 0 << ~135 + 1;
    private static int sendFailureIndex = Integer.reverse(536870912);
    private static long sendFailureKey = Long.reverse(1128316127214244789L);
    private static long sendFailureMask = Long.reverse(-288230376151711744L);
    private static int messageTypeErrorIndexA = (320 >>> 70 | 320 << ~70 + 1) & ~0;
    private static int messageTypeErrorMaskA = -1 >>> 37 | -1 << ~37 + 1;
    private static long messageTypeErrorKeyA = Long.reverse(-889296505847737419L);
    private static int messageTypeErrorIndexB = 6144 >>> 170 | 6144 << ~170 + 1;
    private static long messageTypeErrorKeyB = Long.reverse(1128316127214244789L);
    private static long messageTypeErrorMaskB = Long.reverse(-288230376151711744L);
    private static int titleColorFlag = (524288 >>> 179 | 524288 << -179) & ~0;
    private static int kickColorFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Values returned by getPing on each failure path; all of them evaluate to 0.
     */
    private static int pingMissingFieldValue = Integer.reverse(0);
    private static int pingMissingHandleValue = Integer.reverse(0);
    private static int pingErrorPartA = (917504 >>> 49 | 917504 << -49) & ~0;
    private static long pingErrorKeyA = Long.reverse(1128316127214244789L);
    private static long pingErrorMaskA = Long.reverse(-288230376151711744L);
    private static int pingErrorPartB = 4194304 >>> 83 | 4194304 << -83;
    private static int pingErrorMaskB = (-1 >>> 243 | -1 << -243) & ~0;
    private static long pingErrorKeyB = Long.reverse(-889296505847737419L);
    private static int pingErrorValue = Integer.reverse(0);
    private static int pluginMessageErrorIndex = (18874368 >>> 213 | 18874368 << ~213 + 1) & ~0;
    private static int pluginMessageErrorMask = Integer.reverse(-1);
    private static long pluginMessageErrorKey = Long.reverse(-889296505847737419L);
    /**
     * 2^16 rotated right by 111 mod 32 = 15 gives 2 for the minimum length, and 2^17 rotated right
     * by 209 mod 32 = 17 gives 1 for the skip, so setSuffix drops one leading character from
     * messages of length 2 or more.
     */
    private static int commandPrefixMinLength = (65536 >>> 111 | 65536 << -111) & ~0;
    private static int commandPrefixPosition = Integer.reverse(0);
    private static int commandPrefixChar = Integer.reverse(-201326592);
    private static int commandPrefixSkip = 131072 >>> 209 | 131072 << -209;
    private static int entryFirstColorFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int entrySecondColorFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * equals returns sameInstanceResult != 0 (1, true) for the same object and otherTypeResult !=
     * 0 (0, false) for null or another class.
     */
    private static int sameInstanceResult = Integer.reverse(Integer.MIN_VALUE);
    private static int otherTypeResult = Integer.reverse(0);
    private static int resolveErrorPartA = Integer.reverse(1342177280);
    private static long resolveErrorKeyA = Long.reverse(1128316127214244789L);
    private static long resolveErrorMaskA = Long.reverse(-288230376151711744L);
    private static int resolveErrorPartB = Integer.reverse(-805306368);
    private static long resolveErrorKeyB = Long.reverse(-889296505847737419L);
    private static int resolveErrorPartC = 1536 >>> 199 | 1536 << -199;
    private static long resolveErrorKeyC = Long.reverse(1128316127214244789L);
    private static long resolveErrorMaskC = Long.reverse(-288230376151711744L);
    /**
     * 0x16000000 rotated right by 152 mod 32 = 24 gives 0x16 = 22, and 0x80000005 rotated right by
     * 30 gives 2 | 20 = 22, so both string arrays hold 22 slots, indices 0 to 21.
     */
    private static int decodedCacheSize = 369098752 >>> 152 | 369098752 << ~152 + 1;
    private static int encryptedTableSize = -2147483643 >>> 222 | -2147483643 << ~222 + 1;
    /**
     * Lengths, slots and text keys used by the static initializer to build the single-name arrays
     * and single-parameter type arrays for the reflective lookups.
     */
    private static int pingNamesLength = Integer.reverse(Integer.MIN_VALUE);
    private static int pingNamesSlot = 0 >>> 222 | 0 << ~222 + 1;
    private static int pingFieldNameIndex = (-1610612735 >>> 157 | -1610612735 << ~157 + 1) & ~0;
    private static long pingFieldNameKey = Long.reverse(-889296505847737419L);
    private static int nameNamesLength = Integer.reverse(Integer.MIN_VALUE);
    private static int nameNamesSlot = Integer.reverse(0);
    private static int nameFieldNameIndex = Integer.reverse(1879048192);
    private static int nameFieldNameMask = (-1 >>> 7 | -1 << ~7 + 1) & ~0;
    private static long nameFieldNameKey = Long.reverse(-889296505847737419L);
    private static int componentClassNameIndex = Integer.reverse(-268435456);
    private static long componentClassNameKey = Long.reverse(-889296505847737419L);
    private static int componentClassAltCount = 0 >>> 146 | 0 << ~146 + 1;
    private static int accessorNameIndex = Integer.reverse(134217728);
    private static long accessorNameKey = Long.reverse(1128316127214244789L);
    private static long accessorNameMask = Long.reverse(-288230376151711744L);
    private static int accessorParamCount = 0 >>> 117 | 0 << ~117 + 1;
    private static int componentInterfaceNameIndex = Integer.reverse(-2013265920);
    private static long componentInterfaceNameKey = Long.reverse(1128316127214244789L);
    private static long componentInterfaceNameMask = Long.reverse(-288230376151711744L);
    private static int componentInterfaceAltCount = Integer.reverse(0);
    private static int sendMethodNameIndex = 36 >>> 33 | 36 << -33;
    private static long sendMethodNameKey = Long.reverse(1128316127214244789L);
    private static long sendMethodNameMask = Long.reverse(-288230376151711744L);
    private static int sendMethodParamCount = Integer.reverse(Integer.MIN_VALUE);
    private static int sendMethodParamSlot = Integer.reverse(0);
    private static int decodedClassNameIndex = 1245184 >>> 48 | 1245184 << ~48 + 1;
    private static long decodedClassNameKey = Long.reverse(-889296505847737419L);
    private static int decodedClassAltCount = Integer.reverse(0);
    private static int spigotInterfaceNameIndex = 327680 >>> 78 | 327680 << -78;
    private static long spigotInterfaceNameKey = Long.reverse(1128316127214244789L);
    private static long spigotInterfaceNameMask = Long.reverse(-288230376151711744L);
    private static int spigotInterfaceAltCount = (0 >>> 192 | 0 << -192) & ~0;
    private static int spigotSendNameIndex = -1610612734 >>> 189 | -1610612734 << -189;
    private static long spigotSendNameKey = Long.reverse(-889296505847737419L);
    private static int spigotSendParamCount = Integer.reverse(Integer.MIN_VALUE);
    private static int spigotSendParamSlot = (0 >>> 223 | 0 << ~223 + 1) & ~0;

    @Override
    public void setSuffix(String message) {
         // The length check comes before charAt so that charAt(commandPrefixPosition) is never
         // called on an empty string. For example, a two-character message whose first character
         // equals commandPrefixChar is dispatched as its second character alone, and a
         // one-character message is dispatched unchanged.
         if (message.length() >= commandPrefixMinLength && message.charAt(commandPrefixPosition) == commandPrefixChar) {
            message = message.substring(commandPrefixSkip);
        }
        // Runs the text as a command with this player as the sender.
        server.dispatchCommand(player, message);
    }

    /**
     * Synchronized on the class. The create argument is evaluated before the map is consulted, so
     * a new PlayerHandles is constructed on every call; it is returned only when the player has no
     * entry in commandMapKeyLow, and it is never stored.
     */
    private static synchronized PlayerHandles getCached(
        final Server server, 
        final Player player) {
        return commandMapKeyLow.getOrDefault(player, create(server, player));
    }

    /**
     * Accepts a player name or a Player; for a name it returns null when no online player matches,
     * and for any other type, including null, it throws IllegalArgumentException.
     */
    public static PlayerHandles resolve(final Server server, final Object playerSource) {
        PlayerHandles playerHandles;
        if (playerSource instanceof String) {
            final String label = (String)playerSource;
            // Lowercasing with Locale.ENGLISH keeps the result independent of the server's default
            // locale, for example the Turkish rules for dotted and dotless i.
            Player player = server.getPlayerExact(label.toLowerCase(Locale.ENGLISH));
            if (player == null) {
                return null;
            }
            else {
                playerHandles = PlayerHandles.getCached(server, player);
                return playerHandles;
            }
        }
        else if (playerSource instanceof Player) {
            final Player player = (Player)playerSource;
            playerHandles = PlayerHandles.getCached(server, player);
            return playerHandles;
        }
        // The message joins two fetched text parts around the source object, followed by its
        // canonical class name, or a third fetched text when the source is null, so the null case
        // never calls getClass.
        throw new IllegalArgumentException(linkedString9(resolveErrorPartA, resolveErrorKeyA ^ resolveErrorMaskA) + playerSource + linkedString10(resolveErrorPartB, resolveErrorKeyB) + ((playerSource != null) ? playerSource.getClass().getCanonicalName() : linkedString11(resolveErrorPartC, resolveErrorKeyC ^ resolveErrorMaskC)));
    }

    /**
     * Builds a new wrapper without consulting or updating commandMapKeyLow.
     */
    static PlayerHandles create(final Server server, final Player player) {
        return new PlayerHandles(player, server);
    }
    
    /**
     * Bootstrap-shaped method that looks up the static method a, converts it to the requested
     * call-site type with asType, and wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException whose message contains the requested name and type.
     */
    private static Object bootstrap(
        final MethodHandles.Lookup lookup,
        final String name,
        final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                PlayerHandles.class, 
                new String(new byte[] {97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(ChunkStringDecoder.decodeText("", (byte)16, 67), PlayerHandles.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecryptorD.buildText("", (byte)16, 70) + name + StringDecoderC2.decodeText("", (byte)16, 67) + type.toString(), e);
        }
    }

    @Override
    public CompletableFuture<Void> requestAddress(final String message) {
        // Returns the future from PlayerRegistry.kickPlayer; the kick text first passes through
        // ColorCodeTranslator with the flag set to true, because kickColorFlag is 1.
        return PlayerRegistry.kickPlayer(player, ColorCodeTranslator.lowercaseMarked(message, kickColorFlag != 0));
    }

    @Override
    public PlayerHelper getOrigin() {
        // The lazily built PacketSender receives this handle and is reused by every later call on
        // the same instance.
        if (this.handler == null) {
            this.handler = new PacketSender(this);
        }
        return this.handler;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the wrapped player, which keeps it consistent with equals; two
        // handles for the same Player hash alike.
        return Objects.hash(new Object[] { this.player });
    }

    @Override
    public void sendText(final String displayName) {
        this.player.setDisplayName(displayName);
    }

    @Override
    public String getLabel() {
        return this.player.getName();
    }

    @Override
    public void flush() {
        // Clears this player's state in the PlayerVerifier singleton; addEntry is the call that
        // feeds it.
        PlayerVerifier.getInstance().forget(this.player);
    }

    @Override
    @Nullable
    public InetSocketAddress findAddress() {
        return player.getAddress();
    }

    @Override
    public <T> T getPlatformPlayer() {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment rather than here.
        return (T)this.player;
    }
    
    @Override
    public UUID getUniqueId() {
        return this.player.getUniqueId();
    }
    
    @Override
    public String getKey() {
        // The returned text is discarded; the call still links call-site cell 13 on first use and
        // rethrows a LinkageError cached there, before the field is read.
        linkedString12(nameLookupIndex, nameLookupKey ^ nameLookupMask);
        if (nameField != null) {
            // The name is read from the object that PacketSender2 returns for this player, not
            // from the Bukkit Player itself.
            final Object handle = PacketSender2.getPlayerHandle(player);
            if (handle == null) {
                return linkedString14(nameMissingHandleIndex & nameMissingHandleMask, nameMissingHandleKey);
            }
            String name;
            try {
                // A value that is not a String fails this cast inside the try, so it returns the
                // read-error text just as a reflective failure does.
                name = (String) nameField.get(handle);
            }
            catch (Exception e) {
                return linkedString15(nameReadErrorIndex, nameReadErrorKey ^ nameReadErrorMask);
            }
            return name;
        }
        else {
            // Reached when the static initializer found no name field, including when
            // PacketSender2.playerHandleClass was null.
            return linkedString13(nameMissingFieldIndex, nameMissingFieldKey ^ nameMissingFieldMask);
        }
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return sameInstanceResult != 0;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return otherTypeResult != 0;
        }
        final PlayerHandles that = (PlayerHandles)o;
        // Equality delegates to Player.equals, matching hashCode's use of the same single field.
        return this.player.equals(that.player);
    }

    /**
     * Private; instances come only from create, which resolve reaches through getCached.
     */
    private PlayerHandles(final Player player, final Server server) {
        this.player = player;
        this.server = server;
    }

    @Override
    public boolean isOnlineSelf() {
        // Looks up the currently online player with this exact name and returns true only when
        // that lookup succeeds and the result equals the wrapped player; a failed lookup or a
        // different Player object gives false.
        final Player optional = this.server.getPlayerExact(player.getName());
        if (optional != null && optional.equals(this.player)) {
            return (onlineResult & 0x1) != 0x0;
        }
        return (offlineResult & 0x1) != 0x0;
    }
    
    @Override
    public void addEntry(final String playerName, final String uuid, final int reconnectionSeconds, final int kickSeconds, final int skinFailureTime) {
        // Both strings pass through ColorCodeTranslator with the flag true (entryFirstColorFlag
        // and entrySecondColorFlag are 1) before reaching the verifier, and the three timing
        // values are passed through unchanged.
        PlayerVerifier.getInstance().verify(
            this.player,
            ColorCodeTranslator.lowercaseMarked(playerName, entryFirstColorFlag != 0),
            ColorCodeTranslator.lowercaseMarked(uuid, entrySecondColorFlag != 0),
            reconnectionSeconds,
            kickSeconds,
            skinFailureTime
        );
    }

    @Override
    public void setTitle(final String title) {
        // The title text is translated with the flag true, since titleColorFlag is 1, and then
        // sent through the MessageSender2 singleton.
        MessageSender2.getInstance().send(player, ColorCodeTranslator.lowercaseMarked(title, titleColorFlag != 0));
    }
    
    public static boolean hasSpigotApi() {
        // Both result fields reduce to bit 0 of 1 or 0, so this returns true exactly when
        // spigotSendMessageMethod was found.
        return (PlayerHandles.spigotSendMessageMethod != null) ? ((spigotAvailableResult & 0x1) != 0x0) : ((spigotMissingResult & 0x1) != 0x0);
    }

    @Override
    public boolean accepts(String uniqueId) {
        // The argument is used directly as the permission node.
        return player.hasPermission(uniqueId);
    }

    @Override
    public String getHost() {
        return this.player.getDisplayName();
    }

    /**
     * Decrypts and caches the table entry at {@code index}. Looked up by the name "a" from {@link #bootstrap}.
     */
    private static String a(int index, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the caller's long XORed with two fixed constants; a different
        // xorKey for the same index yields a different key, and doFinal would then most likely
        // fail on padding.
        long key = xorKey ^ 0x3fL ^ 0x63439cfe7539fcb5L;
        // A slot is decrypted only while its cache entry is null; after that the cached text is
        // returned without touching the cipher. Two threads can both see null and decrypt the same
        // slot, which gives the same text.
        if (decodedStrings[index] == null) {
            Cipher decipher;
            SecretKeyFactory factory;
            try {
                // Any failure to obtain the cipher or the key factory is rethrown as a
                // RuntimeException carrying fetched text, and the original cause is dropped.
                decipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(ErrorStrings.decodeText("", (byte)74, 67));
            }
            // Splits the 64-bit key into 8 big-endian bytes: for i = 1, the left shift by 8 drops
            // the top byte and >>> 56 then isolates the second byte; the same pattern continues
            // for each later byte.
            final byte[] decrypted = new byte[8];
            decrypted[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                decrypted[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is 8 zero bytes, which matches the DES
            // block size.
            decipher.init(2, factory.generateSecret(new DESKeySpec(decrypted)), new IvParameterSpec(new byte[8]));
            // Each table entry is Base64 text; it is decoded to bytes, decrypted, read as UTF-8
            // and cached under the same index.
            decodedStrings[index] = new String(decipher.doFinal(Base64.getDecoder().decode(PlayerHandles.stringtable[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public int getPing() {
        // Every failure path returns 0: a missing field, a missing handle, and a read error. Only
        // the read error is also reported.
        if (pingField == null) {
            return pingMissingFieldValue;
        }
        final Object handle = PacketSender2.getPlayerHandle(player);
        if (handle == null) {
            return pingMissingHandleValue;
        }
        try {
            // The value is unboxed from Integer, so a null or non-Integer field value throws
            // inside the try and is reported as a read error.
            return (Integer) pingField.get(handle);
        }
        catch (Exception e) {
            // The report text joins two fetched parts around this handle's toString, and the
            // exception is passed along with it.
            ErrorReporter.report(linkedString16(pingErrorPartA, pingErrorKeyA ^ pingErrorMaskA) + this
                    + linkedString17(pingErrorPartB & pingErrorMaskB, pingErrorKeyB), e);
            return pingErrorValue;
        }
    }

    private static void initStringTable() {
        try {
            // The seed and the XOR constant here are the same pair that a applies to its xorKey
            // argument.
            tableSeed = -5924257554910079504L;
            long raw = tableSeed ^ 0x63439cfe7539fcb5L;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decrypted = new byte[8];
            decrypted[0] = (byte) (raw >>> 56);
            for (int i = 1; i < 8; i++) {
                decrypted[i] = (byte) (raw << i * 8 >>> 56);
            }
            decipher.init(2, factory.generateSecret(new DESKeySpec(decrypted)), new IvParameterSpec(new byte[8]));
            int max = 1;
            // max is 1, so the loop runs once and only segment 0 executes, filling all 22
            // stringtable slots before the static initializer reads any of them.
            for (int segment = 0; segment < max; segment++) {
                switch (segment) {
                    case 0 -> {
                        stringtable[0] = CipherStringsD.readText("", (byte) 34, 65);
                        stringtable[1] = StringDecoderB.parseText("", (byte) 34, 69);
                        stringtable[2] = Base64Decoder.buildText("", (byte) 34, 70);
                        stringtable[3] = CipherStringsD.fetchText("", (byte) 34, 68);
                        stringtable[4] = CipherErrorTextDecoder.parseText("", (byte) 34, 69);
                        stringtable[5] = StringDecoderEta.buildText("", (byte) 34, 70);
                        stringtable[6] = StringTableB.decodeText("", (byte) 34, 67);
                        stringtable[7] = StringDecoderC.decodeText("", (byte) 34, 67);
                        stringtable[8] = ChatStringDecoder.decodeText("", (byte) 34, 67);
                        stringtable[9] = StringDecryptorA.loadText("", (byte) 34, 66);
                        stringtable[10] = ArrayTextDecoder.decodeText("", (byte) 34, 67);
                        stringtable[11] = StringDecoderEta.loadText("", (byte) 34, 66);
                        stringtable[12] = StringDecoderC.loadText("", (byte) 34, 66);
                        stringtable[13] = StringDecoder2.loadText("", (byte) 34, 66);
                        stringtable[14] = StringDecoder15.fetchText("", (byte) 34, 68);
                        stringtable[15] = Base64Decoder.fetchText("", (byte) 34, 68);
                        stringtable[16] = LookupStrings.readText("", (byte) 34, 65);
                        stringtable[17] = StringDecryptor4.decodeText("", (byte) 34, 67);
                        stringtable[18] = StringDecoderD.readText("", (byte) 34, 65);
                        stringtable[19] = ButtonStrings.loadText("", (byte) 34, 66);
                        stringtable[20] = CipherStringsD.parseText("", (byte) 34, 69);
                        stringtable[21] = ChunkStringDecoder.loadText("", (byte) 34, 66);
                    }
                    case 1 -> {
                        stringtable[0] = Base64Decoder.decodeText("", (byte) 34, 67);
                        stringtable[1] = ChatStringDecoder.loadText("", (byte) 34, 66);
                        stringtable[2] = CipherStringsD.decodeText("", (byte) 34, 67);
                        stringtable[3] = StringDecryptor4.fetchText("", (byte) 34, 68);
                        stringtable[4] = StringDecryptor4.readText("", (byte) 34, 65);
                        stringtable[5] = StringDecryptorD.parseText("", (byte) 34, 69);
                        stringtable[6] = StringDecoder12.decodeText("", (byte) 34, 67);
                        stringtable[7] = ChunkStringDecoder.fetchText("", (byte) 34, 68);
                        stringtable[8] = ErrorStrings.decodeText("", (byte) 34, 67);
                        stringtable[9] = ActionTextDecoder.parseText("", (byte) 34, 69);
                        stringtable[10] = ChatStringDecoder.buildText("", (byte) 34, 70);
                        stringtable[11] = CipherErrorTextDecoder.decodeText("", (byte) 34, 67);
                        stringtable[12] = StringDecoderC2.buildText("", (byte) 34, 70);
                        stringtable[13] = StringDecoderC.decodeText("", (byte) 34, 67);
                        stringtable[14] = ChatStringDecoder.decodeText("", (byte) 34, 67);
                        stringtable[15] = ButtonStrings.loadText("", (byte) 34, 66);
                        stringtable[16] = StringDecryptorD.buildText("", (byte) 34, 70);
                        stringtable[17] = LookupStrings.buildText("", (byte) 34, 70);
                        stringtable[18] = StringDecryptorD.parseText("", (byte) 34, 69);
                        stringtable[19] = StringDecoderD.buildText("", (byte) 34, 70);
                        stringtable[20] = ErrorMessages.buildText("", (byte) 34, 70);
                        stringtable[21] = StringDecoderC2.loadText("", (byte) 34, 66);
                    }
                    case 2 -> stringtable[0] = ActionTextDecoder.decodeText("", (byte) 34, 67);
                    case 4 -> stringtable[0] = StringDecoderA.parseText("", (byte) 34, 69);
                    default -> { /* ignore */ }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged and unchecked, so a class-initialization failure
            // keeps its original exception type.
            throw rethrow(thrown);
        }
    }

    @Override
    public void sendPluginMessage(final PluginDelegate<?> plugin, final SendMode channel, final Object message, final byte[] data) {
        // The message object is used as the plugin channel name, so only a String is accepted;
        // anything else, including null, throws before the plugin is unwrapped.
        if (!(message instanceof String)) {
            throw new IllegalArgumentException(linkedString18(pluginMessageErrorIndex & pluginMessageErrorMask, pluginMessageErrorKey));
        }
        // PluginDelegate wraps the platform plugin, and the cast assumes it holds a Bukkit Plugin.
        Plugin internal = (Plugin) plugin.getPlugin();
        player.sendPluginMessage(internal, (String)message, data);
    }

    @Override
    public void setPrefix(String command) {
        // Sends the text as if the player had typed it; setSuffix, by contrast, dispatches a
        // command directly.
        player.chat(command);
    }
    
    @Override
    public void sendObject(final Object message) {
        // Strings prefer the reflected Spigot-style method when it was found, with hex colour
        // parsing enabled; otherwise they fall back to Bukkit sendMessage after
        // ColorCodeTranslator.
        if (message instanceof String) {
            if (PlayerHandles.spigotSendMessageMethod != null) {
                final Object[] arguments = new Object[legacyArgCount];
                arguments[legacyArgSlot] = LegacyText.parseLegacyWithHex((String)message, legacyHexFlag != 0);
                // Failures in this call are left to ReflectionHelper.invokeQuietlyOn, and this
                // method does not inspect a result from it.
                ReflectionHelper.invokeQuietlyOn(
                    PlayerHandles.spigotSendMessageMethod,
                     this.player, 
                     arguments);
            }
            else {
                this.player.sendMessage(ColorCodeTranslator.lowercaseMarked((String)message, legacyColorFlag != 0));
            }
        }
        else if (PlayerHandles.spigotSendMessageMethod != null && message instanceof Component) {
            final Object[] arguments = new Object[componentArgCount];
            arguments[componentArgSlot] = message;
            ReflectionHelper.invokeQuietlyOn(PlayerHandles.spigotSendMessageMethod, this.player, arguments);
        }
        else {
            // Every non-String message that reaches this point needs all three reflected members
            // and must be a BaseComponent, or the call throws with the message and its class name.
            // A null message passes the instanceof test as false and then throws a
            // NullPointerException from getClass while the exception message is being built.
            if (PlayerHandles.componentClass == null || PlayerHandles.senderAccessor == null || PlayerHandles.sendMessageMethod == null || !(message instanceof BaseComponent)) {
                throw new IllegalArgumentException(linkedString19(messageTypeErrorIndexA & messageTypeErrorMaskA, messageTypeErrorKeyA) + message + linkedString20(messageTypeErrorIndexB, messageTypeErrorKeyB ^ messageTypeErrorMaskB) + message.getClass().getCanonicalName());
            }
            try {
                // First gets a sender object from the player through the zero-argument accessor,
                // then calls sendMessageMethod on that sender with the component as its single
                // argument.
                final Object sender = PlayerHandles.senderAccessor.invoke(this.player, new Object[accessorArgCount]);
                final Object[] arguments = new Object[sendArgCount];
                arguments[sendArgSlot] = message;
                PlayerHandles.sendMessageMethod.invoke(sender, arguments);
            }
            catch (ReflectiveOperationException e) {
                // Reflective failures are wrapped together with this player's name; they are not
                // swallowed, unlike the quiet invocations above.
                throw new RuntimeException(linkedString21(sendFailureIndex, sendFailureKey ^ sendFailureMask) + this.getLabel(), (Throwable)e);
            }
        }
    }

    /**
     * Generic sneaky throw: T is inferred as RuntimeException at the call site, so checked
     * exceptions escape without being declared. The return type lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Fetches one text through call-site cell 0: it links on first use, stores either the call
     * site or the LinkageError, and then invokes the target with exactly (int, long) returning
     * String. A cached error is rethrown on every later call. Used for the ping field name.
     */
    private static String linkedString0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup and site type passed here must match what linkHandle expects, because
                // CallSiteLinkage.site compares the linked target's type with siteType().
                linked = CallSiteLinkage.context(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(0, null, error);
            }
        }
        try {
            // invokeExact requires the static types at this call to be exactly (int, long)String;
            // the cast to String and the int and long parameters provide that.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once in cell 1 and shares it across every linkedString helper.
     * A lookup failure is converted into a LinkageError, stored, and rethrown by get on every
     * call.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage handle = CallSiteLinkage.cells.get(1);
        if (handle == null) {
            try {
                handle = CallSiteLinkage.context(1, MethodHandles.lookup().findStatic(
                    PlayerHandles.class,
                    "",
                    MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class})), null);
            }
            catch (ReflectiveOperationException reflection) {
                handle = CallSiteLinkage.context(1, null, CallSiteLinkage.failure(reflection));
            }
            catch (LinkageError error) {
                handle = CallSiteLinkage.context(1, null, error);
            }
        }
        return (MethodHandle)handle.get();
    }

    /**
     * Every linkedString helper links against this (int, long)String type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkedString0 using cell 2; supplies the name searched for the name field.
     */
    private static String linkedString1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the class name that sets componentClass.
     */
    private static String linkedString2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the name of the zero-argument accessor on Player.
     */
    private static String linkedString3(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the class name of the interface used as the send method's parameter type.
     */
    private static String linkedString4(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the name of the send method looked up on componentClass.
     */
    private static String linkedString5(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the class name that sets decodedClass.
     */
    private static String linkedString6(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(7, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the interface name that must be assignable from Player.
     */
    private static String linkedString7(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(8, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the method name looked up on that interface.
     */
    private static String linkedString8(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(9, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; first part of resolve's rejection message.
     */
    private static String linkedString9(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(10, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; the part placed between the rejected object and its class name in resolve.
     */
    private static String linkedString10(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(11, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; replaces the class name in resolve's message when the source is null.
     */
    private static String linkedString11(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(12, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; called by getKey with the result ignored.
     */
    private static String linkedString12(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(13, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; getKey's result when no name field was found.
     */
    private static String linkedString13(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(14, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15; getKey's result when PacketSender2 gives no handle.
     */
    private static String linkedString14(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(15, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; getKey's result when reading the field throws.
     */
    private static String linkedString15(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(16, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17; text placed before the handle in getPing's error report.
     */
    private static String linkedString16(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(17, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18; text placed after the handle in getPing's error report.
     */
    private static String linkedString17(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(18, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19; sendPluginMessage's message for a non-String channel.
     */
    private static String linkedString18(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(19, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; first part of sendObject's unsupported-type message.
     */
    private static String linkedString19(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(20, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21; the part placed between the message and its class name in sendObject's error.
     */
    private static String linkedString20(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(21, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; prefix of sendObject's reflective failure message.
     */
    private static String linkedString21(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.context(22, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.context(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }


    /**
     * Holds one link result per cell, either a value or a LinkageError. There are 23 cells: cell 1
     * holds the bootstrap handle, and cells 0 and 2 to 22 hold the call sites for linkedString0 to
     * linkedString21.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins through compareAndSet; a thread that loses discards its candidate
         * and returns the stored entry, so all threads share one call site or one error per cell.
         */
        static CallSiteLinkage context(int cell, Object value, LinkageError error) {
            CallSiteLinkage candidate = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, candidate);
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), requires the result to be a CallSite, and
         * requires its target type to equal args[2], the requested type. Errors pass through
         * unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result then
         * goes through an identity handle of the class in args[2], which converts the result to
         * that class or fails on a mismatch.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || 
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError: an existing LinkageError
         * cause is returned as is, and the later checks override the IncompatibleClassChangeError
         * default for access, method and field failures. The cause is kept, falling back to the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError) reflection.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) {
                result = new IllegalAccessError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(reflection.getMessage());
            }
            result.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so the linkedString helpers need no throws
         * clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    static {
        // Both arrays must exist before initStringTable runs, and the table must be filled before
        // any linkedString call below.
        decodedStrings = new String[decodedCacheSize];
        stringtable = new String[encryptedTableSize];
        PlayerHandles.initStringTable();

        Field foundPingField;
        // Both field lookups depend on PacketSender2 having found its handle class; when it has
        // not, pingField and nameField stay null and getPing and getKey use their fallbacks.
        if (PacketSender2.playerHandleClass != null) {
            final Class<?> handleClass = PacketSender2.playerHandleClass;
            final String[] names = new String[pingNamesLength];
            names[pingNamesSlot] = linkedString0(pingFieldNameIndex, pingFieldNameKey);
            // Searches the handle class for a field under the names in the array; here the array
            // holds one name.
            foundPingField = ReflectionHelper.findFirstField(handleClass, names);
        } else {
            foundPingField = null;
        }
        pingField = foundPingField;

        Field foundNameField;
        if (PacketSender2.playerHandleClass != null) {
            final Class<?> handleClass = PacketSender2.playerHandleClass;
            final String[] names = new String[nameNamesLength];
            names[nameNamesSlot] = linkedString1(nameFieldNameIndex & nameFieldNameMask, nameFieldNameKey);
            foundNameField = ReflectionHelper.findFirstField(handleClass, names);
        } else {
            foundNameField = null;
        }
        nameField = foundNameField;

        // Class lookup with an empty array of alternative names; senderAccessor and
        // sendMessageMethod are searched for only when this class exists.
        componentClass = ReflectUtils.findClass(linkedString2(componentClassNameIndex, componentClassNameKey), new String[componentClassAltCount]);
        if (componentClass != null) {
            senderAccessor = ReflectionHelper.findMethodOrNull(Player.class, linkedString3(accessorNameIndex, accessorNameKey ^ accessorNameMask), new Class[accessorParamCount]);
            final Class< ? > componentInterface = ReflectUtils.findClass(linkedString4(componentInterfaceNameIndex, componentInterfaceNameKey ^ componentInterfaceNameMask), new String[componentInterfaceAltCount]);
            // sendMessageMethod is found only when both classes exist, so sendObject's
            // BaseComponent path needs every one of these lookups to succeed.
            if (componentInterface != null) {
                final Class<?>[] parameters = new Class[sendMethodParamCount];
                parameters[sendMethodParamSlot] = componentInterface;
                sendMessageMethod = ReflectionHelper.findMethodOrNull(componentClass, linkedString5(sendMethodNameIndex, sendMethodNameKey ^ sendMethodNameMask), parameters);
            }
        }
        decodedClass = ReflectUtils.findClass(linkedString6(decodedClassNameIndex, decodedClassNameKey), new String[decodedClassAltCount]);
        final Class< ? > spigotPlayerInterface = ReflectUtils.findClass(linkedString7(spigotInterfaceNameIndex, spigotInterfaceNameKey ^ spigotInterfaceNameMask), new String[spigotInterfaceAltCount]);
        // The Spigot-style method is accepted only when its interface is a supertype of Player, so
        // invoking it on this.player in sendObject matches the receiver type.
        if (decodedClass != null && spigotPlayerInterface != null && spigotPlayerInterface.isAssignableFrom(Player.class)) {
            final Class<?>[] parameters = new Class[spigotSendParamCount];
            parameters[spigotSendParamSlot] = decodedClass;
            spigotSendMessageMethod = ReflectionHelper.findMethodOrNull(spigotPlayerInterface, linkedString8(spigotSendNameIndex, spigotSendNameKey), parameters);
        }
        // Assigned last, after all the reflective lookups have finished.
        commandMapKeyLow = new ConcurrentHashMap<Player, PlayerHandles>();
    }
}
