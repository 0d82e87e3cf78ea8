/*
 * Wraps one online Bukkit Player behind the PlayerSession interface, so the rest of the plugin can
 * message, title, kick, query and run commands for that player without touching the server API
 * directly. Most of its text (reflection names, log and error messages, locale fallbacks) is held
 * as Base64 ciphertext in packedIntB, which the static initializer fills before anything else
 * reads it. Each linkedStringN helper links a MutableCallSite through the bootstrap c to the
 * private decryptor a, caches the call site in CallSiteCache, and then calls it with a table index
 * and key. The static initializer then uses those strings to look up optional reflective members
 * (a protocol field, a locale field, two send methods), and send2 and getProtocolVersion pick
 * their path at run time by whichever members were found.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * One instance stands for one Player; instances are built only through the private constructor via
 * create, reached from of and cached. All the reflective members and string tables are static, so
 * they are shared by every instance and resolved once, when the class initializes.
 */
public class AntiBotSender implements PlayerSession {

    /**
     * The long and int statics below come in groups of index and key, sometimes with a mask: a
     * string is fetched by passing the index, ANDed with its IndexMask if it has one, and the key,
     * XORed with its KeyMask if it has one, to a linkedString helper. The index picks a slot in
     * packedIntB, and the key yields the DES key for that slot.
     */
    private static long reflectiveSendErrorKeyMask;
    private static int protocolErrorSuffixIndex;
    private static long localeFieldNameKey;
    private static int unsupportedPrefixIndex;
    private static long localeNoHandleKey;
    private static int toStringSuffix;
    private static long unsupportedTypeKeyMask;
    /**
     * Traced: 131072 is 2^17, and an int shift uses only the low five bits, so >>> 49 acts as >>>
     * 17 and gives 1, while << -49 acts as << 15, pushes the bit to position 32 and gives 0; the
     * value is 1, so bit 0 is set.
     */
    private static int packedIntA = (131072 >>> 49 | 131072 << -49) & ~0;
    private static long pluginChannelErrorKey;
    private static int pluginChannelErrorIndex;
    private static long sendMethodNameKey;
    private static int localeFieldNameIndex;
    private static int protocolFieldNameIndex;
    private static int handleClassNameIndexMask;
    private static long handleClassNameKey;
    private static int toStringPlayerIndexMask;
    private static long localeDefaultKey;
    private static long senderClassNameKeyMask;
    private static int localeDefaultIndex;
    private static long unsupportedPrefixKeyMask;
    private static int brandColorsFlag;
    private static long protocolErrorSuffixKeyMask;
    private static long senderErrorTypeKey;
    private static int nullTypeIndex;
    private static int reflectiveSendErrorIndex;
    private static int toStringPrefixIndexMask;
    private static long handleMethodNameKey;
    private static long senderClassNameKey;
    /**
     * Holds the locale Field found on AntiBotReflection.playerFieldClass, or null when that class
     * or field is absent; getLocale2 reads it from the player's handle object.
     */
    private static final Field cachedBytes;
    /**
     * Random per instance and part of equals and hashCode, so two AntiBotSender objects built for
     * the same Player are not equal unless their random UUIDs happen to match.
     */
    private final UUID packedLong64 = UUID.randomUUID();
    /**
     * The message-component class looked up at class load; it is the single parameter type used to
     * find sendMethod, and null means that path is off.
     */
    private static final Class<?> packedInt25;
    private static long localeNoHandleKeyMask;
    private static long toStringPlayerKey;
    private static long reflectiveSendErrorKey;
    private static int toStringPrefixIndex;
    private static int handleClassNameIndex;
    private static long protocolErrorPrefixKeyMask;
    private static int handleMethodNameIndex;
    private static int componentClassNameIndex;
    private static int localeNoHandleIndex;
    private static long localeProbeKeyMask;
    /**
     * Base64 ciphertext for each string index, written once by initStrings; a decodes and decrypts
     * a slot on demand.
     */
    private static String[] packedIntB;
    private static long componentClassNameKey;
    /**
     * Protocol version Field on the player handle class, or null; when null, getProtocolVersion
     * returns the fallback value without any reflection.
     */
    private static final Field protocolVersionField;
    private static long protocolFieldNameKey;
    /**
     * Created on the first getPacketSender call and reused afterwards.
     */
    private PacketSender cachedConfigSource;
    private static long messageComponentNameKey;
    /**
     * Any shift of 0 is 0, so this is 0 and its bit 0 is clear.
     */
    private static int encodedTable = 0 >>> 192 | 0 << ~192 + 1;
    private static long stringKeySeed;
    private static int protocolErrorPrefixIndex;
    private static long toStringPrefixKey;
    private static int legacyColorsFlag;
    private static long unsupportedTypeKey;
    private static long protocolErrorSuffixKey;
    private static int fetchInfoColorsFlag;
    private static int commandSlash;
    /**
     * Server used to find online players by exact name and to dispatch commands on the player's
     * behalf.
     */
    private final Server server;
    /**
     * Found on componentClass with the handle class as its only parameter; set only when both
     * classes resolve, and invoked on the handle object in send2.
     */
    private static Method componentSendMethod;
    private static long componentSendNameKey;
    private static long localeFieldNameKeyMask;
    private static int packedInt102;
    /**
     * Found on senderClass taking packedInt25; non-null only when both classes exist and
     * senderClass is a supertype of Player, which is what allows it to be invoked on the wrapped
     * Player.
     */
    private static Method sendMethod;
    private static int packedInt104b;
    private static int toStringPlayerIndex;
    private static int localeProbeIndex;
    private static long unsupportedPrefixKey;
    /**
     * Decrypted plaintext cache parallel to packedIntB; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * The wrapped Player; final and set once by the constructor, and nearly every instance method
     * delegates to it.
     */
    final Player encodedStrings;
    private static int titleColorsFlag;
    private static long senderErrorPrefixKey;
    private static int protocolVersion;
    /**
     * Traced: 2^29 >>> 93 acts as >>> 29 and gives 1; << -93 acts as << 3 and overflows to 0; the
     * value is 1.
     */
    private static int packedLong49 = 536870912 >>> 93 | 536870912 << -93;
    /**
     * Shared lookup from Player to instance that cached reads; a ConcurrentHashMap, so it can be
     * read while other threads write to it.
     */
    static final Map<Player, AntiBotSender> activeSenders;
    private static int componentSendNameIndex;
    private static long localeErrorKey;
    private static int componentColorsFlag;
    private static long messageComponentNameKeyMask;
    private static long nullTypeKey;
    private static int commandStart;
    /**
     * Evaluates to 0, so bit 0 is clear; isFlagged returns this bit when the live-player check
     * fails.
     */
    private static int flagD2 = (0 >>> 96 | 0 << ~96 + 1) & ~0;
    /**
     * Optional class found by name; when it is null, neither getHandleMethod nor
     * componentSendMethod is looked up.
     */
    private static final Class<?> componentClass;
    private static int subtitleColorsFlag;
    private static int commandSlashIndex;
    private static int protocolFieldNameIndexMask;
    private static int messageComponentNameIndex;
    private static int senderErrorPrefixIndex;
    private static int localeDefaultIndexMask;
    private static long localeProbeKey;
    private static long nullTypeKeyMask;
    /**
     * Player method that returns the handle object passed to componentSendMethod in send2.
     */
    private static Method getHandleMethod;
    private static int sendMethodNameIndex;
    private static int localeErrorIndex;
    private static long protocolErrorPrefixKey;
    private static int commandMinLength;
    private static int senderErrorPrefixIndexMask;
    private static int senderErrorTypeIndex;
    private static int componentSendNameIndexMask;
    private static int senderClassNameIndex;
    private static int sendMethodNameIndexMask;
    private static int unsupportedTypeIndex;

