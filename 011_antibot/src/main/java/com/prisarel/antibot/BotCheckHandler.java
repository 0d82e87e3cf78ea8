/*
 * Adds a per-player Netty inbound handler that watches for the client settings packet. While the
 * bot check is waiting for settings, it passes the packet's locale and view distance to the
 * plugin's task scheduler. checkPlayer reaches the player's channel through a reflected
 * UserConnection field that the static initializer locates. If a required handler name is in the
 * pipeline, it inserts a new instance after another named handler; otherwise it disconnects the
 * player. Handler names and messages come from a string table that is decrypted lazily and cached
 * per index. Each decode method links its call site once, keeps it in a shared slot array, then
 * invokes it with an index and key.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * Each instance holds the plugin and one player's bot state. checkPlayer creates a fresh instance
 * per player, and the Sharable mark means Netty does not reject an instance added to more than one
 * pipeline.
 */
@ChannelHandler.Sharable
public class BotCheckHandler extends ChannelInboundHandlerAdapter {

    /**
     * Decoded once in the static initializer from the string table, with the index ANDed with
     * settingsNameMask.
     */
    public static final String SETTINGS_HANDLER_NAME;
    /**
     * The UserConnection field of type ChannelWrapper chosen by channelFieldIndex. checkPlayer
     * reads it reflectively to reach the Netty channel. Class init fails if no such field is
     * found, so it is non-null whenever the class is usable.
     */
    private static final Field playerConnectionField;

    /**
     * Only used to reach the task scheduler when a settings packet arrives.
     */
    private final AntiBotPlugin manager;
    /**
     * Per-player state. It gates packet handling through isAwaitingSettings and is handed back to
     * the scheduler with the settings values.
     */
    private final BotConnection botState;

    /**
     * Index, key and salt for the handler name that must already be in the pipeline. checkPlayer
     * passes key XOR salt as the decode key. These initializers run before the static block
     * because static initialization follows textual order.
     */
    private static int requiredHandlerIndex = (0 >>> 71 | 0 << ~71 + 1) & ~0;
    private static long requiredHandlerKey = Long.reverse(-5595984616521133238L);
    private static long requiredHandlerSalt = Long.reverse(576460752303423488L);
    /**
     * Set inside loadEncryptedStrings and XORed with a fixed constant to form the table key bits.
     */
    private static long tableSeed;
    /**
     * Cache of plaintexts. A null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts that the decrypt method reads by index. Filled by loadEncryptedStrings
     * before any decode runs.
     */
    private static String[] encryptedStrings;
    /**
     * Index, key and salt for the handler after which the new handler is inserted. The fields
     * below follow the same pattern: a string-table index plus a key that is used alone, XORed
     * with a salt, or paired with a mask ANDed into the index.
     */
    private static int baseHandlerIndex;
    private static long baseHandlerKey;
    private static long baseHandlerSalt;
    private static int ownHandlerIndex;
    private static long ownHandlerKey;
    /**
     * checkPlayer returns whether this is nonzero after a successful insert. (1 >>> 0 | 1 << (~0 +
     * 1)) & ~0 has ~0 + 1 equal to 0, so both shifts leave 1 and the value is 1, giving true.
     */
    private static int successFlag;
    private static int kickMessageIndex;
    private static long kickMessageKey;
    private static int indexFormatIndex;
    private static long indexFormatKey;
    private static long indexFormatSalt;
    /**
     * Starting number for the debug listing of handler names. Integer.reverse(0) is 0, so the
     * first handler is numbered 0.
     */
    private static int firstHandlerNumber;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorSalt;
    /**
     * Length of the argument array passed to String.format in the debug listing.
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1, so the array holds
     * one value at formatArgIndex, which is 0.
     */
    private static int formatArgCount;
    private static int formatArgIndex;
    private static int debugPrefixIndex;
    private static long debugPrefixKey;
    private static long debugPrefixSalt;
    private static int debugInfixIndex;
    private static long debugInfixKey;
    private static int errorLogIndex;
    private static int errorLogMask;
    private static long errorLogKey;
    private static int errorKickIndex;
    private static int errorKickMask;
    private static long errorKickKey;
    /**
     * Returned after a disconnect or an exception. Shifting and masking 0 leaves 0, so checkPlayer
     * returns false on those paths.
     */
    private static int failureFlag;
    /**
     * Size of decryptedStrings; encryptedCount below sizes encryptedStrings.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int settingsNameIndex;
    private static int settingsNameMask;
    private static long settingsNameKey;
    private static int channelFieldIndex;
    private static int preloadIndex;
    private static int preloadMask;
    private static long preloadKey;
    private static int missingFieldIndex;
    private static long missingFieldKey;
    private static long missingFieldSalt;

    static {
        // Values here use Integer.reverse or Long.reverse (bit-order reversal), or x >>> n | x <<
        // -n. Since ~n + 1 equals -n, that form is a right rotation by n mod 32, because int
        // shifts use only the low five bits of the count.
        baseHandlerIndex = Integer.reverse(Integer.MIN_VALUE);
        baseHandlerKey = Long.reverse(-5595984616521133238L);
        baseHandlerSalt = Long.reverse(576460752303423488L);
        ownHandlerIndex = 1048576 >>> 243 | 1048576 << ~243 + 1;
        ownHandlerKey = Long.reverse(-5019523864217709750L);
        successFlag = (1 >>> 0 | 1 << ~0 + 1) & ~0;
        kickMessageIndex = 12582912 >>> 214 | 12582912 << -214;
        kickMessageKey = Long.reverse(-5019523864217709750L);
        indexFormatIndex = Integer.reverse(536870912);
        indexFormatKey = Long.reverse(-5595984616521133238L);
        indexFormatSalt = Long.reverse(576460752303423488L);
        firstHandlerNumber = Integer.reverse(0);
        separatorIndex = 5 >>> 128 | 5 << -128;
        separatorKey = Long.reverse(-5595984616521133238L);
        separatorSalt = Long.reverse(576460752303423488L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgIndex = Integer.reverse(0);
        debugPrefixIndex = 50331648 >>> 183 | 50331648 << ~183 + 1;
        debugPrefixKey = Long.reverse(-5595984616521133238L);
        debugPrefixSalt = Long.reverse(576460752303423488L);
        debugInfixIndex = (7340032 >>> 148 | 7340032 << ~148 + 1) & ~0;
        debugInfixKey = Long.reverse(-5019523864217709750L);
        errorLogIndex = Integer.reverse(268435456);
        errorLogMask = (-1 >>> 105 | -1 << -105) & ~0;
        errorLogKey = Long.reverse(-5019523864217709750L);
        errorKickIndex = Integer.reverse(-1879048192);
        errorKickMask = -1 >>> 25 | -1 << ~25 + 1;
        errorKickKey = Long.reverse(-5019523864217709750L);
        failureFlag = (0 >>> 61 | 0 << -61) & ~0;
        decryptedCount = (416 >>> 197 | 416 << ~197 + 1) & ~0;
        encryptedCount = 1744830464 >>> 123 | 1744830464 << -123;
        settingsNameIndex = Integer.reverse(1342177280);
        settingsNameMask = -1 >>> 22 | -1 << ~22 + 1;
        settingsNameKey = Long.reverse(-5019523864217709750L);
        channelFieldIndex = Integer.reverse(0);
        preloadIndex = Integer.reverse(-805306368);
        preloadMask = -1 >>> 85 | -1 << ~85 + 1;
        preloadKey = Long.reverse(-5019523864217709750L);
        missingFieldIndex = 393216 >>> 207 | 393216 << ~207 + 1;
        missingFieldKey = Long.reverse(-5595984616521133238L);
        missingFieldSalt = Long.reverse(576460752303423488L);
        // Both arrays must exist before loadEncryptedStrings fills one and before any decode call
        // indexes them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must precede the first decode call on the next line, since decryption reads
        // encryptedStrings by index.
        loadEncryptedStrings();
        SETTINGS_HANDLER_NAME = decodeSettingsName(settingsNameIndex & settingsNameMask, settingsNameKey);
        // Picks the ChannelWrapper-typed field of UserConnection at position channelFieldIndex,
        // which is 0 because Integer.reverse(0) is 0.
        playerConnectionField = ReflectionHelper.findFieldByTypeAndIndex(UserConnection.class, ChannelWrapper.class, channelFieldIndex);
        // The returned text is ignored. The call links slot 2's call site and fills that table
        // entry's cache during class init.
        decodePreload(preloadIndex & preloadMask, preloadKey);
        // Throwing here aborts class init. The JVM wraps the exception in
        // ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError.
        if (playerConnectionField == null) {
            throw new IllegalArgumentException(decodeMissingFieldMessage(missingFieldIndex, missingFieldKey ^ missingFieldSalt));
        }
    }

    // Decrypts one entry of the string table and caches it; looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x10 and a fixed constant to give the 64 key bits.
        long keyBits = key ^ 0x10L ^ 0xe214fd6e0bd4a0c6L;
        // Decrypts only on the first request for an index; later calls return the cached text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // Failure to obtain the cipher or key factory becomes a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCodec.unmask("", (byte) 76, 67));
            }
            // Splits keyBits into eight bytes, most significant first: byte i is (keyBits << 8i)
            // >>> 56. For example, keyBits 0x0102030405060708 yields bytes 01, 02 through 08.
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is decrypt. The key is built from the eight bytes through DESKeySpec and the
            // factory.
            cipher.init(2 /* Cipher.DECRYPT_MODE */, factory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, reads the result as UTF-8 and caches
            // it before returning.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void loadEncryptedStrings() {
        try {
            tableSeed = 5965208865875749453L;
            // Derives key bits the same way as the decrypt method, but from tableSeed instead of a
            // caller's key.
            long keyBits = tableSeed ^ 0xe214fd6e0bd4a0c6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2 /* Cipher.DECRYPT_MODE */, factory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so the switch executes with round 0 only.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Fills table entries 0 through 12 from the codec helpers.
                        encryptedStrings[0] = TextCodec.reveal("", (byte) 112, 69);
                        encryptedStrings[1] = KeyCodec.reveal("", (byte) 112, 69);
                        encryptedStrings[2] = NameCodec.unscramble("", (byte) 112, 68);
                        encryptedStrings[3] = LabelCodec.decrypt("", (byte) 112, 66);
                        encryptedStrings[4] = KeyCodec.unscramble("", (byte) 112, 68);
                        encryptedStrings[5] = PhraseCodec.restore("", (byte) 112, 70);
                        encryptedStrings[6] = WordCodec.decode("", (byte) 112, 65);
                        encryptedStrings[7] = TextCodec.restore("", (byte) 112, 70);
                        encryptedStrings[8] = DescriptorCodec.reveal("", (byte) 112, 69);
                        encryptedStrings[9] = SymbolCodec.restore("", (byte) 112, 70);
                        encryptedStrings[10] = TokenCodec.unscramble("", (byte) 112, 68);
                        encryptedStrings[11] = TextCodec.unmask("", (byte) 112, 67);
                        encryptedStrings[12] = EntryCodec.unmask("", (byte) 112, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCodec.decrypt("", (byte) 112, 66);
                        encryptedStrings[1] = ValueCodec.unmask("", (byte) 112, 67);
                        encryptedStrings[2] = NameCodec.decode("", (byte) 112, 65);
                        encryptedStrings[3] = TokenCodec.unscramble("", (byte) 112, 68);
                        encryptedStrings[4] = TextCodec.restore("", (byte) 112, 70);
                        encryptedStrings[5] = LabelCodec.unscramble("", (byte) 112, 68);
                        encryptedStrings[6] = FieldCodec.unmask("", (byte) 112, 67);
                        encryptedStrings[7] = ChunkCodec.decrypt("", (byte) 112, 66);
                        encryptedStrings[8] = KeyCodec.restore("", (byte) 112, 70);
                        encryptedStrings[9] = LineCodec.reveal("", (byte) 112, 69);
                        encryptedStrings[10] = DescriptorCodec.unmask("", (byte) 112, 67);
                        encryptedStrings[11] = TextCodec.decrypt("", (byte) 112, 66);
                        encryptedStrings[12] = WordCodec.decode("", (byte) 112, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ValueCodec.restore("", (byte) 112, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = SymbolCodec.unscramble("", (byte) 112, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure, checked or not, out unchanged, which aborts class
            // initialization.
            throw rethrow(thrown);
        }
    }

    // Bootstrap that links each call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Returns a MutableCallSite whose target is a static method of this class, found by a
        // byte-built name and a descriptor from DescriptorCodec. The target is adapted with asType
        // to the requested type so invokeExact with that type succeeds. Lookup failures become a
        // RuntimeException naming the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCodec.decrypt("", (byte) 42, 66),
                            BotCheckHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorCodec.reveal("", (byte) 42, 69) + name + PartCodec.unmask("", (byte) 42, 67)
                    + type.toString(), e);
        }
    }