    static {
        // The locale group gets table indices 0, 1, 2 and 3. For example, localeDefaultIndex is
        // 2^30 >>> 158, which acts as >>> 30 and gives 1, while the left part overflows to 0;
        // localeNoHandleIndex reverses bit 30 to bit 1, giving 2; localeErrorIndex is 48 >>> 4,
        // which is 3.
        localeProbeIndex = 0 >>> 220 | 0 << -220;
        localeProbeKey = Long.reverse(362035406041993166L);
        localeProbeKeyMask = Long.reverse(-4323455642275676160L);
        localeDefaultIndex = (1073741824 >>> 158 | 1073741824 << -158) & ~0;
        // Traced: -1 >>> 28 gives 15 and -1 << 4 gives all bits but the low four, so the OR is -1
        // and ANDing an index with it changes nothing; Integer.reverse(-1) is also -1.
        localeDefaultIndexMask = (-1 >>> 60 | -1 << ~60 + 1) & ~0;
        localeDefaultKey = Long.reverse(-4537880988537106482L);
        localeNoHandleIndex = Integer.reverse(1073741824);
        localeNoHandleKey = Long.reverse(362035406041993166L);
        localeNoHandleKeyMask = Long.reverse(-4323455642275676160L);
        localeErrorIndex = 48 >>> 36 | 48 << -36;
        localeErrorKey = Long.reverse(-4537880988537106482L);
        // Every colors flag set here evaluates to 1. For example, Integer.reverse(MIN_VALUE) moves
        // bit 31 to bit 0, and 2^19 >>> 19 is 1 with the left part overflowing to 0, so each flag
        // != 0 test below is true.
        componentColorsFlag = Integer.reverse(Integer.MIN_VALUE);
        legacyColorsFlag = 524288 >>> 19 | 524288 << ~19 + 1;
        reflectiveSendErrorIndex = Integer.reverse(536870912);
        reflectiveSendErrorKey = Long.reverse(362035406041993166L);
        reflectiveSendErrorKeyMask = Long.reverse(-4323455642275676160L);
        unsupportedPrefixIndex = 640 >>> 167 | 640 << ~167 + 1;
        unsupportedPrefixKey = Long.reverse(362035406041993166L);
        unsupportedPrefixKeyMask = Long.reverse(-4323455642275676160L);
        unsupportedTypeIndex = 12288 >>> 139 | 12288 << ~139 + 1;
        unsupportedTypeKey = Long.reverse(362035406041993166L);
        unsupportedTypeKeyMask = Long.reverse(-4323455642275676160L);
        brandColorsFlag = 4194304 >>> 246 | 4194304 << ~246 + 1;
        fetchInfoColorsFlag = Integer.reverse(Integer.MIN_VALUE);
        // protocolVersion, packedInt102 and packedInt104b all evaluate to 0, the value
        // getProtocolVersion returns on each fallback path.
        protocolVersion = (0 >>> 1 | 0 << ~1 + 1) & ~0;
        packedInt102 = (0 >>> 79 | 0 << -79) & ~0;
        protocolErrorPrefixIndex = Integer.reverse(-536870912);
        protocolErrorPrefixKey = Long.reverse(362035406041993166L);
        protocolErrorPrefixKeyMask = Long.reverse(-4323455642275676160L);
        protocolErrorSuffixIndex = (134217728 >>> 56 | 134217728 << ~56 + 1) & ~0;
        protocolErrorSuffixKey = Long.reverse(362035406041993166L);
        protocolErrorSuffixKeyMask = Long.reverse(-4323455642275676160L);
        packedInt104b = Integer.reverse(0);
        pluginChannelErrorIndex = Integer.reverse(-1879048192);
        pluginChannelErrorKey = Long.reverse(-4537880988537106482L);
        // Traced: commandMinLength is 128 >>> 6 = 2, commandSlashIndex is 0, commandSlash is
        // 192512 >>> 12 = 47, and commandStart is Integer.reverse(MIN_VALUE) = 1; setLanguage uses
        // all four.
        commandMinLength = (128 >>> 102 | 128 << ~102 + 1) & ~0;
        commandSlashIndex = (0 >>> 34 | 0 << -34) & ~0;
        commandSlash = 192512 >>> 12 | 192512 << -12;
        commandStart = Integer.reverse(Integer.MIN_VALUE);
        titleColorsFlag = 131072 >>> 177 | 131072 << -177;
        subtitleColorsFlag = 131072 >>> 209 | 131072 << -209;
        // Traced: 1280 >>> 231 acts as >>> 7 and gives 10, and 369098752 >>> 217 acts as >>> 25
        // and gives 11, so toString reads table slots 10 and 11.
        toStringPrefixIndex = (1280 >>> 231 | 1280 << -231) & ~0;
        toStringPrefixIndexMask = Integer.reverse(-1);
        toStringPrefixKey = Long.reverse(-4537880988537106482L);
        toStringPlayerIndex = 369098752 >>> 217 | 369098752 << -217;
        toStringPlayerIndexMask = Integer.reverse(-1);
        toStringPlayerKey = Long.reverse(-4537880988537106482L);
        toStringSuffix = Integer.reverse(-1107296256);
        senderErrorPrefixIndex = Integer.reverse(805306368);
        senderErrorPrefixIndexMask = -1 >>> 23 | -1 << -23;
        senderErrorPrefixKey = Long.reverse(-4537880988537106482L);
        senderErrorTypeIndex = (1664 >>> 39 | 1664 << -39) & ~0;
        senderErrorTypeKey = Long.reverse(-4537880988537106482L);
        nullTypeIndex = -1073741823 >>> 61 | -1073741823 << ~61 + 1;
        nullTypeKey = Long.reverse(362035406041993166L);
        nullTypeKeyMask = Long.reverse(-4323455642275676160L);
        protocolFieldNameIndex = Integer.reverse(-268435456);
        protocolFieldNameIndexMask = Integer.reverse(-1);
        protocolFieldNameKey = Long.reverse(-4537880988537106482L);
        localeFieldNameIndex = Integer.reverse(134217728);
        localeFieldNameKey = Long.reverse(362035406041993166L);
        localeFieldNameKeyMask = Long.reverse(-4323455642275676160L);
        componentClassNameIndex = 68 >>> 66 | 68 << ~66 + 1;
        componentClassNameKey = Long.reverse(-4537880988537106482L);
        handleMethodNameIndex = Integer.reverse(1207959552);
        handleMethodNameKey = Long.reverse(-4537880988537106482L);
        handleClassNameIndex = (-1073741820 >>> 94 | -1073741820 << -94) & ~0;
        handleClassNameIndexMask = Integer.reverse(-1);
        handleClassNameKey = Long.reverse(-4537880988537106482L);
        componentSendNameIndex = Integer.reverse(671088640);
        componentSendNameIndexMask = (-1 >>> 233 | -1 << ~233 + 1) & ~0;
        componentSendNameKey = Long.reverse(-4537880988537106482L);
        messageComponentNameIndex = Integer.reverse(-1476395008);
        messageComponentNameKey = Long.reverse(362035406041993166L);
        messageComponentNameKeyMask = Long.reverse(-4323455642275676160L);
        senderClassNameIndex = (22528 >>> 170 | 22528 << -170) & ~0;
        senderClassNameKey = Long.reverse(362035406041993166L);
        senderClassNameKeyMask = Long.reverse(-4323455642275676160L);
        sendMethodNameIndex = Integer.reverse(-402653184);
        sendMethodNameIndexMask = Integer.reverse(-1);
        sendMethodNameKey = Long.reverse(-4537880988537106482L);
        // Both arrays have 24 slots, so every index passed to a must be between 0 and 23, or a
        // throws ArrayIndexOutOfBoundsException.
        decryptedStrings = new String[24];
        packedIntB = new String[24];
        // Must run before the first linkedString call below, because a decrypts from packedIntB;
        // with an empty slot, Base64 decoding would fail on a null argument.
        initStrings();

        Field protocolField;
        // The protocol field lookup needs the handle class from AntiBotReflection; without it the
        // field stays null, and getProtocolVersion falls back to 0.
        if (AntiBotReflection.playerFieldClass != null) {
            Class<?> handleType = AntiBotReflection.playerFieldClass;
            // The index is 15, from reversing the bits of 0xF0000000, and the mask of -1 keeps it
            // unchanged.
            protocolField = MethodLookup.findField(handleType, new String[]{
                    linkedString0(protocolFieldNameIndex & protocolFieldNameIndexMask, protocolFieldNameKey)});
        } else {
            protocolField = null;
        }
        // Assigned exactly once, through the local variable, because the field is static final.
        protocolVersionField = protocolField;

        Field localeField;
        if (AntiBotReflection.playerFieldClass != null) {
            Class<?> handleType = AntiBotReflection.playerFieldClass;
            localeField = MethodLookup.findField(handleType, new String[]{
                    linkedString1(localeFieldNameIndex, localeFieldNameKey ^ localeFieldNameKeyMask)});
        } else {
            localeField = null;
        }
        cachedBytes = localeField;

        // The component path needs three resolved members, so each later lookup is nested under
        // the success of the one before it.
        componentClass = ClassFinder.findClass(linkedString2(componentClassNameIndex, componentClassNameKey), new String[0]);
        if (componentClass != null) {
            // The class name here is traced as index 17 (68 >>> 2, with the left part
            // overflowing), and the empty parameter array means a no-argument getter.
            getHandleMethod = MethodLookup.findMethod(Player.class, linkedString3(handleMethodNameIndex, handleMethodNameKey), new Class<?>[0]);
            Class<?> handleClass = ClassFinder.findClass(linkedString4(handleClassNameIndex & handleClassNameIndexMask, handleClassNameKey), new String[0]);
            if (handleClass != null) {
                // The handle class is the parameter type, so this finds a method on componentClass
                // that accepts the player handle.
                componentSendMethod = MethodLookup.findMethod(componentClass,
                        linkedString5(componentSendNameIndex & componentSendNameIndexMask, componentSendNameKey),
                        new Class<?>[]{handleClass});
            }
        }

        // The result also drives sendMethod; a null here disables the direct component path in
        // send2.
        packedInt25 = ClassFinder.findClass(linkedString6(messageComponentNameIndex, messageComponentNameKey ^ messageComponentNameKeyMask), new String[0]);
        Class<?> senderClass = ClassFinder.findClass(linkedString7(senderClassNameIndex, senderClassNameKey ^ senderClassNameKeyMask), new String[0]);
        // isAssignableFrom ensures the method found on senderClass can be invoked with a Player as
        // the receiver, which send2 does.
        if (packedInt25 != null && senderClass != null && senderClass.isAssignableFrom(Player.class)) {
            sendMethod = MethodLookup.findMethod(senderClass,
                    linkedString8(sendMethodNameIndex & sendMethodNameIndexMask, sendMethodNameKey),
                    new Class<?>[]{packedInt25});
        }

        // Created last in static initialization; no code before this point reads the map.
        activeSenders = new ConcurrentHashMap<>();
    }