    /**
     * Returns true only after the handler is inserted. Returns false after disconnecting the
     * player, whether the required handler was missing or an exception occurred.
     */
    public static boolean checkPlayer(AntiBotPlugin manager, ProxiedPlayer player, BotConnection botState) {
        try {
            // Reads the reflected field from the player object and unwraps the Netty channel; this
            // requires the player to be a UserConnection.
            Channel channel = ((ChannelWrapper) BotCheckHandler.playerConnectionField.get(player)).getHandle();
            ChannelPipeline pipeline = channel.pipeline();
            // Inserts only when the required handler is present. addAfter throws if the base
            // handler is missing or the new name is already taken, and the catch block below
            // handles that.
            if (pipeline.get(decodeRequiredHandler(requiredHandlerIndex, requiredHandlerKey ^ requiredHandlerSalt)) != null) {
                pipeline.addAfter(decodeBaseHandler(baseHandlerIndex, baseHandlerKey ^ baseHandlerSalt), decodeOwnHandler(ownHandlerIndex, ownHandlerKey),
                        new BotCheckHandler(manager, botState));
                return successFlag != 0;
            } else {
                // Disconnects immediately; the handler listing below is only built for debug
                // output.
                player.disconnect(TextComponent.fromLegacyText(decodeKickMessage(kickMessageIndex, kickMessageKey)));
                if (ErrorLogger.isDebugEnabled()) {
                    StringBuilder handlerNames = new StringBuilder();
                    String format = decodeIndexFormat(indexFormatIndex, indexFormatKey ^ indexFormatSalt);
                    int index = firstHandlerNumber;
                    // Netty's toMap keeps pipeline order, so numbers follow handler position. For
                    // handlers x then y, the text is separator, format(0), x, then separator,
                    // format(1), y.
                    for (String handlerName : pipeline.toMap().keySet()) {
                        handlerNames.append(decodeSeparator(separatorIndex, separatorKey ^ separatorSalt));
                        Object[] formatArgs = new Object[formatArgCount];
                        formatArgs[formatArgIndex] = index++;
                        handlerNames.append(String.format(format, formatArgs)).append(handlerName);
                    }
                    ErrorLogger.debug(decodeDebugPrefix(debugPrefixIndex, debugPrefixKey ^ debugPrefixSalt) + player.getName()
                            + decodeDebugInfix(debugInfixIndex, debugInfixKey) + handlerNames);
                }
            }
        } catch (Exception e) {
            // Any failure, from reflection or the pipeline, is logged and the player is kicked.
            // e.getMessage() may be null, in which case "null" is appended to the text.
            ErrorLogger.error(decodeErrorLog(errorLogIndex & errorLogMask, errorLogKey), e);
            player.disconnect(TextComponent.fromLegacyText(decodeErrorKick(errorKickIndex & errorKickMask, errorKickKey) + e.getMessage()));
        }
        // Reached after either disconnect path.
        return failureFlag != 0;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only wrapped packets are inspected; other messages pass straight through.
        if (msg instanceof PacketWrapper) {
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            // Settings are reported only while the bot state is waiting for them; later settings
            // packets are ignored here.
            if (packet instanceof ClientSettings && botState.isAwaitingSettings()) {
                ClientSettings settings = (ClientSettings) packet;
                String locale = settings.getLocale();
                byte viewDistance = settings.getViewDistance();

                manager.getTaskScheduler().handleClientSettings(botState, locale, viewDistance);
            }
        }
        // Every message, settings packets included, goes on to the next handler so the rest of the
        // pipeline still processes it.
        super.channelRead(ctx, msg);
    }

    /**
     * Private: instances are only created by checkPlayer.
     */
    private BotCheckHandler(AntiBotPlugin manager, BotConnection botState) {
        this.manager = manager;
        this.botState = botState;
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked Throwable can escape
     * without being declared. The return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0 of Linkage.cells. On first use it links a call site through the bootstrap handle
     * with (int,long)String; a LinkageError is cached in the slot and rethrown on every later
     * call. invokeExact needs the exact (int,long)String shape, which the String cast and the
     * argument types supply.
     */
    private static String decodeSettingsName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the static bootstrap method. A reflective failure is turned into
     * a LinkageError by Linkage.failure and cached, so each later call rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(BotCheckHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape a call-site bootstrap takes: lookup, name and requested type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape of each decode call: (int index, long key) returning String. It must match the call
     * site's target exactly for invokeExact.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2, called only from the static initializer.
     */
    private static String decodePreload(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 3, used only to build the message thrown when the ChannelWrapper field is not found.
     */
    private static String decodeMissingFieldMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4, decodes the name checked for presence in checkPlayer.
     */
    private static String decodeRequiredHandler(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 5, decodes the name of the handler after which the new one is added.
     */
    private static String decodeBaseHandler(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6, decodes the name the new handler is registered under.
     */
    private static String decodeOwnHandler(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7, decodes the kick text used when the required handler is absent.
     */
    private static String decodeKickMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8, decodes the format applied to each handler number in the debug listing.
     */
    private static String decodeIndexFormat(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9, decodes the text placed before each listed handler.
     */
    private static String decodeSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10, decodes the debug text placed before the player's name.
     */
    private static String decodeDebugPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11, decodes the debug text between the player's name and the handler listing.
     */
    private static String decodeDebugInfix(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12, decodes the log message for exceptions caught in checkPlayer.
     */
    private static String decodeErrorLog(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13, decodes the kick text that precedes the exception message.
     */
    private static String decodeErrorKick(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Immutable pair of a linked value or a linkage error, kept per slot so each call site is
     * linked at most once. Slot 1 holds the bootstrap handle; slots 0 and 2 to 13 hold the decode
     * call sites.
     */
    private static final class Linkage {
        /**
         * Fourteen slots: one for the bootstrap handle plus thirteen decode methods.
         */
        private static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(14);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win. A thread that lost the race gets the stored
         * winner, so all callers share one result per slot.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is rethrown on each access instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals the requested type in args[2]; otherwise it fails. Errors pass
         * through unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) (args[2]))).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the error type follows the exception type, defaulting to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException without a cause
         * becomes a NoSuchMethodError with its message, caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Throws its argument unchanged without declaring checked types. It uses the same
         * inference trick as rethrow.
         */
        static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X {
            throw (X) thrown;
        }
    }
}