    // Decrypts the table entry on first use and caches it; the bootstrap c looks this method up by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's key with two constants; the result supplies the eight DES key bytes,
        // so a different key for the same index gives different plaintext or a padding failure.
        long mixedKey = key ^ 0x23L ^ 0x4dda9e80c963feb8L;
        // There is no lock around this check, so two threads may both decrypt the same slot; each
        // writes the same plaintext, so the race only costs duplicate work.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The transformation and key factory names are assembled from byte arithmetic at
                // run time and passed to the JCE lookups.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (44 + 24), (byte) (57 + 12),
                        (byte) (22 + 61), 47, (byte) (58 + 9), (byte) (37 + 29), (byte) (64 + 3), (byte) (6 + 41),
                        (byte) (39 + 41), (byte) (50 + 25), (byte) (43 + 24), (byte) (82 + 1), (byte) (43 + 10),
                        (byte) (44 + 36), (byte) (27 + 70), 100, (byte) (73 + 27), (byte) (99 + 6), (byte) (2 + 108),
                        (byte) (41 + 62)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (13 + 56), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If either JCE lookup fails, the cause is dropped and a RuntimeException with a
                // masked message is thrown; nothing is cached, so the next call tries again.
                throw new RuntimeException(BootstrapTextsH.unmask("\u0481\u048e\u048d\u0450\u0490\u048c\u0487\u0490\u049b\u048a\u0457\u048a\u0498\u049f\u0495\u048f\u049d\u04a3\u045f\u07ed\u07cd\u07c7\u07ec\u07d0\u07fa\u07f4\u07e9\u07ee\u07eb\u07ce",
                        (byte) 35, 67));
            }
            // Splits mixedKey big-endian: byte 0 is bits 63 to 56, and byte i is taken by shifting
            // left 8·i bits and then right 56, so i = 1 yields bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the same index and key
            // always decrypt to the same string.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding runs before decryption, and the plaintext is read as UTF-8; a wrong
            // key usually surfaces as BadPaddingException, which propagates from this method.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(packedIntB[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * brandColorsFlag is 1, so the text is always formatted with the flag set before MessageSender
     * sends it to the player.
     */
    @Override
    public void setBrand(String s) {
        MessageSender.get().send(encodedStrings, ChatComponents.format(s, brandColorsFlag != 0));
    }

    /**
     * With the traced constants packedIntA is 1 and encodedTable is 0, so this returns true
     * exactly when sendMethod was resolved, and false otherwise.
     */
    public static boolean hasCompatFlag() {
        if (sendMethod != null) {
            return (packedIntA & 1) != 0;
        } else {
            return (encodedTable & 1) != 0;
        }
    }

    /**
     * Looks the player up again by exact name and compares the result with the wrapped object, so
     * it checks whether the wrapped Player is the one currently online under that name;
     * packedLong49 gives true in that case and flagD2 gives false otherwise.
     */
    @Override
    public boolean isFlagged() {
        Player player = server.getPlayerExact(encodedStrings.getName());
        if (player != null && player.equals(encodedStrings)) {
            return (packedLong49 & 1) != 0;
        }
        return (flagD2 & 1) != 0;
    }

    /**
     * Bukkit's Player.chat makes the player send s as if they had typed it, so s goes out as chat
     * or as a command.
     */
    @Override
    public void kick(String s) {
        encodedStrings.chat(s);
    }

    @Override
    public String getName() {
        return encodedStrings.getName();
    }

    /**
     * Returns the display name, which may differ from the account name returned by getName.
     */
    @Override
    public String getName3() {
        return encodedStrings.getDisplayName();
    }

    /**
     * The cast is unchecked, so asking for a T other than a Player supertype fails with
     * ClassCastException at the caller.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T isEnabled2() {
        return (T) encodedStrings;
    }

    /**
     * Each of the three fallbacks evaluates to 0: the field is missing, the handle is null, or the
     * reflective read fails.
     */
    @Override
    public int getProtocolVersion() {
        if (protocolVersionField == null) {
            return protocolVersion;
        }

        // The field belongs to the handle class, so it must be read from the handle object, not
        // from the Bukkit Player.
        Object playerObject = AntiBotReflection.invokePlayerMethod(encodedStrings);
        if (playerObject == null) {
            return packedInt102;
        }

        try {
            // The (int) cast unboxes an Integer; any other type or an access failure is caught
            // below.
            return (int) protocolVersionField.get(playerObject);
        } catch (Exception e) {
            // Logs with this object's toString between two table strings, keeping the exception,
            // and then returns the fallback instead of propagating.
            ConsoleLogger.error(linkedString9(protocolErrorPrefixIndex, protocolErrorPrefixKey ^ protocolErrorPrefixKeyMask) + this
                    + linkedString10(protocolErrorSuffixIndex, protocolErrorSuffixKey ^ protocolErrorSuffixKeyMask), e);
            return packedInt104b;
        }
    }

    /**
     * Requires the exact same runtime class, not a subclass, and compares both the random UUID and
     * the wrapped player, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && getClass() == o.getClass()) {
            final AntiBotSender that = (AntiBotSender) o;
            return Objects.equals(this.packedLong64, that.packedLong64)
                    && Objects.equals(this.encodedStrings, that.encodedStrings);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return encodedStrings.hasPermission(permission);
    }

    /**
     * Built from table slots 10 and 11 around the UUID and the player, plus one closing char whose
     * code is the bit reversal of toStringSuffix.
     */
    @Override
    public String toString() {
        return linkedString11(toStringPrefixIndex & toStringPrefixIndexMask, toStringPrefixKey) + packedLong64
                + linkedString12(toStringPlayerIndex & toStringPlayerIndexMask, toStringPlayerKey) + encodedStrings
                + (char) toStringSuffix;
    }

    /**
     * Returns null when a String name matches no online player, and throws for any other type,
     * including null.
     */
    public static AntiBotSender of(Server server, Object sender) {
        if (sender instanceof String) {
            // Locale.ENGLISH keeps the lowercasing the same on servers with any default locale,
            // such as Turkish, where the dotted and dotless i would otherwise differ.
            final String name = ((String) sender).toLowerCase(Locale.ENGLISH);
            final Player player = server.getPlayerExact(name);
            if (player == null) {
                return null;
            } else {
                // Both accepted input types end in cached, so a player already in activeSenders
                // gets the stored instance.
                return cached(server, player);
            }
        } else if (sender instanceof Player) {
            return cached(server, (Player) sender);
        }

        // Names the rejected value and its canonical class name, or a table string in place of the
        // class name when the sender is null.
        throw new IllegalArgumentException(linkedString13(senderErrorPrefixIndex & senderErrorPrefixIndexMask, senderErrorPrefixKey) + sender
                + linkedString14(senderErrorTypeIndex, senderErrorTypeKey)
                + (sender != null ? sender.getClass().getCanonicalName() : linkedString15(nullTypeIndex, nullTypeKey ^ nullTypeKeyMask)));
    }

    /**
     * Builds a new instance every time and does not add it to activeSenders.
     */
    static AntiBotSender create(final Server server, final Player player) {
        return new AntiBotSender(player, server);
    }

    /**
     * Only a String channel is accepted; anything else, including null, throws before any message
     * is sent.
     */
    @Override
    public void sendPluginMessage(BotPlugin<?> botPlugin, ChannelMode mode, Object channelObject, byte[] message) {
        if (!(channelObject instanceof String)) {
            throw new IllegalArgumentException(linkedString16(pluginChannelErrorIndex, pluginChannelErrorKey));
        }
        // Assumes botPlugin.getPlugin() returns a Bukkit Plugin; any other type fails here with
        // ClassCastException.
        encodedStrings.sendPluginMessage(((Plugin) botPlugin.getPlugin()), (String) channelObject, message);
    }

    @Override
    public UUID getUniqueId() {
        return encodedStrings.getUniqueId();
    }

    // Bootstrap for the linked strings; looked up by the name "c" in linkedHandle.
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        // Called with the lookup, site name and site type; the name appears only in the failure
        // message below.
        try {
            // Binds the static method a with the descriptor string from MessageDecryptor, then
            // adapts it with asType to the requested type, so CallSiteCache.createSite's
            // target-type check passes.
            return new MutableCallSite(lookup.findStatic(AntiBotSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecryptor.unmask("\u046a\u048c\u048e\u046e\u0492\u04b1\u04a9\u04bf\u04ab\u047a\u04b8\u04ae\u04bc\u04b6\u047f\u04a4\u04c6\u04c5\u04bd\u04c3\u04bd\u0492", (byte) 47, 67), AntiBotSender.class.getClassLoader())
            ).asType(type));
        } catch (final Exception ex) {
            // Any lookup failure, such as a missing method or a bad descriptor, becomes a
            // RuntimeException naming the site and type, with the original exception as the cause.
            throw new RuntimeException(ErrorMessageDecoder.decode("\u0140\u014d\u014c\u010f\u014f\u014b\u0146\u014f\u015a\u0149\u0116\u0149\u0157\u015e\u0154\u014e\u015c\u0162\u011e\u04ac\u048c\u0486\u04ab\u048f\u04b9\u04b3\u04a8\u04ad\u04aa\u048d\u0135", (byte) 47, 65) + name + MessageDecryptor.restore("\u0525", (byte) 47, 70) + type.toString(), ex);
        }
    }

    /**
     * Synchronized on the class, so concurrent callers serialize here; when the map has no entry
     * for the player, the result is a new object that create does not store.
     */
    private static synchronized AntiBotSender cached(final Server server, final Player player) {
        final AntiBotSender cached = activeSenders.get(player);
        if (cached != null) {
            return cached;
        }
        return create(server, player);
    }

    /**
     * Delegates to the PacketDispatcher singleton, which acts on the wrapped player.
     */
    @Override
    public void disconnect() {
        PacketDispatcher.get().disconnect(encodedStrings);
    }

    @Override
    @Nullable
    public InetSocketAddress getSocketAddress() {
        return encodedStrings.getAddress();
    }

    /**
     * Uses the same two fields as equals, so equal objects always hash the same.
     */
    @Override
    public int hashCode() {
        return Objects.hash(packedLong64, encodedStrings);
    }

    /**
     * The title and subtitle are each formatted with a flag that evaluates to 1; the three timing
     * values pass through unchanged.
     */
    @Override
    public void connect(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        PacketDispatcher.get().sendTitle(encodedStrings,
                ChatComponents.format(title, titleColorsFlag != 0),
                ChatComponents.format(subtitle, subtitleColorsFlag != 0),
                fadeIn, stay, fadeOut
        );
    }

    @Override
    public void send2(Object body) {
        // For plain text, the sendMethod path is tried first, converting the string through
        // ChatText.deserialize2; the legacy sendMessage path is used only when sendMethod is
        // absent.
        if (body instanceof String) {
            if (sendMethod != null) {
                // tryInvoke receives the Player as the receiver, which the assignability check in
                // the static block allows.
                MethodLookup.tryInvoke(sendMethod, encodedStrings, new Object[]{ChatText.deserialize2((String) body, componentColorsFlag != 0)});
            } else {
                encodedStrings.sendMessage(ChatComponents.format((String) body, legacyColorsFlag != 0));
            }
        } else if (sendMethod != null && body instanceof Component) {
            MethodLookup.tryInvoke(sendMethod, encodedStrings, new Object[]{body});
        } else if (componentClass != null && getHandleMethod != null && componentSendMethod != null && body instanceof BaseComponent) {
            try {
                // Gets the handle first, because componentSendMethod is an instance method of the
                // handle's class, not of Player.
                Object handle = getHandleMethod.invoke(encodedStrings, new Object[0]);
                componentSendMethod.invoke(handle, body);
            } catch (final ReflectiveOperationException ex) {
                // Reflective failures are rethrown unchecked, with a table string and the player
                // name in the message.
                throw new RuntimeException(linkedString19(reflectiveSendErrorIndex, reflectiveSendErrorKey ^ reflectiveSendErrorKeyMask) + getName(), ex);
            }
        } else {
            // Unsupported types end here; a null body also lands here, and body.getClass() then
            // throws NullPointerException while the message is built.
            throw new IllegalArgumentException(linkedString17(unsupportedPrefixIndex, unsupportedPrefixKey ^ unsupportedPrefixKeyMask) + body
                    + linkedString18(unsupportedTypeIndex, unsupportedTypeKey ^ unsupportedTypeKeyMask) + body.getClass().getCanonicalName());
        }
    }

    @Override
    public void setLanguage(String lang) {
        // With the traced values this is length >= 2 and char 0 == 47, which strips one char: a
        // two-char input that starts with code 47 keeps its second char, while a one-char input is
        // never stripped.
        if (lang.length() >= commandMinLength && lang.charAt(commandSlashIndex) == commandSlash) {
            lang = lang.substring(commandStart);
        }
        // The player is the command sender, so the server runs the command with that player's
        // permissions.
        server.dispatchCommand(encodedStrings, lang);
    }

    @Override
    public void setDisplayName(String displayName) {
        encodedStrings.setDisplayName(displayName);
    }

    // Fills the encrypted string table; the loop only ever reaches the first case.
    private static void initStrings() {
        try {
            // This seed is XORed with the same constant that a uses, giving the key for the cipher
            // set up here.
            stringKeySeed = 8355018130538127520L;

            long xk = stringKeySeed ^ 0x4dda9e80c963feb8L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(50 + 18),(byte)(48 + 21),(byte)(51 + 32),(byte)(15 + 32),(byte)(4 + 63),(byte)(35 + 31),(byte)(52 + 15),47,(byte)(69 + 11),(byte)(30 + 45),(byte)(37 + 30),(byte)(8 + 75),(byte)(25 + 28),(byte)(54 + 26),(byte)(22 + 75),(byte)(10 + 90),100,(byte)(87 + 18),(byte)(74 + 36),(byte)(36 + 67)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte)(8 + 61), 83}, StandardCharsets.UTF_8));

            // Same big-endian split as in a: for i8 = 0 the shift left is zero, so byte 0 holds
            // the top eight bits.
            byte[] keyB = new byte[8];
            for (int i8 = 0; i8 < 8; i8++) {
                int nX = (int) ((xk << i8 * 8) >>> 56);
                keyB[i8] = (byte) nX;
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyB));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);

            // Initializes a decrypt-mode cipher; the table entries below are still Base64 strings
            // and are decrypted lazily, one index at a time, by a.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            int i4 = 1;

            for (int i5 = 0; i5 < i4; i5++) {
                switch (i5) {

                    case 0:
                        // Each slot is filled from a decoding helper given the same seed byte 18;
                        // slots 0 to 23 are all written, matching the 24-entry arrays.
                        packedIntB[0] = EncodedStrings09.decode("\u00f9\u010f\u00d9\u00d7\u00d2\u011e\u0110\u011e\u00f7\u0104\u0106\u00eb", (byte) 18, 65);
                        packedIntB[1] = BootstrapTextsF.unwrap("\u0524\u053a\u0504\u0502\u04fd\u0549\u053b\u0549\u0522\u052f\u0531\u0516", (byte) 18, 69);
                        packedIntB[2] = ArrayDecoder.unpack("\u00f9\u010f\u00d9\u00d7\u00d2\u011e\u0110\u011e\u00f7\u0104\u0106\u00eb", (byte) 18, 66);
                        packedIntB[3] = BootstrapTextsE.unwrap("\u0524\u053a\u0504\u0502\u04fd\u0549\u053b\u0549\u0522\u052f\u0531\u0516", (byte) 18, 69);
                        packedIntB[4] = StringDecoderC.unwrap("\u0505\u04ff\u0515\u0545\u0508\u0502\u0505\u0540\u0507\u051f\u051c\u0545\u0526\u050b\u0520\u0549\u0546\u054b\u052c\u0552\u053b\u050e\u0559\u052b\u0511\u0535\u0520\u0539\u0560\u051a\u051e\u051e\u055c\u055e\u056a\u0564\u0548\u0546\u054c\u055f\u0528\u055c\u0551\u0536", (byte) 18, 69);
                        packedIntB[5] = GuiTexts.unwrap("\u0521\u051f\u0500\u0538\u050a\u0509\u0520\u050d\u0520\u052f\u0531\u0542\u0513\u054a\u0512\u0528\u0530\u052c\u0517\u0527\u0511\u0537\u055e\u0527\u0538\u055d\u0519\u051e\u0542\u051a\u055a\u0544\u0559\u0532\u0543\u0539\u052a\u051e\u051f\u0568\u0547\u0567\u056f\u0536", (byte) 18, 69);
                        packedIntB[6] = EncodedStrings13.unwrap("\u0514\u0522\u0527\u0526\u0547\u0546\u0506\u053b\u0524\u051e\u053b\u0516", (byte) 18, 69);
                        packedIntB[7] = EncodedStrings06.unwrap("\u0506\u0526\u0540\u053e\u0537\u0549\u051e\u0527\u0546\u054e\u0520\u0510\u0552\u0547\u050d\u0520\u0543\u052a\u0559\u0512\u0514\u050e\u0530\u0546\u0533\u0550\u053d\u0534\u0523\u0543\u0535\u054e", (byte) 18, 69);
                        packedIntB[8] = BitDecoder.unwrap("\u053d\u0503\u0511\u0548\u053e\u0520\u0546\u0546\u0538\u0538\u0547\u0516", (byte) 18, 69);
                        packedIntB[9] = ErrorMessageDecoder.unwrap("\u053b\u0511\u051a\u0523\u051d\u053d\u0504\u0506\u053c\u050e\u053b\u050a\u051b\u0554\u0551\u0521\u0511\u0543\u054b\u0555\u0529\u0533\u055e\u054d\u052a\u053a\u0550\u053f\u052e\u055d\u051b\u052e\u0519\u0559\u0545\u053f\u0533\u0537\u055c\u055c\u052a\u0522\u0549\u0536", (byte) 18, 69);
                        packedIntB[10] = GuiTexts.restore("\u0516\u0545\u053e\u0509\u0526\u0528\u052c\u0536\u0522\u050d\u050d\u0540\u0546\u0525\u054b\u054e\u0511\u052c\u0541\u0530\u0513\u054f\u051a\u054a\u052f\u054e\u0562\u0533\u051c\u055f\u0550\u0556\u0521\u055b\u055f\u055f\u0536\u0542\u054b\u055f\u055d\u0564\u054d\u0536", (byte) 18, 70);
                        packedIntB[11] = AccountTexts.unscramble("\u042c\u0440\u041e\u0425\u0421\u046a\u0432\u0467\u046a\u041f\u0458\u0439\u046a\u042c\u0462\u0468\u0475\u046c\u0451\u0467\u0455\u0467\u043e\u043f", (byte) 18, 68);
                        packedIntB[12] = StringDecoderD2.unpack("\u00f6\u00f4\u00d5\u010d\u00df\u00de\u00f5\u00e2\u00f5\u0104\u0106\u0120\u0104\u00f2\u00f9\u011a\u0115\u0125\u00ed\u012e\u00ff\u0123\u010f\u010c\u0107\u0135\u0131\u0127\u0137\u00f6\u00f1\u012f\u0113\u0118\u013c\u0136\u012f\u011a\u0118\u0114\u010c\u0103\u0144\u010b", (byte) 18, 66);
                        packedIntB[13] = DescriptorTexts.restore("\u0514\u0522\u0527\u0526\u0547\u0546\u0506\u053b\u0524\u051e\u053b\u0516", (byte) 18, 70);
                        packedIntB[14] = StringCipher.restore("\u051c\u0520\u0506\u0508\u053f\u0544\u051b\u0546\u0544\u0538\u0519\u0516", (byte) 18, 70);
                        packedIntB[15] = ByteStringReader.unwrap("\u0502\u0539\u0505\u0548\u0540\u0520\u054e\u0529\u053e\u0527\u053b\u0516", (byte) 18, 69);
                        packedIntB[16] = BootstrapTextsC.unscramble("\u0433\u0424\u0438\u0453\u0424\u0457\u0469\u0468\u0441\u0466\u0468\u0433", (byte) 18, 68);
                        packedIntB[17] = EncodedStrings13.unscramble("\u0462\u042d\u0438\u0438\u0447\u0447\u0434\u0421\u042a\u043e\u0436\u0465\u043b\u044c\u044f\u046c\u045d\u0466\u044f\u0463\u044a\u0464\u0445\u0452\u047c\u0454\u0447\u046b\u045e\u0449\u0476\u0480\u047a\u045c\u045d\u0476\u047e\u0458\u0477\u045d\u0489\u046b\u045a\u0453", (byte) 18, 68);
                        packedIntB[18] = ChecksumDecoder.unwrap("\u0504\u0521\u0500\u0520\u053b\u051d\u0536\u050e\u0520\u0508\u0525\u0516", (byte) 18, 69);
                        packedIntB[19] = BootstrapTextsA.unpack("\u010e\u00fe\u00d0\u00d7\u0113\u011e\u0120\u00f1\u00ff\u00f0\u00ee\u00e4\u0118\u00f6\u00f7\u00e8\u012d\u0103\u0123\u0118\u010f\u011a\u0124\u011b\u00ec\u0112\u0101\u010e\u00f6\u0105\u0138\u0138\u012d\u0113\u010c\u013b\u0120\u00fa\u013a\u010d\u00fd\u012e\u0112\u0126\u0103\u0128\u0107\u0147\u014d\u0139\u014a\u0126\u013e\u014f\u0116\u0117", (byte) 18, 66);
                        packedIntB[20] = ErrorMessageDecoder.decode("\u00fb\u00ec\u00fa\u00d5\u0121\u011b\u0115\u00fc\u00e1\u00fb\u00f0\u00e2\u011e\u00f3\u0120\u0129\u00f7\u00e4\u00f8\u011f\u0107\u012f\u00f6\u00f7", (byte) 18, 65);
                        packedIntB[21] = DescriptorTexts.decode("\u00f4\u00d6\u010f\u0109\u00d8\u00f6\u0100\u011a\u00ee\u00f2\u010f\u00f0\u011b\u00e9\u00dc\u0109\u0100\u00ed\u0108\u0105\u0105\u0101\u00f0\u0107\u0125\u00ed\u0112\u0125\u0102\u011a\u010b\u0105\u010a\u013c\u013a\u0113\u013b\u0101\u013f\u0133\u010d\u0101\u00fc\u0135\u0101\u0108\u0113\u0145\u0109\u012b\u0129\u0129\u0124\u014f\u0116\u0117", (byte) 18, 65);
                        packedIntB[22] = BootstrapTextsA.unwrap("\u051f\u0501\u053a\u0534\u0503\u0521\u052b\u0545\u0519\u051d\u053a\u051b\u0546\u0514\u0507\u0534\u052b\u0518\u0533\u0530\u0530\u052b\u0529\u0529\u0550\u0539\u052e\u0563\u0551\u0551\u0540\u0546\u0535\u053d\u0541\u0568\u055e\u0565\u0537\u052e\u0537\u0539\u055b\u0530\u055d\u053e\u0530\u0561\u054f\u0538\u0567\u0562\u056e\u056a\u0541\u0542", (byte) 18, 69);
                        packedIntB[23] = CipherStringDecryptor.unscramble("\u0443\u0434\u0442\u041d\u0469\u0463\u045d\u0444\u0429\u0443\u0438\u042a\u0466\u043b\u0468\u0471\u043f\u042c\u0440\u0467\u044f\u0477\u043e\u043f", (byte) 18, 68);
                        break;
                    case 1:
                        packedIntB[0] = BootstrapTextsH.unpack("\u00db\u00d4\u00ea\u010f\u0101\u00ee\u0115\u0101\u00f2\u011c\u011e\u0103\u0127\u0114\u0105\u0116\u00fc\u010a\u0105\u011a\u0103\u00f9\u00f6\u00f7", (byte) 18, 66);
                        packedIntB[1] = BootstrapTextsB.unwrap("\u053a\u0516\u0513\u0515\u0519\u050a\u050c\u054f\u050e\u050e\u050e\u0510\u054f\u052a\u050e\u0514\u0525\u0525\u0516\u0518\u0513\u0524\u0521\u0522", (byte) 18, 69);
                        packedIntB[2] = CipherStringDecryptor.unpack("\u00da\u00f6\u00e7\u0116\u00dd\u0122\u00ec\u00ed\u0122\u00f1\u00fc\u011a\u00f6\u00f9\u011d\u00fb\u012a\u00fe\u012a\u0119\u00f9\u00f9\u00f6\u00f7", (byte) 18, 66);
                        packedIntB[3] = StringDecoderD2.decode("\u00ea\u010c\u00dd\u00d5\u011b\u00e9\u00eb\u00f9\u00f0\u010e\u0121\u00f5\u0104\u00f5\u00e7\u0126\u00fc\u0116\u00e4\u011d\u0100\u011f\u00f6\u00f7", (byte) 18, 65);
                        packedIntB[4] = MessageStringDC.unscramble("\u0422\u041c\u0432\u0462\u0425\u041f\u0422\u045d\u0424\u043c\u0439\u0462\u0443\u0428\u043d\u0466\u0463\u0468\u0449\u046f\u0458\u042b\u0476\u0448\u042e\u0452\u043d\u0456\u047d\u0437\u043b\u043b\u043a\u043b\u0480\u0472\u043a\u0488\u0474\u045d\u047d\u0480\u0445\u0453", (byte) 18, 68);
                        packedIntB[5] = StringDecoderC.restore("\u0521\u051f\u0500\u0538\u050a\u0509\u0520\u050d\u0520\u052f\u0531\u0542\u0513\u054a\u0512\u0528\u0530\u052c\u0517\u0527\u0511\u0537\u055e\u0527\u0538\u055d\u0519\u051e\u0542\u051a\u055a\u0544\u0537\u0535\u0555\u0557\u054a\u056c\u055e\u0520\u0543\u054c\u0530\u0536", (byte) 18, 70);
                        packedIntB[6] = BootstrapTextsB.restore("\u0532\u0530\u0512\u0515\u0508\u0546\u054e\u050b\u050e\u052f\u0529\u0516", (byte) 18, 70);
                        packedIntB[7] = ByteStringReader.unmask("\u0423\u0443\u045d\u045b\u0454\u0466\u043b\u0444\u0463\u046b\u043d\u042d\u046f\u0464\u042a\u043d\u0460\u0447\u0476\u042f\u0431\u0438\u0452\u0468\u0478\u044c\u0459\u0460\u046e\u043e\u044d\u0476", (byte) 18, 67);
                        packedIntB[8] = TextDecoder.unscramble("\u0453\u0443\u045b\u0438\u0451\u0459\u0434\u0453\u046c\u0438\u0458\u0433", (byte) 18, 68);
                        packedIntB[9] = DescriptorDecoder.restore("\u053b\u0511\u051a\u0523\u051d\u053d\u0504\u0506\u053c\u050e\u053b\u050a\u051b\u0554\u0551\u0521\u0511\u0543\u054b\u0555\u0529\u0533\u055e\u054d\u052a\u053a\u0550\u053f\u052e\u055d\u051b\u052e\u0554\u0522\u0553\u055e\u0564\u056c\u0548\u0536\u0563\u056b\u0539\u0536", (byte) 18, 70);
                        packedIntB[10] = MessageDecryptor.unmask("\u0433\u0462\u045b\u0426\u0443\u0445\u0449\u0453\u043f\u042a\u042a\u045d\u0463\u0442\u0468\u046b\u042e\u0449\u045e\u044d\u0430\u046c\u0437\u0467\u044c\u046b\u047f\u0450\u0439\u047c\u046d\u0473\u0444\u0466\u043d\u0465\u047c\u043f\u0452\u0465\u045a\u044a\u0461\u0466\u0467\u0467\u0467\u0481\u0494\u0489\u048a\u0469\u0456\u0461\u045e\u045f", (byte) 18, 67);
                        packedIntB[11] = EncodedStrings03.restore("\u050f\u0523\u0501\u0508\u0504\u054d\u0515\u054a\u054d\u0502\u053e\u0553\u050b\u0535\u0530\u0548\u0542\u0536\u0535\u0537\u0554\u0524\u0521\u0522", (byte) 18, 70);
                        packedIntB[12] = BitDecoder.unwrap("\u0521\u051f\u0500\u0538\u050a\u0509\u0520\u050d\u0520\u052f\u0531\u054b\u052f\u051d\u0524\u0545\u0540\u0550\u0518\u0559\u052a\u054e\u053a\u0537\u0532\u0560\u055c\u0552\u0562\u0521\u051c\u055a\u0558\u053d\u051b\u053c\u0561\u0559\u053d\u054d\u052f\u055b\u055b\u0536", (byte) 18, 69);
                        packedIntB[13] = BootstrapTextsF.unpack("\u0108\u00d6\u00e6\u0108\u011d\u0100\u0113\u00f7\u0121\u00e3\u0110\u00eb", (byte) 18, 66);
                        packedIntB[14] = MessageStringDC.unmask("\u045d\u0446\u045c\u0426\u0452\u0429\u0439\u044a\u0422\u043f\u0458\u0433", (byte) 18, 67);
                        packedIntB[15] = CipherStringDecryptor.unscramble("\u0457\u0432\u0465\u045c\u0441\u0434\u0452\u0445\u0462\u0437\u044e\u0433", (byte) 18, 68);
                        packedIntB[16] = ChecksumDecoder.decode("\u00f0\u0111\u00e8\u011d\u0110\u011a\u00ff\u0122\u00da\u00e3\u00dd\u00fd\u00e3\u0115\u00e1\u00f5\u00f7\u00ff\u0117\u0100\u012c\u00f9\u00f6\u00f7", (byte) 18, 65);
                        packedIntB[17] = BootstrapTextsB.decode("\u011a\u00e5\u00f0\u00f0\u00ff\u00ff\u00ec\u00d9\u00e2\u00f6\u00ee\u011d\u00f3\u0104\u0107\u0124\u0115\u011e\u0107\u011b\u0102\u011c\u00fd\u010a\u0134\u010c\u00ff\u0123\u0116\u0101\u012e\u0138\u013d\u0135\u010d\u0127\u010c\u0133\u0134\u00fa\u012d\u011c\u0104\u0105\u0127\u0139\u011e\u014c\u0123\u0109\u012c\u011e\u0139\u0129\u0116\u0117", (byte) 18, 65);
                        packedIntB[18] = BootstrapTextsC.unpack("\u0115\u00e7\u00e9\u00d1\u010f\u00d3\u0116\u0102\u0100\u00d7\u00f6\u011b\u0101\u0118\u00e7\u00e6\u00f9\u010e\u0126\u00eb\u0121\u00f9\u00f6\u00f7", (byte) 18, 66);
                        packedIntB[19] = ByteStringReader.restore("\u0539\u0529\u04fb\u0502\u053e\u0549\u054b\u051c\u052a\u051b\u0519\u050f\u0543\u0521\u0522\u0513\u0558\u052e\u054e\u0543\u053a\u0545\u054f\u0546\u0517\u053d\u052c\u0539\u0521\u0530\u0563\u0563\u0558\u053e\u0537\u0566\u054b\u0525\u0565\u0538\u0528\u0559\u0540\u056a\u0548\u054d\u0541\u056e\u056f\u0566\u0575\u0576\u0574\u054a\u057a\u0573\u0579\u053f\u0562\u055f\u0560\u054e\u055f\u0576", (byte) 18, 70);
                        packedIntB[20] = GuiTexts.unscramble("\u0443\u0434\u0442\u041d\u0469\u0463\u045d\u0444\u0429\u0443\u0439\u0448\u046e\u0469\u0431\u0471\u0466\u043d\u0430\u0431\u0460\u0451\u043e\u043f", (byte) 18, 68);
                        packedIntB[21] = CipherStringDecryptor.restore("\u051f\u0501\u053a\u0534\u0503\u0521\u052b\u0545\u0519\u051d\u053a\u051b\u0546\u0514\u0507\u0534\u052b\u0518\u0533\u0530\u0530\u052c\u051b\u0532\u0550\u0518\u053d\u0550\u052d\u0545\u0536\u0530\u0535\u0567\u0565\u053e\u0566\u052c\u056a\u055e\u0538\u052c\u0531\u0570\u0571\u056e\u0568\u0564\u0540\u054b\u054f\u054e\u0557\u056a\u0541\u0542", (byte) 18, 70);
                        packedIntB[22] = EncodedStrings03.decode("\u00f4\u00d6\u010f\u0109\u00d8\u00f6\u0100\u011a\u00ee\u00f2\u010f\u00f0\u011b\u00e9\u00dc\u0109\u0100\u00ed\u0108\u0105\u0105\u0100\u00fe\u00fe\u0125\u010e\u0103\u0138\u0126\u0126\u0115\u011b\u010a\u0112\u0116\u013d\u0133\u013a\u010c\u0103\u010c\u010e\u0132\u0116\u013c\u0124\u0133\u013f\u0117\u0142\u010e\u013a\u0128\u013b\u012d\u0154\u013c\u0141\u0146\u012f\u0117\u0135\u0136\u0118", (byte) 18, 65);
                        packedIntB[23] = CipherStringDecryptor.unpack("\u00fb\u00ec\u00fa\u00d5\u0121\u011b\u0115\u00fc\u00e1\u00fb\u00ef\u00e7\u0100\u00db\u00ea\u00e6\u0125\u00e3\u00f6\u0126\u00ea\u00f9\u00f6\u00f7", (byte) 18, 66);
                        break;
                    case 2:
                        packedIntB[0] = EncodedStrings09.unwrap("\u0548\u0531\u0549\u0538\u0517\u04fe\u054b\u0520\u053d\u054a\u0527\u0511\u0533\u053f\u0545\u052d\u0509\u0551\u0524\u054d\u0549\u0558\u0538\u0510\u0540\u054a\u0532\u0557\u055b\u053d\u0546\u0524", (byte) 18, 69);
                        break;
                    case 4:
                        packedIntB[0] = DescriptorDecryptor.unwrap("\u0533\u053c\u0516\u0523\u0506\u0538\u0518\u0536\u0545\u050c\u053b\u0516", (byte) 18, 69);
                        break;
                }
            }
        } catch (final Throwable ex) {
            // Rethrows the original throwable unchanged, even a checked one; because this runs
            // inside a static initializer, the JVM wraps it in ExceptionInInitializerError and the
            // class becomes unusable.
            throw rethrow(ex);
        }
    }

    @Override
    public String getLocale2() {
        // The result is discarded.
        linkedString20(localeProbeIndex, localeProbeKey ^ localeProbeKeyMask);

        // With no locale field, slot 1 is returned; if the handle is null, slot 2 is returned, and
        // if the read throws, slot 3 is returned.
        if (cachedBytes == null) {
            return linkedString21(localeDefaultIndex & localeDefaultIndexMask, localeDefaultKey);
        }
        // The locale is read from the handle object, like the protocol version, and a null handle
        // takes the slot 2 fallback.
        Object handle = AntiBotReflection.invokePlayerMethod(encodedStrings);
        if (handle == null) {
            return linkedString22(localeNoHandleIndex, localeNoHandleKey ^ localeNoHandleKeyMask);
        }
        try {
            // The String cast is checked; a non-String value throws ClassCastException, which the
            // catch below turns into the fallback.
            return (String) cachedBytes.get(handle);
        } catch (final Exception ex) {
            // Failures are not logged here, unlike in getProtocolVersion; the caller just gets the
            // table fallback.
            return linkedString23(localeErrorIndex, localeErrorKey);
        }
    }

    /**
     * The message is formatted with a flag that evaluates to 1, and the future from
     * AntiBotCore.kickPlayerAsync is returned unchanged for the caller to wait on.
     */
    @Override
    public CompletableFuture<Void> fetchInfo(String m) {
        return AntiBotCore.kickPlayerAsync(encodedStrings, ChatComponents.format(m, fetchInfoColorsFlag != 0));
    }

    @Override
    public PacketSender getPacketSender() {
        // There is no locking, so two threads making the first call at the same time may each
        // build a PacketSenderImpl, and the later assignment stays.
        if (cachedConfigSource == null) {
            cachedConfigSource = new PacketSenderImpl(this);
        }
        return cachedConfigSource;
    }

    /**
     * Throws any Throwable without declaring it, because the generic cast erases T; the
     * RuntimeException return type only lets callers write throw rethrow(ex), and the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves call-site cell 0 once and then invokes its target with (n, l), which reaches a(n,
     * l); n is the packedIntB slot and is not tied to the cell number.
     */
    private static String linkedString0(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                // The MutableCallSite is built by calling the bootstrap handle with a fresh
                // lookup, a site name and the (int, long) to String type.
                cell = CallSiteCache.keep(0, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                // A failed link is stored as the cell's error, so every later call throws the same
                // LinkageError without retrying.
                cell = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which stringSiteType
            // ensures and createSite checks.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // Passes through any throwable from a, including checked crypto exceptions, without
            // wrapping it.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap method c, shared by every linkedString helper; it is
     * resolved once, and lookup failures are stored as LinkageErrors.
     */
    private static MethodHandle linkedHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                // c is private, but MethodHandles.lookup() here has full access to this class.
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotSender.class, "c", AntiBotSender.bootstrapType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(1, null, linkageError);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Converts the reflective failure with failure, so the cell can store a
                // LinkageError like the other branch.
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches c's parameters exactly: the lookup, the site name and the site type, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The signature every linked string site must expose; a bound to it, and the cached target is
     * invoked with it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Uses its own cell 2, so each helper links and caches a separate call site even when two
     * share the bootstrap handle.
     */
    private static String linkedString1(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 3; like every helper here, it differs from linkedString0 only in its cell number and
     * site name.
     */
    private static String linkedString2(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(3, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 4, used by the static initializer for the handle method name.
     */
    private static String linkedString3(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(4, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 5, used for the handle class name, after cell 3 has already been linked.
     */
    private static String linkedString4(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(5, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 6 serves the componentSendMethod lookup, which runs only when componentClass and the
     * handle class both resolved.
     */
    private static String linkedString5(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(6, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 7 serves the lookup of packedInt25's class name.
     */
    private static String linkedString6(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(7, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 8 serves the lookup of the senderClass name.
     */
    private static String linkedString7(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(8, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 9 serves the sendMethod name, reached only when packedInt25 and senderClass qualify.
     */
    private static String linkedString8(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(9, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 10 reuses the site name of cell 0 but gets its own call site, because caching is keyed
     * by cell number, not by name.
     */
    private static String linkedString9(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(10, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 11 supplies the suffix of the protocol read error.
     */
    private static String linkedString10(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(11, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 12 supplies the first part of toString.
     */
    private static String linkedString11(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(12, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkedString12(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(13, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 14 supplies the start of the bad-sender message in of.
     */
    private static String linkedString13(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(14, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkedString14(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(15, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkedString15(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(16, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 17 supplies the channel-type error in sendPluginMessage.
     */
    private static String linkedString16(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(17, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkedString17(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(18, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkedString18(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(19, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 20 supplies the reflective-send error text in send2.
     */
    private static String linkedString19(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(20, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 21 is reached on every getLocale2 call, so its linking and the decryption of slot 0
     * happen even though the string is discarded.
     */
    private static String linkedString20(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(21, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkedString21(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(22, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(22, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkedString22(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(23, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(23, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 24 is the last of the 25 slots the cells array holds.
     */
    private static String linkedString23(int n, long l) {
        CallSiteCache cell = CallSiteCache.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(24, CallSiteCache.createSite(linkedHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cell = CallSiteCache.keep(24, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * An immutable holder for either a linked object or the LinkageError from trying to link it;
     * slots in the shared array are written once and then only read.
     */
    private static final class CallSiteCache
    {
        /**
         * Slot 0 and slots 2 to 24 serve the linkedString helpers, and slot 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer publish a cell; a losing thread gets
         * the winner's cell back, so all threads see the same result.
         */
        static CallSiteCache keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteCache.cells.compareAndSet(n, null, new CallSiteCache(o, linkageError));
            return CallSiteCache.cells.get(n);
        }

        /**
         * Throws the stored error on every access; otherwise returns the value, which the helpers
         * cast to CallSite or MethodHandle.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are (lookup, name, type) for a site, and the returned object must be a
         * CallSite whose target type equals the type argument.
         */
        static Object createSite(final MethodHandle methodHandle, final Object... invokeWithArguments) {
            try {
                final Object invokeWithArguments2 = methodHandle.invokeWithArguments(invokeWithArguments);
                if (!(invokeWithArguments2 instanceof CallSite)) {
                    // Thrown inside the try, so the Throwable catch below wraps it in
                    // BootstrapMethodError, as it does the WrongMethodTypeException.
                    throw new ClassCastException();
                }
                // Comparing with the requested type ensures that the later invokeExact with (int,
                // long) cannot fail for a signature mismatch.
                if (!((CallSite)invokeWithArguments2).getTarget().type().equals(invokeWithArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments2;
            }
            catch (Error error) {
                // Errors, including LinkageErrors, are rethrown as they are, so the linkedString
                // helpers can catch LinkageError and cache it.
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, runs the bootstrap, and casts its
         * result through an identity handle typed by the class at array[2].
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Returns the cause as-is when it is already a LinkageError; otherwise it picks the
         * matching Error subclass, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            // These checks run in sequence and each may replace the default, so the last matching
            // exception type decides the kind of Error.
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // Links the new error to the underlying cause when there is one, and otherwise to the
            // reflective exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow, kept inside this class for the helpers' invocation
         * failures.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // 25 slots, enough for the 24 linkedString cells plus the bootstrap handle cell.
            cells = new AtomicReferenceArray<CallSiteCache>(25);
        }
    }

    /**
     * Private, so create is the only way to build an instance; the player and server are stored
     * once and never replaced.
     */
    private AntiBotSender(final Player player, final Server server) {
        this.encodedStrings = player;
        this.server = server;
    }
}
